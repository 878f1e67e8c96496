package jeus.management.remote.protocol.jmxmp;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import javax.management.MBeanServer;
import javax.management.remote.JMXConnectorServer;
import javax.management.remote.JMXConnectorServerProvider;
import javax.management.remote.JMXServiceURL;
import javax.management.remote.generic.GenericConnectorServer;

import jeus.management.remote.jeusmp.UnifiedTransportConnectionServer;

/**
 * JMXMP server provider: a GenericConnectorServer over a {@link UnifiedTransportConnectionServer}
 * bound to the URL's host and port. JMXConnectorServerFactory finds it through the provider
 * package jeus.management.remote.protocol.
 */
public class ServerProvider implements JMXConnectorServerProvider {
    public JMXConnectorServer newJMXConnectorServer(JMXServiceURL url, Map<String, ?> environment,
            MBeanServer mbeanServer) throws IOException {
        Map<String, Object> env = new HashMap<String, Object>();
        if (environment != null) {
            env.putAll(environment);
        }
        env.put(GenericConnectorServer.MESSAGE_CONNECTION_SERVER, new UnifiedTransportConnectionServer(url));
        return new GenericConnectorServer(env, mbeanServer);
    }
}
