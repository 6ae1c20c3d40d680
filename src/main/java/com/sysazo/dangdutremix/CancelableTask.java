package com.sysazo.dangdutremix;

/**
 * Work that another thread may cancel while it runs.
 */
public interface CancelableTask {
	/**
	 * This only requests the stop. The work sees it when it next polls isCancelled.
	 */
	void cancel();

	boolean isCancelled();
} // CancelableTask
