/*
 * Builds one configurable popup box whose contents are chosen by the integer key given to the
 * constructor. The key selects a message or yes/no prompt, a loading box, GDPR consent, a credit
 * counter, a scrollable help table, or a server-driven prompt for game invites, friend requests,
 * update notices or revenge offers. Server-driven variants register a ServerListener that fills
 * the title and body, then fades the box in when a matching message tag arrives. The title and
 * body labels are sized by layoutBox, which sets the box height from the label heights, the button
 * flag and the GDPR extras. layoutBox runs once at construction and again on the frame after each
 * fadeIn whenever isLayoutFadeIn is set.
 */
package com.galmemex.foxandgeese.ui;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.Touchable;
import com.badlogic.gdx.scenes.scene2d.ui.Image;
import com.badlogic.gdx.scenes.scene2d.ui.ScrollPane;
import com.badlogic.gdx.scenes.scene2d.ui.Table;
import com.badlogic.gdx.scenes.scene2d.utils.ClickListener;
import com.badlogic.gdx.utils.Align;
import com.galmemex.foxandgeese.actions.RunAction;
import com.galmemex.foxandgeese.util.BBAssetManager;
import com.galmemex.foxandgeese.util.BBLogger;
import com.galmemex.foxandgeese.util.Bonus;
import com.galmemex.foxandgeese.util.GameManager;
import com.galmemex.foxandgeese.util.Messages;
import com.galmemex.foxandgeese.util.NativeListener;
import com.galmemex.foxandgeese.util.ServerListener;
import com.galmemex.foxandgeese.util.StatisticsData;

import org.json.JSONObject;

public class GenericBox extends Box {
    /**
     * Assigned only by fadeInFriendRequest. fadeOut reads it to send the friend notification, and
     * both fade methods log it. The GAME_REQUEST listener declares its own local of the same name,
     * so invites leave this field untouched.
     */
    private StatisticsData statisticsData;

    /**
     * When true, the constructor ends with one layoutBox call, and every fadeIn schedules another.
     * initTextAndBody also sets it, so every key that creates its title and body labels gets this
     * relayout.
     */
    private boolean isLayoutFadeIn = false;
    /**
     * Adds 280 to both the box height and the body's bottom offset in layoutBox, which reserves
     * room for the button row or the bottom widget.
     */
    private boolean isButton = false;

    /**
     * The title and body labels exist only for keys whose branch calls initTextAndBody. setText,
     * fadeInError and layoutBox therefore apply only to those keys.
     */
    protected BBLabel body;
    protected BBLabel title;

    /**
     * Created only for CREDIT_CHANGE and CREDIT_BONUS. fadeInBonus and fadeInCreditChange need it.
     */
    private ValueCounter valueCounter;

    /**
     * Assigned only for INFO, and it must be set before any addToTable call, which appends rows to
     * it.
     */
    private Table table;

    /**
     * Only FRIENDSHIP_REQUEST stores its avatar here, for fadeInFriendRequest to use. GAME_REQUEST
     * and FRIENDSHIP_ACCEPTED keep their avatars in local finals instead.
     */
    private Avatar avatar;

    /**
     * Stored when a revenge message arrives. The REVENGE_BOX yes handler reads it, so it must be
     * set before that box is answered.
     */
    private StatisticsData revengeOpponent;

    /**
     * Background image from initEmptyBox. layoutBox resizes it so it always matches the box
     * height.
     */
    private Image box;

    /**
     * Exists only for the GDPR key. layoutBox places it at y 390, inside the 200 extra pixels it
     * reserves for that key.
     */
    private BBButton moreInformation;

    /**
     * These fonts are read only when initTextAndBody creates the labels. Any override, as in the
     * GDPR branch, must come before that call.
     */
    private String titleFont = BBAssetManager.FONT_M;
    private String bodyFont = BBAssetManager.FONT_S;


    /**
     * Each branch follows the same order: background image first, then the dimmer, then the
     * labels, then buttons or widgets and server listeners. Widgets placed here use the box width,
     * which initEmptyBox has just set.
     */
    public GenericBox(int key) {
        super(key);

        // Simple message style boxes with title, body and optional buttons
        if (key == MESSAGE_BOX
                || key == LOADING_BOX
                || key == YES_NO_BOX
                || key == EXIT_APP
                || key == EXIT_GAME
                || key == YES_NO_BOX_OBLIGATION
                || key == RECONNECTING_BOX
                || key == GDPR) {
            isLayoutFadeIn = true;

            // Height 0 is a placeholder; layoutBox later derives the real height from the text.
            initEmptyBox(0);

            // The GDPR font swap must happen here, before initEmptyTitleAndBody below, because the
            // labels take their fonts at creation.
            if (key == GDPR){
                titleFont = BBAssetManager.FONT_S;
                bodyFont = BBAssetManager.FONT_XM;
                moreInformation = addTextButton(BBAssetManager.FONT_XM, BBAssetManager.BUTTON_BLUE, GameManager.getI().getTranslator().getText("moreInfo"));
                moreInformation.addListener(new ClickListener() {
                    @Override
                    public void clicked(InputEvent event, float x, float y) {
                        super.clicked(event, x, y);

                        Gdx.net.openURI(GameManager.getI().getGdprLink());

                    }
                });
                // The fixed 120 height fits inside the 200 extra pixels that layoutBox adds for
                // GDPR above the yes/no row.
                moreInformation.setHeight(120);

                // Yes stores consent. It fades in the lobby and syncs the settings toggle only
                // when the user is not locked and the settings box is hidden. No always stores the
                // refusal and syncs the toggle.
                addBbActorListener(new BBActorListener() {
                    @Override
                    public void onYes() {
                        super.onYes();
                        BBLogger.event("GDPR_YES");
                        GameManager.getI().getPref().setGDPR(true);
                        if (!GameManager.getI().getPref().isUserLocked() && !GameManager.getI().getHomeScreen().getSettingsBox().isVisible()){
                            GameManager.getI().getHomeScreen().getLobby().fadeIn();
                            // The slider is set from the value read back out of the preferences,
                            // so the toggle shows what was actually stored.
                            GameManager.getI().getHomeScreen().getSettingsBox().getToggles().get(SettingsBox.GDPPR).setSlider(GameManager.getI().getPref().isGDPR());
                        }
                    }

                    @Override
                    public void onNo() {
                        super.onNo();
                        BBLogger.event("GDPR_NO");
                        GameManager.getI().getPref().setGDPR(false);
                        GameManager.getI().getHomeScreen().getSettingsBox().getToggles().get(SettingsBox.GDPPR).setSlider(GameManager.getI().getPref().isGDPR());
                    }
                });

            }

            // The obligation and reconnecting boxes get only the dimmer. The other keys also get
            // bgFadeOut, the actor that fadeIn toggles for LOADING_BOX and that layoutBox centers.
            if (key == YES_NO_BOX_OBLIGATION || key == RECONNECTING_BOX){
                addBackgroundDimmer();
            } else {
                addBackgroundFadeOutAndDimmer();
            }

            initEmptyTitleAndBody();

            if (key == YES_NO_BOX || key == YES_NO_BOX_OBLIGATION || key == GDPR){
                addYesNo(true);
            } else if (key == LOADING_BOX || key == RECONNECTING_BOX) {

                // The loading indicator sits centered at y 180. enableButtonLayout reserves 280
                // pixels beneath the body even though no buttons are added.
                setActorPosition(addLoading(), getWidthH(), 180, Align.bottom);
                enableButtonLayout();
            } else if (key == EXIT_APP || key == EXIT_GAME) {
                // These locals shadow the label fields and hold translation keys, not display
                // text.
                String title;
                String body;
                if (key == EXIT_APP) {
                    title = "exitAppTitle";
                    body = "exitAppBody";
                } else {
                    title = "exitGameTitle";
                    body = "exitGameBody";
                }
                setTextWithKey(title, body);
                addYesNo();

                if (key == EXIT_APP) {
                    // Only EXIT_APP gets a yes handler here, which quits the application.
                    // EXIT_GAME receives none in this constructor.
                    addBbActorListener(new BBActorListener() {
                        @Override
                        public void onYes() {
                            BBLogger.i("ON EXIT YES");
                            Gdx.app.exit();
                        }
                    });
                }
            }

        } else if (key == CREDIT_CHANGE) {
            // This box keeps a fixed height of 500 and never sets isLayoutFadeIn, so layoutBox
            // never resizes it. The title is wrapped to the width less two pads and pinned to the
            // top, and the counter sits BOX_TOP_PAD + 100 above the bottom.
            initEmptyBox(500);
            addBackgroundFadeOutAndDimmer();

            title = addLabel(BBAssetManager.FONT_M, GameManager.getI().getTranslator().getText("creditChange"));

            title = layoutLabelWidth(title, getWidth() - BBAssetManager.BOX_TOP_PAD * 2);
            title.setPosition(getWidthH(), getHeight() - BBAssetManager.BOX_TOP_PAD, Align.top);

            valueCounter = addBBActor(new ValueCounter());
            valueCounter = setActorPosition(valueCounter, getWidthH(), BBAssetManager.BOX_TOP_PAD + 100, Align.bottom);

        } else if (key == INFO) {
            // A tall fixed box. The first row is an unpadded title, and each later two-argument
            // call adds a body row with 40 of top padding.
            initEmptyBox(1800);
            addBackgroundFadeOutAndDimmer();
            table = addTable();
            addToTable("infoGameTitle0", true, false);
            addToTable("infoGameBody0", false);
            addToTable("infoGameBody1", false);
            addToTable("infoGameBody2", false);
            addToTable("infoGameBody3", false);
            addToTable("infoGameBody4", false);
            addToTable("infoGameBody5", false);
            addToTable("infoGameBody6", false);
            addToTable("infoGameBody7", false);
            addToTable("infoGameBody8", false);
            addToTable("infoGameBod9", false);
            // The cell scales the image by 1.2, so a 500x300 image is laid out at 600x360.
            Image image = addImage("png/info/help0");
            table.add(image)
                    .padTop(50)
                    .padBottom(100)
                    .size(image.getWidth() * 1.2f, image.getHeight() * 1.2f)
                    .row();
            // The pane spans the full box width and is 100 shorter than the box, so the table
            // scrolls when its rows exceed that height.
            ScrollPane scrollPane = addScrollPane(table, BBAssetManager.BOX_NONE, getWidth(), getHeight() - 100);
            setToCenter(scrollPane);

        } else if (key == GAME_REQUEST) {
            isLayoutFadeIn = true;
            initEmptyBox(0);
            addBackgroundDimmer();
            initEmptyTitleAndBody();

            addYesNo(true);

            // The avatar is local and final so the listener below can capture it. Disabling touch
            // keeps it from receiving touch events while it overlaps the box.
            final Avatar avatar = new Avatar(1.1f);
            avatar.setTouchable(Touchable.disabled);
            addActor(avatar);

            GameManager.getI().getOnlineServerNew().addServerListener(new ServerListener() {
                @Override
                public void onDataReceive(String tag, JSONObject object) {
                    if (tag.equals(Messages.invite)) {
                        // autoCancel(7) runs before the busy test, so it is also called for
                        // invites that are declined right after.
                        autoCancel(7);
                        final StatisticsData statisticsData = new StatisticsData(object.optString("stat", ""));

                        // BUSY TEST
                        if (GameManager.getI().getScreenKey() == BBScreen.GAME_SCREEN
                                || GameManager.getI().getUIScreen().getLoadingInviteBox().isVisible()
                                || GameManager.getI().getUIScreen().getGameRequest().isVisible()) {
                            BBLogger.i("user is busy!");
                            GameManager.getI().getOnlineServerNew().sendInviteDecline(statisticsData);
                            return;
                        }
                        if (GameManager.getI().getPref().isVibration() && GameManager.getI().getPref().isVibration()) {
                            // Gdx.input.vibrate takes milliseconds, so this is a half-second
                            // pulse.
                            Gdx.input.vibrate(500);
                        }

                        // A missing stake reads as 0. The invite is shown only if the stake does
                        // not exceed the user's credits; for example, stake 200 against 150
                        // credits is declined silently.
                        final int stake = object.optInt("stake", 0);
                        if (stake <= GameManager.getI().getPref().getCredits()) {
                            // The title is blank lines rather than empty, so layoutBox counts a
                            // title height. That leaves room at the top for the avatar placed 110
                            // below the top edge.
                            fadeInMessage("\n \n ", GameManager.getI().getTranslator().getText("gameRequestBodyPrivate", statisticsData.getName(), "" + statisticsData.getElo(), "" + GameManager.getI().getFormatedNumber(stake)));
                            avatar.setVisible(true);
                            avatar.update(statisticsData);
                            // fadeInMessage has already posted a layoutBox runnable. Posting this
                            // one afterwards makes the avatar use the height from that relayout.
                            Gdx.app.postRunnable(new Runnable() {
                                @Override
                                public void run() {
                                    avatar.setPosition(getWidthH(), getHeight() - 110, Align.top);
                                }
                            });


                            // Replacing the listeners binds the yes/no answer to this invite's own
                            // statisticsData and stake instead of an earlier invite's.
                            clearAndAddListener(new BBActorListener() {
                                @Override
                                public void onYes() {
                                    GameManager.getI().getOnlineServerNew().sendInviteAccept(statisticsData, stake);
                                }

                                @Override
                                public void onNo() {
                                    super.onNo();
                                    GameManager.getI().getOnlineServerNew().sendInviteDecline(statisticsData);
                                }
                            });
                        } else {
                            GameManager.getI().getOnlineServerNew().sendInviteDecline(statisticsData);
                        }

                    }
                    // Any invite_cancel message hides the box, whichever invite is showing.
                    if (tag.equals(Messages.invite_cancel)) {
                        fadeOut();
                    }
                }
            });
        } else if (key == FRIENDSHIP_REQUEST) {

            isLayoutFadeIn = true;
            initEmptyBox(0);
            addBackgroundFadeOutAndDimmer(false);
            initEmptyTitleAndBody();

            addYesNo(true);

            avatar = new Avatar(1.1f);
            avatar.setTouchable(Touchable.disabled);
            addActor(avatar);


            GameManager.getI().getOnlineServerNew().addServerListener(new ServerListener() {
                @Override
                public void onDataReceive(String tag, JSONObject object) {
                    // Friend requests that arrive while on the game screen are ignored here,
                    // without any decline being sent.
                    if (tag.equals(Messages.friendship_request_server) && GameManager.getI().getScreenKey() != BBScreen.GAME_SCREEN) {

                        StatisticsData statistic = new StatisticsData(object.optString("stat", ""));
                        fadeInFriendRequest(statistic);
                    }
                }
            });

        } else if (key == FRIENDSHIP_ACCEPTED) {

            isLayoutFadeIn = true;
            initEmptyBox(0);
            addBackgroundFadeOutAndDimmer();
            initEmptyTitleAndBody();

            // A larger avatar placed 70 below the top. No buttons are added, so isButton stays
            // false and only the 2.5-pad title spacing separates it from the body.
            final Avatar avatar = new Avatar(1.3f);
            avatar.setTouchable(Touchable.disabled);
            addActor(avatar);
            GameManager.getI().getOnlineServerNew().addServerListener(new ServerListener() {
                @Override
                public void onDataReceive(String tag, JSONObject object) {
                    if (tag.equals(Messages.friend_accepted_notification) && key == FRIENDSHIP_ACCEPTED) {

                        BBLogger.i("i was here  " + tag);
                        final StatisticsData statistic = new StatisticsData(object.optString("stat", ""));
                        fadeInMessage("\n \n", GameManager.getI().getTranslator().getText("gameFriendAcceptedBody", statistic.getName()));
                        avatar.setVisible(true);
                        avatar.update(statistic);

                        BBLogger.i("and i was here  " + tag);

                        Gdx.app.postRunnable(new Runnable() {
                            @Override
                            public void run() {
                                avatar.setPosition(getWidthH(), getHeight() - 70, Align.top);
                            }
                        });
                    }
                }


            });
        } else if (key == CREDIT_BONUS) {
            // The counter sits at y 170. enableButtonLayout raises the body 280 so it clears the
            // counter.
            initEmptyBox(0);
            addBackgroundFadeOutAndDimmer();
            initEmptyTitleAndBody();

            valueCounter = addBBActor(new ValueCounter());
            valueCounter = setActorPosition(valueCounter, getWidthH(), 170, Align.bottom);

            enableButtonLayout();
        } else if (key == UPDATE_BOX) {
            initEmptyBox(0);
            addBackgroundDimmer();
            initTextAndBodyWithKey("updateTitle", "updateBox");

            // Passing false keeps the default okay button style. The overridden addOkay also
            // enables the button layout.
            addOkay(false);
            addBbActorListener(new BBActorListener() {
                @Override
                public void onYes() {
                    GameManager.getI().openStoreLink();
                }
            });


            GameManager.getI().getOnlineServerNew().addServerListener(new ServerListener() {
                @Override
                public void onDataReceive(String tag, JSONObject object) {
                    // On Android and desktop the check uses the Android minimum, and on iOS the
                    // iOS minimum. Any other OS leaves the minimum at 0, so the box never shows
                    // there. For example, client version 40 against a minimum of 42 fades the box
                    // in.
                    if (tag.equals(Messages.get_global_client_settings)) {
                        int minVersion = 0;
                        if (GameManager.getI().getOs() == GameManager.OS_ANDROID || GameManager.getI().getOs() == GameManager.OS_DESKTOP) {
                            minVersion = GameManager.getI().getOnlineServerNew().getMinVersionAndroid();
                        } else if (GameManager.getI().getOs() == GameManager.OS_IOS) {
                            minVersion = GameManager.getI().getOnlineServerNew().getMinVersionIOS();
                        }

                        if (GameManager.CLIENT_VERSION < minVersion) {
                            BBLogger.i("version is to low " + minVersion + ", vs " + GameManager.CLIENT_VERSION);
                            fadeIn();
                        }
                    }
                }
            });

        } else if (key == REVENGE_BOX) {

            // The listener is registered before the box is built. Outside a game it shows the
            // offer and stores the opponent; during a game it declines automatically.
            GameManager.getI().getOnlineServerNew().addServerListener(new ServerListener() {
                @Override
                public void onDataReceive(String tag, JSONObject object) {
                    if (tag.equals(Messages.revenge)) {
                        if (GameManager.getI().getScreenKey() != BBScreen.GAME_SCREEN) {
                            StatisticsData stat = new StatisticsData(object.optJSONObject("stat"));
                            String name = stat.getName();
                            fadeInMessage(GameManager.getI().getTranslator().getText("revengeTitle"), GameManager.getI().getTranslator().getText("revengeBody", name));
                            setRevengeOpponent(stat);
                        } else {
                            BBLogger.event("REVENGE_NO_AUTO");
                            GameManager.getI().getOnlineServerNew().sendRevengeNo();
                        }


                    }
                }
            });

            isLayoutFadeIn = true;
            initEmptyBox(0);
            addBackgroundDimmer();
            initEmptyTitleAndBody();

            addYesNo(true);

            addBbActorListener(new BBActorListener() {
                @Override
                public void onYes() {
                    BBLogger.event("REVENGE_YES");
                    // The opponent's credits are compared with the first entry of the stake list.
                    // With that entry at 100, an opponent holding 80 opens the no-credit box
                    // instead of the stake chooser.
                    if (revengeOpponent.getCredits() >= GameManager.getI().getStakes().get(0)) {
                        GameManager.getI().getUIScreen().getChooseStakeBox().fadeIn(revengeOpponent);
                        GameManager.getI().getUIScreen().getChooseStakeBox().enableRevengeDeclineSend();
                    } else {
                        GameManager.getI().getHomeScreen().getNoCreditBox().fadeIn(revengeOpponent);
                    }
                }

                @Override
                public void onNo() {
                    BBLogger.event("REVENGE_NO");
                    GameManager.getI().getOnlineServerNew().sendRevengeNo();
                }
            });
        }

        // This sizes each flagged box to its initial, usually empty, text so it already has a
        // valid height before its first fadeIn.
        if (isLayoutFadeIn) {
            layoutBox();
        }
    }

    /**
     * Every variant uses the same background asset at the large width. Height 0 is used when
     * layoutBox will set the real height later.
     */
    public void initEmptyBox(float height) {
        box = initBoxImage(BBAssetManager.BOX_BG, BBAssetManager.BOX_WIDTH_L, height);
    }

    /**
     * The labels take the current font fields. Setting the flag here gives every caller the
     * relayout on fadeIn.
     */
    public void initTextAndBody(String text, String body) {
        title = addLabel(titleFont, text);
        this.body = addLabel(bodyFont, body);
        isLayoutFadeIn = true;
    }

    public void initTextAndBodyWithKey(String text, String body) {
        initTextAndBody(GameManager.getI().getTranslator().getText(text), GameManager.getI().getTranslator().getText(body));
    }

    public void initEmptyTitleAndBody() {
        initTextAndBody("", "");
    }

    /**
     * Titles use FONT_M and bodies FONT_S. Each label is left-aligned, wrapped to width 920, and
     * given a cell sized to its measured size, with 40 of top padding when requested.
     */
    public void addToTable(String key, boolean isTitle, boolean hasPadding) {
        String fontName = isTitle ? BBAssetManager.FONT_M : BBAssetManager.FONT_S;
        float padding = hasPadding ? 40 : 0;
        BBLabel info = layoutLabelWidth(addLabel(fontName, GameManager.getI().getTranslator().getText(key)).setAlignment(Align.left), 920);
        table.add(info)
                .size(info.getWidth(), info.getHeight())
                .padTop(padding)
                .row();
    }

    /**
     * Padding defaults to on, which is why each INFO body row gets the 40-pixel gap.
     */
    public void addToTable(String key, boolean isTitle) {
        addToTable(key, isTitle, true);
    }

    /**
     * A null request is ignored. This works only for the FRIENDSHIP_REQUEST box, the only one that
     * sets the avatar field. The request is stored last so fadeOut can send the notification for
     * this user.
     */
    public void fadeInFriendRequest(final StatisticsData statisticsData) {

        if (statisticsData == null) {
            return;
        }
        fadeInMessage("\n \n ", GameManager.getI().getTranslator().getText("friendshipRequestBody", statisticsData.getName()));
        avatar.setVisible(true);
        avatar.update(statisticsData);

        // This runs after the layoutBox runnable that fadeIn posted, so it uses the updated
        // height.
        Gdx.app.postRunnable(new Runnable() {
            @Override
            public void run() {
                avatar.setPosition(getWidthH(), getHeight() - 110, Align.top);
            }
        });

        clearAndAddListener(new BBActorListener() {
            @Override
            public void onYes() {
                GameManager.getI().getOnlineServerNew().acceptFriendship(statisticsData);
            }

            @Override
            public void onNo() {
                super.onNo();
                GameManager.getI().getOnlineServerNew().declineFriendship(statisticsData);
            }
        });
        this.statisticsData = statisticsData;

    }

    /**
     * For a friend-request box with a stored request and a non-null user id, closing sends that
     * user's "friend" notification. The field is not cleared here, so every later fadeOut sends it
     * again for the same user.
     */
    @Override
    public void fadeOut() {
        super.fadeOut();
        BBLogger.i("fadeout box key = " + key + ", stat = " + statisticsData);
        if (key == FRIENDSHIP_REQUEST && statisticsData != null) {
            if (statisticsData.getUserId() != null) {
                GameManager.getI().getOnlineServerNew().sendOpenNotification(GameManager.getI().getOnlineServerNew().getNotificationByUserId(statisticsData.getUserId(), "friend"));
            }
        }
    }

    /**
     * A null bonus is ignored. A daily bonus is redeemed first and gets a fade-out listener that
     * shows the double-bonus box if a rewarded ad is loaded. For example, 1000 credits and a 250
     * bonus animate the counter from 1000 to 1250 and store 1250 with the reason "get_bonus_" plus
     * the key.
     */
    public void fadeInBonus(final Bonus bonus) {
        if (bonus == null) {
            return;
        }
        BBLogger.event("GIVE_BONUS_" + bonus.getKey());

        if (bonus.getKey() == Bonus.DAILY) {
            GameManager.getI().getOnlineServerNew().redeemDailyBonus();
            clearAndAddListener(new BBActorListener() {
                @Override
                public void onFadeOut() {
                    GameManager.getI().getGameListener().isRewardAdLoaded(new NativeListener() {
                        @Override
                        public void isRewardAdLoaded(boolean isLoaded) {
                            if (isLoaded) {
                                BBLogger.event("SHOW_DOUBLE_BONUS");
                                GameManager.getI().getHomeScreen().getDoubleBonus().fadeInMessage(GameManager.getI().getTranslator().getText("dailyBonusDoubleTitle"), GameManager.getI().getTranslator().getText("dailyBonusDoubleBody", "" + GameManager.getI().getPref().getDailyBonus()));
                            }
                        }
                    });

                }
            });
        }

        int credits = GameManager.getI().getPref().getCredits();
        valueCounter.applyValue(credits, credits + bonus.getCredits(), "½", 1.5f);
        GameManager.getI().getPref().setCredits(credits + bonus.getCredits(), "get_bonus_" + bonus.getKey());
        // The home screen's user info is refreshed only when that screen is current.
        if (GameManager.getI().getScreenKey() == BBScreen.HOME_SCREEN) {
            GameManager.getI().getHomeScreen().updateUserInfo();
        }
        fadeInMessage(bonus.getTitle(), bonus.getBody());
        fadeIn();
        GameManager.getI().getOnlineServerNew().updateUserData();

    }

    /**
     * changeValue may be negative; 500 credits and -200 animate down to 300 and store 300 under
     * the given key. The box is shown without changing its title.
     */
    public void fadeInCreditChange(int changeValue, String key) {
        int credits = GameManager.getI().getPref().getCredits();
        valueCounter.applyValue(credits, credits + changeValue, "½", 1.5f);
        GameManager.getI().getPref().setCredits(credits + changeValue, key);
        if (GameManager.getI().getScreenKey() == BBScreen.HOME_SCREEN) {
            GameManager.getI().getHomeScreen().updateUserInfo();
        }
        fadeIn();
    }

    public void fadeInErrorKey(String key) {
        fadeInError(GameManager.getI().getTranslator().getText(key));
    }

    /**
     * The title always becomes the translated "error" text; only the body carries the passed
     * message.
     */
    public void fadeInError(String error) {
        title.setText(GameManager.getI().getTranslator().getText("error"));
        body.setText(error);
        fadeIn();
    }

    public void fadeInMessageWithKey(String titleKey, String bodyKey) {
        fadeInMessage(GameManager.getI().getTranslator().getText(titleKey), GameManager.getI().getTranslator().getText(bodyKey));
    }

    public void fadeInMessage(String titleString, String body) {
        setText(titleString, body);
        fadeIn();
    }

    /**
     * Both arguments are translation keys. The box is not relaid out until the next fadeIn.
     */
    public void setTextWithKey(String key, String body) {
        title.setText(GameManager.getI().getTranslator().getText(key));
        this.body.setText(GameManager.getI().getTranslator().getText(body));
    }

    /**
     * Nulls become empty strings, so the labels never receive null. An empty title also drops its
     * height in layoutBox.
     */
    public void setText(String key, String body) {
        if (key == null) {
            key = "";
        }
        if (body == null) {
            body = "";
        }
        title.setText(key);
        this.body.setText(body);
    }

    /**
     * The relayout is posted so it runs on the frame after any text set before fadeIn, letting the
     * label sizes include that text. A loading box makes bgFadeOut untouchable until RunAction(5)
     * completes.
     */
    @Override
    public void fadeIn() {
        super.fadeIn();
        BBLogger.i("fadein box key = " + key + ", stat = " + statisticsData);
        if (isLayoutFadeIn) {
            Gdx.app.postRunnable(new Runnable() {
                @Override
                public void run() {
                    layoutBox();
                }
            });

        }

        if (key == LOADING_BOX) {
            bgFadeOut.setTouchable(Touchable.disabled);
            addAction(new RunAction(5) {
                @Override
                public void run() {
                    bgFadeOut.setTouchable(Touchable.enabled);
                }
            });
        }
    }

    void layoutBox() {
        layoutBox(0);
    }

    /**
     * Height is title + body + 2 pads + extra, plus half a pad when the title is non-empty, plus
     * 280 with buttons and 200 for GDPR. For example, title 60, body 200, pad P and buttons give
     * 540 + 2.5P, with the body's bottom at P + 280. The title hangs one pad below the top.
     */
    public void layoutBox(float additionalHeight) {
        float heightTitle = layoutLabelWidth(title, getWidth() - BBAssetManager.BOX_TOP_PAD * 2).getHeight();
        // The title is wrapped before this check, but an empty title still counts as zero height.
        if (title.getText().equals("")) heightTitle = 0;
        float height = heightTitle + layoutLabelWidth(body, getWidth() - BBAssetManager.BOX_TOP_PAD * 2).getHeight() + BBAssetManager.BOX_TOP_PAD * 2 + additionalHeight;

        float bodyYPos = BBAssetManager.BOX_TOP_PAD;

        if (heightTitle != 0) {
            height += BBAssetManager.BOX_TOP_PAD / 2;
        }

        if (isButton) {
            height += 280;
            bodyYPos += 280;
        }

        if (key == GDPR){
            height += 200;
            bodyYPos += 200;
            moreInformation.setPosition(getWidthH(), 390, Align.bottom);
        }

        setHeight(height);
        box.setHeight(height);
        title.setPosition(getWidthH(), getHeight() - BBAssetManager.BOX_TOP_PAD, Align.top);
        body.setPosition(getWidthH(), bodyYPos, Align.bottom);


        // Not every branch creates both background actors, so each is centered only if present.
        // The box itself is centered in its parent once attached.
        if (bg != null) setToCenter(bg);
        if (bgFadeOut != null) setToCenter(bgFadeOut);

        if (getParent() != null) {
            setToCenter(this, getParent());
        }
    }

    /**
     * Each yes/no and okay override turns on the button layout, so callers need not call
     * enableButtonLayout themselves.
     */
    @Override
    public void addYesNo() {
        super.addYesNo();
        enableButtonLayout();
    }

    @Override
    public void addYesNo(boolean thumbs) {
        super.addYesNo(thumbs);
        enableButtonLayout();
    }

    @Override
    public BBButton addOkay(boolean thumbs) {
        enableButtonLayout();
        return super.addOkay(thumbs);
    }

    public void setRevengeOpponent(StatisticsData statisticsData) {
        this.revengeOpponent = statisticsData;
    }

    /**
     * This only sets the flag. The change takes effect at the next layoutBox call, which for most
     * keys happens on the next fadeIn.
     */
    public void enableButtonLayout() {
        isButton = true;
    }

    public void disableButtonLayout() {
        isButton = false;
    }


}
