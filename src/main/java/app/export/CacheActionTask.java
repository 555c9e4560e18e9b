package app.export;

import com.x7890.qmsgextract.AppState;

/**
 * Runnable that changes the shared AppState according to mode and always ends with notifyActivity.
 * Mode 0 empties both per-account cache maps. Mode 1 restores the recent export and increases
 * counter only if that left an export file. Any other mode changes only the status text.
 */
public final class CacheActionTask implements Runnable {
    public final int mode;
    public final AppState state;

    public CacheActionTask(AppState state, int mode) {
        this.mode = mode;
        this.state = state;
    }

    @Override
    public void run() {
        switch (mode) {
            case 0:
                state.cacheInfoByAccount.clear();
                state.cacheIndexByAccount.clear();
                state.statusText = "\u5df2\u6e05\u7406\u7f13\u5b58";
                break;
            case 1:
                state.restoreRecentExport();
                if (state.currentExport != null) {
                    state.resultVersion++;
                }
                state.statusText = "\u5df2\u6062\u590d\u5bfc\u51fa\u6587\u4ef6";
                break;
            default:
                state.statusText = "\u56fe\u7247\u7f13\u5b58\u5df2\u5237\u65b0";
                break;
        }
        state.notifyActivity();
    }
}
