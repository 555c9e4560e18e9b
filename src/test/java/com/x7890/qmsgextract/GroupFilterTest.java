/*
 * Checks the group list after a full scan of one account with three groups, a private chat and
 * four cached pictures. load installs that data, starts the activity, clicks authorize and waits
 * for the background task. The first test types into the search box and toggles the cached-only
 * and orphan boxes, reading filteredItems after each change. The second reads the ImageIndex
 * behind those filters.
 */
package com.x7890.qmsgextract;

import static org.junit.Assert.*;

import app.export.ChatTarget;
import app.export.ImageIndex;
import app.export.ImageStats;
import app.export.MediaStats;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import standin.QqStandIn;

/** Search and filter of the group list, and the picture index they rest on. */
@RunWith(RobolectricTestRunner.class)
public class GroupFilterTest {
    private final AppState app = (AppState) RuntimeEnvironment.getApplication();

    /**
     * Same wait as the other activity tests: up to about 15 seconds of 10 ms polls while
     * AppState.running is set.
     */
    private void await() throws InterruptedException {
        for (int i = 0; i < 1500 && app.running; i++) { Thread.sleep(10); ShadowLooper.idleMainLooper(); }
        ShadowLooper.idleMainLooper();
    }

    // Group 111111 has its own photo 1 and sticker 2, which a private chat also sends; 3 and 4 are orphans.
    private MainActivity load() throws InterruptedException {
        QqStandIn.Account acc = QqStandIn.install().account("nt_qq_a");
        acc.group(111111, "技术交流").group(222333, "家庭").group(333444, "同学会");
        acc.groupMessage(111111, 1000, "1", "甲", QqStandIn.body().text("看").photo(QqStandIn.md5(1)).bytes());
        acc.groupMessage(111111, 1001, "1", "甲", QqStandIn.body().sticker(QqStandIn.md5(2)).bytes());
        acc.groupMessage(222333, 1002, "2", "乙", QqStandIn.body().text("无图").bytes());
        acc.privateMessage(20002, 1003, "3", "丙", QqStandIn.body().sticker(QqStandIn.md5(2)).bytes());
        // The size argument reappears in the orphan total below, as 300 bytes for picture 3;
        // picture 4 gets no extension.
        QqStandIn.cachedImage("chatimg", QqStandIn.md5(1), "jpg", 100, 1000);
        QqStandIn.cachedImage("chatimg", QqStandIn.md5(2), "gif", 200, 1001);
        QqStandIn.cachedImage("chatraw", QqStandIn.md5(3), "jpg", 300, 1002);
        QqStandIn.cachedImage("chatthumb", QqStandIn.md5(4), null, 400, 1003);
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        a.findViewById(R.id.authorize).performClick();
        await();
        return a;
    }

    /**
     * Joins the chat names of the filtered rows, each followed by a comma, so one assertion checks
     * both order and membership.
     */
    private String shown(MainActivity a) {
        StringBuilder s = new StringBuilder();
        for (Object o : a.filteredItems) s.append(((ChatTarget) o).chatName).append(',');
        return s.toString();
    }

    @Test
    public void searchAndImageFiltersNarrowTheList() throws Exception {
        MainActivity a = load();
        assertEquals(3, a.filteredItems.size());
        // The search matches digits of the group id as well as the name: 2223 finds group 222333.
        a.searchEdit.setText("2223");
        assertEquals("家庭,", shown(a));
        a.searchEdit.setText("技术");
        assertEquals("技术交流,", shown(a));
        a.searchEdit.setText("");
        // With the box checked, only the group with cached pictures remains, and the label shows
        // the count as 1 of 3.
        a.cachedOnlyBox.setChecked(true);
        assertEquals("技术交流,", shown(a));
        assertEquals("仅显示有图群聊（1/3）", a.cachedOnlyBox.getText().toString());
        a.cachedOnlyBox.setChecked(false);
        // The orphan box adds one row for unreferenced pictures, placed first with chat id -1;
        // searching 孤立 keeps only that row.
        a.showOrphanBox.setChecked(true);
        assertEquals(4, a.filteredItems.size());
        assertEquals(-1, ((ChatTarget) a.filteredItems.get(0)).chatId);
        a.searchEdit.setText("孤立");
        assertEquals(1, a.filteredItems.size());
    }

    @Test
    public void pictureIndexTellsOwnSharedAndOrphanPictures() throws Exception {
        load();
        ImageIndex index = app.findCurrentCache();
        // rootPath is the chatpic folder created by the install step.
        assertEquals(QqStandIn.chatpicRoot().getAbsolutePath(), index.rootPath);
        // All four cached pictures get an entry, whether referenced or not.
        assertEquals(4, index.entriesById.size());
        MediaStats own = index.statsFor(111111);
        assertEquals(1, own.ownPhotoCount);   // own photo
        assertEquals(1, own.sharedStickerCount);   // sticker shared with a private chat
        assertEquals(0, own.ownStickerCount + own.sharedPhotoCount);
        assertEquals(0, index.statsFor(222333).ownPhotoCount + index.statsFor(222333).sharedStickerCount);
        ImageStats orphans = index.snapshotSummary();
        // Among the orphans, the chatraw picture counts with its 300 bytes, and the chatthumb one
        // is counted as a thumbnail.
        assertEquals(1, orphans.count);
        assertEquals(300, orphans.bytes);
        assertEquals(1, orphans.thumbCount);
    }
}
