/*
 * Keeps one player's profile, settings and counters in memory and mirrors them into a libGDX
 * Preferences store. The constructor fills every field with defaults through initData, then
 * loadPreferences overwrites each field with any stored value, compares the stored hash with one
 * derived from the current values, raises the open counter and writes everything back. Nearly
 * every setter assigns its field and calls savePreferences, which recomputes the hash and writes
 * all keys before flushing. restoreUser applies a JSON snapshot keyed like the stored values,
 * while setElo and setCredits also report each change to the online server.
 */
package com.galmemex.foxandgeese.util;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Preferences;
import com.galmemex.foxandgeese.ui.AIStrengthBox;
import com.galmemex.foxandgeese.ui.ChooseOnlineOption;
import com.galmemex.foxandgeese.ui.ChooseOpponentBox;
import com.galmemex.foxandgeese.ui.ChooseScoreList;
import com.galmemex.foxandgeese.ui.ChooseTeamBox;
import com.github.javafaker.Faker;

import java.nio.charset.Charset;
import java.security.MessageDigest;
import java.util.HashMap;
import java.util.LinkedList;

import org.apache.commons.codec.binary.Hex;
import org.json.JSONObject;

public class BBPreferences {

    /**
     * Name of the Preferences store opened by the constructor; every key read or written below
     * lives in it.
     */
    private static String reference = "GomokuPreferences";


    /**
     * Random id from GameManager on a fresh or reset profile; isFirstAppOpen treats an empty
     * stored value as "never opened".
     */
    private String userId;
    private String userName;
    private boolean isSound;
    /**
     * Kept within 0..10000 by setElo; minElo and maxElo record the lowest and highest values
     * setElo has produced.
     */
    private int elo;
    private int minElo;
    private int maxElo;
    private int credits;
    private int rank;
    private int rankCredit;
    private int playedGames;
    private int playedGamesAll;
    private int wonGames;
    private int tieGames;
    /**
     * These four keys hold selection constants from the ui boxes, with defaults of random team,
     * computer opponent, easy AI and stake 0.
     */
    private int offlineTeamKey;
    private int opponentKey;
    private int aiKey;
    private int stakeKey;
    private boolean isVibration;
    private int appOpen;
    private int numRatingShow;
    private int numRatingTry;
    private boolean isUserLocked;
    /**
     * -1 until loadPreferences replaces it with GameManager.CLIENT_VERSION, so a stored value
     * tells which client version last wrote the profile.
     */
    private int clientVersion;
    private boolean isMusic;
    private int onlineOptionKey;
    private boolean isGameInvite;
    private int scoreOptionKey;
    private boolean isEmoji;
    private boolean isChat;
    /**
     * lastBonus, firstOpen and lastOpen are millisecond timestamps from System.currentTimeMillis.
     */
    private long lastBonus;
    private int dailyBonus;
    private long firstOpen;
    private int numRestore;
    private boolean isSentToStore;
    private boolean isAdFree;
    private String country;
    private boolean isColorBlack;
    private boolean isLockedEmoji;
    private boolean isLockedChat;
    /**
     * Avatar as the JSON text built by GameManager.avatarToJson; getAvatar parses it back into a
     * list.
     */
    private String avatar;
    private String ads;
    private String boughtAssets;
    private boolean isForcedName;
    private Preferences preferences;
    /**
     * Copy of the "hash" key: loadPreferences compares it with getHash, and savePreferences
     * replaces it with a fresh getHash before writing.
     */
    private String hash;
    private boolean isGDPR;
    private boolean isTransparentChat;
    /**
     * debugZoom and debugNotch default to -1 and are stored locally only; they are neither sent by
     * getUserData nor restored by restoreUser.
     */
    private float debugZoom;
    private int debugNotch;
    private boolean isLockSupport;
    private int numEndGameDisconnect;
    private int wonTimeOut;
    /**
     * Raw device id from the game listener, empty until getDeviceId first fetches it; only a
     * derived form leaves this class.
     */
    private String deviceId;

    /**
     * Set by loadPreferences when a profile opened before was last saved by a different client
     * version; never cleared afterwards.
     */
    private boolean isUpdate = false;
    /**
     * Set only in initData and never stored or loaded, so it holds the time this object was built
     * or last reset.
     */
    private long lastOpen;
    /**
     * Null until loadPreferences finds a hash mismatch; then holds the old and new hash until
     * resetHashMismatch.
     */
    private JSONObject hashMismatch = null;
    /**
     * Fresh-profile credits and elo; loadPreferences also uses them to recognise an untouched
     * install that has no stored hash yet.
     */
    private int initCredit=120;
    private int initElo=1000;
    /**
     * Guard against nested saves: while set, savePreferences skips writing; it is cleared after
     * the flush or on failure.
     */
    private boolean isFlushing=false;

    /**
     * Defaults must be set before loading, because each stored value is read with the current
     * field as its fallback.
     */
    public BBPreferences() {
        preferences = Gdx.app.getPreferences(reference);
        initData(false);
        loadPreferences();
    }

    /**
     * Fills every field with fresh-profile values without saving; resetData saves afterwards. With
     * isReset the profile restarts at elo 800 and 0 credits instead of 1000 and 120.
     */
    public void initData(boolean isReset) {

        // Spaces are stripped and the name is capped at 10 characters, the same rule setUserName
        // applies.
        userName = shortenString(getFakeName());
        isSound = true;
        credits = initCredit;
        elo = initElo;
        if(isReset){
            elo=800;
            credits=0;
        }
        userId = GameManager.getI().getRandomId();
        stakeKey = 0;
        offlineTeamKey = ChooseTeamBox.RANDOM;
        opponentKey = ChooseOpponentBox.COMPUTER;
        aiKey = AIStrengthBox.AI_EASY;
        isVibration = true;
        rank = 0;
        rankCredit = 0;
        playedGames = 0;
        playedGamesAll = 0;
        wonGames = 0;
        tieGames = 0;
        appOpen = 0;
        // Placed after the reset branch so min and max start at the final elo, 800 on reset and
        // 1000 otherwise.
        maxElo=minElo=elo;
        numRatingShow = 0;
        numRatingTry = 0;
        isUserLocked = false;
        clientVersion = -1;
        isMusic = true;
        onlineOptionKey = ChooseOnlineOption.PUBLIC_GAME;
        isGameInvite = true;
        scoreOptionKey = ChooseScoreList.ELO;
        isEmoji = true;
        isChat = true;
        dailyBonus = 10;
        lastBonus = System.currentTimeMillis();
        lastOpen = System.currentTimeMillis();
        firstOpen = System.currentTimeMillis();
        numRestore = 0;
        isSentToStore = false;
        isAdFree = false;
        country = GameManager.getI().getGameListener().getCountryCode().toLowerCase();
        isColorBlack = true;
        isLockedEmoji = false;
        isLockedChat = false;
        avatar = GameManager.getI().avatarToJson(GameManager.getI().getRandomAvatar(true,true)).toString();
        boughtAssets = "";
        isForcedName = false;
        ads = "";
        // Computed after credits, elo, userName, lastBonus and isAdFree are all set, since getHash
        // reads exactly those five.
        hash = getHash();
        isGDPR = false;
        isTransparentChat = false;
        debugZoom = -1;
        debugNotch = -1;
        isLockSupport=false;
        numEndGameDisconnect=0;
        wonTimeOut=0;
        deviceId="";

        BBLogger.i("country = " + GameManager.getI().getGameListener().getCountryCode());
    }

    /**
     * Recomputes the hash before the guard, so the in-memory hash matches the fields even when the
     * write is skipped. Each call writes every stored key, so any skipped values reach the store
     * with the next successful save.
     */
    public void savePreferences() {
        updateHash();
        // A nested call is logged as an event and dropped rather than queued.
        if(!isFlushing) {
            isFlushing=true;
            try {

                preferences.putString("userId", userId);
                preferences.putString("userName", userName);
                preferences.putBoolean("isSound", isSound);
                preferences.putInteger("elo", elo);
                preferences.putInteger("rank", rank);
                preferences.putInteger("rankCredit", rankCredit);
                preferences.putInteger("credits", credits);
                preferences.putInteger("playedGames", playedGames);
                preferences.putInteger("wonGames", wonGames);
                preferences.putInteger("tieGames", tieGames);
                preferences.putInteger("stakeKey", stakeKey);
                preferences.putInteger("offlineTeamKey", offlineTeamKey);
                preferences.putInteger("opponentKey", opponentKey);
                preferences.putInteger("aiKey", aiKey);
                preferences.putInteger("minElo", minElo);
                preferences.putInteger("maxElo", maxElo);
                preferences.putBoolean("isVibration", isVibration);
                preferences.putInteger("appOpen", appOpen);
                preferences.putInteger("numRatingShow", numRatingShow);
                preferences.putInteger("numRatingTry", numRatingTry);
                preferences.putBoolean("isUserLocked", isUserLocked);
                preferences.putInteger("clientVersion", clientVersion);
                preferences.putBoolean("isMusic", isMusic);
                preferences.putInteger("onlineOptionKey", onlineOptionKey);
                preferences.putBoolean("isGameInvite", isGameInvite);
                preferences.putInteger("scoreOptionKey", scoreOptionKey);
                preferences.putBoolean("isEmoji", isEmoji);
                preferences.putBoolean("isChat", isChat);
                preferences.putLong("lastBonus", lastBonus);
                preferences.putInteger("dailyBonus", dailyBonus);
                preferences.putLong("firstOpen", firstOpen);
                preferences.putInteger("numRestore", numRestore);
                preferences.putBoolean("isSentToStore", isSentToStore);
                preferences.putBoolean("isAdFree", isAdFree);
                preferences.putString("country", country);
                preferences.putBoolean("isColorBlack", isColorBlack);
                preferences.putBoolean("isLockedEmoji", isLockedEmoji);
                preferences.putBoolean("isLockedChat", isLockedChat);
                preferences.putString("avatar", avatar);
                preferences.putString("boughtAssets", boughtAssets);
                preferences.putBoolean("isForcedName", isForcedName);
                preferences.putString("ads", ads);
                preferences.putString("hash", hash);
                preferences.putBoolean("isGDPR", isGDPR);
                preferences.putBoolean("isTransparentChat", isTransparentChat);
                preferences.putBoolean("isLockSupport", isLockSupport);
                preferences.putInteger("numEndGameDisconnect", numEndGameDisconnect);
                preferences.putInteger("wonTimeOut", wonTimeOut);
                preferences.putString("deviceId", deviceId);
                preferences.putInteger("playedGamesAll", playedGamesAll);


                preferences.putFloat("debugZoom", debugZoom);
                preferences.putInteger("debugNotch", debugNotch);

                preferences.flush();
                isFlushing=false;
                BBLogger.i("flush done");
            } catch (Exception e) {
                // The flag is cleared here too; otherwise one failed flush would block every later
                // save. Keys put before the failure may already be in the store's buffer.
                isFlushing=false;
                BBLogger.e("flush problem", e);
            }
        }else{
            BBLogger.event("FLUSH_NOT_POSSIBLE");
        }
    }

    /**
     * String map of a few profile values; numbers become decimal text through concatenation with
     * an empty string.
     */
    public HashMap<String, String> getOneSignalData() {
        HashMap<String, String> data = new HashMap<>();
        data.put("userId", userId);
        data.put("userName", userName);
        data.put("elo", elo + "");
        data.put("rank", rank + "");
        data.put("credits", credits + "");
        data.put("appOpen", appOpen + "");
        data.put("lastOpen", lastOpen + "");
        return data;
    }

    /**
     * True when no userId is stored or it is stored as an empty string.
     */
    private boolean isFirstAppOpen() {
        String s = preferences.getString("userId", "");
        if (s.equals("")) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Called once by the constructor after initData; each read falls back to the default already
     * in the field, so a missing key keeps its initData value.
     */
    public void loadPreferences() {

        if (isFirstAppOpen()) {
            // Drops any keys left without a userId, so every field falls back to the initData
            // defaults.
            preferences.clear();
        }

        userName = preferences.getString("userName", userName);
        isSound = preferences.getBoolean("isSound", isSound);
        credits = preferences.getInteger("credits", credits);
        elo = preferences.getInteger("elo", elo);
        userId = preferences.getString("userId", userId);
        stakeKey = preferences.getInteger("stakeKey", stakeKey);
        opponentKey = preferences.getInteger("opponentKey", opponentKey);
        offlineTeamKey = preferences.getInteger("offlineTeamKey", offlineTeamKey);
        aiKey = preferences.getInteger("aiKey", aiKey);
        isVibration = preferences.getBoolean("isVibration", isVibration);
        rank = preferences.getInteger("rank", rank);
        rankCredit = preferences.getInteger("rankCredit", rankCredit);
        playedGames = preferences.getInteger("playedGames", playedGames);
        wonGames = preferences.getInteger("wonGames", wonGames);
        tieGames = preferences.getInteger("tieGames", tieGames);
        appOpen = preferences.getInteger("appOpen", appOpen);
        minElo = preferences.getInteger("minElo", minElo);
        maxElo = preferences.getInteger("maxElo", maxElo);
        numRatingShow = preferences.getInteger("numRatingShow", numRatingShow);
        numRatingTry = preferences.getInteger("numRatingTry", numRatingTry);
        isUserLocked = preferences.getBoolean("isUserLocked", isUserLocked);
        isMusic = preferences.getBoolean("isMusic", isMusic);
        onlineOptionKey = preferences.getInteger("onlineOptionKey", onlineOptionKey);
        isGameInvite = preferences.getBoolean("isGameInvite", isGameInvite);
        scoreOptionKey = preferences.getInteger("scoreOptionKey", scoreOptionKey);
        isEmoji = preferences.getBoolean("isEmoji", isEmoji);
        isChat = preferences.getBoolean("isChat", isChat);
        lastBonus = preferences.getLong("lastBonus", lastBonus);
        dailyBonus = preferences.getInteger("dailyBonus", dailyBonus);
        firstOpen = preferences.getLong("firstOpen", firstOpen);
        numRestore = preferences.getInteger("numRestore", numRestore);
        isSentToStore = preferences.getBoolean("isSentToStore", isSentToStore);
        isAdFree = preferences.getBoolean("isAdFree", isAdFree);
        clientVersion = preferences.getInteger("clientVersion", clientVersion);
        country = preferences.getString("country", country);
        isColorBlack = preferences.getBoolean("isColorBlack", isColorBlack);
        isLockedEmoji = preferences.getBoolean("isLockedEmoji", isLockedEmoji);
        isLockedChat = preferences.getBoolean("isLockedChat", isLockedChat);
        avatar = preferences.getString("avatar", avatar);

        boughtAssets = preferences.getString("boughtAssets", boughtAssets);
        isForcedName = preferences.getBoolean("isForcedName", isForcedName);
        ads = preferences.getString("ads", ads);

        isGDPR = preferences.getBoolean("isGDPR", isGDPR);
        isTransparentChat = preferences.getBoolean("isTransparentChat", isTransparentChat);

        debugNotch = preferences.getInteger("debugNotch", debugNotch);
        debugZoom = preferences.getFloat("debugZoom", debugZoom);
        // The literal "null" fallback marks a missing key so the branches below can tell it apart
        // from a stored hash.
        hash = preferences.getString("hash", "null");
        isLockSupport=preferences.getBoolean("isLockSupport", isLockSupport);
        numEndGameDisconnect= preferences.getInteger("numEndGameDisconnect", numEndGameDisconnect);
        wonTimeOut= preferences.getInteger("wonTimeOut", wonTimeOut);
        deviceId= preferences.getString("deviceId", deviceId);
        playedGamesAll=preferences.getInteger("playedGamesAll", playedGamesAll);


        // A missing hash is accepted for fresh installs and for clients older than version 82
        String s1 = "";
        // Example: a fresh install with 120 credits, elo 1000 and no hash takes "i"; a stored
        // profile with clientVersion 81 and no hash takes "u". In both cases the fallback below is
        // getHash, so the comparison further down matches.
        if (hash.equals("null") && credits == initCredit && elo == initElo) {
            s1 = "i";
        } else if (hash.equals("null") && clientVersion < 82) {
            s1 = "u";
        }
        if (!s1.equals("")) {
            hash = preferences.getString("hash", getHash());
        } else {
            // With any other profile the fallback text can never equal getHash, so a missing hash
            // is reported as a mismatch.
            hash = preferences.getString("hash", "should not be empty");
        }


        // Uses the stored clientVersion, so this must run before the field is overwritten with the
        // current version below.
        if (appOpen != 0 && clientVersion != GameManager.CLIENT_VERSION) {
            isUpdate = true;
        }

        // A mismatch is only logged and kept in hashMismatch; no field changes. The save below
        // writes a fresh hash, so the next load matches unless the store is altered again.
        if (!hash.equals(getHash())) {
            JSONObject mismatch = new JSONObject();
            JSONUtil.put(mismatch, "hashOld", hash);
            JSONUtil.put(mismatch, "hashNew", getHash());
            hashMismatch = mismatch;
            BBLogger.event("HASH_MISSMATCH", "json", mismatch.toString());
        }

        clientVersion = GameManager.CLIENT_VERSION;

        // On a first open the counter goes from 0 to 1 before the save, so later loads see a
        // nonzero value in the isUpdate check.
        appOpen++;
        savePreferences();
        // logInfo calls getDeviceId, which may fetch the device id and save once more.
        logInfo();
    }

    /**
     * Copies the displayed statistics into a new StatisticsData so callers hold a snapshot
     * independent of later changes.
     */
    public StatisticsData getStatisticsData() {

        StatisticsData statisticsData = new StatisticsData();
        statisticsData.setName(userName);
        statisticsData.setRank(rank);
        statisticsData.setRankCredit(rankCredit);
        statisticsData.setElo(elo);
        statisticsData.setMaxElo(maxElo);
        statisticsData.setMinElo(minElo);
        statisticsData.setCredits(credits);
        statisticsData.setPlayedGames(playedGames);
        statisticsData.setWonGames(wonGames);
        statisticsData.setTieGames(tieGames);
        statisticsData.setUserId(userId);
        statisticsData.setCountry(country);
        statisticsData.setAvatar(avatar);
        return statisticsData;
    }

    /**
     * Fills the same StatisticsData fields as getStatisticsData.
     */
    public StatisticsData getStatisticsDataNoAvatar() {

        StatisticsData statisticsData = new StatisticsData();
        statisticsData.setName(userName);
        statisticsData.setRank(rank);
        statisticsData.setRankCredit(rankCredit);
        statisticsData.setElo(elo);
        statisticsData.setMaxElo(maxElo);
        statisticsData.setMinElo(minElo);
        statisticsData.setCredits(credits);
        statisticsData.setPlayedGames(playedGames);
        statisticsData.setWonGames(wonGames);
        statisticsData.setTieGames(tieGames);
        statisticsData.setUserId(userId);
        statisticsData.setCountry(country);
        statisticsData.setAvatar(avatar);
        return statisticsData;
    }

    /**
     * Fetches the raw id from the game listener only when it is null or empty, and saves it at
     * once. The return value is the decimal String.hashCode of the id plus a fixed suffix, a
     * signed int that may start with a minus sign.
     */
    public String getDeviceId(){
        if(deviceId==null || deviceId.equals("")){
            deviceId= GameManager.getI().getGameListener().getDeviceId();
            savePreferences();
        }
        return "" + new String(deviceId + "deviceId").hashCode();
    }

    /**
     * Builds the profile JSON for the server. deviceId is the derived value from getDeviceId,
     * which can trigger a save, and version is the running GameManager.CLIENT_VERSION rather than
     * the stored field.
     */
    public JSONObject getUserData() {
        JSONObject userdata = new JSONObject();

        JSONUtil.put(userdata, "userId", userId);
        JSONUtil.put(userdata, "userName", userName);
        JSONUtil.put(userdata, "elo", elo);
        JSONUtil.put(userdata, "rank", rank);
        JSONUtil.put(userdata, "credits", credits);
        JSONUtil.put(userdata, "playedGames", playedGames);
        JSONUtil.put(userdata, "wonGames", wonGames);
        JSONUtil.put(userdata, "tieGames", tieGames);
        JSONUtil.put(userdata, "minElo", minElo);
        JSONUtil.put(userdata, "maxElo", maxElo);
        JSONUtil.put(userdata, "appOpen", appOpen);
        JSONUtil.put(userdata, "numRatingShow", numRatingShow);
        JSONUtil.put(userdata, "numRatingTry", numRatingTry);
        JSONUtil.put(userdata, "isUserLocked", isUserLocked);
        JSONUtil.put(userdata, "rankCredit", rankCredit);
        JSONUtil.put(userdata, "lastBonus", lastBonus);
        JSONUtil.put(userdata, "lastOpen", lastOpen);
        JSONUtil.put(userdata, "firstOpen", firstOpen);
        JSONUtil.put(userdata, "numRestore", numRestore);
        JSONUtil.put(userdata, "isSentToStore", isSentToStore);
        JSONUtil.put(userdata, "isAdFree", isAdFree);
        JSONUtil.put(userdata, "deviceId", getDeviceId());
        JSONUtil.put(userdata, "lastOpen", System.currentTimeMillis());
        JSONUtil.put(userdata, "country", country);
        JSONUtil.put(userdata, "isLockedEmoji", isLockedEmoji);
        JSONUtil.put(userdata, "isLockedChat", isLockedChat);
        JSONUtil.put(userdata, "version", GameManager.CLIENT_VERSION);
        JSONUtil.put(userdata, "avatar", avatar);
        JSONUtil.put(userdata, "boughtAssets", boughtAssets);
        JSONUtil.put(userdata, "os", GameManager.getI().getOs());
        JSONUtil.put(userdata, "isForcedName", isForcedName);
        JSONUtil.put(userdata, "isGDPR", isGDPR);
        JSONUtil.put(userdata, "isLockSupport", isLockSupport);
        JSONUtil.put(userdata, "numEndGameDisconnect", numEndGameDisconnect);
        JSONUtil.put(userdata, "wonTimeOut", wonTimeOut);
        return userdata;
    }

    /**
     * Each key is read with the current value as fallback, so keys absent from userData keep local
     * values. Keys such as isSound, isMusic, ads and deviceId are not read, so those settings stay
     * as they are on this device.
     */
    public void restoreUser(JSONObject userData) {
        // Set before the lastBonus read below, so a snapshot without lastBonus leaves it at the
        // current time instead of the old local value.
        lastBonus = System.currentTimeMillis();
        userId = userData.optString("userId", userId);
        userName = userData.optString("userName", userName);
        elo = userData.optInt("elo", elo);
        rank = userData.optInt("rank", rank);
        credits = userData.optInt("credits", credits);
        playedGames = userData.optInt("playedGames", playedGames);
        wonGames = userData.optInt("wonGames", wonGames);
        tieGames = userData.optInt("tieGames", tieGames);
        stakeKey = userData.optInt("stakeKey", stakeKey);
        opponentKey = userData.optInt("opponentKey", opponentKey);
        aiKey = userData.optInt("aiKey", aiKey);
        minElo = userData.optInt("minElo", minElo);
        maxElo = userData.optInt("maxElo", maxElo);
        isVibration = userData.optBoolean("isVibration", isVibration);
        appOpen = userData.optInt("appOpen", appOpen);
        numRatingShow = userData.optInt("numRatingShow", numRatingShow);
        numRatingTry = userData.optInt("numRatingTry", numRatingTry);
        scoreOptionKey = userData.optInt("scoreOptionKey", scoreOptionKey);
        rankCredit = userData.optInt("rankCredit", rankCredit);
        isEmoji = userData.optBoolean("isEmoji", isEmoji);
        isChat = userData.optBoolean("isChat", isChat);
        lastBonus = userData.optLong("lastBonus", lastBonus);
        firstOpen = userData.optLong("firstOpen", firstOpen);
        numRestore = userData.optInt("numRestore", numRestore);
        isSentToStore = userData.optBoolean("isSentToStore", isSentToStore);
        isAdFree = userData.optBoolean("isAdFree", isAdFree);
        country = userData.optString("country", country);
        isColorBlack = userData.optBoolean("isColorBlack", isColorBlack);
        isLockedEmoji = userData.optBoolean("isLockedEmoji", isLockedEmoji);
        isLockedChat = userData.optBoolean("isLockedChat", isLockedChat);
        avatar = userData.optString("avatar", avatar);
        boughtAssets = userData.optString("boughtAssets", boughtAssets);
        isForcedName = userData.optBoolean("isForcedName", isForcedName);

        isGDPR = userData.optBoolean("isGDPR", isGDPR);

        isLockSupport= userData.optBoolean("isLockSupport", isLockSupport);
        numEndGameDisconnect=userData.optInt("numEndGameDisconnect", numEndGameDisconnect);
        wonTimeOut= userData.optInt("wonTimeOut", wonTimeOut);


        playedGamesAll= userData.optInt("playedGamesAll", playedGamesAll);


        // The snapshot's restore count plus this restore; the save then writes a hash matching the
        // restored values, so the next load sees no mismatch.
        numRestore++;
        savePreferences();
        BBLogger.i("end restore");
    }

    public boolean isForcedName() {
        return isForcedName;
    }

    public void setForcedName(boolean forcedName) {
        isForcedName = forcedName;
        savePreferences();
    }

    public String getUserId() {
        return userId;
    }

    public String getUserName() {
        return userName;
    }

    public Preferences getPreferences() {
        return preferences;
    }

    /**
     * Switches to another store and immediately writes every current field into it.
     */
    public void setPreferences(Preferences preferences) {
        this.preferences = preferences;
        savePreferences();
    }

    public void setUserId(String userId) {
        this.userId = userId;
        savePreferences();

    }

    /**
     * userName is one of the hashed values, so this save also changes the stored hash.
     */
    public void setUserName(String userName) {
        this.userName = shortenString(userName);
        savePreferences();
    }

    /**
     * Removes every space, then keeps at most the first 10 characters; for example "ab cd efgh
     * ijk" becomes "abcdefghijk" (11 characters) and then "abcdefghij".
     */
    public String shortenString(String s) {
        String w = s.replace(" ", "");
        if (w.length() < 10) {
            return w;
        } else {
            return w.substring(0, 10);
        }
    }

    public boolean isSound() {
        return isSound;
    }

    public void setSound(boolean sound) {
        isSound = sound;
        savePreferences();
    }

    public int getElo() {
        return elo;
    }

    /**
     * Clamps to 0..10000, so 10250 becomes 10000 and -5 becomes 0, then widens minElo and maxElo
     * with the clamped value. The save runs before the server call, so the local value is kept
     * even if reporting fails; report errors are logged, not thrown.
     */
    public void setElo(int elo, String msg) {
        int oldElo = this.elo;
        this.elo = Math.min(Math.max(elo, 0), 10000);
        maxElo=Math.max(maxElo,this.elo);
        minElo=Math.min(minElo,this.elo);
        savePreferences();

        try {
            GameManager.getI().getOnlineServerNew().sendChange("elo", oldElo, this.elo, msg);
        } catch (Exception e) {
            BBLogger.e(e);
        }
    }

    public int getCredits() {
        return credits;
    }

    /**
     * Clamps only from below, so -30 becomes 0 and there is no upper limit. The old and new values
     * are reported under the "credit" key after the local save; report errors are logged, not
     * thrown.
     */
    public void setCredits(int credits, String msg) {
        int oldCredit = this.credits;
        this.credits = Math.max(credits, 0);
        savePreferences();

        try {
            GameManager.getI().getOnlineServerNew().sendChange("credit", oldCredit, this.credits, msg);
        } catch (Exception e) {
            BBLogger.e(e);
        }

    }

    public int getStakeKey() {
        return stakeKey;
    }

    public void setStakeKey(int stakeKey) {
        this.stakeKey = stakeKey;
        savePreferences();
    }

    public int getOfflineTeamKey() {
        return offlineTeamKey;
    }

    public void setOfflineTeamKey(int offlineTeamKey) {
        this.offlineTeamKey = offlineTeamKey;
        savePreferences();
    }

    public int getOpponentKey() {
        return opponentKey;
    }

    public void setOpponentKey(int opponentKey) {
        this.opponentKey = opponentKey;
        savePreferences();
    }

    public int getAiKey() {
        return aiKey;
    }

    public void setAiKey(int aiKey) {
        this.aiKey = aiKey;
        savePreferences();
    }

    public int getRank() {
        return rank;
    }

    public void setRank(int rank) {
        this.rank = rank;
        savePreferences();
    }

    public int getPlayedGames() {
        return playedGames;
    }

    public void setPlayedGames(int playedGames) {
        this.playedGames = playedGames;
        savePreferences();
    }

    public int getWonGames() {
        return wonGames;
    }

    public void setWonGames(int wonGames) {
        this.wonGames = wonGames;
        savePreferences();
    }

    public boolean isVibration() {
        return isVibration;
    }

    public void setVibration(boolean vibration) {
        isVibration = vibration;
        savePreferences();
    }

    public int getTieGames() {
        return tieGames;
    }

    public void setTieGames(int tieGames) {
        this.tieGames = tieGames;
        savePreferences();
    }

    public int getAppOpen() {
        return appOpen;
    }

    public void setNumRatingShow(int numRatingShow) {
        this.numRatingShow = numRatingShow;
        savePreferences();
    }

    public int getNumRatingShow() {
        return numRatingShow;
    }

    public int getNumRatingTry() {
        return numRatingTry;
    }

    public void setNumRatingTry(int numRatingTry) {
        this.numRatingTry = numRatingTry;
        savePreferences();
    }

    public boolean isUserLocked() {
        return isUserLocked;
    }

    public void setUserLocked(boolean userLocked) {
        isUserLocked = userLocked;
        savePreferences();
    }

    public boolean isMusic() {
        return isMusic;
    }

    public void setMusic(boolean music) {
        isMusic = music;
        savePreferences();
    }

    public int getOnlineOptionKey() {
        return onlineOptionKey;
    }

    public void setOnlineOptionKey(int onlineOptionKey) {
        this.onlineOptionKey = onlineOptionKey;
        savePreferences();
    }

    public boolean isGameInvite() {
        return isGameInvite;
    }

    public void setGameInvite(boolean gameInvite) {
        isGameInvite = gameInvite;
        savePreferences();
    }

    public int getScoreOptionKey() {
        return scoreOptionKey;
    }

    public void setScoreOptionKey(int scoreOptionKey) {
        this.scoreOptionKey = scoreOptionKey;
        savePreferences();
    }

    public int getRankCredit() {
        return rankCredit;
    }

    public void setRankCredit(int rankCredit) {
        this.rankCredit = rankCredit;
        savePreferences();
    }

    public boolean isEmoji() {
        return isEmoji;
    }

    public void setEmoji(boolean emoji) {
        isEmoji = emoji;
        savePreferences();
    }

    public boolean isChat() {
        return isChat;
    }

    public void setChat(boolean chat) {
        isChat = chat;
        savePreferences();
    }

    public long getLastBonus() {
        return lastBonus;
    }

    public void setLastBonus(long lastBonus) {
        this.lastBonus = lastBonus;
        savePreferences();
    }

    public int getDailyBonus() {
        return dailyBonus;
    }

    public void setDailyBonus(int dailyBonus) {
        this.dailyBonus = dailyBonus;
        savePreferences();
    }

    public boolean isSentToStore() {
        return isSentToStore;
    }

    public void setSentToStore(boolean sentToStore) {
        isSentToStore = sentToStore;
        savePreferences();
    }

    public boolean isAdFree() {
        return isAdFree;
    }

    public void setAdFree(boolean adFree) {
        isAdFree = adFree;
        savePreferences();
    }

    public boolean isUpdate() {
        return isUpdate;
    }

    public String getCountry() {
        return country;
    }

    public void setCountry(String country) {
        this.country = country;
        savePreferences();
    }

    public boolean isColorBlack() {
        return isColorBlack;
    }

    public void setColorBlack(boolean colorBlack) {
        isColorBlack = colorBlack;
        savePreferences();
    }

    /**
     * Writes the main identity values to the log; getDeviceId may fetch and save the device id on
     * the way.
     */
    public void logInfo() {
        BBLogger.i("id = " + userId);
        BBLogger.i("deviceId = " + getDeviceId());
        BBLogger.i("userName = " + userName);
        BBLogger.i("appOpen = " + appOpen);
        BBLogger.i("credits = " + credits);
        BBLogger.i("elo = " + elo);
    }

    public boolean isLockedEmoji() {
        return isLockedEmoji;
    }

    public void setLockedEmoji(boolean lockedEmoji) {
        isLockedEmoji = lockedEmoji;
        savePreferences();
    }

    public boolean isLockedChat() {
        return isLockedChat;
    }

    public void setLockedChat(boolean lockedChat) {
        isLockedChat = lockedChat;
        savePreferences();
    }

    /**
     * Uses a new Faker for each call; if generating the first name throws, the name falls back to
     * "UNKNOWN".
     */
    private String getFakeName() {
        Faker faker = new Faker();
        String name = null;
        try {
            name = faker.name().firstName();
        } catch (Exception e) {
            BBLogger.e(e);
            name = "UNKNOWN";
        }
        return name;
    }


    public void setAvatar(String avatar) {
        this.avatar = avatar;
        savePreferences();
    }

    public void setBoughtAssets(String boughtAssets) {
        this.boughtAssets = boughtAssets;
        savePreferences();
    }

    public String getBoughtAssets() {
        return boughtAssets;
    }

    /**
     * Parses the stored avatar JSON text again on every call through GameManager.
     */
    public LinkedList<AvatarAsset> getAvatar() {
        return GameManager.getI().avatarStringToList(avatar);
    }

    public void setAds(String ads) {
        this.ads = ads;
        savePreferences();
    }

    /**
     * Takes SHA-256 of a fixed prefix plus credits, elo, userName, lastBonus and isAdFree joined
     * by underscores, and keeps the first 10 uppercase hex characters. Only a change to one of
     * these five values changes the result.
     */
    public String getHash() {
        String s = "HzF57Dg" + credits + "_" + elo + "_" + userName + "_" + lastBonus + "_" + isAdFree;
        String hash = "";
        try {
            MessageDigest digester = MessageDigest.getInstance("SHA-256");
            byte[] bytes = digester.digest(s.getBytes(Charset.forName("UTF-8")));
            hash = new String(Hex.encodeHex(bytes)).toUpperCase();
        } catch (Exception e) {
            BBLogger.e("hash", e);
        }
        // The plain values follow the digest; for example credits 120, elo 1000, name "Bob",
        // lastBonus 5 and not ad-free give "<10 hex>_c120_e1000_Bob_5_false". That is why the
        // hashOld and hashNew entries logged by loadPreferences show which value differs.
        return hash.substring(0, 10) + "_c" + credits + "_e" + elo + "_" + userName + "_" + lastBonus + "_" + isAdFree;
    }

    public boolean isTransparentChat() {
        return isTransparentChat;
    }

    public void setTransparentChat(boolean transparentChat) {
        isTransparentChat = transparentChat;
        savePreferences();
    }

    public boolean isGDPR() {
        return isGDPR;
    }

    public void setGDPR(boolean GDPR) {
        isGDPR = GDPR;
        savePreferences();
    }

    /**
     * Replaces the whole profile, including userId, name, avatar and country, with reset defaults
     * and writes them at once.
     */
    public void resetData(){
        initData(true);
        savePreferences();

    }

    public int getDebugNotch() {
        return debugNotch;
    }

    public void setDebugNotch(int debugNotch) {
        this.debugNotch = debugNotch;
        savePreferences();
    }

    public float getDebugZoom() {
        return debugZoom;
    }

    public void setDebugZoom(float debugZoom) {
        this.debugZoom = debugZoom;
        savePreferences();
    }

    public boolean isLockSupport() {
        return isLockSupport;
    }

    public void setLockSupport(boolean lockSupport) {
        isLockSupport = lockSupport;
        savePreferences();
    }

    /**
     * Called at the start of every savePreferences, so the stored hash always follows the values
     * saved with it.
     */
    private void updateHash() {
        this.hash = getHash();
    }

    public JSONObject getHashMismatch() {
        return hashMismatch;
    }

    /**
     * Clears the mismatch recorded by loadPreferences so later reads of getHashMismatch return
     * null.
     */
    public void resetHashMismatch() {
        hashMismatch = null;
    }

    public String getAds() {
        return ads;
    }

    public int getNumEndGameDisconnect() {
        return numEndGameDisconnect;
    }

    public void setNumEndGameDisconnect(int numEndGameDisconnect) {
        this.numEndGameDisconnect = numEndGameDisconnect;
        savePreferences();
    }

    public int getWonTimeOut() {
        return wonTimeOut;
    }

    public void setWonTimeOut(int wonTimeOut) {
        this.wonTimeOut = wonTimeOut;
        savePreferences();
    }

    public int getPlayedGamesAll() {
        return playedGamesAll;
    }

    public void setPlayedGamesAll(int playedGamesAll) {
        this.playedGamesAll = playedGamesAll;
        savePreferences();
    }
}
