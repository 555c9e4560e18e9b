/*
 * Tests how an account's group list is built and kept. fourGroups gives the groups 甲 to 丁
 * different message counts and latest times, and startAndScan runs the scan from the activity.
 * SnapshotCache.loadOrCreate is also called directly, to separate the quick pass, which lists the
 * groups in plain order, from the full pass, which orders them by activity. The last test mimics a
 * restart by clearing AppState's maps and calling onCreate, then checks that the kept snapshot
 * folder is reused until the rescan menu item replaces it.
 */
package com.x7890.qmsgextract;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import app.export.BackupFolder;
import app.export.CancelToken;
import app.export.ChatTarget;
import app.export.QqAccount;
import app.export.SnapshotCache;

import java.io.File;
import java.util.ArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import standin.QqStandIn;

/** The group list of an account, its quick and full passes, and the snapshot kept across starts. */
@RunWith(RobolectricTestRunner.class)
public class GroupListTest {
    private final AppState app = (AppState) RuntimeEnvironment.getApplication();

    private void await() throws InterruptedException {
        for (int i = 0; i < 1500 && app.running; i++) { Thread.sleep(10); ShadowLooper.idleMainLooper(); }
        ShadowLooper.idleMainLooper();
    }

    /**
     * 甲 has two messages with the latest time 2000, 乙 three at 1500, 丁 one at 1500 and 丙 none,
     * which gives the expected full order 甲乙丁丙.
     */
    private QqStandIn.Account fourGroups() {
        QqStandIn.Account acc = QqStandIn.install().account("nt_qq_a");
        acc.group(1, "甲").group(2, "乙").group(3, "丙").group(4, "丁");
        byte[] hi = QqStandIn.body().text("hi").bytes();
        acc.groupMessage(1, 1000, "10001", "张三", hi);
        acc.groupMessage(1, 2000, "10001", "张三", hi);
        for (int i = 0; i < 3; i++) acc.groupMessage(2, 1500, "10002", "李四", hi);
        acc.groupMessage(4, 1500, "10002", "李四", hi);
        return acc;
    }

    private String names(BackupFolder folder) {
        StringBuilder s = new StringBuilder();
        for (ChatTarget t : folder.entries) s.append(t.chatName);
        return s.toString();
    }

    private MainActivity startAndScan() throws InterruptedException {
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        a.findViewById(R.id.authorize).performClick();
        await();
        return a;
    }

    @Test
    public void scanLoadsGroupsNewestFirstWithStatus() throws Exception {
        fourGroups();
        MainActivity a = startAndScan();
        // complete is set only after the full pass has run.
        BackupFolder folder = app.cacheInfoByAccount.get("nt_qq_a");
        assertTrue(folder.complete);
        // newest message first, then more messages; 丙 has none
        assertEquals("甲乙丁丙", names(folder));
        // lastExport holds the newest message time and recordCount the number of messages.
        assertEquals(2000, folder.entries.get(0).lastExport);
        assertEquals(3, folder.entries.get(1).recordCount);
        assertEquals(4, a.filteredItems.size());
        String status = a.statusText.getText().toString();
        // The status ends with the group count and a zero-byte picture cache, since no cache files
        // were installed.
        assertTrue(status, status.startsWith("记录截至") && status.endsWith("（共4个群，图片缓存0B）"));
        assertNull(app.findCurrentCache().rootPath); // no chatpic folder on this phone
    }

    @Test
    public void quickPassListsGroupsAndFullPassReusesItsCopy() throws Exception {
        QqStandIn.Account qq = fourGroups();
        QqAccount acc = new QqAccount("nt_qq_a", qq.dbFile.getAbsolutePath());
        SnapshotCache cache = app.cacheStore;
        CancelToken token = new CancelToken();
        String[] last = new String[1];
        int[] percent = new int[1];
        // Without the full flag, the groups keep their plain order, lastExport stays 0 and
        // complete stays false; the snapshot folder is named by the snapshot size.
        BackupFolder quick = cache.loadOrCreate(acc, false, token, (p, t) -> { percent[0] = p; last[0] = t; });
        assertEquals("正在加载聊天记录…", last[0]);
        assertEquals(100, percent[0]);
        assertFalse(quick.complete);
        assertEquals("甲乙丙丁", names(quick));
        assertEquals(0, quick.entries.get(0).lastExport);
        assertEquals(quick.size, Long.parseLong(quick.dir.getName()));

        // The full pass reuses the quick pass's copy, so the progress callback must not fire; a
        // call fails the test.
        BackupFolder full = cache.loadOrCreate(acc, true, token, (p, t) -> fail("copied again"));
        assertEquals(quick.dir, full.dir);
        assertTrue(full.complete);
        assertEquals("甲乙丁丙", names(full));

        // A further full call with a fresh token makes a copy in another folder; lookup finds
        // nothing until writeIndex records that folder, and writing the index removes the older
        // one.
        BackupFolder next = cache.loadOrCreate(acc, true, new CancelToken(), (p, t) -> { });
        assertNotEquals(quick.dir, next.dir);
        assertNull(cache.lookup(acc, token));
        cache.writeIndex(acc, next.dir.getName());
        assertFalse(quick.dir.exists());
        BackupFolder found = cache.lookup(acc, token);
        assertEquals(next.dir, found.dir);
        assertTrue(found.complete);
    }

    @Test
    public void snapshotIsReusedOnRestartUntilForcedRescan() throws Exception {
        QqStandIn.Account qq = fourGroups();
        startAndScan();
        File dir = app.cacheInfoByAccount.get("nt_qq_a").dir;
        // A fifth group is added after the snapshot, so it can only show up after a rescan.
        qq.group(5, "戊");
        // the process starts again
        app.cacheInfoByAccount.clear();
        app.cacheIndexByAccount.clear();
        app.groupList = new ArrayList<>();
        app.onCreate();
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        await();
        // The same folder and only four groups show that the snapshot was reused and the new group
        // was not read.
        assertEquals(dir, app.cacheInfoByAccount.get("nt_qq_a").dir);
        assertEquals(4, a.filteredItems.size());

        shadowOf(a).clickMenuItem(1); // 重新扫描数据库
        await();
        BackupFolder folder = app.cacheInfoByAccount.get("nt_qq_a");
        assertEquals(5, folder.entries.size());
        // The rescan deletes the old folder, leaving a single snapshot directory.
        assertFalse(dir.exists());
        assertEquals(1, dir.getParentFile().listFiles(File::isDirectory).length);
    }
}
