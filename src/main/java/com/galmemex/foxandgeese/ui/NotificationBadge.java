package com.galmemex.foxandgeese.ui;

import com.badlogic.gdx.scenes.scene2d.Touchable;
import com.badlogic.gdx.scenes.scene2d.ui.Image;
import com.badlogic.gdx.utils.Align;
import com.galmemex.foxandgeese.actions.RepeatAction;
import com.galmemex.foxandgeese.util.BBAssetManager;
import com.galmemex.foxandgeese.util.GameManager;

import org.json.JSONObject;

/**
 * Red dot on a button. WITH_COUNTER badges show the number given to updateValue. WITHOUT_COUNTER
 * badges show whether something waits for the user, checked every second by key:
 * "onlineNotification" (any server notification), "helpShift" (unread support messages), or a
 * notification key such as "friend" or "chat" for the user set with setUserId.
 */
public class NotificationBadge extends BBActor {

    /**
     * The type is fixed at construction and decides whether the dot polls or shows a number.
     */
    public static final int WITHOUT_COUNTER = 0;
    public static final int WITH_COUNTER = 1;

    private static final float SIZE = 70;

    private final int type;
    private final String key;
    private final Image badge;
    private BBLabel counter;
    private String userId;
    private boolean isDisabled = false;

    public NotificationBadge(int type, String key) {
        this.type = type;
        this.key = key;
        setSize(SIZE, SIZE);
        setTouchable(Touchable.disabled);
        badge = setToCenter(addBBActor(setSize(getColorImage(GameManager.getI().getRed()), SIZE, SIZE)));
        if (type == WITH_COUNTER) {
            // Only WITH_COUNTER badges create a counter, so updateValue may be called only on
            // them.
            counter = setToCenter(setSize(addLabel(BBAssetManager.FONT_XS, ""), SIZE, SIZE));
            counter.setAlignment(Align.center);
            updateValue(0);
        } else {
            // Checks once a second, and once right away below so the dot is correct from the
            // start.
            addAction(new RepeatAction(1) {
                @Override
                public void run() {
                    updateNotifications();
                }
            });
            updateNotifications();
        }
    }

    /**
     * Marks this user's notification as opened on the server and hides the dot.
     */
    public void redeemNotification() {
        // Without a user nothing is sent and the dot is only hidden here.
        if (userId != null) {
            JSONObject notification = GameManager.getI().getOnlineServerNew().getNotificationByUserId(userId, key);
            GameManager.getI().getOnlineServerNew().sendOpenNotification(notification);
        }
        // Hidden only until the next check. If the server still reports the notification, the dot
        // comes back.
        badge.setVisible(false);
    }

    public void updateValue(int value) {
        counter.setText("" + value);
        counter.setVisible(value > 0);
        badge.setVisible(value > 0);
    }

    public Image getBadge() {
        return badge;
    }

    /**
     * Hides the dot until another user is set.
     */
    public void disableBadge() {
        // Survives the periodic checks. Only setUserId clears it.
        isDisabled = true;
        badge.setVisible(false);
    }

    public void setUserId(String userId) {
        this.userId = userId;
        isDisabled = false;
    }

    public void updateNotifications() {
        if (type == WITH_COUNTER) {
            return;
        }
        boolean show;
        if (key.equals("helpShift")) {
            // The count is refreshed before it is read, so the check uses a fresh value.
            GameManager.getI().getGameListener().updateHelpShiftNotificationCount();
            show = GameManager.getI().getGameListener().getHelpShiftNotificationCount() > 0;
        } else if (key.equals("onlineNotification")) {
            show = GameManager.getI().getOnlineServerNew().isHasNewNotification();
        } else {
            // Without a user set, the dot never shows for a notification key.
            show = userId != null && GameManager.getI().getOnlineServerNew().getNotificationByUserId(userId, key) != null;
        }
        badge.setVisible(show && !isDisabled);
    }
}
