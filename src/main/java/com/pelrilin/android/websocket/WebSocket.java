/*
 * Declares an empty class with no fields or methods; it shares its simple name with the autobahn
 * WebSocket that IPortalControl imports.
 */
package com.pelrilin.android.websocket;

public class WebSocket
{
}
