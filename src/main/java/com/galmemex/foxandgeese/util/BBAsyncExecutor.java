package com.galmemex.foxandgeese.util;

import com.badlogic.gdx.utils.async.AsyncExecutor;

/**
 * libGDX AsyncExecutor for the game's background tasks.
 */
public class BBAsyncExecutor extends AsyncExecutor {

    /**
     * max is the number of worker threads; they are named "BBAsyncExecutor".
     */
    public BBAsyncExecutor(int max) {
        super(max, "BBAsyncExecutor");
    }
}
