/*
 * Serves the platform MBeanServer through a JMXMP connector server at this server's own address,
 * then reads it back two ways: by server name through the connection manager, and through a
 * management EJB instance that lists java.lang MBeans. The manager learns the address only from
 * the system property jeus.domain.<name>, so that property must be set before the first lookup.
 * The finally block closes the manager's connectors before it stops the connector server.
 */
import java.lang.management.ManagementFactory;
import java.util.Collections;
import java.util.Map;

import javax.management.MBeanServerConnection;
import javax.management.ObjectName;
import javax.management.remote.JMXConnectorServer;
import javax.management.remote.JMXConnectorServerFactory;
import javax.management.remote.JMXServiceURL;

import jeus.management.enterprise.agent.MBeanServerConnectionManager2;
import jeus.management.enterprise.agent.MEJBBean;
import jeus.util.server.JeusEnvironment;

/**
 * Does the host server's part: serves the platform MBeanServer over JMXMP on this server's address,
 * then reads it back through the connection manager and the management EJB.
 */
public class ManagementExample {
    public static void main(String[] args) throws Exception {
        String serverName = args.length > 0 ? args[0] : "server1";
        String address = JeusEnvironment.currentServerContext().getLocalServerHostInfo().composeServerAddress();
        // A value already given on the command line is kept; only a missing one is set to the
        // local address.
        if (System.getProperty("jeus.domain." + serverName) == null) {
            System.setProperty("jeus.domain." + serverName, address);
        }

        Map<String, Object> env = Collections.<String, Object>singletonMap(
                "jmx.remote.protocol.provider.pkgs", "jeus.management.remote.protocol");
        JMXConnectorServer server = JMXConnectorServerFactory.newJMXConnectorServer(
                new JMXServiceURL("service:jmx:jmxmp://" + address + "/JeusMBeanServer"), env,
                ManagementFactory.getPlatformMBeanServer());
        server.start();
        try {
            MBeanServerConnection connection =
                    MBeanServerConnectionManager2.getInstance().getMBeanServerConnection(serverName);
            System.out.println(serverName + " at " + address + ": " + connection.getMBeanCount()
                    + " MBeans, default domain " + connection.getDefaultDomain());

            MEJBBean mejb = new MEJBBean();
            mejb.ejbCreate();
            // The value wildcard has no trailing ,* so it matches only names whose one key is
            // type: java.lang:type=Memory is listed, while a name that also has a name key is not.
            for (Object name : mejb.queryNames(new ObjectName("java.lang:type=*"), null)) {
                System.out.println("  " + name);
            }
        } finally {
            MBeanServerConnectionManager2.getInstance().closeAll();
            server.stop();
        }
    }
}
