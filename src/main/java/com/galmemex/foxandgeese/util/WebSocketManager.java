/*
 * Keeps one websocket endpoint and a FIFO queue of outgoing JSON messages. connect builds an
 * endpoint from the stored socket URL and the user id, but only when the GDPR preference is set
 * and setSocketUrl has supplied a URL; otherwise it drops any endpoint. sendMessage queues a
 * message, allowing at most one queued ping or login, then drains the queue while a session is
 * open. Messages queued while offline wait until a later sendMessage call finds the connection
 * open.
 */
package com.galmemex.foxandgeese.util;

import java.net.URI;
import java.util.LinkedList;

import org.json.JSONObject;

public class WebSocketManager {

    private WebsocketClientEndpoint clientEndPoint;
    private boolean isConnecting = false;
    private LinkedList<JSONObject> sendQueue = new LinkedList<>();
    private String socketUrl = null;
    private WebsocketClientEndpoint.MessageHandler handler;

    boolean isTestLocal;

    public WebSocketManager(WebsocketClientEndpoint.MessageHandler handler) {
        this.handler = handler;
    }

    public void connect() {
        // Returns at once while another call is inside the connect block, since the flag is set
        // only there and cleared in finally.
        if (isConnecting) {
            BBLogger.i("isConnecting");
            return;
        }
        BBLogger.i("debug connect 0");
        try {

            // Without GDPR consent or a URL the endpoint is cleared, so isConnected reports false
            // and queued messages stay unsent.
            if (GameManager.getI().getPref().isGDPR() &&  (socketUrl != null )) {
                BBLogger.i("debug connect 1");
                isConnecting = true;
                BBLogger.i("try connect to websocket");
                // For user id 42 the URL becomes socketUrl followed by "?user=42".
                String connectUrl = socketUrl + "?user=" + GameManager.getI().getPref().getUserId();
                BBLogger.i("try connect with " + connectUrl);

                if (!GameManager.getI().isRelease()) {
                    clientEndPoint  = new WebsocketClientEndpoint(new URI(connectUrl), handler);
                } else {
                    clientEndPoint  = new WebsocketClientEndpoint(new URI(connectUrl), handler);
                }
            } else {
                clientEndPoint = null;
            }
            BBLogger.i("debug connect 2");
        } catch (Exception e) {
            BBLogger.i("debug connect Exception 2");
            BBLogger.e("connect websocket", e);
        } finally {
            BBLogger.i("debug finally Exception 2");
            isConnecting = false;
        }
    }

    public boolean isConnected() {
        // Needs both an endpoint object and an open session on it.
        return clientEndPoint != null && clientEndPoint.isConnected();
    }

    public WebsocketClientEndpoint getClientEndPoint() {
        return clientEndPoint;
    }

    public void setClientEndPointNull() {
        clientEndPoint = null;
    }

    /**
     * Checks only queued messages that are not yet sent; an object with no "message" key compares
     * as the empty string.
     */
    public boolean hasMessage(String message) {
        BBLogger.i("hasMessage ? " + message);
        for (JSONObject object : sendQueue) {
            if (object.optString("message", "").equals(message)) {
                return true;
            }
        }
        return false;
    }

    public void sendMessage(JSONObject object) {
        try {
            if (GameManager.getI().getPref().isGDPR() && !GameManager.getI().isDisposed()) {
                BBLogger.i("sendQueue size = " + sendQueue.size());
                // A missing key yields "null", used both for logging and for the ping/login check.
                String message = object.optString("message", "null");
                BBLogger.i("ewrijewijr add send message  " + message);
                // only one message of this type:
                boolean addMessage = true;
                // Two pings sent while offline leave one queued ping, since the second finds
                // hasMessage true and addMessage is already false.
                if (message.equals(Messages.client_ping) || message.equals(Messages.login)) {
                    addMessage = false;
                    if (!hasMessage(message)) {
                        sendQueue.add(object);
                    } else {
                        BBLogger.i("already in queue");
                    }
                }

                if (addMessage) {
                    sendQueue.add(object);
                }

                // pop takes from the head and add appends to the tail, so messages leave in
                // arrival order; the loop stops on disconnect and leaves the rest queued.
                while (!sendQueue.isEmpty() && isConnected()) {
                    clientEndPoint.sendMessage(sendQueue.pop().toString());
                }
            }
        } catch (Exception e) {
            // Any exception, including from GameManager, is reduced to this event, and the message
            // may already be queued.
            BBLogger.event("SEND_MESSAGE_FAIL");
        }
    }

    public String getSocketUrl() {
        return socketUrl;
    }

    public void setSocketUrl(String socketUrl) {
        this.socketUrl = socketUrl;
    }
}
