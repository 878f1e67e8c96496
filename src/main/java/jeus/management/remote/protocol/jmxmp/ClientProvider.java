/*
 * Builds a JMXMP client connector. The caller's environment is copied into a new map, so the
 * caller's map is left unchanged and may be null. The map then gains a UnifiedTransportConnection
 * for the URL's host, port and path, and GenericConnector takes that message connection from the
 * map when it connects.
 */
package jeus.management.remote.protocol.jmxmp;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import javax.management.remote.JMXConnector;
import javax.management.remote.JMXConnectorProvider;
import javax.management.remote.JMXServiceURL;
import javax.management.remote.generic.GenericConnector;

import jeus.management.remote.jeusmp.UnifiedTransportConnection;

/**
 * JMXMP client provider: a GenericConnector over a {@link UnifiedTransportConnection}.
 * JMXConnectorFactory finds it through the provider package jeus.management.remote.protocol.
 */
public class ClientProvider implements JMXConnectorProvider {
    public JMXConnector newJMXConnector(JMXServiceURL url, Map<String, ?> environment) throws IOException {
        Map<String, Object> env = new HashMap<String, Object>();
        if (environment != null) {
            env.putAll(environment);
        }
        env.put(GenericConnector.MESSAGE_CONNECTION,
                new UnifiedTransportConnection(url.getHost(), url.getPort(), url.getURLPath(), 0, env));
        return new GenericConnector(env);
    }
}
