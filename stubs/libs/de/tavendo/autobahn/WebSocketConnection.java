// Stand-in for the Autobahn Android websocket client library: a websocket connection over
// Java-WebSocket. As in the real library, connect() only starts the connection and returns at once;
// the observer's onOpen tells when the socket is open. The observer's callbacks run on the Android
// main thread, as the real library delivered them.
package de.tavendo.autobahn;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.net.URI;
import java.nio.ByteBuffer;

import org.java_websocket.client.WebSocketClient;
import org.java_websocket.framing.CloseFrame;
import org.java_websocket.handshake.ServerHandshake;

public class WebSocketConnection implements WebSocket {
	private static final String TAG = "WebSocketConnection";

	private final Handler _handler = new Handler(Looper.getMainLooper());
	private WebSocketClient _client = null;

	@Override
	public void connect(URI wsUri, final WebSocketConnectionObserver observer) throws WebSocketException {
		if (_client != null && _client.isOpen()) {
			throw new WebSocketException("already connected");
		}
		_client = new WebSocketClient(wsUri) {
			@Override
			public void onOpen(ServerHandshake handshake) {
				_handler.post(new Runnable() {
					public void run() {
						observer.onOpen();
					}
				});
			}

			@Override
			public void onMessage(final String message) {
				_handler.post(new Runnable() {
					public void run() {
						observer.onTextMessage(message);
					}
				});
			}

			@Override
			public void onMessage(ByteBuffer bytes) {
				final byte[] payload = new byte[bytes.remaining()];
				bytes.get(payload);
				_handler.post(new Runnable() {
					public void run() {
						observer.onBinaryMessage(payload);
					}
				});
			}

			@Override
			public void onClose(int code, final String reason, boolean remote) {
				final WebSocketConnectionObserver.WebSocketCloseNotification notification;
				if (code == CloseFrame.NORMAL) {
					notification = WebSocketConnectionObserver.WebSocketCloseNotification.NORMAL;
				} else if (code == CloseFrame.NEVER_CONNECTED) {
					notification = WebSocketConnectionObserver.WebSocketCloseNotification.CANNOT_CONNECT;
				} else {
					notification = WebSocketConnectionObserver.WebSocketCloseNotification.CONNECTION_LOST;
				}
				_handler.post(new Runnable() {
					public void run() {
						observer.onClose(notification, reason);
					}
				});
			}

			@Override
			public void onError(Exception ex) {
				Log.d(TAG, ex.toString());
			}
		};
		_client.connect();
	}

	@Override
	public void disconnect() {
		if (_client != null) {
			_client.close();
		}
	}

	/**
	 * A message for a socket that is not open is dropped.
	 */
	@Override
	public void sendTextMessage(String payload) {
		if (_client != null && _client.isOpen()) {
			_client.send(payload);
		} else {
			Log.d(TAG, "not connected, message dropped");
		}
	}
}
