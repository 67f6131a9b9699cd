package com.galmemex.foxandgeese.mcts;

import com.galmemex.foxandgeese.ui.Tuple;

/**
 * One move of the game: the board position where the mover places a stone. An x of -1 is a pass.
 */
public class Transition {

    /**
     * Coordinates are kept as given; AI builds a pass as (-1, -1).
     */
    private Tuple<Integer> pos;

    public Transition(int x, int y) {
        pos = new Tuple<>(x, y);
    }

    public Tuple<Integer> getPos() {
        return pos;
    }
}
