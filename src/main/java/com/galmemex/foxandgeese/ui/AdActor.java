/*
 * Shows a full-screen offline advertisement over a black backdrop, with an exit button and a click
 * area that opens the ad's link. tryShowAd asks the online server for the next offline ad through
 * loadAd and only fades the actor in when an image was loaded. The ad image is swapped on each
 * load, and the exit button and click area are raised above it afterwards. A repeating action
 * keeps the whole actor at the front of its parent, so other actors added later do not cover the
 * ad.
 */
package com.galmemex.foxandgeese.ui;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.ui.Image;
import com.badlogic.gdx.scenes.scene2d.utils.ClickListener;
import com.badlogic.gdx.utils.Align;
import com.galmemex.foxandgeese.actions.RepeatAction;
import com.galmemex.foxandgeese.actions.RunAction;
import com.galmemex.foxandgeese.util.BBLogger;
import com.galmemex.foxandgeese.util.GameManager;
import com.galmemex.foxandgeese.util.OfflineAd;

public class AdActor extends BBActor {

    /**
     * Filled from the ad by loadAd; an empty or very short value makes a click do nothing.
     */
    private String url = "";
    private String adName = "null";
    private BBButton exit;
    private BBActor clickActor;
    private Image adImage;

    public AdActor() {
        // Elements
        setSize(GameManager.getI().getWorldWidth(), GameManager.getI().getWorldHeight());
        // The oversized black square is centred so it still covers the screen when the visible
        // area is larger than the world size.
        setToCenter(setSize(addImage("png/ui/white"), 2500, 2500)).setColor(Color.BLACK);
        exit  = setActorPosition(addButtonByName("png/ui/ad_exit_down", "png/ui/ad_exit_up", false), getWidth(), getHeight()-90, Align.right);
        exit.addListener(new ClickListener() {
            @Override
            public void clicked(InputEvent event, float x, float y) {
                fadeOutSoft();
            }
        });
        // ClickActor
        clickActor = setSize(addBBActor(new BBActor()), getWidth(), getHeight()*0.7f);
        clickActor.addListener(new ClickListener() {
            @Override
            public void clicked(InputEvent event, float x, float y) {
                // Links of three characters or fewer are treated as absent.
                if (url.length() > 3) {
                    BBLogger.event("OFFLINE_AD_CLICK");
                    BBLogger.event("OFFLINE_AD_CLICK_"+adName);
                    Gdx.net.openURI(url);
                }
            }
        });
        // To front
        addAction(new RepeatAction(0.2f) {
            @Override
            public void run() {
                AdActor.this.toFront();
            }
        });
        // The actor starts hidden; tryShowAd is what brings it in.
        fadeOut();
    }

    /**
     * The exit button is hidden on showing and only reappears when the delayed action fires, so
     * the ad stays up for at least that delay.
     */
    public void tryShowAd() {
        BBLogger.i("tryShowAd debug 0");
        if (loadAd()) {
            super.fadeIn();
            exit.setVisible(false);
            addAction(new RunAction(2) {
                @Override
                public void run() {
                    exit.setVisible(true);
                }
            });
        } else {
            BBLogger.event("OFFLINE_AD_FAIL");
        }
    }

    /**
     * Returns false with a logged event when no ad is available or its image cannot be set up; on
     * success the new image replaces the old one.
     */
    public boolean loadAd() {
        BBLogger.i("tryShowAd debug 1");
        OfflineAd ad = GameManager.getI().getOnlineServerNew().getNextOfflineAd();
        BBLogger.i("tryShowAd debug 2");
        if (ad == null) {
            BBLogger.event("OFFLINE_AD_FAIL_GET");
            return false;
        }


        try {
            url = ad.getUrl();
            BBLogger.i("load ad "+ad.getFilePath());
            Image image = GameManager.getI().getOnlineServerNew().getUrlImageLoader().setupImage(ad.getFilePath());
            // Detaches the loaded image from any parent it was given, so addBBActor below is its
            // only placement.
            image.remove();
            // The image of the ad shown before goes, so ads don't pile up behind the new one.
            if (adImage != null) adImage.remove();
            adImage = image;

            // Scales uniformly to the extended world height, for example an image 1000 high in a
            // 2000-high world is doubled in both width and height.
            float s = GameManager.getI().getWorldExtendedHeight() / image.getHeight();
            image.setSize(image.getWidth()*s, image.getHeight()*s);
            addBBActor(image);
            setToCenter(image);
            // Both are raised after adding the image because a newly added actor is drawn on top
            // of earlier ones.
            exit.toFront();
            clickActor.toFront();
            adName = ad.getName();
            BBLogger.event("OFFLINE_AD_SHOW");
            BBLogger.event("OFFLINE_AD_SHOW_"+adName);
            return true;
        } catch (Exception exception) {
            BBLogger.event("OFFLINE_AD_FAIL_IMAGE_"+ad.getName());

            BBLogger.e(exception);
            return false;
        }
    }
}
