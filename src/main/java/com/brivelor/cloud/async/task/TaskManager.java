package com.brivelor.cloud.async.task;

import android.os.Handler;
import android.os.Looper;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.FutureTask;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.IntConsumer;

/**
 * Runs every asynchronous call of the library: the work of a task runs on a shared background
 * executor, and its result and progress reach its callback on the main thread, with the id that
 * starting it returned. A cancelled task calls back nothing.
 */
public final class TaskManager {

    /**
     * A thread is made for each task running at once and reused afterwards. The threads are
     * daemons, so unfinished work does not keep the JVM running.
     */
    private static final ExecutorService EXECUTOR = Executors.newCachedThreadPool(runnable -> {
        Thread thread = new Thread(runnable, "brivelor-task");
        thread.setDaemon(true);
        return thread;
    });

    /**
     * The first id is 1, because incrementAndGet runs before use. After Integer.MAX_VALUE the ids
     * wrap to negative values.
     */
    private static final AtomicInteger LAST_ID = new AtomicInteger();

    /** Tasks started and neither delivered nor cancelled yet, by id. */
    private static final Map<Integer, Future<?>> PENDING = new ConcurrentHashMap<>();

    private TaskManager() {
    }

    /**
     * A task of one kind: its background work, and how its result reaches its callback.
     *
     * @param <R> the result of the work
     * @param <C> the callback
     */
    public abstract static class Task<R, C> {

        /** Picks the callback method. */
        protected final int type;
        protected final C callback;
        /**
         * This is written by start on the caller's thread and read by progress on the worker
         * thread.
         */
        private volatile int id;

        protected Task(int type, C callback) {
            this.type = type;
            this.callback = callback;
        }

        /** The work; it runs on a background thread. */
        public abstract R executeTask();

        /** Hands the result to the callback, which is not null; called on the main thread. */
        protected abstract void deliver(int id, R result);
    }

    /**
     * Starts the task's work in the background.
     *
     * @return the id its callback receives, for {@link #cancel(int)}
     */
    public static <R> int start(final Task<R, ?> task) {
        final int id = LAST_ID.incrementAndGet();
        // The id is set before the task is queued, so progress reported from executeTask already
        // carries it.
        task.id = id;
        // If executeTask throws, the FutureTask keeps the exception. Nothing is posted, and the id
        // stays pending until it is cancelled.
        FutureTask<Void> future = new FutureTask<>(() -> {
            final R result = task.executeTask();
            post(id, true, taskId -> {
                // Without a callback the work still runs and the final post still removes the id;
                // only the delivery is skipped.
                if (task.callback != null) {
                    task.deliver(taskId, result);
                }
            });
        }, null);
        // Registered before it is queued, so the delivery always finds it.
        PENDING.put(id, future);
        EXECUTOR.execute(future);
        return id;
    }

    /**
     * Cancels a task that has not been delivered yet: its callback is not called from now on.
     *
     * @return true if the task was pending and is now cancelled
     */
    public static boolean cancel(int id) {
        // Removing the id is what stops delivery, because post checks PENDING before it calls
        // back.
        Future<?> future = PENDING.remove(id);
        if (future == null) {
            return false;
        }
        // Work not started yet never starts; work already running finishes, unreported. It is not
        // interrupted, which could leave a transfer half done.
        future.cancel(false);
        return true;
    }

    /** Runs action with the task's id on the main thread, unless the task is over by then. */
    static void progress(Task<?, ?> task, IntConsumer action) {
        // Passing false keeps the task pending, so later progress and the result still get
        // through.
        post(task.id, false, action);
    }

    private static void post(final int id, final boolean last, final IntConsumer action) {
        // Every message goes to the main looper, whatever thread posts it.
        new Handler(Looper.getMainLooper()).post(() -> {
            // The last message removes the task, so a cancel that comes later finds nothing.
            boolean live = last ? PENDING.remove(id) != null : PENDING.containsKey(id);
            if (live) {
                action.accept(id);
            }
        });
    }
}
