package com.galmemex.foxandgeese.host;

import android.content.res.AssetManager;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.backends.android.AndroidApplication;
import com.badlogic.gdx.backends.android.AndroidGL20;
import com.badlogic.gdx.backends.android.AndroidGraphics;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.Group;
import com.badlogic.gdx.scenes.scene2d.Stage;
import com.badlogic.gdx.scenes.scene2d.ui.Image;
import com.badlogic.gdx.scenes.scene2d.ui.Label;
import com.badlogic.gdx.scenes.scene2d.utils.TextureRegionDrawable;
import com.galmemex.foxandgeese.AndroidLauncher;
import com.galmemex.foxandgeese.util.GameManager;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import javax.microedition.khronos.opengles.GL10;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;

/**
 * Test-scope host: starts AndroidLauncher under Robolectric and plays the GL thread (surface and
 * frames), so the game runs as on a device without drawing. Taps go through the stage's input.
 */
public class GameHost {

    public static final int WIDTH = 1080;
    public static final int HEIGHT = 1920;

    public final AndroidLauncher activity;
    private final AndroidGraphics graphics;
    /**
     * Every GL10 call returns null. It is only handed to the surface and frame callbacks; a call
     * with a primitive return type would throw NullPointerException.
     */
    private final GL10 gl10 = (GL10) Proxy.newProxyInstance(GL10.class.getClassLoader(),
            new Class<?>[]{GL10.class}, (proxy, method, args) -> null);

    private GameHost() throws Exception {
        ShadowLog.stream = System.out;
        activity = Robolectric.buildActivity(AndroidLauncher.class).setup().get();
        // addAssetPath is called through reflection. The zip path is relative to the working
        // directory and must exist before the game loads assets.
        AssetManager.class.getMethod("addAssetPath", String.class).invoke(activity.getAssets(),
                new File("target/robolectric/assets.zip").getAbsolutePath());
        final HostAudio audio = new HostAudio(activity);
        final Field audioField = AndroidApplication.class.getDeclaredField("audio");
        audioField.setAccessible(true);
        // The audio is set both on the application and on Gdx.audio, so code reading either one
        // gets HostAudio.
        audioField.set(activity, audio);
        Gdx.audio = audio;
        // Every media file reports a duration of 600000 ms, that is 10 minutes.
        ShadowMediaPlayer.setMediaInfoProvider(dataSource -> new ShadowMediaPlayer.MediaInfo(600000, 0));
        graphics = (AndroidGraphics) activity.getGraphics();
        graphics.setGL20(new AndroidGL20());
        // The surface is sized before the first frame, so the stage lays out at 1080 × 1920.
        graphics.onSurfaceChanged(gl10, WIDTH, HEIGHT);
    }

    /** Starts the game and plays frames until the home screen shows. */
    public static GameHost start() throws Exception {
        // The game of an earlier test in this JVM is disposed as when its app ends, so its
        // server threads stop instead of acting on this test's game.
        GameManager.getI().dispose();
        final GameHost host = new GameHost();
        host.frame();
        // After one frame, up to 600 frames (about 20 s of game time at 33 ms each) are allowed
        // for the splash and the assets.
        host.framesUntil(() -> Gdx.app != null && homeShows(), 600);
        return host;
    }

    private static boolean homeShows() {
        return GameManager.getI().getHomeScreen() != null;
    }

    /** One frame: due main-thread work runs, 33 ms pass, then the GL thread renders. */
    public void frame() {
        // 33 ms per frame is about 30 frames per second of game time.
        ShadowLooper.idleMainLooper(33, TimeUnit.MILLISECONDS);
        graphics.onDrawFrame(gl10);
    }

    public void frames(int count) {
        for (int i = 0; i < count; i++) {
            frame();
        }
    }

    /** Plays frames, letting background threads run, until the condition holds. */
    public void framesUntil(BooleanSupplier condition, int maxFrames) {
        for (int i = 0; i < maxFrames; i++) {
            // The condition is checked before each frame and once more after the last one, so at
            // most maxFrames frames run.
            if (condition.getAsBoolean()) {
                return;
            }
            frame();
            try {
                // The 5 ms of real time let the server and socket threads run between frames.
                Thread.sleep(5);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
        if (!condition.getAsBoolean()) {
            throw new AssertionError("condition not reached in " + maxFrames + " frames");
        }
    }

    public Stage stage() {
        // This cast fails if the game ever installs an input processor that is not a Stage.
        return (Stage) Gdx.input.getInputProcessor();
    }

    /** Taps the centre of the actor as a finger would: down, a frame, up, frames. */
    public void tap(Actor actor) {
        final Vector2 point = actor.localToStageCoordinates(
                new Vector2(actor.getWidth() / 2, actor.getHeight() / 2));
        tapStage(point.x, point.y);
    }

    public void tapStage(float x, float y) {
        final Vector2 screen = stage().stageToScreenCoordinates(new Vector2(x, y));
        // Down and up are a frame apart, so listeners see them as separate events.
        stage().touchDown((int) screen.x, (int) screen.y, 0, 0);
        frame();
        stage().touchUp((int) screen.x, (int) screen.y, 0, 0);
        // 30 frames, about 1 s, give the tap's actions and animations time to finish.
        frames(30);
    }

    /** Every visible actor on the stage, depth first. */
    public List<Actor> actors() {
        final List<Actor> all = new ArrayList<>();
        collect(stage().getRoot(), all);
        return all;
    }

    private static void collect(Actor actor, List<Actor> all) {
        // An invisible actor hides its whole subtree, so its children are skipped too.
        if (!actor.isVisible()) {
            return;
        }
        all.add(actor);
        if (actor instanceof Group) {
            for (Actor child : ((Group) actor).getChildren()) {
                collect(child, all);
            }
        }
    }

    /** The touchable actor that shows this text (the text's nearest tappable ancestor). */
    public Actor withText(String text) {
        for (Actor actor : actors()) {
            // This is an exact match, unlike shows(), which accepts any label that contains the
            // text.
            if (actor instanceof Label && text.contentEquals(((Label) actor).getText())) {
                Actor target = actor;
                // The search climbs to the first ancestor that has listeners. If none has one, the
                // root is returned.
                while (target.getParent() != null && target.getListeners().size == 0) {
                    target = target.getParent();
                }
                return target;
            }
        }
        throw new AssertionError("no actor shows " + text);
    }

    public boolean shows(String text) {
        for (Actor actor : actors()) {
            if (actor instanceof Label && ((Label) actor).getText().toString().contains(text)) {
                return true;
            }
        }
        return false;
    }

    /** Reads a field of the game's own objects, declared in the class or a superclass. */
    @SuppressWarnings("unchecked")
    public static <T> T field(Object owner, String name) {
        // The owner's own class is searched first, so a field declared there hides a superclass
        // field of the same name.
        for (Class<?> c = owner.getClass(); c != null; c = c.getSuperclass()) {
            try {
                final Field f = c.getDeclaredField(name);
                f.setAccessible(true);
                return (T) f.get(owner);
            } catch (NoSuchFieldException e) {
                // look in the superclass
            } catch (IllegalAccessException e) {
                throw new IllegalStateException(e);
            }
        }
        throw new IllegalArgumentException("no field " + name);
    }

    /** The front-most visible Image drawing the game's image of this name; tap() hits what lies there. */
    public Actor withImage(String name) {
        final Texture texture = GameManager.getI().getAssetManager().getTexture(name);
        Actor found = null;
        for (Actor actor : actors()) {
            if (actor instanceof Image && ((Image) actor).getDrawable() instanceof TextureRegionDrawable
                    && ((TextureRegionDrawable) ((Image) actor).getDrawable()).getRegion().getTexture() == texture) {
                // Later actors in depth-first order are drawn on top, so the last match is kept.
                found = actor;
            }
        }
        if (found == null) {
            throw new AssertionError("no actor shows image " + name);
        }
        return found;
    }
}
