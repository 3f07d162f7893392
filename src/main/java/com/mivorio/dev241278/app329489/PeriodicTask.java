package com.mivorio.dev241278.app329489;

import android.os.Handler;

/**
 * Runs an operation periodically, rather like a timer interrupt.
 */
public final class PeriodicTask {
    Runnable task;
    Runnable tickTask;
    Handler handler;
    int intervalMs = 500;
    boolean running;

    /**
     * Creates a periodic task, which will execute the given task in a timer loop.
     *
     * @param task the work to perform on the timer
     */
    public PeriodicTask(Runnable task) {
        this.task = task;
        tickTask = new Runnable() {
            @Override public void run() {
                if (PeriodicTask.this.task != null) {
                    PeriodicTask.this.task.run();
                    // The task reschedules itself after each run, so runs are intervalMs (500)
                    // apart after each ends. A null task ends the loop.
                    handler.postDelayed(tickTask, intervalMs);
                }
            }
        };
        // The no-argument Handler uses the calling thread's Looper, so ticks run on the thread
        // that built this object.
        handler = new Handler();
    }

}
