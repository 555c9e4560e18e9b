package app.export;

import com.x7890.qmsgextract.AppState;

import java.util.ArrayList;

/**
 * Main-thread repair of the image index after a trash task stopped early. Kinds 0 and 1 add back
 * the records restored so far; kind 2 removes the relative paths moved to the trash so far.
 */
public final class AppActionTask implements Runnable {
    public final AppState state;
    public final ImageIndex index;
    public final ArrayList list;
    public final int kind;

    public AppActionTask(AppState state, ImageIndex index, ArrayList list, int kind) {
        this.state = state;
        this.index = index;
        this.list = list;
        this.kind = kind;
    }

    @Override
    public void run() {
        if (kind == 2) index.removeEntries(list);
        else index.addEntries(list);
        state.notifyActivity();
    }
}
