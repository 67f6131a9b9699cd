package com.galmemex.foxandgeese.ui;

import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.scenes.scene2d.Touchable;
import com.badlogic.gdx.scenes.scene2d.ui.Image;
import com.badlogic.gdx.scenes.scene2d.ui.Label;
import com.badlogic.gdx.utils.Align;
import com.galmemex.foxandgeese.util.BBAssetManager;
import com.galmemex.foxandgeese.util.GameManager;

/**
 * Text in one of the game fonts, optionally on a box background. The text sits inside the
 * actor's bounds minus the padding and is centred unless setAlignment says otherwise; its colour
 * is set with setColor (black by default). It starts sized to its text.
 */
public class BBLabel extends BBActor {

    public static final float PAD_0 = 0;
    public static final float PAD_1 = 20;

    private final Label label;
    private final Image box;
    private float padX = PAD_1;
    private float padY = PAD_1;

    public BBLabel(String font, int boxKey, String text) {
        if (boxKey != BBAssetManager.BOX_NONE) {
            box = new Image(GameManager.getI().getAssetManager().getBoxDrawable(boxKey));
            box.setTouchable(Touchable.disabled);
            addActor(box);
        } else {
            box = null;
        }
        // The style colour is white, so the label's own colour (set with setColor) is the colour
        // shown.
        label = new Label(text, new Label.LabelStyle(GameManager.getI().getAssetManager().getFont(font), Color.WHITE));
        label.setColor(Color.BLACK);
        label.setAlignment(Align.center);
        addActor(label);
        // Sized to its text from the start.
        fitText();
    }

    public BBLabel setAlignment(int align) {
        label.setAlignment(align);
        return this;
    }

    public BBLabel updatePadding(float pad) {
        return updatePadding(pad, pad);
    }

    public BBLabel updatePadding(float padX, float padY) {
        this.padX = padX;
        this.padY = padY;
        layoutChildren();
        return this;
    }

    public void setText(String text) {
        label.setText(text);
    }

    public String getText() {
        return label.getText().toString();
    }

    public Label getLabel() {
        return label;
    }

    /**
     * The box background, or null for a label without box.
     */
    public Image getBox() {
        return box;
    }

    /**
     * Colours the text; the box keeps its own colour.
     */
    @Override
    public void setColor(Color color) {
        label.setColor(color);
    }

    @Override
    public void setColor(float r, float g, float b, float a) {
        label.setColor(r, g, b, a);
    }

    /**
     * One line: the size of the text plus padding.
     */
    void fitText() {
        // Wrap is turned off before reading the preferred width, and invalidate makes that width
        // follow the current text.
        label.setWrap(false);
        label.invalidate();
        setSize(label.getPrefWidth() + 2 * padX, label.getPrefHeight() + 2 * padY);
    }

    /**
     * Wraps the text at the given width and takes the height it needs.
     */
    void fitWidth(float width) {
        label.setWrap(true);
        // The width comes first: it goes through sizeChanged to the label, and the wrapped
        // preferred height depends on that width.
        setWidth(width);
        label.invalidate();
        setHeight(label.getPrefHeight() + 2 * padY);
    }

    /**
     * One line with the given height.
     */
    void fitHeight(float height) {
        label.setWrap(false);
        label.invalidate();
        setSize(label.getPrefWidth() + 2 * padX, height);
    }

    @Override
    protected void sizeChanged() {
        super.sizeChanged();
        layoutChildren();
    }

    private void layoutChildren() {
        // A size change that comes before the label is made finds nothing to lay out.
        if (label == null) {
            return;
        }
        if (box != null) {
            box.setSize(getWidth(), getHeight());
        }
        // Clamped so small sizes give no negative bounds: width 30 with padX 20 gives 0, not -10.
        label.setBounds(padX, padY, Math.max(0, getWidth() - 2 * padX), Math.max(0, getHeight() - 2 * padY));
    }
}
