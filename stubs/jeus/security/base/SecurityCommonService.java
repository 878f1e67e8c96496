// Sign-in stand-in for the host server's security service: every caller is one anonymous subject.
package jeus.security.base;

public class SecurityCommonService {
    private static final Subject anonymous = new Subject("anonymous");

    public static Subject getCurrentSubject() {
        return anonymous;
    }
}
