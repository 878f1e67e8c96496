// Stand-in for the host server's message transport: serialized messages over a TCP socket,
// read on the transport's own daemon thread and handed to its listener.
package jeus.transport;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.net.Socket;

import jeus.transport.jeus.JEUSTransportConfig;

public class MessageTransport implements Transport {
    private final JEUSTransportConfig config;
    private final Socket socket;
    private final Object writeLock = new Object();
    private volatile ObjectOutputStream out;
    private MessageTransportListener listener;
    private volatile boolean running;
    private volatile boolean stopped;

    MessageTransport(JEUSTransportConfig config, Socket socket) throws IOException {
        this.config = config;
        this.socket = socket;
        socket.setTcpNoDelay(true);
    }

    public synchronized void start() throws IOException {
        if (running || stopped) {
            return;
        }
        out = new ObjectOutputStream(socket.getOutputStream());
        out.flush();
        running = true;
        Thread reader = new Thread(this::read, config.getName());
        reader.setDaemon(true);
        reader.start();
    }

    public void stop() {
        synchronized (this) {
            stopped = true;
            running = false;
            notifyAll();
        }
        try {
            socket.close();
        } catch (IOException ignore) {
        }
    }

    public boolean isRunning() {
        return running;
    }

    public JEUSTransportConfig getTransportConfig() {
        return config;
    }

    public synchronized void setTransportListener(MessageTransportListener listener) {
        this.listener = listener;
        notifyAll();
    }

    /** Writes one message. */
    public void oneway(Object message) throws IOException {
        if (out == null) {
            throw new IOException("The transport is not started: " + config.getName());
        }
        synchronized (writeLock) {
            out.writeObject(message);
            out.reset();
            out.flush();
        }
    }

    /** A message that arrives before a listener is set waits for one. */
    private synchronized MessageTransportListener awaitListener() throws InterruptedException {
        while (listener == null && !stopped) {
            wait();
        }
        return listener;
    }

    private void read() {
        try {
            ObjectInputStream in = new ObjectInputStream(socket.getInputStream());
            while (true) {
                Object message = in.readObject();
                MessageTransportListener current = awaitListener();
                if (stopped) {
                    return;
                }
                current.onMessage(this, message);
            }
        } catch (Exception e) {
            // End of stream or a read error is reported once, unless the transport was stopped.
            try {
                MessageTransportListener current = awaitListener();
                if (!stopped) {
                    running = false;
                    current.onException(this, e);
                }
            } catch (InterruptedException ignore) {
            }
        }
    }
}
