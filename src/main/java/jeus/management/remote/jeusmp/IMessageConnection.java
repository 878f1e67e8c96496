package jeus.management.remote.jeusmp;

import javax.management.remote.generic.MessageConnection;

import jeus.management.remote.generic.MessageReader;

/**
 * A MessageConnection that can push what it receives to a {@link MessageReader}.
 */
public interface IMessageConnection extends MessageConnection {
    void setMessageReader(MessageReader messageReader);
}
