package nl.lorrira.obis.websocketconnector;

import java.io.BufferedReader;
import java.io.InputStreamReader;

import org.glassfish.tyrus.server.Server;

/**
 * Runs WebSocketProxy in Tyrus, which stands in for the servlet container the endpoint is
 * deployed in, and acts as its caller from standard input. The queue and connections are
 * static, so the caller runs in the same JVM as the container.
 */
public class WebSocketProxyExample {

    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8025;
        Server server = new Server("localhost", port, "/", null, WebSocketProxy.class);
        server.start();
        try {
            System.out.println("Clients connect to ws://localhost:" + port + "/websocket/obis");
            WebSocketProxy proxy = new WebSocketProxy();
            BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
            String line;
            while ((line = in.readLine()) != null && !line.equals("quit")) {
                // For "send 3 hi there" this gives "send", "3", "hi there".
                String[] words = line.split(" ", 3);
                if (line.equals("queue")) {
                    for (WebSocketMessage message : proxy.getMessageQueue()) {
                        System.out.println(message.messageType + " " + message.sessionID + " " + message.message);
                    }
                } else if (line.equals("list")) {
                    for (WebSocketProxy client : proxy.getConnections()) {
                        System.out.println(client.getSession().getId());
                    }
                } else if (words[0].equals("send") && words.length == 3) {
                    proxy.sendMessage(words[2], words[1]);
                } else if (words[0].equals("broadcast") && words.length > 1) {
                    proxy.sendMessage(line.substring("broadcast ".length()));
                } else {
                    System.out.println("Commands: queue, list, send ID TEXT, broadcast TEXT, quit");
                }
            }
        } finally {
            server.stop();
        }
    }
}
