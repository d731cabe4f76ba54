/*
 * A process-wide singleton that runs tasks one by one on a daemon thread. submit schedules each
 * task with an optional delay. Before the task body runs, the stored control rules are reloaded
 * from ProviderStore into controlMap, which other threads read. Exceptions from the load or the
 * task are logged and do not stop later tasks.
 */
package com.galtenor.staticslio;

import android.content.Context;

import com.galtenor.staticslio.bean.AdvCtrlBean;
import com.galtenor.staticslio.storage.ProviderStore;
import com.galtenor.staticslio.util.AdvLog;

import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

/**
 * Runs the library's tasks one at a time on its own thread. Before each task the control rules are
 * read again, so rules stored after a task was submitted still count for it.
 */
public final class DataManager {
    private static DataManager instance;
    private final ProviderStore providerStore;
    /**
     * The single daemon thread runs tasks with the same due time in submit order. Being a daemon,
     * it does not keep the process alive.
     */
    private final ScheduledExecutorService executor = Executors.newSingleThreadScheduledExecutor(runnable -> {
        Thread thread = new Thread(runnable, "staticslio");
        thread.setDaemon(true);
        return thread;
    });
    /**
     * The stored control rules keyed "statId,appId", or null when there are none.
     */
    public volatile Map<String, AdvCtrlBean> controlMap;

    private DataManager(Context context) {
        providerStore = new ProviderStore(context);
    }

    public static synchronized DataManager getInstance(Context context) {
        if (instance == null) {
            // The application context is kept, so the singleton never holds an activity alive.
            instance = new DataManager(context.getApplicationContext());
        }
        return instance;
    }

    public final void submit(Task task) {
        submit(task, 0);
    }

    public final void submit(final Task task, long delayMillis) {
        executor.schedule(() -> {
            try {
                controlMap = providerStore.loadAll();
                task.run();
            } catch (Exception e) {
                AdvLog.error(e);
            }
        }, delayMillis, TimeUnit.MILLISECONDS);
    }

    /**
     * An inner, non-static class, so tasks are created as dataManager.new Task() and tied to that
     * instance.
     */
    public abstract class Task {
        protected abstract void run();
    }
}
