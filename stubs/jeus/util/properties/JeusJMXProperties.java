// Stand-in for the host server's JMX settings: the transport's ping period and timeout (ms).
package jeus.util.properties;

public class JeusJMXProperties {
    public static final int JMXMP_PING_PERIOD = 30000;
    public static final int JMXMP_PING_TIMEOUT = 10000;
}
