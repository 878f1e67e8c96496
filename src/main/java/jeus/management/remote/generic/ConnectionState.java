package jeus.management.remote.generic;

/**
 * The states of a message connection.
 */
public enum ConnectionState {
    UNCONNECTED, CONNECTING, CONNECTED, FAILED, TERMINATED
}
