package com.ixlerel.dev364091.app614400;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * The binder that a local service returns from onBind: it hands the bound screen the service
 * itself.
 */
public class ServiceBinder<S> extends Binder {

    /**
     * Weak, so a binder kept after the service is gone does not keep it alive; get() can return
     * null.
     */
    final WeakReference<S> service;

    public ServiceBinder(S service) {
        this.service = new WeakReference<>(service);
    }
}
