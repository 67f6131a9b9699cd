package com.galmemex.foxandgeese.util;

/**
 * An ad image the server announced, stored locally: the link it opens, the local image file and
 * its name.
 */
public class OfflineAd {

    /**
     * Set only by the constructor and never changed afterwards.
     */
    private String url;
    private String filePath;
    private String name;

    public OfflineAd(String url, String filePath, String name) {
        this.url = url;
        this.filePath = filePath;
        this.name = name;
    }

    public String getUrl() {
        return url;
    }

    public String getFilePath() {
        return filePath;
    }

    public String getName() {
        return name;
    }
}
