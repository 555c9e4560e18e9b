/*
 * Drives the account scan end to end under Robolectric. Clicking authorize, or calling
 * AppState.startTask with a RootAccountScanner, runs the scan as a background task; await polls
 * the app's running flag and drains the main looper so results reach the activity. The tests check
 * the status shown before any account data is installed and the spinner of accounts. They also
 * check that switching the spinner saves the choice under the "account" key of the settings
 * preferences, and that a saved account is chosen when present and the first one otherwise.
 */
package com.x7890.qmsgextract;

import static org.junit.Assert.*;

import android.content.SharedPreferences;
import android.view.View;

import app.export.ChatTarget;
import app.export.RootAccountScanner;
import app.export.SnapshotCache;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import standin.QqStandIn;

/** The account scan (authorize button, spinner) and the account choice it rests on. */
@RunWith(RobolectricTestRunner.class)
public class AccountScanTest {
    private final AppState app = (AppState) RuntimeEnvironment.getApplication();
    private final SharedPreferences settings = app.getSharedPreferences("settings", 0);

    /**
     * Waits up to 1500 rounds of 10 ms, about 15 seconds, while a task runs, then drains the
     * looper once more for results posted at the end.
     */
    private void await() throws InterruptedException {
        for (int i = 0; i < 1500 && app.running; i++) { Thread.sleep(10); ShadowLooper.idleMainLooper(); }
        ShadowLooper.idleMainLooper();
    }

    private String firstGroup(MainActivity a) {
        return ((ChatTarget) a.filteredItems.get(0)).chatName;
    }

    @Test
    public void authorizeListsAccountsAndSpinnerSwitchesAccount() throws Exception {
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        a.findViewById(R.id.authorize).performClick();
        await();
        // Before anything is installed the scan finds nothing, and the authorization view stays
        // visible.
        assertEquals("未检测到已安装的QQ", a.statusText.getText().toString());
        assertEquals(View.VISIBLE, a.authorizationView.getVisibility());

        QqStandIn qq = QqStandIn.install();
        // Account b is added before a, yet a is selected and shown first, so the list is ordered
        // by name rather than by insertion.
        qq.account("nt_qq_b").group(2, "乙群");
        qq.account("nt_qq_a").group(1, "甲群");
        a.findViewById(R.id.authorize).performClick();
        await();
        assertEquals(View.GONE, a.authorizationView.getVisibility());
        assertEquals(View.VISIBLE, a.accountSpinner.getVisibility());
        assertEquals(2, a.accountSpinner.getCount());
        assertEquals("nt_qq_a", a.accountSpinner.getSelectedItem().toString());
        assertEquals("甲群", firstGroup(a));

        // Selecting the second entry starts a reload; idling delivers the selection event before
        // await waits for the task.
        a.accountSpinner.setSelection(1);
        ShadowLooper.idleMainLooper();
        await();
        assertEquals("nt_qq_b", app.currentAccount.getDbFileName());
        assertEquals("nt_qq_b", settings.getString("account", null));
        assertEquals("乙群", firstGroup(a));
    }

    @Test
    public void savedAccountIsChosenElseTheFirst() throws Exception {
        QqStandIn qq = QqStandIn.install();
        qq.account("nt_qq_b");
        qq.account("nt_qq_a");
        // commit rather than apply, so the value is stored before the scan reads it.
        settings.edit().putString("account", "nt_qq_b").commit();
        app.startTask("正在扫描QQ账号…", new RootAccountScanner(app, false));
        await();
        assertEquals("nt_qq_b", app.currentAccount.getDbFileName());
        assertEquals(2, app.groupList.size());

        // A saved account that no longer exists falls back to the first account, nt_qq_a.
        settings.edit().putString("account", "nt_qq_gone").commit();
        app.startTask("正在扫描QQ账号…", new RootAccountScanner(app, false));
        await();
        assertEquals("nt_qq_a", app.currentAccount.getDbFileName());
    }

    @Test
    public void qqWithoutAccountsListsNoneAndLoadsNothing() throws Exception {
        QqStandIn qq = QqStandIn.install();
        // Only the account database folder exists, with no account inside, so nothing is selected,
        // loaded or reported.
        assertTrue(new File(qq.dataDir, SnapshotCache.ACCOUNT_DB_DIR).mkdirs());
        app.startTask("正在扫描QQ账号…", new RootAccountScanner(app, false));
        await();
        assertTrue(app.groupList.isEmpty());
        assertNull(app.currentAccount);
        assertTrue(app.cacheInfoByAccount.isEmpty());
        assertNull(app.statusDetail);
    }
}
