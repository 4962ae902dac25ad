// Stand-in for the platform's kd.bos.threads.ThreadPools: every pool runs its tasks through standin.Tasks (see README).
package kd.bos.threads;

public final class ThreadPools {
    private ThreadPools() {
    }

    public static ThreadPool newCachedThreadPool(String name, int coreSize, int maxSize, String appName) {
        return new ThreadPool();
    }
}
