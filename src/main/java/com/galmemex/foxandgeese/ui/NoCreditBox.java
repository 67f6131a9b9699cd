package com.galmemex.foxandgeese.ui;

import com.galmemex.foxandgeese.util.GameManager;
import com.galmemex.foxandgeese.util.StatisticsData;

/**
 * Message that a player cannot be challenged because their credits do not reach the lowest
 * stake.
 */
public class NoCreditBox extends GenericBox {

    public NoCreditBox() {
        super(Box.MESSAGE_BOX);
    }

    /**
     * The named player is the one whose credits fall short. The title and body text come from the
     * translator.
     */
    public void fadeIn(StatisticsData statisticsData) {
        fadeInMessage(GameManager.getI().getTranslator().getText("notEnoughCreditTitle"),
                GameManager.getI().getTranslator().getText("noCreditOpponentBody", statisticsData.getName()));
    }
}
