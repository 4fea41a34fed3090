package nl.lorrira.obis.websocketconnector;

import java.io.IOException;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.websocket.CloseReason;
import javax.websocket.OnClose;
import javax.websocket.OnError;
import javax.websocket.OnMessage;
import javax.websocket.OnOpen;
import javax.websocket.Session;
import javax.websocket.server.ServerEndpoint;

@ServerEndpoint(value = "/websocket/obis")
public class WebSocketProxy {

    private static final Logger logger = Logger.getLogger(WebSocketProxy.class
            .getName());

    /**
     * Copy-on-write lets broadcast iterate a snapshot while failed clients are removed mid-loop,
     * without a ConcurrentModificationException.
     */
    private static final Set<WebSocketProxy> connections = new CopyOnWriteArraySet<WebSocketProxy>();

    /**
     * Shared by every connection; all reads and writes happen while holding its monitor.
     */
    private static final HashSet<WebSocketMessage> queuedMessages = new HashSet<WebSocketMessage>();

    private Session session;

    public WebSocketProxy() {

        logger.log(Level.INFO, "Creating new WebSocket endpoint connection at /websocket/obis ....");
    }

    @OnOpen
    public void start(Session session) {

        this.session = session;

        connections.add(this);

        logger.log(Level.INFO, "Accepted WebSocket Client [" + session.getId() + "] connectioncount : " + connections.size());


        // For session id "3" this gives "* 3 has joined.".
        String message = String.format("* %s %s", session.getId(), "has joined.");

        WebSocketMessage messageInQueue = new WebSocketMessage();

        messageInQueue.message = message;
        messageInQueue.messageType = "CONNECT";
        messageInQueue.sessionID = session.getId();

        synchronized (queuedMessages) {

            queuedMessages.add(messageInQueue);
        }
    }

    @OnClose
    public void end(Session session, CloseReason closeReason) {

        logger.log(Level.INFO, "Closing socket connection [" + session.getId() + "] via " + session.getRequestURI() + " closeReason: " + closeReason.getReasonPhrase());

        connections.remove(this);

        String message = String.format("* %s %s", session.getId(), "has disconnected.");

        WebSocketMessage messageInQueue = new WebSocketMessage();

        messageInQueue.message = message;
        messageInQueue.messageType = "DISCONNECT";
        messageInQueue.sessionID = session.getId();

        synchronized (queuedMessages) {

            queuedMessages.add(messageInQueue);
        }
    }

    @OnMessage
    public void incoming(String msg, Session session) {

        WebSocketMessage messageInQueue = new WebSocketMessage();

        messageInQueue.message = msg;
        messageInQueue.messageType = "JSON";
        messageInQueue.sessionID = session.getId();

        synchronized (queuedMessages) {

            queuedMessages.add(messageInQueue);
        }
    }

    @OnError
    public void onError(Throwable t) throws Throwable {

    }

    private static void broadcast(String msg) {

        for (WebSocketProxy client : connections) {

            try {

                // Locking on the endpoint keeps two threads from writing to the same session's
                // basic remote at once.
                synchronized (client) {

                    client.session.getBasicRemote().sendText(msg);
                }

            } catch (IOException e) {

                // Removed before closing so later sends skip this client even if close fails.
                connections.remove(client);

                try {

                    client.session.close();

                } catch (IOException e1) {
                }

                String message = String.format("* %s %s", client.session.getId(), "has been disconnected.");

                WebSocketMessage messageInQueue = new WebSocketMessage();

                messageInQueue.message = message;
                // Send failures are queued as "DISCONNECTED", unlike the "DISCONNECT" that end
                // queues on a normal close.
                messageInQueue.messageType = "DISCONNECTED";
                messageInQueue.sessionID = client.session.getId();

                synchronized (queuedMessages) {

                    queuedMessages.add(messageInQueue);
                }
            }
        }
    }

    public void sendMessage(String msg, String sessionId) {

        for (WebSocketProxy client : connections) {

            // Matched by session id; if no open session has that id, nothing is sent.
            if (client.session.getId().equals(sessionId)) {

                try {

                    synchronized (client) {

                        client.session.getBasicRemote().sendText(msg);
                    }

                } catch (IOException e) {

                    connections.remove(client);

                    try {
                        client.session.close();

                    } catch (IOException e1) {

                    }

                    String message = String.format("* %s %s", client.session.getId(), "has been disconnected.");

                    WebSocketMessage messageInQueue = new WebSocketMessage();

                    messageInQueue.message = message;
                    messageInQueue.messageType = "DISCONNECTED";
                    messageInQueue.sessionID = client.session.getId();

                    synchronized (queuedMessages) {

                        queuedMessages.add(messageInQueue);
                    }
                }
            }
        }
    }

    public void sendMessage(String msg) {

        broadcast(msg);
    }

    public HashSet<WebSocketMessage> getMessageQueue() {

        HashSet<WebSocketMessage> queueReturn;

        // Copy and clear under one lock, so a message queued by another thread is never dropped
        // between them and each is handed out once.
        synchronized (queuedMessages) {

            queueReturn = new HashSet<WebSocketMessage>(queuedMessages);

            queuedMessages.clear();
        }

        return queueReturn;
    }

    /**
     * Returns the live shared set, so callers see later additions and removals.
     */
    public Set<WebSocketProxy> getConnections() {

        return connections;
    }

    public Session getSession() {

        return session;
    }
}
