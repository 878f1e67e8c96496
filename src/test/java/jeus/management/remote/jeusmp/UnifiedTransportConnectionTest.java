/*
 * Tests the JMXMP transport at two levels. In one, it runs under a full connector and connector
 * server. In the other, a bare client connection is paired with the accepted side of a
 * UnifiedTransportConnectionServer; tests write on the accepted side and read on the client. The
 * bare pair lives in fields so that tearDown closes both even when an assertion fails. Each test
 * uses a fresh loopback port.
 */
package jeus.management.remote.jeusmp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.management.Attribute;
import javax.management.MBeanServer;
import javax.management.MBeanServerConnection;
import javax.management.MBeanServerDelegate;
import javax.management.MBeanServerFactory;
import javax.management.MBeanServerNotification;
import javax.management.Notification;
import javax.management.ObjectName;
import javax.management.remote.JMXConnector;
import javax.management.remote.JMXConnectorFactory;
import javax.management.remote.JMXConnectorServer;
import javax.management.remote.message.CloseMessage;
import javax.management.remote.message.Message;
import javax.management.remote.message.VersionMessage;
import javax.management.timer.Timer;

import jeus.management.JmxmpServers;
import jeus.management.remote.generic.MessageReader;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class UnifiedTransportConnectionTest {
    private int port;
    private UnifiedTransportConnectionServer connectionServer;
    private UnifiedTransportConnection client;

    @Before
    public void setUp() throws IOException {
        port = JmxmpServers.freePort();
    }

    @After
    public void tearDown() throws IOException {
        // Both fields stay null in tests that use only the full connector stack.
        if (client != null) {
            client.close();
        }
        if (connectionServer != null) {
            connectionServer.stop();
        }
    }

    @Test(timeout = 30000)
    public void connectorServerServesClientsThroughTheTransportUntilStopped() throws Exception {
        MBeanServer mbs = MBeanServerFactory.newMBeanServer();
        ObjectName timer = new ObjectName("test:type=Timer");
        mbs.registerMBean(new Timer(), timer);
        JMXConnectorServer server = JmxmpServers.start(port, mbs);
        JMXConnector connector = JMXConnectorFactory.connect(JmxmpServers.url(port), JmxmpServers.ENV);
        try {
            assertTrue(connector.getConnectionId(), connector.getConnectionId().matches("jmxmp://127\\.0\\.0\\.1:\\d+ .*"));
            MBeanServerConnection connection = connector.getMBeanServerConnection();
            assertEquals(mbs.getMBeanCount(), connection.getMBeanCount());
            connection.setAttribute(timer, new Attribute("SendPastNotifications", true));
            assertEquals(true, connection.getAttribute(timer, "SendPastNotifications"));
            connection.invoke(timer, "start", null, null);
            // Active is checked on mbs directly, which proves that the invoke reached the server
            // side.
            assertEquals(true, mbs.getAttribute(timer, "Active"));

            BlockingQueue<Notification> notifications = new LinkedBlockingQueue<Notification>();
            // The listener is called through the connector; the registration below must reach it
            // within 10 s.
            connection.addNotificationListener(MBeanServerDelegate.DELEGATE_NAME,
                    (notification, handback) -> notifications.add(notification), null, null);
            ObjectName registered = new ObjectName("test:type=Timer,name=2");
            mbs.registerMBean(new Timer(), registered);
            MBeanServerNotification notification = (MBeanServerNotification) notifications.poll(10, TimeUnit.SECONDS);
            assertEquals(registered, notification.getMBeanName());
        } finally {
            connector.close();
        }
        try {
            // After close, the connector hands out no working connection, and the call fails with
            // IOException.
            connector.getMBeanServerConnection().getMBeanCount();
            fail("closed connector answered");
        } catch (IOException expected) {
        }

        server.stop();
        try {
            // Once the server stops, its port accepts no new connector.
            JMXConnectorFactory.connect(JmxmpServers.url(port), JmxmpServers.ENV);
            fail("stopped server accepted");
        } catch (IOException expected) {
        }
    }

    @Test(timeout = 30000)
    public void acceptEndsWhenTheServerStops() throws Exception {
        connectionServer = new UnifiedTransportConnectionServer(JmxmpServers.url(port));
        connectionServer.start(null);
        FutureTask<Object> accept = new FutureTask<Object>(connectionServer::accept);
        new Thread(accept).start();
        // The pause gives the accepting thread time to block in accept before stop; stop must then
        // end accept with an IOException, which FutureTask wraps in ExecutionException.
        Thread.sleep(200);
        connectionServer.stop();
        try {
            accept.get(10, TimeUnit.SECONDS);
            fail("accept returned after stop");
        } catch (ExecutionException e) {
            assertTrue(e.getCause() instanceof IOException);
        }
    }

    @Test(timeout = 30000)
    public void failureReachesThePendingReadAndAReconnectStartsClean() throws Exception {
        UnifiedTransportConnection server = connect();
        server.writeMessage(new VersionMessage("1"));
        assertEquals("1", ((VersionMessage) client.readMessage()).getVersion());

        // A CloseMessage from the accepted side must make the client's next read fail.
        server.writeMessage(new CloseMessage("bye"));
        assertReadFails();

        // The same client object connects again after that failure, and a read on the new pair
        // succeeds.
        client.connect(new HashMap<String, Object>());
        server = (UnifiedTransportConnection) connectionServer.accept();
        server.connect(null);
        server.writeMessage(new VersionMessage("2"));
        assertEquals("2", ((VersionMessage) client.readMessage()).getVersion());

        server.close();
        Thread.sleep(500);
        client.msgReadTimeout = 100;
        // Both reads fail, so a read that reports the failure does not clear it for the next one.
        assertReadFails();
        assertReadFails();

        // Unlike a failure, close is final: a later connect throws IllegalStateException rather
        // than connecting.
        client.close();
        try {
            client.connect(new HashMap<String, Object>());
            fail("a closed connection connected");
        } catch (IllegalStateException expected) {
        }
    }

    @Test(timeout = 30000)
    public void aFailedConnectCanBeTriedAgain() throws Exception {
        // Nothing listens on the fresh port yet, so this connect fails; connect() then keeps this
        // client, starts a server and connects it again.
        client = new UnifiedTransportConnection("127.0.0.1", port, "/JeusMBeanServer", 0, new HashMap<String, Object>());
        try {
            client.connect(new HashMap<String, Object>());
            fail("connected with no server");
        } catch (IOException expected) {
        }
        connect().writeMessage(new VersionMessage("1"));
        assertEquals("1", ((VersionMessage) client.readMessage()).getVersion());
    }

    @Test(timeout = 30000)
    public void messageReaderTakesQueuedMessagesInOrderThenLaterOnesAndTheFailure() throws Exception {
        UnifiedTransportConnection server = connect();
        server.writeMessage(new VersionMessage("1"));
        server.writeMessage(new VersionMessage("2"));
        // The pause lets both messages reach the client before any reader is set, so they wait in
        // its queue.
        Thread.sleep(500);

        // Synchronized because the reader may be called from a thread other than the test's.
        List<String> versions = Collections.synchronizedList(new ArrayList<String>());
        BlockingQueue<Object> pushed = new LinkedBlockingQueue<Object>();
        Thread caller = Thread.currentThread();
        client.setMessageReader(new MessageReader() {
            public void readMessage(Message message) {
                versions.add(((VersionMessage) message).getVersion());
                // Only messages delivered from another thread go to pushed; the queued ones
                // delivered on the caller's thread do not.
                if (Thread.currentThread() != caller) {
                    pushed.add(message);
                }
            }

            public void connectionException(Exception exception) {
                pushed.add(exception);
            }
        });
        // Checked right after setMessageReader returns, so the queued messages must have been
        // delivered, in order, during that call.
        assertEquals(Arrays.asList("1", "2"), versions);

        server.writeMessage(new VersionMessage("3"));
        // A message written after the reader is set arrives from another thread.
        assertEquals("3", ((VersionMessage) pushed.poll(10, TimeUnit.SECONDS)).getVersion());
        server.close();
        // Closing the accepted side must reach the reader through connectionException.
        assertTrue(pushed.poll(10, TimeUnit.SECONDS) instanceof Exception);
    }

    @Test(timeout = 30000)
    public void aFailureBeforeTheReaderIsSetReachesIt() throws Exception {
        // The failure happens before any reader exists; setting the reader must hand it over at
        // once, and this is checked without waiting.
        connect().close();
        Thread.sleep(500);
        BlockingQueue<Object> pushed = new LinkedBlockingQueue<Object>();
        client.setMessageReader(new MessageReader() {
            public void readMessage(Message message) {
                pushed.add(message);
            }

            public void connectionException(Exception exception) {
                pushed.add(exception);
            }
        });
        // peek puts whatever arrived into the failure message; an empty queue gives null, which
        // fails the instanceof check.
        assertTrue(String.valueOf(pushed.peek()), pushed.poll() instanceof Exception);
    }

    /** Connects a client connection to a bare connection server; returns the accepted side. */
    private UnifiedTransportConnection connect() throws IOException {
        // A new server is made on each call, but the client is created only once, so a test can
        // connect the same client object again.
        connectionServer = new UnifiedTransportConnectionServer(JmxmpServers.url(port));
        connectionServer.start(null);
        if (client == null) {
            client = new UnifiedTransportConnection("127.0.0.1", port, "/JeusMBeanServer", 0, new HashMap<String, Object>());
        }
        client.connect(new HashMap<String, Object>());
        UnifiedTransportConnection server = (UnifiedTransportConnection) connectionServer.accept();
        // The accepted side is connected as well before it is returned for writing.
        server.connect(null);
        return server;
    }

    private void assertReadFails() throws ClassNotFoundException {
        try {
            client.readMessage();
            fail("read after failure");
        } catch (IOException expected) {
        }
    }
}
