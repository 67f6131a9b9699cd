/*
 * Runs the real client against a GameServer on a free port while Peer, a second socket client,
 * acts as Bob: send puts messages in his name, and last or await read what reached him. setUp
 * keeps a strict order: server, then the foxandgeese.server property, then GameHost.start so the
 * client is built against that server, then Bob's connection. tearDown closes Bob, stops the
 * server and clears the property. The helpers find unnamed buttons by their position and private
 * fields by reflection. Credit and elo checks compare against values read before each match, so
 * the stored balance can be anything.
 */
package com.galmemex.foxandgeese.online;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.Group;
import com.galmemex.foxandgeese.host.GameHost;
import com.galmemex.foxandgeese.core.GameLogic;
import com.galmemex.foxandgeese.ui.BBButton;
import com.galmemex.foxandgeese.ui.BBLabel;
import com.galmemex.foxandgeese.ui.BBScreen;
import com.galmemex.foxandgeese.ui.ChatBox;
import com.galmemex.foxandgeese.ui.GenericBox;
import com.galmemex.foxandgeese.ui.BBTextField;
import com.galmemex.foxandgeese.ui.Lobby;
import com.galmemex.foxandgeese.ui.GameScreen;
import com.galmemex.foxandgeese.util.BBPreferences;
import com.galmemex.foxandgeese.ui.Box;
import com.galmemex.foxandgeese.ui.HomeScreen;
import com.galmemex.foxandgeese.ui.LobbyScrollElement;
import com.galmemex.foxandgeese.util.GameManager;
import com.galmemex.foxandgeese.util.OnlineServerNew;

import gameserver.GameServer;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Going online, online matches, chat and emoji through the real client against the game's server
 * stand-in, with a second user of the test's own (Peer) on the same server.
 */
@RunWith(RobolectricTestRunner.class)
public class OnlineTest {

    /**
     * All three are created fresh in setUp for each test and released in tearDown.
     */
    private GameServer server;
    private GameHost host;
    private Peer bob;

    @Before
    public void setUp() throws Exception {
        server = GameServer.start(0);
        System.setProperty("foxandgeese.server", server.getUrl());
        host = GameHost.start();
        // bob-id is the user id that bobsRow looks for in the lobby.
        bob = new Peer(server.getSocketUrl(), "bob-id", "Bob", 1000, 5000);
    }

    @After
    public void tearDown() throws Exception {
        // Bob's socket is closed before the server stops, and the property is cleared last so it
        // does not leak into later tests.
        bob.closeBlocking();
        server.stop();
        System.clearProperty("foxandgeese.server");
    }

    /** Online button, GDPR yes: the lobby opens and lists the other online user. */
    private void goOnline() {
        final HomeScreen home = GameManager.getI().getHomeScreen();
        // The online button brings up a GDPR box first. Its yes button lets the client log in.
        host.tap(home.getOnlineButton());
        host.tap(yes(GameHost.field(home, "gdprBox")));
        final OnlineServerNew online = GameManager.getI().getOnlineServerNew();
        host.framesUntil(() -> online.isLoginDone() && bobsRow() != null, 4000); // the client retries its connection every 4 s
    }

    private LobbyScrollElement bobsRow() {
        // host.actors() returns only visible actors, so this returns null while the lobby is
        // hidden. Rows without statistics data are skipped.
        for (Actor a : host.actors()) {
            if (a instanceof LobbyScrollElement && ((LobbyScrollElement) a).getStatisticsData() != null
                    && "bob-id".equals(((LobbyScrollElement) a).getStatisticsData().getUserId())) {
                return (LobbyScrollElement) a;
            }
        }
        return null;
    }

    /** The yes button of a box: the right one of its bottom pair. */
    private static BBButton yes(Box box) {
        BBButton yes = null;
        for (Actor a : box.getChildren()) {
            // Picks the BBButton right of the box's middle with the lowest y. In stage coordinates
            // y grows upward, so that is the bottom right button. A box without one gives null.
            if (a instanceof BBButton && a.getX() > box.getWidth() / 2 && (yes == null || a.getY() < yes.getY())) {
                yes = (BBButton) a;
            }
        }
        return yes;
    }

    /** Bob opens a room; the client joins it from Bob's profile in the lobby and plays. */
    private GameScreen joinBobsRoom(int stake) throws Exception {
        goOnline();
        // Bob's create_room with this stake makes a room the client can see. The wait ends once a
        // label shows the stake.
        bob.send("create_room", new JSONObject().put("stake", stake));
        host.framesUntil(() -> host.shows(stake + "\u00bd"), 300);
        host.tap(bobsRow());
        host.tap(GameManager.getI().getUIScreen().getStatisticsBox().getPlayButton());
        // Both conditions must hold: the client is on the game screen, and Bob has received match,
        // whose start flag later decides who moves first.
        host.framesUntil(() -> GameManager.getI().getScreenKey() == BBScreen.GAME_SCREEN && bob.last("match") != null, 300);
        return (GameScreen) GameManager.getI().getUIScreen();
    }

    private void tapCell(int x, int y) {
        // Board cells are stage actors named as cell x y, looked up by name.
        host.tap(host.stage().getRoot().findActor("cell " + x + " " + y));
    }

    /** Bob's game_move: his n-th item (counted from 0) of his own history. */
    private void bobSends(int n, JSONObject item) throws Exception {
        // sequence is Bob's own move index counted from 0, so each call must pass the next number.
        // For example, if Bob starts, his moves are sent with 0 and then 1.
        bob.send("game_move", new JSONObject().put("data",
                new JSONArray().put(new JSONObject().put("gameData", item.put("sequence", n)))));
    }

    /** The chat's exit: its rightmost button. */
    private static Actor exit(Group box) {
        Actor exit = null;
        for (Actor a : box.getChildren()) {
            // Compares the right edges of the buttons. A box without BBButton children gives null.
            if (a instanceof BBButton && (exit == null || a.getRight() > exit.getRight())) {
                exit = a;
            }
        }
        return exit;
    }

    @Test
    public void matchRelaysMovesAndSettlesOnGiveUp() throws Exception {
        final BBPreferences pref = GameManager.getI().getPref();
        final int credits = pref.getCredits();
        final int elo = pref.getElo();
        // A stake of 50 is taken from the balance as soon as the match starts, hence credits - 50.
        final GameScreen game = joinBobsRoom(50);
        final OnlineServerNew online = GameManager.getI().getOnlineServerNew();
        assertEquals(credits - 50, pref.getCredits());
        assertEquals("Bob", online.getYourName());
        final GameLogic logic = game.getGameLogic();
        // A false start flag for Bob means the client starts, and the starter plays FOX.
        final boolean meFirst = bob.last("match").getBoolean("start") == false;
        assertEquals(meFirst ? GameLogic.FOX : GameLogic.GEESE, online.getMyTeamKey());

        int bobMoves = 0;
        // If Bob starts, his move must arrive first. Waiting for the stone at (10,10) puts the
        // client on turn before it taps.
        if (!meFirst) {
            bobSends(bobMoves++, new JSONObject().put("message", "transition").put("x", 10).put("y", 10));
            host.framesUntil(() -> logic.getValue(10, 10) != GameLogic.EMPTY, 300);
        }
        tapCell(2, 2);
        // The client's own stone shows right after the tap, without waiting for anything from Bob.
        assertEquals(online.getMyTeamKey(), logic.getValue(2, 2));
        host.framesUntil(() -> bob.last("game_move") != null, 300);
        // The client's first game_move carries its history, with this move as item 0.
        final JSONObject item = bob.last("game_move").getJSONArray("history").getJSONObject(0);
        assertEquals(2, item.getInt("x"));
        assertEquals(2, item.getInt("y"));
        // bobMoves is 0 or 1 here depending on who started, which keeps Bob's sequence numbers
        // consecutive.
        bobSends(bobMoves++, new JSONObject().put("message", "transition").put("x", 10).put("y", 8));
        host.framesUntil(() -> logic.getValue(10, 8) == online.getYourTeamKey(), 300);

        // After giveup_me from Bob, the end box must show and the client's team must be the
        // winner.
        bobSends(bobMoves, new JSONObject().put("message", "giveup_me"));
        host.framesUntil(() -> host.stage().getRoot().findActor("endGameOk").getParent().isVisible(), 300);
        assertEquals(online.getMyTeamKey() == GameLogic.FOX ? GameLogic.TEAM_WIN_FOX : GameLogic.TEAM_WIN_GEESE,
                logic.getWinTeamKey());
        // The win returns the stake plus Bob's: credits - 50 + 100 = credits + 50. The new elo
        // must equal getEloWin and be higher than the old one.
        assertEquals(credits + 50, pref.getCredits());
        assertEquals(online.getEloWin(), pref.getElo());
        assertTrue(pref.getElo() > elo);
        // the server hears the new balance
        host.framesUntil(() -> bob.last("online_user_list").toString().contains("\"credits\":" + (credits + 50)), 300);
    }

    /** The client's tie offer is declined and play goes on; Bob's offer, accepted, ends the game as a tie. */
    @Test
    public void tieOfferDeclinedThenAccepted() throws Exception {
        final BBPreferences pref = GameManager.getI().getPref();
        final int credits = pref.getCredits();
        final int elo = pref.getElo();
        final int ties = pref.getTieGames();
        final GameScreen game = joinBobsRoom(50);
        assertEquals(credits - 50, pref.getCredits());

        // The tie button must reach Bob as an opponent_message whose data message is tie_request.
        host.tap(host.stage().getRoot().findActor("tie"));
        host.framesUntil(() -> bob.last("opponent_message") != null, 300);
        assertEquals("tie_request", bob.last("opponent_message").getJSONObject("data").getString("message"));
        // Bob's tie_no must show a message naming him and leave the game without a winner.
        bob.send("opponent_message", new JSONObject().put("data", new JSONObject().put("message", "tie_no")));
        host.framesUntil(() -> game.getMessageBox().isVisible(), 300);
        assertTrue(host.shows("Bob declined the tie."));
        assertEquals(GameLogic.TEAM_WIN_NONE, game.getGameLogic().getWinTeamKey());

        bob.send("opponent_message", new JSONObject().put("data", new JSONObject().put("message", "tie_request")));
        host.framesUntil(() -> game.getYesNoBox().isVisible(), 300);
        // The extra frames come before yes is looked up, because that lookup depends on where the
        // box's buttons lie.
        host.frames(5);
        host.tap(yes(game.getYesNoBox()));
        host.framesUntil(() -> bob.last("opponent_message").toString().contains("tie_yes"), 300);
        assertTrue(host.stage().getRoot().findActor("endGameOk").getParent().isVisible());
        // Accepting replies tie_yes and ends the game for both teams. Credits and elo are back to
        // their values before the match, and the tie count rises by one.
        assertEquals(GameLogic.TEAM_WIN_BOTH, game.getGameLogic().getWinTeamKey());
        assertEquals(credits, pref.getCredits());
        assertEquals(elo, pref.getElo());
        assertEquals(ties + 1, pref.getTieGames());
    }

    /** Bob invites the client, which accepts; in the game both chat and send emoji; the client gives up. */
    @Test
    public void chatAndEmojiInAnInvitedGame() throws Exception {
        final BBPreferences pref = GameManager.getI().getPref();
        final int credits = pref.getCredits();
        goOnline();
        // Bob's invite names the client by its user id and sets a stake of 10.
        bob.send("invite", new JSONObject().put("opponentId", pref.getUserId()).put("stake", 10));
        final GenericBox request = GameManager.getI().getUIScreen().getGameRequest();
        host.framesUntil(request::isVisible, 300);
        host.frames(5);
        host.tap(yes(request));
        host.framesUntil(() -> GameManager.getI().getScreenKey() == BBScreen.GAME_SCREEN, 300);
        final GameScreen game = (GameScreen) GameManager.getI().getUIScreen();
        final ChatBox chat = game.getChatBox();

        host.tap(host.stage().getRoot().findActor("chat"));
        assertTrue(chat.isVisible());
        // The eye button: unchecked, the chat is see-through without its header; checked, opaque.
        final Actor avatar = GameHost.field(chat, "avatar");
        host.tap(GameHost.field(chat, "eyeButton"));
        // Each eyeButton tap switches the stored transparency flag and the avatar's visibility
        // together, so two taps return to the opaque state.
        assertTrue(pref.isTransparentChat() && !avatar.isVisible());
        host.tap(GameHost.field(chat, "eyeButton"));
        assertTrue(!pref.isTransparentChat() && avatar.isVisible());
        // Focus goes to the inner TextField, and the message is typed as key events, as from a
        // keyboard.
        host.stage().setKeyboardFocus(((BBTextField) GameHost.field(chat, "textField")).getTextField());
        for (char c : "hello Bob".toCharArray()) {
            host.stage().keyTyped(c);
        }
        host.tap(GameHost.field(chat, "send"));
        host.framesUntil(() -> bob.last("receive_chat") != null, 300);
        assertEquals("hello Bob", bob.last("receive_chat").getString("chatMessage"));
        assertEquals("game", bob.last("receive_chat").getString("chatKey"));
        // Bob's reply is addressed by receiverId to the client's user id, using the same game
        // chatKey.
        bob.send("send_chat", new JSONObject().put("receiverId", pref.getUserId()).put("chatMessage", "hi there")
                .put("chatKey", "game"));
        host.framesUntil(() -> host.shows("hi there"), 300);

        // The chat is closed before the emoji tap.
        host.tap(exit(chat));
        host.tap(host.stage().getRoot().findActor("emoji :D"));
        host.framesUntil(() -> bob.last("opponent_message") != null, 300);
        assertEquals(":D", bob.last("opponent_message").getJSONObject("data").getString("name"));
        bob.send("opponent_message", new JSONObject().put("data", new JSONObject().put("message", "emoji").put("name", ";)")));
        // Bob's emoji must appear as the text of the opponent's chat bubble, and the bubble must
        // be visible.
        host.framesUntil(() -> ";)".contentEquals(((BBLabel) GameHost.field(chat.getYourChatBubble(), "bubble")).getText())
                && chat.getYourChatBubble().isVisible(), 300);

        host.tap(host.stage().getRoot().findActor("giveUp"));
        // The client's give-up goes out as giveup_me in its game_move history. The loss keeps the
        // 10 taken at the start and sets elo to getEloLoose.
        host.framesUntil(() -> bob.last("game_move") != null, 300);
        assertEquals("giveup_me", bob.last("game_move").getJSONArray("history").getJSONObject(0).getString("message"));
        assertEquals(credits - 10, pref.getCredits());
        assertEquals(GameManager.getI().getOnlineServerNew().getEloLoose(), pref.getElo());
    }

    /** The client invites Bob, who declines: the wait ends with a message, and Bob's own invite then shows. */
    @Test
    public void aDeclinedInviteEndsTheWait() throws Exception {
        final String me = GameManager.getI().getPref().getUserId();
        goOnline();
        host.tap(bobsRow());
        host.tap(GameManager.getI().getUIScreen().getStatisticsBox().getPlayButton());
        // Confirming the stake sends the invite and shows the waiting box.
        host.tap(GameHost.field(GameManager.getI().getUIScreen().getChooseStakeBox(), "ok"));
        final GenericBox waiting = GameManager.getI().getUIScreen().getLoadingInviteBox();
        assertTrue(waiting.isVisible());
        // await blocks until Bob has the invite, so his decline cannot arrive before it.
        bob.await("invite");
        bob.send("invite_decline", new JSONObject().put("opponentId", me));
        host.framesUntil(() -> !waiting.isVisible(), 300);
        assertTrue(GameManager.getI().getUIScreen().getMessageBox().isVisible());
        assertTrue(host.shows("The player declined the invite or can't be reached."));

        // A new invite from Bob must still bring up the request box after the declined wait.
        bob.send("invite", new JSONObject().put("opponentId", me).put("stake", 10));
        host.framesUntil(GameManager.getI().getUIScreen().getGameRequest()::isVisible, 300);
    }

    @Test
    public void goOnlineListsUsersAndFindsOfflineOnes() throws Exception {
        // Carl logs in and leaves before the client goes online, so the server knows him while he
        // is offline.
        final Peer carl = new Peer(server.getSocketUrl(), "carl-id", "Carl", 1200, 300);
        carl.await("login_done");
        carl.closeBlocking();
        goOnline();
        final OnlineServerNew online = GameManager.getI().getOnlineServerNew();
        assertTrue(GameManager.getI().getHomeScreen().getLobby().isVisible());
        assertTrue(host.shows("Bob"));
        assertFalse(host.shows("Carl"));
        assertTrue(online.hasInternet());
        // The two online users are the client and Bob.
        assertEquals(2, online.getOnlineUserCount());
        assertNotNull(bob.last("online_user_list"));

        final Lobby lobby = GameManager.getI().getHomeScreen().getLobby();
        host.stage().setKeyboardFocus(((BBTextField) GameHost.field(lobby, "textField")).getTextField());
        // Typing car and tapping searchOffline must list Carl, the offline match, and no longer
        // show Bob.
        for (char c : "car".toCharArray()) {
            host.stage().keyTyped(c);
        }
        host.frames(5);
        host.tap(GameHost.field(lobby, "searchOffline"));
        host.framesUntil(() -> host.shows("Carl"), 300);
        assertFalse(host.shows("Bob"));
    }
}
