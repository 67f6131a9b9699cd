package com.galmemex.foxandgeese.util;

/**
 * One avatar part: its id, the layer it is drawn on (key0), its image and its price in credits.
 */
public class AvatarAsset {

    private String id;
    private int key0;
    private String path;
    private int price;

    public AvatarAsset(int key0, int index, int price) {
        this.key0 = key0;
        // For key0 2 and index 5 the id is "2_5" and the path is "png/avatar/2_5", which
        // BBAssetManager resolves to a .png file.
        this.id = key0 + "_" + index;
        this.path = "png/avatar/" + id;
        this.price = price;
    }

    public String getId() {
        return id;
    }

    public int getKey0() {
        return key0;
    }

    public String getPath() {
        return path;
    }

    public int getPrice() {
        return price;
    }
}
