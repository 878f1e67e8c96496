// Stand-in for the host server's network constants.
package jeus.util.net;

public class NetworkConstants {
    public static final String LOCAL_LOOPBACK_ADDRESS = "127.0.0.1";
    /** This server's address: the setting jeus.server.address. */
    public static final String LOCAL_HOSTADDRESS = System.getProperty("jeus.server.address", LOCAL_LOOPBACK_ADDRESS);
}
