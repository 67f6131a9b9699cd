// Stand-in for the InMobi mediation adapter of Google Mobile Ads (not served here): com.google.ads.mediation.inmobi.InMobiConsent.
package com.google.ads.mediation.inmobi;

import org.json.JSONObject;

/**
 * Holds the GDPR consent object that the InMobi adapter passes on with its ad requests.
 */
public class InMobiConsent {

    private static JSONObject consentObj;

    public static void updateGDPRConsent(JSONObject consent) {
        consentObj = consent;
    }

    public static JSONObject getConsentObj() {
        return consentObj;
    }
}
