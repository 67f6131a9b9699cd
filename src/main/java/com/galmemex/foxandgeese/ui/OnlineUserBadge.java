package com.galmemex.foxandgeese.ui;

import com.badlogic.gdx.scenes.scene2d.Touchable;
import com.badlogic.gdx.scenes.scene2d.ui.Image;
import com.badlogic.gdx.utils.Align;
import com.galmemex.foxandgeese.actions.RepeatAction;
import com.galmemex.foxandgeese.util.BBAssetManager;
import com.galmemex.foxandgeese.util.GameManager;

/**
 * Green dot with the number of users online, taken from the server's last online user list
 * once a second; hidden while no list has arrived.
 */
public class OnlineUserBadge extends BBActor {

    private final BBLabel count;

    public OnlineUserBadge() {
        setSize(300, 80);
        setTouchable(Touchable.disabled);
        // Dot at the left edge. The text starts at 60, leaving a 20 gap after the 40 wide dot.
        Image dot = setSize(addBBActor(getColorImage(GameManager.getI().getGreen())), 40, 40);
        dot.setPosition(0, getHeightH(), Align.left);
        count = setSize(addLabel(BBAssetManager.FONT_S, ""), getWidth() - 60, getHeight());
        count.setAlignment(Align.left);
        count.setPosition(60, getHeightH(), Align.left);
        // Refreshed every second, and once at once below, so it does not start blank.
        addAction(new RepeatAction(1) {
            @Override
            public void run() {
                update();
            }
        });
        update();
    }

    private void update() {
        int users = GameManager.getI().getOnlineServerNew().getOnlineUserCount();
        // A negative count means no user list has arrived yet, and the whole badge is hidden.
        setVisible(users >= 0);
        count.setText("" + users);
    }
}
