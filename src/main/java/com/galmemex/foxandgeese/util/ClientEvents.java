/*
 * Constant names of client events for OnlineServerNew.sendEvent; each value is spelled the same as
 * its field, and the class holds only these eight strings.
 */
package com.galmemex.foxandgeese.util;

/**
 * Names of the client events sent to the server with OnlineServerNew.sendEvent.
 */
public class ClientEvents {

    public static final String bonus = "bonus";
    public static final String hash_mismatch = "hash_mismatch";
    public static final String iap_buy = "iap_buy";
    public static final String iap_fraud = "iap_fraud";
    public static final String match = "match";
    public static final String special_buy = "special_buy";
    public static final String special_click = "special_click";
    public static final String special_show = "special_show";
}
