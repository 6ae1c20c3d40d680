package com.sysazo.dangdutremix;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * What a bound service of this app returns: a weak reference to the service itself.
 */
public class ServiceBinder<T> extends Binder {
	public final WeakReference<T> serviceRef;

	public ServiceBinder(T service) {
		// Weak, so a client holding the binder does not keep the service alive. get() may return
		// null.
		serviceRef = new WeakReference<T>(service);
	} // ServiceBinder
} // ServiceBinder
