/*
 * Draws a player avatar as stacked image layers with a country flag overlapping its corner. At
 * construction one image is created per avatar layer, using the first asset of each layer list as
 * a placeholder to size and place it, and stored by layer key. update then swaps the drawables of
 * those existing images and shows only the layers present in the given asset list, so layout is
 * fixed once and later updates only change textures and visibility. The flag is shown only when a
 * country is known and flags are enabled.
 */
package com.galmemex.foxandgeese.ui;

import com.badlogic.gdx.scenes.scene2d.Touchable;
import com.badlogic.gdx.scenes.scene2d.ui.Image;
import com.badlogic.gdx.utils.Align;
import com.galmemex.foxandgeese.util.AvatarAsset;
import com.galmemex.foxandgeese.util.AvatarListComparator;
import com.galmemex.foxandgeese.util.BBLogger;
import com.galmemex.foxandgeese.util.GameManager;
import com.galmemex.foxandgeese.util.StatisticsData;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;

public class Avatar extends BBActor {

    // Layers
    private HashMap<Integer, Image> layers;
    // Flags
    private Image flag;
    /**
     * Only takes effect on the next update call; setFlag does not change the flag's visibility
     * itself.
     */
    private boolean isFlag = true;
    public static int FLAG_DEFAULT;
    // Data
    private LinkedList<AvatarAsset> avatarAssets;
    private String country;
    private float scaleFactor;

    public Avatar(float scaleFactor) {
        this(scaleFactor, 0.7f);
    }

    public Avatar(float scaleFactor, float flagFactor) {
        this.scaleFactor = scaleFactor;
        // Base size is 200 by 244 units, multiplied by scaleFactor; layer offsets below are scaled
        // by the same factor.
        setSize(200*scaleFactor, 244*scaleFactor);
        layers = new HashMap<>();
        flag = addCountryImage();
        // Scales the flag so its width equals the avatar width times flagFactor, for example 200
        // wide with 0.7 gives a 140-wide flag.
        float s = getWidth()/flag.getWidth() * flagFactor;
        flag.setSize(flag.getWidth()*s, flag.getHeight()*s);
        // Places the flag so 40 percent of its width sticks out past the right edge and 17 percent
        // of its height below the bottom.
        flag.setPosition(getWidth()-flag.getWidth()*0.4f, -flag.getHeight()*0.17f, Align.bottomLeft);
        flag.setTouchable(Touchable.disabled);
        addLayer();
        update(GameManager.getI().getNeutralAvatar(), null);
        // The flag was added before the layers, so it must be raised to draw above them.
        flag.toFront();
        enableSpinner();
    }

    public void setMe() {
        update(GameManager.getI().getPref().getStatisticsData());
    }

    public void setNeutral() {
        update(GameManager.getI().getNeutralAvatar(), null);
    }

    public void setFlag(boolean isFlag) {
        this.isFlag = isFlag;
    }

    /**
     * Multiplies the current size, so repeated calls compound.
     */
    public void setFlagScale(float s) {
        flag.setSize(flag.getWidth()*s, flag.getHeight()*s);
    }

    public void setFlagSeperate() {
        // Moves the flag to the right of the avatar at 1.6 times its width, with its bottom edge
        // at mid-height.
        flag.setPosition(getWidth()*1.6f, getHeightH() + flag.getHeight()/2, Align.center);
    }

    /**
     * Layer keys 0, 1, 2 and 6 are anchored at the bottom centre, with small size tweaks for 1 and
     * 6; keys 3, 4, 5, 7 and 8 hang from the top at scaled offsets; any other key keeps its
     * default position.
     */
    private void addLayer() {

        for (LinkedList<AvatarAsset> list: GameManager.getI().getAllAvatarLists(AvatarListComparator.LAYER)) {
            AvatarAsset asset = list.get(0);
            Image image = addImage(asset.getPath());
            image.setSize(image.getWidth()*scaleFactor, image.getHeight()*scaleFactor);
            // Layers
            if (asset.getKey0() == 0
                    || asset.getKey0() == 1
                    || asset.getKey0() == 2
                    || asset.getKey0() == 6) {
                // Anchor
                if (asset.getKey0() == 1) {
                    image.setSize(image.getWidth()*1.02f, image.getHeight()*1.01f);
                }
                if (asset.getKey0() == 6) {
                    image.setSize(image.getWidth()*0.96f, image.getHeight()*1.0f);
                }
                image.setPosition(getWidthH(), 0, Align.bottom);
                if (asset.getKey0() == 6) {
                    image.moveBy(1, 0);
                }
            } else if (asset.getKey0() == 3) {
                image.setPosition(getWidthH(), getHeight()-(scaleFactor*57), Align.top);
            } else if (asset.getKey0() == 4) {
                image.setPosition(getWidthH(), getHeight()-(scaleFactor*100), Align.top);
            } else if (asset.getKey0() == 5) {
                image.setPosition(getWidthH(), getHeight()-(scaleFactor*43), Align.top);
            } else if (asset.getKey0() == 7) {
                image.setPosition(getWidthH(), getHeight()-(scaleFactor*37), Align.top);
            } else if (asset.getKey0() == 8) {
                image.setPosition(getWidthH(), getHeight()-(scaleFactor*51), Align.top);
            }
            // A second list with the same key would replace the map entry, leaving the earlier
            // image on the actor but unreachable by update.
            layers.put(asset.getKey0(), image);
        }
    }

    public Image getFlag() {
        return flag;
    }

    public void update(StatisticsData data) {
        update(data.getAvatar(), data.getCountry());
    }

    /**
     * Fields are assigned first, so they hold the new values even if an exception is caught part
     * way; errors are logged and not rethrown.
     */
    public void update(LinkedList<AvatarAsset> avatarAssets, String country) {
        try {
            this.avatarAssets = avatarAssets;
            this.country = country;

            if (country != null && isFlag) {
                flag.setVisible(true);
                GameManager.getI().getAssetManager().updateNation(flag, country);
            } else {
                flag.setVisible(false);
            }

            // A null list leaves the layers as they were; only the flag is updated.
            if (avatarAssets != null) {
                // Reset
                for (Map.Entry<Integer, Image> entry: layers.entrySet()) {
                    entry.getValue().setVisible(false);
                }

                for (AvatarAsset asset: avatarAssets) {
                    // Null assets and assets whose key has no layer image are skipped, so their
                    // layer stays hidden after the reset.
                    if (asset != null && layers.get(asset.getKey0()) != null) {
                        layers.get(asset.getKey0()).setDrawable(GameManager.getI().getAssetManager().getDrawable(asset.getPath()));
                        layers.get(asset.getKey0()).setVisible(true);
                    }
                }
            }
        } catch (Exception e) {
            BBLogger.e("update avatar error", e);
        }
    }

    public LinkedList<AvatarAsset> getAvatarAssets() {
        return avatarAssets;
    }

    public String getCountry() {
        return country;
    }
}
