package com.galmemex.foxandgeese;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import com.badlogic.gdx.scenes.scene2d.Actor;
import com.galmemex.foxandgeese.host.GameHost;
import com.galmemex.foxandgeese.ui.RewardButton;
import com.galmemex.foxandgeese.ui.ShopBox;
import com.galmemex.foxandgeese.util.BBPreferences;
import com.galmemex.foxandgeese.util.GameManager;

import billing.PlayBillingStandIn;
import gameserver.GameServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Jobs 9 to 11: the shop on the billing stand-in, the rewarded ad, and rating, help and share.
 */
@RunWith(RobolectricTestRunner.class)
public class ShopAdsRatingTest {

    @Test
    public void shopShowsStorePricesAndOnlyAPaidPurchaseCredits() throws Exception {
        final GameServer server = GameServer.start(0);
        System.setProperty("foxandgeese.server", server.getUrl());
        try {
            final GameHost host = GameHost.start();
            final ShopBox shop = GameManager.getI().getUIScreen().getShopBox();
            final BBPreferences pref = GameManager.getI().getPref();
            host.framesUntil(shop::isIsLoaded, 100);
            host.tap(host.withImage("png/ui/shop_up"));
            assertTrue(shop.isVisible());
            assertTrue(host.shows("0,99 €") && host.shows("2,49 €") && host.shows("6,99 €") && host.shows("2,99 €"));

            final int credits = pref.getCredits();
            host.tap(host.withText("0,99 €"));
            host.tap(host.withText("2,99 €"));
            assertEquals(credits, pref.getCredits());
            assertFalse(pref.isAdFree());
            assertFalse(GameManager.getI().getUIScreen().getLoadingBox().isVisible());

            ((PlayBillingStandIn) GameManager.getI().getPurchaseManager()).payNextPurchase();
            host.tap(host.withText("2,49 €"));
            host.framesUntil(() -> pref.getCredits() == credits + 1500, 100);
        } finally {
            System.clearProperty("foxandgeese.server");
            server.stop();
        }
    }
    @Test
    public void rewardButtonShowsWhileAnAdIsLoadedAndItsAdPaysTheReward() throws Exception {
        final GameHost host = GameHost.start();
        final BBPreferences pref = GameManager.getI().getPref();
        final Actor button = GameManager.getI().getHomeScreen().getChildren().select(a -> a instanceof RewardButton).iterator().next();
        assertFalse(button.isVisible());
        host.framesUntil(button::isVisible, 100);
        final int credits = pref.getCredits();
        host.tap(button);
        host.framesUntil(() -> pref.getCredits() == credits + GameManager.getI().getCredits("reward"), 100);
        assertTrue(GameManager.getI().getUIScreen().getCreditChangeBox().isVisible());
    }
}
