package com.galmemex.foxandgeese.ui;

import com.badlogic.gdx.utils.Align;
import com.galmemex.foxandgeese.util.BBAssetManager;
import com.galmemex.foxandgeese.util.BBLogger;
import com.galmemex.foxandgeese.util.GameManager;
import com.galmemex.foxandgeese.util.Messages;
import com.galmemex.foxandgeese.util.ServerListener;

import org.json.JSONObject;

/**
 * Root actor of the home and game screens with the dialogs both share: shop, statistics, chat,
 * stake choice and the generic message, loading and yes/no boxes, plus the boxes that open by
 * themselves on server messages (game and friendship requests, revenge, update). All are built
 * hidden here and opened through the getters.
 */
public class UIScreen extends ScreenActor {

    protected ShopBox shopBox;
    protected StatisticsBox statisticsBox;
    protected GenericBox creditChangeBox;
    protected GenericBox exitGameBox;

    private ChatBox chatBox;
    private ChooseStakeBox chooseStakeBox;
    private GenericBox messageBox;
    private GenericBox yesNoBox;
    private GenericBox loadingBox;
    private GenericBox loadingInviteBox;
    private GenericBox connectingBox;
    private GenericBox gameRequest;
    private GenericBox friendshipRequest;
    private GenericBox deleteChat;
    private GenericBox sendToStoreBox;
    private GenericBox adFreeBox;
    private Box loginBox;
    private Box voucherBox;

    public UIScreen(int key) {
        super(key);

        shopBox = addBox(new ShopBox());
        statisticsBox = addBox(new StatisticsBox());
        chatBox = addBox(new ChatBox());
        chooseStakeBox = addBox(new ChooseStakeBox());

        // The game and home screens each build their own copy of every box.
        creditChangeBox = addBox(new GenericBox(Box.CREDIT_CHANGE));
        // On the home screen the back key at the root asks to leave the app, in a game to leave
        // the game.
        exitGameBox = addBox(new GenericBox(key == ScreenActor.HOME ? Box.EXIT_APP : Box.EXIT_GAME));
        messageBox = addBox(new GenericBox(Box.MESSAGE_BOX));
        yesNoBox = addBox(new GenericBox(Box.YES_NO_BOX));
        loadingBox = addBox(new GenericBox(Box.LOADING_BOX));
        // This is a separate loading box for invites only, so the server listener below can tell
        // the invite wait apart from any other loading by isVisible alone.
        loadingInviteBox = addBox(new GenericBox(Box.LOADING_BOX));
        // deleteChat and sendToStoreBox are their own yes/no boxes, so their listeners never fire
        // for a question asked through the shared yesNoBox.
        deleteChat = addBox(new GenericBox(Box.YES_NO_BOX));
        sendToStoreBox = addBox(new GenericBox(Box.YES_NO_BOX));
        // Yes opens the store, also when the launcher opens this box after a native review.
        sendToStoreBox.addBbActorListener(new BBActorListener() {
            @Override
            public void onYes() {
                GameManager.getI().getPref().setSentToStore(true);
                GameManager.getI().openStoreLink();
                BBLogger.event("RATING_OPEN_STORE");
            }
        });
        adFreeBox = addBox(new GenericBox(Box.MESSAGE_BOX));

        // Closing the wait for an opponent takes the room back from the server.
        connectingBox = addBox(new GenericBox(Box.LOADING_BOX));
        connectingBox.addBbActorListener(new BBActorListener() {
            @Override
            public void onNo() {
                GameManager.getI().getOnlineServerNew().cancelRoom();
            }
        });

        // These open themselves on server messages.
        gameRequest = addBox(new GenericBox(Box.GAME_REQUEST));
        friendshipRequest = addBox(new GenericBox(Box.FRIENDSHIP_REQUEST));
        // These boxes are kept in no field because nothing here opens them.
        addBox(new GenericBox(Box.FRIENDSHIP_ACCEPTED));
        addBox(new GenericBox(Box.REVENGE_BOX));
        addBox(new GenericBox(Box.UPDATE_BOX));

        voucherBox = addBox(new CodeBox("voucher") {
            @Override
            void send(String code) {
                GameManager.getI().getOnlineServerNew().redeemVoucher(code);
            }
        });
        loginBox = addBox(new CodeBox("settingsLogin") {
            @Override
            void send(String code) {
                GameManager.getI().getOnlineServerNew().restoreUserWithCode(code);
            }
        });

        // This listener is added every time a UIScreen is built.
        GameManager.getI().getOnlineServerNew().addServerListener(new ServerListener() {
            @Override
            public void onDataReceive(String tag, JSONObject json) {
                if (tag.equals(Messages.voucher_received)) {
                    // The amount comes from the server object, not from the message json.
                    creditChangeBox.fadeInCreditChange(GameManager.getI().getOnlineServerNew().getVoucherCredit(), "voucher");
                } else if (tag.equals(Messages.voucher_error)) {
                    // The visibility check below keeps a decline that arrives after the wait has
                    // closed from showing any message.
                    messageBox.fadeInErrorKey("voucherError");
                } else if ((tag.equals(Messages.invite_decline) || tag.equals(Messages.invite_error))
                        && loadingInviteBox.isVisible()) {
                    // The invited player said no or can't be reached: the wait for the answer ends.
                    loadingInviteBox.fadeOut();
                    messageBox.fadeInErrorKey("inviteDeclined");
                }
            }
        });
    }

    /**
     * Every box is centred on the screen.
     */
    private <T extends Box> T addBox(T box) {
        return setToCenter(addBBActor(box));
    }

    public GenericBox getAdFreeBox() {
        return adFreeBox;
    }

    public ChatBox getChatBox() {
        return chatBox;
    }

    public ChooseStakeBox getChooseStakeBox() {
        return chooseStakeBox;
    }

    public GenericBox getConnectingBox() {
        return connectingBox;
    }

    public GenericBox getCreditChangeBox() {
        return creditChangeBox;
    }

    public GenericBox getDeleteChat() {
        return deleteChat;
    }

    public GenericBox getFriendshipRequest() {
        return friendshipRequest;
    }

    public GenericBox getGameRequest() {
        return gameRequest;
    }

    public GenericBox getLoadingBox() {
        return loadingBox;
    }

    public GenericBox getLoadingInviteBox() {
        return loadingInviteBox;
    }

    public Box getLoginBox() {
        return loginBox;
    }

    public GenericBox getMessageBox() {
        return messageBox;
    }

    public ShopBox getShopBox() {
        return shopBox;
    }

    public Box getVoucherBox() {
        return voucherBox;
    }

    public StatisticsBox getStatisticsBox() {
        return statisticsBox;
    }

    public GenericBox getSendToStoreBox() {
        return sendToStoreBox;
    }

    public GenericBox getYesNoBox() {
        return yesNoBox;
    }

    /**
     * Box with a title, one text field and yes/no; yes hands the trimmed text to send.
     */
    private abstract static class CodeBox extends Box {

        CodeBox(String titleKey) {
            super(Box.YES_NO_BOX);
            initBoxImage(BBAssetManager.BOX_BG, BBAssetManager.BOX_WIDTH_L, 800);
            setActorPosition(layoutLabelWidth(addLabel(BBAssetManager.FONT_M,
                    GameManager.getI().getTranslator().getText(titleKey)), getWidth() - 100),
                    getWidthH(), getHeight() - BBAssetManager.BOX_TOP_PAD, Align.top);
            // For the 1040-wide box the title wraps at 940. The field is 840 by 140, with its
            // bottom edge at 330 from the box bottom.
            final BBTextField field = setActorPosition(setSize(addTextField("", BBAssetManager.BOX_LIGHT_GREY,
                    BBAssetManager.FONT_S, false), getWidth() - 200, 140), getWidthH(), 330, Align.bottom);
            addYesNo();
            addBackgroundFadeOutAndDimmer();
            addBbActorListener(new BBActorListener() {
                @Override
                public void onYes() {
                    // An empty or all-blank field still calls send, with an empty string.
                    send(field.getText().trim());
                    // The field is cleared after sending, so the next opening starts blank.
                    field.setText("");
                }
            });
        }

        abstract void send(String code);
    }
}
