/*
 * Handles the "since last export" range button. The first timestamp of the group's last export
 * record sets the start to local midnight of that day and the end to today. Both days are saved in
 * settings, the two button labels are updated and the picker container is hidden.
 */
package app.export;

import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.x7890.qmsgextract.MainActivity;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public final class ExportRangeListener implements View.OnClickListener {
        public final String prefKey;
        public final Button lastButton;
        public final Button endButton;
        public final LinearLayout container;
        public final MainActivity activity;
        public final long[] timestamps;

        public ExportRangeListener(MainActivity activity, long[] timestamps, String prefKey, Button lastButton, Button endButton, LinearLayout container) {
            this.activity = activity;
            this.timestamps = timestamps;
            this.prefKey = prefKey;
            this.lastButton = lastButton;
            this.endButton = endButton;
            this.container = container;
        }

        @Override
        public final void onClick(View clicked) {
                MainActivity activity = this.activity;
                long[] timestamps = this.timestamps;
                String prefKey = this.prefKey;
                Button lastButton = this.lastButton;
                Button endButton = this.endButton;
                LinearLayout container = this.container;

                // A null record means no earlier export, so only a toast appears and no setting
                // changes.
                if (timestamps == null) {
                    Toast.makeText(activity, "该群尚无上次导出记录，请先导出一次", Toast.LENGTH_SHORT).show();
                    return;
                }
                activity.lastExportRecord = timestamps;
                Calendar cal = Calendar.getInstance();
                // The record holds seconds; 1,700,000,000 becomes 1,700,000,000,000 ms, then the
                // time of day is zeroed in the default time zone.
                cal.setTimeInMillis(timestamps[0] * 1000);
                cal.set(Calendar.HOUR_OF_DAY, 0);
                cal.set(Calendar.MINUTE, 0);
                cal.set(Calendar.SECOND, 0);
                cal.set(Calendar.MILLISECOND, 0);

                activity.startDay = cal.getTimeInMillis();
                activity.endDay = MainActivity.todayStartMillis();

                // A single apply() saves the flag under prefKey, both days and customDays=false,
                // and removes prefKey + ".end".
                activity.settings.edit().putBoolean(prefKey, true).putLong("startDay", activity.startDay).putLong("endDay", activity.endDay).remove(prefKey + ".end")
                        .putBoolean("customDays", false).apply();

                // The label shows the exact export time, while startDay keeps only the midnight of
                // that day.
                String start = "自上次\n" + new SimpleDateFormat("MM-dd HH:mm:ss", Locale.getDefault()).format(new Date(timestamps[0] * 1000));
                lastButton.setText(start);

                String end = "结束日期\n" + MainActivity.formatDate(activity.endDay);
                endButton.setText(end);
                container.setVisibility(View.GONE);
        }
}
