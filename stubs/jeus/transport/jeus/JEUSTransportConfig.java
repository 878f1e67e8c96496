// Stand-in for the host server's transport configuration. The stand-in transport uses the name,
// host, port and connect timeout; it has no ping, read timeout, SSL, virtual ids, selector groups
// or content class loader, so those settings are taken and not used.
package jeus.transport.jeus;

import jeus.util.protocol.ssl.SSLConfig;

public class JEUSTransportConfig {
    private String name;
    private String host;
    private int port;
    private int connectTimeout;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    /** For an accepted transport, the peer's address. */
    public String getHost() {
        return host;
    }

    public void setHost(String host) {
        this.host = host;
    }

    /** For an accepted transport, the peer's port. */
    public int getPort() {
        return port;
    }

    public void setPort(int port) {
        this.port = port;
    }

    public int getConnectTimeout() {
        return connectTimeout;
    }

    public void setConnectTimeout(int connectTimeout) {
        this.connectTimeout = connectTimeout;
    }

    public void setIoType(IoType ioType) {}
    public void setEnablePing(boolean enablePing) {}
    public void setPingPeriod(int pingPeriod) {}
    public void setPingTimeout(int pingTimeout) {}
    public void setReadTimeout(int readTimeout) {}
    public void setVirtualID(String virtualID) {}
    public void setSSLConfig(SSLConfig sslConfig) {}
    public void setContentHandlerClassLoader(ClassLoader classLoader) {}
    public void setSelectorGroupName(String selectorGroupName) {}
}
