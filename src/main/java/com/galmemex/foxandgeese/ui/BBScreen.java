package com.galmemex.foxandgeese.ui;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Input;
import com.badlogic.gdx.Screen;
import com.badlogic.gdx.graphics.GL20;
import com.badlogic.gdx.graphics.OrthographicCamera;
import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.InputListener;
import com.badlogic.gdx.scenes.scene2d.Stage;
import com.badlogic.gdx.utils.viewport.ExtendViewport;
import com.galmemex.foxandgeese.util.GameManager;

/**
 * The libGDX screen for the splash, home or game screen. It owns a Stage whose ExtendViewport
 * shows the whole world centred (scaled by the debug zoom), puts the screen's root actor on it,
 * takes the input and hands the BACK key to the root's back(). Building a screen drops the server
 * listeners of the screen before, since its boxes are gone.
 */
public class BBScreen implements Screen {

    public static final int SPLASH_SCREEN = 0;
    public static final int HOME_SCREEN = 1;
    public static final int GAME_SCREEN = 2;

    private final Stage stage;

    public BBScreen(int key) {
        GameManager.getI().getOnlineServerNew().clearServerListeners();
        // ExtendViewport keeps the whole world visible and adds extra world on the longer side
        // instead of bars.
        stage = new Stage(new ExtendViewport(GameManager.getI().getWorldWidth(), GameManager.getI().getWorldHeight()));

        final ScreenActor root;
        if (key == SPLASH_SCREEN) {
            root = new SplashScreen();
        } else if (key == HOME_SCREEN) {
            root = new HomeScreen();
        } else {
            root = new GameScreen();
        }
        stage.addActor(root);
        GameManager.getI().setScreen(key, root);

        stage.addListener(new InputListener() {
            @Override
            public boolean keyDown(InputEvent event, int keycode) {
                // BACK is handled and goes no further; other keys are left to the other listeners.
                if (keycode == Input.Keys.BACK) {
                    root.back();
                    return true;
                }
                return false;
            }
        });
    }

    @Override
    public void show() {
        // The BACK key is caught so the platform does not act on it before the root's back() does.
        Gdx.input.setCatchKey(Input.Keys.BACK, true);
        Gdx.input.setInputProcessor(stage);
    }

    @Override
    public void render(float delta) {
        Gdx.gl.glClearColor(0, 0, 0, 1);
        Gdx.gl.glClear(GL20.GL_COLOR_BUFFER_BIT);
        stage.act(delta);
        stage.draw();
    }

    /**
     * The camera looks at the middle of the world, so the extra space of a screen with another
     * aspect ratio is split evenly on both sides.
     */
    @Override
    public void resize(int width, int height) {
        // The viewport only sets the size here; the camera is placed below.
        stage.getViewport().update(width, height);
        OrthographicCamera camera = (OrthographicCamera) stage.getCamera();
        float zoom = GameManager.getI().getPref().getDebugZoom();
        // A debug zoom of 0 or less means no zoom; 2 shows twice the world across.
        camera.zoom = zoom > 0 ? zoom : 1;
        // The world's centre, e.g. (540, 960) for a 1080x1920 world.
        camera.position.set(GameManager.getI().getWorldWidth() / 2f, GameManager.getI().getWorldHeight() / 2f, 0);
        camera.update();
    }

    @Override
    public void pause() {
    }

    @Override
    public void resume() {
    }

    /**
     * The stage is freed on the next frame, because a screen is often replaced from inside its
     * own stage's act().
     */
    @Override
    public void hide() {
        Gdx.app.postRunnable(new Runnable() {
            @Override
            public void run() {
                // Runs on the next frame, after the act() that replaced the screen has returned.
                dispose();
            }
        });
    }

    @Override
    public void dispose() {
        stage.dispose();
    }
}
