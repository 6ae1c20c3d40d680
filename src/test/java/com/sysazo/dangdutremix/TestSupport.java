package com.sysazo.dangdutremix;

import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import org.robolectric.RuntimeEnvironment;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/** Local broadcasts caught in order, a wait that runs the main looper, and an HTTP server on 127.0.0.1. */
class TestSupport {
	static android.app.Application context() {
		return RuntimeEnvironment.getApplication();
	}

	/** Catches every local broadcast with one of the given actions. */
	static class Catcher extends BroadcastReceiver {
		final List<Intent> caught = new ArrayList<>();

		Catcher(String... actions) {
			IntentFilter filter = new IntentFilter();
			for (String action : actions) filter.addAction(action);
			// An intent that carries a category matches only if the filter lists it, so broadcasts
			// tagged CATEGORY_DEFAULT need this line.
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			LocalBroadcastManager.getInstance(context()).registerReceiver(this, filter);
		}

		@Override
		public void onReceive(Context context, Intent intent) {
			caught.add(intent);
		}

		/** Waits for a broadcast with this action and returns it. */
		Intent await(String action) {
			waitFor(() -> find(action) != null);
			return find(action);
		}

		Intent find(String action) {
			// Returns the first match in arrival order, or null when there is none.
			for (Intent intent : caught) if (intent.getAction().equals(action)) return intent;
			return null;
		}
	}

	/** Runs the main looper until the condition holds, for at most ten seconds. */
	static void waitFor(BooleanSupplier condition) {
		// A wall-clock limit of 10000 ms; the condition is checked after each idle, so one that
		// already holds returns without sleeping.
		long end = System.currentTimeMillis() + 10000;
		while (true) {
			// Idling the main looper delivers posted work, including results handed back by
			// background tasks.
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.getAsBoolean()) return;
			if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
			try {
				// The pause lets background threads and the HTTP server make progress between
				// polls.
				Thread.sleep(10);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
	}

	/** Serves each path's body with its content type; "/slow..." paths answer after two seconds. */
	static HttpServer serve(String contentType, String path, byte[] body) throws IOException {
		// Port 0 takes any free port and backlog 0 the system default; url() reads back the real
		// port.
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		// A context answers every request path that starts with its path; other paths get 404.
		server.createContext(path, exchange -> {
			if (path.startsWith("/slow")) {
				try {
					Thread.sleep(2000);
				} catch (InterruptedException ignored) {
				}
			}
			exchange.getResponseHeaders().add("Content-Type", contentType);
			// A zero-length body would be sent chunked, since length 0 here means an unknown
			// length.
			exchange.sendResponseHeaders(200, body.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(body);
			}
		});
		server.start();
		return server;
	}

	static String url(HttpServer server, String path) {
		return "http://127.0.0.1:" + server.getAddress().getPort() + path;
	}
}
