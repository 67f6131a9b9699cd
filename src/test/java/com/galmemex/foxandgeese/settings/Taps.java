package com.galmemex.foxandgeese.settings;

import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.ui.Image;
import com.badlogic.gdx.scenes.scene2d.utils.TextureRegionDrawable;
import com.galmemex.foxandgeese.host.GameHost;
import com.galmemex.foxandgeese.ui.HomeScreen;
import com.galmemex.foxandgeese.util.GameManager;

/** Taps at places of the game's layout that hold no named actor, and what images show. */
final class Taps {

    /**
     * Only static helpers; never instantiated.
     */
    private Taps() {
    }

    /** Taps the point (x, y) given in the actor's own coordinates. */
    static void at(GameHost host, Actor actor, float x, float y) {
        // Converting from the actor's own coordinates keeps the taps right wherever the box is
        // laid out.
        final Vector2 point = actor.localToStageCoordinates(new Vector2(x, y));
        host.tapStage(point.x, point.y);
    }

    /** The yes (right) button of a box made with Box.addYesNo. */
    static void yes(GameHost host, Actor box) {
        // The yes and no buttons sit 240 either side of the box centre, 160 above its bottom.
        at(host, box, box.getWidth() / 2 + 240, 160);
    }

    /** The no (left) button of a box made with Box.addYesNo. */
    static void no(GameHost host, Actor box) {
        at(host, box, box.getWidth() / 2 - 240, 160);
    }

    /** A round button of the home screen, by its centre in HomeScreen's layout. */
    static void home(GameHost host, float dx, float y) {
        final HomeScreen home = GameManager.getI().getHomeScreen();
        // dx counts from the centre, so the tap follows the screen width.
        at(host, home, home.getWidth() / 2 + dx, y);
    }

    static void settings(GameHost host) {
        home(host, -290, 555);
    }

    static boolean showsImage(Image image, String name) {
        // Compares texture identity with the asset manager's loaded texture; an image without a
        // TextureRegionDrawable throws here.
        return ((TextureRegionDrawable) image.getDrawable()).getRegion().getTexture()
                == GameManager.getI().getAssetManager().getTexture(name);
    }
}
