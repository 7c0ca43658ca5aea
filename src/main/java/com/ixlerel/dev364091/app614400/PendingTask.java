package com.ixlerel.dev364091.app614400;

/**
 * A track-info task that a screen keeps while it runs, so it can cancel it when the progress
 * dialog goes away. The tasks get cancel from AsyncTask.
 */
public interface PendingTask {

    /**
     * Same signature as AsyncTask.cancel, so an AsyncTask subclass implements it without further
     * code.
     */
    boolean cancel(boolean mayInterruptIfRunning);
}
