// Stands in for the game's server, which cannot be had: the socket manager (getsocket), the game
// service (gameService) and the websocket game server that OnlineServerNew talks to. It speaks the
// client's own protocol (util/Messages.java) and keeps its users in memory.
package gameserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.java_websocket.WebSocket;
import org.java_websocket.handshake.ClientHandshake;
import org.java_websocket.server.WebSocketServer;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The game's server stand-in: HTTP on one port (getsocket answers a socket_url on this server,
 * gameService answers gettime) and the websocket on another (login, pings, settings, the online
 * user list, rooms, invites, matches with elo changes, relayed moves and opponent messages,
 * revenge and chat). Start it with {@link #start(int)} or from the command line.
 */
public class GameServer {

    private static final int ELO_K = 32;
    private static final long USER_TIMEOUT = 30000; // no message for this long: the user is gone

    /** One player the server has seen. */
    static class User {
        String id;
        JSONObject stat;            // the player's statistics as the client sends them
        WebSocket conn;
        long lastSeen;
        String screen;              // the screen the client last reported
        int room = -1;              // stake of the player's open public room, -1 for none
        String inviteTo;            // the player invited privately, and for what stake
        int inviteStake;
        Game game;
        User lastOpponent;

        boolean online() {
            return stat != null && conn != null && conn.isOpen();
        }
    }

    /** One match between two players; each player's moves are kept as that player's history. */
    static class Game {
        int id;
        User[] players;
        JSONArray[] history = {new JSONArray(), new JSONArray()};
        int[] eloWin = new int[2];          // the elo each player has after winning
        String[] matchScreen = new String[2];
        String[] gameScreen = new String[2];
        boolean over;
        User loser;

        int index(User u) {
            return players[0] == u ? 0 : 1;
        }

        User other(User u) {
            return players[1 - index(u)];
        }
    }

    /** One chat line. */
    static class Chat {
        String from, to, text, key;
        long time;
        boolean read;
    }

    /** Answers one HTTP request given as JSON. */
    interface Answer {
        JSONObject answer(JSONObject request, HttpExchange exchange) throws Exception;
    }

    private final Map<String, User> users = new LinkedHashMap<>();
    private final List<Chat> chats = new ArrayList<>();
    private final Random random = new Random();
    private int nextGameId = 1;
    private HttpServer http;
    private WebSocketServer ws;
    private Thread reaper;

    public static void main(String[] args) throws Exception {
        GameServer server = start(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
        System.out.println("game server stand-in on " + server.getUrl() + ", websocket " + server.getSocketUrl()
                + "; start the game with -Dfoxandgeese.server=" + server.getUrl());
    }

    /**
     * Starts HTTP on httpPort and the websocket on httpPort + 1; with 0 both ports are chosen free.
     */
    public static GameServer start(int httpPort) throws Exception {
        GameServer server = new GameServer();
        server.open(httpPort, httpPort == 0 ? 0 : httpPort + 1);
        return server;
    }

    private void open(int httpPort, int wsPort) throws Exception {
        http = HttpServer.create(new InetSocketAddress(httpPort), 0);
        // the socket is on the host the client reached this server by
        route("/getsocket", (request, exchange) -> {
            String host = exchange.getRequestHeaders().getFirst("Host");
            host = host == null ? exchange.getLocalAddress().getAddress().getHostAddress() : URI.create("http://" + host).getHost();
            return new JSONObject().put("socket_url", "ws://" + host + ":" + ws.getPort() + "/");
        });
        route("/gameService", (request, exchange) -> "gettime".equals(request.optString("action"))
                ? new JSONObject().put("success", true).put("timestamp", System.currentTimeMillis())
                : new JSONObject().put("success", false).put("error", "unknown action"));
        routeReceipts();
        openServices();
        http.start();

        final CountDownLatch started = new CountDownLatch(1);
        final Exception[] failure = new Exception[1];
        ws = new WebSocketServer(new InetSocketAddress(wsPort)) {
            public void onOpen(WebSocket conn, ClientHandshake handshake) {
            }

            public void onClose(WebSocket conn, int code, String reason, boolean remote) {
                closed(conn);
            }

            public void onMessage(WebSocket conn, String text) {
                handle(conn, text);
            }

            public void onError(WebSocket conn, Exception e) {
                if (conn == null) {
                    failure[0] = e;
                    started.countDown();
                }
            }

            public void onStart() {
                started.countDown();
            }
        };
        ws.setReuseAddr(true);
        ws.start();
        started.await(10, TimeUnit.SECONDS);
        if (failure[0] != null) {
            stop();
            throw failure[0];
        }

        reaper = new Thread(() -> {
            while (!Thread.currentThread().isInterrupted()) {
                try {
                    Thread.sleep(5000);
                    reap();
                } catch (InterruptedException e) {
                    return;
                }
            }
        });
        reaper.setDaemon(true);
        reaper.start();
    }

    public void stop() throws Exception {
        if (reaper != null) reaper.interrupt();
        if (ws != null) ws.stop(1000);
        if (http != null) http.stop(0);
    }

    /** The HTTP address, the value for the system property foxandgeese.server. */
    public String getUrl() {
        return "http://127.0.0.1:" + http.getAddress().getPort();
    }

    public String getSocketUrl() {
        return "ws://127.0.0.1:" + ws.getPort() + "/";
    }

    private void route(String path, Answer answer) {
        http.createContext(path, exchange -> {
            byte[] out;
            int status = 200;
            try {
                String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
                out = answer.answer(new JSONObject(body.isEmpty() ? "{}" : body), exchange).toString().getBytes(StandardCharsets.UTF_8);
            } catch (Exception e) {
                status = 400;
                out = ("{\"success\":false,\"error\":" + JSONObject.quote(String.valueOf(e.getMessage())) + "}").getBytes(StandardCharsets.UTF_8);
            }
            exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
            exchange.sendResponseHeaders(status, out.length);
            try (OutputStream os = exchange.getResponseBody()) {
                os.write(out);
            }
        });
    }

    /**
     * validateReceipt: there is no store to ask here, so a receipt that names its store
     * transaction (the purchase token on Android, the order on iOS) is valid.
     */
    private void routeReceipts() {
        route("/validateReceipt", (request, exchange) ->
                new JSONObject().put("success", !request.optString("transaction").isEmpty()));
    }

    private static JSONObject msg(String message) throws Exception {
        return new JSONObject().put("message", message);
    }

    private static void send(User u, JSONObject json) {
        if (u != null && u.conn != null && u.conn.isOpen()) {
            u.conn.send(json.toString());
        }
    }

    /** One websocket message from a client; every message names its sender in "userId". */
    private synchronized void handle(WebSocket conn, String text) {
        try {
            JSONObject in = new JSONObject(text);
            String message = in.optString("message");
            String id = in.optString("userId");
            if (id.isEmpty()) return;

            User u = users.get(id);
            if (u == null) {
                u = new User();
                u.id = id;
                users.put(id, u);
            }
            // The newest socket a user writes on is the user's connection; an older one is closed.
            if (u.conn != null && u.conn != conn) u.conn.close();
            u.conn = conn;
            u.lastSeen = System.currentTimeMillis();
            trackScreen(u, in.optString("screen", null));

            User other = users.get(in.optString("opponentId"));
            switch (message) {
                case "connect":
                    send(u, msg("login"));
                    break;
                case "login":
                case "update_user":
                    if (in.opt("stat") != null) u.stat = new JSONObject(in.get("stat").toString());
                    if (message.equals("login")) send(u, msg("login_done"));
                    sendUserList();
                    break;
                case "client_ping":
                    send(u, msg("server_ping").put("isConnected", u.conn == conn));
                    break;
                case "get_user_settings":
                    send(u, msg(message).put("isUserLocked", false).put("isLockEmoji", false)
                            .put("isLockChat", false).put("isLockSupport", false));
                    break;
                case "get_server_settings":
                    send(u, msg(message).put("minVersionAndroid", 0).put("minVersionIOS", 0).put("minNumRating", 5)
                            .put("emojis", new JSONObject().put("keys", new JSONArray())));
                    break;
                case "send_change":
                    change(u, in.optString("event"), in.optInt("value"));
                    break;
                case "create_room":
                    createRoom(u, in.optInt("stake"));
                    break;
                case "cancel_create_room":
                    u.room = -1;
                    sendUserList();
                    break;
                case "join_room":
                    if (other != null && other != u && other.online() && other.room >= 0) match(other, u, other.room);
                    break;
                case "invite":
                    if (other == null || other == u || !other.online() || u.stat == null) {
                        send(u, msg("invite_error").put("opponentId", in.optString("opponentId")));
                    } else {
                        u.inviteTo = other.id;
                        u.inviteStake = in.optInt("stake");
                        send(other, msg(message).put("stat", u.stat).put("stake", u.inviteStake));
                    }
                    break;
                case "invite_accept":
                    if (other != null && other.online() && u.stat != null && id.equals(other.inviteTo)) {
                        match(other, u, other.inviteStake);
                    }
                    break;
                case "invite_decline":
                    if (other != null && id.equals(other.inviteTo)) {
                        other.inviteTo = null;
                        send(other, msg(message).put("stat", u.stat));
                    }
                    break;
                case "invite_cancel":
                    if (other != null && other.id.equals(u.inviteTo)) cancelInvite(u);
                    break;
                case "game_move":
                    move(u, in.optJSONArray("data"));
                    break;
                case "opponent_message":
                    opponentMessage(u, in.optJSONObject("data"));
                    break;
                case "revenge_no":
                    if (u.lastOpponent != null) send(u.lastOpponent, msg(message).put("stat", u.stat));
                    break;
                case "search_offline": {
                    // known users who are not online, by a part of their name
                    String search = in.optString("searchText");
                    JSONArray found = new JSONArray();
                    for (User o : users.values()) {
                        if (!o.online() && o.stat != null && o.stat.optString("name").toLowerCase().contains(search.toLowerCase())) {
                            found.put(new JSONObject().put("stat", o.stat).put("stake", -1).put("isOffline", true));
                        }
                    }
                    send(u, msg("search_offline_result").put("searchText", search).put("searchUser", found));
                    break;
                }
                case "send_chat": {
                    Chat c = new Chat();
                    c.from = id;
                    c.to = in.optString("receiverId");
                    c.text = in.optString("chatMessage");
                    c.key = in.optString("chatKey");
                    c.time = System.currentTimeMillis();
                    chats.add(c);
                    send(users.get(c.to), msg("receive_chat").put("senderId", c.from).put("receiverId", c.to)
                            .put("chatMessage", c.text).put("chatKey", c.key).put("time", c.time));
                    break;
                }
                case "get_chat": {
                    // newest first: ChatBox adds the lines from the end of the array
                    String otherId = in.optString("senderId");
                    JSONArray lines = new JSONArray();
                    for (int i = chats.size() - 1; i >= 0; i--) {
                        Chat c = chats.get(i);
                        if (isBetween(c, id, otherId)) {
                            lines.put(new JSONObject().put("senderId", c.from).put("message", c.text)
                                    .put("time", c.time).put("read", c.read));
                        }
                    }
                    send(u, msg(message).put("senderId", otherId).put("chat", lines));
                    break;
                }
                case "chat_read":
                    for (Chat c : chats) {
                        if (c.to.equals(id) && c.from.equals(in.optString("senderId"))) c.read = true;
                    }
                    break;
                case "delete_chat":
                    chats.removeIf(c -> isBetween(c, id, in.optString("otherId")));
                    break;
                default:
                    break; // ping, send_event, and messages this stand-in does not answer
            }
            serve(u, conn, message, in);
        } catch (Exception e) {
            System.err.println("game server stand-in: " + e + " on " + text);
        }
    }

    private static boolean isBetween(Chat c, String a, String b) {
        return (c.from.equals(a) && c.to.equals(b)) || (c.from.equals(b) && c.to.equals(a));
    }

    /**
     * A player in a game has left it when the screen the client reports changes a second time
     * after the match: first from the screen of the match to the game screen, then away from it.
     */
    private void trackScreen(User u, String screen) throws Exception {
        u.screen = screen;
        Game g = u.game;
        if (g == null || screen == null) return;
        int i = g.index(u);
        if (g.gameScreen[i] == null) {
            if (!screen.equals(g.matchScreen[i])) g.gameScreen[i] = screen;
        } else if (!screen.equals(g.gameScreen[i])) {
            leave(u);
        }
    }

    private void createRoom(User u, int stake) throws Exception {
        if (u.stat == null || stake < 0) return;
        for (User o : users.values()) {
            if (o != u && o.online() && o.room == stake) {
                match(o, u, stake);
                return;
            }
        }
        u.room = stake;
        sendUserList();
    }

    private void cancelInvite(User u) throws Exception {
        if (u.inviteTo != null) send(users.get(u.inviteTo), msg("invite_cancel").put("stat", u.stat));
        u.inviteTo = null;
    }

    /** Starts a game: each player gets the other's stat, the elo changes and whether he starts. */
    private void match(User a, User b, int stake) throws Exception {
        leave(a);
        leave(b);
        Game g = new Game();
        g.id = nextGameId++;
        g.players = new User[] {a, b};
        boolean aStarts = random.nextBoolean();
        for (int i = 0; i < 2; i++) {
            User me = g.players[i];
            User o = g.players[1 - i];
            int elo = me.stat.optInt("elo");
            double expected = 1 / (1 + Math.pow(10, (o.stat.optInt("elo") - elo) / 400.0));
            int win = (int) Math.round(ELO_K * (1 - expected));
            int lose = -(int) Math.round(ELO_K * expected);
            g.eloWin[i] = elo + win;
            g.matchScreen[i] = me.screen;
            me.game = g;
            me.room = -1;
            me.inviteTo = null;
            me.lastOpponent = o;
            send(me, msg("match").put("game_id", g.id).put("stake", stake).put("stat", o.stat)
                    .put("elo_change_win", win).put("elo_change_loose", lose).put("start", (i == 0) == aStarts));
        }
        sendUserList();
    }

    /** Adds the player's new moves to his history and relays the whole history to the opponent. */
    private void move(User u, JSONArray data) throws Exception {
        Game g = u.game;
        if (g == null || data == null) return;
        JSONArray history = g.history[g.index(u)];
        for (int i = 0; i < data.length(); i++) {
            JSONObject item = data.getJSONObject(i).getJSONObject("gameData");
            if (item.optInt("sequence") == history.length()) {
                history.put(item);
                if ("giveup_me".equals(item.optString("message"))) end(g, u);
            }
        }
        User o = g.other(u);
        if (o.game == g) send(o, msg("game_move").put("game_id", g.id).put("history", history));
    }

    private void opponentMessage(User u, JSONObject data) throws Exception {
        Game g = u.game;
        if (g == null || data == null) return;
        String m = data.optString("message");
        if (m.equals("giveup_me")) end(g, u);
        if (m.equals("tie_yes")) end(g, null);
        User o = g.other(u);
        if (o.game == g) send(o, msg("opponent_message").put("game_id", g.id).put("senderId", u.id).put("data", data));
    }

    /** A change of elo or credits; a player whose elo reaches his winning elo has won his game. */
    private void change(User u, String event, int value) throws Exception {
        if (u.stat == null) return;
        if (event.equals("credit")) {
            u.stat.put("credits", Math.max(value, 0));
        } else if (event.equals("elo")) {
            u.stat.put("elo", Math.min(Math.max(value, 0), 10000));
            Game g = u.game;
            if (g != null && value == g.eloWin[g.index(u)]) end(g, g.other(u));
        }
    }

    private static void end(Game g, User loser) {
        if (!g.over) {
            g.over = true;
            g.loser = loser;
        }
    }

    /**
     * The player leaves his game. While the game runs the opponent is told; once both have left a
     * finished game, its loser is offered revenge against the winner.
     */
    private void leave(User u) throws Exception {
        Game g = u.game;
        if (g == null) return;
        u.game = null;
        User o = g.other(u);
        if (o.game == g) {
            if (!g.over) send(o, msg("disconnect_opponent").put("game_id", g.id));
        } else if (g.loser != null) {
            User winner = g.other(g.loser);
            if (g.loser.online() && winner.online() && winner.game == null) {
                send(g.loser, msg("revenge").put("stat", winner.stat).put("game_id", g.id));
            }
        }
    }

    private void offline(User u) throws Exception {
        u.conn = null;
        u.room = -1;
        cancelInvite(u);
        leave(u);
        sendUserList();
    }

    private synchronized void closed(WebSocket conn) {
        try {
            for (User u : users.values()) {
                if (u.conn == conn) offline(u);
            }
        } catch (Exception e) {
            System.err.println("game server stand-in: " + e);
        }
    }

    /** Users whose client stopped writing (pings come every few seconds) go offline. */
    private synchronized void reap() {
        try {
            for (User u : users.values()) {
                if (u.conn != null && System.currentTimeMillis() - u.lastSeen > USER_TIMEOUT) {
                    WebSocket conn = u.conn;
                    offline(u);
                    conn.close();
                }
            }
        } catch (Exception e) {
            System.err.println("game server stand-in: " + e);
        }
    }

    /** The online users with their stat and the stake of their open room (-1 for none), to all. */
    private void sendUserList() throws Exception {
        JSONArray list = new JSONArray();
        for (User u : users.values()) {
            if (u.online()) list.put(new JSONObject().put("stat", u.stat).put("stake", u.room));
        }
        JSONObject json = msg("online_user_list").put("user_list", list);
        for (User u : users.values()) {
            if (u.online()) send(u, json);
        }
    }

    // Friends, notifications, high scores, the account (restore code, delete) and what the server
    // sends on its own (daily bonus time, bonuses, special offer, vouchers, offline ads).

    private static final long DAY = 24 * 60 * 60 * 1000L;
    /** The one offline ad: a placeholder image of the game, served by this stand-in itself. */
    private static final Path AD_IMAGE = Paths.get("src/main/assets/png/ui/specialoffer.png");

    private final Map<String, Map<String, String>> friends = new HashMap<>(); // user -> friend -> status
    private final Map<String, List<JSONObject>> notes = new HashMap<>();       // user -> unopened notifications
    private final Map<String, JSONObject> accounts = new HashMap<>();          // the account data a client last sent
    private final Map<String, String> restoreCodes = new HashMap<>();          // restore code -> user
    private final Map<String, List<long[]>> changes = new HashMap<>();         // user -> {time, elo delta, credit delta}
    private final Map<String, Integer> vouchers = new HashMap<>();             // code -> credits
    private final Set<String> redeemed = new HashSet<>();                      // "code user"

    private void openServices() {
        route("/queryData", (request, exchange) -> scores(request));
        http.createContext("/ads/", exchange -> {
            byte[] png = Files.readAllBytes(AD_IMAGE);
            exchange.getResponseHeaders().set("Content-Type", "image/png");
            exchange.sendResponseHeaders(200, png.length);
            try (OutputStream os = exchange.getResponseBody()) {
                os.write(png);
            }
        });
    }

    /** A voucher code worth these credits, once for each user. */
    public synchronized void addVoucher(String code, int credits) {
        vouchers.put(code, credits);
    }

    /** Credits the server gives a user (server_bonus). */
    public synchronized void sendBonus(String userId, int credits) throws Exception {
        send(users.get(userId), msg("server_bonus").put("credits", credits));
    }

    /** Deletes a user's account: the server forgets him and tells his client (delete_client). */
    public synchronized void deleteUser(String userId) throws Exception {
        User u = users.remove(userId);
        for (String f : friendsOf(userId).keySet()) {
            friendsOf(f).remove(userId);
            sendFriends(users.get(f));
        }
        friends.remove(userId);
        notes.remove(userId);
        for (List<JSONObject> list : notes.values()) list.removeIf(n -> userId.equals(n.optString("userId")));
        accounts.remove(userId);
        changes.remove(userId);
        restoreCodes.values().remove(userId);
        send(u, msg("delete_client"));
        sendUserList();
    }

    /** The messages of these services; runs after the message's own handling above. */
    private void serve(User u, WebSocket conn, String message, JSONObject in) throws Exception {
        switch (message) {
            case "login":
                if (in.optJSONObject("user") != null) accounts.put(u.id, in.getJSONObject("user"));
                sendFriends(u);
                send(u, msg("notifications").put("notifications", new JSONArray(notesOf(u.id))));
                send(u, msg("send_restore_code").put("restoreCode", restoreCode(u.id)));
                if (Files.exists(AD_IMAGE)) {
                    String url = "http://" + conn.getLocalSocketAddress().getAddress().getHostAddress() + ":" + http.getAddress().getPort();
                    send(u, msg("offline_ads").put("all_ads", new JSONArray().put(new JSONObject()
                            .put("image", url + "/ads/" + AD_IMAGE.getFileName()).put("android", url + "/").put("ios", url + "/"))));
                }
                break;
            case "update_user":
                if (in.optJSONObject("user") != null) accounts.put(u.id, in.getJSONObject("user"));
                break;
            case "send_change": {
                boolean elo = in.optString("event").equals("elo");
                int delta = in.optInt("delta");
                changes.computeIfAbsent(u.id, k -> new ArrayList<>()).add(new long[] {System.currentTimeMillis(), elo ? delta : 0, elo ? 0 : delta});
                break;
            }
            case "friendship_request_client": {
                User f = known(in.optString("friendId"));
                if (f == u) break;
                if ("send_pending".equals(friendsOf(f.id).get(u.id))) {
                    accept(u, f); // both asked
                    break;
                }
                friendsOf(u.id).put(f.id, "send_pending");
                friendsOf(f.id).put(u.id, "receive_pending");
                if (u.stat != null) send(f, msg("friendship_request_server").put("stat", u.stat));
                note(f, new JSONObject().put("key", "friend").put("userId", u.id));
                sendFriends(u);
                sendFriends(f);
                break;
            }
            case "friendship_accept": {
                User f = users.get(in.optString("friendId"));
                if (f != null && "receive_pending".equals(friendsOf(u.id).get(f.id))) accept(u, f);
                break;
            }
            case "friendship_decline": { // also ends a friendship
                User f = users.get(in.optString("friendId"));
                if (f == null) break;
                friendsOf(u.id).remove(f.id);
                friendsOf(f.id).remove(u.id);
                notesOf(u.id).removeIf(n -> n.optString("key").equals("friend") && n.optString("userId").equals(f.id));
                sendFriends(u);
                sendFriends(f);
                break;
            }
            case "open_notification": {
                JSONObject n = in.optJSONObject("notification");
                if (n != null) {
                    notesOf(u.id).removeIf(o -> o.optString("key").equals(n.optString("key")) && o.optString("userId").equals(n.optString("userId")));
                }
                break;
            }
            case "send_chat": { // a chat line waits as a notification until the receiver reads it; game chat does not
                User r = users.get(in.optString("receiverId"));
                if (r != null && in.optString("chatKey").equals("home")) note(r, new JSONObject().put("key", "chat").put("userId", u.id));
                break;
            }
            case "invite": { // an invite to a user who is offline waits for him as a notification
                User o = users.get(in.optString("opponentId"));
                if (o != null && o != u && o.stat != null && !o.online() && u.stat != null) {
                    note(o, new JSONObject().put("key", "offlineInvite").put("userId", u.id).put("stake", in.optInt("stake")));
                }
                break;
            }
            case "offline_invite": { // the invited user answers the invite he found: now he invites the inviter
                JSONObject invite = in.optJSONObject("offlineInvite");
                User inviter = invite == null ? null : users.get(invite.optString("userId"));
                if (inviter == null) break;
                notesOf(u.id).removeIf(n -> n.optString("key").equals("offlineInvite") && n.optString("userId").equals(inviter.id));
                if (inviter.online() && u.stat != null) {
                    u.inviteTo = inviter.id;
                    u.inviteStake = invite.optInt("stake");
                    send(inviter, msg("invite").put("stat", u.stat).put("stake", u.inviteStake));
                } else {
                    send(u, msg("invite_error").put("opponentId", inviter.id));
                }
                break;
            }
            case "server_time":
                send(u, msg(message).put("timestamp", System.currentTimeMillis()));
                break;
            case "special_offer":
                send(u, msg(message).put("success", true).put("key", "small").put("bonus", 2).put("countdownTime", 120));
                send(u, msg("show_special_offer"));
                break;
            case "redeem_voucher": {
                String code = in.optString("code");
                boolean ok = vouchers.containsKey(code) && redeemed.add(code + " " + u.id);
                send(u, msg(message).put("success", ok).put("addCredit", ok ? vouchers.get(code) : 0));
                break;
            }
            case "restore_user_from_code": {
                String owner = restoreCodes.get(in.optString("restoreCode"));
                JSONObject account = owner == null || owner.equals(u.id) ? null : accounts.get(owner);
                send(u, account == null ? msg("restore_user_from_code_error") : msg("restore_user").put("userData", account));
                break;
            }
            default:
                break;
        }
    }

    private User known(String id) {
        return users.computeIfAbsent(id, k -> {
            User u = new User();
            u.id = k;
            return u;
        });
    }

    private Map<String, String> friendsOf(String id) {
        return friends.computeIfAbsent(id, k -> new LinkedHashMap<>());
    }

    private List<JSONObject> notesOf(String id) {
        return notes.computeIfAbsent(id, k -> new ArrayList<>());
    }

    private void accept(User u, User f) throws Exception {
        friendsOf(u.id).put(f.id, "accepted");
        friendsOf(f.id).put(u.id, "accepted");
        notesOf(u.id).removeIf(n -> n.optString("key").equals("friend") && n.optString("userId").equals(f.id));
        if (u.stat != null) send(f, msg("friend_accepted_notification").put("stat", u.stat));
        sendFriends(u);
        sendFriends(f);
    }

    /** Adds a notification (one of a key for each other user) and sends the user all of his. */
    private void note(User u, JSONObject n) throws Exception {
        List<JSONObject> list = notesOf(u.id);
        list.removeIf(o -> o.optString("key").equals(n.optString("key")) && o.optString("userId").equals(n.optString("userId")));
        list.add(n);
        send(u, msg("notifications").put("notifications", new JSONArray(list)));
    }

    /** The user's friends with their stat and the state of the friendship. */
    private void sendFriends(User u) throws Exception {
        if (u == null) return;
        JSONArray list = new JSONArray();
        for (Map.Entry<String, String> e : friendsOf(u.id).entrySet()) {
            User f = users.get(e.getKey());
            if (f != null && f.stat != null) list.put(new JSONObject().put("stat", f.stat).put("status", e.getValue()));
        }
        send(u, msg("friends_list").put("friends", list));
    }

    private String restoreCode(String id) {
        for (Map.Entry<String, String> e : restoreCodes.entrySet()) {
            if (e.getValue().equals(id)) return e.getKey();
        }
        String code;
        do {
            code = String.format("%08d", random.nextInt(100000000));
        } while (restoreCodes.containsKey(code));
        restoreCodes.put(code, id);
        return code;
    }

    /**
     * A score list of queryData. The key's bits: 1 credits (else elo), 2 the change in the last 24
     * hours (else the value), 4 only the friends in "ids" and oneself. Each entry carries its rank
     * and the player's stat with his ranks of all time; mydata holds one's own rank in the list.
     */
    private synchronized JSONObject scores(JSONObject request) throws Exception {
        int key = request.optInt("scoreKey");
        boolean credit = (key & 1) != 0;
        boolean day = (key & 2) != 0;
        String me = request.optString("myid");
        Set<String> ids = null;
        if ((key & 4) != 0) {
            ids = new HashSet<>();
            ids.add(me);
            JSONArray a = request.optJSONArray("ids");
            for (int i = 0; a != null && i < a.length(); i++) ids.add(a.optString(i));
        }
        List<User> list = ranked(credit, day, ids);
        List<User> eloRanks = ranked(false, false, null);
        List<User> creditRanks = ranked(true, false, null);
        JSONArray data = new JSONArray();
        JSONArray mydata = new JSONArray();
        for (int i = 0; i < list.size(); i++) {
            User o = list.get(i);
            if (o.id.equals(me)) mydata.put(new JSONObject().put("rank", i + 1));
            if (i < request.optInt("limit")) {
                JSONObject stat = new JSONObject(o.stat.toString()).put("rank", eloRanks.indexOf(o) + 1)
                        .put("rankCredit", creditRanks.indexOf(o) + 1);
                data.put(new JSONObject().put("statisticJson", stat.toString()).put("rank", i + 1)
                        .put("elo", score(o, false, day)).put("credits", score(o, true, day)));
            }
        }
        return new JSONObject().put("data", data).put("mydata", mydata);
    }

    private List<User> ranked(boolean credit, boolean day, Set<String> ids) {
        List<User> list = new ArrayList<>();
        for (User o : users.values()) {
            if (o.stat != null && (ids == null || ids.contains(o.id))) list.add(o);
        }
        list.sort(Comparator.comparingInt((User o) -> score(o, credit, day)).reversed());
        return list;
    }

    private int score(User o, boolean credit, boolean day) {
        if (!day) return o.stat.optInt(credit ? "credits" : "elo");
        int sum = 0;
        for (long[] c : changes.getOrDefault(o.id, new ArrayList<>())) {
            if (c[0] > System.currentTimeMillis() - DAY) sum += (int) c[credit ? 2 : 1];
        }
        return sum;
    }
}
