package com.galmemex.foxandgeese.util;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.assets.AssetManager;
import com.badlogic.gdx.assets.loaders.TextureLoader;
import com.badlogic.gdx.assets.loaders.resolvers.InternalFileHandleResolver;
import com.badlogic.gdx.audio.Music;
import com.badlogic.gdx.audio.Sound;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.g2d.BitmapFont;
import com.badlogic.gdx.graphics.g2d.TextureRegion;
import com.badlogic.gdx.graphics.g2d.freetype.FreeTypeFontGenerator;
import com.badlogic.gdx.graphics.g2d.freetype.FreeTypeFontGeneratorLoader;
import com.badlogic.gdx.graphics.g2d.freetype.FreetypeFontLoader;
import com.badlogic.gdx.scenes.scene2d.ui.Image;
import com.badlogic.gdx.scenes.scene2d.utils.Drawable;
import com.badlogic.gdx.scenes.scene2d.utils.TextureRegionDrawable;

/**
 * Loads and hands out the game's textures, fonts, click sound and music. The boot splash is
 * loaded at once; fonts, sound and music are queued and loaded by update() while the splash
 * shows; images are loaded the first time they are asked for. An image name maps to NAME.png,
 * or NAME.jpg when it starts with "jpg/"; names that already end in .png or .jpg are file names.
 */
public class BBAssetManager {

    // Font keys are the asset names the FreeType loader generates each size under.
    public static final String FONT_XS = "font_xs.ttf";
    public static final String FONT_XM = "font_xm.ttf";
    public static final String FONT_S = "font_s.ttf";
    public static final String FONT_M = "font_m.ttf";
    public static final String FONT_L = "font_l.ttf";
    public static final String FONT_SPECIAL_S = "font_special_s.ttf";
    public static final String FONT_SPECIAL_L = "font_special_l.ttf";

    public static final int BOX_NONE = 0;
    public static final int BOX_BG = 1;
    public static final int BOX_BUBBLE_ME = 2;
    public static final int BOX_BUBBLE_YOU = 3;
    public static final int BOX_CHAT_ME = 4;
    public static final int BOX_CHAT_YOU = 5;
    public static final int BOX_LIGHT_GREY = 6;
    public static final int BOX_LINE = 7;
    public static final int BOX_STAKE_BLUE = 8;

    public static final int BUTTON_NONE = 0;
    public static final int BUTTON_BLUE = 1;
    public static final int BUTTON_GREEN = 2;
    public static final int BUTTON_GREY = 3;
    public static final int BUTTON_GREY_LIGHT = 4;
    public static final int BUTTON_RED = 5;
    public static final int BUTTON_ROUND_EDGES = 6;
    public static final int BUTTON_SELECT = 7;
    public static final int BUTTON_SELECT_NONE = 8;
    public static final int BUTTON_SOLID_BLUE = 9;

    public static final float BOX_HEIGHT_M = 180;
    public static final float BOX_TOP_PAD = 80;
    public static final float BOX_WIDTH_L = 1040;
    public static final float BUTTON_HEIGHT_S = 150;

    private static final String FONT_FILE = "fonts/font.ttf";
    private static final String BOOT_SPLASH = "boot/splash.jpg";
    private static final String CLICK_SOUND = "sound/click.wav";
    private static final String MUSIC = "sound/music.wav";

    // Image names of the BOX_* and BUTTON_* keys, indexed by key (index 0 is NONE).
    private static final String[] BOX_NAMES = {null, "bg", "bubble_me", "bubble_you", "chat_me",
            "chat_you", "light_grey", "line", "stake_blue"};
    private static final String[] BUTTON_NAMES = {null, "blue", "green", "grey", "grey_light", "red",
            "round_edges", "select", "select_none", "solid_blue"};

    private final AssetManager manager;
    private final TextureLoader.TextureParameter textureParameter;

    public BBAssetManager() {
        InternalFileHandleResolver resolver = new InternalFileHandleResolver();
        manager = new AssetManager(resolver);
        manager.setLoader(FreeTypeFontGenerator.class, new FreeTypeFontGeneratorLoader(resolver));
        // Only asset names ending in .ttf go through the FreeType loader, which needs the
        // generator loader above as its dependency. Every size is generated from FONT_FILE.
        manager.setLoader(BitmapFont.class, ".ttf", new FreetypeFontLoader(resolver));

        textureParameter = new TextureLoader.TextureParameter();
        // Linear filtering keeps scaled images smooth.
        textureParameter.minFilter = Texture.TextureFilter.Linear;
        textureParameter.magFilter = Texture.TextureFilter.Linear;

        // The splash is needed on the first frame, so it is loaded before anything is queued.
        getTexture(BOOT_SPLASH);

        loadFont(FONT_XS);
        loadFont(FONT_XM);
        loadFont(FONT_S);
        loadFont(FONT_M);
        loadFont(FONT_L);
        manager.load(CLICK_SOUND, Sound.class);
        manager.load(MUSIC, Music.class);
    }

    /**
     * Loads a step of the queue; true once everything queued is loaded.
     */
    public boolean update() {
        // Nothing in the queue is usable until it has loaded, so playClick and the music methods
        // do nothing before then.
        return manager.update();
    }

    public void unloadBoot() {
        // The check makes a second call harmless.
        if (manager.isLoaded(BOOT_SPLASH)) {
            manager.unload(BOOT_SPLASH);
        }
    }

    public Texture getTexture(String path) {
        String fileName = getFileName(path);
        if (!manager.isLoaded(fileName, Texture.class)) {
            manager.load(fileName, Texture.class, textureParameter);
            // This blocks until the file has loaded.
            return manager.finishLoadingAsset(fileName);
        }
        return manager.get(fileName, Texture.class);
    }

    public TextureRegion getTextureRegion(String path) {
        // Every region shares the one cached texture.
        return new TextureRegion(getTexture(path));
    }

    /**
     * A new drawable on every call, so callers can change its size or tint on their own.
     */
    public Drawable getDrawable(String path) {
        return new TextureRegionDrawable(getTextureRegion(path));
    }

    public boolean hasImage(String path) {
        // This checks that the file exists without loading it.
        return Gdx.files.internal(getFileName(path)).exists();
    }

    public Drawable getBoxDrawable(int boxKey) {
        if (boxKey == BOX_NONE) {
            return null;
        }
        // BOX_NAMES must stay in step with the BOX_* constants. For example, BOX_LINE (7) gives
        // "png/box/line.png", and a key past the end throws.
        return getDrawable("png/box/" + BOX_NAMES[boxKey]);
    }

    public Drawable getButtonDrawable(int buttonKey, boolean down) {
        if (buttonKey == BUTTON_NONE) {
            return null;
        }
        // For example, BUTTON_RED pressed gives "png/button/red_down.png".
        return getDrawable("png/button/" + BUTTON_NAMES[buttonKey] + (down ? "_down" : "_up"));
    }

    /**
     * Fonts not loaded yet (e.g. the special offer fonts) are generated on first use.
     */
    public BitmapFont getFont(String fontKey) {
        if (!manager.isLoaded(fontKey, BitmapFont.class)) {
            loadFont(fontKey);
            return manager.finishLoadingAsset(fontKey);
        }
        return manager.get(fontKey, BitmapFont.class);
    }

    /**
     * Shows the flag of the country code, or the "wd" flag when there is no image for it.
     */
    public void updateNation(Image flag, String country) {
        String path = "png/flag/wd";
        // "DE" gives "png/flag/de.png"; a null code gives the "wd" flag.
        if (country != null && hasImage("png/flag/" + country.toLowerCase())) {
            path = "png/flag/" + country.toLowerCase();
        }
        flag.setDrawable(getDrawable(path));
    }

    /**
     * May be called off the render thread (server messages), so the fonts are generated on it.
     */
    public void loadSpecialOfferFont() {
        Gdx.app.postRunnable(new Runnable() {
            @Override
            public void run() {
                getFont(FONT_SPECIAL_S);
                getFont(FONT_SPECIAL_L);
            }
        });
    }

    public void playClick() {
        // There is no sound while the sound setting is off or before the click has loaded.
        if (GameManager.getI().getPref().isSound() && manager.isLoaded(CLICK_SOUND)) {
            manager.get(CLICK_SOUND, Sound.class).play();
        }
    }

    /**
     * Starts the looping music when the music setting is on and stops it when it is off.
     */
    public void updateMusic() {
        Music music = getMusic();
        if (music == null) {
            return;
        }
        if (GameManager.getI().getPref().isMusic()) {
            // Looping is set on every call, so it holds wherever playback starts.
            music.setLooping(true);
            if (!music.isPlaying()) {
                music.play();
            }
        } else {
            // Stop rewinds the track, so turning music back on starts it from the top; pauseMusic
            // keeps the position.
            music.stop();
        }
    }

    public void pauseMusic() {
        Music music = getMusic();
        if (music != null) {
            music.pause();
        }
    }

    public void resumeMusic() {
        Music music = getMusic();
        // Resuming keeps to the music setting; pausing does not check it.
        if (music != null && GameManager.getI().getPref().isMusic()) {
            music.play();
        }
    }

    public void setFullMusicVolume() {
        Music music = getMusic();
        if (music != null) {
            music.setVolume(1f);
        }
    }

    private Music getMusic() {
        if (!manager.isLoaded(MUSIC)) {
            return null;
        }
        return manager.get(MUSIC, Music.class);
    }

    private void loadFont(String fontKey) {
        FreetypeFontLoader.FreeTypeFontLoaderParameter parameter = new FreetypeFontLoader.FreeTypeFontLoaderParameter();
        parameter.fontFileName = FONT_FILE;
        parameter.fontParameters.size = getFontSize(fontKey);
        parameter.fontParameters.minFilter = Texture.TextureFilter.Linear;
        parameter.fontParameters.magFilter = Texture.TextureFilter.Linear;
        manager.load(fontKey, BitmapFont.class, parameter);
    }

    /**
     * Pixel sizes in world units (the world is 1080 wide).
     */
    private int getFontSize(String fontKey) {
        if (fontKey.equals(FONT_XS)) return 34;
        if (fontKey.equals(FONT_XM)) return 42;
        if (fontKey.equals(FONT_S)) return 50;
        if (fontKey.equals(FONT_M)) return 60;
        if (fontKey.equals(FONT_L)) return 76;
        if (fontKey.equals(FONT_SPECIAL_S)) return 56;
        // Any other key, including FONT_SPECIAL_L, gets 84.
        return 84;
    }

    /**
     * For example, "jpg/x" becomes "jpg/x.jpg", "png/box/bg" becomes "png/box/bg.png", and
     * "boot/splash.jpg" stays as it is.
     */
    private String getFileName(String path) {
        if (path.endsWith(".png") || path.endsWith(".jpg")) {
            return path;
        }
        return path.startsWith("jpg/") ? path + ".jpg" : path + ".png";
    }
}
