/*
 * Base class for game sessions: it holds the team, stake, seed and opponent id, turns moves and
 * give-ups into JSON messages keyed by "message", and delivers incoming messages to registered
 * ServerListeners. sendGameUpdate is empty here, so delivery of outgoing updates depends on the
 * subclass; OfflineServer loops them back through notifyJsonReceived. getMove runs the shared AI
 * on a GameLogic and sends its chosen Transition as the opponent's move.
 */
package com.galmemex.foxandgeese.util;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.scenes.scene2d.Actor;
import com.galmemex.foxandgeese.core.AICallback;
import com.galmemex.foxandgeese.core.GameLogic;
import com.galmemex.foxandgeese.mcts.Transition;
import com.galmemex.foxandgeese.ui.ChooseTeamBox;

import java.util.LinkedList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Server class is the base class of different servers, e.g.
 * OfflineServer.
 */
public class Server {

    //server type
    public static int PVP = 1;
    /**
     * Session type codes passed to the constructor as key; updateMyTeamKey only distinguishes
     * ONLINE_NEW from the rest.
     */
    public static int PVC = 0;
    public static int CVC = 2;
    public static int ONLINE_NEW = 3;

    public int getKey() {
        return key;
    }

    public void setKey(int key) {
        this.key = key;
    }

    protected int key;

    /**
     * Listeners that are notified if the server has a new event.
     */
    private LinkedList<ServerListener> serverListeners = new LinkedList<>();

    protected int myTeamKey;
    protected boolean isMyServer;

    protected int stake;
    protected long seed;
    protected String yourId;
    protected Actor actor;
    /**
     * Package-private; setGameId writes it and OfflineServer starts it at 0.
     */
    long gameId;

    public Server(int key) {
        this.key = key;
        actor = new Actor();
        BBLogger.i("init server key = " + key);
    }

    /**
     * Sends under yourId, the opponent's id, so sendAiMove can report a computer move as the other
     * side's turn.
     */
    public void sendGameUpdateAsYou(JSONObject json) {
        sendGameUpdate(yourId, json);
    }

    public void sendGameUpdate(JSONObject json) {
        sendGameUpdate(getMyId(), json);
    }

    /**
     * Empty here, so the base class drops outgoing updates; a subclass such as OfflineServer
     * overrides this to deliver them.
     */
    public void sendGameUpdate(String playerId, JSONObject json) {
    }

    public void shotDone(boolean success) {

    }

    public void sendShot(float speedX, float speedY, int pocket, JSONArray balls, int yourScore, JSONArray history) {

    }

    public String getYourId() {
        return yourId;
    }

    public Actor getActor() {
        return actor;
    }

    public void clickNextMe() {

    }

    public void clickNextYou() {

    }

    public long getSeed() {
        return seed;
    }

    public int getStake() {
        return stake;
    }

    public void start() {
    }

    /**
     * reset must come before run so the AI starts from gameLogic's current state; the callback
     * then hands the best Transition to sendAiMove, which sends it under yourId.
     */
    public void getMove(GameLogic gameLogic) {
        BBLogger.i("ai get move ");
        GameManager.getI().getAi().reset(gameLogic);
        GameManager.getI().getAi().run(new AICallback() {
            @Override
            public void getBestTransition(Transition transition) {
                sendAiMove(transition);
            }
        });
    }

    public void dispose() {
    }

    public String getMyName() {
        return GameManager.getI().getPref().getUserName();
    }

    public String getMyId() {
        return "";
    }

    public String getYourName() {
        return "";
    }

    public int getMyTeamKey() {
        return myTeamKey;
    }

    public int getYourTeamKey() {
        // Any myTeamKey other than GEESE, including its initial value before updateMyTeamKey runs,
        // makes the opponent GEESE.
        if (myTeamKey == GameLogic.GEESE) {
            return GameLogic.FOX;
        } else {
            return GameLogic.GEESE;
        }
    }

    /**
     * Mirrors the stored offline pick for the other side: RANDOM stays RANDOM, a FOX pick returns
     * GameLogic.GEESE, and any other pick returns ChooseTeamBox.FOX.
     */
    public int getYourRoomKey() {
        int offlineTeamKey = GameManager.getI().getPref().getOfflineTeamKey();
        if (offlineTeamKey == ChooseTeamBox.RANDOM) {
            return ChooseTeamBox.RANDOM;
        } else if (offlineTeamKey == ChooseTeamBox.FOX) {
            return GameLogic.GEESE;
        } else {
            return ChooseTeamBox.FOX;
        }
    }

    public void setGameId(long gameId) {
        this.gameId = gameId;
    }

    public int getMyRoomKey() {
        return GameManager.getI().getPref().getOfflineTeamKey();
    }

    /**
     * Wraps a bare message name as {"message": name} so it goes through the same dispatch as full
     * JSON events.
     */
    public void notifyJsonReceived(String jsonMessage) {
        JSONObject json = new JSONObject();
        JSONUtil.put(json, "message", jsonMessage);
        notifyJsonReceived(json);
    }

    private int notifyNum = 0;
    private int gamId = 0;
    /**
     * Dispatch is deferred to the libGDX render thread with postRunnable, so listeners run there
     * in posting order and never on the caller's thread.
     */
    protected void notifyJsonReceived(final JSONObject mainJson) {

        Gdx.app.postRunnable(new Runnable() {
            @Override
            public void run() {

                BBLogger.i("notify_num = "+(notifyNum++));
                // Messages posted before GameManager is disposed but run after it are dropped.
                if (GameManager.getI().isDisposed()){
                    BBLogger.i("notifyJsonReceived is already disposed!");
                    return;
                }

                String key = null;
                try {
                    // A JSON object without a "message" key is logged and not delivered to any
                    // listener.
                    key = mainJson.getString("message");
                } catch (Exception e) {
                    BBLogger.e("key not found! " + mainJson.toString(), e);
                }
                if (key != null) {

                    BBLogger.i("notify key = "+mainJson.opt("message"));
                    // Iterating a copy lets a listener add or clear listeners during dispatch
                    // without a ConcurrentModificationException; such changes apply from the next
                    // message.
                    LinkedList<ServerListener> listeners = new LinkedList<ServerListener>(serverListeners);
                    for (ServerListener serverListener : listeners) {
                        // Each listener's exception is caught and logged so the remaining
                        // listeners still receive the message.
                        try {
                            serverListener.onDataReceive(key, mainJson);
                        } catch (Exception e) {
                            BBLogger.e(e);
                        }
                    }
                    BBLogger.i("notify key = "+mainJson.opt("message")+" done");
                }
            }
        });
    }

    public void sendGiveUp(String message) {
        JSONObject json = new JSONObject();
        JSONUtil.put(json, "message", message);
        sendGameUpdate(json);
    }

    public void sendMove(Transition transition) {
        sendMove(transition, false);
    }

    public void sendAiMove(Transition transition) {
        sendMove(transition, true);
    }

    /**
     * Builds {"message": "transition", "x": ..., "y": ...} from transition.getPos(); youMove true
     * sends it under yourId, false under getMyId().
     */
    public void sendMove(Transition transition, boolean youMove) {
        JSONObject json = new JSONObject();
        JSONUtil.put(json, "message", Messages.transition);
        JSONUtil.put(json, "x", transition.getPos().getX());
        JSONUtil.put(json, "y", transition.getPos().getY());
        if (youMove) {
            sendGameUpdateAsYou(json);
        } else {
            sendGameUpdate(json);
        }

    }

    public void addServerListener(ServerListener serverListener) {
        // Recreates the list if it is null, so adding never fails on a missing list.
        if (serverListeners == null) {
            serverListeners = new LinkedList<>();
        }
        serverListeners.add(serverListener);
    }

    public void clearServerListeners() {
        if (serverListeners != null) {
            serverListeners.clear();
        }
    }

    public boolean isMyServer() {
        return isMyServer;
    }

    public void updateMyTeamKey() {

        int userPickGameKey;

        // Online sessions ignore the stored pick and always draw a random team.
        if (key == ONLINE_NEW) {
            userPickGameKey = ChooseTeamBox.RANDOM;
        } else {
            userPickGameKey = GameManager.getI().getPref().getOfflineTeamKey();
        }

        if (userPickGameKey == ChooseTeamBox.RANDOM) {
            // set random team
            BBLogger.i("is random");
            if (Math.random() < 0.5) {
                myTeamKey = GameLogic.FOX;
            } else {
                myTeamKey = GameLogic.GEESE;
            }
        } else if (userPickGameKey == ChooseTeamBox.FOX) {
            myTeamKey = GameLogic.FOX;
        } else {
            myTeamKey = GameLogic.GEESE;
        }
        BBLogger.i("updateMyTeamKey " + myTeamKey);
    }

    public void updateStake() {
        // Looks up the stake in GameManager's stake table by the stored stake key, unlike
        // OfflineServer.start, which uses the win-bonus table.
        stake = GameManager.getI().getStakes().get(GameManager.getI().getPref().getStakeKey());
    }
}
