package com.sysazo.dangdutremix;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Request codes for PendingIntents that are unique within a run and unlikely to repeat one
 * of an earlier run.
 */
final class IdGenerator {
	/**
	 * Seeded with the clock's low 32 bits, which may be negative; incrementAndGet wraps silently
	 * past Integer.MAX_VALUE.
	 */
	private static final AtomicInteger NEXT = new AtomicInteger((int) System.currentTimeMillis());

	private IdGenerator() {
	} // IdGenerator

	static int next() {
		return NEXT.incrementAndGet();
	} // next
} // IdGenerator
