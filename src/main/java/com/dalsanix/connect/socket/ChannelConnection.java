/*
 * Contract for a channel link that connects by join type, exchanges and parses messages, and
 * disconnects.
 */
package com.dalsanix.connect.socket;

public interface ChannelConnection {

    boolean isChannelConnected();

    void connect(JoinType join);

    enum JoinType {
        INCOMING, JOINING
    }

    void initializeWebSocket();
    void disconnect();
    void sendMessage(String data);
    void parseChannelMessage(String message);
}
