// Stand-in for the host server's system property reader.
package jeus.util.properties;

public class JeusProperties {
    public static int getIntSystemProperty(String name, int defaultValue) {
        return Integer.getInteger(name, defaultValue);
    }
}
