// Stand-in for the host server's context, read from the settings jeus.server.address,
// jeus.server.port and jeus.domain.<serverName> (host:port of each server of the domain).
package jeus.util.server;

import jeus.util.HostInfo;
import jeus.util.net.NetworkConstants;
import jeus.util.properties.JeusProperties;
import jeus.util.protocol.ssl.SSLConfig;

public class ServerContext {
    public String getLocalAddress() {
        return NetworkConstants.LOCAL_HOSTADDRESS;
    }

    public int getListenPort() {
        return JeusProperties.getIntSystemProperty("jeus.server.port", 9736);
    }

    public HostInfo getLocalServerHostInfo() {
        return new HostInfo(getLocalAddress(), getListenPort());
    }

    public HostInfo getServerHostInfo(String serverName) {
        String address = System.getProperty("jeus.domain." + serverName);
        if (address == null) {
            throw new IllegalArgumentException("No server is named " + serverName);
        }
        return HostInfo.fromServerAddressToHostInfo(address);
    }

    /** Returns the server's SSL configuration, or null when none is configured. */
    public SSLConfig getSSLConfig() {
        return null;
    }
}
