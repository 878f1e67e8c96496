// Stand-in for the host server's unit of pooled work.
package jeus.util.pool;

public interface Work extends Runnable {
    String getName();

    /** Called once the work has run. */
    void release();
}
