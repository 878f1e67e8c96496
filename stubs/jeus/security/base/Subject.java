// Stand-in for the host server's subject: a principal name.
package jeus.security.base;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.Collections;

import javax.management.remote.JMXPrincipal;

public class Subject implements Serializable {
    private static final long serialVersionUID = 1L;
    private final String principalName;

    public Subject(String principalName) {
        this.principalName = principalName;
    }

    public Subject getRealSubject() {
        return this;
    }

    public javax.security.auth.Subject toJAASSubject() throws SecurityException {
        return new javax.security.auth.Subject(false, Collections.singleton(new JMXPrincipal(principalName)),
                Collections.emptySet(), Collections.emptySet());
    }

    public byte[] serialize() throws SecurityException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
            out.writeObject(this);
        } catch (IOException e) {
            throw new SecurityException(e);
        }
        return bytes.toByteArray();
    }

    @Override
    public String toString() {
        return principalName;
    }
}
