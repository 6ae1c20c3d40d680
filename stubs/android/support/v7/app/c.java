package android.support.v7.app;

import android.content.Context;
import android.content.DialogInterface;
import android.view.View;

import androidx.appcompat.app.AlertDialog;

/**
 * Stand-in for the support library's obfuscated AlertDialog holder, which no registry serves:
 * its nested builder a hands on to androidx's AlertDialog.Builder.
 */
public final class c {
	private c() {
	}

	/**
	 * The AlertDialog builder: a(View) sets the view, a(OnClickListener) and b(OnClickListener)
	 * the OK and Cancel buttons, a(OnCancelListener) the cancel listener, b(CharSequence) the
	 * message and b() creates the dialog.
	 */
	public static final class a {
		private final AlertDialog.Builder builder;

		public a(Context context) {
			builder = new AlertDialog.Builder(context);
		}

		/** The call whose argument was lost: it keeps the dialog cancelable, as it is by default. */
		public a a() {
			builder.setCancelable(true);
			return this;
		}

		public a a(View view) {
			builder.setView(view);
			return this;
		}

		public a a(DialogInterface.OnClickListener listener) {
			builder.setPositiveButton(android.R.string.ok, listener);
			return this;
		}

		public a b(DialogInterface.OnClickListener listener) {
			builder.setNegativeButton(android.R.string.cancel, listener);
			return this;
		}

		public a a(DialogInterface.OnCancelListener listener) {
			builder.setOnCancelListener(listener);
			return this;
		}

		public a b(CharSequence message) {
			builder.setMessage(message);
			return this;
		}

		public AlertDialog b() {
			return builder.create();
		}
	}
}
