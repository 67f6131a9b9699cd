/*
 * A websocket client endpoint whose constructor opens the connection on a one-off thread and waits
 * at most 15 seconds for it. The container then calls onOpen, onClose and onMessage. These store
 * or clear the session and pass incoming text to the handler. isConnected looks only at the stored
 * session, so after a timeout it stays false. sendMessage writes text asynchronously over that
 * session.
 */
package com.galmemex.foxandgeese.util;

import java.net.URI;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import javax.websocket.ClientEndpoint;
import javax.websocket.CloseReason;
import javax.websocket.ContainerProvider;
import javax.websocket.OnClose;
import javax.websocket.OnMessage;
import javax.websocket.OnOpen;
import javax.websocket.Session;
import javax.websocket.WebSocketContainer;

@ClientEndpoint
public class WebsocketClientEndpoint {

    /**
     * Set by onOpen and cleared by onClose; being non-null is the only connection test.
     */
    Session userSession = null;
    private MessageHandler messageHandler;
    private final ExecutorService pool = Executors.newFixedThreadPool(10);

    public WebsocketClientEndpoint(URI endpointURI, MessageHandler messageHandler) throws Exception {
        this.messageHandler = messageHandler;

        BBLogger.i("WebsocketClientEndpoint " + endpointURI);

        ExecutorService connectExecutor = Executors.newSingleThreadExecutor();

        Future<Void> connectFuture = connectExecutor.submit(new Callable<Void>() {
            @Override
            public Void call() throws Exception {
                BBLogger.i("container.connectToServer(this, endpointURI)");
                WebSocketContainer container = ContainerProvider.getWebSocketContainer();
                // Passes the outer instance so the container delivers callbacks to this object
                // rather than to the anonymous Callable.
                container.connectToServer(WebsocketClientEndpoint.this, endpointURI);
                return null;
            }
        });

        try {
            BBLogger.i("WebsocketClientEndpoint connectToServer try");
            // Exceptions other than a timeout, such as a failed connect wrapped in
            // ExecutionException, leave the constructor.
            connectFuture.get(15L, TimeUnit.SECONDS);
            BBLogger.i("WebsocketClientEndpoint connectToServer done");
        } catch (TimeoutException e) {
            // After a timeout the task is interrupted and the constructor returns normally with no
            // session.
            connectFuture.cancel(true);
            BBLogger.i("WebsocketClientEndpoint connectToServer timout");
        } finally {
            // Stops the one-off thread however the wait ended.
            connectExecutor.shutdownNow();
        }
    }

    private Future<Session> asyncConnectToServer(final Object annotatedEndpointInstance, final URI uri) throws Exception {
        return pool.submit(new Callable<Session>() {
            @Override
            public Session call() throws Exception {
                return ContainerProvider.getWebSocketContainer().connectToServer(annotatedEndpointInstance, uri);
            }
        });
    }

    @OnOpen
    public void onOpen(Session userSession) {
        BBLogger.i("opening websocket " + userSession.getId());
        this.userSession = userSession;
    }

    @OnClose
    public void onClose(Session userSession, CloseReason reason) {
        BBLogger.i("closing websocket " + reason.toString());
        // Logs whether the closing session is the stored one; the field is cleared either way.
        BBLogger.i("userSession ==  userSession " +  (this.userSession == userSession)) ;
        this.userSession = null;
    }

    @OnMessage
    public void onMessage(String message) {
        BBLogger.i("onMessage " + message);
        // With no handler, incoming text is only logged and dropped.
        if (messageHandler != null) {
            messageHandler.handleMessage(message);
        } else {
            BBLogger.i("messageHandler == null");
        }
    }

    /**
     * Replaces the handler given to the constructor.
     */
    public void addMessageHandler(MessageHandler msgHandler) {
        this.messageHandler = msgHandler;
    }

    public interface MessageHandler {

        void handleMessage(String message);
    }

    public void sendMessage(String message) {
        BBLogger.i("sendMessage " + message);
        try {

            // Sets a 10000 ms async send timeout before each send; sendText returns without
            // waiting for delivery.
            userSession.getContainer().setAsyncSendTimeout(10000);
            userSession.getAsyncRemote().sendText(message);
        } catch (Exception e) {
            BBLogger.e(e);
        }
    }

    public boolean isConnected() {
        return (userSession != null);
    }
}
