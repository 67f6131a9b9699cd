// Stand-in for the Helpshift SDK 7.x (not served here): com.helpshift.support.Metadata.
package com.helpshift.support;

import java.util.Map;

/**
 * Custom data and tags attached to the support session.
 */
public class Metadata {

    private final Map<String, Object> data;

    /**
     * Drops tags, unlike Helpshift.
     */
    public Metadata(Map<String, Object> data, String[] tags) {
        this.data = data;
    }

    public Map<String, Object> getData() {
        return data;
    }
}
