/*
 * Dialog for choosing between the credit and the Elo high score list. Each button's index matches
 * its key, CREDIT (0) then ELO (1). Clicks go through updateButton, which sets the check states
 * and stores the key. OK opens the high score box, which can read the stored key.
 */
package com.galmemex.foxandgeese.ui;

import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.utils.ClickListener;
import com.badlogic.gdx.utils.Align;
import com.galmemex.foxandgeese.util.BBAssetManager;
import com.galmemex.foxandgeese.util.GameManager;

import java.util.LinkedList;

public class ChooseScoreList extends Box{

  /**
   * Keys double as indices into buttons and as vertical slot numbers.
   */
  public static int CREDIT = 0;
  public static int ELO = 1;

  private LinkedList<BBButton> buttons;

  public ChooseScoreList() {
    super(Box.CHOOSE_SCORE);

    buttons = new LinkedList<>();

    initBoxImage(BBAssetManager.BOX_BG, BBAssetManager.BOX_WIDTH_L, 1100);

    setActorPosition(layoutLabelWidth(addLabel(BBAssetManager.FONT_M,
        GameManager.getI().getTranslator().getText("chooseScoreTitle")),
        getWidth() - 100),
        getWidthH(), getHeight() - 170, Align.center);

    addScore(CREDIT);
    addScore(ELO);
    // Restores the last stored choice as the checked button.
    updateButton(buttons, GameManager.getI().getPref().getScoreOptionKey());

    addOkay(true);

    addBackgroundFadeOutAndDimmer();

    addBbActorListener(new BBActorListener() {
      @Override
      public void onYes() {
        // Opens the high score box whichever option is selected.
        GameManager.getI().getHomeScreen().getHighScoreBox().fadeIn();
      }
    });
  }

  private BBButton addScore(final int key){
    float x = getWidthH();
    // Slots are 220 apart from 360: credit at 360, Elo at 580.
    float y = key * 220 + 360;
    String text = key == ELO
            ? GameManager.getI().getTranslator().getText("chooseScoreElo")
            : GameManager.getI().getTranslator().getText("chooseScoreCredit");
    BBButton button = addTextButton(BBAssetManager.FONT_M,
            BBAssetManager.BUTTON_SELECT, text);
    setSize(button, 400, BBAssetManager.BOX_HEIGHT_M);
    setActorPosition(button, x, y, Align.bottom);
    buttons.add(button);

    button.addListener(new ClickListener() {
      @Override
      public void clicked(final InputEvent event, final float localX, final float localY) {
        updateButton(buttons, key);
      }
    });
    return button;
  }

  /**
   * Checks only the button whose index equals key and unchecks the rest; a key outside 0..1 leaves
   * none checked but is still stored.
   */
  public void updateButton(LinkedList<BBButton> buttons, final int key) {
    if (buttons == null) {
      buttons = new LinkedList<>();
    }
    for (int i = 0; i < buttons.size(); i++) {
      buttons.get(i).setChecked(i == key);
    }

    GameManager.getI().getPref().setScoreOptionKey(key);
  }

}
