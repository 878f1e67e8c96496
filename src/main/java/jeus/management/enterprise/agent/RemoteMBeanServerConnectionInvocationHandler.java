package jeus.management.enterprise.agent;

import java.io.IOException;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import jeus.security.base.Subject;

/**
 * Hands each call of a {@link MBeanServerConnectionWrapper} proxy to the shared connector. When a
 * call fails with an IOException, the connector is reconnected once, for the connection id read
 * before the call, and the call is tried again.
 */
public class RemoteMBeanServerConnectionInvocationHandler implements InvocationHandler {
    private final JMXConnectorWrapper connectorWrapper;
    /**
     * The caller's subject. Calls are not made under it: the JMXMP connector server refuses every
     * delegation subject, so they go through the connector's own connection.
     */
    private final Subject subject;

    public RemoteMBeanServerConnectionInvocationHandler(JMXConnectorWrapper connectorWrapper, Subject subject) {
        this.connectorWrapper = connectorWrapper;
        this.subject = subject;
    }

    public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
        String connectionId = connectorWrapper.getConnectionId();
        try {
            return invoke(method, args);
        } catch (IOException e) {
            connectorWrapper.reconnect(connectionId);
            return invoke(method, args);
        }
    }

    private Object invoke(Method method, Object[] args) throws Throwable {
        try {
            return method.invoke(connectorWrapper.getMBeanServerConnection(), args);
        } catch (InvocationTargetException e) {
            throw e.getCause();
        }
    }
}
