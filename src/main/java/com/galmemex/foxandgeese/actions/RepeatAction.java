package com.galmemex.foxandgeese.actions;

import com.badlogic.gdx.scenes.scene2d.Action;

/**
 * Calls run() every interval seconds until stop() is called; by default the first call happens
 * right away, with runAtStart false only after the first interval.
 */
public abstract class RepeatAction extends Action {

    private final float interval;
    private final boolean runAtStart;
    private float time = 0;
    private boolean started = false;
    private boolean stopped = false;

    public RepeatAction(float interval) {
        this(interval, true);
    }

    public RepeatAction(float interval, boolean runAtStart) {
        this.interval = interval;
        this.runAtStart = runAtStart;
    }

    public abstract void run();

    /**
     * Ends the action; it is removed from its actor on the next act.
     */
    public void stop() {
        stopped = true;
    }

    @Override
    public boolean act(float delta) {
        if (stopped) {
            return true;
        }
        if (!started) {
            started = true;
            if (runAtStart) {
                run();
                // Returning stopped lets run() end the action by calling stop(); the first
                // interval then counts from the next act.
                return stopped;
            }
        }
        time += delta;
        if (time >= interval) {
            // Subtracting keeps the overshoot so calls do not drift; there is still at most one
            // run() per act, however large delta is.
            time -= interval;
            run();
        }
        return stopped;
    }

    @Override
    public void restart() {
        time = 0;
        started = false;
        stopped = false;
    }
}
