package com.galmemex.foxandgeese.settings;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.KeyEvent;
import android.view.View;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.backends.android.AndroidGraphics;
import com.galmemex.foxandgeese.host.GameHost;
import com.galmemex.foxandgeese.ui.Box;
import com.galmemex.foxandgeese.ui.HomeScreen;
import com.galmemex.foxandgeese.util.GameManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Back and exit, and the Info button: the device's back key closes the open boxes first, then offers the
 * exit box, whose yes ends the app.
 */
@RunWith(RobolectricTestRunner.class)
public class BackAndExitTest {

    private GameHost host;

    /**
     * The key goes to the platform view as a real device's would, down then up, so it takes the
     * same path as a hardware back press.
     */
    private void pressBack() {
        final View view = ((AndroidGraphics) Gdx.graphics).getView();
        view.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        view.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        // Ten frames let the game act on the key before the test checks the boxes.
        host.frames(10);
    }

    @Test
    public void backClosesOpenBoxesThenExitBoxEndsTheApp() throws Exception {
        host = GameHost.start();
        final HomeScreen home = GameManager.getI().getHomeScreen();
        final Box info = GameHost.field(home, "infoBox");
        final Box exit = GameHost.field(home, "exitGameBox");

        // The Info button: 290 right of centre, the mirror of settings at -290.
        Taps.home(host, 290, 555);
        assertTrue(info.isVisible() && host.shows("How to play"));
        pressBack();
        assertFalse(info.isVisible() || exit.isVisible());

        // Two boxes open at once (settings and, over it, the flag choice): one back closes both.
        Taps.settings(host);
        host.tap(GameHost.field(home.getSettingsBox(), "countryLabel"));
        assertTrue(home.getCountryFlagBox().isVisible());
        pressBack();
        assertFalse(home.getSettingsBox().isVisible() || home.getCountryFlagBox().isVisible() || exit.isVisible());

        // With no box left open, back offers the exit box instead of ending the app.
        pressBack();
        assertTrue(exit.isVisible() && host.shows("Exit"));
        // Back alone never ends the app; only the exit box's yes does.
        assertFalse(host.activity.isFinishing());
        Taps.yes(host, exit);
        assertTrue(host.activity.isFinishing());
    }
}
