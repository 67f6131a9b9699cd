/*
 * Lets the player pick a stake from GameManager's stake list, then either invite one opponent or
 * open a public room. fadeIn() chooses public mode and fadeIn(StatisticsData) chooses invite mode.
 * Both call updateMode, which rebuilds the grid from the shared buttons list and preselects the
 * saved key. Clicking a button records selectedStakeKey, and confirming saves it and passes the
 * stake amount to onOnlineYes. In public mode each badge counts the online users at that stake,
 * refreshed whenever the server sends the online user list.
 */
package com.galmemex.foxandgeese.ui;

import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.ui.Table;
import com.badlogic.gdx.scenes.scene2d.utils.ClickListener;
import com.badlogic.gdx.utils.Align;
import com.galmemex.foxandgeese.util.BBAssetManager;
import com.galmemex.foxandgeese.util.BBLogger;
import com.galmemex.foxandgeese.util.GameManager;
import com.galmemex.foxandgeese.util.Messages;
import com.galmemex.foxandgeese.util.ServerListener;
import com.galmemex.foxandgeese.util.StatisticsData;

import java.util.LinkedList;

import org.json.JSONArray;
import org.json.JSONObject;

public class ChooseStakeBox extends Box {

    private BBLabel title;
    private Table stakeTable;
    /**
     * One button per stake, in the same order as GameManager's stakes, so a list index is also a
     * stake key.
     */
    private LinkedList<BBButton> buttons;
    private boolean isPublic;
    /**
     * Stake key last set through updateButton; the confirm handler reads it to save the preference
     * and to look up the amount.
     */
    private int selectedStakeKey;
    /**
     * Opponent data in invite mode; null means a public game, and both updateMode and onOnlineYes
     * branch on it.
     */
    private StatisticsData statisticsData;
    /**
     * One-shot flag: enableRevengeDeclineSend sets it, and the next fade-out clears it and sends
     * the decline once.
     */
    private boolean sendRevengeNo = false;

    public ChooseStakeBox() {
        super(Box.CHOOSE_STAKE);

        buttons = new LinkedList<BBButton>();
        initBoxImage(BBAssetManager.BOX_BG, BBAssetManager.BOX_WIDTH_L, 1400);
        title = setActorPosition(setSize(addLabel(BBAssetManager.FONT_M, ""), getWidth()-100, 250), getWidthH(), getHeight() - BBAssetManager.BOX_TOP_PAD, Align.top);
        title.setAlignment(Align.center);
        stakeTable = setActorPosition(setSize(addTable(), getWidth(), 650), getWidthH(), 350, Align.bottom);
        for (int i = 0; i < GameManager.getI().getStakes().size(); i++) {
            addStake(i);
        }
        addOkay(false);
        addBackgroundFadeOutAndDimmer();


        addBbActorListener(new BBActorListener() {
            @Override
            public void onYes() {
                // The key is saved before sending so that the next updateMode preselects the same
                // stake.
                GameManager.getI().getPref().setStakeKey(selectedStakeKey);
                onOnlineYes(GameManager.getI().getStakes().get(selectedStakeKey));
            }

            @Override
            public void onFadeOut() {
                super.onFadeOut();
                // Cleared before sending, so a later fade-out with no new enableRevengeDeclineSend
                // call sends nothing.
                if (sendRevengeNo) {
                    sendRevengeNo = false;
                    BBLogger.event("REVENGE_NO");
                    GameManager.getI().getOnlineServerNew().sendRevengeNo();
                }
            }
        });


        GameManager.getI().getOnlineServerNew().addServerListener(new ServerListener() {
            @Override
            public void onDataReceive(String messageName, JSONObject data) {
                // Only the online user list changes the badge counts; any other message is ignored
                // here.
                if (messageName.equals(Messages.online_user_list)) {
                    updateButtons();
                }
            }
        });
    }

    public void updateButtons() {
        // Until a list has been received, the badges keep their old values.
        if (GameManager.getI().getOnlineServerNew().getOnlineUserList() != null) {
            JSONArray userArray = GameManager.getI().getOnlineServerNew().getOnlineUserList().optJSONArray("user_list");
            int buttonIndex = 0;
            for (Integer stake : GameManager.getI().getStakes()) {
                int count = 0;
                for (int m=0; m<userArray.length(); m++) {
                    JSONObject tmpUser = userArray.optJSONObject(m);
                    // A user without a "stake" field reads as -1 and matches no stake. Example:
                    // stakes 100 and 500 with users at 100, 100 and 500 give badges of 2 and 1.
                    if (tmpUser.optInt("stake", -1) == stake) {
                        count++;
                    }
                }
                // buttonIndex walks the stakes in list order, so it picks the button built for the
                // same stake.
                buttons.get(buttonIndex).getNotificationBadge().updateValue(count);
                buttonIndex++;
            }
        }
    }

    public void enableRevengeDeclineSend() {
        sendRevengeNo = true;
    }

    public void setBadgesVisibility(boolean visible) {
        for (int i=0; i<buttons.size(); i++) {
            buttons.get(i).getNotificationBadge().setVisible(visible);
        }
    }

    public BBButton addStake(final int key) {
        BBButton stakeButton = addTextButton(BBAssetManager.FONT_M, BBAssetManager.BUTTON_SELECT,
                GameManager.getI().getFormatedNumber(GameManager.getI().getStakes().get(key)) + "½");
        setSize(stakeButton, 400, BBAssetManager.BOX_HEIGHT_M);
        // Detached from whatever parent addTextButton gave it, so that updateMode can place it in
        // a row table instead.
        stakeButton.remove();
        stakeButton.addListener(new ClickListener() {
            @Override
            public void clicked(InputEvent event, float x, float y) {
                // Passes the field list, so a click checks only this button and unchecks the rest.
                updateButton(buttons, key);
            }
        });
        stakeButton.addNotification(NotificationBadge.WITH_COUNTER, "none");
        buttons.add(stakeButton);
        return stakeButton;
    }

    @Override
    public void fadeIn() {
        super.fadeIn();
        // Clearing the opponent data first makes updateMode build the public layout.
        statisticsData = null;
        updateMode();
    }

    /**
     * Checks the button at index key and unchecks every other one. A key outside the list leaves
     * all of them unchecked but still becomes selectedStakeKey, and a null list is treated as
     * empty.
     */
    public void updateButton(LinkedList<BBButton> buttons, int key) {
        if (buttons == null) {
            buttons = new LinkedList<>();
        }
        for (int i = 0; i < buttons.size(); i++) {
            buttons.get(i).setChecked(i == key);
        }
        selectedStakeKey = key;
    }

    public void fadeIn(StatisticsData statisticsData) {
        if (statisticsData == null) {
            // A null opponent stops here without showing the box, so invite mode is never entered
            // without player data.
            BBLogger.iStrange("onlineUserInfo == null");
            return;
        }
        super.fadeIn();
        this.statisticsData = statisticsData;
        updateMode();
    }


    public void updateMode() {
        // Starts at the last index. It stays there in public mode, and also in invite mode when no
        // stake fits the opponent's credits.
        int maxKey = GameManager.getI().getStakes().size()-1;
        if (statisticsData != null) {
            for (int i=0; i<GameManager.getI().getStakes().size(); i++) {
                // Keeps the last index whose stake the opponent can afford. Example: stakes 100,
                // 500, 1000 and 5000 with 700 credits give maxKey 1, so two buttons are shown.
                if (GameManager.getI().getStakes().get(i)<=statisticsData.getCredits()) {
                    maxKey = i;
                }
            }
            title.setText(GameManager.getI().getTranslator().getText("invitePlayer", statisticsData.getName()));
            isPublic = false;
            setBadgesVisibility(false);
        } else {
            title.setText(GameManager.getI().getTranslator().getText("createGame"));
            isPublic = true;
            setBadgesVisibility(true);
        }
        // Buttons from the previous layout are removed first, so buttons cut off in the new mode
        // do not stay visible.
        stakeTable.clearChildren();
        BBLogger.i("maxStake key = " + maxKey);

        Table row0 = new Table();
        Table row1 = new Table();
        Table row2 = new Table();

        for (int i=0; i<Math.min(GameManager.getI().getStakes().size(), maxKey+1); i++) {
            Table row = row0;
            // Two buttons per row: keys 0-1 go in the first row, 2-3 in the second, and every key
            // from 4 up in the third.
            if (i<=1) {
                row = row0;
            } else if (i<=3) {
                row = row1;
            } else {
                row = row2;
            }
            BBButton bbButton = buttons.get(i);
            row.add(bbButton).width(bbButton.getWidth()).height(bbButton.getHeight()).pad(20);
        }

        stakeTable.add(row0);
        stakeTable.row();
        stakeTable.add(row1);
        stakeTable.row();
        stakeTable.add(row2);
        // The saved key is capped at maxKey, so the preselection never falls past the last button
        // laid out.
        updateButton(buttons, Math.min(GameManager.getI().getPref().getStakeKey(), maxKey));
    }


    public void onOnlineYes(final int stake) {
        BBLogger.event("TRY_CONNECT");
        // Checks the player's own credits; the opponent's credits only limited which stakes were
        // offered.
        if (GameManager.getI().getPref().getCredits() >= stake) {
            if (statisticsData != null) {
                BBLogger.event("SEND_PRIVATE");
                GameManager.getI().getOnlineServerNew().sendInvite(stake, statisticsData);
                GameManager.getI().getUIScreen().getLoadingInviteBox().fadeInMessageWithKey("sendInviteTitle", "sendInviteBody");
                // Backing out of the waiting box cancels the invite to this opponent.
                GameManager.getI().getUIScreen().getLoadingInviteBox().clearAndAddListener(new BBActorListener() {
                    @Override
                    public void onNo() {
                        if (statisticsData != null) {
                            GameManager.getI().getOnlineServerNew().sendInviteCancel(statisticsData);
                        }
                    }
                });
            } else {
                GameManager.getI().getUIScreen().getConnectingBox().fadeInMessageWithKey("loadingOpponentTitle", "loadingOpponentBodyRoom");
                // In public mode the connecting box is shown first, then a room is requested at
                // this stake.
                GameManager.getI().getOnlineServerNew().createRoom(stake);
                BBLogger.event("SEND_PUBLIC");
            }
        } else {
            GameManager.getI().getUIScreen().getYesNoBox().fadeInMessageWithKey("notEnoughCreditTitle", "notEnoughCreditBody");
            GameManager.getI().getUIScreen().getYesNoBox().clearAndAddListener(new BBActorListener() {
                @Override
                public void onYes() {
                    GameManager.getI().getUIScreen().getShopBox().fadeIn();
                }
            });
        }
    }

    @Override
    public void addBbActorListener(BBActorListener bbActorListener) {
        super.addBbActorListener(bbActorListener);
    }

    /**
     * True after updateMode has run in public mode, false in invite mode.
     */
    public boolean isPublic() {
        return isPublic;
    }
}
