package app.export;

import android.graphics.Bitmap;
import android.widget.ImageView;

/**
 * Sets a decoded big image on its view on the main thread, unless the picker was closed. Every
 * mode behaves the same.
 */
public final class BitmapApplyTask implements Runnable {
    public final MediaCleanupDialog dialog;
    public final ImageView view;
    public final Bitmap bitmap;
    public final int mode;

    public BitmapApplyTask(MediaCleanupDialog dialog, ImageView view, Bitmap bitmap, int mode) {
        this.dialog = dialog;
        this.view = view;
        this.bitmap = bitmap;
        this.mode = mode;
    }

    @Override
    public void run() {
        if (!dialog.cancelled) view.setImageBitmap(bitmap);
    }
}
