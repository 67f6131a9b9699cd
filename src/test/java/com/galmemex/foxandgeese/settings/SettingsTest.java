/*
 * Drives the home screen's settings box in a game started under Robolectric: it taps toggles and
 * rows, feeds server messages in through the websocket receiver, and checks three things. These
 * are the in-memory BBPreferences, the libGDX preferences file behind them, and the code that
 * reads each setting, such as music, click sounds, vibration, chat lines, GDPR gating and avatar
 * purchases. The fields host, home and pref are shared by all helpers and are filled only by
 * start(), so each test calls it before anything else. Each helper that taps or sends then renders
 * a few frames so the UI can react before the asserts run.
 */
package com.galmemex.foxandgeese.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.Vibrator;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Preferences;
import com.badlogic.gdx.assets.AssetManager;
import com.badlogic.gdx.audio.Music;
import com.badlogic.gdx.audio.Sound;
import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.ui.Image;
import com.badlogic.gdx.scenes.scene2d.ui.Table;
import com.galmemex.foxandgeese.host.GameHost;
import com.galmemex.foxandgeese.ui.Avatar;
import com.galmemex.foxandgeese.ui.AvatarCreatorBox;
import com.galmemex.foxandgeese.ui.BBLabel;
import com.galmemex.foxandgeese.ui.Box;
import com.galmemex.foxandgeese.ui.HomeScreen;
import com.galmemex.foxandgeese.ui.SettingsBox;
import com.galmemex.foxandgeese.util.BBAsyncTask;
import com.galmemex.foxandgeese.util.BBPreferences;
import com.galmemex.foxandgeese.util.GameManager;
import com.galmemex.foxandgeese.util.StatisticsData;

import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowSoundPool;
import org.robolectric.shadows.ShadowVibrator;

/**
 * The settings box. Each toggle stores its setting and the code that reads it follows
 * (the game invite toggle has no row in SettingsBox, and emoji is read nowhere else); the name,
 * nation, login and avatar rows.
 */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    /**
     * Null until start() runs; each test gets fresh values from its own start().
     */
    private GameHost host;
    private HomeScreen home;
    private BBPreferences pref;

    /**
     * Caches the game manager's home screen and preferences after GameHost.start, so the helpers
     * below reach them without going through the singleton each time.
     */
    private void start() throws Exception {
        host = GameHost.start();
        home = GameManager.getI().getHomeScreen();
        pref = GameManager.getI().getPref();
    }

    /**
     * key is an index into the settings box's toggle list, given by SettingsBox's constants such
     * as SOUND or CHAT.
     */
    private void tapToggle(int key) {
        host.tap(home.getSettingsBox().getToggles().get(key));
    }

    /** A tap above the open box closes it. */
    private void closeBox() {
        // Stage coordinates have their origin at the bottom left, so y 1900 lies near the top
        // edge. The same tap closes the settings, GDPR and login boxes.
        host.tapStage(540, 1900);
    }

    /** A message of the game's server arrives on the websocket. */
    private void serverSends(String message, StatisticsData from, String key, Object value) throws Exception {
        // The payload always carries message and one extra key. A sender adds its serialized
        // statistics and user id, while null is used for messages that come from the server
        // itself, such as the restore code or user settings.
        final JSONObject json = new JSONObject().put("message", message).put(key, value);
        if (from != null) {
            json.put("stat", from.toJsonString()).put("senderId", from.getUserId());
        }
        // After receiveWebSocket, five frames let the screens act on the message.
        GameManager.getI().getOnlineServerNew().receiveWebSocket(json.toString());
        host.frames(5);
    }

    /**
     * Each character goes to the stage as a typed key, so the focused text field receives it.
     */
    private void type(String text) {
        for (char c : text.toCharArray()) {
            host.stage().keyTyped(c);
        }
        host.frames(5);
    }

    @Test
    public void togglesStoreTheirSettingAndTakeEffect() throws Exception {
        start();
        // The same preferences file BBPreferences writes to, so each assert checks both the live
        // value and the stored one.
        final Preferences stored = Gdx.app.getPreferences("GomokuPreferences");
        // The game wraps libGDX's AssetManager in a field named manager; the loaded music and
        // click sound are taken from it.
        final AssetManager assets = GameHost.field(GameManager.getI().getAssetManager(), "manager");
        final Music music = assets.get("sound/music.wav", Music.class);
        // The shadow of the click sound's SoundPool records every play, so the size of clicks
        // shows whether a click sounded.
        final ShadowSoundPool soundPool = Shadow.extract(GameHost.field(assets.get("sound/click.wav", Sound.class), "soundPool"));
        final List<?> clicks = GameHost.field(soundPool, "playedSounds");
        final ShadowVibrator vibrator = Shadows.shadowOf(host.activity.getSystemService(Vibrator.class));
        assertTrue(music.isPlaying());
        // Vibration and chat are read when the server's invite and chat lines arrive: both on.
        final StatisticsData friend = pref.getStatisticsData();
        friend.setUserId("friend");
        friend.setName("Ann");
        serverSends("invite", friend, "stake", 0);
        assertTrue(home.getGameRequest().isVisible());
        // With vibration on, the invite vibrates for 500 ms.
        assertEquals(500, vibrator.getMilliseconds());
        Taps.no(host, home.getGameRequest());
        assertFalse(home.getGameRequest().isVisible());
        home.getChatBox().fadeIn(friend);
        serverSends("receive_chat", friend, "chatMessage", "hello");
        assertTrue(chatLines() > 0);
        home.getChatBox().fadeOut();

        Taps.settings(host);
        assertTrue(home.getSettingsBox().isVisible());
        tapToggle(SettingsBox.SOUND);
        assertFalse(pref.isSound() || stored.getBoolean("isSound"));
        // Sound is now off, so the MUSIC tap must add no click. After both are turned back on, the
        // next taps add clicks again.
        clicks.clear();
        tapToggle(SettingsBox.MUSIC);
        assertFalse(pref.isMusic() || stored.getBoolean("isMusic") || music.isPlaying());
        assertTrue(clicks.isEmpty());
        tapToggle(SettingsBox.SOUND);
        tapToggle(SettingsBox.MUSIC);
        assertTrue(pref.isSound() && pref.isMusic() && music.isPlaying());
        assertFalse(clicks.isEmpty());

        // All four start on, so one tap each turns them off.
        for (int key : new int[]{SettingsBox.EMOJI, SettingsBox.COLOR, SettingsBox.VIBRATION, SettingsBox.CHAT}) {
            tapToggle(key);
        }
        assertFalse(pref.isEmoji() || stored.getBoolean("isEmoji") || pref.isColorBlack() || stored.getBoolean("isColorBlack"));
        assertFalse(pref.isVibration() || stored.getBoolean("isVibration") || pref.isChat() || stored.getBoolean("isChat"));

        // GDPR: turning it on asks for consent, yes stores it; off clears it, and the Online
        // button then asks again instead of opening the lobby.
        final Box gdprBox = GameHost.field(home, "gdprBox");
        tapToggle(SettingsBox.GDPPR);
        assertTrue(gdprBox.isVisible());
        Taps.yes(host, gdprBox);
        assertTrue(pref.isGDPR() && stored.getBoolean("isGDPR"));
        tapToggle(SettingsBox.GDPPR);
        assertFalse(pref.isGDPR() || stored.getBoolean("isGDPR"));
        // The first tap closes settings; the one after the Online button closes the GDPR box it
        // opened.
        closeBox();
        assertFalse(home.getSettingsBox().isVisible());
        host.tap(home.getOnlineButton());
        assertTrue(gdprBox.isVisible());
        assertFalse(home.getLobby().isVisible());
        closeBox();

        // Clears the recorded duration, so 0 afterwards means the invite did not vibrate.
        ShadowVibrator.reset();
        serverSends("invite", friend, "stake", 0);
        assertTrue(home.getGameRequest().isVisible());
        assertEquals(0, vibrator.getMilliseconds());
        Taps.no(host, home.getGameRequest());
        home.getChatBox().fadeIn(friend);
        serverSends("receive_chat", friend, "chatMessage", "hello");
        // With chat off, the received line adds no row to the chat table.
        assertEquals(0, chatLines());

        // The server's chat lock is written to the stored preferences, which a restart reads. The
        // chat's read notice is sent first: its thread saves too, and a save meanwhile is skipped.
        final CountDownLatch sent = new CountDownLatch(1);
        GameManager.getI().getOnlineServerNew().submitSenderTask(new BBAsyncTask("sent") {
            @Override
            public void callTask() {
                sent.countDown();
            }
        });
        // The latch opens when the sender runs the task; await returns false after 10 seconds,
        // which fails the test.
        assertTrue(sent.await(10, TimeUnit.SECONDS));
        serverSends("get_user_settings", null, "isLockChat", true);
        assertTrue(pref.isLockedChat() && stored.getBoolean("isLockedChat"));
    }

    /**
     * Each chat line is a child of the box's chatTable.
     */
    private int chatLines() {
        return ((Table) GameHost.field(home.getChatBox(), "chatTable")).getChildren().size;
    }

    @Test
    public void nameNationAndLoginRows() throws Exception {
        start();
        final SettingsBox settings = home.getSettingsBox();
        Taps.settings(host);

        // The tap focuses the name field, so the typed keys reach it.
        host.tap(GameHost.field(settings, "nameField"));
        // Ten backspaces and ten deletes clear the old name from either side of the cursor, then
        // the new name is typed and ended with a newline. The stored result is expected to be
        // ZoraLee, without the space.
        type("\b\b\b\b\b\b\b\b\b\b\u007f\u007f\u007f\u007f\u007f\u007f\u007f\u007f\u007f\u007fZora Lee\n");

        host.tap(GameHost.field(settings, "countryLabel"));
        final Box flags = home.getCountryFlagBox();
        assertTrue(flags.isVisible());
        // Searches the flag box for the image showing the Austrian flag texture and taps the first
        // match.
        for (Actor actor : host.actors()) {
            if (actor instanceof Image && actor.isDescendantOf(flags) && Taps.showsImage((Image) actor, "png/flag/at")) {
                host.tap(actor);
                break;
            }
        }
        assertFalse(flags.isVisible());
        assertEquals("at", pref.getCountry());
        // The label shows the country's name, not its code.
        assertEquals("Austria", ((BBLabel) GameHost.field(settings, "countryLabel")).getText());
        assertTrue(Taps.showsImage(GameHost.field(settings, "countryFlag"), "png/flag/at"));

        // The login row shows once the server has sent a restore code; its button asks for a code.
        final Actor loginRow = GameHost.field(settings, "restoreActorElement");
        assertFalse(loginRow.isVisible());
        serverSends("send_restore_code", null, "restoreCode", "K7Q2");
        assertTrue(loginRow.isVisible());
        assertTrue(host.shows("K7Q2"));
        host.tap(GameHost.field(settings, "restoreButton"));
        assertTrue(home.getLoginBox().isVisible());
        closeBox();

        // Name and flag are checked on the home screen only after settings has closed.
        closeBox();
        assertFalse(settings.isVisible());
        assertEquals("ZoraLee", pref.getUserName());
        assertEquals("ZoraLee", ((BBLabel) GameHost.field(home, "name")).getText());
        final Avatar avatar = GameHost.field(home, "avatar");
        assertTrue(avatar.getFlag().isVisible() && Taps.showsImage(avatar.getFlag(), "png/flag/at"));
    }

    @Test
    public void avatarOutfitIsBoughtWithEnoughCreditsElseTheShopOpens() throws Exception {
        start();
        final Avatar avatar = GameHost.field(home, "avatar");
        final AvatarCreatorBox creator = home.getAvatarCreatorBox();
        // The starting balance is 120 credits; buying the 50-credit part leaves 70.
        assertEquals(120, pref.getCredits());

        host.tap(avatar);
        chooseLast(creator, 3); // mouth: its last part costs 50
        host.tap(GameHost.field(creator, "ok"));
        assertTrue(home.getBuyAvatarBox().isVisible() && host.shows("50 credits"));
        Taps.yes(host, home.getBuyAvatarBox());
        assertEquals(70, pref.getCredits());
        // The bought part's id must appear both in the owned list and in the avatar the player
        // wears.
        assertTrue(pref.getBoughtAssets().contains("4_2") && pref.getAvatar().stream().anyMatch(a -> a.getId().equals("4_2")));
        assertTrue(((BBLabel) GameHost.field(home, "credits")).getText().startsWith("70"));
        assertTrue(avatar.getAvatarAssets().stream().anyMatch(a -> a.getId().equals("4_2")));

        host.tap(avatar);
        chooseLast(creator, 1); // shirt: its last part costs 200
        host.tap(GameHost.field(creator, "ok"));
        Taps.yes(host, home.getBuyAvatarBox());
        // 200 credits exceed the 70 left, so the buy box leads to a notice instead of a purchase.
        // Its yes opens the shop, and neither the balance nor the owned list changes.
        assertTrue(home.getYesNoBox().isVisible() && host.shows("Not enough credits"));
        Taps.yes(host, home.getYesNoBox());
        assertTrue(home.getShopBox().isVisible());
        assertEquals(70, pref.getCredits());
        assertFalse(pref.getBoughtAssets().contains("1_5"));
    }

    /** Taps the layer's next arrow until its last part shows. */
    private void chooseLast(AvatarCreatorBox creator, int layer) {
        // rowLabels holds one counter label per layer, indexed by layer.
        final BBLabel row = ((List<BBLabel>) GameHost.field(creator, "rowLabels")).get(layer);
        // The back-reference matches only when both numbers are equal, e.g. 5/5 stops the loop and
        // 3/5 continues. Eight taps at most keep it from running forever.
        for (int i = 0; i < 8 && !row.getText().matches("(\\d+)/\\1.*"); i++) {
            // Each layer's arrow sits 130 units below the one before it: layer 1 is at y 950,
            // layer 3 at y 690.
            Taps.at(host, creator, creator.getWidth() / 2 + 325, 1080 - layer * 130);
        }
        assertTrue(row.getText().contains("\u00bd"));
    }
}
