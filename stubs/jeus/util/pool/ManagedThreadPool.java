// Stand-in for the host server's managed thread pool: daemon threads, at most max at once.
package jeus.util.pool;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class ManagedThreadPool {
    private final ThreadPoolExecutor executor;

    ManagedThreadPool(final String name, int max) {
        executor = new ThreadPoolExecutor(max, max, 60, TimeUnit.SECONDS, new LinkedBlockingQueue<Runnable>(), runnable -> {
            Thread thread = new Thread(runnable, name);
            thread.setDaemon(true);
            return thread;
        });
        executor.allowCoreThreadTimeOut(true);
    }

    public void schedule(Work work) {
        executor.execute(() -> {
            try {
                work.run();
            } finally {
                work.release();
            }
        });
    }
}
