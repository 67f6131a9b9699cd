/*
 * Leaderboard dialog holding eight score tables, one for each mix of score kind (Elo or credit),
 * scope (everyone or friends) and period (all time or last 24 hours). Four toggle buttons pick the
 * mix, and updateTable turns their checked states into a key. If the server's leaderboard list for
 * that key is there, it shows that key's scroll pane; if not, it asks the server for it and shows
 * a spinner. Each get_scores reply rebuilds its key's table through updateLeaderBoard. If that key
 * is still the one selected, updateLeaderBoard calls updateTable again without asking the server.
 */
package com.galmemex.foxandgeese.ui;

import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.ui.Image;
import com.badlogic.gdx.scenes.scene2d.ui.ScrollPane;
import com.badlogic.gdx.scenes.scene2d.ui.Table;
import com.badlogic.gdx.scenes.scene2d.utils.ClickListener;
import com.badlogic.gdx.utils.Align;
import com.galmemex.foxandgeese.util.BBAssetManager;
import com.galmemex.foxandgeese.util.BBLogger;
import com.galmemex.foxandgeese.util.GameManager;
import com.galmemex.foxandgeese.util.Messages;
import com.galmemex.foxandgeese.util.ServerListener;
import com.galmemex.foxandgeese.util.StatisticsData;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class HighScoreBox extends Box {
    /**
     * These keys index scorePane and scoreTable and are sent to getGameScore. Credit keys are odd,
     * 24-hour keys have the value 2 added and friends keys have 4 added, e.g.
     * CREDIT_SCORE_24_FRIENDS = 1 + 2 + 4 = 7.
     */
    public static int ELO_SCORE = 0;
    public static int CREDIT_SCORE = 1;
    public static int ELO_SCORE_24 = 2;
    public static int CREDIT_SCORE_24 = 3;
    public static int ELO_SCORE_FRIENDS = 4;
    public static int CREDIT_SCORE_FRIENDS = 5;
    public static int ELO_SCORE_24_FRIENDS = 6;
    public static int CREDIT_SCORE_24_FRIENDS = 7;

    private BBButton friendButton;
    private BBButton dailyButton;
    private BBButton eloButton;
    private BBButton creditButton;
    /**
     * Every leaderboard row is w wide and eh high.
     */
    private float w = 910;
    private float eh = 130;
    /**
     * The key now selected; it starts at ELO_SCORE to match the Elo button, which the constructor
     * checks.
     */
    private int scoreKey = 0;
    /**
     * addScoreTable fills both maps with the same keys, so a pane and its table share a key.
     */
    private HashMap<Integer, ScrollPane> scorePane = new HashMap<>();
    private HashMap<Integer, Table> scoreTable = new HashMap<>();

    private boolean isSetUpCredit = false;
    private boolean isSetUpElo = false;

    public HighScoreBox() {
        super(SHOP_BOX);
        initBoxImage(BBAssetManager.BOX_BG, BBAssetManager.BOX_WIDTH_L, 1800);
        addBackgroundFadeOutAndDimmer();

        BBLabel header = addLabel(BBAssetManager.FONT_M, GameManager.getI().getTranslator().getText("txtHighscore"));
        setActorPosition(setSize(header, w, 150), getWidthH(), getHeight() - 40, Align.top);

        friendButton = setSize(addButton(BBAssetManager.BUTTON_SELECT_NONE), 140);
        dailyButton = setSize(addButton(BBAssetManager.BUTTON_SELECT_NONE), 140);
        eloButton = setSize(addButton(BBAssetManager.BUTTON_SELECT_NONE), 280);
        creditButton = setSize(addButton(BBAssetManager.BUTTON_SELECT_NONE), 280);

        // Elo and credit work as a radio pair: whatever checked state the click left, afterwards
        // Elo is checked and credit is not.
        eloButton.addListener(new ClickListener() {
            @Override
            public void clicked(InputEvent event, float x, float y) {
                super.clicked(event, x, y);
                creditButton.setChecked(false);
                eloButton.setChecked(true);
                updateTable(true);
            }
        });
        creditButton.addListener(new ClickListener() {
            @Override
            public void clicked(InputEvent event, float x, float y) {
                super.clicked(event, x, y);
                eloButton.setChecked(false);
                creditButton.setChecked(true);
                updateTable(true);
            }
        });
        // Friends and 24h toggle on their own; updateTable only reads their checked state.
        friendButton.addListener(new ClickListener() {
            @Override
            public void clicked(InputEvent event, float x, float y) {
                super.clicked(event, x, y);
                updateTable(true);
            }
        });
        dailyButton.addListener(new ClickListener() {
            @Override
            public void clicked(InputEvent event, float x, float y) {
                super.clicked(event, x, y);
                updateTable(true);
            }
        });

        eloButton.setChecked(true);

        // Credit sits right of Elo, and the friends and 24h buttons stack to its right, lined up
        // with its top and bottom edges.
        eloButton.setPosition(getWidthH() - 40, 1435, Align.right);
        alignToActor(creditButton, eloButton, 0, Align.right, Align.left);
        alignToActor(friendButton, creditButton, 20, Align.topRight, Align.topLeft);
        alignToActor(dailyButton, creditButton, 20, Align.bottomRight, Align.bottomLeft);

        alignToActor(scaleSize(disableTouch(addImage("png/ui/friendlist")), 0.9f), friendButton, 0, Align.center, Align.center);
        alignToActor(scaleSize(disableTouch(addImage("png/ui/last24h")), 0.9f), dailyButton, 0, Align.center, Align.center);

        Image eloIcon = disableTouch(addImage("png/ui/elo"));
        eloIcon.setColor(GameManager.getI().getBlue());
        scaleSize(eloIcon, 1.5f);
        alignToActor(eloIcon, eloButton, 20, Align.top, Align.top);
        BBLabel eloLabel = layout(addLabel(BBAssetManager.FONT_XM, "Elo"));
        setBBActorColor(eloLabel, GameManager.getI().getBlue());
        disableTouch(alignToActor(eloLabel, eloIcon, 10, Align.bottom, Align.top));

        Image creditIcon = disableTouch(addImage("png/ui/credits"));
        creditIcon.setColor(GameManager.getI().getGreen());
        scaleSize(creditIcon, 1.2f);
        alignToActor(creditIcon, creditButton, 20, Align.top, Align.top);
        BBLabel creditLabel = layout(addLabel(BBAssetManager.FONT_XM, "Credit"));
        setBBActorColor(creditLabel, GameManager.getI().getGreen());
        disableTouch(alignToActor(creditLabel, creditIcon, 10, Align.bottom, Align.top));

        // All eight panes are built up front with the same size; only visibility decides which one
        // shows.
        addScoreTable(ELO_SCORE);
        addScoreTable(ELO_SCORE_24);
        addScoreTable(ELO_SCORE_FRIENDS);
        addScoreTable(ELO_SCORE_24_FRIENDS);
        addScoreTable(CREDIT_SCORE);
        addScoreTable(CREDIT_SCORE_24);
        addScoreTable(CREDIT_SCORE_FRIENDS);
        addScoreTable(CREDIT_SCORE_24_FRIENDS);

        setToCenter(addLoading(), scorePane.get(CREDIT_SCORE)).moveBy(30, +100);

        GameManager.getI().getOnlineServerNew().addServerListener(new ServerListener() {
            @Override
            public void onDataReceive(String stringData, JSONObject json) {
                if (stringData.equals(Messages.get_scores)) {
                    // The log prints -1 when the reply has no scoreKey, while the update below
                    // falls back to 0, which is ELO_SCORE.
                    BBLogger.i("receive score key " + json.optInt("scoreKey", -1));
                    // The leaderboard is refreshed only for get_scores messages, in the table of
                    // the reply's key.
                    updateLeaderBoard(json.optInt("scoreKey", 0));
                }
            }
        });
    }

    /**
     * Calling this twice with one key replaces both map entries, but the earlier pane stays added
     * to the box.
     */
    public void addScoreTable(int scoreKey) {
        Table tableScore = new Table();
        ScrollPane scorePaneBb = addBBActor(new ScrollPane(tableScore));
        scorePaneBb.setSize(getWidth(), 1250);
        scorePane.put(scoreKey, scorePaneBb);
        scoreTable.put(scoreKey, tableScore);
    }

    /**
     * Builds one clickable row and appends it to the given table, followed by a separator row.
     * Clicking the row opens the statistics box for this player.
     */
    public void addScoreElement(Table scoreTable, int scoreKey, StatisticsData statisticsData) {
        BBActor actorLine = new BBActor();
        actorLine.initBoxImage(BBAssetManager.BOX_LINE, w, eh);

        Table scoreBox = addTable();
        setSize(scoreBox, w, eh);
        scoreBox.addListener(new ClickListener() {
            @Override
            public void clicked(InputEvent event, float x, float y) {
                GameManager.getI().getHomeScreen().getStatisticsBox().fadeIn(statisticsData);
            }
        });

        int hsRank = statisticsData.getHsRank();
        BBLabel rankLabel = addLabel(BBAssetManager.FONT_XM, hsRank + ".", Align.right);
        rankLabel.getLabel().setEllipsis(true);

        BBLabel nameLabel = addLabel(BBAssetManager.FONT_XM, statisticsData.getName(), Align.left);
        nameLabel.getLabel().setEllipsis(true);


        String pre = "";


        // Only 24-hour keys get a sign, and zero counts as positive: a daily Elo score of 12 shows
        // "+12", 0 shows "+0", and -5 shows "-5" because the number supplies its own minus.
        if ((scoreKey == ELO_SCORE_24_FRIENDS || scoreKey == ELO_SCORE_24 ||
                scoreKey == CREDIT_SCORE_24_FRIENDS || scoreKey == CREDIT_SCORE_24) && statisticsData.getHsScore() >= 0) {
            pre = "+";
        }

        // Elo keys show the raw integer; credit keys show whatever getSuffixNum returns for the
        // score with argument 5.
        if (scoreKey == ELO_SCORE || scoreKey == ELO_SCORE_FRIENDS ||
                scoreKey == ELO_SCORE_24 || scoreKey == ELO_SCORE_24_FRIENDS) {
            pre += statisticsData.getHsScore();
        } else {
            pre += GameManager.getI().getSuffixNum(statisticsData.getHsScore(), 5);
        }
        BBLabel score = addLabel(BBAssetManager.FONT_XM, pre);
        // Blue marks Elo scores and green marks credit scores, the same colours as the Elo and
        // credit icons on the buttons.
        if (scoreKey == ELO_SCORE || scoreKey == ELO_SCORE_24 ||
                scoreKey == ELO_SCORE_24_FRIENDS || scoreKey == ELO_SCORE_FRIENDS) {
            score.setColor(GameManager.getI().getBlue());
        } else {
            score.setColor(GameManager.getI().getGreen());
        }

        Avatar avatar = new Avatar(0.45f);
        avatar.setPosition(0, eh / 2, Align.left);
        avatar.setHeight(20f);
        avatar.moveBy(0, 0);
        avatar.update(statisticsData);

        BBActor avatarActor = wrapIntoActor(avatar);

        // Add elements to scoreBox
        scoreBox.add(rankLabel)
                .size(scoreBox.getWidth() * 0.16f, scoreBox.getHeight());
        // The cells are 16, 15, 39 and 30 percent of the row, which adds up to the full 910 (about
        // 146, 137, 355 and 273). The avatar cell also gets 20 padding on each side.
        scoreBox.add(avatarActor)
                .size(scoreBox.getWidth() * 0.15f, scoreBox.getHeight())
                .pad(20);
        scoreBox.add(nameLabel)
                .size(scoreBox.getWidth() * 0.39f, scoreBox.getHeight());
        scoreBox.add(score)
                .size(scoreBox.getWidth() * 0.30f, scoreBox.getHeight());

        // Add scoreBox to scroll
        scoreTable.add(scoreBox).width(w).height(eh).padBottom(0).padTop(0).row();
        // The separator is 3 high with 1 above and 1 below, so each entry takes 130 + 5 = 135
        // vertically.
        scoreTable.add(getColorImage(GameManager.getI().getBlue())).width(w).height(3).padBottom(1).padTop(1).row();
    }

    /**
     * The key must be one of the eight constants, since the table lookup has no null check. The
     * table is cleared first, so a repeated reply replaces the rows instead of adding to them.
     */
    public void updateLeaderBoard(int key) {
        scoreTable.get(key).clearChildren();

        // When the server holds no list for this key, the table stays empty and the visible pane
        // is left as it is.
        if (GameManager.getI().getOnlineServerNew().getLeaderBoard().get(key) == null) return;

        // Rows follow the server list's order. The rank text comes from each entry's hsRank, not
        // from its position in the list.
        for (StatisticsData scoreObject : GameManager.getI().getOnlineServerNew().getLeaderBoard().get(key)) {
            addScoreElement(scoreTable.get(key), key, scoreObject);
        }
        // A late reply for a key other than the one now selected only fills its own table, which
        // shows when the user switches back; the pane the user switched to stays.
        if (key != scoreKey) return;
        // Passing false means an empty reply shows an empty pane. Asking again would send a new
        // request every time an empty reply came back.
        updateTable(false);
    }

    /**
     * Only ELO_SCORE reads the Elo flag; every other key, the other Elo keys included, reads the
     * credit flag.
     */
    private boolean isLoaded(int key) {
        if(key == ELO_SCORE){
            return isSetUpElo;
        } else {
            return isSetUpCredit;
        }
    }

    /**
     * A key with no pane, such as -1, hides every pane.
     */
    public void setScorePaneVisible(int scoreKey) {
        for (Map.Entry<Integer, ScrollPane> entry : scorePane.entrySet()) {
            entry.getValue().setVisible(entry.getKey() == scoreKey);
        }
    }

    /**
     * Examples: Elo checked with friends and 24h on gives ELO_SCORE_24_FRIENDS (6); credit with
     * only 24h on gives CREDIT_SCORE_24 (3); with neither on you get the plain key of the checked
     * kind.
     */
    public void updateTable(boolean askServer) {
        if (eloButton.isChecked()) {
            if (friendButton.isChecked() && !dailyButton.isChecked()) {
                scoreKey = ELO_SCORE_FRIENDS;
            } else if (friendButton.isChecked() && dailyButton.isChecked()) {
                scoreKey = ELO_SCORE_24_FRIENDS;
            } else if (dailyButton.isChecked()) {
                scoreKey = ELO_SCORE_24;
            } else {
                scoreKey = ELO_SCORE;
            }
        } else {
            if (friendButton.isChecked() && !dailyButton.isChecked()) {
                scoreKey = CREDIT_SCORE_FRIENDS;
            } else if (friendButton.isChecked() && dailyButton.isChecked()) {
                scoreKey = CREDIT_SCORE_24_FRIENDS;
            } else if (dailyButton.isChecked()) {
                scoreKey = CREDIT_SCORE_24;
            } else {
                scoreKey = CREDIT_SCORE;
            }
        }

        // Every pane is hidden first, so an old pane doesn't show while a request is pending.
        setScorePaneVisible(-1);
        // A request goes out when there is no list, or when askServer is true and the list is
        // empty. With askServer false, an empty list goes on to show its empty pane.
        if (GameManager.getI().getOnlineServerNew().getLeaderBoard().get(scoreKey) == null ||
                (askServer && GameManager.getI().getOnlineServerNew().getLeaderBoard().get(scoreKey).size() == 0)) {
            // ask server
            GameManager.getI().getOnlineServerNew().getGameScore(scoreKey);

            // The pane stays hidden until the reply reaches updateLeaderBoard, which calls this
            // again for the same key.
            enableSpinner();
            BBLogger.i("no scores");
            enableSpinner();
            return;
        }
        // The data is present, so the spinner goes away and the selected pane appears.
        disableSpinner();
        setScorePaneVisible(scoreKey);
    }

    @Override
    public void fadeIn() {
        super.fadeIn();
        updateTable(true);
    }

}
