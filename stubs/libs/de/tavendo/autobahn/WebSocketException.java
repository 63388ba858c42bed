// Stand-in for the Autobahn Android websocket client library: thrown when a connection cannot be
// made.
package de.tavendo.autobahn;

public class WebSocketException extends Exception {
	private static final long serialVersionUID = 1L;

	public WebSocketException(String message) {
		super(message);
	}
}
