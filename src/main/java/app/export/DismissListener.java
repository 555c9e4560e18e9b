/*
 * Dismiss handler whose kind picks the cleanup. Kinds 0 and 1 null MediaCleanupDialog's
 * exportDialog or confirmDialog so later isShowing checks skip them. Kind 2 tears down the whole
 * cleanup dialog, and other kinds reset MainActivity's detail selection.
 */
package app.export;

import android.content.DialogInterface;

import com.x7890.qmsgextract.MainActivity;

public final class DismissListener implements DialogInterface.OnDismissListener {
    public final int kind;
    public final Object target;

    public DismissListener(int kind, Object target) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public final void onDismiss(DialogInterface dialog) {
        switch (kind) {
            case 0: {
                ((MediaCleanupDialog) target).exportDialog = null;
                return;
            }
            case 1: {
                ((MediaCleanupDialog) target).confirmDialog = null;
                return;
            }
            case 2: {
                MediaCleanupDialog a = (MediaCleanupDialog) target;
                // Teardown order: stop the task and its process first, then interrupt both
                // executors and drop the pending update. After that the child dialogs close, which
                // runs their own kind 0 or 1 listeners, and cached bitmaps are freed last.
                a.cancelled = true;
                CancelToken gate = a.taskGate;
                gate.cancelled = true;
                gate.signal.cancel();
                Process process = gate.activeProcess;
                if (process != null) {
                    process.destroy();
                }
                a.workExecutor.shutdownNow();
                a.previewExecutor.shutdownNow();
                a.mainHandler.removeCallbacks(a.updateTask);
                if (a.confirmDialog != null && a.confirmDialog.isShowing()) {
                    a.confirmDialog.dismiss();
                }
                if (a.exportDialog != null && a.exportDialog.isShowing()) {
                    a.exportDialog.dismiss();
                }
                a.bitmapCache.evictAll();
                return;
            }
            default: {
                MainActivity activity = (MainActivity) target;
                activity.selectedGroup = null;
                activity.detailRefresher = null;
                return;
            }
        }
    }
}
