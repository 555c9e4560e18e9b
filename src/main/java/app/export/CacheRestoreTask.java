package app.export;

import com.x7890.qmsgextract.AppState;

import java.util.ArrayList;

/**
 * Main-thread end of a successful restore (kind 0 undoes the latest batch, kind 1 restores the
 * selection): the restored files go back into the image index, and the status reports them.
 */
public final class CacheRestoreTask implements Runnable {
    public final AppState state;
    public final ImageIndex index;
    public final ArrayList records;
    public final RestoreResult result;
    public final int kind;

    public CacheRestoreTask(AppState state, ImageIndex index, ArrayList records, RestoreResult result, int kind) {
        this.state = state;
        this.index = index;
        this.records = records;
        this.result = result;
        this.kind = kind;
    }

    @Override
    public void run() {
        if (index != null && !records.isEmpty()) index.addEntries(records);
        state.statusText = "已恢复" + result.fileCount + "个缓存文件（" + AppState.formatSize(result.freedBytes) + "）";
        state.notifyActivity();
    }
}
