package com.example.changevoice.util2;

import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

public final class ThreadPool {
    private static int coreSize, maxSize, keepAliveSeconds;
    private static BlockingQueue workQueue;
    private static ThreadFactory threadFactory;
    private static ThreadPoolExecutor executor;

    static {
        coreSize = 5;
        maxSize = 100;
        // This value is passed as seconds below, so idle non-core threads live 10,000 s, about 2.8
        // hours.
        keepAliveSeconds = 10000;
        // Five core threads take tasks first, and the queue of 10 comes next. Extra threads up to
        // 100 start only when the queue is full. A task arriving with 100 running and 10 queued is
        // rejected with RejectedExecutionException.
        ThreadPool.workQueue = new ArrayBlockingQueue(10);
        ThreadPool.threadFactory = new ThreadFactory() {
            private final AtomicInteger counter = new AtomicInteger();

            @Override
            public Thread newThread(final Runnable runnable) {
                return new Thread(runnable, "myThreadPool thread:" + this.counter.getAndIncrement());
            }
        };
        ThreadPool.executor = new ThreadPoolExecutor(ThreadPool.coreSize, ThreadPool.maxSize, ThreadPool.keepAliveSeconds, TimeUnit.SECONDS, ThreadPool.workQueue, ThreadPool.threadFactory);
    }

    public static void execute(final Runnable runnable) {
        executor.execute(runnable);
    }

}
