/*
 * Applies a preset range of a given number of days that ends today. It clears the activity's last
 * export record, writes false under the listener's preference key, and sets endDay and startDay on
 * the activity. It then stores both days in settings and relabels the start and end buttons with
 * the formatted dates.
 */
package app.export;

import android.widget.Button;

import com.x7890.qmsgextract.MainActivity;

import java.util.Calendar;
import java.util.function.IntConsumer;

public final class DateRangeListener implements IntConsumer {
    public final MainActivity activity;
    public final Button startButton;
    public final Button endButton;
    public final String key;

    public DateRangeListener(MainActivity activity, String str, Button startButton, Button endButton) {
        this.activity = activity;
        this.key = str;
        this.startButton = startButton;
        this.endButton = endButton;
    }

    @Override
    public final void accept(int day) {
        MainActivity activity = this.activity;
        activity.lastExportRecord = null;
        activity.settings.edit().putBoolean(this.key, false).apply();
        Calendar instance = Calendar.getInstance();
        // endDay takes exactly what todayStartMillis returns, and startDay is counted back from
        // that same instant, so the two ends differ by whole calendar days.
        instance.setTimeInMillis(MainActivity.todayStartMillis());
        long timeInMillis = instance.getTimeInMillis();
        activity.endDay = timeInMillis;
        // A value of 7 gives a start 6 days before today, and 1 makes start and end both today.
        instance.add(Calendar.DATE, 1 - day);
        long startMillis = instance.getTimeInMillis();
        activity.startDay = startMillis;
        // Both days go into one editor, so they are saved together with one apply rather than in
        // two separate writes.
        activity.settings.edit().putLong("startDay", startMillis).putLong("endDay", timeInMillis).apply();
        this.startButton.setText("开始日期\n" + MainActivity.formatDate(startMillis));
        // Reads activity.endDay, which at this point equals timeInMillis.
        this.endButton.setText("结束日期\n" + MainActivity.formatDate(activity.endDay));
    }
}
