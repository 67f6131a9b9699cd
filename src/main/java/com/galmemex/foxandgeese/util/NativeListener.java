/*
 * Every method has an empty body, so an instance ignores all ad, survey and bonus calls unless a
 * subclass overrides them.
 */
package com.galmemex.foxandgeese.util;

import java.util.LinkedList;

public class NativeListener {

    public void playAd(boolean isPlayAd) {
    }

    public void isRewardAdLoaded(boolean isAdLoaded) {
    }

    public void adDone() {
    }

    public void getSurvey(int num) {
    }

    public void getBonus(LinkedList<Bonus> bonusLinkedList) {
    }
}
