/*
 * Drives the real game through GameHost by tapping actors found by text, image or actor name, then
 * waiting frames until GameManager reports the expected screen. Each test reads the credit and
 * game counters before play and checks the change after. Static flags and the server system
 * property are reset around each test, so tests can run in any order.
 */
package com.galmemex.foxandgeese;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import com.badlogic.gdx.scenes.scene2d.Actor;
import com.galmemex.foxandgeese.core.GameLogic;
import com.galmemex.foxandgeese.host.GameHost;
import com.galmemex.foxandgeese.mcts.Transition;
import com.galmemex.foxandgeese.ui.AIStrengthBox;
import com.galmemex.foxandgeese.ui.Box;
import com.galmemex.foxandgeese.ui.EndGameBox;
import com.galmemex.foxandgeese.ui.GameScreen;
import com.galmemex.foxandgeese.ui.HomeScreen;
import com.galmemex.foxandgeese.util.BBPreferences;
import com.galmemex.foxandgeese.util.GameManager;
import com.galmemex.foxandgeese.util.Server;

import java.util.concurrent.atomic.AtomicReference;

import gameserver.GameServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * From the Offline button to a game on the 13x13 board (the easy computer, then two
 * people on one device), through two passes to the EndGameBox, and home again on the returning
 * path. FOX moves first, so GEESE hold the 6.5 komi and win an empty-handed double pass.
 */
@RunWith(RobolectricTestRunner.class)
public class OfflinePlayTest {

    /**
     * Short names for the two team keys, used both as board cell values and as the player whose
     * turn it is.
     */
    private static final int G = GameLogic.GEESE;
    private static final int F = GameLogic.FOX;

    private GameHost host;
    private BBPreferences pref;

    /**
     * Stays null in offline tests, because JUnit makes a new instance per test and only
     * start(true) sets it.
     */
    private GameServer gameServer;

    /** Starts as a new process would (statics outlive a test in this JVM); online: with the server stand-in. */
    private void start(boolean online) throws Exception {
        // Resets both flags before the host starts, so the home screen and the win check begin as
        // they would on a first launch.
        HomeScreen.isFirstTime = true;
        EndGameBox.isWin = false;
        if (online) {
            // The server's URL goes into a system property before the host starts; stopServer
            // clears it again.
            gameServer = GameServer.start(0);
            System.setProperty("foxandgeese.server", gameServer.getUrl());
        }
        host = GameHost.start();
        // After an earlier test, start() may see that test's home screen: wait for this game's own.
        host.framesUntil(() -> host.stage() != null && GameManager.getI().getHomeScreen() != null, 600);
        // GameManager.init builds a new BBPreferences on every start, so it is fetched only after
        // the wait.
        pref = GameManager.getI().getPref();
    }

    @After
    public void stopServer() throws Exception {
        System.clearProperty("foxandgeese.server");
        if (gameServer != null) {
            gameServer.stop();
        }
    }

    @Test
    public void playTheEasyComputerAsGeeseAndWinOnKomi() throws Exception {
        // Online, the strength's win bonus is the stake (AIStrengthBox.hasBonus).
        start(true);
        // Counters may hold totals from earlier runs, so the checks compare differences, not
        // absolute values.
        final int credits = pref.getCredits();
        final int won = pref.getWonGames();
        final int played = pref.getPlayedGames();
        // Offline, the computer, the geese team, confirm, then the easy strength.
        openOffline("computerName");
        host.tap(host.withText(text("teamGeese")));
        host.tap(host.withImage("png/ui/thumbs_up"));
        host.tap(host.withImage("png/ui/ai" + AIStrengthBox.AI_EASY));
        final GameLogic game = gameScreen().getGameLogic();
        assertEquals(Server.PVC, GameManager.getI().getServer().getKey());
        assertEquals(G, GameManager.getI().getServer().getMyTeamKey());

        // The computer opens (on an empty board its only candidate is the centre); our stone is answered.
        host.framesUntil(() -> game.getNumGameMove() == 1, 300);
        assertEquals(F, game.getValue(6, 6));
        // The mirror replays the centre opening and our stone, so it holds the position the
        // computer answered from.
        final GameLogic mirror = new GameLogic(F);
        mirror.moveStone(new Transition(6, 6), true);
        mirror.moveStone(new Transition(3, 9), true);
        host.tap(cell(3, 9));
        // Three moves: the computer's centre stone, our stone at (3, 9), and the computer's
        // answer.
        host.framesUntil(() -> game.getNumGameMove() == 3, 300);
        assertEquals(G, game.getValue(3, 9));
        // fromBoard finds the answer as the only cell where the game and the mirror differ;
        // checkAllowedMove then shows it was legal there.
        final Transition answer = fromBoard(game, mirror);
        assertEquals(GameLogic.CHECK_MOVE_OKAY, mirror.checkAllowedMove(answer.getPos().getX(), answer.getPos().getY()));

        assertEquals(G, game.getTurnPlayerKey());
        // We pass, then wait for the computer's pass to end the game.
        host.tap(host.stage().getRoot().findActor("pass"));
        host.framesUntil(() -> game.getWinTeamKey() != GameLogic.TEAM_WIN_NONE, 300);

        // Nothing captured, no territory: the computer passes too and the komi decides.
        assertEquals(GameLogic.TEAM_WIN_GEESE, game.getWinTeamKey());
        assertEquals(2, game.getNumPass());
        // Gives the end-of-game handling frames to run before the stake, credits and counters are
        // checked.
        host.frames(30);
        // The win bonus is looked up by strength index in GameManager's list of 10, 25 and 50.
        final int bonus = GameManager.getI().getWinBonus().get(AIStrengthBox.AI_EASY);
        assertEquals(bonus, GameManager.getI().getServer().getStake());
        assertTrue(EndGameBox.isWin);
        assertTrue(host.shows(text("gameWinner", pref.getUserName())));
        assertEquals(credits + bonus, pref.getCredits());
        assertEquals(won + 1, pref.getWonGames());
        assertEquals(played + 1, pref.getPlayedGames());

        // The computer's answer in a ko: the recapture it may not play is never chosen.
        final GameLogic ko = new GameLogic(F);
        // Geese surround (6, 6) on three sides and fox surround (7, 6) on three sides. Fox at (6,
        // 6) fills one gap; geese at (7, 6) then take its last liberty and capture it. Retaking at
        // (6, 6) would capture back and repeat the board, hence CHECK_MOVE_REPEAT.
        for (int[] p : new int[][]{{6, 7}, {5, 6}, {6, 5}}) {
            ko.setValue(p[0], p[1], G);
        }
        for (int[] p : new int[][]{{7, 7}, {8, 6}, {7, 5}}) {
            ko.setValue(p[0], p[1], F);
        }
        ko.moveStone(new Transition(6, 6), false);
        ko.moveStone(new Transition(7, 6), false);
        assertEquals(GameLogic.CHECK_MOVE_REPEAT, ko.checkAllowedMove(6, 6));
        final AtomicReference<Transition> best = new AtomicReference<>();
        GameManager.getI().getAi().reset(ko);
        // The AI reports its move through the callback, so the test waits frames until best is
        // set.
        GameManager.getI().getAi().run(best::set);
        host.framesUntil(() -> best.get() != null, 300);
        // The chosen move must be legal, so it is not the forbidden retake at (6, 6).
        assertEquals(GameLogic.CHECK_MOVE_OKAY, ko.checkAllowedMove(best.get().getPos().getX(), best.get().getPos().getY()));

        backHome();
        // A first win asks for a rating, instead of the play-again box and the interstitial.
        assertEquals(1, pref.getNumRatingShow());
        assertTrue(((Box) GameHost.field(GameManager.getI().getHomeScreen(), "ratingBox")).isVisible());
    }

    @Test
    public void twoPeopleAlternateOnOneBoardAndBothPass() throws Exception {
        start(false);
        final int credits = pref.getCredits();
        final int played = pref.getPlayedGames();
        openOffline("humanName");
        final GameLogic game = gameScreen().getGameLogic();
        final Server server = GameManager.getI().getServer();
        assertEquals(Server.PVP, server.getKey());

        // Fox moves first, so the first tap places a fox stone and the second a geese stone.
        host.tap(cell(3, 3));
        host.tap(cell(9, 9));
        assertEquals(F, game.getValue(3, 3));
        assertEquals(G, game.getValue(9, 9));
        host.tap(host.stage().getRoot().findActor("pass"));
        assertEquals(G, game.getTurnPlayerKey());
        // In two-player play either name may belong to the geese, so the name is picked by
        // comparing team keys.
        final String geese = G == server.getMyTeamKey() ? server.getMyName() : server.getYourName();
        assertTrue(host.shows(text("turn", geese)));
        // Two passes in a row end the game; with nothing captured the geese win on komi.
        host.tap(host.stage().getRoot().findActor("pass"));

        assertEquals(GameLogic.TEAM_WIN_GEESE, game.getWinTeamKey());
        assertTrue(host.shows(text("gameWinner", geese)));
        assertEquals(played + 1, pref.getPlayedGames());
        // A two-player game pays no stake, so credits stay the same.
        assertEquals(credits, pref.getCredits());

        backHome();
        // Either box is accepted, since a win can ask for a rating instead of showing the
        // play-again box.
        assertTrue(host.shows(text("playAgainTitle"))
                || ((Box) GameHost.field(GameManager.getI().getHomeScreen(), "ratingBox")).isVisible());
    }

    @Test
    public void givingUpLosesWithoutPayAndPlayAgainStartsANewGame() throws Exception {
        start(false);
        final int credits = pref.getCredits();
        final int won = pref.getWonGames();
        final int played = pref.getPlayedGames();
        openOffline("computerName");
        host.tap(host.withText(text("teamFox")));
        host.tap(host.withImage("png/ui/thumbs_up"));
        host.tap(host.withImage("png/ui/ai" + AIStrengthBox.AI_EASY));
        final GameScreen first = gameScreen();

        // Giving up as fox ends the game at once and hands the win to the geese.
        host.tap(host.stage().getRoot().findActor("giveUp"));
        assertEquals(GameLogic.TEAM_WIN_GEESE, first.getGameLogic().getWinTeamKey());
        assertEquals(GameLogic.MODE_WIN_GIVEUP_MOVE, first.getGameLogic().getWinModeKey());
        assertTrue(host.shows(text("gameGaveUp", pref.getUserName())));
        assertTrue(host.shows(text("gameWinner", text("computerName"))));
        assertFalse(EndGameBox.isWin);
        assertEquals(credits, pref.getCredits());
        assertEquals(won, pref.getWonGames());
        assertEquals(played + 1, pref.getPlayedGames());

        // A loss asks for no rating: the play-again box opens, and yes starts the next game.
        backHome();
        assertTrue(host.shows(text("playAgainTitle")));
        host.tap(host.withImage("png/ui/thumbs_up"));
        // Yes on the play-again box builds a fresh GameScreen and again uses the computer server.
        assertNotSame(first, gameScreen());
        assertEquals(Server.PVC, GameManager.getI().getServer().getKey());
    }

    private void openOffline(String opponent) {
        // The opponent key is looked up in the translator to find its button.
        host.tap(host.withImage("png/ui/offline_up"));
        host.tap(host.withText(text(opponent)));
        host.tap(host.withImage("png/ui/thumbs_up"));
    }

    private GameScreen gameScreen() {
        // Waits for the game screen, then reads it from GameManager's current screen root.
        host.framesUntil(() -> GameManager.getI().isGameScreen(), 300);
        return (GameScreen) GameManager.getI().getUIScreen();
    }

    private Actor cell(int x, int y) {
        // Board cells carry actor names of the form "cell x y".
        return host.stage().getRoot().findActor("cell " + x + " " + y);
    }

    private void backHome() {
        // The 30 extra frames let the home screen open its rating or play-again box before the
        // checks.
        host.tap(host.stage().getRoot().findActor("endGameOk"));
        host.framesUntil(() -> GameManager.getI().getHomeScreen() != null, 300);
        host.frames(30);
    }

    /** The one stone of the game's board that the mirror lacks. */
    private static Transition fromBoard(GameLogic game, GameLogic mirror) {
        // Columns are scanned before rows and the first difference is returned. An identical board
        // means the computer placed nothing, so the test fails.
        for (int x = 0; x < GameLogic.SIZE; x++) {
            for (int y = 0; y < GameLogic.SIZE; y++) {
                if (game.getValue(x, y) != mirror.getValue(x, y)) {
                    return new Transition(x, y);
                }
            }
        }
        throw new AssertionError("no answer on the board");
    }

    private static String text(String key, String... fills) {
        // Fills placeholders the same way the screens do, so the result matches the label text
        // shown.
        return GameManager.getI().getTranslator().getText(key, fills);
    }
}
