/*
 * Bundles an activity, a layout, a button and a label for a date-picker callback; the two
 * constructors differ only in argument order, and that order alone sets mode.
 */
package app.export;

import android.widget.Button;
import android.widget.LinearLayout;

import com.x7890.qmsgextract.MainActivity;

public final class ButtonAction {
	public final int mode;
	public final MainActivity activity;
	public final LinearLayout layout;
	public final Button button;
	public final String label;

	public ButtonAction(final MainActivity a, final LinearLayout l,
		     final Button b, final String s) {
		mode = 0;
		activity = a;
		layout = l;
		button = b;
		label = s;
	}

	public ButtonAction(final MainActivity a, final LinearLayout l,
		     final String s, final Button b) {
		// Label before button gives mode 1, which is how ClickHandler's start-day branch builds
		// its action.
		mode = 1;
		activity = a;
		layout = l;
		label = s;
		button = b;
	}
}
