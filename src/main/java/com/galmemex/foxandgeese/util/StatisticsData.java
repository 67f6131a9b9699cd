/*
 * Holds one player's statistics and converts them to and from JSON. The JSONObject constructor
 * reads tieGames and friendStatus with fallbacks, then reads twelve more keys in one try block, so
 * the first missing key stops parsing: fields read before it keep their new values, later ones
 * keep their defaults, and parseError is set. toJson and toJsonStringNoAvatar write the same keys
 * except avatar, and neither writes friendStatus, hsScore or hsRank, which only setters change.
 */
package com.galmemex.foxandgeese.util;

import java.util.LinkedList;

import org.json.JSONObject;

public class StatisticsData {

    /**
     * Codes stored in friendStatus; it starts at FRIEND_NO, and the JSON constructor keeps that
     * value when the key is absent.
     */
    public static final int FRIEND_NO = 0;
    public static final int FRIEND_YES = 1;
    public static final int FRIEND_PENDING_RECEIVE = 2;
    public static final int FRIEND_PENDING_SEND = 3;

    private String name = "UNKNOWN";
    private int rank = 0;
    /**
     * The defaults here stay in place for any key the JSON constructor does not reach; elo starts
     * at 1001, not 0.
     */
    private int elo = 1001;
    private int maxElo = 0;
    private int minElo = 0;
    private int credits = 0;
    private int playedGames = 0;
    private int wonGames = 0;
    private int tieGames = 0;
    private int rankCredit = 0;
    private String userId = "";
    private String country = "wd";
    /**
     * A null avatar makes getAvatar return null instead of converting a string.
     */
    private String avatar = null;
    private int friendStatus = FRIEND_NO;
    private int hsScore = 0;
    private int hsRank = 0;

    /**
     * Set only by the JSON constructor when a required key is missing or unreadable; callers check
     * it through isParseError.
     */
    private boolean parseError = false;

    public StatisticsData() {

    }

    /**
     * Parses the string with JSONUtil.getJSON, then applies the same rules as the JSONObject
     * constructor.
     */
    public StatisticsData(String jsonString) {
        this(JSONUtil.getJSON(jsonString));
    }

    public StatisticsData(JSONObject json) {

        // optInt never throws, so a missing tieGames or friendStatus neither stops parsing nor
        // sets parseError.
        tieGames = json.optInt("tieGames", 0);
        friendStatus = json.optInt("friendStatus", friendStatus);

        // Example: JSON lacking "elo" sets name, rank and rankCredit, leaves elo at 1001 and the
        // later fields at their defaults, and sets parseError.
        try {
            name = json.getString("name");
            rank = json.getInt("rank");
            rankCredit = json.getInt("rankCredit");
            elo = json.getInt("elo");
            maxElo = json.getInt("maxElo");
            minElo = json.getInt("minElo");
            credits = json.getInt("credits");
            playedGames = json.getInt("playedGames");
            wonGames = json.getInt("wonGames");
            userId = json.getString("userId");
            country = json.getString("country");
            avatar = json.getString("avatar");
        } catch (Exception e) {
            BBLogger.e("parse error" + json, e);
            parseError = true;
        }
    }

    /**
     * Because avatar is omitted here and the JSON constructor reads it last, parsing this output
     * restores every other field but still sets parseError.
     */
    public String toJsonStringNoAvatar() {
        JSONObject temp = new JSONObject();

        JSONUtil.put(temp, "name", name);
        JSONUtil.put(temp, "rank", rank);
        JSONUtil.put(temp, "rankCredit", rankCredit);
        JSONUtil.put(temp, "elo", elo);
        JSONUtil.put(temp, "maxElo", maxElo);
        JSONUtil.put(temp, "minElo", minElo);
        JSONUtil.put(temp, "credits", credits);
        JSONUtil.put(temp, "playedGames", playedGames);
        JSONUtil.put(temp, "wonGames", wonGames);
        JSONUtil.put(temp, "userId", userId);
        JSONUtil.put(temp, "country", country);
        JSONUtil.put(temp, "tieGames", tieGames);

        return temp.toString();
    }

    public String toJsonString() {
        return toJson().toString();
    }

    /**
     * Same keys as toJsonStringNoAvatar plus avatar; toJsonString returns this object as a string.
     */
    public JSONObject toJson() {
        JSONObject temp = new JSONObject();

        JSONUtil.put(temp, "name", name);
        JSONUtil.put(temp, "rank", rank);
        JSONUtil.put(temp, "rankCredit", rankCredit);
        JSONUtil.put(temp, "elo", elo);
        JSONUtil.put(temp, "maxElo", maxElo);
        JSONUtil.put(temp, "minElo", minElo);
        JSONUtil.put(temp, "credits", credits);
        JSONUtil.put(temp, "playedGames", playedGames);
        JSONUtil.put(temp, "wonGames", wonGames);
        JSONUtil.put(temp, "userId", userId);
        JSONUtil.put(temp, "country", country);
        JSONUtil.put(temp, "avatar", avatar);
        JSONUtil.put(temp, "tieGames", tieGames);

        return temp;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public int getRank() {
        return rank;
    }

    public void setRank(int rank) {
        this.rank = rank;
    }

    public int getElo() {
        return elo;
    }

    public void setElo(int elo) {
        this.elo = elo;
    }

    public int getCredits() {
        return credits;
    }

    public void setCredits(int credits) {
        this.credits = credits;
    }

    public int getPlayedGames() {
        return playedGames;
    }

    public void setPlayedGames(int playedGames) {
        this.playedGames = playedGames;
    }

    public int getWonGames() {
        return wonGames;
    }

    public void setWonGames(int wonGames) {
        this.wonGames = wonGames;
    }

    public int getMaxElo() {
        return maxElo;
    }

    public void setMaxElo(int maxElo) {
        this.maxElo = maxElo;
    }

    public int getMinElo() {
        return minElo;
    }

    public void setMinElo(int minElo) {
        this.minElo = minElo;
    }

    public int getRankCredit() {
        return rankCredit;
    }

    public void setRankCredit(int rankCredit) {
        this.rankCredit = rankCredit;
    }

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public String getCountry() {
        return country;
    }

    public void setCountry(String country) {
        this.country = country;
    }

    public void setTieGames(int tieGames) {
        this.tieGames = tieGames;
    }

    public int getTieGames() {
        return tieGames;
    }

    public LinkedList<AvatarAsset> getAvatar() {
        // The stored avatar string is converted through GameManager.avatarStringToList on every
        // call; a null string skips the conversion.
        if (avatar == null) return null;
        return GameManager.getI().avatarStringToList(avatar);
    }

    public void setAvatar(String avatar) {
        this.avatar = avatar;
    }

    public boolean isParseError() {
        return parseError;
    }

    public int getFriendStatus() {
        return friendStatus;
    }

    public void setFriendStatus(int friendStatus) {
        this.friendStatus = friendStatus;
    }

    public void setHsScore(int hsScore) {
        this.hsScore = hsScore;
    }

    public void setHsRank(int hsRank) {
        this.hsRank = hsRank;
    }

    public int getHsScore() {
        return hsScore;
    }

    public int getHsRank() {
        return hsRank;
    }
}
