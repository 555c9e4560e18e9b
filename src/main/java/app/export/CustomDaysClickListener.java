package app.export;

import android.view.View;
import android.widget.LinearLayout;

import com.x7890.qmsgextract.MainActivity;

/**
 * The fixed range buttons: kind 0 sets the last 7 days and any other kind the last 30 days,
 * counting today. Like the other range choices it hides the custom days row and turns
 * "customDays" off.
 */
public final class CustomDaysClickListener implements View.OnClickListener {
    public final MainActivity activity;
    public final DateRangeListener range;
    public final LinearLayout customDaysRow;
    public final int kind;

    public CustomDaysClickListener(MainActivity activity, DateRangeListener range, LinearLayout customDaysRow, int kind) {
        this.activity = activity;
        this.range = range;
        this.customDaysRow = customDaysRow;
        this.kind = kind;
    }

    @Override
    public final void onClick(View view) {
        customDaysRow.setVisibility(View.GONE);
        activity.settings.edit().putBoolean("customDays", false).apply();
        range.accept(kind == 0 ? 7 : 30);
    }
}
