/*
 * Handles clicks on the date-range and custom-days controls. Modes 0 and 1 open the activity's
 * date picker seeded with startDay or endDay, passing a ButtonAction built from the layout, button
 * and label. Other modes toggle a layout and apply a typed day count. arg1 and arg2 hold different
 * types per mode, so the constructor must receive objects matching the mode.
 */
package app.export;

import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.x7890.qmsgextract.MainActivity;

public final class ClickHandler implements View.OnClickListener {
	public final int mode;
	public final MainActivity activity;
	public final LinearLayout layout;
	public final Object arg1;
	public final Object arg2;

	/**
	 * Always mode 1, the end-day picker; other modes need the five-argument constructor.
	 */
	public ClickHandler(final MainActivity a,
			    final LinearLayout l,
			    final Button b,
			    final String m) {
		mode = 1;
		activity = a;
		layout = l;
		arg1 = b;
		arg2 = m;
	}

	@Override
	public final void onClick(final View v) {
		switch (mode) {
		case 0:
			final String label = (String)arg2;
			final Button button = (Button)arg1;
			final ButtonAction action = new ButtonAction(activity,
					layout, label, button);
			activity.showDatePicker(activity.startDay, action);
			break;
		case 1:
			activity.showDatePicker(activity.endDay, new ButtonAction(
					activity, layout, (Button)arg1,
					(String)arg2));
			break;
		default:
			final EditText input = (EditText)arg2;
			final CustomDaysCallback applyDays = (CustomDaysCallback)arg1;
			int i = layout.getVisibility();
			// open is the visibility before this click; every later step uses its inverse as the
			// new state.
			final boolean open = i == View.VISIBLE;
			layout.setVisibility(open ? View.GONE : View.VISIBLE);
			// The new state is saved before the text is parsed, so a bad number still keeps the
			// panel state.
			activity.prefs.edit().putBoolean("customDays", open ^ true).apply();
			if (open ^ true) {
				try {
					i = Integer.parseInt(input.getText()
							.toString().trim());
				} catch (final NumberFormatException ignored) {
					// Empty or non-numeric text becomes 0. Like a negative number, it fails the
					// check below and never reaches the callback.
					i = 0;
				}
				if (i > 0) {
					applyDays.accept(i);
				}
			}
		}
	}

	public ClickHandler(final MainActivity a,
			    final LinearLayout l,
			    final Object e,
			    final Object d,
			    final int m) {
		mode = m;
		activity = a;
		layout = l;
		// Parameters are swapped relative to fields: e goes to arg2 and d to arg1. For the
		// custom-days mode, e is the EditText and d the CustomDaysCallback.
		arg2 = e;
		arg1 = d;
	}
}
