package com.galmemex.foxandgeese.util;

import com.badlogic.gdx.utils.async.AsyncTask;

/**
 * Named background task for BBAsyncExecutor; an exception in callTask is logged with the name.
 */
public abstract class BBAsyncTask implements AsyncTask<Void> {

    private String name;

    public BBAsyncTask(String name) {
        this.name = name;
    }

    public abstract void callTask();

    @Override
    public Void call() {
        try {
            // Only an Exception is caught and logged. An Error still reaches the executor.
            callTask();
        } catch (Exception e) {
            BBLogger.e(name, e);
        }
        return null;
    }
}
