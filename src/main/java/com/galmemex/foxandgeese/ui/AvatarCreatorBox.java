package com.galmemex.foxandgeese.ui;

import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.Touchable;
import com.badlogic.gdx.scenes.scene2d.utils.ClickListener;
import com.badlogic.gdx.utils.Align;
import com.galmemex.foxandgeese.util.AvatarAsset;
import com.galmemex.foxandgeese.util.AvatarListComparator;
import com.galmemex.foxandgeese.util.BBAssetManager;
import com.galmemex.foxandgeese.util.GameManager;

import java.util.Arrays;
import java.util.LinkedList;

/**
 * Avatar editor: a preview and, per avatar layer, arrows that step through that layer's parts
 * (optional layers such as the hat also offer none). Parts that cost credits and are not owned
 * add up to the total price. Okay keeps a free outfit at once and asks before buying one that
 * costs; a tap next to the box drops the changes.
 */
public class AvatarCreatorBox extends Box {

    private static final float ROW_HEIGHT = 130;

    /**
     * Each layer must hold at least one part, since its first is used below. Declared before
     * selection, which is sized from it at field initialisation.
     */
    private final LinkedList<LinkedList<AvatarAsset>> layers = GameManager.getI().getAllAvatarLists(AvatarListComparator.LAYER);
    private final LinkedList<Boolean> optional = new LinkedList<>();
    // Index of the chosen part per layer; -1 is none, only on optional layers.
    private final int[] selection = new int[layers.size()];
    private final LinkedList<BBLabel> rowLabels = new LinkedList<>();
    private final Avatar preview;
    private final BBLabel price;

    public AvatarCreatorBox() {
        super(Box.SETTINGS);

        initBoxImage(BBAssetManager.BOX_BG, BBAssetManager.BOX_WIDTH_L, 1900);
        setActorPosition(layoutLabelWidth(addLabel(BBAssetManager.FONT_M,
                GameManager.getI().getTranslator().getText("settingsAvatar")), getWidth() - 100),
                getWidthH(), getHeight() - BBAssetManager.BOX_TOP_PAD, Align.top);

        preview = addBBActor(new Avatar(2.0f));
        preview.setFlag(false);
        preview.setTouchable(Touchable.disabled);
        preview.setPosition(getWidthH(), getHeight() - 250, Align.top);

        LinkedList<AvatarAsset> neutral = GameManager.getI().getNeutralAvatar();
        for (int i = 0; i < layers.size(); i++) {
            // A layer the neutral avatar leaves out may be left empty.
            optional.add(indexOf(neutral, layers.get(i).getFirst()) < 0);
            // Rows step down ROW_HEIGHT apart: layer 0 at 1080, layer 3 at 690.
            addRow(i, 1080 - i * ROW_HEIGHT);
        }

        price = setSize(addLabel(BBAssetManager.FONT_M, ""), getWidth() - 100, 110);
        price.setAlignment(Align.center);
        price.setColor(GameManager.getI().getGreen());
        price.setPosition(getWidthH(), 250, Align.bottom);

        addOkay(true);
        addBbActorListener(new BBActorListener() {
            @Override
            public void onYes() {
                int totalPrice = getTotalPrice();
                // A free outfit is stored at once; one that costs goes to the buy box with the
                // formatted price.
                if (totalPrice == 0) {
                    buyOutfit();
                } else {
                    GameManager.getI().getHomeScreen().getBuyAvatarBox().fadeInMessage(
                            GameManager.getI().getTranslator().getText("settingsAvatar"),
                            GameManager.getI().getTranslator().getText("buyAvatarBody", GameManager.getI().getFormatedNumber(totalPrice)));
                }
            }
        });

        addBackgroundFadeOutAndDimmer();
        // Runs after the rows and price label exist, since update() writes to them.
        loadAvatar();
    }

    /**
     * Every time the box opens it starts from the avatar the user wears.
     */
    @Override
    public void fadeIn() {
        super.fadeIn();
        loadAvatar();
    }

    /**
     * Credits of the chosen parts the user does not own yet.
     */
    public int getTotalPrice() {
        int total = 0;
        for (AvatarAsset asset : getOutfit()) {
            if (!isOwned(asset)) {
                total += asset.getPrice();
            }
        }
        return total;
    }

    /**
     * Pays the total price, adds the paid parts to the bought ones and stores the outfit as the
     * user's avatar.
     */
    public void buyOutfit() {
        // Read before the bought list and avatar are stored: afterwards every chosen part counts
        // as owned and the price would be 0.
        int totalPrice = getTotalPrice();
        LinkedList<AvatarAsset> outfit = getOutfit();
        String bought = GameManager.getI().getPref().getBoughtAssets();
        for (AvatarAsset asset : outfit) {
            if (!isOwned(asset)) {
                // Bought ids are kept comma-separated, the form isOwned splits; only parts not yet
                // owned are appended.
                bought += (bought.isEmpty() ? "" : ",") + asset.getId();
            }
        }
        if (totalPrice > 0) {
            GameManager.getI().getPref().setCredits(GameManager.getI().getPref().getCredits() - totalPrice, "buy_avatar");
        }
        GameManager.getI().getPref().setBoughtAssets(bought);
        GameManager.getI().getPref().setAvatar(GameManager.getI().avatarToJson(outfit).toString());
        GameManager.getI().getHomeScreen().updateUserInfo();
        GameManager.getI().getOnlineServerNew().updateUserData();
    }

    private void addRow(final int layer, float y) {
        BBButton previous = setSize(addTextButton(BBAssetManager.FONT_M, BBAssetManager.BUTTON_BLUE, "<"), 150, 110);
        setActorPosition(previous, getWidthH() - 250, y, Align.right);
        BBButton next = setSize(addTextButton(BBAssetManager.FONT_M, BBAssetManager.BUTTON_BLUE, ">"), 150, 110);
        setActorPosition(next, getWidthH() + 250, y, Align.left);
        BBLabel label = setSize(addLabel(BBAssetManager.FONT_XM, ""), 460, 110);
        label.setAlignment(Align.center);
        label.setPosition(getWidthH(), y, Align.center);
        label.setTouchable(Touchable.disabled);
        rowLabels.add(label);

        previous.addListener(new ClickListener() {
            @Override
            public void clicked(InputEvent event, float x, float y) {
                step(layer, -1);
            }
        });
        next.addListener(new ClickListener() {
            @Override
            public void clicked(InputEvent event, float x, float y) {
                step(layer, 1);
            }
        });
    }

    /**
     * Moves to the previous or next part of a layer, wrapping around; on optional layers "none"
     * sits before the first part.
     */
    private void step(int layer, int direction) {
        int first = optional.get(layer) ? -1 : 0;
        int count = layers.get(layer).size() - first;
        // Adding count keeps the left side of % non-negative. E.g. an optional layer of 5 parts
        // has count 6: stepping back from none (-1) gives 4, stepping forward from 4 gives none.
        selection[layer] = first + (selection[layer] - first + direction + count) % count;
        update();
    }

    private void loadAvatar() {
        // Start from none on optional layers and from the first part on required ones, so a stored
        // avatar missing a layer still shows a valid choice.
        Arrays.fill(selection, -1);
        for (int i = 0; i < layers.size(); i++) {
            if (!optional.get(i)) {
                selection[i] = 0;
            }
        }
        for (AvatarAsset asset : GameManager.getI().getPref().getAvatar()) {
            for (int i = 0; i < layers.size(); i++) {
                // When the stored avatar has more than one part for a layer, the later one wins.
                if (indexOf(layers.get(i), asset) >= 0) {
                    selection[i] = indexOf(layers.get(i), asset);
                }
            }
        }
        update();
    }

    private void update() {
        for (int i = 0; i < layers.size(); i++) {
            String text = "-";
            if (selection[i] >= 0) {
                AvatarAsset asset = layers.get(i).get(selection[i]);
                text = (selection[i] + 1) + "/" + layers.get(i).size();
                if (!isOwned(asset)) {
                    text += "  " + asset.getPrice() + "\u00bd";
                }
            }
            rowLabels.get(i).setText(text);
        }
        preview.update(getOutfit(), null);
        int totalPrice = getTotalPrice();
        // An empty text hides the total when nothing has to be bought.
        price.setText(totalPrice > 0 ? GameManager.getI().getFormatedNumber(totalPrice) + "\u00bd" : "");
    }

    private LinkedList<AvatarAsset> getOutfit() {
        LinkedList<AvatarAsset> outfit = new LinkedList<>();
        for (int i = 0; i < layers.size(); i++) {
            if (selection[i] >= 0) {
                outfit.add(layers.get(i).get(selection[i]));
            }
        }
        return outfit;
    }

    /**
     * Free parts and parts of the avatar the user wears count as owned.
     */
    private boolean isOwned(AvatarAsset asset) {
        // Ids are compared as whole strings, so an id that is a prefix of another does not match
        // it.
        return asset.getPrice() == 0
                || Arrays.asList(GameManager.getI().getPref().getBoughtAssets().split(",")).contains(asset.getId())
                || indexOf(GameManager.getI().getPref().getAvatar(), asset) >= 0;
    }

    /**
     * Position of the part with the same id, or -1.
     */
    private static int indexOf(LinkedList<AvatarAsset> list, AvatarAsset asset) {
        for (int i = 0; i < list.size(); i++) {
            // Matched by id rather than by reference.
            if (list.get(i).getId().equals(asset.getId())) {
                return i;
            }
        }
        return -1;
    }
}
