package app.export;

import android.content.Context;
import android.content.pm.ApplicationInfo;

import com.x7890.qmsgextract.AppState;

import java.util.ArrayList;
import java.util.Comparator;

/**
 * Finds QQ's accounts: looks QQ up in the package manager (a missing package ends the task with
 * "未检测到已安装的QQ"), lists the account chat databases through root, publishes the list with
 * the saved or first account selected, then switches to that account.
 */
public final class RootAccountScanner implements Step {
    public final AppState appState;
    public final boolean force;

    public RootAccountScanner(AppState appState, boolean force) {
        this.appState = appState;
        this.force = force;
    }

    @Override
    public void process(CancelToken token, ProgressReporter reporter) throws Exception {
        ApplicationInfo info = appState.getPackageManager().getApplicationInfo(SnapshotCache.QQ_PACKAGE, 0);
        String base = info.dataDir + "/" + SnapshotCache.ACCOUNT_DB_DIR;
        String found = new RootShell(token).runCommand("find " + RootShell.shellQuote(base)
            + " -mindepth 2 -maxdepth 2 -type f -name " + RootShell.shellQuote(SnapshotCache.MSG_DB_NAME));
        ArrayList<QqAccount> accounts = new ArrayList<>();
        for (String path : found.split("\n")) {
            if (path.isEmpty()) continue;
            // The account key is the name of the folder that holds the database.
            String folder = path.substring(0, path.lastIndexOf('/'));
            accounts.add(new QqAccount(folder.substring(folder.lastIndexOf('/') + 1), path));
        }
        accounts.sort(Comparator.comparing(QqAccount::getDbFileName));
        String saved = appState.getSharedPreferences("settings", Context.MODE_PRIVATE).getString("account", null);
        QqAccount selected = accounts.isEmpty() ? null : accounts.get(0);
        for (QqAccount account : accounts) {
            if (account.getDbFileName().equals(saved)) selected = account;
        }
        token.throwIfCancelled();
        appState.postIfCurrent(token, new UiUpdateTask(appState, accounts, selected, 1));
        if (selected != null) {
            appState.postIfCurrent(token, new ScanCompleteTask(appState, selected, force));
        }
    }
}
