/*
 * Three option buttons are built with their keys kept in a parallel list, so a selection is
 * matched by key rather than by button position. The stored key is restored when the box is built,
 * and each click rechecks the buttons and writes the key back to preferences at once. Okay needs
 * no further bookkeeping and only hands over to the strength box.
 */
package com.galmemex.foxandgeese.ui;

import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.utils.ClickListener;
import com.badlogic.gdx.utils.Align;
import com.galmemex.foxandgeese.core.GameLogic;
import com.galmemex.foxandgeese.util.BBAssetManager;
import com.galmemex.foxandgeese.util.GameManager;

import java.util.LinkedList;

/**
 * Dialog for the side to play against the computer: fox, geese or random. The choice is stored
 * as the offline team key; FOX and GEESE equal GameLogic's team keys. Okay opens the AI
 * strength box.
 */
public class ChooseTeamBox extends Box {

    public static final int RANDOM = 0;
    public static final int FOX = GameLogic.FOX;
    private static final int GEESE = GameLogic.GEESE;

    /**
     * Entry i belongs to buttons entry i; addOption appends to both lists together, so their
     * indices stay aligned.
     */
    private final LinkedList<Integer> keys = new LinkedList<>();
    private final LinkedList<BBButton> buttons = new LinkedList<>();

    public ChooseTeamBox() {
        super(Box.CHOOSE_OPPONENT);

        initBoxImage(BBAssetManager.BOX_BG, BBAssetManager.BOX_WIDTH_L, 1270);
        setActorPosition(layoutLabelWidth(addLabel(BBAssetManager.FONT_M,
                GameManager.getI().getTranslator().getText("chooseTeam")), getWidth() - 100),
                getWidthH(), getHeight() - BBAssetManager.BOX_TOP_PAD, Align.top);

        // Top to bottom: fox, geese, random.
        addOption(FOX, "teamFox", 800);
        addOption(GEESE, "teamGeese", 580);
        addOption(RANDOM, "teamRandom", 360);
        // If the stored key matches no option, no button is checked, but the key is still written
        // back unchanged.
        updateButton(GameManager.getI().getPref().getOfflineTeamKey());

        addOkay(true);
        addBbActorListener(new BBActorListener() {
            @Override
            public void onYes() {
                GameManager.getI().getHomeScreen().getAiStrengthBox().fadeIn();
            }
        });

        addBackgroundFadeOutAndDimmer();
    }

    private void addOption(final int key, String textKey, float y) {
        BBButton button = addTextButton(BBAssetManager.FONT_M, BBAssetManager.BUTTON_SELECT,
                GameManager.getI().getTranslator().getText(textKey));
        setSize(button, 600, BBAssetManager.BOX_HEIGHT_M);
        // y is the button's bottom edge: 800, 580 and 360 leave 220 between the bottoms of
        // neighbouring buttons.
        setActorPosition(button, getWidthH(), y, Align.bottom);
        keys.add(key);
        buttons.add(button);
        button.addListener(new ClickListener() {
            @Override
            public void clicked(InputEvent event, float x, float y) {
                updateButton(key);
            }
        });
    }

    private void updateButton(int key) {
        for (int i = 0; i < buttons.size(); i++) {
            // The Integer from keys is unboxed here, so the comparison is by value.
            buttons.get(i).setChecked(keys.get(i) == key);
        }
        // The choice is saved on every click, so closing the box without okay still keeps it.
        GameManager.getI().getPref().setOfflineTeamKey(key);
    }
}
