// Stand-in for the host server's JMX remoting message catalogue: the messages this module uses.
package jeus.util.message;

import java.util.logging.Level;

public class JeusMessage_JMXRemote {
    public static final String _10 = "Connecting to {0} as {1}";
    public static final Level _10_LEVEL = Level.FINE;
    public static final String _13 = "Connection asked for {0} with environment {1} as {2} ({3})";
    public static final Level _13_LEVEL = Level.FINEST;
    public static final String _14 = "Reusing the cached connector {0}";
    public static final Level _14_LEVEL = Level.FINEST;
    public static final String _15 = "The connector for {0} was made by another thread: {1}";
    public static final Level _15_LEVEL = Level.FINEST;
    public static final String _16 = "{0} wraps the connector {1} with the connection id {2}";
    public static final Level _16_LEVEL = Level.FINE;
    public static final String _17 = "{0} reconnects the connection {1}";
    public static final Level _17_LEVEL = Level.FINE;
    public static final String _18 = "{0} does not reconnect: the connection {1} was already replaced by {2}";
    public static final Level _18_LEVEL = Level.FINE;
    public static final String _19 = "{0} reconnected with the connector {1} and the connection id {2}";
    public static final Level _19_LEVEL = Level.FINE;
    public static final String _28 = "The context class loader for connecting is {0}";
    public static final Level _28_LEVEL = Level.FINEST;
    public static final String _104 = "Opening the JMXMP connection";
    public static final Level _104_LEVEL = Level.FINE;
    public static final String _105 = "Reopening the JMXMP connection";
    public static final Level _105_LEVEL = Level.FINE;
    public static final String _106 = "Waiting for the JMXMP connection to connect";
    public static final Level _106_LEVEL = Level.FINE;
    public static final String _109 = "Writing a message on {0}";
    public static final Level _109_LEVEL = Level.FINEST;
    public static final String _110 = "Closing the JMXMP connection";
    public static final Level _110_LEVEL = Level.FINE;
    public static final String _111 = "Stopping the transport failed: {0}";
    public static final Level _111_LEVEL = Level.FINE;
    public static final String _114 = "Waiting for a transport to accept";
    public static final Level _114_LEVEL = Level.FINEST;
    public static final String _154 = "Cannot make a connection of an accepted transport: {0}";
    public static final Level _154_LEVEL = Level.WARNING;
    public static final String _155 = "Interrupted while waiting for a transport: {0}";
    public static final Level _155_LEVEL = Level.FINE;
    public static final String _206 = "Cannot connect to the MBeanServer of the server {0}: {1}";
    public static final String _217 = "The connection is closed.";
    public static final String _218 = "The connection is not connected.";
    public static final String _222 = "The connection failed.";
    public static final String _223 = "The transport of the connection failed.";
    public static final String _224 = "No message arrived after connecting.";
    public static final String _225 = "The connection has no socket: it runs over a message transport.";
    public static final String _226 = "The transport failed with no cause.";
}
