package com.galmemex.foxandgeese.actions;

import com.badlogic.gdx.scenes.scene2d.Action;

/**
 * Calls run() once after an optional delay in seconds, then finishes.
 */
public abstract class RunAction extends Action {

    private final float delay;
    private float time = 0;
    private boolean done = false;

    public RunAction() {
        this(0);
    }

    public RunAction(float delay) {
        this.delay = delay;
    }

    public abstract void run();

    @Override
    public boolean act(float delta) {
        // After finishing, act keeps returning true until restart() clears done.
        if (done) {
            return true;
        }
        time += delta;
        // A delay of 0 runs on the first act.
        if (time < delay) {
            return false;
        }
        done = true;
        run();
        return true;
    }

    /**
     * Lets the action run again when a repeating parent (e.g. Actions.forever) restarts it.
     */
    @Override
    public void restart() {
        time = 0;
        done = false;
    }
}
