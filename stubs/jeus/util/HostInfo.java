// Stand-in for the host server's HostInfo: a server address as host and port.
package jeus.util;

import jeus.util.server.JeusEnvironment;

public class HostInfo {
    private final String host;
    private final int port;

    public HostInfo(String host, int port) {
        this.host = host;
        this.port = port;
    }

    /**
     * Parses "host:port"; an address written without a port takes this server's listen port.
     */
    public static HostInfo fromServerAddressToHostInfo(String serverAddress) {
        int colon = serverAddress.lastIndexOf(':');
        if (colon < 0) {
            return new HostInfo(serverAddress, JeusEnvironment.currentServerContext().getListenPort());
        }
        return new HostInfo(serverAddress.substring(0, colon), Integer.parseInt(serverAddress.substring(colon + 1)));
    }

    public String composeServerAddress() {
        return host + ":" + port;
    }

    @Override
    public boolean equals(Object obj) {
        return obj instanceof HostInfo && ((HostInfo) obj).host.equals(host) && ((HostInfo) obj).port == port;
    }

    @Override
    public int hashCode() {
        return host.hashCode() * 31 + port;
    }

    @Override
    public String toString() {
        return composeServerAddress();
    }
}
