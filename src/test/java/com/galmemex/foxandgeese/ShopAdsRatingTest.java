/*
 * Drives the game through GameHost taps and frame loops, then checks the results in the stored
 * preferences and in what the SDK classes recorded: shown FAQs, launched review flows, logged
 * events and started activities. The shop test runs its own GameServer and points the client at it
 * through the foxandgeese.server property, which it clears afterwards. Each test starts a fresh
 * host, which disposes the previous game. Credits are compared against values read before each
 * action, so the starting balance can be anything. playOnOneDevice plays a local game to its end
 * and returns home, for both the interstitial and the rating checks.
 */
package com.galmemex.foxandgeese;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.os.Bundle;
import android.util.Pair;

import com.badlogic.gdx.scenes.scene2d.Actor;
import com.galmemex.foxandgeese.core.GameLogic;
import com.galmemex.foxandgeese.host.GameHost;
import com.galmemex.foxandgeese.ui.Box;
import com.galmemex.foxandgeese.ui.HomeScreen;
import com.galmemex.foxandgeese.ui.RewardButton;
import com.galmemex.foxandgeese.ui.ShopBox;
import com.galmemex.foxandgeese.util.BBPreferences;
import com.galmemex.foxandgeese.util.Bonus;
import com.galmemex.foxandgeese.util.GameManager;
import com.google.android.play.core.review.ReviewManager;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.helpshift.support.Metadata;
import com.helpshift.support.Support;

import billing.PlayBillingStandIn;
import gameserver.GameServer;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;

/**
 * The shop on the billing stand-in; rewarded ads, the double daily bonus and the
 * interstitial after a game; rating, help and share reaching their SDK stand-ins.
 */
@RunWith(RobolectricTestRunner.class)
public class ShopAdsRatingTest {

    @Test
    public void shopShowsStorePricesAndOnlyAPaidPurchaseCredits() throws Exception {
        // Port 0 lets the server pick a free port. The property is set before GameHost.start
        // builds the game, and it is cleared in finally so it does not carry over into later tests
        // in the same JVM.
        final GameServer server = GameServer.start(0);
        System.setProperty("foxandgeese.server", server.getUrl());
        try {
            final GameHost host = GameHost.start();
            final ShopBox shop = GameManager.getI().getUIScreen().getShopBox();
            final BBPreferences pref = GameManager.getI().getPref();
            // Waits up to 100 frames for the shop to finish loading. If it never does, framesUntil
            // throws an AssertionError rather than letting the price checks fail later for a
            // confusing reason.
            host.framesUntil(shop::isIsLoaded, 100);
            host.tap(host.withImage("png/ui/shop_up"));
            assertTrue(shop.isVisible());
            // shows matches substrings of visible labels only, so all four prices must be on
            // screen at the same time.
            assertTrue(host.shows("0,99 €") && host.shows("2,49 €") && host.shows("6,99 €") && host.shows("2,99 €"));

            // Unpaid: a credit pack, and ad-free (a restore that finds nothing, then a purchase).
            final int credits = pref.getCredits();
            host.tap(host.withText("0,99 €"));
            host.tap(host.withText("2,99 €"));
            // The balance is unchanged and ad-free is still off, so an unpaid purchase credits
            // nothing. The loading box must also be closed, which means the failed purchase did
            // not leave the UI waiting.
            assertEquals(credits, pref.getCredits());
            assertFalse(pref.isAdFree());
            assertFalse(GameManager.getI().getUIScreen().getLoadingBox().isVisible());

            // Paid by the test; the receipt goes to the server's validateReceipt.
            ((PlayBillingStandIn) GameManager.getI().getPurchaseManager()).payNextPurchase();
            host.tap(host.withText("2,49 €"));
            // The 2,49 pack must add exactly 1500. Because credits was read before both unpaid
            // taps, this also confirms that those taps added nothing.
            host.framesUntil(() -> pref.getCredits() == credits + 1500, 100);

            // Ad-free paid, then the flag lost as after a reinstall: the tap restores it (an
            // unpaid new purchase could not set it).
            host.tapStage(20, 20);
            ((PlayBillingStandIn) GameManager.getI().getPurchaseManager()).payNextPurchase();
            host.tap(host.withText("2,99 €"));
            host.framesUntil(pref::isAdFree, 100);
            host.tapStage(20, 20);
            // Clearing the flag by hand imitates the lost local state. The next tap can then set
            // it again only by restoring, and the restore message confirms that this path ran.
            pref.setAdFree(false);
            host.tap(host.withText("2,99 €"));
            host.framesUntil(pref::isAdFree, 100);
            // The expected text comes from the translator, so the check holds in whatever language
            // the host runs.
            assertTrue(host.shows(GameManager.getI().getTranslator().getText("noAdRestoreBody")));
        } finally {
            System.clearProperty("foxandgeese.server");
            server.stop();
        }
    }

    @Test
    public void rewardedAdsPayCreditsAndAnInterstitialFollowsAGame() throws Exception {
        final GameHost host = GameHost.start();
        final BBPreferences pref = GameManager.getI().getPref();
        // Takes the first RewardButton among the home screen's direct children. iterator().next()
        // throws if there is none.
        final Actor button = GameManager.getI().getHomeScreen().getChildren()
                .select(a -> a instanceof RewardButton).iterator().next();
        // Checking that the button starts hidden shows it becomes visible only later, once frames
        // have run.
        assertFalse(button.isVisible());
        host.framesUntil(button::isVisible, 100);
        final int credits = pref.getCredits();
        host.tap(button);
        // The expected reward is read from the game's own configuration by key, so this check
        // follows any change to that amount.
        final int reward = GameManager.getI().getCredits("reward");
        host.framesUntil(() -> pref.getCredits() == credits + reward, 100);
        host.tapStage(20, 20);

        // The daily bonus (queued as the server's server_time queues it), then doubled by an ad.
        final int daily = pref.getDailyBonus();
        // Adding a DAILY bonus to the online server's queue is enough for a later frame to credit
        // it.
        GameManager.getI().getOnlineServerNew().getBonuses().add(new Bonus(Bonus.DAILY, daily));
        host.framesUntil(() -> pref.getCredits() == credits + reward + daily, 100);
        host.tapStage(20, 20);
        // After the bonus, the home screen offers to double it. thumbs_up accepts, and that pays
        // the same amount again, which gives credits + reward + 2 * daily.
        assertTrue(GameManager.getI().getHomeScreen().getDoubleBonus().isVisible());
        host.tap(host.withImage("png/ui/thumbs_up"));
        host.framesUntil(() -> pref.getCredits() == credits + reward + 2 * daily, 100);
        host.tapStage(20, 20);

        // The events logged so far are captured first, so that only events from the game played
        // below are searched.
        final List<Pair<String, Bundle>> logged = FirebaseAnalytics.getInstance(host.activity).getLoggedEvents();
        // An earlier test in this JVM may have shown an interstitial less than 40 s ago.
        final java.lang.reflect.Field lastTimePlayed = HomeScreen.class.getDeclaredField("lastTimePlayed");
        lastTimePlayed.setAccessible(true);
        // setLong with a null target works only because lastTimePlayed is static. Setting it to
        // zero makes the last interstitial look long past.
        lastTimePlayed.setLong(null, 0);
        playOnOneDevice(host, false);
        final List<Pair<String, Bundle>> after = FirebaseAnalytics.getInstance(host.activity).getLoggedEvents();
        // The subList starts after the earlier events, so a SHOW_ADMOB_SUCCESS here must come from
        // the interstitial shown after this game.
        assertTrue(after.subList(logged.size(), after.size()).stream().anyMatch(e -> e.first.equals("SHOW_ADMOB_SUCCESS")));
    }

    @Test
    public void helpShareAndRatingReachTheirStandInsWithTheGamesData() throws Exception {
        final GameHost host = GameHost.start();
        final BBPreferences pref = GameManager.getI().getPref();
        // The count is taken before the tap, so the index faqs then picks exactly the FAQ entry
        // that this tap added.
        final int faqs = Support.getShownFAQs().size();
        host.tap(host.withImage("png/ui/bug_up"));
        assertEquals(faqs + 1, Support.getShownFAQs().size());
        final Metadata metadata = Support.getShownFAQs().get(faqs).getCustomMetadata();
        assertEquals(pref.getElo(), metadata.getData().get("elo"));
        assertEquals(pref.getCredits(), metadata.getData().get("credits"));
        assertEquals(pref.getDeviceId(), metadata.getData().get("deviceId"));
        assertEquals(GameManager.CLIENT_VERSION, metadata.getData().get("clientVersion"));

        host.tap(host.withImage("png/ui/share_up"));
        // Sharing starts a chooser. The wrapped intent inside it must carry the game's share URL
        // as its text.
        final Intent chooser = Shadows.shadowOf(host.activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        final Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(GameManager.getI().getShareUrl(), share.getStringExtra(Intent.EXTRA_TEXT));

        // The local game is played with win set to true, and the rating box is expected to be open
        // once home shows again.
        playOnOneDevice(host, true);
        // ratingBox, stars and ok are private, so they are read by reflection through
        // GameHost.field. stars.get(4) is the fifth star.
        final Box rating = GameHost.field(GameManager.getI().getHomeScreen(), "ratingBox");
        assertTrue(rating.isVisible());
        final int reviews = ReviewManager.getLaunchedFlows().size();
        host.tap(GameHost.<List<Actor>>field(rating, "stars").get(4));
        host.tap(GameHost.field(rating, "ok"));
        // Rating with the fifth star and confirming must launch exactly one more review flow.
        assertEquals(reviews + 1, ReviewManager.getLaunchedFlows().size());

        // The flow finished at once: the launcher offers the store. No leaves it, yes opens it.
        final Box store = GameManager.getI().getHomeScreen().getSendToStoreBox();
        host.framesUntil(store::isVisible, 100);
        // Declining leaves isSentToStore false and starts no activity, so getNextStartedActivity
        // returns null.
        host.tap(host.withImage("png/ui/thumbs_down"));
        assertFalse(pref.isSentToStore());
        assertNull(Shadows.shadowOf(host.activity).getNextStartedActivity());
        // The store box is reopened by calling the listener directly instead of playing another
        // game.
        GameManager.getI().getGameListener().showNativeReview();
        host.framesUntil(store::isVisible, 100);
        host.tap(host.withImage("png/ui/thumbs_up"));
        assertTrue(pref.isSentToStore());
        // Accepting sets the flag and opens the share URL with ACTION_VIEW.
        final Intent view = Shadows.shadowOf(host.activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals(GameManager.getI().getShareUrl(), view.getDataString());
    }

    /** A game of two people on one device that the side to move gives up, then home. */
    private static void playOnOneDevice(GameHost host, boolean win) {
        // Chooses offline play against a human, confirms with thumbs_up and waits for the game
        // screen.
        host.tap(host.withImage("png/ui/offline_up"));
        host.tap(host.withText(GameManager.getI().getTranslator().getText("humanName")));
        host.tap(host.withImage("png/ui/thumbs_up"));
        host.framesUntil(GameManager.getI()::isGameScreen, 100);
        // When the test on the fox team equals win, a pass first hands the move to the other side.
        // The give-up below then comes from that other side.
        if ((GameManager.getI().getServer().getMyTeamKey() == GameLogic.FOX) == win) {
            host.tap(host.stage().getRoot().findActor("pass"));
        }
        // endGameOk closes the result box. The helper returns only once the home screen exists
        // again.
        host.tap(host.stage().getRoot().findActor("giveUp"));
        host.tap(host.stage().getRoot().findActor("endGameOk"));
        host.framesUntil(() -> GameManager.getI().getHomeScreen() != null, 100);
    }
}
