/*
 * A ListenerRegistration that forwards listener registration to a JMX connection and can be
 * serialized. The connection itself is transient. On write, the object stores its host string and
 * subject, and appends the subject's own byte form. On read, it builds a HostInfo from the host
 * string and connects through the manager singleton with the stored subject.
 */
package jeus.management.enterprise.agent;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.rmi.RemoteException;

import javax.management.MBeanServerConnection;
import javax.management.NotificationFilter;
import javax.management.NotificationListener;
import javax.management.ObjectName;
import javax.management.j2ee.ListenerRegistration;

import jeus.security.base.Subject;
import jeus.util.HostInfo;
import jeus.util.JeusRuntimeException;
import jeus.util.message.JeusMessageBundles;
import jeus.util.message.JeusMessage_JMX;
import jeus.util.net.NetworkConstants;

/**
 * This class is used to express that NotificationListener is received from the remote MBeanServer.
 * Listener itself cannot be delivered between VM;
 */
public class ListenerRegistry implements ListenerRegistration {
	static final long serialVersionUID = 7688062531725716797L;
	/**
	 * Kept as a string, which readObject parses back into a HostInfo.
	 */
	private String hostAndPort;
	private Subject subject;
	/**
	 * Not serialized; readObject rebuilds it.
	 */
	private transient MBeanServerConnection mbsc;
	private transient MEJBUtility utility;

	public ListenerRegistry(HostInfo hostInfo, Subject subject, MBeanServerConnection mbsc) {
		this.hostAndPort = hostInfo.toString();
		this.subject = subject;
		this.mbsc = mbsc;
	}

	public void addNotificationListener(ObjectName name, NotificationListener listener, 
            NotificationFilter filter, Object handback) throws RemoteException {
		try {
			mbsc.addNotificationListener(name, listener, filter, handback);
		} catch (Exception e) {
			// Any failure becomes the RemoteException that the ListenerRegistration signature
			// requires.
			throw new RemoteException(JeusMessageBundles.getMessage(JeusMessage_JMX._202), e);
		}
	}

	public void removeNotificationListener(ObjectName name, NotificationListener listener) throws RemoteException {
		try{
			mbsc.removeNotificationListener(name, listener);
		} catch(Exception e) {
			throw new RemoteException(JeusMessageBundles.getMessage(JeusMessage_JMX._202), e);
		}
	}
	
	private void writeObject(java.io.ObjectOutputStream ostream) throws IOException {
    	ostream.defaultWriteObject();
    	try {
	    	// After the default fields, writes the subject's serialized form as a length followed
	    	// by the bytes.
	    	byte[] serializedSubject = subject.serialize();
		    	
			ostream.writeInt(serializedSubject.length);
			ostream.write(serializedSubject);
	
    	} catch(jeus.security.base.SecurityException e) {
    		// Wrapped because writeObject may throw only IOException.
    		throw new IOException(e);
    	}
    }
	private void readObject(java.io.ObjectInputStream istream) throws IOException, ClassNotFoundException {
		istream.defaultReadObject();
		try {
			if (hostAndPort == null) {
				// A stream without a host string falls back to the loopback address.
				hostAndPort = NetworkConstants.LOCAL_LOOPBACK_ADDRESS;
			}
			HostInfo hostInfo = HostInfo.fromServerAddressToHostInfo(hostAndPort);
			// If this resolves to the registered local host, the manager returns an in-process
			// connection.
			mbsc = MBeanServerConnectionManager2.getInstance().get(hostInfo, subject);

		} catch (Exception e) {
			// Any failure surfaces as an unchecked JeusRuntimeException.
			throw new JeusRuntimeException(JeusMessageBundles.getMessage(JeusMessage_JMX._202), e);
		}
	}
}
