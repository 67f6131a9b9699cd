/*
 * Two buttons cycle the stored notch and zoom debug settings, and okay starts a new home screen.
 * Each click reads the stored value from BBPreferences, finds its slot in the matching table,
 * stores the next slot's value with wrap-around and relabels both buttons. A value missing from a
 * table counts as slot 0, so the next click gives slot 1.
 */
package com.galmemex.foxandgeese.util;

import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.utils.ClickListener;
import com.badlogic.gdx.utils.Align;
import com.galmemex.foxandgeese.ui.BBActorListener;
import com.galmemex.foxandgeese.ui.BBButton;
import com.galmemex.foxandgeese.ui.BBScreen;
import com.galmemex.foxandgeese.ui.Box;
import com.galmemex.foxandgeese.ui.HomeScreen;

/**
 * Menu of non-release builds for the notch and zoom the screens are laid out with. Each button
 * steps through its values and stores the choice in the preferences; okay rebuilds the home
 * screen so the choice shows. Texts are not translated.
 */
public class DebugMenu extends Box {

    // -1 leaves the choice to the device.
    private static final int[] NOTCH = {-1, 1, 0};
    /**
     * Zoom values are matched with ==, so a stored float is only found when it equals a table
     * entry exactly; -1 again means device.
     */
    private static final float[] ZOOM = {-1, 0.9f, 1.1f, 1.25f};

    private final BBButton notch;
    private final BBButton zoom;

    public DebugMenu() {
        super(Box.SETTINGS);
        initBoxImage(BBAssetManager.BOX_BG, BBAssetManager.BOX_WIDTH_L, 900);

        notch = setSize(addTextButton(BBAssetManager.FONT_M, BBAssetManager.BUTTON_BLUE, ""), 700, 160);
        setActorPosition(notch, getWidthH(), 620, Align.center);
        notch.addListener(new ClickListener() {
            @Override
            public void clicked(InputEvent event, float x, float y) {
                BBPreferences pref = GameManager.getI().getPref();
                // Example: stored 1 is at index 1, so the next value is NOTCH[2] = 0 (off); from 0
                // at index 2 it wraps to index 0, which is -1.
                pref.setDebugNotch(NOTCH[(indexOf(pref.getDebugNotch()) + 1) % NOTCH.length]);
                updateText();
            }
        });

        zoom = setSize(addTextButton(BBAssetManager.FONT_M, BBAssetManager.BUTTON_BLUE, ""), 700, 160);
        setActorPosition(zoom, getWidthH(), 420, Align.center);
        zoom.addListener(new ClickListener() {
            @Override
            public void clicked(InputEvent event, float x, float y) {
                BBPreferences pref = GameManager.getI().getPref();
                pref.setDebugZoom(ZOOM[(indexOf(pref.getDebugZoom()) + 1) % ZOOM.length]);
                updateText();
            }
        });

        addOkay(false);
        addBbActorListener(new BBActorListener() {
            @Override
            public void onYes() {
                // The flag is set before the new home screen is created, so it is already set
                // while that screen is built.
                HomeScreen.isFirstTime = true;
                GameManager.getI().getGame().setScreen(new BBScreen(BBScreen.HOME_SCREEN));
            }
        });
        addBackgroundFadeOutAndDimmer();
        // Run once here so both labels show the stored values before any click.
        updateText();
    }

    private void updateText() {
        int notchValue = GameManager.getI().getPref().getDebugNotch();
        float zoomValue = GameManager.getI().getPref().getDebugZoom();
        notch.setText("Notch: " + (notchValue == -1 ? "device" : notchValue == 1 ? "on" : "off"));
        // A zoom above zero prints as the number, e.g. "Zoom: 1.25"; -1 prints as device.
        zoom.setText("Zoom: " + (zoomValue > 0 ? "" + zoomValue : "device"));
    }

    private static int indexOf(int notchValue) {
        for (int i = 0; i < NOTCH.length; i++) {
            if (NOTCH[i] == notchValue) {
                return i;
            }
        }
        // An unknown stored value falls back to slot 0, so the next click stores the table's
        // second entry.
        return 0;
    }

    private static int indexOf(float zoomValue) {
        for (int i = 0; i < ZOOM.length; i++) {
            if (ZOOM[i] == zoomValue) {
                return i;
            }
        }
        return 0;
    }
}
