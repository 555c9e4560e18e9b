/*
 * A FrameLayout that measures its height with the width spec, so it lays out as a square.
 */
package app.export;

import android.content.Context;
import android.widget.FrameLayout;

public final class SquareFrameLayout extends FrameLayout {
    public SquareFrameLayout(Context context) { super(context); }
    @Override public final void onMeasure(int w, int h) { super.onMeasure(w, w); }
}
