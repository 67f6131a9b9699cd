package com.galmemex.foxandgeese.ui;

import com.badlogic.gdx.scenes.scene2d.Touchable;
import com.badlogic.gdx.utils.Align;
import com.galmemex.foxandgeese.util.BBAssetManager;
import com.galmemex.foxandgeese.util.GameManager;

/**
 * Label that counts from one number to another over a given time, e.g. a credit balance going
 * from 1000 to 1200 with the credit glyph as suffix.
 */
public class ValueCounter extends BBActor {

    private final BBLabel label;
    private int from;
    private int to;
    private String suffix = "";
    private float duration;
    private float time;

    public ValueCounter() {
        setSize(700, 150);
        label = setToCenter(setSize(addLabel(BBAssetManager.FONT_L, ""), getWidth(), getHeight()));
        label.setAlignment(Align.center);
        label.setColor(GameManager.getI().getGreen());
        setTouchable(Touchable.disabled);
    }

    /**
     * Shows from at once and reaches to after duration seconds (at once if duration is 0).
     */
    public void applyValue(int from, int to, String suffix, float duration) {
        this.from = from;
        this.to = to;
        this.suffix = suffix;
        this.duration = duration;
        // A new value restarts the count from from, even while an earlier count is running.
        time = 0;
        show(duration > 0 ? from : to);
    }

    @Override
    public void act(float delta) {
        super.act(delta);
        // With duration 0 this never runs, so there is no division by zero, and the label keeps
        // to.
        if (time < duration) {
            // time is clamped to duration, so the last frame shows exactly to.
            time = Math.min(duration, time + delta);
            // From 1000 to 1200 over 2 s, this shows 1050 after 0.5 s.
            show(Math.round(from + (to - from) * time / duration));
        }
    }

    private void show(int value) {
        label.setText(GameManager.getI().getFormatedNumber(value) + suffix);
    }
}
