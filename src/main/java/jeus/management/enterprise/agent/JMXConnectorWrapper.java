package jeus.management.enterprise.agent;

import java.io.IOException;

import javax.management.MBeanServerConnection;
import javax.management.remote.JMXConnector;

import jeus.security.base.Subject;

/**
 * One connector to a server, shared by every proxy on that server, that reconnect may replace.
 */
public interface JMXConnectorWrapper {
    String getConnectionId();

    JMXConnector getConnector();

    MBeanServerConnection getMBeanServerConnection() throws IOException;

    MBeanServerConnection getMBeanServerConnection(Subject delegationSubject) throws IOException;

    void close();

    /**
     * Replaces the connector, unless the given id is no longer the current connector's: then
     * another caller has already reconnected.
     */
    void reconnect(String connectionId) throws IOException;
}
