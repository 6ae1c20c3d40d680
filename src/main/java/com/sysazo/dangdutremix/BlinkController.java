package com.sysazo.dangdutremix;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a tick every half second on the main thread until stopped.
 */
class BlinkController {
	private final Handler handler = new Handler(Looper.getMainLooper());
	private final Runnable loop;

	BlinkController(final Runnable tick) {
		loop = new Runnable() {
			@Override
			public void run() {
				tick.run();
				// The tick runs first and the loop then reposts itself, so ticks come every 500 ms
				// until stop.
				handler.postDelayed(this, 500);
			}
		};
	} // BlinkController

	void start() {
		// Removing first makes a repeated start restart the wait instead of running two loops.
		handler.removeCallbacks(loop);
		handler.postDelayed(loop, 500);
	} // start

	void stop() {
		handler.removeCallbacks(loop);
	} // stop
} // BlinkController
