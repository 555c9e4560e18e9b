/*
 * Starts MainActivity under Robolectric from different stored states and checks what appears
 * first. With no accounts the authorize view shows; with authorizedBefore a scan runs by itself;
 * with taskRunning left set a note is shown; and a recent export is reloaded or dropped. Tests
 * that simulate a restart call AppState.onCreate again before building the activity, so the
 * application reads its preferences anew. The export helper writes a real file, saves it as the
 * recent export and clears currentExport, so only the stored copy remains.
 */
package com.x7890.qmsgextract;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.SharedPreferences;
import android.view.View;
import android.widget.TextView;

import app.cache.trash.CacheTrashUtil;
import app.export.ExportResult;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import standin.QqStandIn;

/** The start, the automatic scan, the report of a task that died, the restored export. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {
    /**
     * The Robolectric application cast to AppState, together with its "settings" preferences,
     * which the start reads.
     */
    private final AppState app = (AppState) RuntimeEnvironment.getApplication();
    private final SharedPreferences settings = app.getSharedPreferences("settings", 0);

    private MainActivity start() {
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    /**
     * Polls up to 500 times, 10 ms apart, while app.running is true. It stops the first time
     * running reads false, then idles once more so the last post runs.
     */
    private void awaitIdle() throws InterruptedException {
        for (int i = 0; i < 500 && app.running; i++) { Thread.sleep(10); ShadowLooper.idleMainLooper(); }
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void startWithoutAccountsShowsAuthorizeView() {
        MainActivity a = start();
        assertEquals(View.VISIBLE, a.authorizationView.getVisibility());
        assertEquals(View.GONE, a.accountSpinner.getVisibility());
        assertEquals(View.GONE, a.statusText.getVisibility());
        // With no accounts and no earlier authorization, nothing starts on its own.
        assertFalse(app.running);
    }

    @Test
    public void authorizedBeforeScansByItself() throws Exception {
        QqStandIn.install().account("nt_qq_10001").group(123456L, "测试群");
        // With authorizedBefore set, the activity scans on start without the authorize button
        // being pressed.
        settings.edit().putBoolean("authorizedBefore", true).commit();
        MainActivity a = start();
        awaitIdle();
        assertEquals(1, app.groupList.size());
        assertEquals(View.VISIBLE, a.accountSpinner.getVisibility());
        assertEquals(View.GONE, a.authorizationView.getVisibility());
        assertEquals(1, a.filteredItems.size());
        // The default of true means a missing key also fails, so the flag must be stored and false
        // once the scan ends.
        assertFalse(settings.getBoolean("taskRunning", true));
    }

    @Test
    public void taskLeftRunningByDeadProcessIsReported() {
        // A true flag stands for a task left running by a process that died; onCreate reads it,
        // the activity shows the retry note, and the flag is reset.
        settings.edit().putBoolean("taskRunning", true).commit();
        app.onCreate(); // the process starts again
        MainActivity a = start();
        assertEquals("上次任务未完成，请重试", a.statusText.getText().toString());
        assertEquals(View.VISIBLE, a.statusText.getVisibility());
        assertFalse(settings.getBoolean("taskRunning", true));
        assertFalse(app.running);
    }

    /**
     * Builds an ExportResult under cache/exports. With one part, the part is the path itself. With
     * more parts, the names come from buildPartFile for 1 through parts, but only part 1 is
     * written, so export(2) leaves part 2 missing. characters 5 and messages 2 feed the summary
     * 共2条消息，5字.
     */
    private ExportResult export(int parts) throws Exception {
        File dir = new File(app.getCacheDir(), "exports");
        dir.mkdirs();
        ExportResult r = new ExportResult();
        r.path = new File(dir, "group_42_1700000000000.txt");
        Files.write(r.path.toPath(), "张三：你好\n李四：在\n".getBytes(StandardCharsets.UTF_8));
        if (parts == 1) r.parts.add(r.path);
        else for (int i = 1; i <= parts; i++) r.parts.add(CacheTrashUtil.buildPartFile(r.path, i));
        if (parts > 1) Files.write(r.parts.get(0).toPath(), "x".getBytes(StandardCharsets.UTF_8));
        r.characters = 5;
        r.messages = 2;
        r.earliest = 1700000000L;
        r.latest = 1700100000L;
        app.currentExport = r;
        app.exportName = "测试群.txt";
        app.saveRecentExport();
        // Cleared after saving, so currentExport can only come back from what onCreate restores.
        app.currentExport = null;
        return r;
    }

    @Test
    public void lastExportComesBackAfterRestart() throws Exception {
        ExportResult saved = export(1);
        app.onCreate();
        MainActivity a = start();
        // Menu item 3 opens the preview dialog for the restored export, whose summary starts with
        // the message and character counts.
        shadowOf(a).clickMenuItem(3); // 查看上次导出文本
        Dialog d = ShadowDialog.getLatestDialog();
        assertTrue(d.isShowing());
        String summary = ((TextView) d.findViewById(R.id.export_summary)).getText().toString();
        assertTrue(summary, summary.startsWith("共2条消息，5字（"));
        assertEquals(saved.path, app.currentExport.path);
        assertEquals("测试群.txt", app.exportName);
        // The preview text loads in the background; this waits up to about 5 s for previewContent
        // before reading the view.
        for (int i = 0; i < 500 && app.previewContent == null; i++) { Thread.sleep(10); ShadowLooper.idleMainLooper(); }
        ShadowLooper.idleMainLooper();
        assertEquals("张三：你好\n李四：在\n", a.previewText.getText().toString());
    }

    @Test
    public void exportWithMissingPartIsForgotten() throws Exception {
        export(2); // part 2 is missing
        app.onCreate();
        // With a part missing, onCreate drops the export and empties recent_export, so menu item 3
        // then shows the no-export dialog.
        assertNull(app.currentExport);
        assertTrue(app.getSharedPreferences("recent_export", 0).getAll().isEmpty());
        MainActivity a = start();
        shadowOf(a).clickMenuItem(3);
        assertEquals("暂无可用的导出文本", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
    }
}
