/*
 * Handles a date chosen in a picker dialog. The ButtonAction's mode decides which end of the range
 * the date sets: mode 0 sets the end date, and any other mode sets the start date. Each branch
 * hides the action's layout, turns off the customDays preference, stores the day on the activity
 * and in prefs, and relabels the action's button. Only the start branch clears the activity's
 * lastExport and the preference named by the action's label.
 */
package app.export;

import android.app.DatePickerDialog;
import android.view.View;
import android.widget.DatePicker;
import android.widget.TextView;

import com.x7890.qmsgextract.MainActivity;

import java.util.Calendar;

public final class DateSetListener implements DatePickerDialog.OnDateSetListener {
    public final ButtonAction buttonAction;

    public DateSetListener(ButtonAction buttonAction) {
        this.buttonAction = buttonAction;
    }

    @Override
    public final void onDateSet(DatePicker datePicker, int year, int month, int dayOfMonth) {
        final int UNSET = MainActivity.UNSET;
        Calendar instance = Calendar.getInstance();
        // clear() resets the hour, minute, second and millisecond fields, so the stored value is
        // midnight of the chosen date in the default time zone rather than the current time on
        // that date.
        instance.clear();
        instance.set(year, month, dayOfMonth);
        long timeInMillis = instance.getTimeInMillis();
        ButtonAction b = this.buttonAction;
        MainActivity activity = b.activity;
        switch (b.mode) {
            case 0:
                View layout = b.layout;
                TextView textView = b.button;
                String str2 = b.label;
                final int UNSET7 = MainActivity.UNSET;
                layout.setVisibility(View.GONE);
                activity.prefs.edit().putBoolean("customDays", false).apply();
                activity.endDay = timeInMillis;
                textView.setText("结束日期\n" + MainActivity.formatDate(timeInMillis));
                activity.prefs.edit().putLong("endDay", timeInMillis).apply();
                // The per-label end key (label + ".end") is written only while a last export
                // exists; otherwise only the shared endDay key changes.
                if (activity.lastExport != null) {
                    activity.prefs.edit().putLong(str2 + ".end", timeInMillis).apply();
                    break;
                }
                break;
            default:
                ButtonAction h0Var = b;
                MainActivity mainActivity = activity;
                View view = h0Var.layout;
                String str3 = h0Var.label;
                TextView textView2 = h0Var.button;
                // Choosing a new start date drops lastExport, so a later end-date pick skips the
                // per-label ".end" write until lastExport is set again.
                mainActivity.lastExport = null;
                view.setVisibility(View.GONE);
                mainActivity.prefs.edit().putBoolean(str3, false).putBoolean("customDays", false).apply();
                mainActivity.startDay = timeInMillis;
                textView2.setText("开始日期\n" + MainActivity.formatDate(timeInMillis));
                mainActivity.prefs.edit().putLong("startDay", timeInMillis).apply();
                break;
        }
    }
}
