/*
 * Accepts WebSocket clients at /websocket/obis, turns their connects, disconnects and text frames
 * into WebSocketMessage records, and sends text back to one client or to all of them. Each open
 * connection is registered in a static set, so any endpoint instance can reach every session
 * through it. Incoming events and failed sends are added to a static queue that a caller empties
 * with getMessageQueue. Sends lock the target endpoint instance, so two threads going through
 * these methods do not write to the same session at once.
 */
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
    /**
     * Set in start and null until the open callback runs, so getSession returns null before then.
     */
    private Session session;
    
    private static final Logger logger =
        Logger.getLogger(WebSocketProxy.class.getName());
    /**
     * Copy-on-write set: the loops in broadcast and sendMessage iterate a snapshot, so removing a
     * failed client mid-loop does not throw.
     */
    private static final Set<WebSocketProxy> connections =
        new CopyOnWriteArraySet<>();

    // Shared by all endpoint instances; guarded by its own monitor
    private static final HashSet<WebSocketMessage> queuedMessages = new HashSet<>();

    public WebSocketProxy() {
        logger.log(Level.INFO,"Creating new WebSocket endpoint connection at /websocket/obis ....");
    }

    @OnOpen
    public void start(Session session) {
        // Stored before the instance joins connections, because any thread that finds it there
        // reads client.session right away.
        this.session = session;
        connections.add(this);
        logger.log(Level.INFO,"Accepted WebSocket Client [" + session.getId() + "] connectioncount : " + connections.size());

        // For session id 3 this gives "* 3 has joined.".
        String message = String.format("* %s %s", session.getId(),
            "has joined.");
        WebSocketMessage messageInQueue = new WebSocketMessage();
        messageInQueue.message = message;
        messageInQueue.messageType = "CONNECT";
        messageInQueue.sessionID = session.getId();
        // queuedMessages is a plain HashSet, so every add happens under its monitor, the same lock
        // getMessageQueue takes.
        synchronized(queuedMessages) {
            queuedMessages.add(messageInQueue);
        }
    }

    @OnClose
    public void end(Session session, CloseReason closeReason) {
        logger.log(Level.INFO,"Closing socket connection [" + session.getId() + "] via " + session.getRequestURI()+ " closeReason: "+closeReason.getReasonPhrase());
        // Removed first so later broadcasts skip this session.
        connections.remove(this);
        String message = String.format("* %s %s", session.getId(),
                "has disconnected.");
        WebSocketMessage messageInQueue = new WebSocketMessage();
        messageInQueue.message = message;
        messageInQueue.messageType = "DISCONNECT";
        messageInQueue.sessionID = session.getId();
        synchronized(queuedMessages) {
            queuedMessages.add(messageInQueue);
        }
    }

    @OnMessage
    public void incoming(String msg, Session session) {

        WebSocketMessage messageInQueue = new WebSocketMessage();
        messageInQueue.message = msg;
        // The raw text is queued unparsed and only tagged as JSON.
        messageInQueue.messageType = "JSON";
        messageInQueue.sessionID = session.getId();
        synchronized(queuedMessages) {
            queuedMessages.add(messageInQueue);
        }
    }

    @OnError
    public void onError(Throwable t) throws Throwable {
    }

    /**
     * A client whose send throws IOException is dropped, closed and reported with a DISCONNECTED
     * entry, and the loop goes on with the remaining clients.
     */
    private static void broadcast(String msg) {
        
        for (WebSocketProxy client : connections) {
        
            try {
                // Locking the endpoint instance serialises writes to one session; sendMessage
                // locks the same object.
                synchronized (client) {
                    client.session.getBasicRemote().sendText(msg);
                }
            } catch (IOException e) {
                connections.remove(client);
                try {
                    client.session.close();
                } catch (IOException e1) {
                    // Ignore
                }
                String message = String.format("* %s %s", client.session.getId(), "has been disconnected.");
                
                WebSocketMessage messageInQueue = new WebSocketMessage();
                messageInQueue.message = message;
                // DISCONNECTED differs from the DISCONNECT set in end, so a consumer can tell a
                // failed send from a normal close.
                messageInQueue.messageType = "DISCONNECTED";
                messageInQueue.sessionID = client.session.getId();
                synchronized(queuedMessages) {
                    queuedMessages.add(messageInQueue);
                }
            }
        }
    }

    /**
     * Matches by session id string; with no match nothing is sent and nothing is queued.
     */
    public void sendMessage(String msg, String sessionId) {
        for (WebSocketProxy client: connections) {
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
                        // Ignore
                    }
                    String message = String.format("* %s %s", client.session.getId(), "has been disconnected.");
                    WebSocketMessage messageInQueue = new WebSocketMessage();
                    messageInQueue.message = message;
                    messageInQueue.messageType = "DISCONNECTED";
                    messageInQueue.sessionID = client.session.getId();
                    synchronized(queuedMessages) {
                        queuedMessages.add(messageInQueue);
                    }
                }
            }
        }
    }

    /**
     * Instance wrapper so code holding an endpoint can reach the static broadcast.
     */
    public void sendMessage(String msg) {
        broadcast(msg);
    }


    /**
     * Copying and clearing under one lock means no entry added meanwhile is lost or returned
     * twice. Entry order is not kept, since both sets are HashSets; WebSocketMessage has no
     * equals, so two events with identical fields stay separate entries.
     */
    public HashSet<WebSocketMessage> getMessageQueue() {
        HashSet<WebSocketMessage> queueReturn;
        synchronized (queuedMessages) {
            queueReturn = new HashSet<>(queuedMessages);
            queuedMessages.clear();
        }
        return queueReturn;
    }

    /**
     * Returns the live shared set, not a copy, so changes made through it change who receives
     * messages.
     */
    public Set<WebSocketProxy> getConnections() {
        return connections;
    }

    public Session getSession() {
        return session;
    }
}
