// Stand-in for the host server's transport: one connection to a peer.
package jeus.transport;

import java.io.IOException;

import jeus.transport.jeus.JEUSTransportConfig;

public interface Transport {
    void start() throws IOException;

    void stop();

    boolean isRunning();

    JEUSTransportConfig getTransportConfig();
}
