package com.galmemex.foxandgeese.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.galmemex.foxandgeese.host.GameHost;
import com.galmemex.foxandgeese.util.GameManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * Translator takes the device language's column of text/lan_trans.csv; the file has
 * only en, so a German device falls back to English, while names the platform translates (the
 * country in the settings) follow the device language.
 */
@RunWith(RobolectricTestRunner.class)
public class LanguageTest {

    @Test
    @Config(qualifiers = "de-rDE")
    public void deviceLanguageWithoutColumnFallsBackToEnglish() throws Exception {
        final GameHost host = GameHost.start();
        // getLan still reports the device's "de"; only the texts fall back to English.
        assertEquals("de", GameManager.getI().getTranslator().getLan());
        Taps.settings(host);
        // "Sound" and "Country" come from the English fallback, "Deutschland" from the platform's
        // German country name.
        assertTrue(host.shows("Sound") && host.shows("Country") && host.shows("Deutschland"));
        assertEquals("Do you want to leave the game?", GameManager.getI().getTranslator().getText("exitAppBody"));
    }
}
