package jeus.management.remote.generic;

import javax.management.remote.message.Message;

/**
 * Takes the messages a connection receives, and its failure, instead of a reading thread.
 */
public interface MessageReader {
    void readMessage(Message message);

    void connectionException(Exception exception);
}
