package com.galmemex.foxandgeese;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.galmemex.foxandgeese.host.GameHost;
import com.galmemex.foxandgeese.ui.BBLabel;
import com.galmemex.foxandgeese.ui.HomeScreen;
import com.galmemex.foxandgeese.util.BBPreferences;
import com.galmemex.foxandgeese.util.GameManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The start, as the README's start command runs it: AndroidLauncher starts, the splash loads the assets,
 * and the home screen shows the stored name, elo and credits.
 */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void startShowsHomeScreenWithStoredUser() throws Exception {
        // start already waits for the home screen, so the labels below are filled.
        GameHost.start();
        final HomeScreen home = GameManager.getI().getHomeScreen();
        assertNotNull(home);
        final BBPreferences pref = GameManager.getI().getPref();
        final BBLabel name = GameHost.field(home, "name");
        assertEquals(pref.getUserName(), name.getText());
        // The elo label may carry other text around the number, so only containment is checked.
        assertTrue(((BBLabel) GameHost.field(home, "elo")).getText().contains(String.valueOf(pref.getElo())));
        // For credits, only a non-empty label is required; its format is not pinned down here.
        assertTrue(((BBLabel) GameHost.field(home, "credits")).getText().length() > 0);
    }
}
