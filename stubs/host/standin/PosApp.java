/*
 * Stand-in for a shop's POS app, the caller of CallPopup (another program). It starts CallPopup for
 * a result with the extras it is given, lets the app run with the host's part done (UsbReader) until
 * the popup finishes, signing on the screen's pad when it is shown (as the customer would), and
 * returns the result extras.
 */
package standin;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import kr.co.zendero.easycarda.CallPopup;
import kr.co.zendero.easycarda.R;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

public class PosApp {

	/** The package the POS app runs as. */
	public static final String PACKAGE = "standin.pos";

	private final UsbReader host;
	/** The popup of the last call, kept so a run can look at it (or act on it) while it works. */
	public ActivityController<CallPopup> popup;

	public PosApp(UsbReader host) {
		this.host = host;
	}

	/** Starts CallPopup with the extras given as key, value, key, value ... */
	public CallPopup start(String... extras) {
		Intent intent = new Intent();
		for (int i = 0; i + 1 < extras.length; i += 2)
			intent.putExtra(extras[i], extras[i + 1]);
		return start(intent);
	}

	public CallPopup start(Intent intent) {
		intent.setClassName("kr.co.zendero.easycarda", CallPopup.class.getName());
		popup = Robolectric.buildActivity(CallPopup.class, intent);
		// the host's part: a popup started for a result knows its caller's package
		shadowOf(popup.get()).setCallingPackage(PACKAGE);
		popup.setup();
		return popup.get();
	}

	/**
	 * Runs the started popup until it finishes (at most maxMs of its clock) and returns its result.
	 * When the popup shows its signature pad, the customer signs on it.
	 */
	public Intent result(long maxMs) {
		Activity a = popup.get();
		boolean signed = false;
		for (long t = 0; t < maxMs && !a.isFinishing(); t += 100) {
			View pad = a.findViewById(R.id.sV);
			if (!signed && pad.isShown()) {
				long now = SystemClock.uptimeMillis();
				pad.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 10, 10, 0));
				pad.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_MOVE, 80, 40, 0));
				pad.dispatchTouchEvent(MotionEvent.obtain(now, now + 100, MotionEvent.ACTION_UP, 80, 40, 0));
				signed = true;
			}
			host.idle(100);
		}
		Intent result = shadowOf(a).getResultIntent();
		popup.pause().stop().destroy();
		host.idle(100);
		return result;
	}

	/** One whole call: start, run, result. */
	public Intent call(String... extras) {
		start(extras);
		return result(90000);
	}
}
