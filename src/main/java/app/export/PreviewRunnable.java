package app.export;

import android.os.SystemClock;
import android.view.View;

/**
 * Main-thread updates of the picker grid, chosen by kind. 0 refreshes the grid (the dialog's
 * updateTask), 1 and 2 end the thumbnail sync (done, or failed or stopped) by hiding the progress
 * row, and any other kind schedules updateTask at most every 200 ms after a thumbnail load.
 */
public final class PreviewRunnable implements Runnable {
    public final MediaCleanupDialog dialog;
    public final int kind;

    public PreviewRunnable(MediaCleanupDialog dialog, int kind) {
        this.dialog = dialog;
        this.kind = kind;
    }

    @Override
    public void run() {
        MediaCleanupDialog d = dialog;
        switch (kind) {
            case 0:
                d.lastLoadTime = SystemClock.uptimeMillis();
                d.gridAdapter.notifyDataSetChanged();
                return;
            case 1:
            case 2:
                // Thumbnails loaded so far stay on screen either way.
                if (d.cancelled) return;
                d.progressRow.setVisibility(View.GONE);
                d.gridAdapter.notifyDataSetChanged();
                return;
            default:
                if (d.cancelled) return;
                d.mainHandler.removeCallbacks(d.updateTask);
                d.mainHandler.postDelayed(d.updateTask, Math.max(0L, d.lastLoadTime + 200 - SystemClock.uptimeMillis()));
        }
    }
}
