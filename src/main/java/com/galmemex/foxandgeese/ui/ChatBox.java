/*
 * Builds the chat panel: a header (avatar, name, stripe, exit and eye buttons), an input row with
 * a send button, and a scroll pane of message labels. Server events (single live messages or a
 * get_chat history batch) and local send() calls all pass through updateText. updateText appends a
 * label to chatTable and copies the text into one of two ChatBubble overlays. layoutChat places
 * the input row above the keyboard and sizes the pane, and a repeating action calls it whenever
 * keyboard height or focus changes. fadeIn(StatisticsData) must supply the peer's data first,
 * because send(), fadeOut() and the off-game listener branch all read statisticsData.
 */
package com.galmemex.foxandgeese.ui;

import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.ui.Image;
import com.badlogic.gdx.scenes.scene2d.ui.ScrollPane;
import com.badlogic.gdx.scenes.scene2d.ui.Table;
import com.badlogic.gdx.scenes.scene2d.ui.TextField;
import com.badlogic.gdx.scenes.scene2d.utils.ActorGestureListener;
import com.badlogic.gdx.scenes.scene2d.utils.ClickListener;
import com.badlogic.gdx.scenes.scene2d.utils.FocusListener;
import com.badlogic.gdx.utils.Align;
import com.galmemex.foxandgeese.actions.RepeatAction;
import com.galmemex.foxandgeese.actions.RunAction;
import com.galmemex.foxandgeese.util.BBAssetManager;
import com.galmemex.foxandgeese.util.BBLogger;
import com.galmemex.foxandgeese.util.GameManager;
import com.galmemex.foxandgeese.util.Messages;
import com.galmemex.foxandgeese.util.ServerListener;
import com.galmemex.foxandgeese.util.StatisticsData;

import org.json.JSONArray;
import org.json.JSONObject;

public class ChatBox extends Box {

  /**
   * Both bubbles live outside this box's layout and are exposed through getters; ChatBox only
   * feeds them text in updateText.
   */
  private final ChatBubble myChatBubble;
  private final ChatBubble yourChatBubble;
  private Avatar avatar;
  private BBLabel name;
  private Image stripe;
  private BBActor textFieldGroup;
  private BBTextField textField;
  private BBButton send;
  private ScrollPane chatPane;
  private Table chatTable;
  private StatisticsData statisticsData;
  /**
   * -1 means no device keyboard height has been read yet, and layoutChat then falls back to half
   * the world height.
   */
  private float deviceKeyboardHeight = -1;
  /**
   * Last seen focus state of the text field, compared by the repeating action to detect changes.
   */
  private boolean hasFocus = false;
  /**
   * While true, updateText drops every incoming or outgoing message, bubbles included.
   */
  private boolean isTemporalDisabled = false;
  private NotificationBadge badge;
  private BBButton eyeButton;

  public ChatBox() {
    super(Box.CHAT);

    initBoxImage(BBAssetManager.BOX_BG,
            Math.min(GameManager.getI().getWorldExtendedWidth(), 1590f),
            GameManager.getI().getWorldHeight());

    // On notched devices the background grows by 20% in both axes and is recentred, and the header
    // items below are raised by 80.
    if(GameManager.getI().isNotch()){
      initImage.setWidth(initImage.getWidth() * 1.2f);
      initImage.setHeight(initImage.getHeight() * 1.2f);
      setPositionCenter(initImage);
    }

    addBackgroundFadeOutAndDimmer();

    avatar = addBBActor(new Avatar(0.85f));
    name = addLabel(BBAssetManager.FONT_S, "Max Musterman");
    name.setSize(535, 150);
    name.setAlignment(Align.left);
    // Avatar sits 50 from the left and 40 below the top (80 higher with a notch); the name is
    // placed right of it, 50 above its bottom.
    avatar.setPosition(50, getHeight() - 40 + (GameManager.getI().isNotch() ? 80 : 0),
            Align.topLeft);
    avatar.getFlag().moveBy(5,-5);
    name.setPosition(avatar.getX() + avatar.getWidth(), avatar.getY() + 50, Align.bottomLeft);

    // The stripe runs the box width (150 wider with a notch) at the avatar's bottom, and avatar
    // and name are raised so the stripe stays behind them.
    stripe = addBBActor(addImage("png/ui/white"));
    setSize(stripe, getWidth() + (GameManager.getI().isNotch() ? 150 : 0), 40);
    setActorPosition(stripe, getWidthH(), avatar.getY(), Align.bottom);
    avatar.toFront();
    name.toFront();

    BBButton exit = addButtonByName("png/ui/ad_exit_up", "png/ui/ad_exit_down", false);
    exit.setSize(120, 120);
    setActorPosition(exit, getWidth() - 15, getHeight() - 40 + (!GameManager.getI().isNotch() ? 0 : 80 ),
            Align.topRight);
    exit.addListener(new ClickListener() {
      @Override
      public void clicked(final InputEvent event, final float x, final float y) {
        super.clicked(event, x, y);
        // Hides the keyboard before fading so it does not stay open over other screens.
        textField.hideKeyboard();
        fadeOut();
      }
    });

    eyeButton = addButtonByName("png/ui/eye_up", "png/ui/eye_down", true);
    eyeButton.setSize(120, 120);
    eyeButton.addListener(new ClickListener() {
      @Override
      public void clicked(final InputEvent event, final float x, final float y) {
        // A checked eye means opaque chat, so the preference stores the inverse; layoutChat then
        // reapplies isTransparent().
        GameManager.getI().getPref().setTransparentChat(!eyeButton.isChecked());
        layoutChat();
      }
    });
    alignToActor(eyeButton, exit, 20, Align.left, Align.right);

    textFieldGroup = addBBActor(new BBActor());
    textField = textFieldGroup.addTextField("", BBAssetManager.BOX_LIGHT_GREY, BBAssetManager.FONT_XM,
        false);
    setSize(textField, getWidth() - 220, 120);
    // Gaining or losing focus moves the input row, so every focus change relayouts.
    textField.getTextField().addListener(new FocusListener() {
      @Override
      public void keyboardFocusChanged(FocusEvent event, Actor actor, boolean focused) {
          layoutChat();
      }
    });


    textField.getTextField().setTextFieldListener(new TextField.TextFieldListener() {
      @Override
      public void keyTyped(final TextField textField, final char key) {
        BBLogger.i("oiweruiewh " + key);

        // Enter sends the text, then focus is set back on the field so the user can keep typing.
        if (key == 13
                || key == '\n'
                || key == '\r') {
          send();
          getStage().setKeyboardFocus(textField);
        }
      }
    });

    textFieldGroup.setSize(getWidth(), textField.getHeight());
    textField.setX(35);

    textField.getHideKeyboard().remove();

    send = textFieldGroup
        .addButtonByName("png/ui/send_up", "png/ui/send_down", false);
    send.addListener(new ClickListener() {
      @Override
      public void clicked(final InputEvent event, final float x, final float y) {
        send();
      }
    });
    send.setSize(120, 120);
    // Send button is right-aligned 35 in from the row's right edge and vertically centred in it.
    send.setPosition(textFieldGroup.getWidth() - 35,
        textFieldGroup.getHeightH(), Align.right);

    // Keyboard height changes trigger a relayout only while visible; focus changes trigger one
    // regardless of visibility.
    addAction(new RepeatAction(0.1f) {
      @Override
      public void run() {
        if(isVisible() && (GameManager.getI().getGameListener().getKeyboardHeight() !=  deviceKeyboardHeight)){
          deviceKeyboardHeight = GameManager.getI().getGameListener().getKeyboardHeight();
          layoutChat();
        }
        if(textField.getTextField().hasKeyboardFocus() != hasFocus){
          hasFocus = textField.getTextField().hasKeyboardFocus();
          layoutChat();
        }
      }
    });

    chatTable = addTable();
    setWidth(chatTable, getWidth() - 200);

    // Initial pane height only; layoutChat recomputes height and position.
    chatPane = addScrollPane(chatTable, BBAssetManager.BOX_NONE, getWidth() - 70,
        getHeight() - textField.getHeight());

    // Tapping the message area dismisses the keyboard.
    chatPane.addListener(new ClickListener(){
      public void clicked (InputEvent event, float x, float y) {
        textField.hideKeyboard();
      }
    });

    GameManager.getI().getOnlineServerNew().addServerListener(new ServerListener() {
      @Override
      public void onDataReceive(final String event, final JSONObject json) {
        // In a game, only non-timed-out "game" chat messages whose senderId equals getYourId() are
        // shown, so the local player's own echoes are skipped.
        if (GameManager.getI().isGameScreen()) {
          if (event.equals(Messages.receive_chat)
              && !GameManager.getI().getOnlineServerNew().isGameTimeOut()
              && json.optString("chatKey").equals("game")) {
            if(json.optString("senderId").equals(GameManager.getI().getOnlineServerNew().getYourId())){
              updateText(json.optString("chatMessage"), false, true);
            }
          }
        } else {
          // Outside a game, events are handled only while the box is visible: live messages count
          // only if sent by the peer in statisticsData.
          if (isVisible()) {
            if (event.equals(Messages.receive_chat)) {
              if(json.optString("senderId").equals(statisticsData.getUserId())){
                updateText(json.optString("chatMessage"), false, true);
              }
            } else if (event.equals(Messages.get_chat)) {
              disableSpinner();
              chatPane.setVisible(true);
              // History is walked from the last array element to the first; fromMe is decided by
              // matching senderId against the stored user id, and soft is false.
              final JSONArray jsonArray = json.optJSONArray("chat");
              // Loop in reverse order
              for (int i = jsonArray.length() - 1; i >= 0; i--) {
                BBLogger.i("weiurhuih " + jsonArray.optJSONObject(i));
                updateText(jsonArray.optJSONObject(i).optString("message"),
                    jsonArray.optJSONObject(i).optString("senderId")
                        .equals(GameManager.getI().getPref().getUserId()), false);
              }
            }
          }
        }
      }

    });

    // The pane was added after these, so exit and input row are raised to stay clickable above it.
    exit.toFront();
    textFieldGroup.toFront();

    addLoading();
    layoutChat();

    // Bubbles are created hidden and only appear once updateText feeds them.
    myChatBubble = new ChatBubble(ChatBubble.ME);
    yourChatBubble = new ChatBubble(ChatBubble.YOU);
    myChatBubble.fadeOut();
    yourChatBubble.fadeOut();

    eyeButton.setChecked(!GameManager.getI().getPref().isTransparentChat());

    // The loading indicator stays hidden until fadeIn enables it for a history request.
    disableSpinner();
  }

  public ChatBubble getMyChatBubble() {
    return myChatBubble;
  }

  public ChatBubble getYourChatBubble() {
    return yourChatBubble;
  }

  /**
   * Trims, ignores empty text, truncates to 500 characters, sends to the current peer, appends
   * locally as fromMe, then clears; for example "  hi  " is sent as "hi".
   */
  private void send() {
    textField.setText(textField.getText().trim());

    if (!textField.getTextField().getText().equals("")) {
      BBLogger.event("SEND_CHAT");
      // Limit message to 500 letters
      if (textField.getTextField().getText().length() > 500) {
        textField.getTextField().setText(textField.getTextField().getText().substring(0, 500));
      }
      GameManager.getI().getOnlineServerNew()
          .sendChatMessage(statisticsData, textField.getTextField().getText());
      updateText(textField.getTextField().getText(), true, true);
      textField.getTextField().setText("");
    }
  }

  public void updateText(final String chatMessage,
      final boolean fromMe, final boolean soft) {
    // The global chat preference and the temporary switch both discard the message entirely.
    if (!GameManager.getI().getPref().isChat() || isTemporalDisabled) {
      BBLogger.i("chat is disabled");
      return;
    }
    {
      BBLogger.i("updateText: " + chatMessage);
      // Labels wider than half the box width wrap to that width, and each cell is at least 150
      // wide.
      final float MAX_WIDTH = getWidth() * 0.5f;
      final float MIN_WIDTH = 150f;
      final String FONT = BBAssetManager.FONT_XM;
      final int chatBackground = fromMe
          ? BBAssetManager.BOX_CHAT_ME
          : BBAssetManager.BOX_CHAT_YOU;

      BBLabel lineLabel = addLabel(FONT, chatBackground, chatMessage);

      lineLabel.updatePadding(40, 10);

      lineLabel.getLabel().setAlignment(Align.left);
      layout(lineLabel);

      // Long press outside the game screen asks for confirmation; on yes, the conversation with
      // the current peer is deleted on the server and the table emptied.
      lineLabel.addListener(new ActorGestureListener() {
        public boolean longPress (Actor actor, float x, float y) {
          if(GameManager.getI().getScreenKey() != BBScreen.GAME_SCREEN) {
            GameManager.getI().getUIScreen().getDeleteChat().fadeInMessageWithKey("deleteChatTitle",
                    "deleteChatBody");
            GameManager.getI().getUIScreen().getDeleteChat().clearAndAddListener(new BBActorListener() {
              @Override
              public void onYes() {
                GameManager.getI().getOnlineServerNew().deleteChat(statisticsData);
                chatTable.clearChildren();
              }
            });
          }
          return super.longPress(actor, x, y);
        }
      });

      if (lineLabel.getWidth() > MAX_WIDTH) {
        lineLabel.getLabel().setWrap(true);
        layoutLabelWidth(lineLabel, MAX_WIDTH);
      }

      // The first cell is an expanding empty actor that pushes messages to the bottom; it is
      // re-added whenever the table has been cleared.
      if (chatTable.getCells().size == 0) {
        chatTable.add(new BBActor()).expand().row();
      }

      // Own messages are right-aligned and the peer's are left-aligned, both with identical
      // padding.
      if (fromMe) {
        chatTable.add(lineLabel)
            .expandX().right().bottom()
            .size(Math.max(lineLabel.getWidth(), MIN_WIDTH), lineLabel.getHeight())
            .padLeft(50).padRight(50).padTop(20).padBottom(20)
            .row();
      } else {
        chatTable.add(lineLabel)
            .expandX().left().bottom()
            .size(Math.max(lineLabel.getWidth(), MIN_WIDTH), lineLabel.getHeight())
            .padLeft(50).padRight(50).padTop(20).padBottom(20)
            .row();
      }

      if (fromMe) {
        myChatBubble.updateText(chatMessage);
      } else {
        yourChatBubble.updateText(chatMessage);
      }

      // Soft scrolling lets the pane animate to the bottom; history loads pass false to jump
      // there.
      resetScroll(soft);
    }
  }

  @Override
  public void addBbActorListener(BBActorListener bbActorListener) {
    super.addBbActorListener(bbActorListener);
  }

  /**
   * Deferred so the pane lays out after the new row is added; layout, scroll to 100%, layout
   * again, and when not soft updateVisualScroll snaps the visible position immediately.
   */
  private void resetScroll(final boolean soft){
    BBLogger.i("resetScroll");
    addAction(new RunAction() {
      @Override
      public void run() {
        chatPane.layout();
        chatPane.setScrollPercentY(100);
        chatPane.layout();
        if (!soft) {
          chatPane.updateVisualScroll();
        }
      }
    });
  }

  private void layoutChat(){
    BBLogger.i("layoutChat");
    // Without focus the row sits 10 above the bottom; with focus it uses half the world height if
    // the device height is unknown, otherwise pixels divided by screen ratio, e.g. 800 at ratio 2
    // gives 400.
    float keyboardHeight = 10;

    if(textField.getTextField().hasKeyboardFocus()) {
      BBLogger.i("keyboardHeight = " + keyboardHeight);
      if(deviceKeyboardHeight == -1){
        keyboardHeight = GameManager.getI().getWorldHeight()/2f;
      } else {
        keyboardHeight = deviceKeyboardHeight / GameManager.getI().getScreenRatio();
      }
    }
    float padding = 5;
    if(GameManager.getI().getOs() == GameManager.OS_IOS){
      padding = 10;
    }
    textFieldGroup.setY(keyboardHeight + padding);

    avatar.setVisible(!isTransparent());
    name.setVisible(!isTransparent());
    stripe.setVisible(!isTransparent());

    // Transparent mode hides the header and makes the background fully invisible.
    initImage.getColor().a = isTransparent() ? 0f : 1;

    // Transparent mode reserves 57 at the top for the game bar, or 137 with a notch.
    float topUIBar = isTransparent() ? 57 : 0;
    if(isTransparent() && GameManager.getI().isNotch()) {
      topUIBar = 137;
    }

    // The pane fills from 10 above the input row up to the avatar, minus 4 and the top reserve;
    // e.g. avatar at 1000, row at 15 with height 120 gives 1000 - 149 = 851.
    chatPane.setHeight(avatar.getY()
            - (textFieldGroup.getY() + textFieldGroup.getHeight() + 10 + 4 + topUIBar));
    chatPane.setPosition(getWidthH(), textFieldGroup.getY() + textFieldGroup.getHeight() + 10,
            Align.bottom);

    loading.setPosition(getWidthH(),
            (getHeight()-textField.getY())/2 + textField.getY(), Align.center);

    resetScroll(false);
  }

  /**
   * Transparency applies only on the game screen; elsewhere the chat is always opaque.
   */
  private boolean isTransparent(){
    if(GameManager.getI().getScreenKey() == BBScreen.GAME_SCREEN){
      return !eyeButton.isChecked();
    } else {
      return false;
    }
  }

  /**
   * Outside a game closing marks the conversation read; a registered badge is redeemed once and
   * then forgotten.
   */
  @Override
  public void fadeOut() {
    super.fadeOut();
    // Do nothing if in game
    if (!GameManager.getI().isGameScreen()) {
      GameManager.getI().getOnlineServerNew().sendReadMessage(statisticsData);
    }
    if(badge != null) {
      BBLogger.i("badge.redeemNotification()");
      badge.redeemNotification();
    }
    badge = null;
  }

  public void setTemporalDisabled(boolean isTemporalDisabled){
    this.isTemporalDisabled = isTemporalDisabled;
  }

  public void sendRead(){

  }

  public void setNotificationButton(NotificationBadge badge){
    this.badge = badge;
  }

  /**
   * With null data the box fades in but skips layout and keeps the previous statisticsData.
   */
  public void fadeIn(StatisticsData statisticsData) {
    super.fadeIn();

    if(statisticsData == null){
      return;
    }

    // The transparency toggle is offered only during a game.
    eyeButton.setVisible(GameManager.getI().getScreenKey() == BBScreen.GAME_SCREEN);

    layoutChat();

    this.statisticsData = statisticsData;

    // Outside a game the table is cleared and history requested; the get_chat reply fills it
    // through the server listener and hides the spinner.
    if(!GameManager.getI().isGameScreen()){
      enableSpinner();

      chatTable.clearChildren();

      // Get all chat sentences
      GameManager.getI().getOnlineServerNew().getChat(statisticsData);
      GameManager.getI().getOnlineServerNew().sendReadMessage(statisticsData);
    }

    textField.hideKeyboard();
    avatar.update(statisticsData);
    name.setText(statisticsData.getName());
  }
}
