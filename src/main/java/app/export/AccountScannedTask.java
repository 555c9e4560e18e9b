/*
 * Sets the shared state's status text and then passes the scanned account and its changed flag to
 * onAccountScanned, in that order, when run.
 */
package app.export;

import com.x7890.qmsgextract.AppState;

public final class AccountScannedTask implements Runnable {
    public final AppState state;
    public final Account account;
    public final boolean changed;

    public AccountScannedTask(AppState state, Account account, boolean changed) {
        this.state = state;
        this.account = account;
        this.changed = changed;
    }

    @Override
    public final void run() {
        AppState state = this.state;
        state.status = "账号扫描完成";
        state.onAccountScanned(account, changed);
    }
}
