package com.galmemex.foxandgeese.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.badlogic.gdx.graphics.OrthographicCamera;
import com.galmemex.foxandgeese.host.GameHost;
import com.galmemex.foxandgeese.ui.BBLabel;
import com.galmemex.foxandgeese.ui.HomeScreen;
import com.galmemex.foxandgeese.util.GameManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The debug menu exists only when the build is not a release (BuildConfig.DEBUG is
 * false, so never here); the notch and zoom it stores are read by GameManager and the screens.
 */
@RunWith(RobolectricTestRunner.class)
public class DebugMenuTest {

    @Test
    public void releaseHasNoDebugMenuAndStoredNotchAndZoomTakeEffect() throws Exception {
        // Written and committed before GameHost.start, so the game reads them at launch.
        RuntimeEnvironment.getApplication().getSharedPreferences("GomokuPreferences", Context.MODE_PRIVATE).edit()
                .putString("userId", "u1").putInt("debugNotch", 1).putFloat("debugZoom", 1.25f).commit();
        final GameHost host = GameHost.start();
        final HomeScreen home = GameManager.getI().getHomeScreen();
        assertTrue(GameManager.getI().isRelease());
        assertNull(GameHost.field(home, "debugMenu"));

        // The 1080x1920 screen has no notch of its own; the stored setting says it has.
        assertTrue(GameManager.getI().isNotch());
        // The expected y is written as 215 - 30: the notch takes 30 off the name label's y.
        assertEquals(215 - 30, ((BBLabel) GameHost.field(home, "name")).getY(), 0.01f);
        assertEquals(1.25f, ((OrthographicCamera) host.stage().getCamera()).zoom, 0.001f);
        // The extended world height follows the zoom: 1920 * 1.25 = 2400.
        assertEquals(1920 * 1.25f, GameManager.getI().getWorldExtendedHeight(), 0.1f);
    }
}
