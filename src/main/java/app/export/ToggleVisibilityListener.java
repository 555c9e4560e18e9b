/*
 * Check listener that saves a boolean preference and shows its settings panel only while checked.
 * Kind 0 writes "split" and any other kind writes "dateLimit". The preference and the panel's
 * visibility always change together.
 */
package app.export;

import android.view.View;
import android.widget.CompoundButton;
import android.widget.LinearLayout;

import com.x7890.qmsgextract.MainActivity;

public final class ToggleVisibilityListener implements CompoundButton.OnCheckedChangeListener {
    public final MainActivity activity;
    public final LinearLayout layout;
    public final int kind;

    public ToggleVisibilityListener(MainActivity activity, LinearLayout layout, int kind) {
        this.kind = kind;
        this.activity = activity;
        this.layout = layout;
    }

    @Override
    public void onCheckedChanged(CompoundButton button, boolean isChecked) {
        switch (kind) {
            case 0:
                activity.settings.edit().putBoolean("split", isChecked).apply();
                layout.setVisibility(isChecked ? View.VISIBLE : View.GONE);
                break;
            default:
                activity.settings.edit().putBoolean("dateLimit", isChecked).apply();
                layout.setVisibility(isChecked ? View.VISIBLE : View.GONE);
                break;
        }
    }
}
