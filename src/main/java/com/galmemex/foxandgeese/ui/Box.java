package com.galmemex.foxandgeese.ui;

import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.Touchable;
import com.badlogic.gdx.scenes.scene2d.ui.Image;
import com.badlogic.gdx.scenes.scene2d.utils.ClickListener;
import com.badlogic.gdx.utils.Align;
import com.galmemex.foxandgeese.actions.RunAction;
import com.galmemex.foxandgeese.util.BBAssetManager;
import com.galmemex.foxandgeese.util.GameManager;

import java.util.LinkedList;

/**
 * Base of every dialog. The key names the box; boxes start hidden, come to the front when they
 * fade in, and report their yes, no and okay buttons and their closing to BBActorListeners. A
 * dimmer behind the box blocks the screen; with the fade-out layer a tap next to the box (or the
 * back key) closes it like the no button.
 */
public abstract class Box extends BBActor {

    public static final int MESSAGE_BOX = 0;
    public static final int LOADING_BOX = 1;
    public static final int YES_NO_BOX = 2;
    public static final int EXIT_APP = 3;
    public static final int EXIT_GAME = 4;
    public static final int YES_NO_BOX_OBLIGATION = 5;
    public static final int RECONNECTING_BOX = 6;
    public static final int GDPR = 7;
    public static final int CREDIT_CHANGE = 8;
    public static final int INFO = 9;
    public static final int GAME_REQUEST = 10;
    public static final int FRIENDSHIP_REQUEST = 11;
    public static final int FRIENDSHIP_ACCEPTED = 12;
    public static final int CREDIT_BONUS = 13;
    public static final int UPDATE_BOX = 14;
    public static final int REVENGE_BOX = 15;
    public static final int SHOP_BOX = 16;
    public static final int SETTINGS = 17;
    public static final int SPECIAL_OFFER_BOX = 18;
    public static final int RATE_BOX = 19;
    public static final int CHAT = 20;
    public static final int CHOOSE_AI_STRENGTH = 21;
    public static final int CHOOSE_OPPONENT = 22;
    public static final int CHOOSE_SCORE = 23;
    public static final int CHOOSE_STAKE = 24;
    public static final int COUNTRY_FLAG = 25;
    public static final int LOBBY = 26;
    public static final int STATISTICS = 27;

    private static final float BUTTON_WIDTH = 400;
    private static final float BUTTON_HEIGHT = 160;
    private static final float BUTTON_Y = 80;

    protected int key;
    protected Image bg;
    protected Image bgFadeOut;
    protected BBButton ok;

    private LinkedList<BBActorListener> listeners = new LinkedList<>();
    private boolean isNoOnFadeOutTap = true;
    private RunAction autoCancelAction;

    public Box(int key) {
        this.key = key;
        // Hidden until fadeIn.
        setVisible(false);
    }

    /**
     * A visible box always takes the back key; it only closes if a tap next to it would close it
     * too, so boxes with a plain dimmer wait for their buttons.
     */
    public boolean onBack() {
        if (!isVisible()) {
            return false;
        }
        // A fade-out layer made untouchable also stops the back key from closing the box.
        if (bgFadeOut != null && bgFadeOut.getTouchable() == Touchable.enabled) {
            dismiss();
        }
        // The key is used even when the box stays open, so it never reaches the screen behind.
        return true;
    }

    /**
     * Dims the screen behind the box and closes the box on a tap next to it; that tap counts as
     * the no button.
     */
    public void addBackgroundFadeOutAndDimmer() {
        addBackgroundFadeOutAndDimmer(true);
    }

    /**
     * With isNo false a tap next to the box only closes it, without telling the listeners no.
     */
    public void addBackgroundFadeOutAndDimmer(boolean isNo) {
        addBackgroundDimmer();
        isNoOnFadeOutTap = isNo;
        // Clear, so nothing is drawn, but it still takes the taps next to the box.
        bgFadeOut = getColorImage(Color.CLEAR);
        bgFadeOut.addListener(new ClickListener() {
            @Override
            public void clicked(InputEvent event, float x, float y) {
                dismiss();
            }
        });
        // Index 1 puts it above the dimmer at index 0, which is added just before, and below the
        // box's content.
        addActorAt(1, setToCenter(setSize(bgFadeOut, getBackgroundSize(), getBackgroundSize())));
    }

    /**
     * Dims the screen behind the box; the dimmer takes all touches, so nothing behind can be used
     * while the box is open.
     */
    public void addBackgroundDimmer() {
        bg = getColorImage(GameManager.getI().getBlackTransparent());
        // Index 0 keeps it behind everything else in the box.
        addActorAt(0, setToCenter(setSize(bg, getBackgroundSize(), getBackgroundSize())));
    }

    public void addBbActorListener(BBActorListener bbActorListener) {
        listeners.add(bbActorListener);
    }

    public void clearAndAddListener(BBActorListener bbActorListener) {
        // Drops every earlier listener.
        listeners.clear();
        listeners.add(bbActorListener);
    }

    /**
     * One centered button at the bottom of the box that closes it and counts as yes.
     */
    public BBButton addOkay(boolean thumbs) {
        ok = addAnswerButton(thumbs, true, "okay");
        setActorPosition(ok, getWidthH(), BUTTON_Y, Align.bottom);
        return ok;
    }

    public void addYesNo() {
        addYesNo(false);
    }

    /**
     * Yes on the right and no on the left, both at the bottom of the box; thumbs shows thumb icons
     * instead of the words.
     */
    public void addYesNo(boolean thumbs) {
        // The buttons sit 40 from the middle on each side, 80 apart.
        setActorPosition(addAnswerButton(thumbs, true, "yes"), getWidthH() + 40, BUTTON_Y, Align.bottomLeft);
        setActorPosition(addAnswerButton(thumbs, false, "no"), getWidthH() - 40, BUTTON_Y, Align.bottomRight);
    }

    /**
     * The box answers no by itself if it is still open after the given seconds; a later call
     * replaces the earlier timer.
     */
    public void autoCancel(int seconds) {
        if (autoCancelAction != null) {
            // Only the newest timer runs.
            removeAction(autoCancelAction);
        }
        autoCancelAction = new RunAction(seconds) {
            @Override
            public void run() {
                // A box that is hidden when the time runs out answers nothing.
                if (isVisible()) {
                    answer(false);
                }
            }
        };
        addAction(autoCancelAction);
    }

    @Override
    public void fadeIn() {
        super.fadeIn();
        // Brought to the front so siblings added later do not cover an open box.
        toFront();
    }

    /**
     * Listeners hear onFadeOut only when an open box closes.
     */
    @Override
    public void fadeOut() {
        // Taken before super.fadeOut(), which may change the visibility.
        boolean wasOpen = isVisible();
        super.fadeOut();
        if (wasOpen) {
            // A copy, so a listener may add or clear listeners while this loop runs.
            for (BBActorListener listener : new LinkedList<>(listeners)) {
                listener.onFadeOut();
            }
        }
    }

    private BBButton addAnswerButton(boolean thumbs, final boolean yes, String textKey) {
        int background = yes ? BBAssetManager.BUTTON_GREEN : BBAssetManager.BUTTON_RED;
        BBButton button;
        if (thumbs) {
            button = addButton(background, yes ? "png/ui/thumbs_up" : "png/ui/thumbs_down");
        } else {
            button = addTextButton(BBAssetManager.FONT_M, background, GameManager.getI().getTranslator().getText(textKey));
        }
        button.addListener(new ClickListener() {
            @Override
            public void clicked(InputEvent event, float x, float y) {
                answer(yes);
            }
        });
        // Every answer button is 400x160, whatever its text or icon.
        return setSize(button, BUTTON_WIDTH, BUTTON_HEIGHT);
    }

    private void dismiss() {
        // Decides whether a tap next to the box or the back key counts as no or only closes.
        if (isNoOnFadeOutTap) {
            answer(false);
        } else {
            fadeOut();
        }
    }

    /**
     * The box closes first, so a listener may open it again with new content.
     */
    private void answer(boolean yes) {
        fadeOut();
        // Listeners have already heard onFadeOut when they hear onYes or onNo.
        for (BBActorListener listener : new LinkedList<>(listeners)) {
            if (yes) {
                listener.onYes();
            } else {
                listener.onNo();
            }
        }
    }

    private float getBackgroundSize() {
        // Twice the larger side, centred on the box, so it covers the screen wherever the box
        // sits; 1920x1080 gives a 3840 square.
        return 2 * Math.max(GameManager.getI().getWorldExtendedWidth(), GameManager.getI().getWorldExtendedHeight());
    }
}
