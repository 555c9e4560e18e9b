/*
 * Runnable that sets a fixed status text on the shared AppState and then calls switchAccount with
 * the given account and flag, in that order.
 */
package app.export;

import com.x7890.qmsgextract.AppState;

public final class ScanCompleteTask implements Runnable {
    public final AppState state;
    public final QqAccount callback;
    public final boolean flag;

    public ScanCompleteTask(AppState state, QqAccount callback, boolean flag) {
        this.state = state;
        this.callback = callback;
        this.flag = flag;
    }

    @Override
    public void run() {
        state.statusText = "\u8d26\u53f7\u626b\u63cf\u5b8c\u6210";
        state.switchAccount(callback, flag);
    }
}
