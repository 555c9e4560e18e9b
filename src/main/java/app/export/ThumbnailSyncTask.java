/*
 * Syncs the given file records through a RootShell bound to the dialog's task gate.
 * ThumbnailSyncProgress reports progress through the shared counter array and file map. When the
 * sync ends, a PreviewRunnable is posted to the main handler: kind 1 on success, kind 2 on any
 * exception.
 */
package app.export;

import android.os.Handler;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;

public final class ThumbnailSyncTask implements Runnable {
    public final MediaCleanupDialog owner;
    public final ArrayList<FileRecord> items;
    public final Map<String, File> files;
    public final int[] counter;
    public final int count;

    public ThumbnailSyncTask(MediaCleanupDialog owner, ArrayList<FileRecord> items, Map<String, File> files, int[] counter, int count) {
        this.owner = owner;
        this.items = items;
        this.files = files;
        this.counter = counter;
        this.count = count;
    }

    @Override
    public void run() {
        MediaCleanupDialog a = this.owner;
        ArrayList<FileRecord> items = this.items;
        Map<String, File> files = this.files;
        int[] counter = this.counter;
        int count = this.count;
        Handler main = a.mainHandler;
        try {
            // Uses the dialog's taskGate, the same token that the cancel button and the dialog's
            // dismissal cancel.
            RootShell access = new RootShell(a.taskGate);
            ThumbnailSyncProgress h = new ThumbnailSyncProgress(a, counter, files, count);
            access.syncFiles(a.label, items, files, h);
            main.post(new PreviewRunnable(a, 1));
        } catch (Exception e) {
            main.post(new PreviewRunnable(a, 2));
        }
    }
}
