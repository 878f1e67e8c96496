/*
 * Serves the connection manager's local shortcut: every MBeanServerConnection method hands the
 * same arguments to the MBeanServer given at construction, and its result or exception comes back
 * unchanged. Nothing crosses a transport, so no method declares IOException. That is narrower than
 * the interface allows, and code that holds this type directly need not catch it.
 */
package jeus.management.enterprise.agent;

import java.util.Set;

import javax.management.Attribute;
import javax.management.AttributeList;
import javax.management.AttributeNotFoundException;
import javax.management.InstanceAlreadyExistsException;
import javax.management.InstanceNotFoundException;
import javax.management.IntrospectionException;
import javax.management.InvalidAttributeValueException;
import javax.management.ListenerNotFoundException;
import javax.management.MBeanException;
import javax.management.MBeanInfo;
import javax.management.MBeanRegistrationException;
import javax.management.MBeanServer;
import javax.management.NotCompliantMBeanException;
import javax.management.NotificationFilter;
import javax.management.NotificationListener;
import javax.management.ObjectInstance;
import javax.management.ObjectName;
import javax.management.QueryExp;
import javax.management.ReflectionException;

import jeus.security.base.Subject;

/**
 * The connection to the local server: each call goes straight to the in-process MBeanServer.
 */
public class LocalMBeanServerConnectionWrapper implements MBeanServerConnectionWrapper {
    /**
     * The target of every call; it must not be null, since no method checks it before delegating.
     */
    private final MBeanServer mBeanServer;
    private final Subject subject;

    public LocalMBeanServerConnectionWrapper(MBeanServer mBeanServer, Subject subject) {
        this.mBeanServer = mBeanServer;
        this.subject = subject;
    }

    /**
     * Loads the class through the MBeanServer's default loader repository; the name may be null
     * only if the MBean supplies its own name in preRegister.
     */
    public ObjectInstance createMBean(String className, ObjectName name) throws ReflectionException,
            InstanceAlreadyExistsException, MBeanRegistrationException, MBeanException, NotCompliantMBeanException {
        return mBeanServer.createMBean(className, name);
    }

    /**
     * A null loaderName means the class loader that loaded the MBeanServer; an unknown loader
     * MBean gives InstanceNotFoundException.
     */
    public ObjectInstance createMBean(String className, ObjectName name, ObjectName loaderName)
            throws ReflectionException, InstanceAlreadyExistsException, MBeanRegistrationException, MBeanException,
            NotCompliantMBeanException, InstanceNotFoundException {
        return mBeanServer.createMBean(className, name, loaderName);
    }

    /**
     * params and signature choose the constructor; the two arrays must line up position by
     * position, with signature holding class names.
     */
    public ObjectInstance createMBean(String className, ObjectName name, Object[] params, String[] signature)
            throws ReflectionException, InstanceAlreadyExistsException, MBeanRegistrationException, MBeanException,
            NotCompliantMBeanException {
        return mBeanServer.createMBean(className, name, params, signature);
    }

    public ObjectInstance createMBean(String className, ObjectName name, ObjectName loaderName, Object[] params,
            String[] signature) throws ReflectionException, InstanceAlreadyExistsException,
            MBeanRegistrationException, MBeanException, NotCompliantMBeanException, InstanceNotFoundException {
        return mBeanServer.createMBean(className, name, loaderName, params, signature);
    }

    public void unregisterMBean(ObjectName name) throws InstanceNotFoundException, MBeanRegistrationException {
        mBeanServer.unregisterMBean(name);
    }

    public ObjectInstance getObjectInstance(ObjectName name) throws InstanceNotFoundException {
        return mBeanServer.getObjectInstance(name);
    }

    /**
     * A null name or a pattern such as test:* widens the match, and a null query adds no filter;
     * when nothing matches the set is empty, not null.
     */
    public Set<ObjectInstance> queryMBeans(ObjectName name, QueryExp query) {
        return mBeanServer.queryMBeans(name, query);
    }

    public Set<ObjectName> queryNames(ObjectName name, QueryExp query) {
        return mBeanServer.queryNames(name, query);
    }

    public boolean isRegistered(ObjectName name) {
        return mBeanServer.isRegistered(name);
    }

    public Integer getMBeanCount() {
        return mBeanServer.getMBeanCount();
    }

    public Object getAttribute(ObjectName name, String attribute) throws MBeanException,
            AttributeNotFoundException, InstanceNotFoundException, ReflectionException {
        return mBeanServer.getAttribute(name, attribute);
    }

    /**
     * Attributes that cannot be read are left out of the returned list rather than raising an
     * exception, so the list can be shorter than the array.
     */
    public AttributeList getAttributes(ObjectName name, String[] attributes)
            throws InstanceNotFoundException, ReflectionException {
        return mBeanServer.getAttributes(name, attributes);
    }

    public void setAttribute(ObjectName name, Attribute attribute) throws InstanceNotFoundException,
            AttributeNotFoundException, InvalidAttributeValueException, MBeanException, ReflectionException {
        mBeanServer.setAttribute(name, attribute);
    }

    /**
     * Likewise returns only the attributes that were actually set.
     */
    public AttributeList setAttributes(ObjectName name, AttributeList attributes)
            throws InstanceNotFoundException, ReflectionException {
        return mBeanServer.setAttributes(name, attributes);
    }

    /**
     * params and signature may be null for an operation without arguments.
     */
    public Object invoke(ObjectName name, String operationName, Object[] params, String[] signature)
            throws InstanceNotFoundException, MBeanException, ReflectionException {
        return mBeanServer.invoke(name, operationName, params, signature);
    }

    public String getDefaultDomain() {
        return mBeanServer.getDefaultDomain();
    }

    public String[] getDomains() {
        return mBeanServer.getDomains();
    }

    /**
     * The listener object is called in-process by the broadcaster, with the given filter and
     * handback.
     */
    public void addNotificationListener(ObjectName name, NotificationListener listener, NotificationFilter filter,
            Object handback) throws InstanceNotFoundException {
        mBeanServer.addNotificationListener(name, listener, filter, handback);
    }

    /**
     * Here the listener is itself an MBean, named rather than passed.
     */
    public void addNotificationListener(ObjectName name, ObjectName listener, NotificationFilter filter,
            Object handback) throws InstanceNotFoundException {
        mBeanServer.addNotificationListener(name, listener, filter, handback);
    }

    /**
     * Removes every registration of that listener MBean, whatever filter and handback were used.
     */
    public void removeNotificationListener(ObjectName name, ObjectName listener)
            throws InstanceNotFoundException, ListenerNotFoundException {
        mBeanServer.removeNotificationListener(name, listener);
    }

    /**
     * Removes only the registration whose filter and handback match exactly.
     */
    public void removeNotificationListener(ObjectName name, ObjectName listener, NotificationFilter filter,
            Object handback) throws InstanceNotFoundException, ListenerNotFoundException {
        mBeanServer.removeNotificationListener(name, listener, filter, handback);
    }

    /**
     * Removes every registration of this listener object.
     */
    public void removeNotificationListener(ObjectName name, NotificationListener listener)
            throws InstanceNotFoundException, ListenerNotFoundException {
        mBeanServer.removeNotificationListener(name, listener);
    }

    public void removeNotificationListener(ObjectName name, NotificationListener listener,
            NotificationFilter filter, Object handback) throws InstanceNotFoundException, ListenerNotFoundException {
        mBeanServer.removeNotificationListener(name, listener, filter, handback);
    }

    /**
     * Fails with IntrospectionException when the MBean's metadata cannot be built.
     */
    public MBeanInfo getMBeanInfo(ObjectName name)
            throws InstanceNotFoundException, IntrospectionException, ReflectionException {
        return mBeanServer.getMBeanInfo(name);
    }

    public boolean isInstanceOf(ObjectName name, String className) throws InstanceNotFoundException {
        return mBeanServer.isInstanceOf(name, className);
    }
}
