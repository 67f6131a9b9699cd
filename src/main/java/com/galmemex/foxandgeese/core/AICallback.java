package com.galmemex.foxandgeese.core;

import com.galmemex.foxandgeese.mcts.Transition;

/**
 * Receives the move the AI chose once its search is done.
 */
public interface AICallback {
    /**
     * Called on the AI search thread; a transition with an x of -1 is a pass.
     */
    void getBestTransition(Transition transition);
}
