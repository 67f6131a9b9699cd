package com.galmemex.foxandgeese.ui;

import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.ui.Image;
import com.badlogic.gdx.scenes.scene2d.utils.ChangeListener;
import com.badlogic.gdx.scenes.scene2d.utils.ClickListener;
import com.badlogic.gdx.scenes.scene2d.utils.Drawable;
import com.badlogic.gdx.utils.Align;
import com.badlogic.gdx.utils.Pools;
import com.galmemex.foxandgeese.util.BBAssetManager;
import com.galmemex.foxandgeese.util.GameManager;

/**
 * Clickable button: an up and a down background (a BUTTON_* drawable or two images), an optional
 * icon and an optional text label. It shows the down background while pressed or checked; select
 * buttons (BUTTON_SELECT, BUTTON_SELECT_NONE, or image buttons made checkable) flip their checked
 * state on each click and fire a ChangeEvent when it changes. Every click plays the click sound.
 * It can carry a notification badge, a count-down bar along its bottom and an actor left of its
 * text.
 */
public class BBButton extends BBActor {

    private static final float TEXT_PAD = 60;
    private static final float MIN_TEXT_WIDTH = 300;
    private static final float COUNT_DOWN_BAR_HEIGHT = 12;

    private final Image background;
    private final Drawable up;
    private final Drawable down;
    private final Image icon;
    private final BBLabel label;
    private final boolean checkable;
    private final ClickListener clickListener;
    private boolean checked = false;

    private NotificationBadge notificationBadge;
    private boolean notificationPositionAuto = true;
    private float badgePadX = 0;
    private float badgePadY = 0;

    private Image countDownBar;
    private float countDownValue = 1;

    private Actor leftActor;
    private float leftActorPad;

    /**
     * A button on a BUTTON_* background; icon and text may be null. Without icon and text it is
     * BUTTON_HEIGHT_S square, with an icon it takes the icon's size, with text the text's width.
     */
    BBButton(int buttonKey, String iconPath, String font, String text) {
        // Only the two select backgrounds make a BUTTON_* button toggle.
        this(GameManager.getI().getAssetManager().getButtonDrawable(buttonKey, false),
                GameManager.getI().getAssetManager().getButtonDrawable(buttonKey, true),
                iconPath, font, text,
                buttonKey == BBAssetManager.BUTTON_SELECT || buttonKey == BBAssetManager.BUTTON_SELECT_NONE);
    }

    /**
     * A button drawn by two images, of the up image's size.
     */
    BBButton(String upPath, String downPath, boolean checkable) {
        this(GameManager.getI().getAssetManager().getDrawable(upPath),
                GameManager.getI().getAssetManager().getDrawable(downPath), null, null, null, checkable);
        // This replaces the BUTTON_HEIGHT_S square the private constructor gave a button without
        // icon and text.
        setSize(up.getMinWidth(), up.getMinHeight());
    }

    private BBButton(Drawable up, Drawable down, String iconPath, String font, String text, boolean checkable) {
        this.up = up;
        this.down = down;
        this.checkable = checkable;

        if (up != null) {
            // Children take no touches, so a hit anywhere inside lands on the button and its
            // ClickListener.
            background = disableTouch(addBBActor(new Image(up)));
        } else {
            background = null;
        }
        if (iconPath != null) {
            icon = disableTouch(addImage(iconPath));
        } else {
            icon = null;
        }
        if (text != null) {
            label = disableTouch(addBBActor(new BBLabel(font, BBAssetManager.BOX_NONE, text)));
        } else {
            label = null;
        }

        // An icon wins over text: a button with both takes the icon's size.
        if (icon != null) {
            setSize(icon.getWidth(), icon.getHeight());
        } else if (label != null) {
            // A label 100 wide gives max(300, 220) = 300; a label 250 wide gives 370.
            setSize(Math.max(MIN_TEXT_WIDTH, label.getWidth() + 2 * TEXT_PAD), BBAssetManager.BUTTON_HEIGHT_S);
        } else {
            setSize(BBAssetManager.BUTTON_HEIGHT_S, BBAssetManager.BUTTON_HEIGHT_S);
        }

        clickListener = new ClickListener() {
            @Override
            public void clicked(InputEvent event, float x, float y) {
                if (BBButton.this.checkable) {
                    // The state flips before the sound plays; only this toggle fires a ChangeEvent
                    // on a click.
                    setChecked(!checked);
                }
                playClick();
            }
        };
        addListener(clickListener);
    }

    public boolean isChecked() {
        return checked;
    }

    /**
     * Fires a ChangeEvent when the state changes.
     */
    public void setChecked(boolean checked) {
        if (this.checked == checked) {
            return;
        }
        this.checked = checked;
        // The event is pooled and freed right after firing, so listeners must not keep it.
        ChangeListener.ChangeEvent changeEvent = Pools.obtain(ChangeListener.ChangeEvent.class);
        fire(changeEvent);
        Pools.free(changeEvent);
    }

    public void setText(String text) {
        // Only for buttons built with text; label is null otherwise.
        label.setText(text);
        layoutChildren();
    }

    public BBLabel getLabel() {
        return label;
    }

    /**
     * Adds a badge; unless setNotificationPositionAuto(false) is called, it keeps its centre on
     * the button's top right corner, moved by the badge padding.
     */
    public void addNotification(int type, String key) {
        notificationBadge = addBBActor(new NotificationBadge(type, key));
    }

    public NotificationBadge getNotificationBadge() {
        return notificationBadge;
    }

    public void setNotificationPositionAuto(boolean auto) {
        notificationPositionAuto = auto;
    }

    public void updateBadgePadding(float x, float y) {
        badgePadX = x;
        badgePadY = y;
    }

    /**
     * A dark bar along the bottom whose width shows the remaining fraction of a count-down.
     */
    public void addCountDownBar() {
        countDownBar = disableTouch(addImage("png/ui/white"));
        countDownBar.setColor(new Color(0, 0, 0, 0.35f));
        layoutChildren();
    }

    public void updateCountDownBar(float value) {
        // Kept in [0, 1]: 1.3 becomes 1 and -0.2 becomes 0.
        countDownValue = Math.max(0, Math.min(1, value));
        layoutChildren();
    }

    /**
     * Puts the actor left of the text; layoutWithActor() lays both out.
     */
    public void addLeftActor(Actor actor, float pad) {
        leftActor = addBBActor(actor);
        leftActorPad = pad;
    }

    /**
     * Centres the left actor and the text as one row, widening the button if the row needs it.
     */
    public void layoutWithActor() {
        // Needs both a left actor and a label.
        label.fitText();
        float rowWidth = leftActor.getWidth() + leftActorPad + label.getWidth();
        if (rowWidth + 2 * TEXT_PAD > getWidth()) {
            // setWidth runs sizeChanged and so the layout; the else branch lays out only when no
            // resize happens. The button only ever widens here.
            setWidth(rowWidth + 2 * TEXT_PAD);
        } else {
            layoutChildren();
        }
    }

    @Override
    public void act(float delta) {
        super.act(delta);
        // Checked select buttons stay drawn as pressed.
        boolean isDown = checked || clickListener.isVisualPressed();
        if (background != null) {
            background.setDrawable(isDown ? down : up);
        } else if (icon != null) {
            // Without a background the grey tint on the icon is the only pressed look.
            icon.setColor(isDown ? Color.LIGHT_GRAY : Color.WHITE);
        }
        if (notificationBadge != null && notificationPositionAuto) {
            // Placed every frame, so the badge follows later size changes.
            notificationBadge.setPosition(getWidth() + badgePadX, getHeight() + badgePadY, Align.center);
        }
    }

    @Override
    protected void sizeChanged() {
        super.sizeChanged();
        layoutChildren();
    }

    private void layoutChildren() {
        if (background != null) {
            background.setSize(getWidth(), getHeight());
        }
        if (icon != null) {
            float w = icon.getDrawable().getMinWidth();
            float h = icon.getDrawable().getMinHeight();
            // Shrinks to fit but never grows: a 200x100 icon in a 100x100 button gets scale 0.5
            // and becomes 100x50.
            float scale = Math.min(1, Math.min(getWidth() / w, getHeight() / h));
            icon.setSize(w * scale, h * scale);
            icon.setPosition(getWidthH(), getHeightH(), Align.center);
        }
        if (label != null) {
            if (leftActor != null) {
                label.fitText();
                // Width 500, actor 50, pad 10 and label 200 give x = (500 - 260) / 2 = 120.
                float x = (getWidth() - (leftActor.getWidth() + leftActorPad + label.getWidth())) / 2;
                leftActor.setPosition(x, getHeightH(), Align.left);
                label.setPosition(x + leftActor.getWidth() + leftActorPad, getHeightH(), Align.left);
            } else {
                // The label fills the button and centres the text by its own alignment.
                label.setBounds(0, 0, getWidth(), getHeight());
            }
        }
        if (countDownBar != null) {
            // Width 400 with value 0.25 gives a bar 100 wide.
            countDownBar.setBounds(0, 0, getWidth() * countDownValue, COUNT_DOWN_BAR_HEIGHT);
        }
    }
}
