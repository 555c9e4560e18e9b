/*
 * Publishes a finished cache index. run stores it in the shared AppState map under the account's
 * database file name, sets a status message saying chat records and the image cache are ready, and
 * notifies the activity. Both switch branches do the same work, so kind does not change the
 * outcome.
 */
package app.export;

import com.x7890.qmsgextract.AppState;

public final class CacheSaveTask implements Runnable {
    public final int kind;
    public final AppState state;
    public final QqAccount keySource;
    public final ImageIndex value;

    public CacheSaveTask(AppState state, QqAccount account, ImageIndex index, int mode) {
        kind = mode;
        this.state = state;
        keySource = account;
        value = index;
    }

    @Override
    public final void run() {
        switch (kind) {
            case 0: {
                AppState appState = state;
                // A later save for the same account replaces the earlier index.
                appState.cacheIndexByAccount.put(keySource.getDbFileName(), value);
                appState.statusText = "聊天记录与图片缓存已就绪";
                appState.notifyActivity();
                break;
            }
            default: {
                AppState appState = state;
                appState.cacheIndexByAccount.put(keySource.getDbFileName(), value);
                appState.statusText = "聊天记录与图片缓存已就绪";
                appState.notifyActivity();
                break;
            }
        }
    }
}
