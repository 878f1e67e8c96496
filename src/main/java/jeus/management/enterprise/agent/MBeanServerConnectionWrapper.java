package jeus.management.enterprise.agent;

import javax.management.MBeanServerConnection;

/**
 * The connection the manager hands out: a proxy over a shared connector, or the local MBeanServer.
 */
public interface MBeanServerConnectionWrapper extends MBeanServerConnection {
}
