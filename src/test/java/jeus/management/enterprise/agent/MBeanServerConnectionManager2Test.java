/*
 * Tests the connection manager singleton against a JMXMP server on a fresh loopback port, which
 * setUp registers as server1 through jeus.domain.server1. getInstance hands the same manager to
 * every test, so tearDown closes its connectors and clears its local MBeanServer before stopping
 * the server; otherwise a connector or shortcut would carry into the next test. The tests cover
 * one shared connector per server, failures that name the server, the local shortcut, a single
 * reconnect after a restart, and closeAll.
 */
package jeus.management.enterprise.agent;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.IOException;
import java.util.function.BooleanSupplier;

import javax.management.InstanceNotFoundException;
import javax.management.MBeanServer;
import javax.management.MBeanServerConnection;
import javax.management.MBeanServerFactory;
import javax.management.ObjectName;
import javax.management.remote.JMXConnectorServer;
import javax.management.timer.Timer;

import jeus.management.JeusManagementException;
import jeus.management.JmxmpServers;
import jeus.util.HostInfo;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class MBeanServerConnectionManager2Test {
    private final MBeanServerConnectionManager2 manager = MBeanServerConnectionManager2.getInstance();
    private final MBeanServer mbs = MBeanServerFactory.newMBeanServer();
    private int port;
    private JMXConnectorServer server;

    @Before
    public void setUp() throws Exception {
        port = JmxmpServers.freePort();
        System.setProperty("jeus.domain.server1", "127.0.0.1:" + port);
        server = JmxmpServers.start(port, mbs);
    }

    @After
    public void tearDown() throws Exception {
        manager.closeAll();
        manager.putLocalMBeanServer(null);
        server.stop();
    }

    @Test(timeout = 30000)
    public void namedServerIsReachedThroughOneSharedConnector() throws Exception {
        MBeanServerConnection first = manager.getMBeanServerConnection("server1");
        MBeanServerConnection second = manager.getMBeanServerConnection("server1");
        // Each lookup returns its own proxy, yet the server counts a single connection id below,
        // so both proxies share one connector.
        assertNotSame(first, second);
        assertEquals(mbs.getMBeanCount(), first.getMBeanCount());
        assertEquals(mbs.getDefaultDomain(), second.getDefaultDomain());
        assertEquals(1, server.getConnectionIds().length);
        try {
            // The invocation handler rethrows the cause of InvocationTargetException, so the
            // MBeanServer's own exception arrives instead of a reflection wrapper.
            first.getAttribute(new ObjectName("test:type=None"), "Value");
            fail("unknown MBean answered");
        } catch (InstanceNotFoundException expected) {
        }
    }

    @Test(timeout = 30000)
    public void unknownOrSilentServerIsNamedInTheFailure() throws Exception {
        // nowhere has no address property at all, while silent has an address where nothing
        // listens; both lookups must fail with a message that names the server.
        System.setProperty("jeus.domain.silent", "127.0.0.1:" + JmxmpServers.freePort());
        for (String serverName : new String[] {"nowhere", "silent"}) {
            try {
                manager.getMBeanServerConnection(serverName);
                fail(serverName + " answered");
            } catch (JeusManagementException e) {
                assertTrue(e.getMessage(), e.getMessage().contains(serverName));
            }
        }
    }

    @Test(timeout = 30000)
    public void localServerIsShortCutOnceItsMBeanServerIsPut() throws Exception {
        // While jeus.server.port points at a port nobody listens on, no local connection is given;
        // once it points at the running server, the connection reaches mbs.
        System.setProperty("jeus.server.port", String.valueOf(JmxmpServers.freePort()));
        assertNull(manager.getLocalMBeanServer());

        System.setProperty("jeus.server.port", String.valueOf(port));
        assertEquals(mbs.getMBeanCount(), manager.getLocalMBeanServer().getMBeanCount());

        MBeanServer local = MBeanServerFactory.newMBeanServer();
        local.registerMBean(new Timer(), new ObjectName("local:type=Timer"));
        // After a local MBeanServer is put, a lookup of that same address returns the in-process
        // wrapper; only local holds the Timer, which proves the call never went to mbs.
        manager.putLocalMBeanServer(local);
        MBeanServerConnection connection = manager.get(new HostInfo("127.0.0.1", port));
        assertTrue(connection instanceof LocalMBeanServerConnectionWrapper);
        assertTrue(connection.isRegistered(new ObjectName("local:type=Timer")));
        assertTrue(manager.getLocalMBeanServer() instanceof LocalMBeanServerConnectionWrapper);
    }

    @Test(timeout = 60000)
    public void proxyReconnectsOnceAfterTheServerRestarts() throws Exception {
        MBeanServerConnection connection = manager.getMBeanServerConnection("server1");
        JMXConnectorWrapper wrapper = AbstractMBeanServerConnectionManager.serverConnectionMap.get(new HostInfo("127.0.0.1", port));
        String before = wrapper.getConnectionId();

        // With the server down, the handler's one reconnect also fails, so the IOException reaches
        // the caller.
        server.stop();
        try {
            connection.getMBeanCount();
            fail("a stopped server answered");
        } catch (IOException expected) {
        }
        server = JmxmpServers.start(port, mbs);
        // After the restart the same proxy reconnects and answers, and the connector's id changes.
        assertEquals(mbs.getMBeanCount(), connection.getMBeanCount());
        String after = wrapper.getConnectionId();
        assertNotEquals(before, after);

        // A reconnect with the stale id must do nothing: the id stays and the server still counts
        // one connection.
        wrapper.reconnect(before);
        assertEquals(after, wrapper.getConnectionId());
        assertEquals(1, server.getConnectionIds().length);
    }

    @Test(timeout = 30000)
    public void closeAllClosesEveryConnectorAndTheNextGetConnectsAnew() throws Exception {
        int port2 = JmxmpServers.freePort();
        System.setProperty("jeus.domain.server2", "127.0.0.1:" + port2);
        JMXConnectorServer server2 = JmxmpServers.start(port2, MBeanServerFactory.newMBeanServer());
        try {
            manager.getMBeanServerConnection("server1").getMBeanCount();
            manager.getMBeanServerConnection("server2").getMBeanCount();
            String before = server.getConnectionIds()[0];

            manager.closeAll();
            // The servers may still list connections after closeAll returns, so the test polls
            // until both list none.
            waitFor(() -> server.getConnectionIds().length == 0 && server2.getConnectionIds().length == 0);

            assertEquals(mbs.getMBeanCount(), manager.getMBeanServerConnection("server1").getMBeanCount());
            // A new id proves the next lookup opened a fresh connector rather than reusing the
            // closed one.
            assertNotEquals(before, server.getConnectionIds()[0]);
        } finally {
            server2.stop();
        }
    }

    /**
     * Polls every 50 ms with no limit of its own; the test's timeout ends a wait that never
     * succeeds.
     */
    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        while (!condition.getAsBoolean()) {
            Thread.sleep(50);
        }
    }
}
