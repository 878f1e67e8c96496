// Stand-in for the host server's transport exception.
package jeus.transport;

public class TransportException extends Exception {
    public TransportException(Throwable cause) {
        super(cause);
    }
}
