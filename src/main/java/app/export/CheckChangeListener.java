/*
 * Handles check changes, with kind choosing the effect. Kind 0 saves the "lengthLimit" preference
 * and shows the size box only while the box is checked. Any other kind runs an ExportPanelUpdater
 * unless the first slot of a shared boolean array is set. Because that array is shared by
 * reference, whoever holds it can block updates by setting lock[0] to true.
 */
package app.export;

import android.view.View;
import android.widget.CompoundButton;
import android.widget.EditText;

import com.x7890.qmsgextract.MainActivity;

public final class CheckChangeListener implements CompoundButton.OnCheckedChangeListener {
    public final Object target;
    public final Object extra;
    public final int kind;

    public CheckChangeListener(Object target, Object extra, int kind) {
        this.kind = kind;
        this.target = target;
        this.extra = extra;
    }

    @Override
    public void onCheckedChanged(CompoundButton button, boolean isChecked) {
        switch (kind) {
            case 0:
                MainActivity activity = (MainActivity) target;
                EditText size = (EditText) extra;
                activity.settings.edit().putBoolean("lengthLimit", isChecked).apply();
                size.setVisibility(isChecked ? View.VISIBLE : View.GONE);
                break;
            default:
                boolean[] lock = (boolean[]) target;
                ExportPanelUpdater updater = (ExportPanelUpdater) extra;
                // When lock[0] is true the check change is not forwarded to the updater at all.
                if (!lock[0]) {
                    updater.run();
                }
                break;
        }
    }
}
