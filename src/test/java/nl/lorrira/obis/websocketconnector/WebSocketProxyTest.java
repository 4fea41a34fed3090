/*
 * Tests WebSocketProxy as it runs in a real Tyrus server on a free loopback port, with real Tyrus
 * clients and with the test acting as the rest of the program through a plain proxy instance.
 * Because the connections and the queue are static, a client's server-side id is found by watching
 * for a new entry in the connections. Queued messages are read by polling the queue into a
 * per-test list. After each test, open clients are closed and their DISCONNECT is awaited, and
 * leftover state is cleared, so each test starts from empty connections and an empty queue.
 */
package nl.lorrira.obis.websocketconnector;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assertions.fail;
import static org.mockito.ArgumentMatchers.anyString;
import static org.mockito.Mockito.doThrow;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.when;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.URI;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.websocket.ClientEndpointConfig;
import javax.websocket.Endpoint;
import javax.websocket.EndpointConfig;
import javax.websocket.RemoteEndpoint;
import javax.websocket.Session;

import org.glassfish.tyrus.client.ClientManager;
import org.glassfish.tyrus.server.Server;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;

/**
 * Runs WebSocketProxy in a real Tyrus server on a free loopback port, with real Tyrus clients.
 * The connections and the queue are static, so every test leaves none of its own behind.
 */
class WebSocketProxyTest {
    /**
     * Bounds every wait in this class, so a missing text, endpoint or queued message fails after
     * ten seconds instead of hanging.
     */
    private static final long WAIT_MILLIS = 10_000;

    /**
     * Shared by all tests: started once before any of them and stopped after all of them.
     */
    private static Server server;
    private static URI uri;

    // Acts as the rest of the program: the caller of the endpoint's public methods.
    private final WebSocketProxy proxy = new WebSocketProxy();
    /**
     * Every client this test opened, so closeClients can close those still open.
     */
    private final List<Client> clients = new ArrayList<>();
    // Everything drained from the queue so far in this test.
    private final List<WebSocketMessage> seen = new ArrayList<>();

    /** A client that keeps each text it receives; serverId is its session id at the endpoint. */
    private static class Client extends Endpoint {
        /**
         * Filled by the message handler on a Tyrus thread and read by the test thread, hence a
         * thread-safe blocking queue.
         */
        final BlockingQueue<String> received = new LinkedBlockingQueue<>();
        Session session;
        /**
         * Set by connect once the new endpoint shows up; used to address sendMessage and to match
         * queued messages.
         */
        String serverId;

        @Override
        public void onOpen(Session session, EndpointConfig config) {
            session.addMessageHandler(String.class, received::add);
        }

        String next() throws InterruptedException {
            // A null here means nothing arrived within WAIT_MILLIS, and the test fails instead of
            // going on with null.
            String text = received.poll(WAIT_MILLIS, TimeUnit.MILLISECONDS);
            assertTrue(text != null, "no text reached the client");
            return text;
        }
    }

    @BeforeAll
    static void startServer() throws Exception {
        int port;
        // Tyrus takes port 0 as its default port, so a free one is found first.
        try (ServerSocket free = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            port = free.getLocalPort();
        }
        server = new Server("localhost", port, "/", null, WebSocketProxy.class);
        server.start();
        uri = URI.create("ws://localhost:" + port + "/websocket/obis");
    }

    @AfterAll
    static void stopServer() {
        server.stop();
    }

    @AfterEach
    void closeClients() throws Exception {
        for (Client client : clients) {
            // A client its test already closed has had its DISCONNECT handled, so only open ones
            // are closed and awaited; the wait keeps that DISCONNECT from reaching the next test's
            // queue.
            if (client.session.isOpen()) {
                client.session.close();
                awaitQueued("DISCONNECT", client.serverId);
            }
        }
        // Clears any endpoint still registered and drains whatever is queued, leaving the static
        // state empty for the next test.
        proxy.getConnections().clear();
        proxy.getMessageQueue();
    }

    /**
     * The endpoint's session id is not the client's own, so ids are snapshotted first and then
     * polled for one not in the snapshot; clients connect one at a time, so the first new id is
     * this client's.
     */
    private Client connect() throws Exception {
        Set<String> known = new HashSet<>();
        for (WebSocketProxy endpoint : proxy.getConnections()) {
            known.add(endpoint.getSession().getId());
        }
        Client client = new Client();
        client.session = ClientManager.createClient()
            .connectToServer(client, ClientEndpointConfig.Builder.create().build(), uri);
        clients.add(client);
        long end = System.currentTimeMillis() + WAIT_MILLIS;
        while (System.currentTimeMillis() < end) {
            for (WebSocketProxy endpoint : proxy.getConnections()) {
                if (!known.contains(endpoint.getSession().getId())) {
                    client.serverId = endpoint.getSession().getId();
                    return client;
                }
            }
            Thread.sleep(10);
        }
        // fail throws, so this return only satisfies the return type.
        return fail("the endpoint never joined the connections");
    }

    /**
     * Drained messages are kept in seen because each drain removes them from the queue; a match
     * drained by an earlier call is still found, and seen counts all that was queued in the test.
     */
    private WebSocketMessage awaitQueued(String messageType, String sessionId) throws InterruptedException {
        long end = System.currentTimeMillis() + WAIT_MILLIS;
        while (System.currentTimeMillis() < end) {
            seen.addAll(proxy.getMessageQueue());
            for (WebSocketMessage message : seen) {
                if (message.messageType.equals(messageType) && message.sessionID.equals(sessionId)) {
                    return message;
                }
            }
            Thread.sleep(10);
        }
        return fail("no " + messageType + " queued for " + sessionId);
    }

    private boolean connected(String sessionId) {
        for (WebSocketProxy endpoint : proxy.getConnections()) {
            if (endpoint.getSession().getId().equals(sessionId)) {
                return true;
            }
        }
        return false;
    }

    @Test
    void connectQueuesJoinedAndAddsTheEndpoint() throws Exception {
        Client client = connect();

        WebSocketMessage joined = awaitQueued("CONNECT", client.serverId);
        assertEquals("* " + client.serverId + " has joined.", joined.message);
        // The join produced exactly one message, the CONNECT itself.
        assertEquals(1, seen.size());
        assertTrue(connected(client.serverId));
    }

    @Test
    void textIsQueuedAsJsonWithTheSendersId() throws Exception {
        Client client = connect();
        client.session.getBasicRemote().sendText("{\"reading\": 42}");

        assertEquals("{\"reading\": 42}", awaitQueued("JSON", client.serverId).message);
    }

    @Test
    void closeQueuesDisconnectAndRemovesTheEndpoint() throws Exception {
        Client client = connect();
        client.session.close();

        WebSocketMessage left = awaitQueued("DISCONNECT", client.serverId);
        assertEquals("* " + client.serverId + " has disconnected.", left.message);
        assertFalse(connected(client.serverId));
    }

    @Test
    void sendMessageToAllReachesEveryClient() throws Exception {
        Client first = connect();
        Client second = connect();

        proxy.sendMessage("hello all");

        assertEquals("hello all", first.next());
        assertEquals("hello all", second.next());
    }

    @Test
    void sendMessageToOneReachesOnlyThatClient() throws Exception {
        Client first = connect();
        Client second = connect();

        proxy.sendMessage("for first", first.serverId);
        proxy.sendMessage("for second", second.serverId);

        assertEquals("for first", first.next());
        // Texts arrive in order, so the second client got nothing before its own.
        assertEquals("for second", second.next());
    }

    @Test
    void sendMessageToUnknownIdSendsAndQueuesNothing() throws Exception {
        Client client = connect();
        // Draining the CONNECT first means the empty-queue check below concerns only the send to
        // the unknown id.
        awaitQueued("CONNECT", client.serverId);

        proxy.sendMessage("for nobody", "no-such-session");

        assertTrue(proxy.getMessageQueue().isEmpty());
        // The client still receives afterwards, so the unknown id left the real endpoint working.
        proxy.sendMessage("after", client.serverId);
        assertEquals("after", client.next());
    }

    @Test
    void getMessageQueueHandsOutEachMessageOnce() throws Exception {
        Client client = connect();
        client.session.getBasicRemote().sendText("once");
        awaitQueued("JSON", client.serverId);

        // The polling above drained the queue again and again; a message kept in it would repeat.
        assertEquals(2, seen.size());
        // For example, CONNECT and JSON make the 2 entries in seen, and one more drain returns
        // nothing.
        assertTrue(proxy.getMessageQueue().isEmpty());
    }

    @ParameterizedTest(name = "to one client: {0}")
    @ValueSource(booleans = {false, true})
    void failedSendDropsClosesAndQueuesDisconnected(boolean toOne) throws Exception {
        // A mocked session whose sends always throw IOException plays a broken connection with id
        // "broken".
        Session session = mock(Session.class);
        RemoteEndpoint.Basic remote = mock(RemoteEndpoint.Basic.class);
        when(session.getId()).thenReturn("broken");
        when(session.getBasicRemote()).thenReturn(remote);
        doThrow(new IOException("gone")).when(remote).sendText(anyString());
        // start is called directly, registering the endpoint without a server; the next line
        // drains whatever that queued, so only messages caused by the failure follow.
        new WebSocketProxy().start(session);
        proxy.getMessageQueue();

        if (toOne) {
            proxy.sendMessage("lost", "broken");
        } else {
            proxy.sendMessage("lost");
        }

        // The failed send must remove the endpoint and close its session, and it must queue
        // DISCONNECTED, a different type from the DISCONNECT queued when a client closes.
        assertFalse(connected("broken"));
        verify(session).close();
        WebSocketMessage dropped = awaitQueued("DISCONNECTED", "broken");
        assertEquals("* broken has been disconnected.", dropped.message);
    }
}
