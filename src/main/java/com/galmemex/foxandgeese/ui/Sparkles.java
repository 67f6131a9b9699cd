/*
 * Draws a looping sparkle burst from three overlaid images centered in a 400 by 400 actor. The
 * constructor stacks the images with centered origins and touch disabled, then schedules a forever
 * sequence that triggers them one after another, period seconds apart. Each time an image is
 * triggered, applyAction gives it a random tilt, a fade in and out, and a growth from 1.4 to 1.8
 * scale.
 */
package com.galmemex.foxandgeese.ui;

import com.badlogic.gdx.scenes.scene2d.actions.Actions;
import com.badlogic.gdx.scenes.scene2d.ui.Image;
import com.badlogic.gdx.utils.Align;
import com.galmemex.foxandgeese.actions.RunAction;

public class Sparkles extends BBActor {

    private float period = 0.4f;
    private Image sparkles0;
    private Image sparkles1;
    private Image sparkles2;

    public Sparkles() {
        setSize(400f, 400f);

        sparkles0 = addImage("png/ui/sparkles0");
        sparkles0 = setActorPosition(disableTouch(setOriginCenter(sparkles0)), getWidthH(), getHeightH(), Align.center);
        sparkles1 = addImage("png/ui/sparkles1");
        sparkles1 = setActorPosition(disableTouch(setOriginCenter(sparkles1)), getWidthH(), getHeightH(), Align.center);
        sparkles2 = addImage("png/ui/sparkles2");
        sparkles2 = setActorPosition(disableTouch(setOriginCenter(sparkles2)), getWidthH(), getHeightH(), Align.center);

        // One pass fires sparkles0, waits 0.4 s, fires sparkles1, waits 0.4 s, fires sparkles2,
        // then restarts at once. The cycle is 0.8 s long, and each image's 0.8 s animation
        // overlaps the start of the next image's animation.
        addAction(Actions.forever(
                Actions.sequence(
                        Actions.delay(0f),
                        new RunAction() {
                            @Override
                            public void run() {
                                applyAction(sparkles0);
                            }
                        },
                        Actions.delay(period),
                        new RunAction() {
                            @Override
                            public void run() {
                                applyAction(sparkles1);
                            }
                        },
                        Actions.delay(period),
                        new RunAction() {
                            @Override
                            public void run() {
                                applyAction(sparkles2);
                            }
                        }
                )
        ));
    }

    private void applyAction(Image image) {
        // Random tilt between -10 and +10 degrees: Math.random() in [0,1) minus 0.5, times 20.
        image.setRotation(((float)Math.random() - 0.5f) * 20f);
        image.addAction(Actions.sequence(Actions.fadeIn(period), Actions.delay(period * 0f), Actions.fadeOut(period)));
        image.setScale(1.4f);
        image.addAction(Actions.scaleTo(1.8f, 1.8f, period * 2f));
    }
}
