package app.export;

import java.io.File;
import java.util.Map;
import java.util.function.Consumer;

/**
 * onSynced callback of the picker's thumbnail sync. accept runs on the worker thread for each
 * cache file now present locally: it counts it, queues its thumbnail and posts itself, and run
 * shows the count on the main thread.
 */
public final class ThumbnailSyncProgress implements Consumer<String>, Runnable {
    public final MediaCleanupDialog dialog;
    public final int[] counter;
    public final Map<String, File> files;
    public final int total;

    public ThumbnailSyncProgress(MediaCleanupDialog dialog, int[] counter, Map<String, File> files, int total) {
        this.dialog = dialog;
        this.counter = counter;
        this.files = files;
        this.total = total;
    }

    @Override
    public void accept(String key) {
        counter[0]++;
        File file = files.get(key);
        if (file != null) dialog.loadPreview(file, key);
        dialog.mainHandler.post(this);
    }

    @Override
    public void run() {
        if (!dialog.cancelled) dialog.progressText.setText("正在加载缩略图" + counter[0] + "/" + total);
    }
}
