// Stand-in for the host server's environment: this process is one server.
package jeus.util.server;

public class JeusEnvironment {
    private static final ServerContext serverContext = new ServerContext();

    public static ServerContext currentServerContext() {
        return serverContext;
    }
}
