package app.export;

import android.widget.CompoundButton;

import com.x7890.qmsgextract.MainActivity;

/**
 * Saves a filter checkbox of the main list and refilters it. Kind 0 is "cachedOnly", kind 1
 * "showOrphanImages".
 */
public final class ToggleListener implements CompoundButton.OnCheckedChangeListener {
    public final MainActivity activity;
    public final int kind;

    public ToggleListener(MainActivity activity, int kind) {
        this.activity = activity;
        this.kind = kind;
    }

    @Override
    public final void onCheckedChanged(CompoundButton button, boolean isChecked) {
        activity.settings.edit().putBoolean(kind == 0 ? "cachedOnly" : "showOrphanImages", isChecked).apply();
        activity.applyFilter();
    }
}
