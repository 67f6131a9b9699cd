/*
 * Runs a game locally against a human or the computer: start picks the team, seed and stake, and
 * every outgoing update is passed straight to this server's own listeners.
 */
package com.galmemex.foxandgeese.util;

import com.galmemex.foxandgeese.ui.AIStrengthBox;
import com.galmemex.foxandgeese.ui.ChooseOpponentBox;

import org.json.JSONObject;

public class OfflineServer extends Server {

    public OfflineServer(int type) {
        super(type);

        yourId = "yourOfflineId";
        gameId = 0;
    }

    @Override
    public void start() {
        updateMyTeamKey();
        seed = System.currentTimeMillis();
        // The stake is the win bonus for the stored AI key only when AIStrengthBox.hasBonus is
        // set, otherwise 0.
        if (AIStrengthBox.hasBonus) {
            stake = GameManager.getI().getWinBonus().get(GameManager.getI().getPref().getAiKey());
        } else {
            stake = 0;
        }
    }

    @Override
    public void sendGameUpdate(String playerId, JSONObject jsonObject) {
        // The playerId is ignored; the update is dispatched to listeners through
        // notifyJsonReceived.
        notifyJsonReceived(jsonObject);
    }

    @Override
    public String getYourName() {
        if (GameManager.getI().getPref().getOpponentKey() == ChooseOpponentBox.HUMAN) {
            return GameManager.getI().getTranslator().getText("humanName");
        } else {
            return GameManager.getI().getTranslator().getText("computerName");
        }
    }

    @Override
    public String getMyId() {
        return "myOfflineId";
    }
}
