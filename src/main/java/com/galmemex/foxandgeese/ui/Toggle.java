package com.galmemex.foxandgeese.ui;

import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.Touchable;
import com.badlogic.gdx.scenes.scene2d.ui.Image;
import com.badlogic.gdx.scenes.scene2d.utils.ClickListener;
import com.badlogic.gdx.utils.Align;
import com.galmemex.foxandgeese.util.GameManager;

/**
 * On/off switch: a coloured track with a knob that sits right when on. A tap flips it and calls
 * onChange with click true; setSlider sets it from code and calls onChange with click false.
 */
public class Toggle extends BBActor {

    /**
     * The track is 200 by 100; the knob is a square 10 in from the edges, so 80 by 80.
     */
    private static final float WIDTH = 200;
    private static final float HEIGHT = 100;
    private static final float KNOB_PAD = 10;

    private final Image track;
    private final Image knob;
    private Color onColor;
    private Color offColor;
    private boolean isOn = false;

    public Toggle() {
        setSize(WIDTH, HEIGHT);
        onColor = new Color(GameManager.getI().getGreen());
        offColor = new Color(GameManager.getI().getGray());
        track = setToCenter(addBBActor(setSize(getColorImage(offColor), WIDTH, HEIGHT)));
        knob = addBBActor(setSize(getColorImage(Color.WHITE), HEIGHT - 2 * KNOB_PAD, HEIGHT - 2 * KNOB_PAD));
        // Neither image takes touches, so a tap anywhere in the 200x100 area hits the toggle
        // itself.
        track.setTouchable(Touchable.disabled);
        knob.setTouchable(Touchable.disabled);
        addListener(new ClickListener() {
            @Override
            public void clicked(InputEvent event, float x, float y) {
                playClick();
                // The state flips before onChange runs, so the callback already sees the new
                // value.
                update(!isOn);
                onChange(isOn, true);
            }
        });
        // The toggle starts off without calling onChange.
        update(false);
    }

    /**
     * Called after every change; click tells a user's tap from a setSlider call.
     */
    public void onChange(boolean on, boolean click) {
    }

    /**
     * This calls onChange even when on equals the current state.
     */
    public void setSlider(boolean on) {
        update(on);
        onChange(on, false);
    }

    public void setOnColor(Color color) {
        // The colour is copied, so the caller can change its Color later without tinting the
        // track.
        onColor = new Color(color);
        update(isOn);
    }

    public void setOffColor(Color color) {
        offColor = new Color(color);
        update(isOn);
    }

    private void update(boolean on) {
        isOn = on;
        track.setColor(on ? onColor : offColor);
        if (on) {
            // On puts the knob's right edge at 190, off puts its left edge at 10; both are centred
            // at y 50.
            knob.setPosition(WIDTH - KNOB_PAD, HEIGHT / 2, Align.right);
        } else {
            knob.setPosition(KNOB_PAD, HEIGHT / 2, Align.left);
        }
    }
}
