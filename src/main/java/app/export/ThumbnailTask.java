/*
 * Decodes a file into a sampled bitmap on the calling thread and posts a BitmapApplyTask to the
 * dialog's main handler to put it on an ImageView.
 */
package app.export;

import android.graphics.Bitmap;
import android.widget.ImageView;

import java.io.File;

public final class ThumbnailTask implements Runnable {
    public final int kind;
    public final MediaCleanupDialog cleanupDialog;
    public final File file;
    public final ImageView iv;

    public ThumbnailTask(MediaCleanupDialog dialog, File file, ImageView iView, int kind) {
        this.kind = kind;
        this.cleanupDialog = dialog;
        this.file = file;
        this.iv = iView;
    }

    @Override
    public final void run() {
        // The kinds differ only in the number passed to BitmapApplyTask: 0 passes 1, 1 passes 2, 2
        // passes 0 and any other kind passes 3.
        switch(this.kind) {
        case 0:
            {
                // Decoding happens on the thread running this task. A null bitmap posts nothing
                // and leaves the view as it is.
                Bitmap bmp = MediaCleanupDialog.decodeSampled(this.file, 1080);
                if(bmp != null) {
                    MediaCleanupDialog dialog = this.cleanupDialog;
                    // The view is updated only through the posted task, not from this thread.
                    dialog.mainHandler.post(new BitmapApplyTask(dialog, this.iv, bmp, 1));
                }
                return;
            }
        case 1:
            {
                Bitmap bmp = MediaCleanupDialog.decodeSampled(this.file, 1080);
                if(bmp != null) {
                    MediaCleanupDialog dialog = this.cleanupDialog;
                    dialog.mainHandler.post(new BitmapApplyTask(dialog, this.iv, bmp, 2));
                }
                return;
            }
        case 2:
            {
                Bitmap bmp = MediaCleanupDialog.decodeSampled(this.file, 1080);
                if(bmp != null) {
                    MediaCleanupDialog dialog = this.cleanupDialog;
                    dialog.mainHandler.post(new BitmapApplyTask(dialog, this.iv, bmp, 0));
                }
                return;
            }
        default:
            {
                Bitmap bmp = MediaCleanupDialog.decodeSampled(this.file, 1080);
                if(bmp != null) {
                    MediaCleanupDialog dialog = this.cleanupDialog;
                    dialog.mainHandler.post(new BitmapApplyTask(dialog, this.iv, bmp, 3));
                }
                return;
            }
        }
    }
}
