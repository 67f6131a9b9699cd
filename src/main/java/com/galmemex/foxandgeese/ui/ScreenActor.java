/*
 * Root actor for a full screen, sized to the world and tagged with one of the screen key
 * constants. A back press walks the whole actor tree beneath it and gives each Box found a chance
 * to handle the press. If no box reports that it handled the press, the screen's own onRootBack
 * hook runs, which is empty here and meant for subclasses. Helpers add a background image scaled
 * to the world height and centred.
 */
package com.galmemex.foxandgeese.ui;

import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.Group;
import com.badlogic.gdx.scenes.scene2d.ui.Image;
import com.galmemex.foxandgeese.util.BBLogger;
import com.galmemex.foxandgeese.util.GameManager;

public class ScreenActor extends BBActor {

    public static int SPLASH = 0;
    public static int HOME = 1;
    public static int GAME = 2;
    public static int BACKGROUND = 3;

    /**
     * Set while back() walks the tree; it becomes true once any Box's onBack returns true and is
     * not reset until the next back().
     */
    private boolean hasClosedBox;

    protected int key = 0;

    public ScreenActor(int key) {
        this.key = key;
        setSize(GameManager.getI().getWorldWidth(), GameManager.getI().getWorldHeight());
    }

    /**
     * Called only when no Box consumed the back press; subclasses override it to handle back at
     * the screen level.
     */
    public void onRootBack() {

    }

    public void back() {
        // Reset before the walk because back(Group) only ever raises this flag and never lowers
        // it.
        hasClosedBox = false;
        back(this);
        if (!hasClosedBox) {
            onRootBack();
        }
    }

    public Texture addBackgroundSplash(String backgroundTexture) {
        final Texture texture = GameManager.getI().getAssetManager().getTexture(backgroundTexture);
        // Linear filtering is set on the shared texture itself, so it also affects any other image
        // drawing that texture.
        texture.setFilter(Texture.TextureFilter.Linear, Texture.TextureFilter.Linear);
        final Image image = new Image(texture);
        addBackgroundFromImage(image);
        return texture;
    }

    public void addBackground(String backgroundTexture) {
        final Image image = addImage(backgroundTexture);
        addBackgroundFromImage(image);
    }

    public void addBackgroundFromImage(Image image) {
        // Scale is world height over image height, so a 1000 px high image in a 2000 high world is
        // drawn at 2x on both axes.
        final float bgScale = GameManager.getI().getWorldHeight() / image.getHeight();
        BBLogger.i("bg scale = " + bgScale);
        image.setSize(image.getWidth() * bgScale, image.getHeight() * bgScale);
        addActor(image);
        setToCenter(image);
    }

    /**
     * Depth-first walk over all descendants; the outcome is reported through hasClosedBox, and the
     * returned value plays no part in it. Every Box is still called after one has consumed the
     * press, and a Box that is also a Group has its own children visited too.
     */
    public boolean back(Group group) {
        if (group.hasChildren()) {
            for (int i = 0; i < group.getChildren().size; i++) {
                final Actor actor = group.getChildren().get(i);
                if (actor instanceof Box) {
                    final boolean backConsumed = ((Box) actor).onBack();
                    if (!hasClosedBox) {
                        hasClosedBox = backConsumed;
                    }
                }

                if (actor instanceof Group) {
                    back((Group) actor);
                }
            }
        }

        return false;
    }
}
