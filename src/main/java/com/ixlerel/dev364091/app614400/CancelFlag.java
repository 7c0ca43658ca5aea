package com.ixlerel.dev364091.app614400;

/**
 * Set on the main thread, read by the worker that saves or loads a cache file.
 */
public class CancelFlag implements Cancelable {
    /**
     * volatile, so the worker sees a cancel made on the main thread.
     */
    private volatile boolean cancelled;

    @Override
    public void cancel() {
        cancelled = true;
    }

    @Override
    public boolean isCancelled() {
        return cancelled;
    }
}
