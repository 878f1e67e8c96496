/*
 * A connector wrapper that can replace its connector by connecting again to the stored URL with
 * the stored subject. reconnect is keyed on a connection id: when several threads see the same
 * connection fail, only the first one to get the write lock connects again, and the rest see a
 * newer id and return.
 */
package jeus.management.enterprise.agent;

import java.io.IOException;
import java.util.Hashtable;

import javax.management.remote.JMXConnector;
import javax.management.remote.JMXConnectorFactory;
import javax.management.remote.JMXServiceURL;

import jeus.security.base.Subject;
import jeus.util.message.JeusMessage_JMXRemote;
import jeus.util.protocol.ssl.SSLConfig;

public class JMXConnectorWrapperImpl extends AbstractJMXConnectorWrapper {
    /**
     * Taken from the first connect and reused unchanged by every reconnect.
     */
    private final JMXServiceURL url;
    private final Subject subject;

    public JMXConnectorWrapperImpl(JMXConnector connector, JMXServiceURL url,
            Subject subject) throws IOException {
		super(connector);
        this.subject = subject;
        this.url = url;
    }

    @Override
    public void reconnect(String connectionId) throws IOException {
        if(logger.isLoggable(JeusMessage_JMXRemote._17_LEVEL)) {
            logger.log(JeusMessage_JMXRemote._17_LEVEL, JeusMessage_JMXRemote._17, this, connectionId);
        }

        connectorWriteLock.lock();
        try {
            //Check duplicated connection
            if (!connectionId.equals(this.connectionId)) {
                if(logger.isLoggable(JeusMessage_JMXRemote._18_LEVEL)) {
                    logger.log(JeusMessage_JMXRemote._18_LEVEL, JeusMessage_JMXRemote._18,
                            new Object[]{this, connectionId, this.connectionId});
                }
                return;
            }

            // Reentrant: close takes the write lock this thread already holds.
            close();

            Hashtable<String, Object> env = new Hashtable<String, Object>();
            env.put("jeus.subject",subject);
            env.put("jmx.remote.protocol.provider.pkgs", "jeus.management.remote.protocol");
            // Client SSL settings are added only when a client configuration exists.
            SSLConfig sslConfig = SSLConfig.getSSLConfigForClient();
            if(sslConfig != null) {
                env.put("jeus.jmx.sslConfig", sslConfig);
            }

            // If this throws, the closed connector and the old id remain, so a later call with the
            // same id retries.
            connector = JMXConnectorFactory.connect(url, env);

            this.connectionId = connector.getConnectionId();

            if(logger.isLoggable(JeusMessage_JMXRemote._19_LEVEL)) {
                logger.log(JeusMessage_JMXRemote._19_LEVEL, JeusMessage_JMXRemote._19,
                        new Object[]{this, connector, this.connectionId});
            }

        } finally {
            connectorWriteLock.unlock();
        }
    }
}
