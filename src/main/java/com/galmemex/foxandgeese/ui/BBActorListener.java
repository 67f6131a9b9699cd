package com.galmemex.foxandgeese.ui;

/**
 * Callbacks of a box's yes and no buttons and of its closing; each does nothing unless
 * overridden.
 */
public class BBActorListener {

    public void onYes() {
    }

    public void onNo() {
    }

    /**
     * Heard before onYes or onNo, since a box closes before it reports the answer.
     */
    public void onFadeOut() {
    }
}
