package com.galmemex.foxandgeese.ui;

import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.utils.ClickListener;
import com.badlogic.gdx.utils.Align;
import com.galmemex.foxandgeese.util.BBAssetManager;
import com.galmemex.foxandgeese.util.GameManager;

import java.util.LinkedList;

/**
 * Dialog opened by the offline button: play the computer or another person on this device. The
 * choice is stored in preferences; okay starts a game against a person at once, while the
 * computer first asks for the team and then for the AI strength.
 */
public class ChooseOpponentBox extends Box {

    /**
     * Stored in preferences as the opponent key. A stored value other than these two checks no
     * button, and okay then opens the team box.
     */
    public static final int COMPUTER = 0;
    public static final int HUMAN = 1;

    private final LinkedList<BBButton> buttons = new LinkedList<>();
    private final ChooseTeamBox chooseTeamBox = new ChooseTeamBox();

    public ChooseOpponentBox() {
        super(Box.CHOOSE_OPPONENT);

        initBoxImage(BBAssetManager.BOX_BG, BBAssetManager.BOX_WIDTH_L, 1050);
        setActorPosition(layoutLabelWidth(addLabel(BBAssetManager.FONT_M,
                GameManager.getI().getTranslator().getText("chooseOpponent")), getWidth() - 100),
                getWidthH(), getHeight() - BBAssetManager.BOX_TOP_PAD, Align.top);

        // Keys double as list indices, so COMPUTER is added before HUMAN.
        addOption(COMPUTER, "computerName");
        addOption(HUMAN, "humanName");
        // Restores the stored choice and writes it straight back to preferences.
        updateButton(GameManager.getI().getPref().getOpponentKey());

        addOkay(true);
        addBbActorListener(new BBActorListener() {
            @Override
            public void onYes() {
                // Reads preferences rather than the buttons. The key stored in an earlier session
                // decides even when nothing was tapped.
                if (GameManager.getI().getPref().getOpponentKey() == HUMAN) {
                    GameManager.getI().getHomeScreen().startOfflineGame();
                } else {
                    openTeamBox();
                }
            }
        });

        addBackgroundFadeOutAndDimmer();
    }

    private void addOption(final int key, String textKey) {
        BBButton button = addTextButton(BBAssetManager.FONT_M, BBAssetManager.BUTTON_SELECT,
                GameManager.getI().getTranslator().getText(textKey));
        setSize(button, 600, BBAssetManager.BOX_HEIGHT_M);
        // HUMAN sits at y 580 above COMPUTER at 360.
        setActorPosition(button, getWidthH(), key * 220 + 360, Align.bottom);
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
            // The list index is compared with the key, so the add order above must match the key
            // values.
            buttons.get(i).setChecked(i == key);
        }
        GameManager.getI().getPref().setOpponentKey(key);
    }

    /**
     * The team box is put next to this box, in the same parent, the first time it is needed.
     */
    private void openTeamBox() {
        if (chooseTeamBox.getParent() != getParent()) {
            getParent().addActor(chooseTeamBox);
            setToCenter(chooseTeamBox, getParent());
        }
        chooseTeamBox.fadeIn();
    }
}
