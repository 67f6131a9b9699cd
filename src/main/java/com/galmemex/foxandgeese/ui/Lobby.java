/*
 * Builds the lobby box: a create-game button, a player search field, a friends toggle and a scroll
 * pane listing players. updateTable is the central refresh. It takes the server's online-user list
 * or friends list depending on the toggle, appends any offline search results that match the
 * current text, and filters by name. It then fills pooled rows and pads the table to the pane
 * height. It runs on construction, on fadeIn, on each keystroke, on friends-button clicks, and
 * when the server reports a user list, friends list or offline search result. Typing and toggling
 * call resetSearch first, which drops stale offline results and shows the search-offline button
 * again.
 */
package com.galmemex.foxandgeese.ui;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.Touchable;
import com.badlogic.gdx.scenes.scene2d.ui.Cell;
import com.badlogic.gdx.scenes.scene2d.ui.Image;
import com.badlogic.gdx.scenes.scene2d.ui.ScrollPane;
import com.badlogic.gdx.scenes.scene2d.ui.Table;
import com.badlogic.gdx.scenes.scene2d.ui.TextField;
import com.badlogic.gdx.scenes.scene2d.utils.ChangeListener;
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

public class Lobby extends Box {

    /**
     * Pool of row widgets created once in the constructor and reused on every refresh, so the list
     * never shows more rows than the pool holds.
     */
    private LinkedList<LobbyScrollElement> lobbyScrollElements;
    private ScrollPane scrollPane;
    private Table table;
    private BBTextField textField;
    private BBButton friendsButton;
    private Image search;

    private boolean hasData = false;
    private float scrollPaneHeight;

    private float scrollY = 0;
    private BBButton searchOffline;
    private BBActor offlineLoading;
    private BBActor offlineSearchGroup;

    /**
     * Last offline search response; it is kept until resetSearch and used only while its
     * searchText equals the field text.
     */
    private JSONObject offlineSearchResults;

    public Lobby() {
        super(Box.LOBBY);

        initBoxImage(BBAssetManager.BOX_BG, BBAssetManager.BOX_WIDTH_L, 1800);

        addBackgroundFadeOutAndDimmer();

        lobbyScrollElements = new LinkedList<LobbyScrollElement>();

        BBButton bbButton = addTextButton(BBAssetManager.FONT_S, BBAssetManager.BUTTON_GREEN, GameManager.getI().getTranslator().getText("createGame"));
        BBActor plusIcon = wrapIntoActor(addButton("png/ui/plus"));
        bbButton.addLeftActor(plusIcon, 30);
        bbButton.layoutWithActor();

        bbButton.addListener(new ClickListener() {
            @Override
            public void clicked(InputEvent event, float x, float y) {
                GameManager.getI().getHomeScreen().getChooseStakeBox().fadeIn();
            }
        });

        setActorPosition(bbButton, getWidth() - 50, 50, Align.bottomRight);

        plusIcon.setTouchable(Touchable.disabled);

        // (375 - 50) / 2f is 162.5, so the field's top centre sits at getWidthH() - 92.5, leaving
        // room on its left for the friends button.
        textField =
        setActorPosition(
                setSize(
                        addTextField("", BBAssetManager.BOX_LIGHT_GREY, BBAssetManager.FONT_S, false),
                        getWidth() - 325,
                        140),
                getWidthH() - (375 - 50) / 2f + 70,
                getHeight() - 100,
                Align.top);

        textField.getTextField().setMessageText(GameManager.getI().getTranslator().getText("searchPlayer"));
        search = textField.addImage("png/ui/search");
        search.setPosition(textField.getWidth() -30, textField.getHeightH(), Align.right);
        search.setTouchable(Touchable.disabled);

        friendsButton =
        setSize(
                addButton(BBAssetManager.BUTTON_SELECT_NONE, "png/ui/friendlist"),
                140);

        friendsButton.addNotification(NotificationBadge.WITHOUT_COUNTER, "onlineNotification");

        friendsButton.addListener(new ClickListener(){

            @Override
            public void clicked(InputEvent event, float x, float y) {
                Gdx.input.setOnscreenKeyboardVisible(false);
                getStage().unfocusAll();
                textField.setText("");

                resetSearch();
                enableSpinner();

                updateTable();
            }
        });

        // The badge is hidden (alpha 0) while the friends list is shown and visible while the
        // online list is shown.
        friendsButton.addListener(new ChangeListener() {
            @Override
            public void changed(ChangeEvent event, Actor actor) {
                if(friendsButton.isChecked()){
                    friendsButton.getNotificationBadge().getBadge().getColor().a = 0;
                }else{
                    friendsButton.getNotificationBadge().getBadge().getColor().a = 1;
                }
            }
        });

        friendsButton.updateBadgePadding(-8, -friendsButton.getHeight() + 30);

       // Places the friends button 40 px to the left of the text field.
       alignToActor(friendsButton, textField, 40, Align.right, Align.left);

        // Every keystroke drops the offline results, since they are tied to the exact text that
        // was searched.
        textField.setTextFieldListener(new TextField.TextFieldListener() {
            @Override
            public void keyTyped(TextField textField, char c) {
                resetSearch();
                updateTable();
            }
        });

        table = new Table();

        // 200 rows are prebuilt, which caps how many players one refresh can show.
        for(int i = 0; i < 200; i++) {
            lobbyScrollElements.add(new LobbyScrollElement());
        }

        // The pane runs from y 230 up to 30 px below the field; for example, a field at y 1560
        // gives a height of 1560 - 30 - 230 = 1300.
        scrollPaneHeight = textField.getY() - 30 - 230;
        scrollPane = addScrollPane(table, BBAssetManager.BOX_NONE, getWidth(), scrollPaneHeight);
        setActorPosition(scrollPane, getWidthH(), 80, Align.bottom);
        // Overrides the y of 80 from setActorPosition so the pane starts above the create-game
        // button.
        scrollPane.setY(230);

        addLoading();
        enableSpinner();

        setToCenter(loading);

        bbButton.toFront();

        // Only these three identifiers trigger a refresh; the offline group is hidden after the
        // results have been drawn.
        GameManager.getI().getOnlineServerNew().addServerListener(new ServerListener() {
            @Override
            public void onDataReceive(String identifier, JSONObject data) {
                if(identifier.equals(Messages.online_user_list) ||
                        identifier.equals(Messages.friends_list)) {
                    updateTable();
                }

                if(identifier.equals(Messages.search_offline_result)) {
                    offlineSearchResults = data;
                    updateTable();
                    offlineSearchGroup.setVisible(false);
                }
            }
        });

        searchOffline = addTextButton(BBAssetManager.FONT_S, BBAssetManager.BUTTON_BLUE,  GameManager.getI().getTranslator().getText("searchOffline"));
        // Hides the button and shows the spinner; the request is sent only for non-empty text,
        // otherwise the spinner stays until resetSearch.
        searchOffline.addListener(new ClickListener(){
            @Override
            public void clicked(InputEvent event, float x, float y) {
                searchOffline.setVisible(false);
                offlineLoading.enableSpinner();

                if(textField.getText() != null && !textField.getText().equals("")) {
                    BBLogger.event("SEARCH_OFFLINE");

                    GameManager.getI().getOnlineServerNew().getOfflineUsers(textField.getText());
                }
            }
        });

        // The spinner actor takes the button's size, so inside offlineSearchGroup it fills the
        // same spot as the button it replaces.
        offlineLoading = addBBActor(new BBActor());
        offlineLoading.addLoading();
        offlineLoading.setSize(searchOffline.getWidth(), searchOffline.getHeight());
        offlineLoading.getLoading().setPosition(offlineLoading.getWidthH(), offlineLoading.getHeightH(), Align.center);

        offlineSearchGroup = addBBActor(new BBActor());
        offlineSearchGroup.setSize(searchOffline.getWidth(), searchOffline.getHeight());
        // Detached from the box so that updateTable can add the group to the table as its own row.
        offlineSearchGroup.remove();
        offlineSearchGroup.addBBActor(offlineLoading);
        offlineSearchGroup.addBBActor(searchOffline);

        updateTable();
    }

    /**
     * Restores the offline-search controls to their idle state and forgets earlier results.
     */
    public void resetSearch() {
        offlineSearchGroup.setVisible(true);
        searchOffline.setVisible(true);
        offlineLoading.disableSpinner();

        offlineSearchResults = null;
    }

    @Override
    public void act(float delta) {
        super.act(delta);
    }

    public void updateTable() {
        BBLogger.i("update table  debug 0 disposed =" + GameManager.getI().isDisposed());
        // Skipped while hidden or after disposal; fadeIn calls it again so that changes made
        // meanwhile are picked up.
        if(!isVisible() ||GameManager.getI().isDisposed()){
            return;
        }

        BBLogger.i("update table  debug 1");
        // Rows are cleared and their stats nulled so that the duplicate check below sees only rows
        // filled in this pass.
        table.clearChildren();

        JSONArray userList = null;

        for(LobbyScrollElement lobbyScrollElement : lobbyScrollElements) {
            lobbyScrollElement.setStatisticsData(null);
        }

        BBLogger.i("update table  debug 2");
        try {
            if(!friendsButton.isChecked()) {
                if(GameManager.getI().getOnlineServerNew().getOnlineUserList() != null) {
                    // Parsing the list from its string builds a new array, so appending offline
                    // results leaves the server's list untouched.
                    userList = new JSONArray(GameManager.getI().getOnlineServerNew().getOnlineUserList().optJSONArray("user_list").toString());
                }
            } else {
                if(GameManager.getI().getOnlineServerNew().getFriendsList() != null) {
                    userList = new JSONArray(GameManager.getI().getOnlineServerNew().getFriendsList().toString());
                }
            }

            BBLogger.i("update table  debug 3");
            //APPEND OFFLINE RESULTS
            if(offlineSearchResults != null) {
                if(textField.getText() != null &&
                        offlineSearchResults.getString("searchText").equals(textField.getText())) {
                    for(int i = 0; i < offlineSearchResults.getJSONArray("searchUser").length(); i++){
                        userList.put(offlineSearchResults.getJSONArray("searchUser").getJSONObject(i));
                    }
                }
            }
            BBLogger.i("update table  debug 4");
        } catch (Exception e) {
            BBLogger.e("online_list error", e);
            enableSpinner();
        }

        // Until a list exists the spinner stays and the table stays empty.
        if(userList == null) {
            BBLogger.i("userList is null!! " + userList);
            enableSpinner();
            return;
        }

        disableSpinner();

        String nameFilter = textField.getText();

        // The scroll percent is saved here and restored after the rebuild, so a refresh does not
        // jump to the top.
        scrollY = scrollPane.getScrollPercentY();
        // the index of next free LobbyScrollElement
        int index = 0;
        for (int i = 0; i < userList.length(); i++) {
            // Missing fields fall back to defaults: stake -1, isOffline false, and friendStatus
            // FRIEND_NO further down.
            String statJSON = userList.optJSONObject(i).optString("stat");
            int stake = userList.optJSONObject(i).optInt("stake", -1);
            boolean offlineDataIndicator = userList.optJSONObject(i).optBoolean("isOffline", false);

            StatisticsData statisticsData = new StatisticsData(statJSON);
            // offline results are skipped when the user is already listed
            if(offlineDataIndicator) {
                boolean contained = false;
                for (LobbyScrollElement l : lobbyScrollElements) {
                    if (l.getStatisticsData() != null && l.getStatisticsData().getUserId().equals(statisticsData.getUserId())) {
                        contained = true;
                    }
                }
                if (contained) {
                    continue;
                }
            }

            // The own user is skipped; the filter is a case-insensitive substring match, and a
            // null or empty filter shows everyone.
            if(!statisticsData.getUserId().equals(GameManager.getI().getPref().getUserId())) {
                if (nameFilter == null ||
                        nameFilter.equals("") ||
                        statisticsData.getName().toLowerCase().contains(nameFilter.toLowerCase())) {
                    statisticsData.setFriendStatus(userList.optJSONObject(i).optInt("friendStatus", StatisticsData.FRIEND_NO));
                    lobbyScrollElements.get(index).update(statisticsData, stake, offlineDataIndicator);

                    table.add(lobbyScrollElements.get(index)).padTop(5).padBottom(5).row();

                    index++;
                    // Stops once every pooled row is used, since get(index) would otherwise go
                    // past the pool.
                    if (index == lobbyScrollElements.size()) {
                        break;
                    }
                }
            }
        }

        BBLogger.i("processFriends");

        BBLogger.i("ieuwhreiuw");
        BBLogger.i("index = " + index);

        if(index == 0) {
            BBLogger.i("oiwehi " + GameManager.getI().getOnlineServerNew().getOnlineUserList());
        }

        // The search-offline control is offered as the last row only while the field holds text.
        if(nameFilter != null && !nameFilter.equals("")) {
            table.add(offlineSearchGroup).size(offlineSearchGroup.getWidth(), offlineSearchGroup.getHeight()).padTop(50).row();
        }

        addSpaceToTable();
        scrollPane.layout();
        scrollPane.setScrollPercentY(scrollY);
        scrollPane.updateVisualScroll();

        hasData = true;
    }

    /**
     * Sums the top pad, bottom pad and actor height of every cell, then adds a filler for the rest
     * of the pane; for example, a 1300 pane with two 100-high rows padded 5 + 5 gives 220, so the
     * filler is 1080 high.
     */
    public void addSpaceToTable() {
        table.layout();
        float fullHeight = 0;
        for(Cell cell : table.getCells()) {
            fullHeight += cell.getPadTop();
            fullHeight += cell.getPadBottom();
            fullHeight += cell.getActorHeight();
        }

        Actor actor = new Actor();
        actor.setSize(getWidth(), scrollPaneHeight - fullHeight);
        table.add(actor);
    }

    @Override
    public void fadeIn() {
        super.fadeIn();
        updateTable();
    }
}
