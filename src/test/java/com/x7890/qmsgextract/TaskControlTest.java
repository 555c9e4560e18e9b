/*
 * Checks AppState's task runner as seen through MainActivity's status text, progress bar and
 * cancel button, along with the about dialog. startTask runs work that receives a token and a
 * reporter. Reports show as a percentage, and a cancelled or replaced task must not report or post
 * any more. Thrown exceptions become status messages and set rootDenied. Each test builds its own
 * activity as a field and waits by polling app.running.
 */
package com.x7890.qmsgextract;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.SharedPreferences;
import android.view.View;

import app.export.RootUnavailableException;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import standin.QqStandIn;

/** 关于, 取消, and how the task runner reports progress, results and failures. */
@RunWith(RobolectricTestRunner.class)
public class TaskControlTest {
    private final AppState app = (AppState) RuntimeEnvironment.getApplication();
    private final SharedPreferences settings = app.getSharedPreferences("settings", 0);
    /**
     * JUnit creates a new instance for each test, so every test gets a freshly set-up activity.
     */
    private final MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();

    private String status() {
        return a.statusText.getText().toString();
    }

    /**
     * Polls up to 500 times, 10 ms apart, while app.running is true, then idles once more so the
     * last post runs.
     */
    private void awaitIdle() throws InterruptedException {
        for (int i = 0; i < 500 && app.running; i++) { Thread.sleep(10); ShadowLooper.idleMainLooper(); }
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void aboutShowsAboutTextTitledWithVersion() throws Exception {
        shadowOf(a).clickMenuItem(6);
        ShadowAlertDialog about = shadowOf(ShadowAlertDialog.getLatestAlertDialog());
        assertEquals("关于 1.0", about.getTitle().toString());
        try (InputStream in = a.getAssets().open("about.txt")) {
            // The about message is the about.txt asset, read as UTF-8 and trimmed.
            assertEquals(new String(in.readAllBytes(), StandardCharsets.UTF_8).trim(), about.getMessage().toString());
        }
    }

    @Test
    public void cancelDuringScanShowsCancelledAndNoLateResult() throws Exception {
        QqStandIn.install().account("nt_qq_10001").group(123456L, "测试群");
        a.findViewById(R.id.authorize).performClick();
        // The cancel button shows as soon as the scan starts, and it is pressed while the scan is
        // still running.
        assertEquals(View.VISIBLE, a.cancelButton.getVisibility());
        a.cancelButton.performClick();
        // The main looper is idled after this so whatever the cancelled scan posted gets to run
        // before the checks.
        app.worker.submit(() -> { }).get(10, TimeUnit.SECONDS); // the scan has ended and posted
        ShadowLooper.idleMainLooper();
        assertEquals("已取消", status());
        assertEquals(View.GONE, a.cancelButton.getVisibility());
        assertEquals(View.GONE, a.progressBar.getVisibility());
        assertTrue(app.groupList.isEmpty()); // the accounts found are not shown
        assertEquals(View.GONE, a.accountSpinner.getVisibility());
        assertNull(app.statusDetail);
        // The default of true makes a missing key fail too, so the flag must be stored as false.
        assertFalse(settings.getBoolean("taskRunning", true));
    }

    @Test
    public void replacedTaskNoLongerReportsOrPosts() throws Exception {
        // go holds the first task between its two reports, firstDone signals that the first task
        // has finished, and second keeps the replacement task running.
        CountDownLatch go = new CountDownLatch(1), firstDone = new CountDownLatch(1), second = new CountDownLatch(1);
        boolean[] late = {false};
        // After being replaced, the first task reports 90 and posts through postIfCurrent; neither
        // may reach the UI, so late stays false.
        app.startTask("正在导出…", (token, reporter) -> {
            reporter.report(40, "正在导出…");
            go.await();
            reporter.report(90, "即将完成");
            app.postIfCurrent(token, () -> late[0] = true);
            firstDone.countDown();
        });
        // Polls until progress is 40, so the first task has made its first report before it is
        // replaced.
        for (int i = 0; i < 500 && app.progress != 40; i++) { Thread.sleep(10); ShadowLooper.idleMainLooper(); }
        // A reported percentage appears in parentheses after the label, and the progress bar turns
        // determinate.
        assertEquals("正在导出…（40%）", status());
        assertFalse(a.progressBar.isIndeterminate());
        // The replacement never reports, so its label shows without a percentage and the bar goes
        // back to indeterminate.
        app.startTask("正在复制全文…", (token, reporter) -> second.await());
        go.countDown();
        assertTrue(firstDone.await(10, TimeUnit.SECONDS));
        ShadowLooper.idleMainLooper();
        assertFalse(late[0]);
        assertTrue(app.running);
        assertEquals("正在复制全文…", status());
        assertTrue(a.progressBar.isIndeterminate());
        // Releasing the second task lets it end; only then does running turn false and the cancel
        // button hide.
        second.countDown();
        awaitIdle();
        assertFalse(app.running);
        assertEquals(View.GONE, a.cancelButton.getVisibility());
    }

    @Test
    public void failuresBecomeMessages() throws Exception {
        settings.edit().putBoolean("authorizedBefore", true).commit();
        // Each row gives the thrown exception, the expected status text (also stored in
        // statusDetail) and the expected rootDenied. An IOException naming a path with ENOSPC
        // gives the storage message, a Chinese message is passed through as it is, and an
        // IOException with no message gives the generic retry text. A RootUnavailableException
        // sets rootDenied, and other types show their simple class name.
        Object[][] cases = {
            {new IOException("/data/x/y.db: ENOSPC"), "文件读写失败，请检查存储空间与访问权限", false},
            {new IOException("全文较长，请保存或分享文件"), "全文较长，请保存或分享文件", false},
            {new IOException(), "任务未完成，请重试", false},
            {new RootUnavailableException(), "ROOT授权已失效，请重新授权后扫描", true},
            {new IllegalStateException("x"), "任务未完成（IllegalStateException）", false},
        };
        for (Object[] c : cases) {
            // The test waits between cases so one throwing task is never replaced by the next
            // before its message shows.
            app.startTask("正在测试…", (token, reporter) -> { throw (Exception) c[0]; });
            awaitIdle();
            assertEquals(c[1], status());
            assertEquals(c[1], app.statusDetail);
            assertEquals(c[2], app.rootDenied);
        }
        settings.edit().putBoolean("authorizedBefore", false).commit();
        // Without authorizedBefore, the same root failure asks the user to grant root and brings
        // the authorize view back.
        app.startTask("正在测试…", (token, reporter) -> { throw new RootUnavailableException(); });
        awaitIdle();
        assertEquals("未获得ROOT权限，请在ROOT管理器中授权", status());
        assertEquals(View.VISIBLE, a.authorizationView.getVisibility());
    }
}
