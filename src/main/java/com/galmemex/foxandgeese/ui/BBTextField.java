/*
 * Builds a text input whose field and box sit in front of a large invisible tap catcher. act()
 * turns the catcher's touch on and off each frame to follow the field's keyboard focus, so a tap
 * that misses the field and box lands on it and calls hideKeyboard(). sizeChanged() stretches the
 * box over the actor, insets the field by PAD and re-centres the catcher on the field.
 */
package com.galmemex.foxandgeese.ui;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.InputListener;
import com.badlogic.gdx.scenes.scene2d.Touchable;
import com.badlogic.gdx.scenes.scene2d.ui.Image;
import com.badlogic.gdx.scenes.scene2d.ui.TextField;
import com.badlogic.gdx.scenes.scene2d.utils.ClickListener;
import com.badlogic.gdx.scenes.scene2d.utils.Drawable;
import com.badlogic.gdx.scenes.scene2d.utils.TextureRegionDrawable;
import com.badlogic.gdx.utils.Align;
import com.galmemex.foxandgeese.util.GameManager;

/**
 * Text input in one of the game fonts on a box background. While it has the keyboard focus, an
 * invisible catcher behind it (getHideKeyboard) closes the keyboard on a tap anywhere else; with
 * hideOnEnter, Enter closes the keyboard as well.
 */
public class BBTextField extends BBActor {

    private static final float PAD = 25;
    private static final float HIDE_KEYBOARD_SIZE = 10000;

    private final Image box;
    private final TextField textField;
    private final Actor hideKeyboard;

    public BBTextField(String text, int boxKey, String font, boolean hideOnEnter) {
        hideKeyboard = new Actor();
        // A 10000 square centred on the field reaches far past the field, so taps well away from
        // it still hit the catcher.
        hideKeyboard.setSize(HIDE_KEYBOARD_SIZE, HIDE_KEYBOARD_SIZE);
        // Starts untouchable, so it blocks nothing until the field gains focus.
        hideKeyboard.setTouchable(Touchable.disabled);
        hideKeyboard.addListener(new ClickListener() {
            @Override
            public void clicked(InputEvent event, float x, float y) {
                hideKeyboard();
            }
        });
        // Added first, so the box and field are in front of it; scene2d hit-tests the last child
        // first, and taps on them reach them rather than the catcher.
        addActor(hideKeyboard);

        box = new Image(GameManager.getI().getAssetManager().getBoxDrawable(boxKey));
        addActor(box);

        TextField.TextFieldStyle style = new TextField.TextFieldStyle();
        style.font = GameManager.getI().getAssetManager().getFont(font);
        style.fontColor = Color.BLACK;
        style.messageFontColor = Color.GRAY;
        style.cursor = getColoredDrawable(Color.BLACK, 4);
        style.selection = getColoredDrawable(new Color(0.5f, 0.7f, 1f, 0.6f), 1);
        textField = new TextField(text, style);
        addActor(textField);

        if (hideOnEnter) {
            // Stops Enter from moving the focus to another text field, so the listener below can
            // close the keyboard.
            textField.setFocusTraversal(false);
            textField.addListener(new InputListener() {
                @Override
                public boolean keyTyped(InputEvent event, char character) {
                    if (character == '\n' || character == '\r') {
                        hideKeyboard();
                    }
                    // Returning false leaves the event unhandled by this listener, so the field
                    // still processes the key.
                    return false;
                }
            });
        }

        // Setting the size runs sizeChanged(), which gives the children their first layout.
        setSize(400, 120);
    }

    public TextField getTextField() {
        return textField;
    }

    public String getText() {
        return textField.getText();
    }

    public void setText(String text) {
        textField.setText(text);
    }

    public void setAlignment(int align) {
        textField.setAlignment(align);
    }

    public void setTextFieldListener(TextField.TextFieldListener listener) {
        textField.setTextFieldListener(listener);
    }

    /**
     * Closes the on-screen keyboard and takes the focus from the field.
     */
    public void hideKeyboard() {
        Gdx.input.setOnscreenKeyboardVisible(false);
        if (getStage() != null) {
            // Off the stage there is no focus to remove.
            getStage().unfocus(textField);
        }
    }

    public Actor getHideKeyboard() {
        return hideKeyboard;
    }

    @Override
    public void act(float delta) {
        super.act(delta);
        hideKeyboard.setTouchable(textField.hasKeyboardFocus() ? Touchable.enabled : Touchable.disabled);
    }

    @Override
    protected void sizeChanged() {
        super.sizeChanged();
        box.setSize(getWidth(), getHeight());
        // At width 400 the field runs from x 25 and is 350 wide; any width below 50 clamps its
        // width to 0.
        textField.setBounds(PAD, 0, Math.max(0, getWidth() - 2 * PAD), getHeight());
        hideKeyboard.setPosition(getWidthH(), getHeightH(), Align.center);
    }

    private Drawable getColoredDrawable(Color color, float minWidth) {
        Drawable drawable = new TextureRegionDrawable(GameManager.getI().getAssetManager().getTextureRegion("png/ui/white")).tint(color);
        drawable.setMinWidth(minWidth);
        return drawable;
    }
}
