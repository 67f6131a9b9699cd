/*
 * Shows a floating preview of the latest chat message from one side, cut to 30 characters. ChatBox
 * calls updateText for each new message. While the chat box is hidden, the bubble fades in, stays
 * 4 seconds, and fades out. Its close button permanently silences that bubble instance.
 */
package com.galmemex.foxandgeese.ui;

import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.Touchable;
import com.badlogic.gdx.scenes.scene2d.actions.Actions;
import com.badlogic.gdx.scenes.scene2d.utils.ClickListener;
import com.badlogic.gdx.utils.Align;
import com.galmemex.foxandgeese.actions.RunAction;
import com.galmemex.foxandgeese.util.BBAssetManager;
import com.galmemex.foxandgeese.util.GameManager;

public class ChatBubble extends BBActor {

  /**
   * ME or YOU selects the bubble and close images and whether the bubble anchors to the bottom or
   * the top.
   */
  public static int ME = 0;
  public static int YOU = 1;

  /**
   * Fixed actor size; w is also the maximum bubble width.
   */
  private float w = 780;
  private float h = 150;

  private BBLabel bubble;
  private BBButton cancel;
  private int key = ME;
  private boolean isEnabled = true;


  public ChatBubble(int key) {
    this.key = key;

    int bubbleBox;
    String cancelImage;

    if (key == ME) {
      bubbleBox = BBAssetManager.BOX_BUBBLE_ME;
      cancelImage = "png/ui/close_bubble_me";
    } else {
      bubbleBox = BBAssetManager.BOX_BUBBLE_YOU;
      cancelImage = "png/ui/close_bubble_you";
    }

    bubble = setSize(addLabel(BBAssetManager.FONT_XM, bubbleBox, ""), 600,300);
    bubble.getBox().getColor().a = 0.8f;

    setSize(w, h);

    cancel = addButtonByName(cancelImage, cancelImage, false);


    cancel.addListener(new ClickListener() {
      @Override
      public void clicked(final InputEvent event, final float x, final float y) {
        // Once closed, every later updateText returns early, and clearing actions cancels any
        // pending fade sequence.
        isEnabled = false;
        clearActions();
        fadeOut();
      }
    });

    bubble.updatePadding(80, 30);
    // Only the close button receives touches; the bubble passes taps through to whatever is
    // beneath.
    setTouchable(Touchable.childrenOnly);
    bubble.setTouchable(Touchable.disabled);
  }

  public void updateText(String message) {
    if(!isEnabled) return;

    // Messages over 30 characters are cut to 30 plus "...", so a 40-character message becomes 33
    // characters.
    if (message.length() > 30) {
      message = message.substring(0, Math.min(message.length(), 30)) + "...";
    }

    bubble.getLabel().setWrap(false);
    bubble.getLabel().setAlignment(Align.left);
    bubble.setText(message);
    layout(bubble);

    // A line still wider than 780 is clamped and ellipsized.
    if(bubble.getWidth() > w){
      bubble.setWidth(w);
      bubble.getLabel().setEllipsis(true);
    }
    bubble.setSize(bubble.getWidth(),bubble.getHeight());

    // ME anchors to the bottom-left of the 150-high actor, YOU to the top-left.
    if (key == ME) {
      bubble.setPosition(0, 0);
    } else {
      bubble.setPosition(0, getHeight(), Align.topLeft);
    }

    // Close button's top-right corner sits 60 right of and 50 above the bubble's top-right corner.
    cancel.setPosition(bubble.getX() + bubble.getWidth() + 60, bubble.getY() + bubble.getHeight() + 50,
            Align.topRight);

    // Clearing first restarts the 4-second timer on each new message.
    if(!GameManager.getI().getUIScreen().getChatBox().isVisible()) {
      clearActions();
      addAction(Actions.sequence(new RunAction() {
        @Override
        public void run() {
          fadeInSoft();
        }
      }, Actions.delay(4), new RunAction() {
        @Override
        public void run() {
          fadeOutSoft();
        }
      }));
    }

    bubble.toFront();
    cancel.toFront();
  }

}
