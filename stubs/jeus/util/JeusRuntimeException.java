// Stand-in for the host server's unchecked exception.
package jeus.util;

public class JeusRuntimeException extends RuntimeException {
    public JeusRuntimeException(String message) {
        super(message);
    }

    public JeusRuntimeException(String message, Throwable cause) {
        super(message, cause);
    }
}
