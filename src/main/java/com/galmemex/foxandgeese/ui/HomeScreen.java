/*
 * Builds the home menu: a background, buttons that open dialog boxes kept in fields, the player's
 * name, rating and credit labels, and a clickable avatar. The constructor runs on every rebuild
 * and branches on the static isFirstTime flag. When returning from a game it may show the rating
 * box, an interstitial ad or a play-again prompt. On first launch it logs startup events and polls
 * until login is done before checking notifications. Repeating actions drain the server's bonus
 * queue and poll notifications, while a server listener refreshes labels, queues pushed bonuses,
 * shows special offers or rebuilds this screen after a user restore or delete.
 */
package com.galmemex.foxandgeese.ui;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.Touchable;
import com.badlogic.gdx.scenes.scene2d.utils.ClickListener;
import com.badlogic.gdx.utils.Align;
import com.galmemex.foxandgeese.actions.RepeatAction;
import com.galmemex.foxandgeese.util.BBAssetManager;
import com.galmemex.foxandgeese.util.BBLogger;
import com.galmemex.foxandgeese.util.Bonus;
import com.galmemex.foxandgeese.util.ClientEvents;
import com.galmemex.foxandgeese.util.DebugMenu;
import com.galmemex.foxandgeese.util.GameManager;
import com.galmemex.foxandgeese.util.Messages;
import com.galmemex.foxandgeese.util.NativeListener;
import com.galmemex.foxandgeese.util.Server;
import com.galmemex.foxandgeese.util.ServerListener;

import org.json.JSONObject;

public class HomeScreen extends UIScreen {

    /**
     * Static, so it survives each new HomeScreen; it is cleared at the end of the first
     * construction and set back to true just before a rebuild triggered by restore_user_done or
     * delete_client, so that rebuild repeats the first-launch work.
     */
    public static boolean isFirstTime = true;
    /**
     * Static time in milliseconds of the last interstitial request; it starts at 0, so the first
     * eligible return from a game passes the 40 second gap check.
     */
    private static long lastTimePlayed;
    /**
     * Set when the player accepts the doubleBonus offer and read and cleared by showReward, which
     * then pays the daily bonus amount instead of the standard reward.
     */
    private boolean isDoubleReward = false;
    private BBButton onlineButton;
    private OnlineUserBadge onlineUserBadge;
    private Avatar avatar;
    private BBLabel name, elo, credits;
    private SettingsBox settingsBox;
    private HighScoreBox highScoreBox;
    private GenericBox infoBox;
    private RatingBox ratingBox;
    private ChooseOpponentBox chooseOpponentBox;
    private AIStrengthBox aiStrengthBox;
    private ChooseOnlineOption chooseOnlineOption;
    private Lobby lobby;
    private NoCreditBox noCreditBox;
    private ChooseScoreList chooseScoreList;
    private GenericBox creditBonusBox, updateInfoBox;
    private CountryFlagBox countryFlagBox;
    private AvatarCreatorBox avatarCreatorBox;
    private GenericBox buyAvatarBox;
    private GenericBox doubleBonus;

    private GenericBox gdprBox;
    private GenericBox loginMessageBox;

    private AdActor adActor;
    private GenericBox playOfflineAgain;
    private SpecialOffer specialOffer;

    private DebugMenu debugMenu;

    public HomeScreen() {
        super(ScreenActor.HOME);

        setSize(GameManager.getI().getWorldWidth(), GameManager.getI().getWorldHeight());

        addBackground("jpg/bg_home");

        // The online and offline buttons share this baseline and the x of getWidthH() + 13; online
        // is anchored by its bottom-right and offline by its bottom-left, so they sit side by side
        // meeting just right of center.
        float onlinePosY = 900;
        onlineButton = setActorPosition(addButtonByName("png/ui/online_up", "png/ui/online_down"),
                getWidthH() + 13, onlinePosY, Align.bottomRight);
        onlineButton.addListener(new ClickListener() {

            @Override
            public void clicked(InputEvent event, float x, float y) {

                // GDPR consent is checked before anything else, so without it the consent box
                // opens instead of the lobby; a locked user gets no response. The lobby is reached
                // through GameManager's home screen rather than this instance's field.
                if (!GameManager.getI().getPref().isGDPR()) {
                    showGDPR();
                } else if (!GameManager.getI().getPref().isUserLocked()) {
                    GameManager.getI().getHomeScreen().getLobby().fadeIn();
                }
            }
        });
        onlineButton.addNotification(NotificationBadge.WITHOUT_COUNTER, "onlineNotification");
        // Automatic badge placement is switched off before the fixed 362, 100 offset is applied to
        // the badge.
        onlineButton.setNotificationPositionAuto(false);
        onlineButton.getNotificationBadge().moveBy(362, 100);

        setActorPosition(addButtonByName("png/ui/offline_up", "png/ui/offline_down"),
                getWidthH() + 13, onlinePosY, Align.bottomLeft).addListener(new ClickListener() {
            @Override
            public void clicked(InputEvent event, float x, float y) {

                chooseOpponentBox.fadeIn();
            }
        });

        // Settings, bug report and info sit on the y = 555 row at center -290, center and center
        // +290; shop, share and high score use the same three columns on the y = 775 row.
        setActorPosition(addButtonByName("png/ui/settings_up", "png/ui/settings_down"),
                getWidthH() - 290,
                555, Align.center).addListener(new ClickListener() {
            @Override
            public void clicked(InputEvent event, float x, float y) {

                settingsBox.fadeIn();
            }
        });

        setActorPosition(addButtonByName("png/ui/info_up", "png/ui/info_down"),
                getWidthH() + 290,
                555, Align.center).addListener(new ClickListener() {
            @Override
            public void clicked(InputEvent event, float x, float y) {

                infoBox.fadeIn();
            }
        });


        BBButton bugButton = setActorPosition(addButtonByName("png/ui/bug_up", "png/ui/bug_down"),
                getWidthH(),
                555, Align.center);
        bugButton.addListener(new ClickListener() {
            @Override
            public void clicked(InputEvent event, float x, float y) {

                GameManager.getI().getGameListener().openHelpShift();
            }
        });
        bugButton.addNotification(NotificationBadge.WITHOUT_COUNTER, "helpShift");
        bugButton.updateBadgePadding(-85, -85);

        setActorPosition(addButtonByName("png/ui/shop_up", "png/ui/shop_down"),
                getWidthH() - 290,
                775, Align.center).addListener(new ClickListener() {
            @Override
            public void clicked(InputEvent event, float x, float y) {

                // Clicks are ignored until the shop reports its content as loaded.
                if (shopBox.isIsLoaded()) {
                    shopBox.fadeIn();
                }
            }
        });

        setActorPosition(addButtonByName("png/ui/highscore_up", "png/ui/highscore_down"),
                getWidthH() + 290,
                775, Align.center).addListener(new ClickListener() {
            @Override
            public void clicked(InputEvent event, float x, float y) {

                highScoreBox.fadeIn();
            }
        });

        float rewardWidth = 1593;
        float rewardHeight = 620;
        // A 1593 by 620 button hung from its top edge at y = 368 below the center; clicking
        // anywhere on it opens the statistics box.
        BBButton rewardButton = setActorPosition(
                setSize(addButton(BBAssetManager.BUTTON_ROUND_EDGES), rewardWidth, rewardHeight),
                getWidthH(), 368,
                Align.top);
        rewardButton.addListener(new ClickListener() {
            @Override
            public void clicked(InputEvent event, float x, float y) {

                statisticsBox.fadeInMe();
            }
        });

        setActorPosition(addButtonByName("png/ui/share_up", "png/ui/share_down"),
                getWidthH() + 0,
                775, Align.center).addListener(new ClickListener() {
            @Override
            public void clicked(InputEvent event, float x, float y) {

                BBLogger.event("SHARE_CLICKED_0");
                GameManager.getI().getGameListener().shareLink(GameManager.getI().getShareUrl());
            }
        });

        onlineUserBadge = setActorPosition(addBBActor(new OnlineUserBadge()), 335, 1095, Align.bottomLeft);

        // Scale is 1.8 on notched devices and 1.6 otherwise.
        avatar = addBBActor(new Avatar(GameManager.getI().isNotch() ? 1.8f : 1.6f, 0.5f));
        avatar.setFlag(true);
        avatar.setPosition(getWidthH() - 340, 0, Align.bottom);
        avatar.addListener(new ClickListener() {
            @Override
            public void clicked(InputEvent event, float x, float y) {

                avatarCreatorBox.fadeIn();
            }
        });

        name = setSize(addLabel(BBAssetManager.FONT_L, ""), 700, 110).setAlignment(Align.left).updatePadding(BBLabel.PAD_0);
        name.setPosition(400, 215, Align.bottomLeft);

        // Credits are placed to the right of this label: x = 400 + 300 + 10 = 710, right-aligned
        // within 330 units, so the text ends at x = 1040.
        elo = setSize(addLabel(BBAssetManager.FONT_S, ""), 300, 110).setAlignment(Align.left).updatePadding(BBLabel.PAD_0);
        elo.setPosition(400, 110, Align.bottomLeft);
        elo.setColor(GameManager.getI().getBlue());

        credits = setSize(addLabel(BBAssetManager.FONT_S, ""), 330, 110).setAlignment(Align.right).updatePadding(BBLabel.PAD_0);
        credits.setPosition(400 + elo.getWidth() + 10, 110, Align.bottomLeft);
        credits.setColor(GameManager.getI().getGreen());

        // On notched devices the three labels drop 30 units and the avatar drops by the vertical
        // padding plus 70.
        if (GameManager.getI().isNotch()) {
            elo.moveBy(0, - 30);
            credits.moveBy(0, - 30);
            name.moveBy(0, -30);
            avatar.moveBy(0, -GameManager.getI().getPadY() - 70);
        }


        // Labels ignore touches so taps over them reach the actors underneath.
        name.setTouchable(Touchable.disabled);
        elo.setTouchable(Touchable.disabled);
        credits.setTouchable(Touchable.disabled);

        // The boxes are added after the buttons, so scene2d draws them above the buttons and tests
        // them first for hits while they are shown.
        settingsBox = setToCenter(addBBActor(new SettingsBox()));
        highScoreBox = setToCenter(addBBActor(new HighScoreBox()));
        infoBox = setToCenter(addBBActor(new GenericBox(Box.INFO)));
        ratingBox = setToCenter(addBBActor(new RatingBox()));

        chooseOpponentBox = setToCenter(addBBActor(new ChooseOpponentBox()));
        aiStrengthBox = setToCenter(addBBActor(new AIStrengthBox()));
        chooseOnlineOption = setToCenter(addBBActor(new ChooseOnlineOption()));
        lobby = setToCenter(addBBActor(new Lobby()));
        noCreditBox = setToCenter(addBBActor(new NoCreditBox()));
        chooseScoreList = setToCenter(addBBActor(new ChooseScoreList()));
        creditBonusBox = setToCenter(addBBActor(new GenericBox(Box.CREDIT_BONUS)));
        updateInfoBox = setToCenter(addBBActor(new GenericBox(Box.MESSAGE_BOX)));
        countryFlagBox = setToCenter(addBBActor(new CountryFlagBox()));
        avatarCreatorBox = setToCenter(addBBActor(new AvatarCreatorBox()));
        buyAvatarBox = setToCenter(addBBActor(new GenericBox(Box.YES_NO_BOX)));
        doubleBonus = setToCenter(addBBActor(new GenericBox(Box.YES_NO_BOX)));
        gdprBox = setToCenter(addBBActor(new GenericBox(Box.GDPR)));
        loginMessageBox = setToCenter(addBBActor(new GenericBox(Box.MESSAGE_BOX)));

        // The flag is set before the ad starts so that showReward, when it runs, pays the daily
        // bonus amount rather than the standard reward.
        doubleBonus.addBbActorListener(new BBActorListener() {
            @Override
            public void onYes() {

                BBLogger.event("WATCH_DOUBLE_BONUS");
                isDoubleReward = true;
                playRewardedAd();
            }
        });

        adActor = setToCenter(addBBActor(new AdActor()));

        setActorPosition(addBBActor(new RewardButton()), 900, 365, Align.center);

        buyAvatarBox.addBbActorListener(new BBActorListener() {
            @Override
            public void onYes() {

                // If the outfit total exceeds the player's credits, the shared yes/no box offers
                // the shop; clearAndAddListener replaces any earlier listener, so opening the shop
                // is its only yes action. Otherwise the outfit is bought.
                if (avatarCreatorBox.getTotalPrice() > GameManager.getI().getPref().getCredits()) {

                    GameManager.getI().getUIScreen().getYesNoBox().fadeInMessageWithKey("notEnoughCreditTitle", "notEnoughCreditBody");

                    GameManager.getI().getUIScreen().getYesNoBox().clearAndAddListener(new BBActorListener() {
                        @Override
                        public void onYes() {

                            GameManager.getI().getUIScreen().getShopBox().fadeIn();
                        }
                    });
                } else {
                    avatarCreatorBox.buyOutfit();
                }
            }

            @Override
            public void onNo() {
            }
        });

        playOfflineAgain = setToCenter(addBBActor(new GenericBox(Box.YES_NO_BOX)));
        playOfflineAgain.addBbActorListener(new BBActorListener() {
            @Override
            public void onYes() {

                // Same opponent-to-server choice as startOfflineGame: HUMAN selects PVP, anything
                // else PVC, then a new game screen replaces this one.
                if (GameManager.getI().getPref().getOpponentKey() == ChooseOpponentBox.HUMAN) {

                    GameManager.getI().setServerKey(Server.PVP);

                } else {

                    GameManager.getI().setServerKey(Server.PVC);
                }

                GameManager.getI().getGame().setScreen(new BBScreen(BBScreen.GAME_SCREEN));
            }
        });

        // Labels are filled before the branches below, which may open boxes over them.
        updateUserInfo();

        if (!isFirstTime) {

            // showRating is evaluated once, first, because it increments the try counter and may
            // open the rating box; a true result suppresses both the interstitial and the
            // play-again prompt so they do not stack on the rating box.
            final boolean showRating = showRating();
            BBLogger.i("GameManager.getI().getPref().isAdFree() = " + !GameManager.getI().getPref().isAdFree());
            BBLogger.i("!showRating = " + !showRating);
            BBLogger.i("lastTimePlayed + 60 * 1000 < System.currentTimeMillis() = " + (lastTimePlayed + 60 * 1000 < System.currentTimeMillis()));

            // The interstitial needs no rating box, more than 40000 ms since the last request, and
            // no ad-free purchase. Example: last request at 100000 ms and a return at 130000 ms
            // gives 140000 < 130000, which is false, so no ad. The timestamp is updated before the
            // request, so a failed load still restarts the gap.
            if (!showRating && lastTimePlayed + 40 * 1000 < System.currentTimeMillis()
                    && !GameManager.getI().getPref().isAdFree()) {
                lastTimePlayed = System.currentTimeMillis();
                GameManager.getI().getGameListener().playInterstitialAd(new NativeListener() {
                    @Override
                    public void playAd(boolean isLoaded) {
                        BBLogger.i("playAd " + isLoaded);
                        // The callback can arrive after the game is disposed, so it returns early.
                        // A loaded ad pauses the music; otherwise the in-game AdActor is tried
                        // instead, posted so it runs on the rendering thread.
                        if (GameManager.getI().isDisposed()) return;
                        if (isLoaded)
                            GameManager.getI().getAssetManager().pauseMusic();
                        if (!isLoaded) {
                            Gdx.app.postRunnable(new Runnable() {
                                @Override
                                public void run() {

                                    adActor.tryShowAd();
                                }
                            });
                        }
                    }

                    @Override
                    public void adDone() {
                        // Music is resumed only once the ad reports it is done.
                        super.adDone();
                        GameManager.getI().getAssetManager().resumeMusic();
                    }
                });
            }

            // The play-again prompt appears only after offline games, and only when the rating box
            // was not shown.
            if (!showRating && !GameManager.getI().isOnlineServer()) {
                playOfflineAgain.fadeInMessageWithKey("playAgainTitle", "playAgainBody");
            }

            // The reply arrives later as show_special_offer and is handled by the listener below.
            GameManager.getI().getOnlineServerNew().requestSpecialOffer();

            GameManager.getI().getOnlineServerNew().clearLeaderBoard();
        }

        if (isFirstTime) {

            BBLogger.i("isFirstTime");
            isFirstTime = false;

            GameManager.getI().getAssetManager().updateMusic();

            if (!GameManager.getI().isRelease()) {
                BBLogger.event("IS_NOT_RELEASE");
            } else {
                BBLogger.event("IS_RELEASE");
            }

            BBLogger.event("APP_OPEN");

            if (GameManager.getI().isNoIAP()) BBLogger.event("IS_NO_IAP");

            // wait for login before checking notifications once
            addAction(new RepeatAction(0.2f, false) {
                // On each 0.2 s tick it tests isLoginDone; the first tick that finds it true calls
                // checkNotifications, which also sends the offline invite, and stop ends the
                // repetition.
                public void run() {

                    if (GameManager.getI().getOnlineServerNew().isLoginDone()) {

                        checkNotifications();

                        stop();
                    }
                }
            });

            // Ranks are requested only on the first launch, unlike the updates below, which run on
            // every build.
            GameManager.getI().getOnlineServerNew().getMyRanks();
        }

        BBLogger.i("iwuehriuwerh " + GameManager.getI().getPref().getDeviceId());

        // These requests run on every build; replies such as get_global_client_settings come back
        // through the listener below and refresh the labels.
        GameManager.getI().getOnlineServerNew().updateUserSettings();
        GameManager.getI().getOnlineServerNew().updateServerSettings();
        GameManager.getI().getOnlineServerNew().updateUserData();

        GameManager.getI().getAssetManager().setFullMusicVolume();

        // Every 0.5 s, at most one queued bonus is shown, and nothing is shown while
        // creditBonusBox is visible. For example, two pushed bonuses appear one after the other:
        // the second waits until the first box closes.
        addAction(new RepeatAction(0.5f) {
            @Override
            public void run() {

                if (GameManager.getI().getOnlineServerNew().getBonuses().size() == 0
                        || creditBonusBox.isVisible()) return;

                if (GameManager.getI().getOnlineServerNew().getBonuses().getFirst() == null) {
                    return;
                }

                // The head of the queue is read for the event name and the analytics log, then
                // removed by pop when it is handed to the box.
                GameManager.getI().getOnlineServerNew().sendEvent(ClientEvents.bonus +
                        "_" + GameManager.getI().getOnlineServerNew().getBonuses().getFirst().getKey());
                BBLogger.event("SOW_BONUS_" + GameManager.getI().getOnlineServerNew().getBonuses().getFirst().getKey());
                creditBonusBox.fadeInBonus(GameManager.getI().getOnlineServerNew().getBonuses().pop());
            }
        });

        GameManager.getI().getOnlineServerNew().getDailyBonus();

        // Server notifications are polled every 2 seconds for as long as this screen's actions
        // run.
        addAction(new RepeatAction(2) {
            @Override
            public void run() {

                GameManager.getI().getOnlineServerNew().checkNotifications();
            }
        });

        specialOffer = setToCenter(addBBActor(new SpecialOffer()));

        // The listener is added on every construction of a HomeScreen; BBScreen drops it when the
        // next screen is built, so a rebuild leaves only the new screen's listener.
        GameManager.getI().getOnlineServerNew().addServerListener(new ServerListener() {

            @Override
            public void onDataReceive(String key, JSONObject object) {

                // Dispatch is by message key. A special offer is shown only if one is stored.
                // restore_user, client settings and scores refresh the labels. A server bonus is
                // queued for the 0.5 s action above. restore_user_done and delete_client rebuild
                // the home screen.
                if (key.equals(Messages.show_special_offer)) {
                    JSONObject so = GameManager.getI().getOnlineServerNew().getSpecialOffer();
                    if (so != null) {
                        specialOffer.fadeIn(so);
                    }
                } else if (key.equals(Messages.restore_user)
                        || key.equals(Messages.get_global_client_settings)
                        || key.equals(Messages.get_scores)) {
                    updateUserInfo();
                } else if (key.equals(Messages.server_bonus)) {
                    // A missing credits field yields a bonus of 0.
                    GameManager.getI().getOnlineServerNew().getBonuses().add(new Bonus(Bonus.PUSH,
                            object.optInt("credits", 0)));
                } else if (key.equals(Messages.restore_user_done)
                        || key.equals(Messages.delete_client)) {

                    // The flag is reset before the new screen is built so that its constructor
                    // takes the first-launch path. The message box is then looked up through
                    // GameManager after setScreen, rather than through this instance's field.
                    isFirstTime = true;
                    GameManager.getI().getGame().setScreen(new BBScreen(BBScreen.HOME_SCREEN));

                    if (key.equals(Messages.restore_user_done)) {
                        GameManager.getI().getHomeScreen().getLoginMessageBox().fadeInMessageWithKey("", "logIn");
                    } else {
                        GameManager.getI().getHomeScreen().getLoginMessageBox().fadeInMessageWithKey("", "logOff");
                    }
                }
            }
        });

        if (!GameManager.getI().isRelease()) {

            // Non-release builds only: a 500 unit button 700 units above center opens the debug
            // menu. debugMenu is assigned only in this branch, so the listener exists only when
            // the menu does.
            BBButton debugMenuButton = setActorPosition(setSize(addButton(), 500), getWidthH(), getHeightH() + 700, Align.center);
            debugMenuButton.addListener(new ClickListener() {
                @Override
                public void clicked(InputEvent event, float x, float y) {
                    super.clicked(event, x, y);

                    debugMenu.fadeIn();
                }
            });

            debugMenu = setToCenter(addBBActor(new DebugMenu()));
            debugMenu.moveBy(0, 400);
        }

        // Each home build resets the game id to -1.
        GameManager.getI().getOnlineServerNew().setGameId(-1);
    }

    /**
     * Returns false at once, without touching the counters, when the last game was not won.
     * Otherwise the try counter always rises by one. Example: show 0 and try 0 opens the box (show
     * 1, try 1); tries 1 to 14 do not; try 15 with show 1 opens it again (show 2); after that only
     * tries that are multiples of 50 do. A store visit stops it for good.
     */
    private boolean showRating() {
        BBLogger.i("showRating");
        if (!EndGameBox.isWin) {

            BBLogger.i("did not win game");
            return false;
        }

        boolean showRating;
        final int numRatingShow = GameManager.getI().getPref().getNumRatingShow();
        final int numRatingTry = GameManager.getI().getPref().getNumRatingTry();

        BBLogger.i("num rating show = " + numRatingShow + ", numRatingTry = " + numRatingTry + ", " + GameManager.getI().getPref().isSentToStore());

        showRating = !GameManager.getI().getPref().isSentToStore() && // not already sent to the store
                (
                        (numRatingShow == 0 && numRatingTry == 0) || // first time
                                (numRatingShow == 1 && numRatingTry == 15) || // second time
                                (numRatingShow > 1 && numRatingTry % 50 == 0) // after that, every 50 tries
                );

        GameManager.getI().getPref().setNumRatingTry(numRatingTry + 1);

        // The show count rises only when the box actually opens; the null check covers a call made
        // before ratingBox is assigned.
        if (showRating && ratingBox != null) {
            ratingBox.fadeIn();
            GameManager.getI().getPref().setNumRatingShow(numRatingShow + 1);
            return true;
        }
        return false;
    }

    /**
     * Pays either the daily bonus amount, after an accepted double-bonus offer, or the configured
     * "reward" credits, and clears the flag so the next reward is standard.
     */
    public void showReward() {
        BBLogger.i("showReward");
        int reward;
        if (isDoubleReward) {
            BBLogger.event("REDEEM_DOUBLE_BONUS");
            isDoubleReward = false;
            reward = GameManager.getI().getPref().getDailyBonus();
        } else {
            reward = GameManager.getI().getCredits("reward");
        }
        creditChangeBox.fadeInCreditChange(reward, "reward");
    }

    @Override
    public void onRootBack() {
        // The back key on the home screen opens the exit confirmation.
        exitGameBox.fadeIn();
    }

    public void updateUserInfo() {

        name.setText(GameManager.getI().getPref().getUserName());
        credits.setText(GameManager.getI().getSuffixNum(GameManager.getI().getPref().getCredits(), 5) + "½");
        elo.setText(GameManager.getI().getPref().getElo() + "¼");

        // The avatar is redrawn from the stored statistics data on every refresh.
        avatar.update(GameManager.getI().getPref().getStatisticsData());
    }

    /**
     * Chooses PVP when the saved opponent is HUMAN and PVC otherwise, then replaces this screen
     * with a new game screen.
     */
    public void startOfflineGame() {

        if (GameManager.getI().getPref().getOpponentKey() == ChooseOpponentBox.HUMAN) {

            GameManager.getI().setServerKey(Server.PVP);

        } else {

            GameManager.getI().setServerKey(Server.PVC);
        }

        GameManager.getI().getGame().setScreen(new BBScreen(BBScreen.GAME_SCREEN));
    }

    /**
     * Called by the first-launch login poll and by onResume; besides checking notifications it
     * also sends any pending offline invite.
     */
    public void checkNotifications() {

        BBLogger.i("checkNotifications aiiuh");
        GameManager.getI().getOnlineServerNew().checkNotifications();
        GameManager.getI().getOnlineServerNew().sendOfflineInvite();
    }

    public void onResume() {
        checkNotifications();

    }

    public AIStrengthBox getAiStrengthBox() {
        return aiStrengthBox;
    }

    public Lobby getLobby() {
        return lobby;
    }

    public NoCreditBox getNoCreditBox() {
        return noCreditBox;
    }

    public HighScoreBox getHighScoreBox() {
        return highScoreBox;
    }

    public CountryFlagBox getCountryFlagBox() {
        return countryFlagBox;
    }

    public GenericBox getBuyAvatarBox() {
        return buyAvatarBox;
    }

    public GenericBox getDoubleBonus() {
        return doubleBonus;
    }

    /**
     * Replaces the box reference only; listeners attached in the constructor stay on the old box.
     */
    public void setDoubleBonus(GenericBox doubleBonus) {
        this.doubleBonus = doubleBonus;
    }

    public SpecialOffer getSpecialOffer() {
        return specialOffer;
    }

    public AdActor getAdActor() {
        return adActor;
    }

    public void showGDPR() {
        // Opened by the online button whenever GDPR consent has not been recorded.
        gdprBox.fadeInMessageWithKey("gdprTitle", "gdprBody");
    }

    public SettingsBox getSettingsBox() {
        return settingsBox;
    }

    public AvatarCreatorBox getAvatarCreatorBox() {
        return avatarCreatorBox;
    }

    public BBButton getOnlineButton() {
        return onlineButton;
    }

    public GenericBox getLoginMessageBox() {
        return loginMessageBox;
    }

    /**
     * Music is paused before the request regardless of whether an ad loads, and resumed only in
     * adDone.
     */
    public void playRewardedAd() {

        GameManager.getI().getAssetManager().pauseMusic();
        GameManager.getI().getGameListener().playRewardAd(new NativeListener() {
            @Override
            public void adDone() {
                super.adDone();
                GameManager.getI().getAssetManager().resumeMusic();
            }
        });
    }
}
