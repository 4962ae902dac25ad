// Stand-in for the platform's kd.bos.threads.ThreadPool: a pool whose tasks run on standin.Tasks' executor (see README).
package kd.bos.threads;

import java.util.concurrent.Callable;
import java.util.concurrent.Future;

import standin.Tasks;

public class ThreadPool {
    ThreadPool() {
    }

    public <T> Future<T> submit(Callable<T> task) {
        return Tasks.submit(task);
    }

    public void execute(Runnable task) {
        Tasks.execute(task);
    }
}
