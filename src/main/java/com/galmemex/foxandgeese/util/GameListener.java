/*
 * Declares what the shared game code needs from each platform launcher: ad playback and reload,
 * surveys, analytics, sharing, notifications, crash logs, store review, help desk, device and
 * locale data, keyboard height and the purchase manager. GameManager.init reads getOS and
 * getPurchaseManager once and keeps both results.
 */
package com.galmemex.foxandgeese.util;

import com.badlogic.gdx.pay.PurchaseManager;

import java.util.HashMap;
import java.util.LinkedList;

/**
 * What the platform launcher offers the game: ads, analytics, reviews, support, device data and
 * the purchase manager.
 */
public interface GameListener {

    void initCore();

    String getDeviceName();

    void playInterstitialAd(NativeListener iHandler);

    void playRewardAd(NativeListener iHandler);

    /**
     * The method returns nothing, so whether a reward ad is loaded can only come back through the
     * handler passed in.
     */
    void isRewardAdLoaded(NativeListener iHandler);

    void reloadRewardAd();

    void reloadInterstitialAd();

    void getSurvey(NativeListener nativeListener);

    void showSurvey();

    int getOS();

    String getCountryCode();

    String getDeviceId();

    String getLanguage();

    void logEvent(String event, HashMap<String, String> params);

    void shareLink(String url);

    LinkedList<String> popOpenNotification();

    void crashLogCrashlytics(String s, String s1);

    boolean hasNativeReview();

    void showNativeReview();

    void queueReview();

    void openHelpShift();

    void updateHelpShiftNotificationCount();

    int getHelpShiftNotificationCount();

    PurchaseManager getPurchaseManager();

    float getKeyboardHeight();

    void logCrashlytics(String s, String s1);
}
