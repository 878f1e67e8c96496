// Stand-in for the host server's transport server: accepts TCP connections as message transports
// on its own daemon thread and hands each to its accept listener.
package jeus.transport;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;

import jeus.transport.jeus.JEUSTransportConfig;

public class TransportServer {
    private final JEUSTransportConfig config;
    private final ServerSocket serverSocket;
    private TransportAcceptListener acceptListener;
    private Thread acceptor;

    TransportServer(JEUSTransportConfig config) throws TransportException {
        this.config = config;
        try {
            serverSocket = new ServerSocket();
            serverSocket.setReuseAddress(true);
            serverSocket.bind(new InetSocketAddress(config.getHost(), config.getPort()));
        } catch (IOException e) {
            throw new TransportException(e);
        }
    }

    public void setAcceptListener(TransportAcceptListener acceptListener) {
        this.acceptListener = acceptListener;
    }

    public void start() {
        acceptor = new Thread(this::accept, config.getName());
        acceptor.setDaemon(true);
        acceptor.start();
    }

    /** Returns once the port is free: the socket closes when the accepting thread has left accept. */
    public void stop() throws IOException, InterruptedException {
        serverSocket.close();
        if (acceptor != null) {
            acceptor.join();
        }
    }

    private void accept() {
        while (!serverSocket.isClosed()) {
            try {
                Socket socket = serverSocket.accept();
                JEUSTransportConfig peer = new JEUSTransportConfig();
                peer.setName(config.getName() + "(remote: " + socket.getRemoteSocketAddress() + ")");
                peer.setHost(socket.getInetAddress().getHostAddress());
                peer.setPort(socket.getPort());
                acceptListener.onAccept(this, new MessageTransport(peer, socket));
            } catch (IOException e) {
                // A closed server socket ends the loop; a failed accept waits for the next one.
            }
        }
    }
}
