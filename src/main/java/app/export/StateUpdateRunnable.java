/*
 * Stores the chats under the account's database folder name in the state's per-account cache and
 * asks the state to notify its activity; modes 0 and 1 do exactly the same work, and mode 2
 * differs only in its status text.
 */
package app.export;

import com.x7890.qmsgextract.AppState;

/**
 * Modes 0 to 2 store chats in the cache under the account key and refresh. Mode 2 also sets the
 * ready status.
 */
public final class StateUpdateRunnable implements Runnable {
    public final int mode;
    public final AppState state;
    public final QqAccount account;
    public final BackupFolder chats;

    public StateUpdateRunnable(AppState state, QqAccount account, BackupFolder chats, int mode) {
        this.mode = mode;
        this.state = state;
        this.account = account;
        this.chats = chats;
    }

    @Override
    public final void run() {
        int i = this.mode;
        BackupFolder chats = this.chats;
        QqAccount account = this.account;
        AppState state = this.state;
        // A mode outside 0 to 2 matches no case and the runnable does nothing, not even a refresh.
        switch (i) {
            case 0: {
                state.cacheInfoByAccount.put(account.getDbFileName(), chats);
                state.notifyActivity();
                return;
            }
            case 1: {
                state.cacheInfoByAccount.put(account.getDbFileName(), chats);
                state.notifyActivity();
                return;
            }
            case 2: {
                state.cacheInfoByAccount.put(account.getDbFileName(), chats);
                // The status text is set before notifyActivity, so the refresh already shows it.
                state.statusText = "聊天记录已就绪";
                state.notifyActivity();
                return;
            }
        }
    }
}
