package jeus.management;

/**
 * A management request failed; the message names what was asked for.
 */
public class JeusManagementException extends Exception {
    public JeusManagementException(String message, Throwable cause) {
        super(message, cause);
    }
}
