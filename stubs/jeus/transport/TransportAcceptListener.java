// Stand-in for the host server's listener of accepted transports.
package jeus.transport;

public interface TransportAcceptListener {
    void onAccept(TransportServer transportServer, Transport transport);
}
