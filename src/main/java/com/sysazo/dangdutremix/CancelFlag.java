package com.sysazo.dangdutremix;

/**
 * A cancel request, set on one thread and polled on another.
 */
public class CancelFlag implements CancelableTask {
	/**
	 * volatile, so a cancel set on one thread is seen by the thread that polls.
	 */
	private volatile boolean cancelled;

	@Override
	public void cancel() {
		cancelled = true;
	} // cancel

	@Override
	public boolean isCancelled() {
		return cancelled;
	} // isCancelled
} // CancelFlag
