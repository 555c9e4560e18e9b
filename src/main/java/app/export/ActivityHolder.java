/*
 * Holds a single MainActivity reference in an immutable field.
 */
package app.export;

import com.x7890.qmsgextract.MainActivity;

public final class ActivityHolder {
    public final MainActivity activity;
    public ActivityHolder(MainActivity activity) { this.activity = activity; }
}
