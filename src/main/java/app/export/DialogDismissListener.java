package app.export;

import android.app.AlertDialog;
import android.content.DialogInterface;

import com.x7890.qmsgextract.MainActivity;

/**
 * Forgets the activity's message dialog once it is dismissed, unless a newer one has replaced it.
 */
public final class DialogDismissListener implements DialogInterface.OnDismissListener {
    public final MainActivity activity;
    public final AlertDialog dialog;

    public DialogDismissListener(MainActivity activity, AlertDialog dialog) {
        this.activity = activity;
        this.dialog = dialog;
    }

    @Override
    public final void onDismiss(DialogInterface d) {
        if (activity.messageDialog == dialog) activity.messageDialog = null;
    }
}
