package app.export;

import com.x7890.qmsgextract.MainActivity;

/**
 * Listener payload of the picker in modes 1 and 2: the activity, the chat the images belong to,
 * and the action index (0 moves the selection to the trash, 1 exports it as images).
 */
public final class ActivityItem {
    public final MainActivity activity;
    public final ChatTarget entry;
    public final int index;

    public ActivityItem(MainActivity activity, ChatTarget entry, int index) {
        this.activity = activity;
        this.entry = entry;
        this.index = index;
    }
}
