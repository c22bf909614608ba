/*
 * SocketClient reports connection progress, status text, errors and forwarded server events
 * through these callbacks.
 */
package mong.moptt.chat;

import io.socket.client.Ack;

import org.json.JSONArray;

public interface SocketCallback {
    void onConnecting();

    void onReconnecting();

    void onConnected();

    void onEvent(String name, JSONArray args, Ack ack);

    void onStatus(String message);

    void onError2(Exception error);

    void onDisconnected(Exception error);
}
