/*
 * A singleton manager that finds connections by server name and adds the server's SSL
 * configuration to the environment. Once putLocalMBeanServer has registered an in-process
 * MBeanServer, requests whose HostInfo equals the local host get a direct wrapper around it
 * instead of a remote connector. Every other request goes through the inherited cached remote
 * path.
 */
package jeus.management.enterprise.agent;

import java.io.IOException;
import java.util.Hashtable;

import javax.management.MBeanServer;
import javax.management.MBeanServerConnection;

import jeus.management.JeusManagementException;
import jeus.security.base.SecurityCommonService;
import jeus.security.base.Subject;
import jeus.util.HostInfo;
import jeus.util.message.JeusMessageBundles;
import jeus.util.message.JeusMessage_JMXRemote;
import jeus.util.protocol.ssl.SSLConfig;
import jeus.util.server.JeusEnvironment;
import jeus.util.server.ServerContext;

public final class MBeanServerConnectionManager2 extends AbstractMBeanServerConnectionManager {
    /**
     * Created eagerly when the class loads; the constructor is private.
     */
    private final static MBeanServerConnectionManager2 managerInstance = new MBeanServerConnectionManager2();
    /**
     * Set only by putLocalMBeanServer; until then, every get goes to the remote path.
     */
    private MBeanServer mBeanServer;
    private HostInfo localHostInfo;

    public static MBeanServerConnectionManager2 getInstance() {
        return managerInstance;
    }
    
    private MBeanServerConnectionManager2() {
    }

    public MBeanServerConnection getMBeanServerConnection(String serverName) throws JeusManagementException {
        return getMBeanServerConnection(serverName, null);
    }
    
    public MBeanServerConnection getMBeanServerConnection(String serverName, Hashtable<String, Object> env) throws JeusManagementException {
        try {
            HostInfo hostInfo = JeusEnvironment.currentServerContext().getServerHostInfo(serverName);

            SSLConfig sslConfig = JeusEnvironment.currentServerContext().getSSLConfig();
            if(sslConfig != null) {
                // A caller's Hashtable is modified in place when one is given.
                if(env == null) {
                    env = new Hashtable<String, Object>();
                }
                env.put("jeus.jmx.sslConfig", sslConfig);
            }

            return get(hostInfo, env);
        } catch (Throwable t) {
            // Any Throwable, Errors included, is wrapped with the server name and its message.
            throw new JeusManagementException(
                JeusMessageBundles.getMessage(JeusMessage_JMXRemote._206, new Object[]{serverName, t.getMessage()}), t);
        }
    }

    public MBeanServerConnection getLocalMBeanServer() {
        ServerContext serverContext = JeusEnvironment.currentServerContext();
        try {
            // The one-argument get dispatches to the override below, so a registered local
            // MBeanServer is used; an IOException yields null.
            return get(new HostInfo(serverContext.getLocalAddress(), serverContext.getListenPort()));
        } catch (IOException e) {
            return null;
        }
    }

    public void putLocalMBeanServer(MBeanServer mBeanServer) {
        ServerContext serverContext = JeusEnvironment.currentServerContext();
        // The local address and port are captured when this is called, and only that exact
        // HostInfo is treated as local.
        this.localHostInfo = new HostInfo(serverContext.getLocalAddress(), serverContext.getListenPort());
        this.mBeanServer = mBeanServer;
    }

    @Override
    public MBeanServerConnection get(HostInfo hostInfo, Hashtable<String, Object> environment) throws IOException {
        // Only HostInfo equality decides; any other address for the same server takes the remote
        // path.
        if(mBeanServer != null && localHostInfo != null && localHostInfo.equals(hostInfo)) {
            Subject loginInfo = (environment == null)? null : (Subject) environment.get("jeus.subject");
            if(loginInfo == null) {
                loginInfo = SecurityCommonService.getCurrentSubject();
            }

            // A new wrapper is built on every call and is not cached; it is bound to the resolved
            // subject.
            return new LocalMBeanServerConnectionWrapper(mBeanServer, loginInfo);
        }
        return super.get(hostInfo, environment);
    }
}
