package com.galmemex.foxandgeese.util;

/**
 * One entry of the shop: the store product id (or a plain id for non-store entries), the credits
 * it gives, and whether the store sells it.
 */
public class IAPData {

    /**
     * Set only by the constructor, with no setters, so entries in the shared shop table do not
     * change.
     */
    private String id;
    private int value;
    private boolean isStore;

    public IAPData(String id, int value, boolean isStore) {
        this.id = id;
        this.value = value;
        this.isStore = isStore;
    }

    public String getId() {
        return id;
    }

    public int getValue() {
        return value;
    }

    public boolean isStore() {
        return isStore;
    }
}
