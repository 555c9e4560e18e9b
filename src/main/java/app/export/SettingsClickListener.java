/*
 * Handles clicks on the export settings controls, with kind choosing one of three actions: open
 * the end-day picker, open the start-day picker, or toggle the custom-days panel. The Button
 * constructor always sets kind 1, while the general constructor takes kind from the caller. view
 * and payload are cast according to kind only inside onClick, so a kind paired with the wrong
 * argument types fails with ClassCastException on the first click.
 */
package app.export;

import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.x7890.qmsgextract.MainActivity;

public final class SettingsClickListener implements View.OnClickListener {
    public final MainActivity activity;
    public final LinearLayout layout;
    public final Object payload;
    public final int kind;
    public final TextView view;

    public SettingsClickListener(Button view, LinearLayout layout, MainActivity activity, String payload) {
        this.kind = 1;
        this.activity = activity;
        this.layout = layout;
        this.payload = payload;
        this.view = view;
    }

    public SettingsClickListener(MainActivity activity, LinearLayout layout, TextView view, Object payload, int kind) {
        this.kind = kind;
        this.activity = activity;
        this.layout = layout;
        this.view = view;
        this.payload = payload;
    }

    @Override
    public void onClick(View unused) {
        switch (kind) {
            case 0:
                // Kind 0 seeds the picker with activity.endDay and uses the ExportTask4
                // constructor that takes the button first.
                activity.showDatePicker(activity.endDay, new ExportTask4((Button) view, layout, activity, (String) payload));
                break;
            case 1:
                // Kind 1 seeds the picker with activity.startDay and passes an explicit 0 to the
                // callback, which selects the other ExportTask4 constructor.
                activity.showDatePicker(activity.startDay, new ExportTask4(activity, layout, (String) payload, (Button) view, 0));
                break;
            default:
                EditText daysInput = (EditText) view;
                DateRangeListener todayListener = (DateRangeListener) payload;
                // The new visibility is the opposite of the current one, and the saved
                // "customDays" flag always matches the panel's final state.
                int customVisibility = layout.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE;
                boolean customSelected = customVisibility == View.VISIBLE;
                layout.setVisibility(customVisibility);
                activity.settings.edit().putBoolean("customDays", customSelected).apply();

                if (customSelected) {
                    try {
                        // accept is called only when the panel has just opened and the box holds a
                        // positive whole number. For example, " 7 " trims to 7 and is applied,
                        // while blank text, "abc", "0" or "-3" leave the range unchanged.
                        int days = Integer.parseInt(daysInput.getText().toString().trim());
                        if (days > 0) {
                            todayListener.accept(days);
                        }
                    } catch (NumberFormatException ignored) {
                    }
                }
                break;
        }
    }
}
