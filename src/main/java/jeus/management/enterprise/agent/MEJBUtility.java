package jeus.management.enterprise.agent;

/**
 * Helper of the management EJB; it holds nothing yet.
 */
public class MEJBUtility {
}
