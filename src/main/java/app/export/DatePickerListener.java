/*
 * Handles a date chosen in a picker dialog by turning it into local midnight in milliseconds and
 * storing it as the activity's start or end day. Kind 0 sets the start day and clears the last
 * export record. Any other kind sets the end day. Both branches hide the custom hint view, relabel
 * the button, turn off the customDays preference and persist the new value.
 */
package app.export;

import android.app.DatePickerDialog;
import android.view.View;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.LinearLayout;

import com.x7890.qmsgextract.MainActivity;

import java.util.Calendar;

// 自定义 DatePickerDialog.OnDateSetListener 实现类
public final class DatePickerListener implements DatePickerDialog.OnDateSetListener {
    /**
     * The activity, hint view, preference key and button are held in untyped fields, and each
     * branch casts them.
     */
    public final ExportTask4 task;

    public DatePickerListener(ExportTask4 task) {
        this.task = task;
    }

    @Override
    public final void onDateSet(DatePicker datePicker, int year, int month, int dayOfMonth) {
        Calendar selected = Calendar.getInstance();
        // clear() drops the current time of day, so the result is the start of the chosen day. The
        // month from DatePicker is zero-based, which matches Calendar.set.
        selected.clear();
        selected.set(year, month, dayOfMonth);
        long millis = selected.getTimeInMillis();
        switch (task.kind) {
            case 0 -> {
                MainActivity activity = (MainActivity) task.state;
                LinearLayout customHint = (LinearLayout) task.index;
                String hintKey = (String) task.entries;
                Button end = (Button) task.target;
                // Clearing the record here means this branch never writes a per-record end key,
                // unlike the end-date branch.
                activity.lastExportRecord = null;
                customHint.setVisibility(View.GONE);
                activity.settings.edit().putBoolean(hintKey, false).putBoolean("customDays", false).apply();
                activity.startDay = millis;
                end.setText("开始日期\n" + MainActivity.formatDate(millis));
                activity.settings.edit().putLong("startDay", millis).apply();
            }
            default -> {
                MainActivity activity = (MainActivity) task.state;
                LinearLayout customHint = (LinearLayout) task.index;
                Button end = (Button) task.target;
                String hintKey = (String) task.entries;
                customHint.setVisibility(View.GONE);
                activity.settings.edit().putBoolean("customDays", false).apply();
                activity.endDay = millis;
                end.setText("结束日期\n" + MainActivity.formatDate(millis));
                activity.settings.edit().putLong("endDay", millis).apply();
                // 存在最近导出记录时，同时保存其新的结束日期
                if (activity.lastExportRecord != null) {
                    activity.settings.edit().putLong(hintKey + ".end", millis).apply();
                }
            }
        }
    }
}
