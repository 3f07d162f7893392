package com.mivorio.dev241278.app329489;

/**
 * An action that may be canceled.
 */
public interface Cancellable {
    /**
     * Cancel the task.
     *
     * @param mayInterruptIfRunning {@code true} if the thread executing this task should be interrupted
     * @return whether the task was cancelled
     */
    public boolean cancel(final boolean mayInterruptIfRunning);
}
