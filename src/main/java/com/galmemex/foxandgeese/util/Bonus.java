package com.galmemex.foxandgeese.util;

import org.json.JSONObject;

/**
 * Credits handed to the user in the bonus box: the daily bonus, or one sent by the server or a
 * push notification.
 */
public class Bonus {

    public static final int DAILY = 0;
    public static final int PUSH = 1;

    private int key;
    private int credits;
    private String title;
    private String body;

    /**
     * From a notification payload: "bonusKey" (default PUSH), "credits", and optional "title" and
     * "body" texts.
     */
    public Bonus(JSONObject json) {
        // Missing or non-numeric keys fall back to PUSH and 0 credits.
        this(json.optInt("bonusKey", PUSH), json.optInt("credits", 0));
        // Without "title" or "body" the defaults set by the other constructor stay.
        title = json.optString("title", title);
        body = json.optString("body", body);
    }

    public Bonus(int key, int credits) {
        this.key = key;
        this.credits = credits;
        title = GameManager.getI().getTranslator().getText("creditChange");
        // For example, 50 credits gives "+50" followed by the suffix character.
        body = "+" + credits + "\u00bd";
    }

    public int getKey() {
        return key;
    }

    public int getCredits() {
        return credits;
    }

    public String getTitle() {
        return title;
    }

    public String getBody() {
        return body;
    }
}
