/*
 * Builds the dialog for choosing the computer opponent's strength, with one button per level
 * (easy, medium and hard) stacked vertically, each showing a win-bonus label. The labels are kept
 * in the same order as the levels, so a label's index doubles as the level key when reading the
 * bonus list. A repeating action refreshes those labels and the no-internet icon from the online
 * server's connectivity. Clicking a level stores its key in the preferences and starts an offline
 * game from the home screen.
 */
package com.galmemex.foxandgeese.ui;

import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.Touchable;
import com.badlogic.gdx.scenes.scene2d.ui.Image;
import com.badlogic.gdx.scenes.scene2d.utils.ClickListener;
import com.badlogic.gdx.utils.Align;
import com.galmemex.foxandgeese.actions.RepeatAction;
import com.galmemex.foxandgeese.util.BBAssetManager;
import com.galmemex.foxandgeese.util.GameManager;

import java.util.LinkedList;

/**
 * Level keys are the values 0 to 2; addStrength uses them as image suffix, list index and vertical
 * slot.
 */
public class AIStrengthBox extends Box {

    public static int AI_EASY = 0;
    public static int AI_MEDIUM = 1;
    public static int AI_HARD = 2;
    /**
     * Mirrors the last connectivity check in updateBonuses, so other code can see whether the
     * current choice earns a bonus.
     */
    public static boolean hasBonus = true;
    private BBLabel winBonus;
    private float maxWidth = 0;
    private LinkedList<BBLabel> bonuses = new LinkedList<>();
    private LinkedList<BBButton> buttons = new LinkedList<>();
    private Image noWifi;

    public AIStrengthBox() {
        super(Box.CHOOSE_AI_STRENGTH);
        // BG
        initBoxImage(BBAssetManager.BOX_BG, BBAssetManager.BOX_WIDTH_L, 1600);
        // BG - Text
        setActorPosition(layoutLabelWidth(addLabel(
                BBAssetManager.FONT_M, GameManager.getI().getTranslator().getText("chooseAi")), getWidth() - 80), getWidthH(), getHeight() - BBAssetManager.BOX_TOP_PAD, Align.top);
        // Strength buttons
        addStrength(AI_EASY);
        // The order of these calls fixes the order of the bonus labels, which updateBonuses
        // matches against the win-bonus list by index.
        addStrength(AI_MEDIUM);
        addStrength(AI_HARD);
        // Bonus intensives
        noWifi = setActorPosition(addImage("png/ui/no_wifi"),
                getWidthH(), 50, Align.bottom);
        // Re-checks connectivity on a repeating schedule, so the labels and icon follow the
        // connection changing while the box is open.
        addAction(new RepeatAction(4) {
            @Override
            public void run() {
                updateBonuses();
            }
        });
        // Runs once immediately so the labels are filled before the first repeat fires.
        updateBonuses();
        // Background sets start pos
        addBackgroundFadeOutAndDimmer();
    }

    /**
     * Each label i shows the win bonus at index i when online; offline every label shows zero and
     * the no-wifi image is shown instead.
     */
    private void updateBonuses() {
        noWifi.setVisible(!GameManager.getI().getOnlineServerNew().hasInternet());
        for (int i = 0; i < bonuses.size(); i++) {
            BBLabel label = bonuses.get(i);
            if (GameManager.getI().getOnlineServerNew().hasInternet()) {
                label.setText("+" + GameManager.getI().getWinBonus().get(i) + "\u00bd");
            } else {
                label.setText("+ 0 \u00bd");
            }
        }
        hasBonus = GameManager.getI().getOnlineServerNew().hasInternet();
    }

    /**
     * Builds one 700 by 320 level panel: an invisible full-size button, the level image and a
     * bonus label that is registered in the bonuses list.
     */
    private BBButton addStrength(int key) {
        BBActor actor = setSize(addBBActor(new BBActor()), 700, 320);
        BBButton button = setSize(actor.addButton(BBAssetManager.BUTTON_NONE), actor.getWidth(), actor.getHeight());
        float x = getWidthH();

        // Image and label are made untouchable so clicks fall through to the button underneath.
        setActorPosition(actor.addImage("png/ui/ai"+key), 20, 50, Align.bottomLeft).setTouchable(Touchable.disabled);

        BBLabel label = actor.addLabel(BBAssetManager.FONT_M, BBAssetManager.BOX_STAKE_BLUE, "");
        setActorPosition(setSize(label, 310, 140), actor.getWidth() - 20, 50, Align.bottomRight);
        label.moveBy(-20, 35);
        bonuses.add(label);

        button.addListener(new ClickListener() {
            public void clicked(InputEvent event, float x, float y) {
                GameManager.getI().getPref().setAiKey(key);
                GameManager.getI().getHomeScreen().startOfflineGame();
            }
        });
        label.setTouchable(Touchable.disabled);

        // Slots are 320 apart and higher keys sit lower: key 0 is centred at y 1050, key 1 at 730
        // and key 2 at 410.
        actor.setPosition(x, 410+(2-key)*320, Align.center);
        return button;
    }

}
