/*
 * Shows a row of three black dots laid out in a Table and makes them pulse one after another. The
 * constructor loads and scales each dot, sizes this actor to the row, and attaches an endless
 * Action that rescales every dot each frame with a phase lag per dot. setLoadingColor later
 * recolors all dots at once.
 */
package com.galmemex.foxandgeese.util;

import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.scenes.scene2d.Action;
import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.ui.Image;
import com.badlogic.gdx.scenes.scene2d.ui.Table;
import com.galmemex.foxandgeese.ui.BBActor;

import java.util.Iterator;
import java.util.LinkedList;

/**
 * UI loading animation with three dots
 * */
public class Loading extends BBActor {

    private LinkedList<Image> dots;
    private int num = 3;

    public Loading(float scale) {

        dots = new LinkedList<>();

        Table table = new Table();
        float pad = 0;
        float w = 0;
        float h = 0;
        for (int i = 0; i < num; i++) {
            Image image = addImage("png/ui/loading");
            scaleSize(image, scale);
            // Centering the origin makes setScale shrink each dot about its middle rather than its
            // corner, so the dots stay in place while pulsing.
            image.setOrigin(image.getWidth() / 2, image.getHeight() / 2);
            image.setColor(Color.BLACK);
            dots.add(image);
            table.add(image).size(image.getWidth(), image.getHeight()).pad(pad);
            // The row width sums each dot width plus pad, which is zero here; the height is that
            // of the last dot.
            w += image.getWidth() + pad;
            h = image.getHeight();
        }

        Actor scaleAction = new Actor();
        scaleAction.addAction(new Action() {

            float time = 0;
            float len = dots.size();
            float period = 1.8f;

            @Override
            public boolean act(float delta) {
                time += delta;

                Iterator<Image> iterator = dots.iterator();
                float shift = 0f;
                while (iterator.hasNext()) {
                    Image dot = iterator.next();
                    // Scale swings between 0.4 and 1.0 over a 1.8-second period, and each later
                    // dot lags by 1/1.8 rad; at time 0 the first dot is 0.7 and the second about
                    // 0.54.
                    float scale = (float) Math.sin(time / period * 2 * (float) Math.PI - shift/period) * 0.3f + 0.7f;
                    shift+=1;
                    dot.setScale(scale, scale);
                }

                // Returning false means the action never finishes, so the pulse runs for as long
                // as this actor acts.
                return false;
            }
        });
        addActor(scaleAction);

        table.layout();
        table.setSize(w, h);
        this.setSize(w, h);

        table.setPosition(0f, 0f);
        addActor(table);
        setTouchableFalse();
    }

    public Loading() {
        this(1.0f);
    }

    public void setLoadingColor(Color color){
        for (Image dot: dots){
            dot.setColor(color);
        }
    }
}
