package app.export;

import com.x7890.qmsgextract.MainActivity;

/**
 * Run on each change of the search text (kind 0): saves it as "search" and refilters the list.
 */
public final class ProcessTask implements Runnable {
    public final int kind;
    public final MainActivity activity;

    public ProcessTask(int kind, MainActivity activity) {
        this.kind = kind;
        this.activity = activity;
    }

    @Override
    public final void run() {
        activity.settings.edit().putString("search", activity.searchEdit.getText().toString()).apply();
        activity.applyFilter();
    }
}
