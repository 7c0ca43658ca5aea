/*
 * A cancel request that a worker polls through isCancelled.
 */
package com.ixlerel.dev364091.app614400;

public interface Cancelable {
    void cancel();

    boolean isCancelled();
}
