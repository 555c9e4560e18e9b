/*
 * Stores a newly built image index in AppState under the account's database file name, replacing
 * any earlier one. It then sets the status text according to whether old cache cleanup was left
 * unfinished, and notifies the activity.
 */
package app.export;

import com.x7890.qmsgextract.AppState;

public final class CacheReadyTask implements Runnable {
    public final AppState state;
    public final QqAccount account;
    public final ImageIndex cache;
    public final boolean hadOldCache;

    public CacheReadyTask(AppState state, QqAccount account, ImageIndex cache, boolean hadOldCache) {
        this.state = state;
        this.account = account;
        this.cache = cache;
        this.hadOldCache = hadOldCache;
    }

    @Override
    public void run() {
        state.cacheIndexByAccount.put(account.getDbFileName(), cache);
        //旧缓存清理未完成时提示可在菜单中重试
        state.statusText = hadOldCache
                ? "聊天记录已就绪（旧缓存清理未完成，可在菜单中重试）"
                : "聊天记录与图片缓存已就绪";
        state.notifyActivity();
    }
}
