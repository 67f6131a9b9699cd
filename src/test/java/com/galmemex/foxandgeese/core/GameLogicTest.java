package com.galmemex.foxandgeese.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.galmemex.foxandgeese.mcts.Transition;

import org.junit.Test;

/**
 * The Go rules of GameLogic on plain JUnit: capture, suicide, ko, two passes and the territory
 * score with 6.5 komi for the team that did not start. Positions are set with setValue; only
 * moves made through moveStone enter the history that the ko rule reads.
 */
public class GameLogicTest {

    private static final int G = GameLogic.GEESE;
    private static final int F = GameLogic.FOX;

    /**
     * xy holds x, y pairs. An odd length throws ArrayIndexOutOfBoundsException on the last x.
     */
    private static void put(GameLogic game, int team, int... xy) {
        for (int i = 0; i < xy.length; i += 2) {
            game.setValue(xy[i], xy[i + 1], team);
        }
    }

    @Test
    public void surroundedGroupIsCapturedAndRewardsTheMover() {
        GameLogic game = new GameLogic(G);
        put(game, F, 5, 6, 6, 6);
        // Fox (5,6) and (6,6) are enclosed by geese except at (6,5), their last liberty.
        put(game, G, 4, 6, 7, 6, 5, 7, 6, 7, 5, 5);

        // The game was built with G, so geese make this move and fill that liberty.
        game.moveStone(new Transition(6, 5), false);

        assertEquals(GameLogic.EMPTY, game.getValue(5, 6));
        assertEquals(GameLogic.EMPTY, game.getValue(6, 6));
        assertEquals(2, game.getCapturedStones().size());
        // Two captured stones make it 12 to 8. The one-stone capture in the next test gives 11 to
        // 9, so the total stays 20.
        assertEquals(12f, game.getTeamReward(G), 0f);
        assertEquals(8f, game.getTeamReward(F), 0f);
        assertEquals(F, game.getTurnPlayerKey());
    }

    @Test
    public void aPassCapturesNothingFirstOrAfterACapture() {
        GameLogic game = new GameLogic(F);
        // Fox passes as the very first move, so there is no earlier capture for it to report.
        game.moveStone(new Transition(-1, -1), false);
        assertTrue(game.getCapturedStones().isEmpty());

        put(game, F, 0, 0);
        put(game, G, 1, 0);
        // Geese take (0,0)'s last liberty. Their stone at (1,0) already covers the other one.
        game.moveStone(new Transition(0, 1), false);
        assertEquals(GameLogic.EMPTY, game.getValue(0, 0));
        game.moveStone(new Transition(-1, -1), false);
        // A pass right after a capture reports an empty list, not the capture before it.
        assertTrue(game.getCapturedStones().isEmpty());
        assertEquals(11f, game.getTeamReward(G), 0f);
        assertEquals(9f, game.getTeamReward(F), 0f);
    }

    @Test
    public void suicideIsRefusedUnlessTheStoneCaptures() {
        GameLogic game = new GameLogic(F);
        put(game, G, 1, 0, 0, 1);
        // The corner (0,0) has only two neighbours, and both are geese, so a fox stone there has
        // no liberty.
        assertEquals(GameLogic.CHECK_MOVE_SUICIDE, game.checkAllowedMove(0, 0));
        assertEquals(GameLogic.CHECK_MOVE_OCCUPIED, game.checkAllowedMove(1, 0));

        // Now the geese stone at (1,0) has (0,0) as its last liberty: playing there captures it.
        put(game, F, 2, 0, 1, 1);
        assertEquals(GameLogic.CHECK_MOVE_OKAY, game.checkAllowedMove(0, 0));

        // A board of fox stones with two eyes: every empty cell is suicide for geese, so the only
        // transition offered is a pass, not the occupied centre.
        GameLogic full = new GameLogic(G);
        for (int x = 0; x < GameLogic.SIZE; x++) {
            for (int y = 0; y < GameLogic.SIZE; y++) {
                // Only (0,0) and the opposite corner stay empty: two separate eyes, so neither can
                // be filled by geese.
                full.setValue(x, y, x + y == 0 || x + y == 2 * (GameLogic.SIZE - 1) ? GameLogic.EMPTY : F);
            }
        }
        // A pass is the transition with x = -1.
        assertEquals(-1, (int) full.getAllTransitions(true).getFirst().getPos().getX());
    }

    @Test
    public void koRecaptureIsRefusedUntilThePositionChanged() {
        GameLogic game = new GameLogic(F);
        put(game, G, 6, 7, 5, 6, 6, 5);
        put(game, F, 7, 7, 8, 6, 7, 5);
        game.moveStone(new Transition(6, 6), false);
        game.moveStone(new Transition(7, 6), false);
        assertEquals(GameLogic.EMPTY, game.getValue(6, 6));

        // Fox retaking at (6,6) at once would repeat the position.
        assertEquals(GameLogic.CHECK_MOVE_REPEAT, game.checkAllowedMove(6, 6));

        // Each side plays elsewhere once, so the position differs and the retake becomes legal.
        game.moveStone(new Transition(0, 12), false);
        game.moveStone(new Transition(12, 0), false);
        assertEquals(GameLogic.CHECK_MOVE_OKAY, game.checkAllowedMove(6, 6));
    }

    @Test
    public void twoPassesInARowEndTheGameOnTheScore() {
        GameLogic game = walls(new GameLogic(F));
        game.moveStone(new Transition(6, 6), true);
        game.moveStone(new Transition(-1, -1), true);
        // One pass alone does not end the game.
        assertEquals(GameLogic.TEAM_WIN_NONE, game.getWinTeamKey());

        game.moveStone(new Transition(-1, -1), true);
        assertEquals(GameLogic.MODE_WIN_NORMAL, game.getWinModeKey());
        // The walls score 26 to 26, and geese win on the 6.5 komi.
        assertEquals(GameLogic.TEAM_WIN_GEESE, game.getWinTeamKey());
    }

    @Test
    public void territoryScoreGivesKomiToTheTeamThatDidNotStart() {
        GameLogic foxStarts = walls(new GameLogic(F));
        foxStarts.moveStone(new Transition(6, 6), false);
        // Built with F, startPlayer still reads G here, and geese get the 6.5 on top of their 26.
        assertEquals(G, foxStarts.startPlayer);
        GameLogic.Score score = foxStarts.getScore();
        assertEquals(26 + 6.5f, score.geeseScore, 0f);
        assertEquals(26f, score.foxScore, 0f);

        GameLogic geeseStart = walls(new GameLogic(G));
        geeseStart.moveStone(new Transition(6, 6), false);
        assertEquals(F, geeseStart.startPlayer);
        score = geeseStart.getScore();
        assertEquals(26f, score.geeseScore, 0f);
        assertEquals(26 + 6.5f, score.foxScore, 0f);
        assertFalse(score.foxScoreString.isEmpty());
        assertTrue(score.geeseScoreString.startsWith("26 - 0"));
    }

    /**
     * A geese wall on column 2 (26 points behind it) and a fox wall on column 10 (26 points);
     * the open middle touches both and is nobody's.
     */
    private static GameLogic walls(GameLogic game) {
        for (int y = 0; y < GameLogic.SIZE; y++) {
            game.setValue(2, y, G);
            // Columns 0 and 1 lie behind the geese wall and columns 11 and 12 behind the fox wall:
            // 26 cells each.
            game.setValue(10, y, F);
        }
        return game;
    }
}
