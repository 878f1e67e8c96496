/*
 * Gives tests loopback JMXMP connector servers built through the module's provider package.
 */
package jeus.management;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.Collections;
import java.util.Map;

import javax.management.MBeanServer;
import javax.management.remote.JMXConnectorServer;
import javax.management.remote.JMXConnectorServerFactory;
import javax.management.remote.JMXServiceURL;

/**
 * Starts JMXMP connector servers through the module's provider package on loopback ports.
 */
public final class JmxmpServers {
    /**
     * Names jeus.management.remote.protocol as the provider package, so the JMX factories load
     * ServerProvider or ClientProvider from its jmxmp subpackage; clients pass the same map.
     */
    public static final Map<String, Object> ENV =
            Collections.<String, Object>singletonMap("jmx.remote.protocol.provider.pkgs", "jeus.management.remote.protocol");

    public static int freePort() throws IOException {
        // Binding port 0 lets the system pick a free port, and the socket closes on return so that
        // a server can then bind it.
        try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            return socket.getLocalPort();
        }
    }

    public static JMXServiceURL url(int port) throws IOException {
        return new JMXServiceURL("service:jmx:jmxmp://127.0.0.1:" + port + "/JeusMBeanServer");
    }

    public static JMXConnectorServer start(int port, MBeanServer mbeanServer) throws IOException {
        JMXConnectorServer server = JMXConnectorServerFactory.newJMXConnectorServer(url(port), ENV, mbeanServer);
        server.start();
        return server;
    }
}
