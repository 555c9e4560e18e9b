/*
 * Saves a checkbox state to the activity's preferences and shows or hides a related view to match.
 * Mode 0 writes dateLimit and mode 1 writes split. Any other mode writes lengthLimit. The view
 * must be a LinearLayout for modes 0 and 1 and an EditText otherwise, or the cast fails.
 */
package app.export;

import android.view.View;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.x7890.qmsgextract.MainActivity;

public final class CheckedToggleListener
		implements CompoundButton.OnCheckedChangeListener {
	public final int mode;
	public final MainActivity activity;
	public final View view;

	public CheckedToggleListener(final MainActivity a,
				     final View v,
				     final int m) {
		mode = m;
		activity = a;
		view = v;
	}

	@Override
	public final void onCheckedChanged(final CompoundButton button,
					   final boolean checked) {
		switch (mode) {
		case 0:
			activity.prefs.edit().putBoolean("dateLimit", checked).apply();
			((LinearLayout)view).setVisibility(checked
					? View.VISIBLE : View.GONE);
			break;
		case 1:
			activity.prefs.edit().putBoolean("split", checked).apply();
			((LinearLayout)view).setVisibility(checked
					? View.VISIBLE : View.GONE);
			break;
		// Every mode other than 0 and 1 lands here, so a mode of 5 also writes lengthLimit.
		default:
			activity.prefs.edit().putBoolean("lengthLimit", checked).apply();
			((EditText)view).setVisibility(checked
					? View.VISIBLE : View.GONE);
		}
	}
}
