/*
 * Dialog button handler. Kind 0 opens a license dialog over MainActivity. Any other kind closes
 * the MediaCleanupDialog and starts permanent deletion of the given backups as BackgroundWork kind
 * 0.
 */
package app.export;

import android.app.AlertDialog;
import android.content.DialogInterface;

import com.x7890.qmsgextract.AppState;
import com.x7890.qmsgextract.MainActivity;

import java.util.ArrayList;

public final class DialogClickListener implements DialogInterface.OnClickListener {
    public final int kind;
    public final Object target;
    public final Object payload;

    public DialogClickListener(Object target, Object payload, int kind) {
        this.kind = kind;
        this.target = target;
        this.payload = payload;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        switch (kind) {
            case 0: {
                MainActivity activity = (MainActivity) target;
                String[] license = (String[]) payload;

                String title = "开源许可";
                // Only element 1 of the payload is read, as the trimmed body, so the array needs
                // at least two entries.
                String body = license[1].trim();

                AlertDialog licenseDialog = new AlertDialog.Builder(activity).setTitle(title).setMessage(body)
                    .setPositiveButton("知道了", null).create();
                licenseDialog.show();
                return;
            }
            default: {
                MediaCleanupDialog owner = (MediaCleanupDialog) target;
                ArrayList<TrashItem> paths = (ArrayList<TrashItem>) payload;
                // The cleanup dialog closes before the task starts, so the progress comes from
                // AppState.
                owner.dialog.dismiss();
                AppState state = owner.callback.activity.appState;
                state.startTask("正在永久删除所选备份…", new BackgroundWork(state, paths, 0));
                return;
            }
        }
    }
}
