// Stand-in for the host server's transport listener.
package jeus.transport;

public interface MessageTransportListener {
    void onMessage(Transport transport, Object message) throws Exception;

    Object onRequest(Transport transport, Request request) throws Exception;

    void onException(Transport transport, Exception exception);
}
