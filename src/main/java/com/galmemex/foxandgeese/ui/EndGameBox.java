package com.galmemex.foxandgeese.ui;

import com.badlogic.gdx.utils.Align;
import com.galmemex.foxandgeese.util.BBAssetManager;
import com.galmemex.foxandgeese.util.GameManager;

/**
 * Box at the end of a game: shows the result and the score, and its okay button leads home.
 * isWin keeps whether the local player won the last game, for the home screen's rating prompt.
 */
public class EndGameBox extends Box {

    /**
     * Static, so it outlives this box and the game screen. Every fadeIn overwrites it.
     */
    public static boolean isWin = false;

    private BBLabel title, body;

    public EndGameBox() {
        super(Box.MESSAGE_BOX);
        initBoxImage(BBAssetManager.BOX_BG, BBAssetManager.BOX_WIDTH_L, 1100);
        title = addLabel(BBAssetManager.FONT_M, "");
        body = addLabel(BBAssetManager.FONT_S, "");
        addOkay(false).setName("endGameOk");
        addBbActorListener(new BBActorListener() {
            @Override
            public void onYes() {
                goHome();
            }
        });
        // Only the okay button (or back) closes the box, a tap beside it does not.
        addBackgroundDimmer();
    }

    public void fadeIn(boolean win, String titleText, String bodyText) {
        isWin = win;
        title.setText(titleText);
        body.setText(bodyText);
        // Laid out again on each fadeIn because the label sizes follow the new text. The title
        // goes first, since the body's top is placed half a pad below the title's bottom edge.
        setActorPosition(layoutLabelWidth(title, getWidth() - BBAssetManager.BOX_TOP_PAD * 2),
                getWidthH(), getHeight() - BBAssetManager.BOX_TOP_PAD, Align.top);
        setActorPosition(layoutLabelWidth(body, getWidth() - BBAssetManager.BOX_TOP_PAD * 2),
                getWidthH(), title.getY() - BBAssetManager.BOX_TOP_PAD / 2, Align.top);
        fadeIn();
    }

    @Override
    public boolean onBack() {
        // A hidden box leaves the back key to other handlers.
        if (!isVisible()) {
            return false;
        }
        goHome();
        return true;
    }

    private void goHome() {
        GameManager.getI().getGame().setScreen(new BBScreen(BBScreen.HOME_SCREEN));
    }
}
