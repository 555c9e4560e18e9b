package app.export;

import android.os.Handler;

import java.util.ArrayList;
import java.util.LinkedHashMap;

/**
 * Background job that syncs the preview items through root access bound to the task gate, so
 * cancelling the gate also stops the sync.
 */
public final class ExportTask3 implements Runnable {
    public final ListHolder owner;
    public final ArrayList<PreviewItem> items;
    public final LinkedHashMap<String, PreviewItem> files;
    public final int[] counter;
    public final int count;

    public ExportTask3(ListHolder owner, ArrayList<PreviewItem> items, LinkedHashMap<String, PreviewItem> files, int[] counter, int count) {
        this.owner = owner;
        this.items = items;
        this.files = files;
        this.counter = counter;
        this.count = count;
    }

    @Override
    public void run() {
        ListHolder a = this.owner;
        ArrayList<PreviewItem> items = this.items;
        LinkedHashMap<String, PreviewItem> files = this.files;
        int[] counter = this.counter;
        int count = this.count;
        Handler main = a.mainHandler;
        try {
            RootFileAccess access = new RootFileAccess(a.taskGate);
            FilterRecord h = new FilterRecord(a, counter, files, count);
            access.syncFiles(a.label, items, files, h);
            // Both outcomes are posted to the main handler, so only the main thread touches the
            // list. 1 means success.
            main.post(new ListRefreshTask(a, 1));
        } catch (Exception e) {
            main.post(new ListRefreshTask(a, 2));
        }
    }
}
