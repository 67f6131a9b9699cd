// Stand-in for the InMobi mediation adapter of Google Mobile Ads (not served here): com.google.ads.mediation.inmobi.InMobiConsent.
package com.google.ads.mediation.inmobi;

import org.json.JSONObject;

/**
 * Takes the GDPR consent object that the InMobi adapter passes on with its ad requests.
 */
public class InMobiConsent {

    /**
     * Discards the consent, unlike the adapter.
     */
    public static void updateGDPRConsent(JSONObject consent) {
    }
}
