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
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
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
            int loose = -(int) Math.round(ELO_K * expected);
            g.eloWin[i] = elo + win;
            g.matchScreen[i] = me.screen;
            me.game = g;
            me.room = -1;
            me.inviteTo = null;
            me.lastOpponent = o;
            send(me, msg("match").put("game_id", g.id).put("stake", stake).put("stat", o.stat)
                    .put("elo_change_win", win).put("elo_change_loose", loose).put("start", (i == 0) == aStarts));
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
}
