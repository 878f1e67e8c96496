// Stand-in for the host server's thread pool factory.
package jeus.util.pool;

public class ManagedThreadPoolFactory {
    public static ManagedThreadPool createManagedThreadPool(String name, int max) {
        return new ManagedThreadPool(name, max);
    }
}
