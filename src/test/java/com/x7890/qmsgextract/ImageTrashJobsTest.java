/*
 * Drives MainActivity under Robolectric through the sticker cleanup for one group. Two cached
 * images are moved to the trash and undo puts them back byte for byte. In a second run the trash
 * menu restores one image, deletes the other for good, and later empties the trash. setUp builds
 * one account with two sticker messages and their cached files, keeps their bytes, opens the
 * activity and presses authorize. cleanBoth is the shared path from the group list to the
 * completion dialog, and every step that starts work waits on appState.running through
 * waitForTasks before asserting.
 */
package com.x7890.qmsgextract;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import java.io.File;
import java.nio.file.Files;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowStatFs;
import standin.QqStandIn;

/** From the start: clean a group's stickers into the trash, undo it, and the trash menu. */
@RunWith(RobolectricTestRunner.class)
public class ImageTrashJobsTest {
    /**
     * Seconds, fixed once per class load; the messages at NOW - 300 and NOW - 200 give the two
     * stickers distinct times, with the first one older.
     */
    static final long NOW = System.currentTimeMillis() / 1000;
    MainActivity activity;
    AppState appState;
    File a, b;
    byte[] aBytes, bBytes;

    @Before
    public void setUp() throws Exception {
        ShadowStatFs.registerStats("/", 1 << 20, 1 << 20, 1 << 20); // the phone has free space
        QqStandIn.Account acc = QqStandIn.install().account("nt_qq_10001");
        acc.group(111111L, "甲群");
        acc.groupMessage(111111L, NOW - 300, "10002", "张三", QqStandIn.body().sticker(QqStandIn.md5(1)).bytes());
        acc.groupMessage(111111L, NOW - 200, "10003", "李四", QqStandIn.body().sticker(QqStandIn.md5(2)).bytes());
        // Each cached file is 1024 bytes, so two of them show as 2.0KB in the labels and one shows
        // as 1.0KB.
        a = QqStandIn.cachedImage("chatimg", QqStandIn.md5(1), "gif", 1024, NOW - 300);
        b = QqStandIn.cachedImage("chatimg", QqStandIn.md5(2), "gif", 1024, NOW - 200);
        // The bytes are read before the activity starts, so the restored files can later be
        // compared with the original content.
        aBytes = Files.readAllBytes(a.toPath());
        bBytes = Files.readAllBytes(b.toPath());
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        appState = activity.appState;
        // Authorize starts the scan, and waiting here means the group list is filled before any
        // test clicks its first row.
        activity.findViewById(R.id.authorize).performClick();
        waitForTasks();
    }

    /**
     * Idles the main looper so posted results run, and resets the idle count whenever
     * appState.running is true. It returns after three quiet polls in a row, or gives up after
     * 3000 polls of 10 ms (about 30 s), then idles once more for the last post.
     */
    void waitForTasks() throws InterruptedException {
        for (int i = 0, idle = 0; i < 3000 && idle < 3; i++) {
            ShadowLooper.idleMainLooper();
            idle = appState.running ? 0 : idle + 1;
            Thread.sleep(10);
        }
        ShadowLooper.idleMainLooper();
    }

    /**
     * Searches depth first, checking the view before its children, and returns the first TextView
     * whose text starts with prefix, or null. Buttons are TextViews, so they match too.
     */
    static View find(View view, String prefix) {
        if (view instanceof TextView && ((TextView) view).getText().toString().startsWith(prefix)) return view;
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View found = find(((ViewGroup) view).getChildAt(i), prefix);
            if (found != null) return found;
        }
        return null;
    }

    /**
     * Fails with the prefix as its message if nothing matches or the match is disabled, so a
     * changed label or enabled state shows up here rather than as a click that does nothing.
     */
    void click(View root, String prefix) {
        View v = find(root, prefix);
        assertNotNull(prefix, v);
        assertTrue(prefix, v.isEnabled());
        v.performClick();
    }

    /**
     * Both the cleanup picker and the trash menu are read through trashDialog, so this one root
     * serves both flows.
     */
    View picker() {
        return activity.trashDialog.getWindow().getDecorView();
    }

    AlertDialog latest() {
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    String message(AlertDialog d) {
        return ((TextView) d.findViewById(android.R.id.message)).getText().toString();
    }

    /** 清理图片 tab → 预览并筛选 → picker → 移入回收站; returns the completion dialog. */
    AlertDialog cleanBoth() throws Exception {
        ((ListView) activity.findViewById(R.id.groups)).performItemClick(null, 0, 111111L);
        ShadowLooper.idleMainLooper();
        click(activity.detailDialog.getWindow().getDecorView(), "清理图片");
        Button positive = activity.detailDialog.getButton(DialogInterface.BUTTON_POSITIVE);
        // The positive label carries the count and total size of the matched cache: two 1024-byte
        // files read as 2项，2.0KB.
        assertEquals("预览并筛选（2项，2.0KB）", positive.getText().toString());
        positive.performClick();
        // thumbnails are pulled through root into media_preview and drawn in the grid
        TextView progress = (TextView) find(picker(), "正在加载缩略图");
        GridView grid = findGrid(picker());
        // Polls up to 500 times, 10 ms apart, until cell 0 has a drawable and the progress text
        // ends in 2/2, so both thumbnails are in.
        for (int i = 0; i < 500 && (thumbnail(grid) == null || !progress.getText().toString().endsWith("2/2")); i++) {
            Thread.sleep(10);
            ShadowLooper.idleMainLooper();
        }
        assertEquals("正在加载缩略图2/2", progress.getText().toString());
        assertNotNull(thumbnail(grid));
        // long press: the large image, whose button toggles the pick
        grid.getOnItemLongClickListener().onItemLongClick(grid, null, 0, 0);
        // The large-image dialog is titled with the kind and size of cell 0; its positive button
        // unticks that item, so the header drops to 1 of 2 selected.
        assertEquals("表情（1.0KB）", shadowOf(latest()).getTitle().toString());
        latest().getButton(DialogInterface.BUTTON_POSITIVE).performClick(); // 取消勾选
        ShadowLooper.idleMainLooper();
        assertNotNull(find(picker(), "甲群·已选1/2项"));
        // With nothing selected the move button reads 0 items and must be disabled; selecting all
        // again re-enables it with the 2-item, 2.0KB total.
        click(picker(), "全不选");
        assertFalse(find(picker(), "移入回收站（0项").isEnabled()); // nothing selected: the action stays disabled
        click(picker(), "全选");
        click(picker(), "移入回收站（2项，2.0KB）");
        waitForTasks();
        // After the move finishes, the latest alert dialog is the completion dialog, which callers
        // use for undo or to empty the trash.
        return latest();
    }

    @Test
    public void cleanMovesToTrashAndUndoRestoresTheSameBytes() throws Exception {
        AlertDialog done = cleanBoth();
        assertEquals("图片缓存清理完成", shadowOf(done).getTitle().toString());
        assertTrue(message(done), message(done).startsWith("已清理2个文件（2.0KB）"));
        // Both source files must be gone after the move, and the neutral button then undoes this
        // batch only.
        assertFalse(a.exists() || b.exists());
        assertEquals("已将2个缓存文件移入回收站", appState.statusText);
        done.getButton(DialogInterface.BUTTON_NEUTRAL).performClick(); // 撤销本次清理
        waitForTasks();
        assertArrayEquals(aBytes, Files.readAllBytes(a.toPath()));
        assertArrayEquals(bBytes, Files.readAllBytes(b.toPath()));
        assertEquals("已恢复2个缓存文件（2.0KB）", appState.statusText);
        // An undo that restores everything leaves the trash count at 0.
        assertEquals(0, app.cache.trash.CacheTrashUtil.getTrashStats(activity).count);
    }

    @Test
    public void trashMenuRestoresSelectedDeletesForGoodAndEmpties() throws Exception {
        // Dismissing through the negative button keeps both files in the trash, so the menu then
        // lists 2 files.
        cleanBoth().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(activity).clickMenuItem(8); // 图片回收站
        assertNotNull(find(picker(), "图片回收站（共2个文件，2.0KB）"));
        click(picker(), "全不选");
        // After deselecting all, tapping cell 0 picks one backup; which of a or b it is depends on
        // the trash's order, so the next steps work out which file came back.
        findGrid(picker()).performItemClick(null, 0, 0); // tap toggles the first backup
        click(picker(), "恢复所选（1）");
        waitForTasks();
        File back = a.exists() ? a : b, gone = a.exists() ? b : a;
        assertArrayEquals(back == a ? aBytes : bBytes, Files.readAllBytes(back.toPath()));
        assertFalse(gone.exists());

        shadowOf(activity).clickMenuItem(8);
        // The one remaining backup is deleted after its confirm dialog, which frees 1.0KB, one
        // 1024-byte file.
        click(picker(), "彻底删除（1）");
        latest().getButton(DialogInterface.BUTTON_POSITIVE).performClick(); // 永久删除
        waitForTasks();
        assertEquals("已永久删除所选1个备份文件，释放1.0KB存储空间", message(latest()));
        assertFalse(gone.exists());
        shadowOf(activity).clickMenuItem(8);
        // With the trash empty, menu item 8 shows a message dialog instead of the picker.
        assertTrue(message(latest()).startsWith("图片回收站当前为空"));

        // 清空回收站释放空间 from the next completion dialog (only the restored sticker is left to clean)
        ((ListView) activity.findViewById(R.id.groups)).performItemClick(null, 0, 111111L);
        ShadowLooper.idleMainLooper();
        activity.detailDialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        click(picker(), "移入回收站（1项");
        waitForTasks();
        latest().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals("确认永久删除回收站中的1个备份文件（共1.0KB）以释放存储空间？清空后将无法恢复。", message(latest()));
        latest().getButton(DialogInterface.BUTTON_POSITIVE).performClick(); // 永久清空
        waitForTasks();
        assertEquals("已永久清空图片回收站，释放1.0KB存储空间（1个文件）", message(latest()));
        assertFalse(back.exists());
        // After emptying, the trash stats report index 0.
        assertEquals(0, app.cache.trash.CacheTrashUtil.getTrashStats(activity).index);
    }

    /**
     * Builds cell 0 directly through the adapter and returns its first child's drawable, which is
     * null while the thumbnail is still loading. The casts expect a ViewGroup cell whose first
     * child is an ImageView.
     */
    static Object thumbnail(GridView grid) {
        return ((ImageView) ((ViewGroup) grid.getAdapter().getView(0, null, grid)).getChildAt(0)).getDrawable();
    }

    /**
     * Searches depth first and returns the first GridView in the tree, or null.
     */
    static GridView findGrid(View v) {
        if (v instanceof GridView) return (GridView) v;
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            GridView g = findGrid(((ViewGroup) v).getChildAt(i));
            if (g != null) return g;
        }
        return null;
    }
}
