// Stand-in for the host server's SSL configuration: none is configured here.
package jeus.util.protocol.ssl;

public class SSLConfig implements Cloneable {
    private boolean useClientMode;

    /** Returns the configuration for client connections, or null when none is configured. */
    public static SSLConfig getSSLConfigForClient() {
        return null;
    }

    public void setUseClientMode(boolean useClientMode) {
        this.useClientMode = useClientMode;
    }

    @Override
    public Object clone() {
        try {
            return super.clone();
        } catch (CloneNotSupportedException e) {
            throw new AssertionError(e);
        }
    }
}
