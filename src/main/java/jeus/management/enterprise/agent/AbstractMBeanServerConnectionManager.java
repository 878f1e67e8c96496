/*
 * Caches one JMX connector per host in static maps that every subclass instance shares, and gives
 * each caller a fresh proxy that pairs the cached connector with the caller's subject. get takes
 * the subject from the "jeus.subject" environment key, or else the current subject. It returns a
 * proxy over a cached connector if one exists; otherwise it takes a per-host lock, checks the
 * cache again, and connects over jmxmp inside a privileged action whose context class loader is
 * this class's loader. closeAll empties the cache so that later calls connect anew.
 */
package jeus.management.enterprise.agent;

import java.io.IOException;
import java.lang.reflect.Proxy;
import java.security.AccessController;
import java.security.PrivilegedActionException;
import java.security.PrivilegedExceptionAction;
import java.util.Collection;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import javax.management.MBeanServerConnection;
import javax.management.remote.JMXConnector;
import javax.management.remote.JMXConnectorFactory;
import javax.management.remote.JMXServiceURL;

import jeus.security.base.SecurityCommonService;
import jeus.security.base.Subject;
import jeus.util.HostInfo;
import jeus.util.logging.JeusLogger;
import jeus.util.message.JeusMessage_JMXRemote;

public abstract class AbstractMBeanServerConnectionManager {
    /**
     * Locks are created lazily and never removed, so connecting to one host never blocks
     * connecting to another.
     */
    protected static final ConcurrentMap<HostInfo, Lock> serverConnectionLockList = new ConcurrentHashMap<HostInfo, Lock>();
    /**
     * One connector per HostInfo serves every subject, because the subject is applied per proxy
     * and not per connector.
     */
    protected static final ConcurrentMap<HostInfo, JMXConnectorWrapper> serverConnectionMap = new ConcurrentHashMap<HostInfo, JMXConnectorWrapper>();

    protected final JeusLogger mxRemoteLogger = JeusLogger.getLogger("jeus.management.remote");

    protected AbstractMBeanServerConnectionManager() {
    }

    protected MBeanServerConnection get(HostInfo hostInfo) throws IOException {
        // The cast picks the Hashtable overload, since a bare null would match both two-argument
        // overloads; with no environment the current subject is used.
        return get(hostInfo, (Hashtable<String, Object>)null);
    }

    public MBeanServerConnection get(HostInfo hostInfo, Subject loginInfo) throws IOException {

        // Hashtable rejects null values, so a null loginInfo is left out and the current subject
        // is used, as in the other overloads.
        Hashtable<String, Object> environment = new Hashtable<String, Object>();
        if (loginInfo != null) {
            environment.put("jeus.subject", loginInfo);
        }
        return get(hostInfo, environment);
    }

    public MBeanServerConnection get(HostInfo hostInfo, Hashtable<String, Object> environment) throws IOException {

        // get subject which is a set of all available subject information.
        Subject loginInfo = (environment == null)
                ? null : (Subject) environment.get("jeus.subject");

        // Falls back to the current subject when the environment is absent or has no
        // "jeus.subject" entry.
        if(loginInfo == null) {
            loginInfo = SecurityCommonService.getCurrentSubject();
        }

        // logging
        if(mxRemoteLogger.isLoggable(JeusMessage_JMXRemote._13_LEVEL)) {
            mxRemoteLogger.log(JeusMessage_JMXRemote._13_LEVEL, JeusMessage_JMXRemote._13,
                    new Object[]{hostInfo, environment, loginInfo, loginInfo.getRealSubject()});
        }

        // double-checking
        JMXConnectorWrapper serverConnectionWrapper = serverConnectionMap.get(hostInfo);
        // Fast path without locking: a cached connector is reused for any subject.
        if (serverConnectionWrapper != null) {
            if(mxRemoteLogger.isLoggable(JeusMessage_JMXRemote._14_LEVEL)) {
                mxRemoteLogger.log(
                        JeusMessage_JMXRemote._14_LEVEL, JeusMessage_JMXRemote._14, serverConnectionWrapper);
            }
            return createMBeanServerConnectionWrapper(serverConnectionWrapper, loginInfo);
        }

        // if environment has no "jeus.subject" key, put the resolved subject to that key.
        if(environment == null){
            environment = new Hashtable<String, Object>();
        }
        // Makes the resolved subject reach the connector factory; a subject already supplied is
        // kept. A caller's Hashtable is modified in place.
        if(!environment.containsKey("jeus.subject")){
            environment.put("jeus.subject", loginInfo);
        }

        // per unique serverAddress lock
        Lock serverConnectionLock = serverConnectionLockList.get(hostInfo);
        if (serverConnectionLock == null) {
            // Double-checked under the map's monitor, so that two threads racing on one host never
            // end up with different locks.
            synchronized (serverConnectionLockList) {
                serverConnectionLock = serverConnectionLockList.get(hostInfo);
                if (serverConnectionLock == null) {
                    serverConnectionLock = new ReentrantLock();
                    serverConnectionLockList.put(hostInfo, serverConnectionLock);
                }
            }
        }
        // Held across the network connect, so concurrent first calls for one host wait instead of
        // opening duplicate connectors.
        serverConnectionLock.lock();

        try {
            // double-checking
            serverConnectionWrapper = serverConnectionMap.get(hostInfo);
            // Another thread may have connected while this one waited for the lock.
            if (serverConnectionWrapper != null) {
                if(mxRemoteLogger.isLoggable(JeusMessage_JMXRemote._15_LEVEL)) {
                    mxRemoteLogger.log(
                            JeusMessage_JMXRemote._15_LEVEL,
                            JeusMessage_JMXRemote._15,
                            hostInfo,
                            serverConnectionWrapper);
                }
                return createMBeanServerConnectionWrapper(serverConnectionWrapper, loginInfo);
            }

            // If connecting throws, nothing is cached and finally releases the lock, so the next
            // call tries again.
            JMXConnectorWrapper newConnectorWrapper =
                    createJMXConnectorWrapperWithPrivilegedAction(hostInfo, loginInfo, environment);

            serverConnectionMap.put(hostInfo, newConnectorWrapper);
            return createMBeanServerConnectionWrapper(newConnectorWrapper, loginInfo);

        } finally {
            serverConnectionLock.unlock();
        }
    }

    /**
     * Builds a new dynamic proxy on every call; its handler holds the shared connector wrapper and
     * this caller's subject.
     */
    MBeanServerConnectionWrapper createMBeanServerConnectionWrapper(JMXConnectorWrapper connectorWrapper,
            Subject loginInfo) throws IllegalArgumentException, IOException {
        return (MBeanServerConnectionWrapper) Proxy.newProxyInstance(
                getClass().getClassLoader(),
                new Class[] { MBeanServerConnectionWrapper.class },
                new RemoteMBeanServerConnectionInvocationHandler(connectorWrapper, loginInfo));
    }

    private JMXConnectorWrapper createJMXConnectorWrapperWithPrivilegedAction(final HostInfo hostInfo,
            final Subject loginInfo, final Hashtable<String, Object> environment) throws IOException {
        try {
            return AccessController.doPrivileged(new PrivilegedExceptionAction<JMXConnectorWrapper>() {
                public JMXConnectorWrapper run() throws Exception {
                    Thread currentThread = Thread.currentThread();
                    ClassLoader classLoader = currentThread.getContextClassLoader();
                    // JMXConnectorFactory looks up protocol providers through the context class
                    // loader, so it is pointed at this class's loader while connecting.
                    currentThread.setContextClassLoader(AbstractMBeanServerConnectionManager.class.getClassLoader());

                    if(mxRemoteLogger.isLoggable(JeusMessage_JMXRemote._28_LEVEL)) {
                        mxRemoteLogger.log(JeusMessage_JMXRemote._28_LEVEL, JeusMessage_JMXRemote._28,
                                currentThread.getContextClassLoader());
                    }

                    try {
                        return createJMXConnectorWrapper(hostInfo, loginInfo, environment);
                    } finally {
                        // Restored in finally, so the caller's thread keeps its own loader even
                        // when connecting fails.
                        currentThread.setContextClassLoader(classLoader);
                    }
                }
            });
        } catch(PrivilegedActionException e) {
            // The action's only checked exception is IOException, so the cast holds; unchecked
            // exceptions propagate without being wrapped.
            throw (IOException) e.getException();
        }
    }

    private JMXConnectorWrapper createJMXConnectorWrapper(HostInfo hostInfo,
            Subject loginInfo, Hashtable<String, Object> environment) throws IOException {
        JMXServiceURL jmxServiceURL = new JMXServiceURL(
                "service:jmx:jmxmp://" + hostInfo.composeServerAddress() + "/JeusMBeanServer");
        if(mxRemoteLogger.isLoggable(JeusMessage_JMXRemote._10_LEVEL)) {
            mxRemoteLogger.log(JeusMessage_JMXRemote._10_LEVEL, JeusMessage_JMXRemote._10, jmxServiceURL,
                    loginInfo, new Throwable());
        }
        // Makes the factory search this package for the jmxmp provider.
        environment.put("jmx.remote.protocol.provider.pkgs", "jeus.management.remote.protocol");
        JMXConnector jmxConnector = JMXConnectorFactory.connect(jmxServiceURL, environment);
        // The URL and subject are kept so that the wrapper can reconnect later without the
        // original environment.
        return new JMXConnectorWrapperImpl(jmxConnector, jmxServiceURL, loginInfo);
    }

    /**
     * Closes and removes every cached connector, so the next get connects anew. A connector that
     * another thread stores meanwhile stays cached. The per-host locks are kept.
     */
    public void closeAll() {
        // Returns early without taking the monitor when there is nothing to close.
        if (serverConnectionMap.isEmpty()) {
            return;
        }
        // The monitor only serializes concurrent closeAll calls; get never takes it.
        synchronized (serverConnectionMap) {
            Collection<JMXConnectorWrapper> values = serverConnectionMap.values();
            Iterator<JMXConnectorWrapper> itr = values.iterator();
            while (itr.hasNext()) {
                JMXConnectorWrapper serverConnection = itr.next();
                // JMXConnectorWrapperImpl's close swallows IOException, so one dead connector does
                // not stop the loop.
                serverConnection.close();
                // Removing through the values iterator deletes the whole map entry.
                itr.remove();
            }
        }
    }

}
