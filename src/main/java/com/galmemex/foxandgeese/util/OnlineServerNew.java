/*
 * Keeps the client's link to the online game service. A websocket carries almost every request and
 * reply, while plain HTTP posts handle score queries, reachability probes, the socket address
 * lookup and receipt checks. The constructor starts six background loops that look up the socket
 * address, reconnect, ping, watch the server's pings, resend pending moves and probe connectivity;
 * they share fields such as lastServerPing, hasInternet and the timing values. Outgoing requests
 * go through sendJSONDataToWebSocket, which queues them on the sender executor. Incoming messages,
 * HTTP score replies included, go through processServerResponse, which updates local state and
 * then forwards the message, or for moves its new entries, to listeners via notifyJsonReceived.
 */
package com.galmemex.foxandgeese.util;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.files.FileHandle;
import com.badlogic.gdx.pay.Transaction;
import com.badlogic.gdx.utils.async.AsyncTask;
import com.galmemex.foxandgeese.core.GameLogic;
import com.galmemex.foxandgeese.ui.BBScreen;
import com.galmemex.foxandgeese.ui.CoreListener;
import com.galmemex.foxandgeese.ui.HighScoreBox;
import com.galmemex.foxandgeese.ui.HttpMessageManager;
import com.galmemex.foxandgeese.ui.UrlImageLoader;

import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class OnlineServerNew extends Server {

    private static int API_VERSION;
    /**
     * Starts at the client's own version and is replaced by the value from the global settings
     * message; it is read only through getiOSReviewVersion.
     */
    private int                         iOSReviewVersion      = GameManager.CLIENT_VERSION;
    /**
     * Set by the login_done message and not cleared anywhere in this class.
     */
    private boolean                     loginDone             = false;

    /**
     * Score queries go to this address over HTTP from inside the sender task rather than over the
     * websocket; the next three serve the reachability probe with its "gettime" action, receipt
     * validation, and the socket address lookup.
     */
    private String scoreServer      = server("http://game-data.example/queryData");
    private String dcGameServer      = server("https://game-data.example/gameService");
    private String dcReceiptServer      = server("https://game-data.example/validateReceipt");
    private String getSocketManagerServer   = server("http://socket-manager.example/getsocket");

    private int                         minVersionAndroid     = 0;
    private int                         minVersionIOS         = 0;
    private int                         minNumRating          = 5;
    /**
     * Replaced by the server_time reply; redeemDailyBonus stores it as the last bonus time, so the
     * stored stamp comes from the server clock.
     */
    private long                        serverTime            = System.currentTimeMillis();
    private boolean                     hasDailyBonus         = false;
    private int                         voucherCredit;
    /**
     * Score lists keyed by the HighScoreBox score key; each list is replaced whole when a
     * get_scores reply for that key arrives.
     */
    private HashMap<Integer, LinkedList<StatisticsData>> leaderBoard = new HashMap<>();
    private StatisticsData              yourData;
    /**
     * Keyed by user id; the linked map keeps the order in which the friends list delivered them,
     * and getFriendsList and getFriendString follow that order.
     */
    private LinkedHashMap<String, StatisticsData> friends = new LinkedHashMap<>();
    private JSONObject                  specialOffer;
    private JSONObject                  onlineUserList;
    /**
     * Time of the last server_ping that reported the client as connected; thread3 drops the socket
     * once this is older than serverPingTimeOut seconds.
     */
    private long                        lastServerPing        = System.currentTimeMillis();
    /**
     * All timing values here are in seconds, and each server_ping message may overwrite them,
     * keeping the current value for any missing key. The loops read them again on every pass, so a
     * change applies from the next sleep.
     */
    private int                         serverPingTimeOut     = 30;
    private int                         reconnectTime         = 4;
    private int                         clientPingTime        = 5;    //send ping to server every x seconds
    private int                         moveResendTime        = 3;    //resend last 5 moves x  seconds
    private int                         checkInternetTime     = 5;    //run http request test
    /**
     * The first count is the number of consecutive failed probes before hasInternet turns false;
     * the websocket count is the number of consecutive failures before a forced reconnect.
     */
    private int                         checkInternetTimeNumFails          = 1; //number of tries before lost
    private int                         checkInternetTimeNumFailsWebsocket = 3; //number of tries before lost
    private int                         pauseTime             = 30;   //seconds to hold connection on pause
    private boolean                     hasInternet = true;           //false if no internet connection detected
    private int                         pingFailCounter = 0;
    private JSONObject                  offlineInvite;                //pending offline invite

    /**
     * sequenceNumber numbers every websocket message in send order. The two game counters number
     * this player's own moves and the next opponent move expected. All three are zeroed on each
     * match message.
     */
    private int                         sequenceNumber;
    private int                         gameSequenceNumberSender;
    private int                         gameSequenceNumberReceiver;

    /**
     * Snapshots taken when a match starts: the values before the game and the values after a win
     * or a loss, returned by getCredit and getElo.
     */
    private int                         creditBefore;
    private int                         creditWin;
    private int                         creditLoose;
    private int                         eloBefore;
    private int                         eloWin;
    private int                         eloLoose;

    private String                      restoreCode           = "";
    private LinkedList<JSONObject>      notifications         = new LinkedList<>();
    /**
     * -1 means not paused; otherwise it holds the time at which isHoldConnection first saw the
     * pause.
     */
    private long                        startPauseTime        = -1;
    /**
     * Holds the six loops so that dispose can interrupt their sleeps.
     */
    private LinkedList<Thread>          threads               = new LinkedList<>();
    private int                         threadSleepErrors     = 0;

    private boolean     gameTimeOut = false;
    private BBAsyncExecutor senderAsync;
    private BBAsyncExecutor uiAsync;
    /**
     * Holds at most the last five own moves, each wrapped as {"gameData": move}; thread4 resends
     * the whole list until resetMoveJson clears it at the next match.
     */
    private LinkedList<JSONObject> moveJson = new LinkedList<>();
    private LinkedList<String> specialEmojis= new LinkedList<>();

    private WebSocketManager webSocketManager;

    private UrlImageLoader urlImageLoader;
    private JSONArray moveHistory;
    private LinkedList<OfflineAd> offlineAds;
    /**
     * -1 until an ads list or getNextOfflineAd sets it; it holds the index that getNextOfflineAd
     * advances before returning an ad.
     */
    private int offlineAdShowKey = -1;
    /**
     * Bonuses from opened push notifications, plus at most one daily bonus added by
     * checkNotifications.
     */
    private LinkedList<Bonus> bonuses = new LinkedList<>();

    /**
     * The system property foxandgeese.server (e.g. http://127.0.0.1:8080) replaces the scheme and
     * host of an address; unset, the address stays as written.
     */
    private static String server(String address) {
        String server = System.getProperty("foxandgeese.server");
        return server == null ? address : server + address.substring(address.indexOf('/', address.indexOf("//") + 2));
    }

    /**
     * Builds the websocket manager and the image loader, rebuilds the ad list from ads saved in
     * preferences, then starts the six loops. Each loop returns when the game is disposed, or when
     * sleepThread reports disposal after an interrupt. The socket address is set only once thread6
     * has fetched it.
     */
    public OnlineServerNew() {

        super(ONLINE_NEW);

        // initialize Websocket Conn.
        senderAsync = new BBAsyncExecutor(1);
        uiAsync = new BBAsyncExecutor(1);
        offlineAds = new LinkedList<>();

        // Socket text is dropped once the game is disposed; otherwise it is parsed and dispatched
        // on whichever thread the manager calls back on.
        webSocketManager = new WebSocketManager(new WebsocketClientEndpoint.MessageHandler() {
            @Override
            public void handleMessage(String message) {
                BBLogger.i("handleMessage = " + message);
                if (GameManager.getI().isDisposed()) {
                    return;
                }
                receiveWebSocket(message);
            }
        });
        urlImageLoader = new UrlImageLoader();

        try {
            // The saved string is whatever processOfflineAds stored last. If it does not parse,
            // the exception is only logged and the ad list stays empty until an offline_ads
            // message arrives.
            processOfflineAds(new JSONObject(GameManager.getI().getPref().getAds()));
        } catch (Exception e) {
            BBLogger.e(e);
        }

        // Reconnect loop: every reconnectTime seconds, while the connection is held, it reconnects
        // whenever the manager reports no live connection. This also covers the closeWebsocket
        // calls made by the other loops and by the message handler.
        Thread thread1 = new Thread() {
            public void run() {
                while (true) {
                    if (GameManager.getI().isDisposed()) {
                        return;
                    }

                    try {
                        if (isHoldConnection()) {
                            BBLogger.i("task0 check websocket connection ");
                            BBLogger.i("webSocketManager.isConnected() " + webSocketManager.isConnected());
                            if (!webSocketManager.isConnected()) {
                                BBLogger.i("!webSocketManager.isConnected()");
                                connectWebsocket();
                            }
                        }
                    } catch (Exception e) {
                        BBLogger.e("thread exception", e);
                    }

                    if (!sleepThread(this, reconnectTime)) {
                        break;
                    }
                }
            }
        };
        thread1.start();

        // Keep-alive loop: sends client_ping every clientPingTime seconds while the connection is
        // held; lastPingTime only feeds the log.
        Thread thread2 = new Thread() {
            public void run() {
                long lastPingTime = System.currentTimeMillis();

                while (true) {

                    if (GameManager.getI().isDisposed()) {
                        return;
                    }

                    try {
                        if (isHoldConnection()) {
                            BBLogger.i("thread1 = " + (System.currentTimeMillis() - lastPingTime));
                            lastPingTime = System.currentTimeMillis();
                            sendJSONDataToWebSocket(Messages.client_ping);
                        }
                    } catch (Exception e) {
                        BBLogger.e("thread exception", e);
                    }

                    if (!sleepThread(this, clientPingTime)) {
                        break;
                    }
                }
            }
        };
        thread2.start();

        // Watchdog loop: if no connected server_ping has arrived within serverPingTimeOut seconds,
        // it drops the socket so that thread1 reconnects. It checks every half timeout, truncated,
        // so 30 gives 15 seconds and 25 gives 12. A silent server is therefore noticed between one
        // and one and a half timeouts after its last ping.
        Thread thread3 = new Thread() {
            public void run() {
                while (true) {
                    if (GameManager.getI().isDisposed()) {
                        return;
                    }

                    try {
                        if (isHoldConnection()) {
                            BBLogger.i("thread2 check server ping");
                            BBLogger.i("lastServerPing = " + (System.currentTimeMillis() - lastServerPing) + ", serverPingTimeOut = " + (serverPingTimeOut * 1000) + ", lastServerPing = " + lastServerPing);
                            if (System.currentTimeMillis() - lastServerPing > (serverPingTimeOut * 1000)) {
                                BBLogger.event("LOST_SOCKET_MY_PING");
                                closeWebsocket();
                            }
                        }
                    } catch (Exception e) {
                        BBLogger.e("thread exception", e);
                    }

                    if (!sleepThread(this, (int)(serverPingTimeOut / 2.0))) {
                        break;
                    }
                }
            }
        };
        thread3.start();

        // Resend loop: every moveResendTime seconds the buffered moves go out again, so a move
        // lost in transit reaches the opponent on a later pass. The receiving side drops copies it
        // has already applied by their sequence numbers.
        Thread thread4 = new Thread() {
            public void run() {
                while (true) {
                    if (GameManager.getI().isDisposed()) {
                        return;
                    }

                    try {
                        if (isHoldConnection()) {
                            BBLogger.i("thread3");
                            sendGameMove();
                        }
                    } catch (Exception e) {
                        BBLogger.e("thread exception", e);
                    }

                    if (!sleepThread(this, moveResendTime)) {
                        break;
                    }
                }
            }
        };
        thread4.start();

        // Reachability loop: every checkInternetTime seconds it posts a "gettime" action over
        // HTTP. numFails counts consecutive failures and is reset by the first good reply.
        Thread thread5 = new Thread() {
            public void run() {
                int numFails = 0;

                while (true) {

                    if (GameManager.getI().isDisposed()) {
                        return;
                    }

                    try {
                        if (isHoldConnection()) {
                            BBLogger.i("thread4 check internet hasInternet = " + hasInternet);
                            try {

                                JSONObject json = new JSONObject();
                                JSONUtil.put(json, "action", "gettime");

                                String getS = HttpMessageManager.doSendHttpMessage(dcGameServer, json.toString());
                                // parse to make sure a valid response was received
                                new JSONObject(getS);
                                BBLogger.i("thread4 payload = " + getS);

                                // Listeners hear about the change only on a switch from lost to
                                // found, not on every good probe.
                                if (!hasInternet) {
                                    BBLogger.i("established_internet_connection");
                                    notifyJsonReceived(Messages.established_internet_connection);
                                }

                                numFails = 0;
                                hasInternet = true;
                            } catch (Exception e) {
                                // With the defaults of 1 and 3, the first failure marks the
                                // internet as lost and notifies once. The third consecutive
                                // failure, and each one after it, closes and reopens the socket.
                                numFails++;
                                if (numFails >= checkInternetTimeNumFails) {
                                    BBLogger.i("thread4 exception");
                                    if (hasInternet) {
                                        BBLogger.event("LOST_INTERNET_REFERENCE_PING");
                                        BBLogger.i("lost_internet_connection");
                                        notifyJsonReceived(Messages.lost_internet_connection);
                                    }
                                    hasInternet = false;
                                }

                                if (numFails >= checkInternetTimeNumFailsWebsocket) {

                                    BBLogger.event("LOST_SOCKET_REFERENCE_PING");
                                    BBLogger.i("reconnect on internet fail!");
                                    closeWebsocket();
                                    connectWebsocket();

                                }

                            }
                        }
                    } catch (Exception e) {
                        BBLogger.e("thread exception", e);
                    }

                    if (!sleepThread(this, checkInternetTime)) {
                        break;
                    }

                }
            }
        };
        thread5.start();

        // Looks up the socket address once. It posts the user data and app id, reads "socket_url"
        // from the reply, connects and leaves the loop. Any failure, including a reply without
        // that key, leads to another try after 2 seconds. Unlike the other loops, it does not
        // check isHoldConnection, so it also runs while paused.
        Thread thread6 = new Thread() {
            public void run() {
                while (true) {
                    if (GameManager.getI().isDisposed()) {
                        return;
                    }
                    try {

                        JSONObject json = new JSONObject();
                        JSONUtil.put(json, "user", GameManager.getI().getPref().getUserData());
                        JSONUtil.put(json, "appId", GameManager.getI().getAppId());

                        BBLogger.i("try get socket url " + getSocketManagerServer);

                        String getS = HttpMessageManager.doSendHttpMessage(getSocketManagerServer, json.toString());
                        BBLogger.i("get = " + getS);
                        JSONObject getA = new JSONObject(getS);

                        String socketUrl = getA.getString("socket_url");
                        BBLogger.i("socketUrl = " + socketUrl);

                        webSocketManager.setSocketUrl(socketUrl);
                        connectWebsocket();

                        break;

                    } catch (Exception e) {
                        BBLogger.e("thread exception", e);
                        if (!sleepThread(this, 2)) {
                            break;
                        }

                    }
                }
            }
        };

        thread6.start();

        threads.add(thread1);
        threads.add(thread2);
        threads.add(thread3);
        threads.add(thread4);
        threads.add(thread5);
        threads.add(thread6);

    }

    /**
     * Runs checkInternetTimeNumFails probes on the uiAsync executor and reports false only when
     * every probe failed; one success is enough for true. With the count at 0, no probe runs and 0
     * == 0 reports false.
     */
    public void checkInternetConnection(final CoreListener coreListener) {

        uiAsync.submit(new AsyncTask() {
            public Object call() throws Exception {

                // The requests run on this task's thread; only the answer goes to the render thread.
                final int[] fails = {0};
                for (int i = 0; i < checkInternetTimeNumFails; i++) {
                    try {

                        JSONObject json = new JSONObject();
                        JSONUtil.put(json, "action", "gettime");
                        HttpMessageManager.doSendHttpMessage(dcGameServer, json.toString());
                        BBLogger.i("hasInternetCheckNow  true");

                    } catch (Exception e) {
                        fails[0]++;
                        BBLogger.i("hasInternetCheckNow  false");
                    }
                }

                Gdx.app.postRunnable(new Runnable() {
                    @Override
                    public void run() {
                        BBLogger.event("CHECK_GIVE_UP_INTERNET_" + fails[0]);

                        BBLogger.i("checkInternetTimeNumFails = " + checkInternetTimeNumFails);
                        if (fails[0] == checkInternetTimeNumFails) {
                            coreListener.done(false);
                        } else {
                            coreListener.done(true);
                        }

                    }
                });
                return null;
            }
        });

    }

    /**
     * Sleeps for time seconds and returns whether the caller's loop should go on. It returns false
     * only when the game is disposed, which is checked before sleeping and again after an
     * interrupt or other exception. An interrupt while the game is still running just cuts the
     * sleep short and returns true.
     */
    public boolean sleepThread(Thread thread, int time) {

        if (GameManager.getI().isDisposed()) {
            BBLogger.i("game is already disposed no sleep needed!");
            BBLogger.event("TOO_MUCH_SLEEP_ERROR");
            return false;
        }

        if (threadSleepErrors > 500) {
            BBLogger.i("return to many thread sleeps reached already!!!");
        }

        try {
            Thread.sleep(time * 1000);
        } catch (InterruptedException e) {
            threadSleepErrors++;
            if (GameManager.getI().isDisposed()) {
                BBLogger.i("sleep is already disposed");
                return false;
            }
        } catch (Exception e) {
            threadSleepErrors++;
            if (GameManager.getI().isDisposed()) {
                BBLogger.i("sleep is already disposed");
                return false;
            }
        }

        return true;
    }

    /**
     * The connect message is queued only if the manager reports connected right after connect, and
     * it goes out later through the sender executor.
     */
    public void connectWebsocket() {
        webSocketManager.connect();
        if (webSocketManager.isConnected()) {
            sendJSONDataToWebSocket(Messages.connect);
        }
    }

    /**
     * Entry point for socket text: it is parsed with JSONUtil.getJSON and handled by
     * processServerResponse on the calling thread.
     */
    public void receiveWebSocket(String request) {
        BBLogger.i("request = " + request);
        JSONObject jsonMap = JSONUtil.getJSON(request);
        processServerResponse(jsonMap);
    }

    /**
     * Dispatches on the "message" field; a missing field becomes "", matches no branch and is
     * still forwarded. After the branch, every message except game_move is passed as received to
     * notifyJsonReceived, so listeners see state that is already updated. An exception inside a
     * branch skips that forwarding too, since the catch sits at the end.
     */
    private void processServerResponse(final JSONObject jsonMap){

        BBLogger.i("processServerResponse " + jsonMap.toString());

        try {

            if (GameManager.getI().isDisposed()) {
                BBLogger.i("processServerResponse is already disposed -> return");
                return;
            }
            String message = jsonMap.optString("message", "");
            BBLogger.i("receive message " + message);

            // The last bonus is stamped with the current time, so no daily bonus is offered
            // straight after a restore. The notification queue is cleared and the stored user data
            // replaced, then the socket is dropped and reopened; the connect message reads the ids
            // from preferences at send time, so it carries the restored ones.
            if (message.equals(Messages.restore_user)) {
                BBLogger.event("RESTORE_USER");
                GameManager.getI().getPref().setLastBonus(System.currentTimeMillis());
                notifications.clear();

                JSONObject userData = jsonMap.getJSONObject("userData");
                GameManager.getI().getPref().restoreUser(userData);
                resetRestoreCode();

                notifyJsonReceived(Messages.restore_user_done);

                closeWebsocket();
                connectWebsocket();

            } else if (message.equals(Messages.get_user_settings)) {

                GameManager.getI().getPref().setUserLocked(jsonMap.optBoolean("isUserLocked", false));
                GameManager.getI().getPref().setLockedEmoji(jsonMap.optBoolean("isLockEmoji", false));
                GameManager.getI().getPref().setLockedChat(jsonMap.optBoolean("isLockChat", false));
                GameManager.getI().getPref().setLockSupport(jsonMap.optBoolean("isLockSupport", false));

                // -1 marks an absent value for the three numeric overrides, so only a value that
                // is present changes the stored one; ad-free is switched on only by 1.
                if (jsonMap.optInt("setAdFree", -1) != -1) {
                    GameManager.getI().getPref().setAdFree(jsonMap.optInt("setAdFree", 0) == 1);
                }
                if (jsonMap.optInt("setElo", -1) != -1) {
                    GameManager.getI().getPref().setElo(jsonMap.optInt("setElo", 0), "force_set");
                }
                if (jsonMap.optInt("setCredit", -1) != -1) {
                    GameManager.getI().getPref().setCredits(jsonMap.getInt("setCredit"), "force_set");
                }
                // A non-empty setUserName forces that name. Any settings message without one
                // clears the forced flag and leaves the current name as it is.
                if (jsonMap.optString("setUserName", "").length() >= 1) {
                    GameManager.getI().getPref().setUserName(jsonMap.getString("setUserName"));
                    GameManager.getI().getPref().setForcedName(true);
                } else {
                    GameManager.getI().getPref().setForcedName(false);
                }

            } else if (message.equals(Messages.get_global_client_settings)) {


                // Each global setting keeps its current value when its key is missing.
                minVersionAndroid = jsonMap.optInt("minVersionAndroid", minVersionAndroid);
                minVersionIOS     = jsonMap.optInt("minVersionIOS", minVersionIOS);
                minNumRating      = jsonMap.optInt("minNumRating", minNumRating);
                iOSReviewVersion  = jsonMap.optInt("iOSReviewVersion", iOSReviewVersion);

                GameManager.getI().getPref().setDailyBonus(jsonMap.optInt("dailyBonus", GameManager.getI().getPref().getDailyBonus()));
                BBLogger.i("dailyCredit = " + GameManager.getI().getPref().getDailyBonus());

                BBLogger.i("requestServerData " + jsonMap);

                try {
                    // optJSONObject gives null when "emojis" is missing; the exception that
                    // follows is caught here, so the settings above still apply and the message is
                    // still forwarded. Each key is appended once, so repeated settings messages do
                    // not duplicate keys.
                    JSONArray emojiKeys = jsonMap.optJSONObject("emojis").optJSONArray("keys");

                    for (int i = 0; i < emojiKeys.length(); i++) {
                        String key = emojiKeys.optString(i);
                        if (key != null) {
                            BBLogger.i("emojiKey = " + key);
                            if (!specialEmojis.contains(key)) {
                                specialEmojis.add(key);
                            }
                        }
                    }
                } catch (Exception e) {
                    BBLogger.e("error loading emojis", e);
                }
            } else if (message.equals(Messages.redeem_voucher)) {

                // getBoolean throws when "success" is missing, which skips both notifications and
                // the forwarding at the end.
                if (jsonMap.getBoolean("success")) {
                    voucherCredit = jsonMap.optInt("addCredit", 0);
                    notifyJsonReceived(Messages.voucher_received);
                } else {
                    notifyJsonReceived(Messages.voucher_error);
                }

            }else if (message.equals(Messages.server_time)) {

                // Without a timestamp, the fallback is the stored last bonus time. That falls on
                // the same day as itself, so no bonus is offered.
                serverTime = jsonMap.optLong("timestamp", GameManager.getI().getPref().getLastBonus());
                if (isDifferentDay(serverTime, GameManager.getI().getPref().getLastBonus())) {
                    hasDailyBonus = true;
                    notifyJsonReceived(Messages.show_daily_bonus);
                }

            } else if (message.equals(Messages.special_offer)) {

                if (jsonMap.optBoolean("success", false)) {
                    specialOffer = jsonMap;
                    GameManager.getI().getAssetManager().loadSpecialOfferFont();
                }

            } else if (message.equals(Messages.get_scores)) {

                // Only the all-time credit and Elo lists update the player's own rank, but every
                // list replaces the one stored under its key.
                int key = jsonMap.optInt("scoreKey", 0);
                if (key == HighScoreBox.CREDIT_SCORE || key == HighScoreBox.ELO_SCORE) {
                    updateRank(jsonMap);
                }

                leaderBoard.put(jsonMap.optInt("scoreKey", 0), processScores(jsonMap, jsonMap.optInt("scoreKey", 0)));

            } else if (message.equals(Messages.login)) {

                sendLogin();

            } else if (message.equals(Messages.online_user_list)) {

                onlineUserList = jsonMap;

            } else if (message.equals(Messages.match)) {

                // Starting a match clears the moves and counters of the previous game before
                // anything is sent for this one.
                resetMoveJson();

                GameManager.getI().getPref().setPlayedGames(GameManager.getI().getPref().getPlayedGames() + 1);

                sequenceNumber = 0;
                gameSequenceNumberSender = 0;
                gameSequenceNumberReceiver = 0;
                gameTimeOut = false;

                stake = jsonMap.optInt("stake", 0);
                yourData = new StatisticsData(jsonMap.optString("stat"));
                yourId = yourData.getUserId();

                int eloChangeLose = jsonMap.optInt("elo_change_loose", 0);
                int eloChangeWin  = jsonMap.optInt("elo_change_win", 0);
                eloBefore = GameManager.getI().getPref().getElo();
                // Both changes are added as delivered, so the server's sign decides the direction.
                // For example, Elo 1000 with change_win 15 and change_loose -15 gives 1015 and
                // 985, and credits 100 with stake 20 give 120 and 80.
                eloLoose = eloBefore + eloChangeLose;

                eloWin  = eloBefore + eloChangeWin;

                creditBefore = GameManager.getI().getPref().getCredits();
                creditLoose = creditBefore - stake;
                creditWin   = creditBefore + stake;

                gameId = jsonMap.optInt("game_id", -1);

                // The loss outcome is stored at once, so a game that never reports a result leaves
                // the player charged. The win values stay in fields for getCredit and getElo.
                GameManager.getI().getPref().setCredits(creditLoose, "match");
                GameManager.getI().getPref().setElo(eloLoose, "match");

                // "start" set to true gives this player the fox side; otherwise the player takes
                // the geese.
                if (jsonMap.optBoolean("start", false)) {
                    myTeamKey = GameLogic.FOX;
                } else {
                    myTeamKey = GameLogic.GEESE;
                }

                // setScreen has to run on the libGDX render thread, hence the post.
                Gdx.app.postRunnable(new Runnable() {
                    @Override
                    public void run() {
                        GameManager.getI().setServerKey(Server.ONLINE_NEW);
                        GameManager.getI().getGame().setScreen(new BBScreen(BBScreen.GAME_SCREEN));
                    }
                });


                // Logged as a match event: info_0 and info_1 hold the opponent and the stake, and
                // info holds the whole outcome table as a JSON string. updateUserData then sends
                // the charged values.
                JSONObject eventJson = new JSONObject();
                JSONObject json = new JSONObject();
                JSONUtil.put(json, "opponent", yourData.getUserId());
                JSONUtil.put(json, "stake", stake);

                JSONUtil.put(json, "creditBefore", creditBefore);
                JSONUtil.put(json, "creditLoose", creditLoose);
                JSONUtil.put(json, "creditWin", creditWin);

                JSONUtil.put(json, "eloBefore", eloBefore);
                JSONUtil.put(json, "creditWin", creditWin);
                JSONUtil.put(json, "eloWin", eloWin);
                JSONUtil.put(json, "eloLoose", eloLoose);
                JSONUtil.put(json, "elo_change_loose", eloChangeLose);


                JSONUtil.put(eventJson, "info_0", yourData.getUserId());
                JSONUtil.put(eventJson, "info_1", stake);
                JSONUtil.put(eventJson, "info", json.toString());

                sendEvent(ClientEvents.match, eventJson);

                updateUserData();

            } else if (message.equals(Messages.game_move)) {
                // A move carrying another game id, such as a late one from the previous match, is
                // only logged.
                int recGameId = jsonMap.optInt("game_id", -1);
                BBLogger.i("recGameId = " + recGameId + "vs real=  " + gameId);
                if (recGameId != gameId) {

                    BBLogger.event("GAME_ID_MISMATCH");

                } else {
                    moveHistory = jsonMap.getJSONArray("history");

                    // Entries are applied in array order, and only the one matching the expected
                    // sequence is applied. For example, sequences 0, 1, 2 with the counter at 1
                    // forward 1 and 2 and leave the counter at 3, while the resent 0 is skipped.
                    // If an array lists 2 before 1, then 2 is skipped and has to wait for a later
                    // resend.
                    for (int i = 0; i < jsonMap.getJSONArray("history").length(); i++) {

                        JSONObject json = jsonMap.getJSONArray("history").getJSONObject(i);

                        if (json.optInt("sequence", 0) == gameSequenceNumberReceiver) {
                            notifyJsonReceived(json);
                            gameSequenceNumberReceiver++;
                        }

                    }
                }
            } else if (message.equals(Messages.server_ping)) {

                // diff only feeds the log, and the 6000 ms check only adds another log line.
                float diff = System.currentTimeMillis() - lastServerPing;
                BBLogger.i("set lastServerPing = " + diff);

                if (diff > 24.0f * 250) {
                    BBLogger.i("lastServerPing > 6000");
                }

                // A ping saying the client is not connected closes the socket without refreshing
                // lastServerPing, so thread1 reconnects on its next pass.
                if (!jsonMap.optBoolean("isConnected", false)) {
                    BBLogger.i("server says i am not connected!");

                    closeWebsocket();

                } else {
                    lastServerPing = System.currentTimeMillis();
                }

                serverPingTimeOut = jsonMap.optInt("serverPingTimeOut", serverPingTimeOut);
                clientPingTime    = jsonMap.optInt("clientPingTime", clientPingTime);
                moveResendTime    = jsonMap.optInt("moveResendTime", moveResendTime);
                checkInternetTime = jsonMap.optInt("clientCheckInternetTime", checkInternetTime);
                checkInternetTimeNumFails = jsonMap.optInt("checkInternetTimeNumFails", checkInternetTimeNumFails);
                checkInternetTimeNumFailsWebsocket = jsonMap.optInt("checkInternetTimeNumFailsWebsocket", checkInternetTimeNumFailsWebsocket);
                pauseTime         = jsonMap.optInt("pauseTime", pauseTime);

            } else if (message.equals(Messages.disconnect_opponent)) {

                notifyJsonReceived(Messages.left_room);

            } else if (message.equals(Messages.offline_ads)) {
                processOfflineAds(jsonMap);
            } else if (message.equals(Messages.friends_list)) {
                processFriends(jsonMap);
            } else if (message.equals(Messages.login_done)) {
                loginDone = true;
            } else if (message.equals(Messages.delete_client)) {
                // Wipes the stored data, notifications and restore code, then reconnects, so the
                // following messages carry whatever ids the reset preferences hold.
                BBLogger.event("DELETE_USER");
                resetRestoreCode();
                GameManager.getI().getPref().resetData();
                notifications.clear();
                closeWebsocket();
                connectWebsocket();
            } else if (message.equals(Messages.send_restore_code)) {
                restoreCode = jsonMap.optString("restoreCode", restoreCode);
            } else if (message.equals(Messages.notifications)) {
                // Each entry goes through addNotification, which filters out game chat and
                // duplicates.
                JSONArray notificationArray = jsonMap.optJSONArray("notifications");
                for (int i = 0; i < notificationArray.length(); i++) {
                    addNotification(notificationArray.getJSONObject(i));
                }
            }

            if (!message.equals(Messages.game_move))
                notifyJsonReceived(jsonMap);


        } catch (Exception e) {
            BBLogger.e("processServerResponse", e);
        }

    }

    /**
     * Skips in-game chat notifications, and any notification whose JSON text equals one already
     * queued; the text is compared against every queued entry.
     */
    private void addNotification(JSONObject notificationJson) {

        BBLogger.i("try addNotification " + notificationJson);

        if (notificationJson.optString("key", "").equals("chat_game")) {
            return;
        }

        for (JSONObject json : notifications) {
            if (json.toString().equals(notificationJson.toString())){
                return;
            }
        }

        BBLogger.i("addNotification to queue" + notificationJson);
        notifications.add(notificationJson);

    }

    public boolean isHasNewNotification() {
        if (notifications.size() == 0) {
            return false;
        } else {
            return true;
        }
    }

    /**
     * Rebuilds the map from scratch for each friends list. An entry that throws ends the loop, so
     * the entries after it are missing until the next list. An unknown status leaves the entry
     * with StatisticsData's default status.
     */
    private void processFriends(JSONObject jsonMap) {
        BBLogger.i("processFriends " + jsonMap);

        friends.clear();

        try {
            for (int i = 0; i < jsonMap.getJSONArray("friends").length(); i++) {
                 JSONObject statObject = jsonMap.getJSONArray("friends").getJSONObject(i);
                BBLogger.i("oiwrhiuwrh " + statObject.toString());
                StatisticsData statisticsData = new StatisticsData(statObject.getString("stat"));
                String status = statObject.getString("status");
                BBLogger.i("iuqwhui status " + status);
                if (status.equals("receive_pending")) {
                   statisticsData.setFriendStatus(StatisticsData.FRIEND_PENDING_RECEIVE);
                } else if (status.equals("send_pending")) {
                    statisticsData.setFriendStatus(StatisticsData.FRIEND_PENDING_SEND);
                } else if (status.equals("accepted")) {
                    statisticsData.setFriendStatus(StatisticsData.FRIEND_YES);
                }

                friends.put(statisticsData.getUserId(), statisticsData);
            }
        } catch (Exception e) {
            BBLogger.e("processFriends ", e);
        }
        BBLogger.i("ieuwhreiuw");
    }

    /**
     * Stores the raw ads JSON in preferences so the next start can rebuild the list, then rebuilds
     * offlineAds from local storage. Images already in data/ads/ are added at once; the others are
     * downloaded and added in the save callback. The list therefore fills in over time, and its
     * order can differ from all_ads. Desktop clients skip all of this.
     */
    public void processOfflineAds(JSONObject jsonMap) {

        if (GameManager.getI().getOs() == GameManager.OS_DESKTOP) {
            BBLogger.i("Do not save ads for desktop");
            return;
        }

        try {

            BBLogger.i("processOfflineAds: " + jsonMap.toString());
            GameManager.getI().getPref().setAds(jsonMap.toString());

            boolean isLocAvailable = Gdx.files.isLocalStorageAvailable();
            BBLogger.i("isLocAvailable = " + isLocAvailable);

            if (isLocAvailable) {

                // List local image files
                FileHandle fileHandle = Gdx.files.local("data/ads/");
                LinkedList<String> fileNames = new LinkedList<>();
                for (FileHandle handle : fileHandle.list()) {
                    BBLogger.i("found ad image " + handle.name());
                    fileNames.add(handle.name());
                }
                offlineAds.clear();

                for (int i = 0; i < jsonMap.getJSONArray("all_ads").length(); i++) {

                    JSONObject json = jsonMap.optJSONArray("all_ads").getJSONObject(i);
                    String imageUrl = json.getString("image");
                    final String appUrl;

                    if (GameManager.getI().getOs() == GameManager.OS_ANDROID || GameManager.getI().getOs() == GameManager.OS_DESKTOP) {
                        appUrl = json.getString("android");
                    } else {
                        appUrl = json.getString("ios");
                    }

                    // For example, an image URL ending in "/ad1.png" gives imageName "ad1.png" and
                    // name "ad1". A name without a dot makes substring throw; the outer catch logs
                    // it, and the loop stops there.
                    String imageName = imageUrl.substring(imageUrl.lastIndexOf('/') + 1, imageUrl.length());
                    final String name = imageName.substring(0, imageName.lastIndexOf('.'));

                    if (!fileNames.contains(imageName)) {
                        BBLogger.i("load file from server " + imageName);

                        urlImageLoader.saveImage(imageUrl ,"data/ads/" + imageName, new UrlImageLoader.Listener() {
                            @Override
                            public void saveDone() {
                                BBLogger.i("save done");
                                offlineAds.add(new OfflineAd(appUrl, "data/ads/" + imageName, name));
                            }
                        });

                    } else {
                        offlineAds.add(new OfflineAd(appUrl, "data/ads/" + imageName, name));
                        BBLogger.i("file already loaded " + imageName);
                    }

                    BBLogger.i("stop");
                }

                // Picks a starting index in [0, length of all_ads), based on the server list
                // rather than the loaded one; getNextOfflineAd reduces it modulo the loaded size.
                offlineAdShowKey = (int)(Math.random() * jsonMap.getJSONArray("all_ads").length());

            }

        } catch (Exception e) {
            BBLogger.e(e);
        }

    }

    /**
     * Returns null while no ad is loaded. The key is advanced before use, so a starting key k
     * returns index (k + 1) mod size; with three ads and key 2, successive calls return 0, 1, 2, 0
     * and so on.
     */
    public OfflineAd getNextOfflineAd() {

        if (offlineAds.isEmpty()) {
            return null;
        } else {
            if (offlineAdShowKey == -1) {
                offlineAdShowKey = (int)(Math.random() * offlineAds.size());
            }

            offlineAdShowKey++;
            offlineAdShowKey = offlineAdShowKey % offlineAds.size();
            return offlineAds.get(offlineAdShowKey);
        }

    }

    public void incrementAdShowKey() {

    }

    public UrlImageLoader getUrlImageLoader() {
        return urlImageLoader;
    }

    public void resetMoveJson() {
        moveJson.clear();
    }

    /**
     * Only drops the manager's endpoint. Reconnecting is left to thread1's loop, or to a following
     * connectWebsocket call as in the restore and delete branches. Nothing happens once the game
     * is disposed.
     */
    public void closeWebsocket() {

        try {

            if (isDisposed()) {
                BBLogger.i("is already disposed!!!");
                return;
            }

            BBLogger.i("#closeWebsocket");

            webSocketManager.setClientEndPointNull();

        } catch (Exception e) {
            BBLogger.e(e);
        }

    }

    /**
     * The opponent is identified by user id only, and the stake is sent as given without being
     * checked here against the player's credits.
     */
    public void sendInvite(final int stake, final StatisticsData opponent) {

        JSONObject json =  new JSONObject();

        JSONUtil.put(json, "opponentId", opponent.getUserId());
        JSONUtil.put(json, "stake", stake);

        sendJSONDataToWebSocket(json, Messages.invite);
    }

    public void sendInviteCancel(final StatisticsData opponent) {
        JSONObject json =  new JSONObject();
        JSONUtil.put(json, "opponentId", opponent.getUserId());

        sendJSONDataToWebSocket(json, Messages.invite_cancel);
    }

    public void getOfflineUsers(final String searchText) {
        JSONObject json =  new JSONObject();
        JSONUtil.put(json, "searchText", searchText);
        sendJSONDataToWebSocket(json, Messages.search_offline);
    }

    public void requestSpecialOffer() {

        sendJSONDataToWebSocket(Messages.special_offer);

    }

    public void sendInviteAccept(final StatisticsData opponent, final int betCredits) {
        JSONObject json =  new JSONObject();
        JSONUtil.put(json, "opponentId", opponent.getUserId());
        JSONUtil.put(json, "stake", betCredits);

        sendJSONDataToWebSocket(json, Messages.invite_accept);
    }

    public void sendInviteDecline(final StatisticsData statisticsData) {

        JSONObject json =  new JSONObject();
        JSONUtil.put(json, "opponentId", statisticsData.getUserId());

        sendJSONDataToWebSocket(json, Messages.invite_decline);
    }

    /**
     * Screen changes and pauses send a plain ping; the screen key and pause flag that every socket
     * message carries tell the server the new state.
     */
    public void sendScreen() {
        sendPing();
    }

    public void sendPause() {
        sendPing();
    }

    public void sendPing() {
        sendJSONDataToWebSocket(new JSONObject(), Messages.ping);
    }

    /**
     * Compares day of year and year in the device's default time zone. Two stamps a minute apart
     * on either side of local midnight therefore differ, and so does the same day of year in
     * different years.
     */
    private boolean isDifferentDay(long timeStamp1, long timeStamp2) {
        Calendar cal1 = Calendar.getInstance();
        Calendar cal2 = Calendar.getInstance();
        cal1.setTime(new Date(timeStamp1));
        cal2.setTime(new Date(timeStamp2));
        return cal1.get(Calendar.DAY_OF_YEAR) != cal2.get(Calendar.DAY_OF_YEAR)
                || cal1.get(Calendar.YEAR) != cal2.get(Calendar.YEAR);
    }

    /**
     * Opened push notifications are processed first, so an invite or bonus is ready before login.
     * It then sends the user and statistics data, and reports a stored hash mismatch once before
     * clearing it.
     */
    public void sendLogin() {

        checkNotifications();

        BBLogger.i("sendLogin screen = " + GameManager.getI().getScreenKeyString());

        JSONObject json =  new JSONObject();
        JSONUtil.put(json, "user", GameManager.getI().getPref().getUserData());
        JSONUtil.put(json, "stat", GameManager.getI().getPref().getStatisticsData().toJson());
        sendJSONDataToWebSocket(json, Messages.login);

        if (GameManager.getI().getPref().getHashMismatch() != null) {
            JSONObject jsonHash = GameManager.getI().getPref().getHashMismatch();
            // The mismatch object also gets its own text under "info", taken before that key is
            // added.
            JSONUtil.put(jsonHash, "info", GameManager.getI().getPref().getHashMismatch().toString());
            sendEvent(ClientEvents.hash_mismatch, jsonHash);
            BBLogger.event("HASH_MISMATCH");
            BBLogger.i("found mismatch " + jsonHash.toString());
            GameManager.getI().getPref().resetHashMismatch();
        }

    }

    /**
     * Sends the pending invite only when the credits cover its stake; otherwise it stays pending
     * for a later call. The invite is cleared only after it has been queued without an exception.
     */
    public void sendOfflineInvite() {

        BBLogger.i("offlineInvite = " + offlineInvite);

        if (offlineInvite == null) {
            return;
        }

        try {
            JSONObject json = new JSONObject();

            BBLogger.i("sendOfflineInvite json = " + offlineInvite);

            if (offlineInvite.optInt("stake", 0) > GameManager.getI().getPref().getCredits()) {
                BBLogger.i("not enough credits " + offlineInvite.optInt("stake", 0));
                return;
            }

            JSONUtil.put(json, "offlineInvite", JSONUtil.getJSON(offlineInvite.toString()));
            GameManager.getI().getUIScreen().getLoadingBox().fadeInMessageWithKey("loadingTitle", "loadingBody");
            sendJSONDataToWebSocket(json, Messages.offline_invite);

            offlineInvite = null;

        } catch (Exception e) {
            BBLogger.e(e);
        }

    }

    public void createRoom(int stake) {
        JSONObject json =  new JSONObject();
        JSONUtil.put(json, "stake", stake);
        sendJSONDataToWebSocket(json, Messages.create_room);
    }

    public void sendJoinRoom(StatisticsData opponent, int stake) {
        JSONObject json =  new JSONObject();
        JSONUtil.put(json, "opponentId", opponent.getUserId());
        JSONUtil.put(json, "stake", stake);
        sendJSONDataToWebSocket(json, Messages.join_room);
    }

    /**
     * Decides whether the loops keep the connection alive. While paused, it returns true until
     * pauseTime seconds have passed since the first call during that pause: with 30, a check at 29
     * s holds and one at 30 s stops. Resuming resets the start. Because the start is set on the
     * first call after pausing, the window counts from when a loop first checked.
     */
    public boolean isHoldConnection() {
        if (GameManager.getI().isPause()) {

            if (startPauseTime == -1) {
                startPauseTime = System.currentTimeMillis();
            }

            //hold connection for pauseTime seconds
            if (System.currentTimeMillis() - pauseTime * 1000 >= startPauseTime) {
                return false;
            }
        } else {
            startPauseTime = -1;
        }

        return true;
    }

    public void cancelRoom() {
        sendJSONDataToWebSocket(new JSONObject(), Messages.cancel_create_room);
    }

    public void sendWebSocketPing() {
        sendJSONDataToWebSocket(Messages.ping);
    }

    public void sendEvent(String event) {
        sendEvent(event, new JSONObject());
    }

    /**
     * Returns the ids of accepted friends only, as strings; pending requests in either direction
     * are left out.
     */
    public JSONArray getFriendString() {

        JSONArray idArray = new JSONArray();
        for (Map.Entry<String, StatisticsData> entry : friends.entrySet()) {
            if (entry.getValue().getFriendStatus() == StatisticsData.FRIEND_YES) {
                idArray.put(new StatisticsData(entry.getValue().toJson()).getUserId() + "");
            }
        }

        return idArray;
    }

    /**
     * Requests both all-time lists with limit 0; their replies reach updateRank as CREDIT_SCORE
     * and ELO_SCORE.
     */
    public void getMyRanks() {
        getGameScore(HighScoreBox.CREDIT_SCORE, 0);
        getGameScore(HighScoreBox.ELO_SCORE   , 0);
    }

     public void getGameScore(int key) {
        getGameScore(key, GameManager.getI().getNumScores());
    }

    public void clearLeaderBoard() {
        leaderBoard.clear();
    }

    /**
     * The "event" key is written into the passed object, so a reused object carries the latest
     * event.
     */
    public void sendEvent(String event, JSONObject json) {

        JSONUtil.put(json, "event", event);
        sendJSONDataToWebSocket(json, Messages.send_event);

    }

    /**
     * The delta is after minus before; for example, 100 before and 80 after gives -20.
     */
    public void sendChange(String info, int before, int after, String what) {

        BBLogger.i("sendChange = " + what + ", before = " + before + ", after = " + after);
        JSONObject json = new JSONObject();

        JSONUtil.put(json, "event", info);
        JSONUtil.put(json, "info", what);
        JSONUtil.put(json, "value", after);
        JSONUtil.put(json, "delta", after - before);

        BBLogger.i("sendChange json = " + json);
        sendJSONDataToWebSocket(json, Messages.send_change);

    }

    public void sendJSONDataToWebSocket(final String message) {
        sendJSONDataToWebSocket(new JSONObject(), message);
    }

    /**
     * There are two paths. get_scores is posted to the score server over HTTP inside the task, and
     * the reply, tagged with the message and the request's scoreKey, is handled by
     * processServerResponse as if it came from the socket. Every other message goes over the
     * socket, and sequenceNumber rises after each one.
     */
    public void sendJSONDataToWebSocket(final JSONObject json, final String message) {

        this.submitSenderTask(new BBAsyncTask("sendJSONDataToWebSocket: " + message) {
            @Override
            public void callTask() {

                BBLogger.i("send = " + String.valueOf(json));

                if (message.equals(Messages.get_scores)) {

                    try {
                        String getS = HttpMessageManager.doSendHttpMessage(scoreServer, json.toString());
                        BBLogger.i("request: " + getS);

                        JSONObject requestJson = new JSONObject(getS);

                        if (message.equals(Messages.get_scores)) {
                            JSONUtil.put(requestJson, "message", message);
                            JSONUtil.put(requestJson, "scoreKey", json.optInt("scoreKey", 0));
                        }

                        JSONUtil.put(requestJson, "message", message);

                        processServerResponse(requestJson);
                    } catch (Exception e) {
                        BBLogger.e(scoreServer, e);
                    }

                } else {

                    // Identity, version, screen and pause fields are written into the caller's
                    // object at send time, overwriting any keys of the same names.
                    JSONUtil.put(json, "userId", GameManager.getI().getPref().getUserId());
                    JSONUtil.put(json, "deviceId", GameManager.getI().getPref().getDeviceId());
                    JSONUtil.put(json, "apiVersion", API_VERSION);
                    JSONUtil.put(json, "appId", GameManager.getI().getAppId());
                    JSONUtil.put(json, "clientVersion", GameManager.CLIENT_VERSION);
                    JSONUtil.put(json, "secrete", GameManager.getI().getSecrete());
                    JSONUtil.put(json, "message", message);
                    JSONUtil.put(json, "sequence", sequenceNumber);
                    JSONUtil.put(json, "time", System.currentTimeMillis());
                    JSONUtil.put(json, "screen", GameManager.getI().getScreenKeyString());
                    JSONUtil.put(json, "is_pause", GameManager.getI().isPause());
                    JSONUtil.put(json, "playedGames", GameManager.getI().getPref().getPlayedGames());

                    webSocketManager.sendMessage(json);

                    sequenceNumber++;

                }

            }
        });

    }

    /**
     * After a timeout the move is not sent; it comes straight back to the listeners flagged
     * "timeout". Otherwise it is numbered, buffered and sent together with up to four earlier
     * moves. For example, after seven moves the buffer holds sequences 2 to 6.
     */
    @Override
    public void sendGameUpdate(final String type, final JSONObject sendJson) {


        if (gameTimeOut) {

            JSONUtil.put(sendJson, "timeout", true);
            notifyJsonReceived(sendJson);

        } else {

            BBLogger.i("send game update new " + sendJson);

            JSONUtil.put(sendJson, "sequence", gameSequenceNumberSender);

            JSONObject jsonMap = new JSONObject();
            JSONUtil.put(jsonMap, "gameData", sendJson);
            JSONUtil.put(sendJson, "sequence", gameSequenceNumberSender);

            moveJson.add(jsonMap);

            if (moveJson.size() > 5) {
                moveJson.removeFirst();
            }

            gameSequenceNumberSender++;
            sendGameMove();

        }
    }

    public void setGameTimeOut(boolean timeOut) {
        this.gameTimeOut = timeOut;
    }

    /**
     * Builds one leaderboard from "data". Credit lists score by the 24-hour "credits" field or by
     * the stored credits; other lists score by "elo" or the stored Elo and also take the rank.
     * Every entry gets "rank" as its hsRank. Entries that throw or report a parse error are
     * skipped, and a missing "data" array yields an empty list.
     */
    public LinkedList<StatisticsData>  processScores(JSONObject jsonMap, int scoreKey) {

        LinkedList<StatisticsData> scores = new LinkedList<>();

        if (scoreKey == HighScoreBox.CREDIT_SCORE_24) {
            BBLogger.i("weijriuewjr " + jsonMap.toString());
        }

        try  {
            for (int j = 0; j < jsonMap.getJSONArray("data").length(); j++) {
                try {

                    StatisticsData statisticsData = new StatisticsData(jsonMap.getJSONArray("data").getJSONObject(j).getString("statisticJson"));
                    if (scoreKey == HighScoreBox.CREDIT_SCORE || scoreKey == HighScoreBox.CREDIT_SCORE_24 || scoreKey == HighScoreBox.CREDIT_SCORE_24_FRIENDS || scoreKey == HighScoreBox.CREDIT_SCORE_FRIENDS) {

                        if (scoreKey == HighScoreBox.CREDIT_SCORE_24 || scoreKey == HighScoreBox.CREDIT_SCORE_24_FRIENDS) {
                            statisticsData.setHsScore(jsonMap.getJSONArray("data").getJSONObject(j).getInt("credits"));
                        } else {
                            statisticsData.setHsScore(statisticsData.getCredits());
                        }

                    } else {
                        statisticsData.setRank(jsonMap.getJSONArray("data").getJSONObject(j).getInt("rank"));
                        if (scoreKey == HighScoreBox.ELO_SCORE_24 || scoreKey == HighScoreBox.ELO_SCORE_24_FRIENDS) {
                            statisticsData.setHsScore(jsonMap.getJSONArray("data").getJSONObject(j).getInt("elo"));
                        } else {
                            statisticsData.setHsScore(statisticsData.getElo());
                        }

                    }

                    statisticsData.setHsRank(jsonMap.getJSONArray("data").getJSONObject(j).getInt("rank"));

                    if (!statisticsData.isParseError()) {
                        scores.add(statisticsData);
                    }

                } catch (Exception e) {
                    BBLogger.e("scoreboard error" , e);
                }
            }
        } catch (Exception e) {
            BBLogger.e(e);
        }

        return scores;
    }

    /**
     * Searches the move history from the last game_move message received, including entries that
     * were already forwarded; a null history gives false.
     */
    public boolean hasMessage(String message) {
        BBLogger.i("hasMessage " + message);
        try {

            if (moveHistory == null) {
                return false;
            }

            for (int i = 0; i < moveHistory.length(); i++) {

                JSONObject jsonObject = moveHistory.optJSONObject(i);

                if (jsonObject != null) {

                    String found = jsonObject.optString("message" ,"");

                    BBLogger.i("found " + found);

                    if (found.equals(message)) {
                        return true;
                    }

                }
            }

        } catch (Exception e) {
            BBLogger.e("hasMessage ", e);
        }
        return false;
    }

    /**
     * Emojis are blocked only on the game screen after a timeout; otherwise they go out as an
     * opponent message carrying the emoji's name.
     */
    public void sendEmoji(String message) {

        if (GameManager.getI().isGameScreen() && gameTimeOut) {
            BBLogger.i("not sendEmoji timeout!");
            return;
        }

        JSONObject json = new JSONObject();
        JSONUtil.put(json, "name", message);
        sendOpponentMessage(json, Messages.emoji);

    }

    /**
     * The friend variants restrict the query to getFriendString's ids. Each pair of score keys is
     * tied to its own fixed id, and any key not named above falls to the last one. The reply comes
     * back through the HTTP path of sendJSONDataToWebSocket.
     */
    public void getGameScore(int scoreKey, int limit) {

        JSONObject json = new JSONObject();
        JSONUtil.put(json, "myid", GameManager.getI().getPref().getUserId());
        JSONUtil.put(json, "mycol", "userid");
        JSONUtil.put(json, "idtype", "s");
        JSONUtil.put(json, "scoreKey", scoreKey);

        if (scoreKey == HighScoreBox.ELO_SCORE_FRIENDS || scoreKey == HighScoreBox.CREDIT_SCORE_FRIENDS || scoreKey == HighScoreBox.ELO_SCORE_24_FRIENDS || scoreKey == HighScoreBox.CREDIT_SCORE_24_FRIENDS) {
            JSONUtil.put(json, "filterSeparate", false);
            JSONUtil.put(json, "ids", getFriendString());
            JSONUtil.put(json, "filter", "userid");
        }

        if (scoreKey == HighScoreBox.CREDIT_SCORE || scoreKey == HighScoreBox.CREDIT_SCORE_FRIENDS) {
            JSONUtil.put(json, "id", "5955109643091968");
        } else if(scoreKey == HighScoreBox.ELO_SCORE || scoreKey == HighScoreBox.ELO_SCORE_FRIENDS) {
            JSONUtil.put(json, "id", "5621275324055552");
        } else  if(scoreKey == HighScoreBox.CREDIT_SCORE_24 || scoreKey == HighScoreBox.CREDIT_SCORE_24_FRIENDS) {
            JSONUtil.put(json, "id", "5812678461227008");
        } else {
            JSONUtil.put(json, "id", "5422242513027072");
        }

        JSONUtil.put(json, "limit", limit);
        BBLogger.i("score json =  " + json);
        sendJSONDataToWebSocket(json, Messages.get_scores);

    }

    public void sendOpponentMessage(final String message) {
        sendOpponentMessage(new JSONObject(), message);
    }

    /**
     * The payload is nested as {"data": {..., "message": type}}, so the outer message field stays
     * opponent_message.
     */
    public void sendOpponentMessage(final JSONObject json, final String message) {

        JSONUtil.put(json, "message", message);
        JSONObject subJson = new JSONObject();
        JSONUtil.put(subJson, "data", json);
        sendJSONDataToWebSocket(subJson, Messages.opponent_message);

    }

    public void sendTieRequest() {
        sendOpponentMessage(Messages.tie_request);
    }

    public void sendTieRequestAccept() {
        sendOpponentMessage(Messages.tie_yes);
    }

    public void sendTieRequestDecline() {
        sendOpponentMessage(Messages.tie_no);
    }

    /**
     * Sends every buffered move in one message as a "data" array, oldest first; an empty buffer
     * sends nothing. It is called for each new move and by thread4.
     */
    private void sendGameMove() {

        if (!moveJson.isEmpty()) {

            BBLogger.i("sendGameMove");

            JSONObject json = new JSONObject();
            JSONArray jsonArray = new JSONArray();
            for (JSONObject m : moveJson) {
                jsonArray.put(m);
            }

            JSONUtil.put(json, "data", jsonArray);

            sendJSONDataToWebSocket(json, Messages.game_move);
            BBLogger.i("sendGameMove done");
        }
    }

    /**
     * Reads the player's rank from the first "mydata" entry. The credit key stores it as the
     * credit rank and any other key as the general rank; a missing rank keeps the stored value.
     */
    public void updateRank(JSONObject jsonMap) {

        try {

            BBLogger.i("sdoifhu uwqgzhezuh " + jsonMap);

            int key = jsonMap.optInt("scoreKey", 0);

            if (jsonMap.has("mydata") && jsonMap.getJSONArray("mydata").length() > 0) {

                BBLogger.i("uwqgzhezuh " + jsonMap.getJSONArray("mydata"));

                int storedRank = GameManager.getI().getPref().getRank();
                if (key == HighScoreBox.CREDIT_SCORE) {
                    storedRank = GameManager.getI().getPref().getRankCredit();
                }

                int newRank = jsonMap.getJSONArray("mydata").getJSONObject(0).optInt("rank", storedRank);

                if (key == HighScoreBox.CREDIT_SCORE) {
                    GameManager.getI().getPref().setRankCredit(newRank);
                } else {
                    GameManager.getI().getPref().setRank(newRank);
                }

            }

        } catch (Exception e) {
            BBLogger.e(e);
        }

    }

    public boolean hasInternet() {
        return hasInternet;
    }

    public void sendRevengeNo() {
        sendJSONDataToWebSocket(Messages.revenge_no);
    }

    public boolean isHasDailyBonus() {
        return hasDailyBonus;
    }

    /**
     * Clears the pending flag and stamps serverTime, the time from the reply that offered the
     * bonus.
     */
    public void redeemDailyBonus() {
        hasDailyBonus = false;
        GameManager.getI().getPref().setLastBonus(serverTime);
    }

    /**
     * Asks for the server time only when no bonus is waiting and the device clock puts the last
     * bonus on another day; the server_time reply then decides using the server's clock.
     */
    public void getDailyBonus() {

        if (hasDailyBonus || !isDifferentDay(GameManager.getI().getPref().getLastBonus(), System.currentTimeMillis())) {
            return;
        }

        sendJSONDataToWebSocket(Messages.server_time);
    }

    /**
     * Sends the user and statistics data as currently stored; after a match this already includes
     * the charged loss.
     */
    public void updateUserData() {

        BBLogger.i("updateUserData");

        JSONObject json = new JSONObject();
        JSONUtil.put(json, "user", GameManager.getI().getPref().getUserData());
        JSONUtil.put(json, "stat", GameManager.getI().getPref().getStatisticsData().toJson());
        sendJSONDataToWebSocket(json, Messages.update_user);
    }

    /**
     * Posts the receipt to the validation server, with up to three tries. Any reply that parses
     * ends the loop, with true only when "success" is true. Only exceptions lead to another try,
     * such as a failed request, an unparsable reply, or Android transaction data without
     * purchaseToken. After three, an event is logged and false is returned.
     */
    public boolean isIAPSuccess(Transaction transaction) {

        for (int i = 0; i < 3;i++) {
            try {

                BBLogger.i("isIAPSuccess");

                JSONObject json = new JSONObject();

                if (GameManager.getI().getOs() == GameManager.OS_IOS) {

                    JSONUtil.put(json, "os", "ios");
                    JSONUtil.put(json, "transaction", transaction.getOrderId());
                    JSONUtil.put(json, "app", GameManager.getI().getAppId());
                    JSONUtil.put(json, "receipt", transaction.getTransactionDataSignature());
                    JSONUtil.put(json, "sandbox", !GameManager.getI().isRelease());
                    JSONUtil.put(json, "all", transaction.toString());

                } else {

                    JSONUtil.put(json, "os", "android");
                    JSONUtil.put(json, "product", transaction.getIdentifier());
                    JSONUtil.put(json, "app", GameManager.getI().getAppId());

                    JSONObject object = new JSONObject(transaction.getTransactionData());
                    String purchaseToken =  object.getString("purchaseToken");
                    BBLogger.i("TOKEN received");

                    JSONUtil.put(json, "transaction", purchaseToken);
                    JSONUtil.put(json, "all", transaction.toString());

                }

                BBLogger.i("send receipt validation request");

                String getS = HttpMessageManager.doSendHttpMessage(dcReceiptServer, json.toString());
                BBLogger.i("get = " + getS);
                JSONObject getA = new JSONObject(getS);

                if (getA.optBoolean("success", false)) {
                    return true;
                } else {
                    return false;
                }

            } catch (Exception e) {
                BBLogger.e(e);
            }

        }

        BBLogger.event("IAP_FRAUD_NO_CONNECTION");

        return false;
    }

    public void restoreUser() {
        JSONObject json = new JSONObject();

        JSONUtil.put(json, "playedGames", GameManager.getI().getPref().getPlayedGames());

        sendJSONDataToWebSocket(json, Messages.restore_user);
    }

    public void updateUserSettings() {
        sendJSONDataToWebSocket(Messages.get_user_settings);
    }

    public void updateServerSettings() {
        sendJSONDataToWebSocket(Messages.get_global_client_settings);
    }

    @Override
    public String getYourName() {
        if (yourData == null) {
            return "null";
        } else {
            return yourData.getName();
        }
    }

    private boolean isDisposed() {
        if (GameManager.getI().isDisposed()) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Tasks submitted after disposal are dropped.
     */
    public void submitSenderTask(BBAsyncTask bbAsyncTask) {
        if (isDisposed()) {
            return;
        }
        senderAsync.submit(bbAsyncTask);
    }

    /**
     * Scans the last online user list, parsing each entry's "stat"; no list or no "user_list"
     * gives false.
     */
    public boolean isUserOnOnlineList(String userId) {
        if (onlineUserList == null) {
            return false;
        }

        JSONArray userArray = onlineUserList.optJSONArray("user_list");

        if (userArray == null) {
            return false;
        }

        for (int i = 0; i < userArray.length(); i++) {
            JSONObject userObject = userArray.optJSONObject(i);
            String statJson = userObject.optString("stat");
            StatisticsData statisticsData = new StatisticsData(statJson);
            if (statisticsData.getUserId().equals(userId)) {
                return true;
            }

        }

        return false;
    }



    public JSONObject getOnlineUserList() {
        return onlineUserList;
    }

    public StatisticsData getYourData() {
        return yourData;
    }

    public HashMap<Integer, LinkedList<StatisticsData>> getLeaderBoard() {
        return leaderBoard;
    }

    public JSONObject getSpecialOffer() {
        return specialOffer;
    }

    public void searchText() {

    }

    public void processScores() {

    }

    public int getiOSReviewVersion() {
        return iOSReviewVersion;
    }

    public int getElo(boolean isWin) {
        if (isWin) return eloWin;
        else return eloLoose;
    }

    public int getCredit(boolean isWin) {
        if (isWin) return creditWin;
        else return creditLoose;
    }

    public int getCreditBefore() {
        return creditBefore;
    }

    public int getCreditWin() {
        return creditWin;
    }

    public int getCreditLoose() {
        return creditLoose;
    }

    public int getEloBefore() {
        return eloBefore;
    }

    public int getEloWin() {
        return eloWin;
    }

    public int getEloLoose() {
        return eloLoose;
    }

    public int getMinVersionAndroid() {
        return minVersionAndroid;
    }

    public int getMinVersionIOS() {
        return minVersionIOS;
    }

    public int getMinNumRating() {
        return minNumRating;
    }

    /**
     * -1 means no online list has arrived yet.
     */
    public int getOnlineUserCount() {
        if (onlineUserList == null) {
            return -1;
        }
        return onlineUserList.optJSONArray("user_list").length();
    }

    public void restoreUserWithCode(String restoreCode) {

        JSONObject json = new JSONObject();
        JSONUtil.put(json, "restoreCode", restoreCode);
        sendJSONDataToWebSocket(json, Messages.restore_user_from_code);

    }

    /**
     * Iterates over a copy because sendOpenNotification removes entries from the queue.
     */
    public void openAllFriendRequestNotifications() {

        for (JSONObject json : new LinkedList<>(notifications)) {
            if (json.optString("key").equals("friend")) {
                sendOpenNotification(json);
            }
        }

    }

    /**
     * Removes the notification from the local queue at once and tells the server it was opened.
     */
    public void sendOpenNotification(JSONObject jsonObject) {

        if (jsonObject == null) {
            return;
        }

        notifications.remove(jsonObject);
        JSONObject json = new JSONObject();
        JSONUtil.put(json, "notification", jsonObject);
        sendJSONDataToWebSocket(json, Messages.open_notification);

    }

    public void redeemVoucher(String voucher) {

        JSONObject json = new JSONObject();
        JSONUtil.put(json, "code", voucher);
        sendJSONDataToWebSocket(json, Messages.redeem_voucher);

    }

    /**
     * -2 means there is no list or no matching entry, and the player's own id is not matched. An
     * entry found without "stake" yields -1. The list is read through GameManager's server
     * instance.
     */
    public int getUserStake(StatisticsData statisticsData) {

        if (GameManager.getI().getOnlineServerNew().getOnlineUserList() == null) {
            return -2;
        }

        JSONArray data = GameManager.getI().getOnlineServerNew().getOnlineUserList().optJSONArray("user_list");

        for (int i = 0; i < data.length(); i++) {
            int stake = data.optJSONObject(i).optInt("stake", -1);
            String statJson = data.optJSONObject(i).optString("stat");
            StatisticsData onlineData = new StatisticsData(statJson);

            if (statisticsData.getUserId().equals(onlineData.getUserId()) && !onlineData.getUserId().equals(GameManager.getI().getPref().getUserId())) {

                BBLogger.i("stake = " + stake);
                return stake;

            }

        }

        BBLogger.i("did not find stake!");

        return -2;
    }

    /**
     * Includes accepted friends and requests received, but leaves out requests this player sent.
     * Each entry carries the stake from getUserStake, which is -2 for users missing from the
     * online list.
     */
    public JSONArray getFriendsList() {

        JSONArray jsonArray = new JSONArray();

        for (Map.Entry<String, StatisticsData> entry : friends.entrySet()) {
            if (entry.getValue().getFriendStatus() != StatisticsData.FRIEND_PENDING_SEND) {

                JSONObject jsonObject = new JSONObject();
                JSONUtil.put(jsonObject, "stat", entry.getValue().toJson());
                JSONUtil.put(jsonObject, "stake", getUserStake(new StatisticsData(entry.getValue().toJson())));
                JSONUtil.put(jsonObject, "friendStatus", entry.getValue().getFriendStatus());
                jsonArray.put(jsonObject);

            }
        }

        return jsonArray;
    }

    /**
     * The friend is added locally and marked as pending-send before any server reply; the next
     * friends_list message replaces the map in any case.
     */
    public void sendFriendshipRequest(StatisticsData statisticsData) {

        JSONObject jsonObject = new JSONObject();
        JSONUtil.put(jsonObject, "friendId", statisticsData.getUserId());

        sendJSONDataToWebSocket(jsonObject, Messages.friendship_request_client);
        friends.put(statisticsData.getUserId(), statisticsData);

        StatisticsData sd = GameManager.getI().getOnlineServerNew().getFriends().get(statisticsData.getUserId());
        if (sd != null) {
            sd.setFriendStatus(StatisticsData.FRIEND_PENDING_SEND);
        }

    }

    /**
     * The local status changes only for a user already in the friends map.
     */
    public void declineFriendship(StatisticsData statisticsData) {

        JSONObject jsonObject = new JSONObject();
        JSONUtil.put(jsonObject, "friendId", statisticsData.getUserId());

        sendJSONDataToWebSocket(jsonObject, Messages.friendship_decline);

        StatisticsData sd = GameManager.getI().getOnlineServerNew().getFriends().get(statisticsData.getUserId());
        if (sd != null) {
            sd.setFriendStatus(StatisticsData.FRIEND_NO);
        }

    }

    /**
     * As with declining, only an entry already in the map is updated.
     */
    public void acceptFriendship(StatisticsData statisticsData) {

        JSONObject jsonObject = new JSONObject();
        JSONUtil.put(jsonObject, "friendId", statisticsData.getUserId());

        sendJSONDataToWebSocket(jsonObject, Messages.friendship_accept);

        StatisticsData sd = GameManager.getI().getOnlineServerNew().getFriends().get(statisticsData.getUserId());
        if (sd != null) {
            sd.setFriendStatus(StatisticsData.FRIEND_YES);
        }

    }

    /**
     * Any entry counts here, pending requests included.
     */
    public boolean isFriend(StatisticsData statisticsData) {
        return friends.get(statisticsData.getUserId()) != null;
    }

    /**
     * Blocked on the game screen after a timeout. When chat is locked for this user, messages go
     * only to users in the friends map. chatKey marks whether the message came from the game
     * screen or the home screen.
     */
    public void sendChatMessage(StatisticsData receiver, String message) {

        if (GameManager.getI().isGameScreen() && gameTimeOut) {
            BBLogger.i("not Chat timeout!");
            return;
        }

        BBLogger.i("sendChatMessage isFriend = " + isFriend(receiver));

        if (GameManager.getI().getPref().isLockedChat() && !isFriend(receiver)) {
            return;
        }

        JSONObject jsonObject = new JSONObject();
        JSONUtil.put(jsonObject, "receiverId", receiver.getUserId());
        JSONUtil.put(jsonObject, "chatMessage", message);

        if (GameManager.getI().isGameScreen()) {
            JSONUtil.put(jsonObject, "chatKey", "game");
        } else {
            JSONUtil.put(jsonObject, "chatKey", "home");
        }

        sendJSONDataToWebSocket(jsonObject, Messages.send_chat);

    }

    public void sendReadMessage(StatisticsData sender) {

        JSONObject jsonObject = new JSONObject();
        JSONUtil.put(jsonObject, "senderId", sender.getUserId());

        sendJSONDataToWebSocket(jsonObject, Messages.chat_read);

    }

    public void getChat(StatisticsData stat) {

        JSONObject jsonObject = new JSONObject();
        JSONUtil.put(jsonObject, "senderId", stat.getUserId());

        sendJSONDataToWebSocket(jsonObject, Messages.get_chat);

    }

    /**
     * Interrupting the loops cuts their sleeps short; once the game reports disposed, sleepThread
     * returns false and each loop ends.
     */
    @Override
    public void dispose() {
        super.dispose();

        for (Thread thread : threads) {
            thread.interrupt();
        }

        uiAsync.dispose();
        senderAsync.dispose();

        webSocketManager.setClientEndPointNull();
        urlImageLoader.dispose();

        BBLogger.i("dispose online server done");

    }

    public int getVoucherCredit() {
        return voucherCredit;
    }


    public BBAsyncExecutor getUiAsync() {
        return uiAsync;
    }

    public LinkedList<String> getEmojis() {
        return specialEmojis;
    }

    public LinkedHashMap<String, StatisticsData> getFriends() {
        return friends;
    }

    /**
     * Takes the opened push notifications from the game listener. "bonus" entries become Bonus
     * objects, while "invite" and "offlineInvite" set the pending invite, a later one replacing an
     * earlier one. It then adds a daily bonus if one is pending and none is queued, so repeated
     * calls add at most one.
     */
    public void checkNotifications() {

        BBLogger.i("checkNotifications onlineserver");
        LinkedList<String> push = GameManager.getI().getGameListener().popOpenNotification();

        if (push != null && push.size() != 0) {

            for (String json : push) {
                JSONObject jsonObject = JSONUtil.getJSON(json);
                BBLogger.i("process notification json " + jsonObject.toString());
                String key = jsonObject.optString("key");

                if (key.equals("bonus")) {
                   bonuses.add(new Bonus(jsonObject));
                } else if (key.equals("invite")) {
                    GameManager.getI().getOnlineServerNew().setOfflineInvite(jsonObject);
                } else if (key.equals("offlineInvite")) {
                    BBLogger.i("add offline invite " + jsonObject);
                    GameManager.getI().getOnlineServerNew().setOfflineInvite(jsonObject);
                }

                BBLogger.i("ijwhiuweehu " + json);

            }

        }

        boolean hasDaily = false;
        for (Bonus b : bonuses) {
            if (b != null && b.getKey() == Bonus.DAILY) {
                hasDaily = true;
            }
        }

        if (!hasDaily && GameManager.getI().getOnlineServerNew().isHasDailyBonus()) {
            bonuses.add(new Bonus(Bonus.DAILY, GameManager.getI().getPref().getDailyBonus()));
        }

    }

    public void deleteChat(StatisticsData stat) {

        JSONObject jsonObject = new JSONObject();
        JSONUtil.put(jsonObject, "otherId", stat.getUserId());

        sendJSONDataToWebSocket(jsonObject, Messages.delete_chat);

    }

    /**
     * Returns the first queued notification that matches both the user id and the key, or null.
     */
    public JSONObject getNotificationByUserId(String userId, String key) {
        for (JSONObject json : notifications) {
            if (json.optString("userId").equals(userId) && json.optString("key").equals(key)) {
                return json;
            }
        }
        return null;
    }

    public LinkedList<JSONObject> getNotifications() {
        return notifications;
    }

    public void setOfflineInvite(JSONObject json) {
        this.offlineInvite = json;
    }

    public LinkedList<Bonus> getBonuses() {
        return bonuses;
    }

    public boolean isLoginDone() {
        return loginDone;
    }

    public void resetRestoreCode() {
        this.restoreCode = "";
    }

    public String getRestoreCode() {
        return restoreCode;
    }

    public boolean isGameTimeOut() {
        return gameTimeOut;
    }

}
