/*
 * Shows the boot splash image while assets load. Once loading reports done, it switches the game
 * to the home screen and unloads the boot assets.
 */
package com.galmemex.foxandgeese.ui;

import com.badlogic.gdx.graphics.Texture;
import com.galmemex.foxandgeese.util.GameManager;

public class SplashScreen extends ScreenActor {

    private Texture bgTexture;
    private boolean isSetToHome = false;
    private boolean isFirstFrame = true;

    public SplashScreen() {
        super(SPLASH);
        bgTexture = addBackgroundSplash("boot/splash.jpg");
    }

    @Override
    public void act(float delta) {
        super.act(delta);
        // The first act call does no loading work; asset updates start on the second frame.
        if (isFirstFrame) {
            isFirstFrame = false;
        } else {
            if (GameManager.getI().getAssetManager().update()) {
                // Guard so the home screen is created and boot assets are unloaded only once, even
                // if update keeps returning true.
                if (!isSetToHome) {
                    isSetToHome = true;
                    GameManager.getI().getGame().setScreen(new BBScreen(BBScreen.HOME_SCREEN));
                    GameManager.getI().getAssetManager().unloadBoot();
                }
            }
        }
    }
}
