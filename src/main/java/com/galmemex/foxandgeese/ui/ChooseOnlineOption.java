/*
 * Dialog for choosing between a private and a public online game. Each button index equals its
 * key, since PRIVATE_GAME (0) is added before PUBLIC_GAME (1). updateButton keeps the check states
 * and the stored preference in sync. The OK handler reads only the preference to open either the
 * lobby or the stake box.
 */
package com.galmemex.foxandgeese.ui;

import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.utils.ClickListener;
import com.badlogic.gdx.utils.Align;
import com.galmemex.foxandgeese.util.BBAssetManager;
import com.galmemex.foxandgeese.util.BBLogger;
import com.galmemex.foxandgeese.util.GameManager;

import java.util.LinkedList;

public class ChooseOnlineOption extends Box {

  /**
   * Keys double as indices into buttons and as vertical slot numbers.
   */
  public static int PRIVATE_GAME = 0;
  public static int PUBLIC_GAME = 1;

  private LinkedList<BBButton> buttons;

  public ChooseOnlineOption() {
    super(Box.CHOOSE_OPPONENT);

    buttons = new LinkedList<>();

    initBoxImage(BBAssetManager.BOX_BG, BBAssetManager.BOX_WIDTH_L, 1050);

    setActorPosition(layoutLabelWidth(addLabel(BBAssetManager.FONT_M,
        GameManager.getI().getTranslator().getText("onlineOptionOption")),
        getWidth() - 100),
        getWidthH(), getHeight() - BBAssetManager.BOX_TOP_PAD, Align.top);

    addOption(PRIVATE_GAME);
    addOption(PUBLIC_GAME);
    // Restores the last stored choice as the checked button.
    updateButton(buttons, GameManager.getI().getPref().getOnlineOptionKey());

    addOkay(true);

    addBbActorListener(new BBActorListener() {
      @Override
      public void onYes() {
        // The choice comes from the stored preference, which every button click updates; any other
        // key opens nothing.
        if (GameManager.getI().getPref().getOnlineOptionKey() == PRIVATE_GAME) {
          GameManager.getI().getHomeScreen().getLobby().fadeIn();
          BBLogger.event("OPEN_PRIVATE");
        } else {
          if (GameManager.getI().getPref().getOnlineOptionKey() == PUBLIC_GAME) {
            GameManager.getI().getHomeScreen().getChooseStakeBox().fadeIn();
            BBLogger.event("OPEN_PUBLIC");
          }
        }
      }
    });

    addBackgroundFadeOutAndDimmer();
  }

  private BBButton addOption(final int key) {
    float x = getWidthH();
    // Slots are 220 apart from 360: private at 360, public at 580.
    float y = key * 220 + 360;
    String text = key == PUBLIC_GAME
        ? GameManager.getI().getTranslator().getText("onlineOptionPublic")
        : GameManager.getI().getTranslator().getText("onlineOptionPrivate");
    BBButton button = addTextButton(BBAssetManager.FONT_M,
        BBAssetManager.BUTTON_SELECT, text);
    setSize(button, 600, BBAssetManager.BOX_HEIGHT_M);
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

    GameManager.getI().getPref().setOnlineOptionKey(key);
  }

}
