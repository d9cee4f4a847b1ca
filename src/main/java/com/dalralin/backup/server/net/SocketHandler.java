package com.dalralin.backup.server.net;

/**
 * Marker for an object that handles the events of an agent socket.
 */
public interface SocketHandler {
}
