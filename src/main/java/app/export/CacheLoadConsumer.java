/*
 * Queues a ThumbnailTask for the captured file and image view on the dialog's preview executor
 * each time a string is accepted.
 */
package app.export;

import android.widget.ImageView;

import java.io.File;
import java.util.function.Consumer;

public final class CacheLoadConsumer implements Consumer<String> {
    public final MediaCleanupDialog holder;
    public final File file;
    public final ImageView view;
    public CacheLoadConsumer(MediaCleanupDialog holder, File file, ImageView view) {
        this.holder = holder;
        this.file = file;
        this.view = view;
    }

    @Override
    public final void accept(String hash) {
        MediaCleanupDialog holder = this.holder;
        // The hash argument is not used, and each call submits a new task, so repeated calls queue
        // repeated work.
        holder.previewExecutor.execute(new ThumbnailTask(holder, file, view, 3));
    }
}
