/*
 * Rating dialog with five clickable stars and an OK button that stays hidden until a star is
 * picked. Picking a star fills it and every star before it, records the count, reveals OK and
 * slides the star row up. Confirming logs the rating and compares it with the server's minimum. A
 * rating at or above that minimum leads to a native review or to a store prompt, while a lower one
 * only shows a thank-you message. A repeating action keeps the dialog in front of other actors
 * unless the special offer is showing.
 */
package com.galmemex.foxandgeese.ui;

import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.actions.Actions;
import com.badlogic.gdx.scenes.scene2d.ui.Image;
import com.badlogic.gdx.scenes.scene2d.ui.Table;
import com.badlogic.gdx.scenes.scene2d.utils.ClickListener;
import com.galmemex.foxandgeese.actions.RepeatAction;
import com.galmemex.foxandgeese.util.BBLogger;
import com.galmemex.foxandgeese.util.GameManager;

import java.util.LinkedList;

public class RatingBox extends GenericBox {

    /**
     * Stars chosen by the last click, from 1 to 5; it stays 0 until the first click, but OK is
     * hidden until then so onYes never sees 0 from the dialog.
     */
    private int numStars = 0;
    /**
     * Star images in display order, so list index j matches the star's position and the click
     * handler can refill the row by index.
     */
    private LinkedList<Image> stars;

    public RatingBox() {
        super(RATE_BOX);
        initEmptyBox(0.0f);
        addBackgroundDimmer();
        initTextAndBody(GameManager.getI().getTranslator().getText("rateTitle"), "\n");
        addOkay(true);

        final Table table = setSize(addTable(), getWidth(), 200.0f);
        stars = new LinkedList<>();
        // Each star captures its own index, so one listener shape serves all five; for example,
        // clicking the third star (index 2) fills stars 0 to 2, empties 3 and 4, and sets numStars
        // to 3.
        for (int i = 0; i < 5; i++) {
            final Image image = addImage("png/ui/star_empty");
            final int index = i;
            image.addListener(new ClickListener() {
                @Override
                public void clicked(InputEvent event, float x, float y) {

                    for (int j = 0; j < 5; j++) {
                        if (j <= index) {
                            stars.get(j).setDrawable(getDrawable("png/ui/star_full"));
                        } else {
                            stars.get(j).setDrawable(getDrawable("png/ui/star_empty"));
                        }
                        numStars = index + 1;
                    }
                    ok.setVisible(true);
                    // The row starts at y 250 (set below) and moves to 350 over 0.2 s on the first
                    // pick, making room for the OK button that appears at the same time.
                    table.addAction(Actions.moveTo(table.getX(), 350.0f, 0.2f));
                }
            });
            stars.add(image);
            table.add(image).pad(5.0f);
        }

        table.setY(250.0f);

        addBbActorListener(new BBActorListener() {
            @Override
            public void onYes() {
                // The event name carries the star count, so a three-star confirm logs RATING_3.
                BBLogger.event("RATING_" + numStars);
                // With a server minimum of 4, a 4 or 5 goes on to a review request and a 3 or
                // lower falls through to the thank-you message.
                if (numStars >= GameManager.getI().getOnlineServerNew().getMinNumRating()) {
                    if (GameManager.getI().getGameListener().hasNativeReview()) {
                        GameManager.getI().getGameListener().showNativeReview();
                        BBLogger.event("RATING_NATIVE_OPEN");
                    } else {
                        // Without a native review, the shared store box shows an OS-specific
                        // message key, and its listener below opens the store link and marks the
                        // user as sent to the store.
                        if (GameManager.getI().getOs() == GameManager.OS_ANDROID) {
                            GameManager.getI().getHomeScreen().getSendToStoreBox().fadeInMessageWithKey("", "goToStoreAndroid");
                        } else {
                            GameManager.getI().getHomeScreen().getSendToStoreBox().fadeInMessageWithKey("", "goToStoreIOS");
                        }

                        GameManager.getI().getHomeScreen().getSendToStoreBox().clearAndAddListener(new BBActorListener() {
                            @Override
                            public void onYes() {
                                GameManager.getI().getPref().setSentToStore(true);
                                GameManager.getI().openStoreLink();
                                BBLogger.event("RATING_OPEN_STORE");
                            }

                            @Override
                            public void onNo() {
                                super.onNo();
                                BBLogger.event("RATING_OPEN_STORE_NO");
                            }
                        });
                    }
                } else {
                    GameManager.getI().getHomeScreen().getMessageBox().fadeInMessageWithKey("", "thanksForFeedback");
                }
            }
        });
        // Hidden after the listener is attached, so the user must choose a star before confirming.
        ok.setVisible(false);

        // Every 0.2 s the visible dialog is brought to the front so that later actors do not cover
        // it, except while the special offer is visible, which may stay on top.
        addAction(new RepeatAction(0.2f) {
            @Override
            public void run() {
                if (RatingBox.this.isVisible() && !GameManager.getI().getHomeScreen().getSpecialOffer().isVisible()) {
                    RatingBox.this.toFront();
                }
            }
        });
    }

    @Override
    public void fadeIn() {
        // Each time the dialog opens it is logged and a review is queued with the platform
        // listener.
        super.fadeIn();
        BBLogger.event("RATING_FADE_IN");
        GameManager.getI().getGameListener().queueReview();
    }
}
