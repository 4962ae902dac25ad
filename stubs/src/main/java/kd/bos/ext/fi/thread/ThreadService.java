// Stand-in for the platform's kd.bos.ext.fi.thread.ThreadService: fire-and-forget tasks run on standin.Tasks' executor (see README).
package kd.bos.ext.fi.thread;

import standin.Tasks;

public final class ThreadService {
    private ThreadService() {
    }

    public static void execute(Runnable task, TaskType type) {
        Tasks.execute(task);
    }
}
