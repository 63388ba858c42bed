// Stand-in for the Autobahn Android websocket client library: the websocket interface and its
// observer, which gets the connection's events.
package de.tavendo.autobahn;

import java.net.URI;

public interface WebSocket {

	public interface WebSocketConnectionObserver {

		public static enum WebSocketCloseNotification {
			NORMAL,
			CANNOT_CONNECT,
			CONNECTION_LOST
		}

		public void onOpen();

		public void onClose(WebSocketCloseNotification code, String reason);

		public void onTextMessage(String payload);

		public void onRawTextMessage(byte[] payload);

		public void onBinaryMessage(byte[] payload);
	}

	public void connect(URI wsUri, WebSocketConnectionObserver observer) throws WebSocketException;

	public void disconnect();

	public void sendTextMessage(String payload);
}
