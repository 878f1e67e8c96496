// Stand-in for the host server's checked security exception.
package jeus.security.base;

public class SecurityException extends Exception {
    public SecurityException(Throwable cause) {
        super(cause);
    }
}
