package com.galmemex.foxandgeese.util;

import com.badlogic.gdx.Game;
import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.LifecycleListener;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.pay.PurchaseManager;
import com.galmemex.foxandgeese.FoxAndGeese;
import com.galmemex.foxandgeese.mcts.AI;
import com.galmemex.foxandgeese.ui.BBScreen;
import com.galmemex.foxandgeese.ui.HomeScreen;
import com.galmemex.foxandgeese.ui.ScreenActor;
import com.galmemex.foxandgeese.ui.ShopBox;
import com.galmemex.foxandgeese.ui.UIScreen;
import com.galmemex.go.BuildConfig;

import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Locale;
import java.util.UUID;

import org.json.JSONArray;

/**
 * Singleton that holds the game's shared parts (preferences, translator, assets, AI, servers, the
 * current screen) and its fixed data tables (stakes, bonuses, shop entries, avatar parts).
 */
public class GameManager {

    public static final int CLIENT_VERSION = BuildConfig.VERSION_CODE;
    public static final String VERSION_NAME = BuildConfig.VERSION_NAME;

    public static final int OS_ANDROID = 0;
    public static final int OS_IOS = 1;
    public static final int OS_DESKTOP = 2;

    private static final float WORLD_WIDTH = 1080;
    private static final float WORLD_HEIGHT = 1920;

    private static final String STORE_URL = "https://play.google.com/store/apps/details?id=";
    private static final String GDPR_LINK = "https://www.galmemex.example/privacy";
    private static final String ANDROID_STORE_PARAMETER = "google-play-license-key";
    private static final String SECRETE = "foxandgeese-client";
    private static final int NUM_SCORES = 100;

    // Google's published test ad units.
    private static final String ADMOB_INTERSTITIAL_ID_ANDROID = "ca-app-pub-3940256099942544/1033173712";
    private static final String ADMOB_REWARD_ID_ANDROID = "ca-app-pub-3940256099942544/5224354917";

    private static final String HELPSHIFT_API_KEY = "helpshift-api-key";
    private static final String HELPSHIFT_DOMAIN = "galmemex.helpshift.example";
    private static final String HELPSHIFT_APP_ID_ANDROID = "galmemex_platform_android";

    /**
     * Avatar parts: per layer (first number) the price of each part; part 0 is the neutral one.
     */
    private static final int[][] AVATAR_PARTS = {
            {0, 0, 0, 0, 0},           // body
            {1, 0, 0, 0, 0, 100, 200}, // shirt
            {3, 0, 0, 0, 0},           // head
            {4, 0, 0, 50},             // mouth
            {5, 0, 0, 0, 0, 150},      // hair
            {7, 0, 0, 250},            // hat
    };
    /**
     * Layers an avatar may go without; the neutral avatar has none of them.
     */
    private static final int[] OPTIONAL_LAYERS = {7};

    /**
     * Built when the class loads, so the data tables below exist before init. init may run again
     * and resets the per-run state.
     */
    private static final GameManager instance = new GameManager();

    private FoxAndGeese game;
    private GameListener gameListener;
    private BBPreferences pref;
    private Translator translator;
    private BBAssetManager assetManager;
    private AI ai;
    private OnlineServerNew onlineServerNew;
    private Server server;
    private PurchaseManager purchaseManager;
    private LifecycleListener lifecycleListener;
    private int os;
    /**
     * Volatile so that a write from one thread is seen by the others, for example by the runnable
     * posted in rewardUser.
     */
    private volatile boolean isDisposed = false;
    private volatile boolean isPause = false;
    private boolean isIapLoaded = false;

    /**
     * -1 means no screen yet; getScreenKeyString then gives "none".
     */
    private int screenKey = -1;
    private ScreenActor screenRoot;

    private final LinkedList<Integer> stakes = new LinkedList<>();
    private final LinkedList<Integer> winBonus = new LinkedList<>();
    private final HashMap<Integer, IAPData> iapData = new HashMap<>();
    private final LinkedList<AvatarAsset> avatarAssets = new LinkedList<>();
    private final HashMap<String, AvatarAsset> avatarById = new HashMap<>();

    private final Color black = new Color(0x222222ff);
    private final Color blackTransparent = new Color(0, 0, 0, 0.7f);
    private final Color blue = new Color(0x2f80edff);
    private final Color darkGray = new Color(0x4a4a4aff);
    private final Color gray = new Color(0x9e9e9eff);
    private final Color green = new Color(0x27ae60ff);
    private final Color red = new Color(0xeb5757ff);
    private final Color white = new Color(0xffffffff);

    public static GameManager getI() {
        return instance;
    }

    private GameManager() {
        // Callers get this list itself, so its order is the order the stakes are offered in.
        Collections.addAll(stakes, 10, 50, 100, 500, 1000, 5000);
        // Win bonus per AI strength: easy, medium, hard.
        Collections.addAll(winBonus, 10, 25, 50);

        // The only entry no store sells; getCredits("reward") gives 20. ad_free grants 0 credits.
        iapData.put(ShopBox.FREE, new IAPData("reward", 20, false));
        iapData.put(ShopBox.CREDIT_SMALL, new IAPData("credits_small", 500, true));
        iapData.put(ShopBox.CREDIT_MEDIUM, new IAPData("credits_medium", 1500, true));
        iapData.put(ShopBox.CREDIT_LARGE, new IAPData("credits_large", 5000, true));
        iapData.put(ShopBox.ADFREE, new IAPData("ad_free", 0, true));

        // layer[0] is the layer key, and entry i is the price of part i - 1. The shirt row {1, 0,
        // 0, 0, 0, 100, 200} gives parts 0 to 5 of layer 1, where parts 4 and 5 cost 100 and 200.
        for (int[] layer : AVATAR_PARTS) {
            for (int i = 1; i < layer.length; i++) {
                AvatarAsset asset = new AvatarAsset(layer[0], i - 1, layer[i]);
                avatarAssets.add(asset);
                // If two assets share an id, the later one replaces the earlier in this map.
                avatarById.put(asset.getId(), asset);
            }
        }
    }

    /**
     * Builds everything the screens fetch. The listener comes first because the preferences ask
     * it for the country and the translator for the language.
     */
    public void init(FoxAndGeese game, GameListener gameListener) {
        BBLogger.i("GameManager init");
        this.game = game;
        this.gameListener = gameListener;
        isDisposed = false;
        isPause = false;
        screenKey = -1;
        screenRoot = null;
        // Drops a server left from an earlier run; dispose() is where servers are freed.
        server = null;
        os = gameListener.getOS();
        purchaseManager = gameListener.getPurchaseManager();

        translator = new Translator();
        pref = new BBPreferences();
        assetManager = new BBAssetManager();
        ai = new AI();
        onlineServerNew = new OnlineServerNew();

        lifecycleListener = new LifecycleListener() {
            @Override
            public void pause() {
                isPause = true;
                // isPause changes before sendPause runs, on both pause and resume.
                onlineServerNew.sendPause();
            }

            @Override
            public void resume() {
                isPause = false;
                onlineServerNew.sendPause();
                // Only when the current screen is the home screen; on other screens, resuming does
                // nothing more.
                if (getHomeScreen() != null) {
                    getHomeScreen().onResume();
                }
            }

            @Override
            public void dispose() {
            }
        };
        // dispose removes only the listener of the latest init, so every init needs its dispose
        // before the next init.
        Gdx.app.addLifecycleListener(lifecycleListener);
    }

    public void dispose() {
        BBLogger.i("GameManager dispose");
        isDisposed = true;
        if (lifecycleListener != null) {
            Gdx.app.removeLifecycleListener(lifecycleListener);
        }
        // The online server is shared and is disposed just below, so it is not disposed twice.
        if (server != null && server != onlineServerNew) {
            server.dispose();
        }
        if (onlineServerNew != null) {
            onlineServerNew.dispose();
        }
    }

    public boolean isDisposed() {
        return isDisposed;
    }

    /**
     * Called by BBScreen with the root actor of each new screen.
     */
    public void setScreen(int screenKey, ScreenActor root) {
        this.screenKey = screenKey;
        this.screenRoot = root;
        // Runs after both fields are set, so getScreenKey already gives the new key.
        onlineServerNew.sendScreen();
    }

    /**
     * Makes the server of a new game and starts it: PVC and PVP play locally, ONLINE_NEW is the
     * online server that found the match.
     */
    public void setServerKey(int key) {
        // Offline servers belong to one game and are freed when replaced. The online server is
        // kept across games and only restarted.
        if (server != null && server != onlineServerNew) {
            server.dispose();
        }
        if (key == Server.ONLINE_NEW) {
            server = onlineServerNew;
        } else {
            server = new OfflineServer(key);
        }
        server.start();
    }

    public Server getServer() {
        return server;
    }

    public boolean isOnlineServer() {
        // False before the first setServerKey.
        return server != null && server.getKey() == Server.ONLINE_NEW;
    }

    public Game getGame() {
        return game;
    }

    public GameListener getGameListener() {
        return gameListener;
    }

    public BBPreferences getPref() {
        return pref;
    }

    public OnlineServerNew getOnlineServerNew() {
        return onlineServerNew;
    }

    public Translator getTranslator() {
        return translator;
    }

    public BBAssetManager getAssetManager() {
        return assetManager;
    }

    public AI getAi() {
        return ai;
    }

    public PurchaseManager getPurchaseManager() {
        return purchaseManager;
    }

    public void setIapLoaded(boolean b) {
        isIapLoaded = b;
    }

    /**
     * Null while another kind of screen is shown; callers must check.
     */
    public UIScreen getUIScreen() {
        if (screenRoot instanceof UIScreen) {
            return (UIScreen) screenRoot;
        }
        return null;
    }

    public HomeScreen getHomeScreen() {
        if (screenRoot instanceof HomeScreen) {
            return (HomeScreen) screenRoot;
        }
        return null;
    }

    public int getScreenKey() {
        return screenKey;
    }

    public String getScreenKeyString() {
        if (screenKey == BBScreen.SPLASH_SCREEN) {
            return "splash";
        } else if (screenKey == BBScreen.HOME_SCREEN) {
            return "home";
        } else if (screenKey == BBScreen.GAME_SCREEN) {
            return "game";
        }
        return "none";
    }

    public boolean isGameScreen() {
        return screenKey == BBScreen.GAME_SCREEN;
    }

    public boolean isPause() {
        return isPause;
    }

    public int getOs() {
        return os;
    }

    public boolean isRelease() {
        return !BuildConfig.DEBUG;
    }

    public String getAppId() {
        return BuildConfig.APPLICATION_ID;
    }

    public String getSecrete() {
        return SECRETE;
    }

    public int getNumScores() {
        return NUM_SCORES;
    }

    public String getRandomId() {
        // A UUID string has 36 characters, so removing its 4 hyphens leaves 32 hex characters.
        return UUID.randomUUID().toString().replace("-", "");
    }

    /**
     * Without a purchase manager a device cannot buy anything; desktop grants shop items directly.
     */
    public boolean isNoIAP() {
        // Desktop never counts as no-IAP, even without a purchase manager.
        return os != OS_DESKTOP && purchaseManager == null;
    }

    /**
     * True on iOS while this version is the one the server reports as in store review.
     */
    public boolean isInReview() {
        // Needs init first, because onlineServerNew is made there.
        return os == OS_IOS && CLIENT_VERSION == onlineServerNew.getiOSReviewVersion();
    }

    // ---- data tables ----

    public LinkedList<Integer> getStakes() {
        // These getters hand out the shared tables themselves, so a caller's change alters them
        // for everyone.
        return stakes;
    }

    public LinkedList<Integer> getWinBonus() {
        return winBonus;
    }

    public HashMap<Integer, IAPData> getIapData() {
        return iapData;
    }

    /**
     * Credits of the shop entry with this id ("reward" for a rewarded ad, or a store product id).
     */
    public int getCredits(String key) {
        // Ids are unique in the table, so map order does not matter. An unknown or null key gives
        // 0.
        for (IAPData data : iapData.values()) {
            if (data.getId().equals(key)) {
                return data.getValue();
            }
        }
        return 0;
    }

    /**
     * Called when a rewarded ad pays (on the platform's thread); the home screen shows the reward.
     */
    public void rewardUser() {
        // Runs on the render thread. isDisposed is read when the runnable runs, because the game
        // may end between posting and running.
        Gdx.app.postRunnable(new Runnable() {
            @Override
            public void run() {
                if (!isDisposed && getHomeScreen() != null) {
                    getHomeScreen().showReward();
                }
            }
        });
    }

    public void openStoreLink() {
        Gdx.net.openURI(STORE_URL + getAppId());
    }

    public String getShareUrl() {
        return STORE_URL + getAppId();
    }

    public String getGdprLink() {
        return GDPR_LINK;
    }

    public String getAndroidStoreParameter() {
        return ANDROID_STORE_PARAMETER;
    }

    public String getAdmobInterstitialIdAndroid() {
        return ADMOB_INTERSTITIAL_ID_ANDROID;
    }

    public String getAdmobRewardIdAndroid() {
        return ADMOB_REWARD_ID_ANDROID;
    }

    public String getHelpshiftApiKey() {
        return HELPSHIFT_API_KEY;
    }

    public String getHelpshiftDomain() {
        return HELPSHIFT_DOMAIN;
    }

    public String getHelpshiftAppIdAndroid() {
        return HELPSHIFT_APP_ID_ANDROID;
    }

    // ---- avatar ----

    /**
     * All avatar parts sorted by the comparator's key, one list per group of equal parts.
     */
    public LinkedList<LinkedList<AvatarAsset>> getAllAvatarLists(int comparatorKey) {
        AvatarListComparator comparator = new AvatarListComparator(comparatorKey);
        LinkedList<AvatarAsset> sorted = new LinkedList<>(avatarAssets);
        // Collections.sort is stable, and the grouping below needs equal parts to sit next to each
        // other.
        Collections.sort(sorted, comparator);
        LinkedList<LinkedList<AvatarAsset>> lists = new LinkedList<>();
        for (AvatarAsset asset : sorted) {
            // A new group starts whenever a part differs from the first part of the current group.
            // No parts give an empty list.
            if (lists.isEmpty() || comparator.compare(lists.getLast().getFirst(), asset) != 0) {
                lists.add(new LinkedList<AvatarAsset>());
            }
            lists.getLast().add(asset);
        }
        return lists;
    }

    /**
     * The first part of every layer that is not optional.
     */
    public LinkedList<AvatarAsset> getNeutralAvatar() {
        LinkedList<AvatarAsset> avatar = new LinkedList<>();
        for (LinkedList<AvatarAsset> list : getAllAvatarLists(AvatarListComparator.LAYER)) {
            if (!isOptionalLayer(list.getFirst().getKey0())) {
                avatar.add(list.getFirst());
            }
        }
        return avatar;
    }

    /**
     * A random part for each layer; onlyFree picks among parts that cost nothing, withOptional
     * also dresses the optional layers.
     */
    public LinkedList<AvatarAsset> getRandomAvatar(boolean onlyFree, boolean withOptional) {
        LinkedList<AvatarAsset> avatar = new LinkedList<>();
        for (LinkedList<AvatarAsset> list : getAllAvatarLists(AvatarListComparator.LAYER)) {
            // The neutral avatar leaves out the optional layers, and this method does too unless
            // withOptional is set.
            if (!withOptional && isOptionalLayer(list.getFirst().getKey0())) {
                continue;
            }
            LinkedList<AvatarAsset> candidates = new LinkedList<>();
            for (AvatarAsset asset : list) {
                if (!onlyFree || asset.getPrice() == 0) {
                    candidates.add(asset);
                }
            }
            // A layer without candidates adds no part. Every row of AVATAR_PARTS has free parts,
            // so with this table no layer is dropped.
            if (!candidates.isEmpty()) {
                // Math.random() is in [0, 1), so with 6 candidates the index is 0 to 5.
                avatar.add(candidates.get((int) (Math.random() * candidates.size())));
            }
        }
        return avatar;
    }

    /**
     * The stored form of an avatar: a JSON array of part ids.
     */
    public JSONArray avatarToJson(LinkedList<AvatarAsset> avatar) {
        JSONArray array = new JSONArray();
        for (AvatarAsset asset : avatar) {
            array.put(asset.getId());
        }
        return array;
    }

    /**
     * Reads the stored form; unknown ids are skipped and unreadable text gives the neutral avatar.
     */
    public LinkedList<AvatarAsset> avatarStringToList(String avatar) {
        LinkedList<AvatarAsset> list = new LinkedList<>();
        try {
            // "[]" parses fine and gives an empty avatar, not the neutral one. Only a failed parse
            // falls back to neutral.
            JSONArray array = new JSONArray(avatar);
            for (int i = 0; i < array.length(); i++) {
                AvatarAsset asset = avatarById.get(array.optString(i));
                if (asset != null) {
                    list.add(asset);
                }
            }
        } catch (Exception e) {
            BBLogger.e("avatarStringToList " + avatar, e);
            return getNeutralAvatar();
        }
        return list;
    }

    private boolean isOptionalLayer(int layer) {
        for (int optional : OPTIONAL_LAYERS) {
            if (optional == layer) {
                return true;
            }
        }
        return false;
    }

    // ---- colours and numbers ----

    public Color getBlack() {
        // These getters return a copy, so callers can change their Color without altering the
        // shared one.
        return new Color(black);
    }

    public Color getBlackTransparent() {
        return new Color(blackTransparent);
    }

    public Color getBlue() {
        return new Color(blue);
    }

    public Color getDarkGray() {
        return new Color(darkGray);
    }

    public Color getGray() {
        return new Color(gray);
    }

    public Color getGreen() {
        return new Color(green);
    }

    public Color getRed() {
        return new Color(red);
    }

    public Color getWhite() {
        return new Color(white);
    }

    /**
     * n with thousands separators, e.g. 12345 gives "12,345".
     */
    public String getFormatedNumber(int n) {
        // Locale.US fixes the comma separator whatever the device locale is; -1234 gives "-1,234".
        return String.format(Locale.US, "%,d", n);
    }

    /**
     * n in at most len characters, dropping thousands for a K, M or B suffix, e.g. 123456 with 5
     * gives "123K".
     */
    public String getSuffixNum(int n, int len) {
        String[] suffixes = {"", "K", "M", "B"};
        long value = n;
        int s = 0;
        // Division truncates, so 1999 with len 3 gives "1K". B is the last suffix, so the result
        // can stay longer than len: 2147483647 with len 1 gives "2B".
        while ((value + suffixes[s]).length() > len && s < suffixes.length - 1) {
            value /= 1000;
            s++;
        }
        return value + suffixes[s];
    }

    // ---- world ----

    public float getWorldWidth() {
        return WORLD_WIDTH;
    }

    public float getWorldHeight() {
        return WORLD_HEIGHT;
    }

    /**
     * World width the screen shows when the world is extended to the screen's aspect ratio (as
     * an ExtendViewport does), times the debug zoom.
     */
    public float getWorldExtendedWidth() {
        float width = WORLD_WIDTH;
        float sw = Gdx.graphics.getWidth();
        float sh = Gdx.graphics.getHeight();
        // A window with no size (width or height 0) keeps the base width and avoids dividing by
        // zero. Example: 1536x2048 is wider than 1080:1920, so width = 1920 * 1536 / 2048 = 1440.
        if (sw > 0 && sh > 0 && sw / sh > WORLD_WIDTH / WORLD_HEIGHT) {
            width = WORLD_HEIGHT * sw / sh;
        }
        return width * getZoom();
    }

    public float getWorldExtendedHeight() {
        float height = WORLD_HEIGHT;
        float sw = Gdx.graphics.getWidth();
        float sh = Gdx.graphics.getHeight();
        // Only one side extends. For a 1080x2400 screen, 2400/1080 is 2.22, which is more than
        // 1.78, so height = 1080 * 2400 / 1080 = 2400.
        if (sw > 0 && sh > 0 && sh / sw > WORLD_HEIGHT / WORLD_WIDTH) {
            height = WORLD_WIDTH * sh / sw;
        }
        return height * getZoom();
    }

    /**
     * Screen pixels per world unit.
     */
    public float getScreenRatio() {
        // Example: 720x1600 extends the height to 2400, so the ratio is 1600 / 2400 = 0.67.
        return Gdx.graphics.getHeight() / getWorldExtendedHeight();
    }

    /**
     * Space between the world and the screen edge at top and bottom when the world is centred.
     */
    public float getPadY() {
        // Example: an extended height of 2400 gives (2400 - 1920) / 2 = 240.
        return (getWorldExtendedHeight() - WORLD_HEIGHT) / 2f;
    }

    /**
     * The debug setting decides when set (1 notch, 0 none); otherwise screens taller than 2.1
     * times their width count as notched.
     */
    public boolean isNotch() {
        // -1 means the debug setting is unset. This reads pref, so it needs init first.
        int debugNotch = pref.getDebugNotch();
        if (debugNotch != -1) {
            return debugNotch == 1;
        }
        // Example: 1080x2400 is notched because 2400 > 2268; 1080x1920 is not.
        return Gdx.graphics.getHeight() > 2.1f * Gdx.graphics.getWidth();
    }

    private float getZoom() {
        float zoom = pref.getDebugZoom();
        // Zero or a negative value means no zoom, that is 1.
        return zoom > 0 ? zoom : 1;
    }
}
