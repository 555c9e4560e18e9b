/*
 * Restores the preview scroll: a non-negative position scrolls to that y offset, and a negative
 * one jumps to the bottom.
 */
package app.export;

import android.view.View;

import com.x7890.qmsgextract.MainActivity;

public final class ScrollRunnable implements Runnable {
    public final MainActivity activity;
    public final int position;

    public ScrollRunnable(MainActivity activity, int position) {
        this.activity = activity;
        this.position = position;
    }

    @Override
    public final void run() {
        MainActivity activity = this.activity;
        int position = this.position;
        if (position >= 0) {
            activity.previewScrollView.scrollTo(0, position);
        } else {
            activity.previewScrollView.fullScroll(View.FOCUS_DOWN);
        }
    }
}
