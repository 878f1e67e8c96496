// Stand-in for the host server's message catalogues: formats a message pattern.
package jeus.util.message;

import java.text.MessageFormat;

public class JeusMessageBundles {
    public static String getMessage(String message, Object... args) {
        return MessageFormat.format(message, args);
    }
}
