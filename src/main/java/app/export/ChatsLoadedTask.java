package app.export;

import com.x7890.qmsgextract.AppState;

/**
 * Modes 0 to 2 store chats in the cache under the account key and refresh. Mode 2 also sets the
 * ready status and queues mode 3 on the executor.
 */
public final class ChatsLoadedTask implements Runnable {
    public final int mode;
    public final AppState state;
    public final Account account;
    public final LoadedChats chats;

    public ChatsLoadedTask(AppState state, Account account, LoadedChats chats, int mode) {
        this.mode = mode;
        this.state = state;
        this.account = account;
        this.chats = chats;
    }

    @Override
    public final void run() {
        int i = this.mode;
        LoadedChats chats = this.chats;
        Account account = this.account;
        AppState state = this.state;
        switch (i) {
            case 0: {
                state.cache.put(account.key(), chats);
                state.refresh();
                return;
            }
            case 1: {
                state.cache.put(account.key(), chats);
                state.refresh();
                return;
            }
            case 2: {
                state.cache.put(account.key(), chats);
                state.status = "聊天记录已就绪";
                state.refresh();
                state.executor.execute(new ChatsLoadedTask(state, account, chats, 3));
                return;
            }
            // Any mode other than 0, 1 or 2 lands here. The exception is swallowed once the
            // UiAction is posted.
            default: {
                int z = AppState.UNSET;
                try {
                    state.exporter.prepare(account, chats.messages);
                } catch (Exception ignore) {
                    // Failures are reported on the main thread
                    state.handler.post(new UiAction(state, 3));
                }
                return;
            }
        }
    }
}
