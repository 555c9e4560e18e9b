/*
 * Flips the selection flag at a fixed index of a MediaCleanupDialog when a dialog item is clicked,
 * then refreshes the grid and the summary so both show the new state.
 */
package app.export;

import android.content.DialogInterface;

public final class DialogToggleListener implements DialogInterface.OnClickListener {
    public final MediaCleanupDialog cleanupDialog;
    public final int idx;

    public DialogToggleListener(MediaCleanupDialog dialog, int idx) {
        this.cleanupDialog = dialog;
        this.idx = idx;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        boolean[] selected = this.cleanupDialog.selected;
        int i = this.idx;
        // The clicked position passed as which is ignored; the idx set at construction decides
        // which flag flips.
        selected[i] = selected[i] ^ true;
        this.cleanupDialog.gridAdapter.notifyDataSetChanged();
        this.cleanupDialog.updateSummary();
    }
}
