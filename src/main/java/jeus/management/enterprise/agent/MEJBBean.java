/*
 * A stateless management EJB that forwards each business method to a connection to the local
 * server, obtained through getConnection for the current caller. Methods declared with
 * RemoteException wrap any failure, tagging it with the bean and method name, and the others let
 * JMX exceptions pass through unchanged. ejbCreate fetches one local connection so that creation
 * fails when the server can't be reached. getListenerRegistry caches a registry per instance and
 * rebuilds it when the caller changes.
 */
package jeus.management.enterprise.agent;

import java.io.IOException;
import java.rmi.RemoteException;
import java.util.Set;

import javax.annotation.PostConstruct;
import javax.ejb.CreateException;
import javax.ejb.RemoteHome;
import javax.ejb.Stateless;
import javax.ejb.TransactionManagement;
import javax.ejb.TransactionManagementType;
import javax.management.Attribute;
import javax.management.AttributeList;
import javax.management.AttributeNotFoundException;
import javax.management.InstanceNotFoundException;
import javax.management.IntrospectionException;
import javax.management.InvalidAttributeValueException;
import javax.management.MBeanException;
import javax.management.MBeanInfo;
import javax.management.MBeanServerConnection;
import javax.management.ObjectName;
import javax.management.QueryExp;
import javax.management.ReflectionException;
import javax.management.j2ee.ListenerRegistration;
import javax.management.j2ee.ManagementHome;

import jeus.security.base.SecurityCommonService;
import jeus.security.base.Subject;
import jeus.util.HostInfo;
import jeus.util.message.JeusMessageBundles;
import jeus.util.message.JeusMessage_JMX;
import jeus.util.net.NetworkConstants;
import jeus.util.server.JeusEnvironment;

/**
 * A stateless management EJB. Every business method delegates to a connection to the local
 * server for the subject of its own caller, as a pooled instance serves many callers.
 */
@Stateless(name = "MEJB")
@RemoteHome(ManagementHome.class)
@TransactionManagement(TransactionManagementType.BEAN)
public class MEJBBean {
    private MBeanServerConnection mbsc = null;
    /**
     * Cached per pooled instance together with the subject it was built for.
     */
    private ListenerRegistry listenerRegistry;
    private Subject listenerRegistrySubject;
    @PostConstruct
    public void ejbCreate() throws CreateException {
        try{
            HostInfo currentServerAddress = JeusEnvironment.currentServerContext().getLocalServerHostInfo();
            // Creation fails when the local server can't be reached; the business methods then
            // get a connection for their own caller's subject.
            mbsc = MBeanServerConnectionManager2.getInstance().get(currentServerAddress);   
        }catch(IOException e){
            // Only the IOException's message text is carried into the CreateException.
            throw new CreateException(JeusMessageBundles.getMessage(JeusMessage_JMX._203, new Object[]{e.getMessage()}));
        }
    }

    public Set queryNames(ObjectName name, QueryExp query) throws RemoteException {
        try{
            return getConnection().queryNames(name, query);
        }catch(Exception ex){
            // The message is the bean's toString followed by "::queryNames".
            throw new RemoteException(this.toString() + "::queryNames", ex);
        }
    }

    public boolean isRegistered(ObjectName name) throws RemoteException {
        try{
            return getConnection().isRegistered(name);
        }catch(Exception ex){
            throw new RemoteException(this.toString() + "::isRegistered", ex);
        }
    }

    public Integer getMBeanCount() throws RemoteException {
        try{
            return getConnection().getMBeanCount();
        }catch(Exception ex){
            throw new RemoteException(this.toString() + "::getMBeanCount", ex);
        }
    }

    public MBeanInfo getMBeanInfo(ObjectName name)
            throws InstanceNotFoundException, IntrospectionException,
                    ReflectionException, IOException {
        // JMX exceptions pass through unwrapped; RemoteException is itself an IOException.
        return getConnection().getMBeanInfo(name);
    }

    public Object getAttribute(ObjectName name, String attribute)
            throws MBeanException, AttributeNotFoundException,
                    InstanceNotFoundException, ReflectionException, IOException {
        return getConnection().getAttribute(name, attribute);
    }

    public AttributeList getAttributes(ObjectName name, String[] attributes)
            throws InstanceNotFoundException, ReflectionException,
                    IOException {

        return getConnection().getAttributes(name, attributes);
    }

    public void setAttribute(ObjectName name, Attribute attribute)
            throws InstanceNotFoundException, AttributeNotFoundException,
                    InvalidAttributeValueException, MBeanException,
                    ReflectionException, IOException {

        getConnection().setAttribute(name, attribute);
    }

    public AttributeList setAttributes(ObjectName name, AttributeList
            attributes) throws InstanceNotFoundException,
                    ReflectionException, IOException {

        return getConnection().setAttributes(name, attributes);
    }


    public Object invoke(ObjectName name, String operationName,
            Object[] params, String[] signature)
                    throws InstanceNotFoundException, MBeanException,
                            ReflectionException, IOException {

        return getConnection().invoke(name, operationName, params, signature);
    }

    public String getDefaultDomain() throws RemoteException {
        try{
            return getConnection().getDefaultDomain();
        }catch(IOException e){
            throw new RemoteException(this.toString() + "::getDefaultDomain", e);
        }
    }

    /**
     * Built lazily, and again when the current subject is another caller's, with a connection for
     * that subject. The stored address is LOCAL_HOSTADDRESS, which readObject uses to reconnect
     * after deserialization.
     */
    public ListenerRegistration getListenerRegistry() throws RemoteException {
        Subject subject = SecurityCommonService.getCurrentSubject();
        // With callers A, then B, then B again: A builds a registry, B rebuilds it, and the second
        // B reuses it.
        if(listenerRegistry == null || !subject.equals(listenerRegistrySubject)) {
            HostInfo hostInfo = HostInfo.fromServerAddressToHostInfo(NetworkConstants.LOCAL_HOSTADDRESS);
            try{
                // The stored address serves only deserialization; the live connection comes from
                // getConnection.
                listenerRegistry = new ListenerRegistry(hostInfo, subject, getConnection());
            }catch(IOException e){
                throw new RemoteException(this.toString() + "::getListenerRegistry", e);
            }
            // Recorded only after construction succeeds, so a failure leaves the previous registry
            // and subject paired.
            listenerRegistrySubject = subject;
        }
        return listenerRegistry;
    }

    /** A connection to the local server for the current caller's subject. */
    private MBeanServerConnection getConnection() throws IOException {
        // With no environment, get resolves the current subject, so each call returns a new proxy
        // for this caller over the shared cached connector, or a local wrapper when one is
        // registered.
        return MBeanServerConnectionManager2.getInstance().get(JeusEnvironment.currentServerContext().getLocalServerHostInfo());
    }
}
