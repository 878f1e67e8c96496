/*
 * Wraps a JMX connector so that subclasses can swap it while other threads use it. Reads of the
 * connector, its id and connections from it all take the shared read lock, and close and subclass
 * reconnects take the exclusive write lock, so no caller reads a connector while it is being
 * replaced. The connection id seen at construction is kept so that a reconnect can tell whether
 * the connector it saw fail has already been replaced.
 */
package jeus.management.enterprise.agent;

import java.io.IOException;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import javax.management.MBeanServerConnection;
import javax.management.remote.JMXConnector;

import jeus.security.base.Subject;
import jeus.util.logging.JeusLogger;
import jeus.util.message.JeusMessage_JMXRemote;

public abstract class AbstractJMXConnectorWrapper implements JMXConnectorWrapper {
    /**
     * Replaced only by subclasses while they hold connectorWriteLock.
     */
    protected volatile JMXConnector connector;
    protected volatile String connectionId;
    /**
     * The write lock is reentrant, so a subclass reconnect that already holds it can still call
     * close.
     */
    protected final ReadWriteLock connectorLock = new ReentrantReadWriteLock();
    protected final Lock connectorReadLock = connectorLock.readLock();
    protected final Lock connectorWriteLock = connectorLock.writeLock();

    protected static final JeusLogger logger = JeusLogger.getLogger("jeus.management.remote");

    public AbstractJMXConnectorWrapper(JMXConnector connector) throws IOException {
        assert(connector != null);
        this.connector = connector;
        // Recorded so that reconnect can compare it with the id a caller saw fail.
        this.connectionId = connector.getConnectionId();

        if (logger.isLoggable(JeusMessage_JMXRemote._16_LEVEL)) {
            logger.log(JeusMessage_JMXRemote._16_LEVEL, JeusMessage_JMXRemote._16,
                    this, this.connector, this.connectionId);
        }
    }

    @Override
    public String getConnectionId() {
        connectorReadLock.lock();
        try {
            return connectionId;
        } finally {
            connectorReadLock.unlock();
        }
    }

    @Override
    public JMXConnector getConnector() {
        connectorReadLock.lock();
        try {
            return connector;
        } finally {
            connectorReadLock.unlock();
        }
    }

    @Override
    public MBeanServerConnection getMBeanServerConnection() throws IOException {
        connectorReadLock.lock();
        try {
            return connector.getMBeanServerConnection();
        } finally {
            connectorReadLock.unlock();
        }
    }

    @Override
    public MBeanServerConnection getMBeanServerConnection(Subject delegationSubject) throws IOException {
        connectorReadLock.lock();
        try {
            // Passes the subject to the connector as a JAAS subject; a failure to convert it is
            // rethrown as IOException to fit the declared signature.
            return connector.getMBeanServerConnection(delegationSubject.toJAASSubject());
        } catch(jeus.security.base.SecurityException e) {
            throw new IOException(e);
        } finally {
            connectorReadLock.unlock();
        }
    }

    @Override
    public void close() {
        connectorWriteLock.lock();
        try {
            // The field keeps pointing at the closed connector; only a subclass reconnect replaces
            // it.
            if(connector != null){
                connector.close();
            }
        } catch(IOException e) {
            // ignored
        } finally {
            connectorWriteLock.unlock();
        }
    }

    @Override
    public abstract void reconnect(String connectionId) throws IOException;
}
