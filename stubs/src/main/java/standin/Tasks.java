// Stand-in part: the executor of the platform's thread pools (ThreadPool, ThreadService); the runner calls awaitAll after each action so that submitted tasks finish first (see README).
package standin;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

public final class Tasks {
    private static final ExecutorService EXECUTOR = Executors.newCachedThreadPool(r -> {
        Thread t = new Thread(r, "standin-task");
        t.setDaemon(true);
        return t;
    });
    private static final List<Future<?>> PENDING = new ArrayList<>();

    private Tasks() {
    }

    public static <T> Future<T> submit(Callable<T> task) {
        Future<T> f = EXECUTOR.submit(task);
        synchronized (PENDING) {
            PENDING.add(f);
        }
        return f;
    }

    /** Runs a task whose failure nobody reads: it is logged to System.err. */
    public static void execute(Runnable task) {
        submit(() -> {
            try {
                task.run();
            } catch (RuntimeException | Error e) {
                System.err.println("[task failed] " + e);
                e.printStackTrace();
                throw e;
            }
            return null;
        });
    }

    /** Waits until every submitted task (also those submitted meanwhile) has finished. */
    public static void awaitAll() {
        while (true) {
            Future<?> f;
            synchronized (PENDING) {
                if (PENDING.isEmpty()) {
                    return;
                }
                f = PENDING.remove(0);
            }
            try {
                f.get();
            } catch (ExecutionException e) {
                // the task's owner reads its failure through its Future, or it was logged
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return;
            }
        }
    }
}
