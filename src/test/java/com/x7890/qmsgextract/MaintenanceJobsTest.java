/*
 * Exercises three menu jobs of MainActivity: moving the exported text aside, bringing it back, and
 * clearing the cached database snapshots. setUp writes a one-message export into the cache's
 * exports folder and saves a copy to Download with CacheTrashUtil.saveToDownloads. It then writes
 * the recent_export preferences that describe the export and calls restoreRecentExport, so
 * appState holds it as the current export. Each test goes through menu, which clicks an item,
 * presses one button of the dialog it shows and waits for the task. The tests then check the
 * files, the preferences, the trash directory and the status text.
 */
package com.x7890.qmsgextract;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Environment;
import android.widget.ListView;
import app.cache.trash.CacheTrashUtil;
import app.export.CancelToken;
import java.io.File;
import java.nio.file.Files;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import standin.MediaStoreStandIn;
import standin.QqStandIn;

/** 清理已导出文本 / 恢复已清理文本 and 清理缓存数据库, from the menu. */
@RunWith(RobolectricTestRunner.class)
public class MaintenanceJobsTest {
    MainActivity activity;
    AppState appState;
    File export, downloads;
    SharedPreferences recent;
    /**
     * These exact bytes are compared after a restore, both in the cache copy and in the Download
     * copy.
     */
    final byte[] text = "张三：你好\n".getBytes();

    @Before
    public void setUp() throws Exception {
        MediaStoreStandIn.install();
        QqStandIn.Account acc = QqStandIn.install().account("nt_qq_10001");
        acc.group(111111L, "甲群").groupMessage(111111L, 1000, "10002", "张三", QqStandIn.body().text("你好").bytes());
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        appState = activity.appState;
        // an earlier export of 甲群, saved to Download as the app saves it
        export = new File(appState.getCacheDir(), "exports/group_111111_1000.txt");
        export.getParentFile().mkdirs();
        Files.write(export.toPath(), text);
        // The Uri returned here is stored as "saved", and one test checks that a restore replaces
        // it with a new one.
        Uri saved = CacheTrashUtil.saveToDownloads(appState, export, "甲群_1.txt", new CancelToken());
        recent = appState.getSharedPreferences("recent_export", 0);
        // The values mix int, long, boolean and string types; a restore must give messages back as
        // an int and characters as a long.
        recent.edit().putString("file", export.getName()).putInt("parts", 1).putString("saved", saved.toString())
                .putInt("messages", 1).putLong("characters", 5).putBoolean("lengthStopped", false).commit();
        appState.restoreRecentExport();
        // Cleaning removes this Download/QmsgExtract folder entirely, and a restore recreates the
        // file inside it under its saved name.
        downloads = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "QmsgExtract");
    }

    /**
     * Idles once, then requires three polls in a row with appState.running false, 10 ms apart, for
     * at most 3000 polls. It idles once more at the end so the task's last post runs.
     */
    void waitForTasks() throws InterruptedException {
        ShadowLooper.idleMainLooper();
        for (int i = 0, idle = 0; i < 3000 && idle < 3; i++) {
            ShadowLooper.idleMainLooper();
            idle = appState.running ? 0 : idle + 1;
            Thread.sleep(10);
        }
        ShadowLooper.idleMainLooper();
    }

    /** Opens menu item id and presses the given button of the dialog it shows. */
    void menu(int id, int button) throws InterruptedException {
        shadowOf(activity).clickMenuItem(id);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // The button must be visible before it is clicked, so a dialog that hides that button
        // fails here instead of the click silently doing nothing.
        assertTrue(dialog.getButton(button).getVisibility() == android.view.View.VISIBLE);
        dialog.getButton(button).performClick();
        waitForTasks();
    }

    @Test
    public void exportedTextIsMovedAsideAndBroughtBack() throws Exception {
        // Cleaning deletes the Download copy and the cache file, clears currentExport and empties
        // recent_export.
        menu(5, DialogInterface.BUTTON_POSITIVE); // 清理已导出文本 → 清理
        assertEquals("导出文件已清理", appState.statusText);
        assertFalse(downloads.exists());
        assertFalse(export.exists());
        assertNull(appState.currentExport);
        assertTrue(recent.getAll().isEmpty());
        // The resultVersion value before the restore, so the test can show that a restore raises
        // it.
        long counter = appState.resultVersion;

        menu(5, DialogInterface.BUTTON_NEUTRAL); // 恢复已清理文本
        assertEquals("已恢复导出文件", appState.statusText);
        assertArrayEquals(text, Files.readAllBytes(export.toPath()));
        assertArrayEquals(text, Files.readAllBytes(new File(downloads, "甲群_1.txt").toPath()));
        // the manifest gives the preferences back with their types
        assertEquals(1, recent.getInt("messages", 0));
        assertEquals(5L, recent.getLong("characters", 0));
        assertNotNull(appState.currentExport);
        assertTrue(appState.resultVersion > counter);
        // The export trash directory is removed once its batch has been fully restored.
        assertFalse(CacheTrashUtil.getExportTrashDirectory(appState).exists());
    }

    @Test
    public void aSavedDownloadSavedAgainKeepsItsNewUri() throws Exception {
        java.util.Map<String, ?> before = recent.getAll();
        menu(5, DialogInterface.BUTTON_POSITIVE);
        // the cleanup stopped before the preferences were cleared
        SharedPreferences.Editor edit = recent.edit();
        // Each value is put back with its own type; anything that is not an Integer, Long or
        // Boolean is cast to String.
        for (java.util.Map.Entry<String, ?> e : before.entrySet()) {
            if (e.getValue() instanceof Integer) edit.putInt(e.getKey(), (Integer) e.getValue());
            else if (e.getValue() instanceof Long) edit.putLong(e.getKey(), (Long) e.getValue());
            else if (e.getValue() instanceof Boolean) edit.putBoolean(e.getKey(), (Boolean) e.getValue());
            else edit.putString(e.getKey(), (String) e.getValue());
        }
        edit.commit();
        menu(5, DialogInterface.BUTTON_NEUTRAL);
        assertEquals("已恢复导出文件", appState.statusText);
        String saved = recent.getString("saved", null);
        assertNotNull(saved);
        assertNotEquals(before.get("saved"), saved); // the download was saved again under a new Uri
        assertEquals(Uri.parse(saved), appState.savedUri);
    }

    @Test
    public void aNameClashStopsTheRestoreWithoutOverwriting() throws Exception {
        // After cleaning, a new file with the same name is written to exports, so the restore must
        // refuse to overwrite it. The newer content is kept, and the single batch stays in the
        // export trash.
        menu(5, DialogInterface.BUTTON_POSITIVE);
        File other = new File(export.getParentFile(), "other.txt");
        byte[] newer = "newer".getBytes();
        export.getParentFile().mkdirs();
        Files.write(export.toPath(), newer); // a new export with the same name
        Files.write(other.toPath(), newer);
        menu(5, DialogInterface.BUTTON_NEUTRAL);
        assertEquals("临时导出存在同名文件，未覆盖", appState.statusText);
        assertArrayEquals(newer, Files.readAllBytes(export.toPath()));
        assertEquals(1, CacheTrashUtil.getExportTrashDirectory(appState).list().length); // the batch is kept
    }

    @Test
    public void cacheDatabaseCleanupDropsTheSnapshotsUntilTheNextLoad() throws Exception {
        // Authorizing runs a scan that fills both the snapshot directory and the group list, which
        // is what the cleanup then removes.
        activity.findViewById(R.id.authorize).performClick();
        waitForTasks();
        ListView groups = (ListView) activity.findViewById(R.id.groups);
        assertEquals(1, groups.getAdapter().getCount());
        File snapshots = appState.cacheStore.directory;
        assertTrue(snapshots.list().length > 0);
        menu(4, DialogInterface.BUTTON_POSITIVE); // 清理缓存数据库 → 清理
        assertEquals("已清理缓存", appState.statusText);
        // Cleaning removes the snapshot directory and empties cacheIndexByAccount; the next scan
        // rebuilds both, and the list again shows one group.
        assertFalse(snapshots.exists());
        assertTrue(appState.cacheIndexByAccount.isEmpty());
        shadowOf(activity).clickMenuItem(1); // 重新扫描数据库: a fresh snapshot
        waitForTasks();
        assertTrue(snapshots.list().length > 0);
        assertEquals(1, groups.getAdapter().getCount());
    }
}
