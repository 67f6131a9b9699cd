/*
 * Shows a player's profile in a dialog: avatar, name, stake with play, chat and friendship
 * buttons, country, win and loss shares, and Elo, rank and credit figures. The constructor builds
 * the buttons once and registers a server listener. That listener, and fadeIn, first call
 * updateStake and then updateBox, which clears the table and rebuilds every row from the current
 * StatisticsData. updateStake leaves creditStake at -2 when no lookup was made; otherwise the
 * server's value, where -1 means no stake, decides which play button and stake label appear.
 * fadeOut empties the table again.
 */
package com.galmemex.foxandgeese.ui;

import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.ui.Image;
import com.badlogic.gdx.scenes.scene2d.ui.Table;
import com.badlogic.gdx.scenes.scene2d.utils.ClickListener;
import com.badlogic.gdx.utils.Align;
import com.galmemex.foxandgeese.util.BBAssetManager;
import com.galmemex.foxandgeese.util.BBLogger;
import com.galmemex.foxandgeese.util.GameManager;
import com.galmemex.foxandgeese.util.Messages;
import com.galmemex.foxandgeese.util.ServerListener;
import com.galmemex.foxandgeese.util.StatisticsData;

import java.util.Locale;

import org.json.JSONObject;

public class StatisticsBox extends Box {
    private StatisticsData statisticsData;
    private BBLabel name;
    private Table stakeTable;
    private BBLabel stake;
    /**
     * Flag size multiplier; bigIconsScale sizes the Elo and coin header icons and smallIconsScale
     * the icons in the rank rows.
     */
    private float countryScale = 2.4f;
    private float bigIconsScale = 1;
    private float smallIconsScale = 0.5f;
    /**
     * Counts friendship requests sent from this box; during a game only the first one is sent.
     */
    public long numRequests = 0;
    private Table table;
    /**
     * -2 when updateStake made no lookup, -1 when the server reports no stake (the value hasStake
     * tests for), 0 or more for an actual stake.
     */
    private int creditStake;
    private BBButton playButton;
    private BBButton playButtonOffline;
    private BBButton addFriend;
    private BBButton removeFriend;
    private BBButton pendingFriendSend;
    private BBButton pendingFriendReceive;
    private BBLabel userId;
    private BBButton chatButton;
    /**
     * Holds the four friendship buttons stacked at the same spot; updateBox leaves at most one of
     * them visible.
     */
    private BBActor friendInteraction;

    public StatisticsBox() {
        super(Box.STATISTICS);

        // Large box background, 1800 units tall; the table and pokalActor layout below are sized
        // to fit it.
        initBoxImage(BBAssetManager.BOX_BG, BBAssetManager.BOX_WIDTH_L, 1800);
        addBackgroundFadeOutAndDimmer();

        // Rebuilds whenever the online user list or friends list arrives, so stake and friendship
        // state stay current; updateBox returns at once if no player has been shown yet.
        GameManager.getI().getOnlineServerNew().addServerListener(new ServerListener() {
            @Override
            public void onDataReceive(String type, JSONObject data) {
                if (type.equals(Messages.online_user_list) || type.equals(Messages.friends_list)) {
                    updateStake();
                    updateBox();
                }
            }
        });
        // Sized to the whole box; updateBox refills it as the vertical stack of rows.
        table = addBBActor(new Table());
        table.setSize(getWidth(), getHeight());

        // Created through addButton for its styling, then detached so it appears only when
        // updateBox puts it into the action row.
        playButton = setSize(addButton(BBAssetManager.BUTTON_GREEN, "png/ui/play"), 120);
        playButton.remove();
        playButtonOffline = setSize(addButton(BBAssetManager.BUTTON_BLUE, "png/ui/play"), 120);
        // Reads statisticsData at click time, so it uses whichever player the box currently shows.
        playButtonOffline.addListener(new ClickListener() {
            @Override
            public void clicked(InputEvent event, float x, float y) {

                GameManager.getI().getUIScreen().getChooseStakeBox().fadeIn(statisticsData);

            }
        });
        playButtonOffline.remove();

        addFriend = setSize(addButton(BBAssetManager.BUTTON_BLUE, "png/ui/add_friend"), 120);
        removeFriend = setSize(addButton(BBAssetManager.BUTTON_RED, "png/ui/remove_friend"), 120);
        pendingFriendSend = setSize(addButton(BBAssetManager.BUTTON_GREY, "png/ui/add_friend"), 120);
        pendingFriendReceive = setSize(addButton(BBAssetManager.BUTTON_BLUE, "png/ui/pending_friend"), 120);
        // Badge without a counter, keyed "friend"; updateBox points it at the shown user.
        pendingFriendReceive.addNotification(NotificationBadge.WITHOUT_COUNTER, "friend");

        pendingFriendReceive.addListener(new ClickListener(){
            @Override
            public void clicked(InputEvent event, float x, float y) {
                // Hands the badge to the chat box and clears it here, because opening the request
                // dialog handles the pending request.
                GameManager.getI().getUIScreen().getChatBox().setNotificationButton(pendingFriendReceive.getNotificationBadge());

                GameManager.getI().getUIScreen().getFriendshipRequest().fadeInFriendRequest(statisticsData);
                pendingFriendReceive.getNotificationBadge().disableBadge();
            }
        });
        // Hidden user id label in the top-right corner; avatar clicks toggle it only in
        // non-release builds.
        userId = setSize(addLabel(BBAssetManager.FONT_S, ""), 400, 150);
        userId.setVisible(false);
        setActorPosition(userId, getWidth(), getHeight(), Align.topRight);

        addFriend.addListener(new ClickListener() {
            @Override
            public void clicked(InputEvent event, float x, float y) {
                super.clicked(event, x, y);

                // during a game only one friendship request may be sent
                if (GameManager.getI().getScreenKey() != BBScreen.GAME_SCREEN || numRequests == 0) {
                    numRequests++;

                    GameManager.getI().getOnlineServerNew().sendFriendshipRequest(statisticsData);

                }

                // Rebuilds so the friend buttons follow the server's friend map, then refreshes
                // the lobby list if it is on screen.
                updateBox();

                if (GameManager.getI().getScreenKey() == BBScreen.HOME_SCREEN) {
                    GameManager.getI().getHomeScreen().getLobby().updateTable();
                }
            }
        });

        removeFriend.addListener(new ClickListener() {
            @Override
            public void clicked(InputEvent event, float x, float y) {
                super.clicked(event, x, y);

                // Removing a friend goes through declineFriendship, the same server call that
                // refuses a request.
                GameManager.getI().getOnlineServerNew().declineFriendship(statisticsData);

                updateBox();

                if (GameManager.getI().getScreenKey() == BBScreen.HOME_SCREEN) {
                    GameManager.getI().getHomeScreen().getLobby().updateTable();
                }
            }
        });

        // Shown only for confirmed friends; opening it passes its badge to the chat box so that
        // box can update the badge.
        chatButton = setSize(addButton(BBAssetManager.BUTTON_SOLID_BLUE, "png/ui/chat"), 120);
        chatButton.addListener(new ClickListener(){
            @Override
            public void clicked(InputEvent event, float x, float y) {

                GameManager.getI().getUIScreen().getChatBox().setNotificationButton(chatButton.getNotificationBadge());
                GameManager.getI().getUIScreen().getChatBox().fadeIn(statisticsData);
            }
        });

        chatButton.addNotification(NotificationBadge.WITHOUT_COUNTER, "chat");

        friendInteraction = addBBActor(new BBActor());

        // addActor reparents the buttons from the box into this container; its size matches one
        // button, so the four overlap.
        friendInteraction.addActor(addFriend);
        friendInteraction.addActor(removeFriend);
        friendInteraction.addActor(pendingFriendSend);
        friendInteraction.addActor(pendingFriendReceive);
        friendInteraction.setSize(addFriend.getWidth(), addFriend.getHeight());

        playButton.addListener(new ClickListener() {
            @Override
            public void clicked(InputEvent event, float x, float y) {
                // hasStake asks the server again instead of reading creditStake. With a stake, the
                // local credits must cover it: otherwise a dialog offers the shop on Yes, and if
                // they suffice a join request carries the stake.
                if (hasStake()) {
                    if (GameManager.getI().getPref().getCredits() < creditStake) {
                        GameManager.getI().getUIScreen().getYesNoBox().fadeInMessageWithKey("notEnoughCreditTitle", "notEnoughCreditBody");
                        GameManager.getI().getUIScreen().getYesNoBox().clearAndAddListener(new BBActorListener() {
                            @Override
                            public void onYes() {
                                GameManager.getI().getUIScreen().getShopBox().fadeIn();
                            }
                        });
                    } else {
                        GameManager.getI().getOnlineServerNew().sendJoinRoom(statisticsData, creditStake);
                    }
                } else {
                    BBLogger.i("requestListener debug1");

                    // Without a stake, the shown player's credits are compared with the first
                    // entry of getStakes(). Below it the no-credit box opens; otherwise the player
                    // picks a stake.
                    if (statisticsData.getCredits() < GameManager.getI().getStakes().get(0)) {
                        GameManager.getI().getHomeScreen().getNoCreditBox().fadeIn(statisticsData);
                    } else {
                        GameManager.getI().getHomeScreen().getChooseStakeBox().fadeIn(statisticsData);
                    }
                }
            }
        });

    }

    /**
     * True unless the server returns -1 for this player.
     */
    private boolean hasStake() {
        return GameManager.getI().getOnlineServerNew().getUserStake(statisticsData) != -1;
    }

    public BBButton getPlayButton() {
        return playButton;
    }

    @Override
    public void fadeOut() {
        // Clears the table before the base fade so a later fadeIn starts from an empty layout.
        table.clearChildren();
        super.fadeOut();
    }

    public void fadeIn(StatisticsData statisticsData) {
        // Order matters: updateStake reads the stored data, and updateBox reads both the data and
        // creditStake.
        this.statisticsData = statisticsData;
        updateStake();
        updateBox();
        super.fadeIn();
    }

    public void updateBox() {
        // The server listener can fire before any player was shown.
        if (statisticsData == null) return;
        table.clearChildren();

        BBLogger.i("statisticsData.getName() " + statisticsData.getName());
        BBLogger.i("id " + statisticsData.getUserId());
        // A new avatar is built on every rebuild because the table was just cleared.
        Avatar avatar = new Avatar(1.3f);
        avatar.setPosition(getWidthH(), getHeight() - 250, Align.top);
        avatar.setFlag(false);
        avatar.setNeutral();
        avatar.update(statisticsData);
        avatar.addListener(new ClickListener() {
            @Override
            public void clicked(InputEvent event, float x, float y) {
                super.clicked(event, x, y);
                if (!GameManager.getI().isRelease()) {
                    userId.setVisible(!userId.isVisible());
                }
            }
        });
        userId.setText(statisticsData.getUserId());

        table.add(avatar).padBottom(10).padTop(100);
        table.row();

        name = getLabel(BBAssetManager.FONT_M, BBAssetManager.BOX_NONE, Align.center, statisticsData.getName());
        name = layout(name);
        table.add(name).padBottom(30);
        table.row();

        // This local table shadows the field and holds the action row: stake, play button, chat
        // button and friendship buttons. The field is used as this.table from here on.
        Table table = new Table();
        // -1 and -2 both hide the stake label.
        if (creditStake >= 0) {
            stake = addLabel(BBAssetManager.FONT_M, creditStake + "\u00BD");
            stake = layout(stake);
            stake.setColor(GameManager.getI().getGreen());
            table.add(stake).padRight(50);
        }
        // Null when the server's friend map has no entry for this user id.
        StatisticsData friendData = GameManager.getI().getOnlineServerNew().getFriends().get(statisticsData.getUserId());

        // Play buttons need credits strictly above the first stake and a screen other than the
        // game. Any looked-up stake, -1 included, gives the online play button; with -2 only a
        // confirmed friend gets the offline button.
        if (statisticsData.getCredits() > GameManager.getI().getStakes().get(0) && GameManager.getI().getScreenKey() != BBScreen.GAME_SCREEN) {
            if (creditStake != -2) {
                table.add(playButton).size(120).padRight(50);
            } else if(friendData != null && friendData.getFriendStatus() == StatisticsData.FRIEND_YES){
                table.add(playButtonOffline).size(120).padRight(50);
            }
        }

        // The badges are shared across players, so they are pointed at the shown user and
        // recounted on each rebuild.
        chatButton.getNotificationBadge().setUserId(statisticsData.getUserId());
        chatButton.getNotificationBadge().updateNotifications();
        pendingFriendReceive.getNotificationBadge().setUserId(statisticsData.getUserId());
        pendingFriendReceive.getNotificationBadge().updateNotifications();

        // Everything is hidden first, then the friend status turns on one friendship button and,
        // only for FRIEND_YES, the chat button.
        addFriend.setVisible(false);
        pendingFriendSend.setVisible(false);
        removeFriend.setVisible(false);
        pendingFriendReceive.setVisible(false);
        chatButton.setVisible(false);

        if(friendData != null){


            if (friendData.getFriendStatus() == StatisticsData.FRIEND_YES) {

               addFriend.setVisible(false);
               pendingFriendSend.setVisible(false);
               removeFriend.setVisible(true);
               chatButton.setVisible(true);
               pendingFriendReceive.setVisible(false);

           } else if (friendData.getFriendStatus() == StatisticsData.FRIEND_PENDING_SEND) {

               addFriend.setVisible(false);
               pendingFriendSend.setVisible(true);
               removeFriend.setVisible(false);
               pendingFriendReceive.setVisible(false);

           }else if(friendData.getFriendStatus() == StatisticsData.FRIEND_PENDING_RECEIVE){

               addFriend.setVisible(false);
               pendingFriendSend.setVisible(false);
               removeFriend.setVisible(false);
               pendingFriendReceive.setVisible(true);

           } else {
               addFriend.setVisible(true);
           }
       } else {

            addFriend.setVisible(true);
        }

        // Added only when visible, so a hidden chat button takes no cell in the row.
        if(chatButton.isVisible()) table.add(chatButton).size(120).padRight(50);

        table.add(friendInteraction).size(120);

        // On the player's own profile the whole action row is left out.
        if(!statisticsData.getUserId().equals(GameManager.getI().getPref().getUserId())) {
            this.table.add(table).padBottom(20);
            this.table.row();
        }
        Table countryTable = new Table();
        String countryCode = statisticsData.getCountry();
        String isoLan = GameManager.getI().getTranslator().getLan();
        // Country name in the translator's language; a null code becomes an empty region, which
        // gives an empty name.
        String countryName = new Locale(isoLan, countryCode != null ? countryCode : "").getDisplayCountry(new Locale(isoLan));

        // Fallback flag key used when there is no flag image for the country code.
        String key = "wd";

        if (countryCode != null && GameManager.getI().getAssetManager().hasImage("png/flag/" + countryCode)) {
            key = countryCode;
        } else {
            BBLogger.i("code not found " + countryCode);
        }

        Image flag = addImage("png/flag/" + key);
        flag.setSize(flag.getWidth() * countryScale, flag.getHeight() * countryScale);
        countryTable.add(flag).size(flag.getWidth(), flag.getHeight()).padRight(5);

        BBLabel countryLabel = getLabel(BBAssetManager.FONT_S, BBAssetManager.BOX_NONE, Align.left, countryName);
        countryLabel = layout(countryLabel);
        // Names wider than 800 are remade in the smaller font and laid out at width 800.
        if (countryLabel.getWidth() > 800) {
            countryLabel = getLabel(BBAssetManager.FONT_XS, BBAssetManager.BOX_NONE, Align.left, countryName);
            countryLabel = layoutLabelWidth(countryLabel, 800);
        }
        countryTable.add(countryLabel).size(countryLabel.getWidth(), countryLabel.getHeight()).padLeft(20);

        this.table.add(countryTable).padBottom(5).align(Align.center);
        this.table.row();

        BBLabel played = getLabel(BBAssetManager.FONT_XM, BBAssetManager.BOX_NONE, Align.center, GameManager.getI().getTranslator().getText("playedGame", "" + statisticsData.getPlayedGames()));
        played = layout(played);
        this.table.add(played).padBottom(50);
        this.table.row();

        // Math.max returns a float, so the division is in floating point and never divides by
        // zero. Example: 10 played, 6 won, 1 tied gives win 0.6, tie 0.1 and lose 0.3. With 0
        // played, win and tie are 0 and lose is 1, shown as 100% (0).
        float percentTie = statisticsData.getTieGames() / Math.max(1.0f, statisticsData.getPlayedGames());
        float percentWin = statisticsData.getWonGames() / Math.max(1.0f, statisticsData.getPlayedGames());
        float percentLose = 1 - percentWin - percentTie;

        BBLabel won = getLabel(BBAssetManager.FONT_XM, BBAssetManager.BOX_NONE, Align.center, Math.round(percentWin * 100) +"% ("
                +statisticsData.getWonGames() +") "+ GameManager.getI().getTranslator().getText("statWonGames"));
        won = layout(won);
        won.getLabel().setColor(GameManager.getI().getGreen());
        won.updatePadding(BBLabel.PAD_0);
        alignLabel(won, Align.left);
        this.table.add(won).padBottom(10).align(Align.left);
        this.table.row();

        StatBar bar = new StatBar();

        // The bar gets only the loss and win shares; the tie share is whatever remains.
        bar.changeBars(percentLose, percentWin);

        this.table.add(bar).padBottom(10).align(Align.center);
        this.table.row();

        // The lost count is derived the same way as percentLose: played minus won minus tied.
        BBLabel lose = getLabel(BBAssetManager.FONT_XM, BBAssetManager.BOX_NONE, Align.center, Math.round(percentLose * 100) +"% ("
                +(statisticsData.getPlayedGames() - statisticsData.getWonGames() - statisticsData.getTieGames()) +") "+ GameManager.getI().getTranslator().getText("statLostGames"));

        lose = layout(lose);
        lose.getLabel().setColor(GameManager.getI().getRed());
        lose.updatePadding(BBLabel.PAD_0);
        alignLabel(lose, Align.right);
        this.table.add(lose).padBottom(100).align(Align.right);

        this.table.row();

        // Two columns, Elo on the left and credits on the right, held apart by padRight and
        // padLeft of 170, with icons above their captions.
        Table highscoreTable = new Table();

        Image coin = addImage("png/ui/credits");
        Image elo = addImage("png/ui/elo");
        coin.setSize(coin.getWidth() * bigIconsScale, coin.getHeight() * bigIconsScale);
        coin.setColor(GameManager.getI().getBlack());
        elo.setSize(elo.getWidth() * bigIconsScale * 1.2f, elo.getHeight() * bigIconsScale * 1.2f);
        elo.setColor(GameManager.getI().getBlack());
        highscoreTable.add(elo).size(elo.getWidth(), elo.getHeight()).align(Align.center).padRight(170).padBottom(5);
        highscoreTable.add(coin).size(coin.getWidth(), coin.getHeight()).align(Align.center).padLeft(170).padBottom(5);
        highscoreTable.row();
        BBLabel ELO = getLabel(BBAssetManager.FONT_S, BBAssetManager.BOX_NONE, Align.center, "Elo");
        ELO = layout(ELO);
        highscoreTable.add(ELO).size(ELO.getWidth(), ELO.getHeight()).align(Align.center).padRight(170).padBottom(50);
        BBLabel credits = getLabel(BBAssetManager.FONT_S, BBAssetManager.BOX_NONE, Align.center, "Credits");
        credits = layout(credits);
        highscoreTable.add(credits).size(credits.getWidth(), credits.getHeight()).align(Align.center).padLeft(170).padBottom(50);
        this.table.row();

        // Small icons for the two rank rows: a trophy with Elo rank and Elo value, and a trophy
        // with credit rank and credit amount.
        Image pokal = addImage("png/ui/highscore");
        Image pokalCredits = addImage("png/ui/highscore");
        Image coins = addImage("png/ui/credits");
        Image elo2 = addImage("png/ui/elo");
        pokal.setSize(pokal.getWidth() * smallIconsScale, pokal.getHeight() * smallIconsScale);
        pokalCredits.setSize(pokalCredits.getWidth() * smallIconsScale, pokalCredits.getHeight() * smallIconsScale);
        coins.setSize(coins.getWidth() * smallIconsScale, coins.getHeight() * smallIconsScale);
        coins.setColor(GameManager.getI().getGreen());
        elo2.setSize(elo2.getWidth() * smallIconsScale * 1.2f, elo2.getHeight() * smallIconsScale * 1.2f);
        elo2.setColor(GameManager.getI().getBlue());

        BBLabel rankImageLabel = getLabel(BBAssetManager.FONT_XM, BBAssetManager.BOX_NONE, Align.center, Integer.toString(statisticsData.getRank()) +".");
        rankImageLabel = layout(rankImageLabel);
        rankImageLabel.updatePadding(BBLabel.PAD_0);

        BBLabel rankCreditImageLabel = getLabel(BBAssetManager.FONT_XM, BBAssetManager.BOX_NONE, Align.center, Integer.toString(statisticsData.getRankCredit()) +".");
        rankCreditImageLabel = layout(rankCreditImageLabel);

        BBLabel eloLabel = getLabel(BBAssetManager.FONT_XM, BBAssetManager.BOX_NONE, Align.center, Integer.toString(statisticsData.getElo()));
        eloLabel = layout(eloLabel);
        eloLabel.setColor(GameManager.getI().getBlue());
        BBLabel coinLabel = getLabel(BBAssetManager.FONT_XM, BBAssetManager.BOX_NONE, Align.center, GameManager.getI().getFormatedNumber(statisticsData.getCredits()));
        coinLabel = layout(coinLabel);
        coinLabel.setColor(GameManager.getI().getGreen());


        this.table.add(highscoreTable);
        this.table.row();

        // A fixed 800 by 250 panel laid out by hand. Trophies sit at the top at x 0 and x 500, the
        // Elo and coin icons 100 lower at x 16 and x 508, and each value label is placed 30 to the
        // right of its icon.
        BBActor pokalActor = new BBActor();
        pokalActor.setSize(800, 250);

        pokalActor.setActorPosition(pokalActor.addBBActor(pokal), 0, pokalActor.getHeight(), Align.topLeft);
        pokalActor.alignToActor(pokalActor.addBBActor(rankImageLabel), pokal, 30, Align.right, Align.left);
        pokalActor.setActorPosition(pokalActor.addBBActor(elo2), 16, pokalActor.getHeight() - 100, Align.topLeft);
        pokalActor.alignToActor(pokalActor.addBBActor(eloLabel), elo2, 30, Align.right, Align.left);
        pokalActor.setActorPosition(pokalActor.addBBActor(pokalCredits), 500, pokalActor.getHeight(), Align.topLeft);
        pokalActor.alignToActor(pokalActor.addBBActor(rankCreditImageLabel), pokalCredits, 30, Align.right, Align.left);
        pokalActor.setActorPosition(pokalActor.addBBActor(coins), 508, pokalActor.getHeight() - 100, Align.topLeft);
        pokalActor.alignToActor(pokalActor.addBBActor(coinLabel), coins, 30, Align.right, Align.left);

        // The negative top padding pulls the panel up toward the header row.
        this.table.add(pokalActor).size(pokalActor.getWidth(), pokalActor.getHeight()).padTop(-10);

    }

    private void updateStake() {
        BBLogger.i("update stake 0");
        // Only the home screen with a loaded online user list gets a real lookup; in every other
        // case the value stays at the -2 sentinel.
        creditStake = -2;
        if (GameManager.getI().getOnlineServerNew().getOnlineUserList() != null && statisticsData != null
                && GameManager.getI().getScreenKey() == BBScreen.HOME_SCREEN) {
            creditStake = GameManager.getI().getOnlineServerNew().getUserStake(statisticsData);
        }
        BBLogger.i("kjio creditstake = " + creditStake);
    }

    /**
     * Shows the local player's own statistics from preferences.
     */
    public void fadeInMe() {
        fadeIn(GameManager.getI().getPref().getStatisticsData());
    }

    /**
     * Shows the data the server holds as getYourData.
     */
    public void fadeInYou() {
        fadeIn(GameManager.getI().getOnlineServerNew().getYourData());
    }
}
