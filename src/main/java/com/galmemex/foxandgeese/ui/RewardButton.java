/*
 * Button for watching a rewarded ad, drawn as a pulsing base image with a second image centred
 * over it. It starts faded out and polls the platform once a second to ask whether a rewarded ad
 * is loaded. The reply fades the button in or out softly, changing it only when its current state
 * differs. A click asks the home screen to play the ad.
 */
package com.galmemex.foxandgeese.ui;

import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.actions.Actions;
import com.badlogic.gdx.scenes.scene2d.utils.ClickListener;
import com.galmemex.foxandgeese.actions.RepeatAction;
import com.galmemex.foxandgeese.util.GameManager;
import com.galmemex.foxandgeese.util.NativeListener;

public class RewardButton extends BBActor {

    public RewardButton() {
        // The base image's alpha cycles without end between 0.1 and 1, taking one second each way,
        // to draw attention.
        initImage("png/ui/tv_0").addAction(Actions.forever(Actions.sequence(
                Actions.color(new Color(1.0f, 1.0f, 1.0f, 0.1f), 1.0f),
                Actions.color(new Color(1.0f, 1.0f, 1.0f, 1.0f), 1.0f)
        )));
        setToCenter(addImage("png/ui/tv_1"));
        fadeOut();

        addAction(new RepeatAction(1.0f, false) {
            @Override
            public void run() {
                // The answer arrives through a callback, so the fade decision happens inside it,
                // not at the point of the poll.
                GameManager.getI().getGameListener().isRewardAdLoaded(new NativeListener() {
                    @Override
                    public void isRewardAdLoaded(boolean isLoaded) {
                        // The isFadeIn checks mean the soft fade runs only on a change of state,
                        // not on every one-second poll.
                        if (isLoaded) {
                            if (!isFadeIn()) {
                                RewardButton.this.fadeInSoft();
                            }
                        } else {
                            if (isFadeIn()) {
                                RewardButton.this.fadeOutSoft();
                            }
                        }
                    }
                });
            }
        });

        addListener(new ClickListener() {
            @Override
            public void clicked(InputEvent event, float x, float y) {
                GameManager.getI().getHomeScreen().playRewardedAd();
            }
        });
    }
}
