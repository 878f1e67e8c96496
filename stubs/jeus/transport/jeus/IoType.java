// Stand-in for the host server's transport I/O types.
package jeus.transport.jeus;

public enum IoType {
    NON_BLOCKING
}
