/*
 * Log lines go through libGDX's application logger, or to standard output while Gdx.app is null.
 * Errors, events and crash-log values are also passed to the GameListener that GameManager
 * returns, looked up on each call; while there is none, only the local line is written. Every
 * method is static and keeps no state.
 */
package com.galmemex.foxandgeese.util;

import com.badlogic.gdx.Gdx;

import java.util.HashMap;

/**
 * Static logging helpers: plain log lines, errors, and analytics events that are also handed to
 * the platform through the GameListener.
 */
public class BBLogger {

    private static final String TAG = "FoxAndGeese";

    public static void i(String s) {
        // Gdx.app is null before libGDX has an application running, so early lines still appear on
        // standard output.
        if (Gdx.app != null) {
            Gdx.app.log(TAG, s);
        } else {
            System.out.println(TAG + ": " + s);
        }
    }

    /**
     * Logs a state the code does not expect but can go on with.
     */
    public static void iStrange(String s) {
        i("STRANGE: " + s);
    }

    public static void e(Exception e) {
        e("", e);
    }

    public static void e(String s, Exception e) {
        if (Gdx.app != null) {
            Gdx.app.error(TAG, s, e);
        } else {
            System.out.println(TAG + " ERROR: " + s);
            e.printStackTrace();
        }
        // The listener gets the message and the exception's toString, not its stack trace.
        GameListener listener = getListener();
        if (listener != null) {
            listener.crashLogCrashlytics(s, String.valueOf(e));
        }
    }

    public static void event(String s) {
        i("event: " + s);
        GameListener listener = getListener();
        if (listener != null) {
            listener.logEvent(s, null);
        }
    }

    /**
     * Key and value become a one-entry parameter map, logged locally as e.g. "event: X key =
     * value".
     */
    public static void event(String s, String key, String value) {
        i("event: " + s + " " + key + " = " + value);
        GameListener listener = getListener();
        if (listener != null) {
            HashMap<String, String> params = new HashMap<>();
            params.put(key, value);
            listener.logEvent(s, params);
        }
    }

    public static void logFirebaseCrash(String key, String value) {
        i("crash log: " + key + " " + value);
        GameListener listener = getListener();
        if (listener != null) {
            listener.logCrashlytics(key, value);
        }
    }

    private static GameListener getListener() {
        return GameManager.getI().getGameListener();
    }
}
