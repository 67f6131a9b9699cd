/*
 * Game root that does its setup on the first render rather than in create: it marks the home
 * screen as first shown, initialises GameManager with itself and the platform listener, asks the
 * platform to start its services and opens the splash screen.
 */
package com.galmemex.foxandgeese;

import com.badlogic.gdx.Game;
import com.galmemex.foxandgeese.ui.BBScreen;
import com.galmemex.foxandgeese.ui.HomeScreen;
import com.galmemex.foxandgeese.util.BBLogger;
import com.galmemex.foxandgeese.util.GameListener;
import com.galmemex.foxandgeese.util.GameManager;

public class FoxAndGeese extends Game {

    public boolean onCreate = true;

    public FoxAndGeese(GameListener gameListener) {
        this.gameListener = gameListener;
    }

    private GameListener gameListener;

    @Override
    public void render() {
        super.render();
        // Cleared before init, so setup runs on the first frame only.
        if (onCreate) {
            onCreate = false;
            init();
        }
    }

    private void init() {
        HomeScreen.isFirstTime = true;
        GameManager.getI().init(this, gameListener);
        gameListener.initCore();
        setScreen(new BBScreen(BBScreen.SPLASH_SCREEN));
    }

    @Override
    public void create() {

    }

    @Override
    public void dispose() {
        super.dispose();

        BBLogger.i("game dispose");
        GameManager.getI().dispose();
    }
}
