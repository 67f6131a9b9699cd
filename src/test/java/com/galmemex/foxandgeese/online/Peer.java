package com.galmemex.foxandgeese.online;

import java.net.URI;
import java.util.ArrayList;
import java.util.List;

import org.java_websocket.client.WebSocketClient;
import org.java_websocket.handshake.ServerHandshake;
import org.json.JSONObject;

/**
 * The second user of the online tests: a plain websocket client on the stand-in that logs in
 * with its own stat and keeps every message the server sends it.
 */
class Peer extends WebSocketClient {

    /**
     * The server identifies this peer by this id; send adds it to every message.
     */
    final String id;
    final JSONObject stat;
    private final List<JSONObject> received = new ArrayList<>();

    Peer(String socketUrl, String id, String name, int elo, int credits) throws Exception {
        super(new URI(socketUrl));
        this.id = id;
        // Kept in the field so a test can change it and send it again with update_user.
        stat = new JSONObject().put("name", name).put("rank", 0).put("rankCredit", 0).put("elo", elo)
                .put("maxElo", elo).put("minElo", elo).put("credits", credits).put("playedGames", 0)
                .put("wonGames", 0).put("userId", id).put("country", "de").put("avatar", "[\"0_0\",\"1_0\",\"3_0\",\"4_0\",\"5_0\",\"7_0\"]");
        // Blocks until the handshake is done, so the login below goes out on an open socket.
        connectBlocking();
        send("login", new JSONObject().put("stat", stat));
    }

    void send(String message, JSONObject json) throws Exception {
        // This changes the caller's JSON object: message and userId are written into it.
        send(json.put("message", message).put("userId", id).toString());
    }

    /** Waits (up to 10 s) until the server has sent this message. */
    void await(String message) throws InterruptedException {
        // 1000 polls of 10 ms make 10 s. A timeout returns silently, so callers still check
        // last().
        for (int i = 0; i < 1000 && last(message) == null; i++) {
            Thread.sleep(10);
        }
    }

    /** The newest message of this name, or null. */
    synchronized JSONObject last(String message) {
        // Searches newest first, so a repeated message yields its latest copy.
        for (int i = received.size() - 1; i >= 0; i--) {
            if (received.get(i).optString("message").equals(message)) {
                return received.get(i);
            }
        }
        return null;
    }

    @Override
    public synchronized void onMessage(String text) {
        try {
            received.add(new JSONObject(text));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    @Override
    public void onOpen(ServerHandshake handshake) {
    }

    @Override
    public void onClose(int code, String reason, boolean remote) {
    }

    @Override
    public void onError(Exception e) {
    }
}
