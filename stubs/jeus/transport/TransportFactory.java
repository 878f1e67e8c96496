// Stand-in for the host server's transport factory: the "jeus" transport over TCP sockets.
package jeus.transport;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;

import jeus.transport.jeus.JEUSTransportConfig;

public class TransportFactory {
    private static final TransportFactory jeusFactory = new TransportFactory();

    public static TransportFactory getTransportFactory(String name) {
        if (!"jeus".equals(name)) {
            throw new IllegalArgumentException("No transport is named " + name);
        }
        return jeusFactory;
    }

    public JEUSTransportConfig createTransportConfig() {
        return new JEUSTransportConfig();
    }

    /** Connects to the configured host and port; the transport reads once it is started. */
    public Transport connect(JEUSTransportConfig config) throws IOException {
        Socket socket = new Socket();
        try {
            socket.connect(new InetSocketAddress(config.getHost(), config.getPort()), config.getConnectTimeout());
        } catch (IOException e) {
            socket.close();
            throw e;
        }
        return new MessageTransport(config, socket);
    }

    /** Binds the configured host and port; the server accepts once it is started. */
    public TransportServer bind(JEUSTransportConfig config) throws TransportException {
        return new TransportServer(config);
    }
}
