/*
 * Draws a fixed 880 by 60 horizontal bar split into three colored segments sized from two
 * fractions passed to changeBars: green on the left, grey in the middle and red on the right.
 */
package com.galmemex.foxandgeese.ui;

import com.badlogic.gdx.scenes.scene2d.ui.Image;
import com.galmemex.foxandgeese.util.GameManager;

public class StatBar extends BBActor {

    private float totalWidth;
    private float totalHeight;
    private Image green;
    private Image red;
    private Image grey;

    public StatBar() {

        totalWidth = 880f;
        totalHeight = 60f;
        setSize(totalWidth, totalHeight);

        red = addImage("png/ui/white");
        red.setColor(GameManager.getI().getRed());
        green = addImage("png/ui/white");
        green.setColor(GameManager.getI().getGreen());
        grey = addImage("png/ui/white");
        grey.setColor(GameManager.getI().getGray());

        addActor(red);
        addActor(green);
        addActor(grey);
    }

    /**
     * playerC and playerU are fractions of the full width, and grey fills what remains. For
     * example, 0.5 and 0.3 give green 440, grey 176 and red 264, each placed right after the
     * previous segment.
     */
    public void changeBars(float playerU, float playerC) {

        green.setSize(totalWidth * playerC, totalHeight);
        green.setPosition(0f, 0f);

        grey.setSize(totalWidth * (1f - playerU - playerC), totalHeight);
        grey.setPosition(green.getWidth(), 0f);

        red.setSize(totalWidth * playerU, totalHeight);
        red.setPosition(green.getWidth() + grey.getWidth(), 0f);

    }
}
