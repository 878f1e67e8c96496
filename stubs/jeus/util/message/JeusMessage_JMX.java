// Stand-in for the host server's JMX message catalogue: the messages this module uses.
package jeus.util.message;

public class JeusMessage_JMX {
    public static final String _202 = "The notification listener registry failed.";
    public static final String _203 = "Cannot create the management EJB: {0}";
}
