/*
 * Runs the real game client under Robolectric through GameHost against an in-process GameServer,
 * with Peer websocket clients acting as the other users. Each test starts a new server, passes its
 * URL to the client through a system property, starts the host and waits for the home screen;
 * tearDown closes every peer and stops the server. Tests tap actors, type into focused text fields
 * and press back on the stage, and peers send raw JSON messages. Progress is checked by polling
 * frames with framesUntil against client state, shown text or a peer's latest message of a given
 * name.
 */
package com.galmemex.foxandgeese.online;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Input;
import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.ui.Image;
import com.galmemex.foxandgeese.host.GameHost;
import com.galmemex.foxandgeese.ui.AIStrengthBox;
import com.galmemex.foxandgeese.ui.BBButton;
import com.galmemex.foxandgeese.ui.BBScreen;
import com.galmemex.foxandgeese.ui.BBTextField;
import com.galmemex.foxandgeese.ui.Box;
import com.galmemex.foxandgeese.ui.EndGameBox;
import com.galmemex.foxandgeese.ui.HighScoreBox;
import com.galmemex.foxandgeese.ui.HomeScreen;
import com.galmemex.foxandgeese.ui.LobbyScrollElement;
import com.galmemex.foxandgeese.ui.StatBar;
import com.galmemex.foxandgeese.ui.StatisticsBox;
import com.galmemex.foxandgeese.util.BBPreferences;
import com.galmemex.foxandgeese.util.GameManager;
import com.galmemex.foxandgeese.util.OnlineServerNew;
import com.galmemex.foxandgeese.util.StatisticsData;

import java.util.LinkedList;

import gameserver.GameServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The services through the real client against the game's server stand-in: friends and
 * notifications, offline invites, high scores and profiles, restore code and delete, daily and
 * server bonuses, special offer, offline ads, vouchers.
 */
@RunWith(RobolectricTestRunner.class)
public class ServicesTest {

    /**
     * The frame budget of every framesUntil wait in this class.
     */
    private static final int WAIT = 3000; // frames: the client's threads answer within seconds

    private GameServer server;
    private GameHost host;
    private BBPreferences pref;
    private OnlineServerNew online;
    private final LinkedList<Peer> peers = new LinkedList<>();

    @Before
    public void setUp() throws Exception {
        HomeScreen.isFirstTime = true; // statics outlive a test in this JVM
        EndGameBox.isWin = false;
        server = GameServer.start(0);
        // Set before GameHost.start, because the client started there is the one that must reach
        // this server.
        System.setProperty("foxandgeese.server", server.getUrl());
        host = GameHost.start();
        // The stage and the home screen must both exist, because pref and online are read from
        // GameManager right below.
        host.framesUntil(() -> host.stage() != null && GameManager.getI().getHomeScreen() != null, WAIT);
        pref = GameManager.getI().getPref();
        online = GameManager.getI().getOnlineServerNew();
    }

    @After
    public void tearDown() throws Exception {
        // Peers are closed before the server stops, so each closing handshake still has a server
        // to answer it.
        for (Peer p : peers) {
            p.closeBlocking();
        }
        server.stop();
        // Cleared so the next test's setUp sets the URL of its own new server.
        System.clearProperty("foxandgeese.server");
    }

    /**
     * The peer's id is its lowercased name plus "-id", so "Bob" becomes "bob-id", the key the
     * tests pass to row and getFriends. A second peer with the same name logs in again as the same
     * user.
     */
    private Peer peer(String name, int elo, int credits) throws Exception {
        final Peer p = new Peer(server.getSocketUrl(), name.toLowerCase() + "-id", name, elo, credits);
        peers.add(p);
        host.framesUntil(() -> p.last("send_restore_code") != null, WAIT); // the last of the login answers
        return p;
    }

    private HomeScreen home() {
        return GameManager.getI().getHomeScreen();
    }

    /** Online button, GDPR yes: logged in, the lobby open. */
    private void goOnline() {
        // The tap on the online button opens gdprBox; its yes button completes the login, which
        // isLoginDone reports.
        host.tap(home().getOnlineButton());
        host.tap(answer(GameHost.field(home(), "gdprBox"), true));
        host.framesUntil(() -> online.isLoginDone(), WAIT);
    }

    /** The yes (right) or no (left) button of a box's bottom row, once a box just opened is laid out. */
    private BBButton answer(Box box, boolean yes) {
        // Three frames let a box that just opened lay out its children before their positions are
        // compared.
        host.frames(3);
        BBButton found = null;
        for (Actor a : box.getChildren()) {
            // A button counts as yes when its x lies in the box's right half, so with a width of
            // 800, x = 500 is yes. Among the buttons of the chosen half, the lowest y wins, which
            // in libGDX's y-up stage is the bottom row.
            if (a instanceof BBButton && (a.getX() > box.getWidth() / 2) == yes && (found == null || a.getY() < found.getY())) {
                found = (BBButton) a;
            }
        }
        return found;
    }

    /**
     * Returns null until the lobby has a row for this user, which lets framesUntil conditions poll
     * it.
     */
    private LobbyScrollElement row(String userId) {
        for (Actor a : host.actors()) {
            if (a instanceof LobbyScrollElement && ((LobbyScrollElement) a).getStatisticsData() != null
                    && userId.equals(((LobbyScrollElement) a).getStatisticsData().getUserId())) {
                return (LobbyScrollElement) a;
            }
        }
        return null;
    }

    private StatisticsBox profile() {
        return GameManager.getI().getUIScreen().getStatisticsBox();
    }

    /**
     * Reads a private actor field of the owner by name through GameHost.field and reports whether
     * it is visible.
     */
    private boolean shows(Object owner, String button) {
        return ((Actor) GameHost.field(owner, button)).isVisible();
    }

    /**
     * Focuses the box's text field (the last one found, if there are several) and feeds the text
     * one char at a time through keyTyped, as a keyboard would.
     */
    private void type(Box box, String text) {
        for (Actor a : box.getChildren()) {
            if (a instanceof BBTextField) {
                host.stage().setKeyboardFocus(((BBTextField) a).getTextField());
            }
        }
        for (char c : text.toCharArray()) {
            host.stage().keyTyped(c);
        }
        host.frames(3);
    }

    /** The device's back key: open boxes close. */
    private void back() {
        host.stage().keyDown(Input.Keys.BACK);
        host.stage().keyUp(Input.Keys.BACK);
        // Thirty frames let the stage act on the key before the next step looks at the screen.
        host.frames(30);
    }

    /**
     * Assertions go through the translator, so they match the shown text with the fills
     * substituted in.
     */
    private static String text(String key, String... fills) {
        return GameManager.getI().getTranslator().getText(key, fills);
    }

    private static int friends(Peer p) {
        final JSONObject list = p.last("friends_list");
        // -1 while no friends_list has arrived, so a wait for 0 friends can't pass before the
        // first list comes.
        return list == null ? -1 : list.optJSONArray("friends").length();
    }

    private static JSONObject json(String key, Object value) throws Exception {
        return new JSONObject().put(key, value);
    }

    @Test
    public void friendRequestsReachTheOtherUserAndTheFriendsListFollows() throws Exception {
        final Peer bob = peer("Bob", 1000, 5000);
        final String me = pref.getUserId();
        goOnline();
        host.framesUntil(() -> row("bob-id") != null, WAIT);
        host.tap(row("bob-id"));
        host.tap(GameHost.field(profile(), "addFriend"));
        host.framesUntil(() -> bob.last("friendship_request_server") != null, WAIT);
        // The request reaching the peer carries the local user's stat, whose name must be the one
        // stored in preferences.
        assertEquals(pref.getUserName(), bob.last("friendship_request_server").getJSONObject("stat").getString("name"));
        host.framesUntil(() -> shows(profile(), "pendingFriendSend"), WAIT);

        // The peer accepts with the local user's id; the client then shows the accepted message
        // and the profile swaps its pending button for remove and chat.
        bob.send("friendship_accept", json("friendId", me));
        host.framesUntil(() -> host.shows(text("gameFriendAcceptedBody", "Bob")), WAIT);
        host.framesUntil(() -> shows(profile(), "removeFriend") && shows(profile(), "chatButton"), WAIT);
        assertEquals(StatisticsData.FRIEND_YES, online.getFriends().get("bob-id").getFriendStatus());

        // Carl asks; declining leaves both lists without the other.
        final Peer carl = peer("Carl", 1200, 300);
        carl.send("friendship_request_client", json("friendId", me));
        host.framesUntil(() -> host.shows(text("friendshipRequestBody", "Carl")) && online.getFriends().containsKey("carl-id"), WAIT);
        // false picks the left (no) button, so the request is declined.
        host.tap(answer(GameManager.getI().getUIScreen().getFriendshipRequest(), false));
        // Both sides must drop the friendship: the client's map and the peer's latest
        // friends_list, which must then hold 0 entries.
        host.framesUntil(() -> !online.getFriends().containsKey("carl-id") && friends(carl) == 0, WAIT);

        // The lobby's friends tab lists the friend only.
        back();
        // Reopening the lobby after back has closed it, then switching to its friends tab.
        host.tap(home().getOnlineButton());
        host.tap(GameHost.field(home().getLobby(), "friendsButton"));
        assertNotNull(row("bob-id"));
        assertNull(row("carl-id"));
    }

    @Test
    public void notificationsWaitForTheUserAndOpen() throws Exception {
        final Peer carl = peer("Carl", 1200, 300);
        // Sent before the local user logs in, so the request has to come from the server as a
        // stored notification.
        carl.send("friendship_request_client", json("friendId", pref.getUserId()));
        goOnline();
        final Image badge = home().getOnlineButton().getNotificationBadge().getBadge();
        host.framesUntil(badge::isVisible, WAIT);
        assertEquals("friend", online.getNotifications().getFirst().getString("key"));

        host.tap(GameHost.field(home().getLobby(), "friendsButton"));
        host.framesUntil(() -> row("carl-id") != null, WAIT);
        host.tap(row("carl-id"));
        final BBButton pending = GameHost.field(profile(), "pendingFriendReceive");
        // Both the pending button and its own badge must be visible before it is tapped.
        host.framesUntil(() -> pending.isVisible() && pending.getNotificationBadge().getBadge().isVisible(), WAIT);
        host.tap(pending);
        host.tap(answer(GameManager.getI().getUIScreen().getFriendshipRequest(), true));
        host.framesUntil(() -> carl.last("friend_accepted_notification") != null, WAIT);
        host.framesUntil(() -> !badge.isVisible(), WAIT);
        // Accepting the only notification clears the client's new-notification flag along with the
        // home badge.
        assertFalse(online.isHasNewNotification());

        // Opened on the server too: a new login brings no notification back.
        final Peer again = peer("Carl", 1200, 300);
        // The second peer logs in under the same id, so the server's notification list for that
        // user must now be empty.
        assertEquals(0, again.last("notifications").getJSONArray("notifications").length());
        host.framesUntil(() -> shows(profile(), "removeFriend"), WAIT);
    }

    @Test
    public void anInviteToAnOfflineFriendComesBackWhenHeIsOnline() throws Exception {
        // Not final because it is reassigned after the reconnect; c below is the final copy the
        // lambda needs.
        Peer carl = peer("Carl", 1200, 300);
        goOnline();
        carl.send("friendship_request_client", json("friendId", pref.getUserId()));
        host.framesUntil(() -> GameManager.getI().getUIScreen().getFriendshipRequest().isVisible(), WAIT);
        host.tap(answer(GameManager.getI().getUIScreen().getFriendshipRequest(), true));
        host.framesUntil(() -> online.getFriends().get("carl-id") != null
                && online.getFriends().get("carl-id").getFriendStatus() == StatisticsData.FRIEND_YES, WAIT);
        carl.closeBlocking();
        // Waits until the client has seen the disconnect, so the invite below goes to an offline
        // user.
        host.framesUntil(() -> !online.isUserOnOnlineList("carl-id"), WAIT);

        host.tap(GameHost.field(home().getLobby(), "friendsButton"));
        host.tap(row("carl-id"));
        host.tap(GameHost.field(profile(), "playButtonOffline"));
        assertTrue(host.shows(text("invitePlayer", "Carl")));
        // Confirming the stake box sends the invite.
        host.tap(GameHost.field(GameManager.getI().getUIScreen().getChooseStakeBox(), "ok"));
        // Carl can't be reached (invite_error): the wait ends with a message; the invite waits for him.
        host.framesUntil(() -> host.shows(text("inviteDeclined")), WAIT);
        // The loading box must be gone once the declined message shows.
        assertFalse(GameManager.getI().getUIScreen().getLoadingInviteBox().isVisible());
        back();

        carl = peer("Carl", 1200, 300);
        // On the next login the first stored notification is the offline invite from the local
        // user.
        final JSONObject invite = carl.last("notifications").getJSONArray("notifications").getJSONObject(0);
        assertEquals("offlineInvite", invite.getString("key"));
        assertEquals(pref.getUserId(), invite.getString("userId"));
        // The peer answers by sending the invite back; the client then shows a private game
        // request with the peer's name, its elo 1200 and the stake 10.
        carl.send("offline_invite", json("offlineInvite", invite));
        host.framesUntil(() -> host.shows(text("gameRequestBodyPrivate", "Carl", "1200", "10")), WAIT);
        host.tap(answer(GameManager.getI().getUIScreen().getGameRequest(), true));
        final Peer c = carl;
        // The game is set up when the client is on the game screen and the peer has its match
        // message.
        host.framesUntil(() -> GameManager.getI().getScreenKey() == BBScreen.GAME_SCREEN && c.last("match") != null, WAIT);
        assertEquals("Carl", online.getYourName());
        assertEquals(10, online.getStake());
    }

    @Test
    public void highScoresRankTheKnownUsersAndRowsOpenProfiles() throws Exception {
        final Peer bob = peer("Bob", 900, 5000);
        final Peer carl = peer("Carl", 3000, 300);
        // Ten played, six won and one tie; the profile check below derives 60% and the bar widths
        // from these numbers.
        carl.stat.put("playedGames", 10).put("wonGames", 6).put("tieGames", 1);
        carl.send("update_user", json("stat", carl.stat));
        // A credit change to 5300 with a delta of 300 feeds both the all-time and the daily credit
        // lists.
        bob.send("send_change", new JSONObject().put("event", "credit").put("value", 5300).put("delta", 300));
        goOnline();
        back(); // closes the lobby
        host.tap(host.withImage("png/ui/highscore_up"));
        final HighScoreBox box = home().getHighScoreBox();
        // With elos 3000 and 900, the peer carl must head the elo list and bob close it.
        host.framesUntil(() -> online.getLeaderBoard().get(HighScoreBox.ELO_SCORE) != null && host.shows("Carl"), WAIT);
        final LinkedList<StatisticsData> elo = online.getLeaderBoard().get(HighScoreBox.ELO_SCORE);
        assertEquals("Carl", elo.getFirst().getName());
        assertEquals(1, elo.getFirst().getHsRank());
        assertEquals("Bob", elo.getLast().getName());
        assertEquals(2, pref.getRank()); // mydata: own elo rank

        // Credit, and back to Elo before the credit reply comes: the late reply still fills the
        // credit list, which shows on the next return to credit.
        for (String button : new String[] {"creditButton", "eloButton"}) {
            // The point (140, 70) inside each button is mapped to screen coordinates and touched
            // directly with no frames in between, so credit and then elo are both pressed before
            // the credit reply arrives.
            final Vector2 p = host.stage().stageToScreenCoordinates(((Actor) GameHost.field(box, button)).localToStageCoordinates(new Vector2(140, 70)));
            host.stage().touchDown((int) p.x, (int) p.y, 0, 0);
            host.stage().touchUp((int) p.x, (int) p.y, 0, 0);
        }
        // Waits for the late credit reply to fill the list even though elo is now selected.
        host.framesUntil(() -> online.getLeaderBoard().get(HighScoreBox.CREDIT_SCORE) != null
                && online.getLeaderBoard().get(HighScoreBox.CREDIT_SCORE).size() > 0, WAIT);
        host.tap(GameHost.field(box, "creditButton"));
        host.framesUntil(() -> host.shows("5300"), WAIT);
        assertEquals("Bob", online.getLeaderBoard().get(HighScoreBox.CREDIT_SCORE).getFirst().getName());
        host.tap(GameHost.field(box, "dailyButton"));
        host.framesUntil(() -> host.shows("+300"), WAIT);
        assertEquals("Bob", online.getLeaderBoard().get(HighScoreBox.CREDIT_SCORE_24).getFirst().getName());
        host.tap(GameHost.field(box, "friendButton"));
        host.framesUntil(() -> box.isVisible() && online.getLeaderBoard().get(HighScoreBox.CREDIT_SCORE_24_FRIENDS) != null, WAIT);
        // The friends list of the last day holds one entry.
        assertEquals(1, online.getLeaderBoard().get(HighScoreBox.CREDIT_SCORE_24_FRIENDS).size());

        // A row opens the player's profile: ranks, elo, credits and the won/lost bar.
        host.tap(GameHost.field(box, "eloButton"));
        host.tap(GameHost.field(box, "friendButton"));
        host.tap(GameHost.field(box, "dailyButton"));
        // Waits until the chosen list shows the elo 3000 before its row is tapped.
        host.framesUntil(() -> box.isVisible() && host.shows("3000"), WAIT);
        host.tap(host.withText("Carl"));
        assertTrue(home().getStatisticsBox().isVisible());
        assertTrue(host.shows(text("playedGame", "10")));
        assertTrue(host.shows("60% (6)"));
        StatBar bar = null;
        for (Actor a : host.actors()) {
            bar = a instanceof StatBar ? (StatBar) a : bar;
        }
        // Green is the won share of the 880-wide bar: 6 of 10 games gives 528, and the 3 lost
        // games (10 - 6 won - 1 tie) give red 264; the delta 1 allows for rounding.
        assertEquals(880 * 0.6f, ((Image) GameHost.field(bar, "green")).getWidth(), 1);
        assertEquals(880 * 0.3f, ((Image) GameHost.field(bar, "red")).getWidth(), 1);
    }

    @Test
    public void restoreCodeBringsBackAnAccountAndDeleteResetsIt() throws Exception {
        final Peer dora = peer("Dora", 1300, 777);
        // Marks the peer's user as having given GDPR consent, the same step the local user takes
        // through gdprBox.
        dora.send("update_user", json("user", new JSONObject().put("userId", "dora-id").put("userName", "Dora")
                .put("elo", 1300).put("credits", 777).put("isGDPR", true)));
        // Taken from the login answers before the peer disconnects.
        final String code = dora.last("send_restore_code").getString("restoreCode");
        dora.closeBlocking();
        goOnline();
        host.framesUntil(() -> !online.getRestoreCode().isEmpty(), WAIT);
        // The local user gets a restore code of its own, different from the peer's.
        assertFalse(code.equals(online.getRestoreCode()));

        back();
        host.tap(host.withImage("png/ui/settings_up"));
        host.tap(GameHost.field(home().getSettingsBox(), "restoreButton"));
        final Box login = GameManager.getI().getUIScreen().getLoginBox();
        // A code the server never issued must leave the local user id unchanged.
        type(login, "12345678");
        host.tap(answer(login, true));
        host.frames(30);
        assertFalse("dora-id".equals(pref.getUserId()));

        host.tap(GameHost.field(home().getSettingsBox(), "restoreButton"));
        // The real code switches the client to the peer's account, with its credits 777 and its
        // name.
        type(login, code);
        host.tap(answer(login, true));
        host.framesUntil(() -> "dora-id".equals(pref.getUserId()) && host.shows(text("logIn")), WAIT);
        assertEquals(777, pref.getCredits());
        assertTrue(host.shows("Dora"));

        host.framesUntil(() -> online.isLoginDone() && !online.getRestoreCode().isEmpty(), WAIT);
        // The server deletes the account while the client is logged in as it; the client then has
        // a different id and 0 credits.
        server.deleteUser("dora-id");
        host.framesUntil(() -> !"dora-id".equals(pref.getUserId()) && host.shows(text("logOff")), WAIT);
        assertEquals(0, pref.getCredits());
        assertFalse(host.shows("Dora"));
    }

    @Test
    public void fromTheServerBonusesVoucherSpecialOfferAndOfflineAds() throws Exception {
        goOnline();
        final String me = pref.getUserId();
        // server_bonus: into the bonus queue and the credit bonus box
        final int start = pref.getCredits();
        // The bonus is added to the preference credits and opens the credit bonus box.
        server.sendBonus(me, 250);
        final Box bonusBox = GameHost.field(home(), "creditBonusBox");
        host.framesUntil(bonusBox::isVisible, WAIT);
        assertEquals(start + 250, pref.getCredits());
        // Taps 20 world units below the top centre to dismiss the bonus box before the voucher
        // step.
        host.tapStage(GameManager.getI().getWorldWidth() / 2, GameManager.getI().getWorldHeight() - 20);

        // voucher: once
        server.addVoucher("FOX100", 100);
        final Box voucher = GameManager.getI().getUIScreen().getVoucherBox();
        final int credits = pref.getCredits();
        voucher.fadeIn(); // as ShopBox's voucher row does
        type(voucher, "FOX100");
        host.tap(answer(voucher, true));
        host.framesUntil(() -> pref.getCredits() == credits + 100, WAIT);
        voucher.fadeIn();
        type(voucher, "FOX100");
        host.tap(answer(voucher, true));
        host.framesUntil(() -> host.shows(text("voucherError")), WAIT);

        // offline ads: the image from the stand-in is saved and AdActor shows it
        host.framesUntil(() -> Gdx.files.local("data/ads/specialoffer.png").exists() && online.getNextOfflineAd() != null, WAIT);
        home().getAdActor().tryShowAd(); // as the launcher's answer "no interstitial loaded" does
        assertTrue(home().getAdActor().isVisible());
        final Actor exit = GameHost.field(home().getAdActor(), "exit");
        host.framesUntil(exit::isVisible, WAIT);
        // The exit button closes the ad, and back clears whatever box is left.
        host.tap(exit);
        back();

        // Home again after a game on a new day: server_time gives the daily bonus; special offer.
        pref.setLastBonus(System.currentTimeMillis() - 24 * 3600 * 1000L);
        // Starts an offline game against the computer, as the fox team, at the easy AI strength.
        host.tap(host.withImage("png/ui/offline_up"));
        host.tap(host.withText(text("computerName")));
        host.tap(host.withImage("png/ui/thumbs_up"));
        host.tap(host.withText(text("teamFox")));
        host.tap(host.withImage("png/ui/thumbs_up"));
        host.tap(host.withImage("png/ui/ai" + AIStrengthBox.AI_EASY));
        host.framesUntil(() -> GameManager.getI().isGameScreen(), WAIT);
        // Giving up ends the game at once; credits are read just before the end-of-game box sends
        // the client home.
        host.tap(host.stage().getRoot().findActor("giveUp"));
        final int before = pref.getCredits();
        host.tap(host.stage().getRoot().findActor("endGameOk"));
        // Back home, the credits must rise by exactly the daily bonus, and the bonus flag must
        // then be cleared.
        host.framesUntil(() -> home() != null && pref.getCredits() == before + pref.getDailyBonus(), WAIT);
        assertFalse(online.isHasDailyBonus());
        host.framesUntil(() -> online.getSpecialOffer() != null && home().getSpecialOffer().isVisible(), WAIT);
        assertTrue(host.shows(text("specialOfferTitle")));
    }
}
