/*
 * Lays out one list row: the avatar on the left, the name just above the row's middle and the elo
 * just below it, and the stake right-aligned across the full height on the right. Every child is
 * made untouchable, so a tap anywhere reaches the row's own click listener. update fills all
 * labels from a StatisticsData, and the click reads the stored data, which stays null until update
 * or setStatisticsData supplies it.
 */
package com.galmemex.foxandgeese.ui;

import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.Touchable;
import com.badlogic.gdx.scenes.scene2d.utils.ClickListener;
import com.badlogic.gdx.utils.Align;
import com.galmemex.foxandgeese.util.BBAssetManager;
import com.galmemex.foxandgeese.util.GameManager;
import com.galmemex.foxandgeese.util.StatisticsData;

/**
 * One row of the lobby list: avatar, name and elo of a user and the stake of the room the user
 * waits in. Offline users are drawn faded. A tap opens the user's statistics box.
 */
public class LobbyScrollElement extends BBActor {

    private final Avatar avatar;
    private final BBLabel name;
    private final BBLabel elo;
    private final BBLabel stake;
    private StatisticsData statisticsData;

    public LobbyScrollElement() {
        // The row is 100 narrower than a large box.
        setSize(BBAssetManager.BOX_WIDTH_L - 100, 180);
        initBoxImage(BBAssetManager.BOX_LINE, getWidth(), getHeight());

        avatar = addBBActor(new Avatar(0.6f));
        avatar.setPosition(30, getHeightH(), Align.left);
        avatar.setTouchable(Touchable.disabled);

        float textX = avatar.getRight() + 60;
        name = setSize(addLabel(BBAssetManager.FONT_S, ""), 500, 90);
        name.setAlignment(Align.left);
        name.getLabel().setEllipsis(true);
        // The name's bottom and the elo's top both sit at the row's middle, so the two labels
        // stack without overlap.
        name.setPosition(textX, getHeightH(), Align.bottomLeft);
        elo = setSize(addLabel(BBAssetManager.FONT_XM, ""), 500, 80);
        elo.setAlignment(Align.left);
        elo.setColor(GameManager.getI().getBlue());
        elo.setPosition(textX, getHeightH(), Align.topLeft);
        stake = setSize(addLabel(BBAssetManager.FONT_S, ""), 300, getHeight());
        stake.setAlignment(Align.right);
        stake.setColor(GameManager.getI().getGreen());
        stake.setPosition(getWidth() - 40, getHeightH(), Align.right);
        name.setTouchable(Touchable.disabled);
        elo.setTouchable(Touchable.disabled);
        stake.setTouchable(Touchable.disabled);

        addListener(new ClickListener() {
            @Override
            public void clicked(InputEvent event, float x, float y) {
                // Rows tapped before any data arrives do nothing.
                if (statisticsData != null) {
                    GameManager.getI().getUIScreen().getStatisticsBox().fadeIn(statisticsData);
                }
            }
        });
    }

    public StatisticsData getStatisticsData() {
        return statisticsData;
    }

    /**
     * Changes only what a tap opens; the labels keep their old text until update is called.
     */
    public void setStatisticsData(StatisticsData statisticsData) {
        this.statisticsData = statisticsData;
    }

    /**
     * A stake below 0 means the user waits in no room and shows no stake.
     */
    public void update(StatisticsData statisticsData, int stake, boolean offline) {
        this.statisticsData = statisticsData;
        avatar.update(statisticsData);
        name.setText(statisticsData.getName());
        elo.setText(statisticsData.getElo() + "\u00bc");
        // A stake of 0 is still shown; only negative stakes leave the label empty.
        this.stake.setText(stake >= 0 ? GameManager.getI().getFormatedNumber(stake) + "\u00bd" : "");
        // The alpha is set on the row itself, so the avatar and all labels are drawn faded
        // together.
        getColor().a = offline ? 0.5f : 1f;
    }
}
