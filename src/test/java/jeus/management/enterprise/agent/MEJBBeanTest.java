/*
 * Tests the management EJB against a JMXMP server whose MBeanServer holds a Timer registered
 * before the server starts. setUp writes the server's port into jeus.server.port before calling
 * ejbCreate, and the bean connects to that port, so this order matters. tearDown closes the
 * manager singleton's connectors so that a later test connects anew. The tests cover a failing
 * ejbCreate, the business methods, RemoteException messages after the server stops, and the
 * listener registry, both live and after serialization.
 */
package jeus.management.enterprise.agent;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.rmi.RemoteException;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.ejb.CreateException;
import javax.management.Attribute;
import javax.management.AttributeList;
import javax.management.InstanceNotFoundException;
import javax.management.MBeanServer;
import javax.management.MBeanServerDelegate;
import javax.management.MBeanServerFactory;
import javax.management.MBeanServerNotification;
import javax.management.Notification;
import javax.management.NotificationListener;
import javax.management.ObjectName;
import javax.management.j2ee.ListenerRegistration;
import javax.management.remote.JMXConnectorServer;
import javax.management.timer.Timer;

import jeus.management.JmxmpServers;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class MEJBBeanTest {
    private final MBeanServer mbs = MBeanServerFactory.newMBeanServer();
    private ObjectName timer;
    private final BlockingQueue<Notification> notifications = new LinkedBlockingQueue<Notification>();
    /**
     * Notifications arrive on another thread, so they are queued and tests poll the queue with a
     * timeout.
     */
    private final NotificationListener listener = (notification, handback) -> notifications.add(notification);
    private JMXConnectorServer server;
    private final MEJBBean mejb = new MEJBBean();

    @Before
    public void setUp() throws Exception {
        int port = JmxmpServers.freePort();
        System.setProperty("jeus.server.port", String.valueOf(port));
        timer = ObjectName.getInstance("test:type=Timer");
        mbs.registerMBean(new Timer(), timer);
        server = JmxmpServers.start(port, mbs);
        mejb.ejbCreate();
    }

    @After
    public void tearDown() throws Exception {
        MBeanServerConnectionManager2.getInstance().closeAll();
        server.stop();
    }

    @Test(timeout = 30000)
    public void ejbCreateFailsWhenNothingListens() throws Exception {
        // Only the new bean sees the unused port; the bean made in setUp is already created and is
        // not affected.
        System.setProperty("jeus.server.port", String.valueOf(JmxmpServers.freePort()));
        try {
            new MEJBBean().ejbCreate();
            fail("created with no server");
        } catch (CreateException e) {
            // The message carries the Connection refused text from the failed socket connect.
            assertTrue(e.getMessage(), e.getMessage().contains("Connection refused"));
        }
    }

    @Test(timeout = 30000)
    public void businessMethodsAnswerFromTheServer() throws Exception {
        // A null name and a null query match every MBean, so both sets must be equal.
        assertEquals(mbs.queryNames(null, null), mejb.queryNames(null, null));
        assertTrue(mejb.isRegistered(timer));
        assertEquals(mbs.getMBeanCount(), mejb.getMBeanCount());
        assertEquals(mbs.getDefaultDomain(), mejb.getDefaultDomain());
        assertEquals(Timer.class.getName(), mejb.getMBeanInfo(timer).getClassName());

        // The attribute is set to true, then to false through the list call, and is read back as
        // false, which shows setAttributes took effect after setAttribute.
        mejb.setAttribute(timer, new Attribute("SendPastNotifications", true));
        AttributeList list = new AttributeList();
        list.add(new Attribute("SendPastNotifications", false));
        mejb.setAttributes(timer, list);
        assertEquals(false, mejb.getAttribute(timer, "SendPastNotifications"));
        // Null params and signature call the no-argument start operation; reading Active back as
        // true shows that it ran.
        mejb.invoke(timer, "start", null, null);
        assertEquals(true, ((Attribute) mejb.getAttributes(timer, new String[] {"Active"}).get(0)).getValue());

        try {
            // The MBeanServer's exception reaches the caller as itself, not wrapped.
            mejb.getAttribute(ObjectName.getInstance("test:type=None"), "Active");
            fail("unknown MBean answered");
        } catch (InstanceNotFoundException expected) {
        }
    }

    @Test(timeout = 30000)
    public void failuresOfTheWrappedMethodsAreRemoteExceptionsNamingTheMethod() throws Exception {
        // With the server stopped, every call fails; each message must begin with the bean's
        // toString, two colons and the method name, for example ...::getMBeanCount.
        server.stop();
        Map<String, Callable<?>> calls = new LinkedHashMap<String, Callable<?>>();
        calls.put("queryNames", () -> mejb.queryNames(null, null));
        calls.put("isRegistered", () -> mejb.isRegistered(timer));
        calls.put("getMBeanCount", mejb::getMBeanCount);
        calls.put("getDefaultDomain", mejb::getDefaultDomain);
        for (Map.Entry<String, Callable<?>> call : calls.entrySet()) {
            try {
                call.getValue().call();
                fail(call.getKey() + " answered from a stopped server");
            } catch (RemoteException e) {
                assertTrue(e.getMessage(), e.getMessage().startsWith(mejb + "::" + call.getKey()));
            }
        }
        // Restarts on the same port, read back from jeus.server.port, and replaces the field so
        // that tearDown stops the running server.
        server = JmxmpServers.start(Integer.getInteger("jeus.server.port"), mbs);
    }

    @Test(timeout = 30000)
    public void listenerRegistryDeliversNotificationsUntilRemoved() throws Exception {
        ListenerRegistration registry = mejb.getListenerRegistry();
        // Each call returns the same registry object.
        assertSame(registry, mejb.getListenerRegistry());

        registry.addNotificationListener(MBeanServerDelegate.DELEGATE_NAME, listener, null, null);
        // Registering a new MBean makes the MBeanServerDelegate send a registration notification,
        // which must reach the listener.
        assertRegistrationNotified("test:type=Timer,name=2");

        registry.removeNotificationListener(MBeanServerDelegate.DELEGATE_NAME, listener);
        mbs.registerMBean(new Timer(), ObjectName.getInstance("test:type=Timer,name=3"));
        // After removal, registering name=3 must bring no notification within 500 ms.
        assertNull(notifications.poll(500, TimeUnit.MILLISECONDS));
        try {
            // A second removal of the same listener fails as RemoteException.
            registry.removeNotificationListener(MBeanServerDelegate.DELEGATE_NAME, listener);
            fail("removed a listener that was not added");
        } catch (RemoteException expected) {
        }
    }

    @Test(timeout = 30000)
    public void deserializedRegistryReconnectsAndItsListenersWork() throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
            out.writeObject(mejb.getListenerRegistry());
        }
        // Every connector is closed after serializing, so the copy cannot rely on a live
        // connection and must connect again by itself.
        MBeanServerConnectionManager2.getInstance().closeAll();

        ListenerRegistration registry = (ListenerRegistration)
                new ObjectInputStream(new ByteArrayInputStream(bytes.toByteArray())).readObject();
        registry.addNotificationListener(MBeanServerDelegate.DELEGATE_NAME, listener, null, null);
        assertRegistrationNotified("test:type=Timer,name=2");
    }

    private void assertRegistrationNotified(String name) throws Exception {
        // Registers the MBean, then waits up to 10 s for the delegate's notification about that
        // name.
        ObjectName registered = ObjectName.getInstance(name);
        mbs.registerMBean(new Timer(), registered);
        assertEquals(registered, ((MBeanServerNotification) notifications.poll(10, TimeUnit.SECONDS)).getMBeanName());
    }
}
