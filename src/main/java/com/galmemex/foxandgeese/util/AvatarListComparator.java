package com.galmemex.foxandgeese.util;

import java.util.Comparator;

/**
 * Orders avatar parts by a sort key; parts that compare equal form one list in
 * GameManager.getAllAvatarLists.
 */
public class AvatarListComparator implements Comparator<AvatarAsset> {

    public static final int LAYER = 0;

    private int key;

    public AvatarListComparator(int key) {
        this.key = key;
    }

    @Override
    public int compare(AvatarAsset a, AvatarAsset b) {
        // The order is by layer, ascending.
        if (key == LAYER) {
            return Integer.compare(a.getKey0(), b.getKey0());
        }
        // Any other key makes all parts equal, so together they form a single list.
        return 0;
    }
}
