// Stand-in for the host server's transport request; the stand-in transport sends none.
package jeus.transport;

public class Request {
}
