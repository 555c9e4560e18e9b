/*
 * Runs the whole flow from the start. setUp installs one account with three groups, a photo shared
 * by two groups, two stickers and an unreferenced raw picture, then opens the activity and scans,
 * with waitForTasks letting background work finish. The first test reads the image-cache line of
 * each list row and the detail dialog. The second opens that dialog, chooses export, confirms in
 * the picker, and checks both the done message and the file written under the public Pictures
 * directory.
 */
package com.x7890.qmsgextract;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Environment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import standin.MediaStoreStandIn;
import standin.QqStandIn;

/** From the start: the image-cache analysis in the list rows and a group's gallery export. */
@RunWith(RobolectricTestRunner.class)
public class ImageCacheJobsTest {
    /**
     * All message and file times are offsets back from the test's start time, in seconds.
     */
    static final long NOW = System.currentTimeMillis() / 1000;
    MainActivity activity;
    AppState appState;
    ListView groups;

    @Before
    public void setUp() {
        MediaStoreStandIn.install();
        QqStandIn qq = QqStandIn.install();
        QqStandIn.Account acc = qq.account("nt_qq_10001");
        acc.group(111111L, "甲群").group(222222L, "乙群").group(333333L, "丙群");
        // shared is sent in 甲群 and 乙群, own only in 甲群 and other only in 乙群; md5(9) is named by no
        // message.
        String shared = QqStandIn.md5(1), own = QqStandIn.md5(2), other = QqStandIn.md5(3);
        acc.groupMessage(111111L, NOW - 300, "10002", "张三", QqStandIn.body().photo(shared).bytes());
        acc.groupMessage(111111L, NOW - 200, "10003", "李四", QqStandIn.body().sticker(own).bytes());
        acc.groupMessage(222222L, NOW - 100, "10002", "张三", QqStandIn.body().photo(shared).sticker(other).bytes());
        acc.groupMessage(333333L, NOW - 100, "10002", "张三", QqStandIn.body().text("没有图片").bytes());
        // The shared photo has a 1000-byte chatimg file at its message time and an older 100-byte
        // thumbnail.
        QqStandIn.cachedImage("chatimg", shared, "jpg", 1000, NOW - 300);
        QqStandIn.cachedImage("chatthumb", shared, "jpg", 100, NOW - 400);
        QqStandIn.cachedImage("chatimg", own, "gif", 200, NOW - 200);
        QqStandIn.cachedImage("chatimg", other, "gif", 300, NOW - 100);
        QqStandIn.cachedImage("chatraw", QqStandIn.md5(9), "jpg", 500, NOW - 50);
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        appState = activity.appState;
        activity.findViewById(R.id.authorize).performClick();
        waitForTasks();
        groups = (ListView) activity.findViewById(R.id.groups);
    }

    void waitForTasks() {
        // Stops only after three idle rounds in a row, so a task that starts just after another
        // ends is still awaited; the cap is 3000 rounds of 10 ms.
        for (int i = 0, idle = 0; i < 3000 && idle < 3; i++) {
            ShadowLooper.idleMainLooper();
            idle = appState.running ? 0 : idle + 1;
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        ShadowLooper.idleMainLooper();
    }

    /**
     * Builds each row view afresh and returns the text of the third child of the row whose first
     * child shows the name.
     */
    String row(String name) {
        ListAdapter adapter = groups.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            ViewGroup row = (ViewGroup) adapter.getView(i, null, groups);
            if (((TextView) row.getChildAt(0)).getText().toString().equals(name)) {
                return ((TextView) row.getChildAt(2)).getText().toString();
            }
        }
        throw new AssertionError("no row " + name);
    }

    /**
     * Gives the adapter index of the named row, as performItemClick needs.
     */
    int position(String name) {
        for (int i = 0; i < groups.getAdapter().getCount(); i++) {
            View row = groups.getAdapter().getView(i, null, groups);
            if (((TextView) ((ViewGroup) row).getChildAt(0)).getText().toString().equals(name)) return i;
        }
        throw new AssertionError("no row " + name);
    }

    /**
     * Depth-first search for the first TextView whose text starts with prefix; returns null when
     * there is none.
     */
    static TextView find(View view, String prefix) {
        if (view instanceof TextView && ((TextView) view).getText().toString().startsWith(prefix)) return (TextView) view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                TextView found = find(((ViewGroup) view).getChildAt(i), prefix);
                if (found != null) return found;
            }
        }
        return null;
    }

    @Test
    public void analysisShowsStickersAndPicturesPerGroup() {
        // 甲群: its own sticker (200B) and the photo it shares with 乙群 (preview 1000B + thumbnail 100B)
        assertEquals("缓存：表情1个（200B）/图片1张（1.1KB）", row("甲群"));
        // 乙群 shows its own 300-byte sticker and the same 1.1KB shared photo, so a photo shared by
        // two groups is counted in both.
        assertEquals("缓存：表情1个（300B）/图片1张（1.1KB）", row("乙群"));
        // A group with messages but no pictures shows the no-cache line.
        assertEquals("无本地图片缓存", row("丙群"));
        // The id passed is the group id; the click opens detailDialog.
        groups.performItemClick(null, position("甲群"), 111111L);
        ShadowLooper.idleMainLooper();
        View dialog = activity.detailDialog.getWindow().getDecorView();
        assertNotNull(find(dialog, "独占表情包（1个，200B）"));
        assertNotNull(find(dialog, "共用普通图片（1张，1.1KB）"));
    }

    @Test
    public void exportCopiesTheGroupsPhotosIntoTheGallery() {
        groups.performItemClick(null, position("甲群"), 111111L);
        ShadowLooper.idleMainLooper();
        View dialog = activity.detailDialog.getWindow().getDecorView();
        find(dialog, "导出图片").performClick();
        // Once export is chosen, the option for originals and previews counts one photo of 1000
        // bytes, leaving out the 100-byte thumbnail.
        assertNotNull(find(dialog, "原图与预览图（1张，1000B）"));
        activity.detailDialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        // The picker is the newest dialog, and its export option names the photo count.
        Dialog picker = ShadowDialog.getLatestDialog();
        find(picker.getWindow().getDecorView(), "导出图片（1张").performClick();
        waitForTasks();
        // After the task, the newest dialog is the result message, which names the count, the size
        // and the target folder.
        AlertDialog done = (AlertDialog) ShadowDialog.getLatestDialog();
        String message = ((TextView) done.findViewById(android.R.id.message)).getText().toString();
        assertEquals("已导出1张图片（1000B）至：\nPictures/QmsgExtract/甲群_111111/", message);
        // The file lands under the public Pictures directory with the full 1000 bytes of the
        // chatimg file.
        File[] saved = new File(Environment.getExternalStoragePublicDirectory("Pictures"), "QmsgExtract/甲群_111111").listFiles();
        assertEquals(1, saved.length);
        assertEquals(1000, saved[0].length());
        assertTrue(saved[0].getName().endsWith("_00000000.jpg"));
    }
}
