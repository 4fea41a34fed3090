/*
 * Plain record of one event queued by the WebSocket endpoint.
 */
package nl.lorrira.obis.websocketconnector;

public class WebSocketMessage {
    public String message;
    public String sessionID;
    public String messageType;
    public String gatewayID;
}
