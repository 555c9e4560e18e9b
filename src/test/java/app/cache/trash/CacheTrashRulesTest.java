package app.cache.trash;

import static org.junit.Assert.*;

import android.content.Context;
import app.export.CacheRecord;
import app.export.CancelToken;
import app.export.ChatTarget;
import app.export.FileRecord;
import app.export.ListCollector;
import app.export.MediaCache;
import app.export.ProgressReporter;
import app.export.RestoreResult;
import app.export.RootShell;
import app.export.TrashItem;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowStatFs;
import standin.QqStandIn;

/** The image-trash rules: hash check before a delete, vanished sources, partial restores, the stats. */
@RunWith(RobolectricTestRunner.class)
public class CacheTrashRulesTest {
    static final ProgressReporter NO_PROGRESS = (percent, text) -> { };
    Context context;
    String root;

    @Before
    public void setUp() {
        // Registers stats for the shadowed filesystem at "/" with 1<<20 blocks in each count, so
        // StatFs queries made during the tests get nonzero space.
        ShadowStatFs.registerStats("/", 1 << 20, 1 << 20, 1 << 20);
        context = RuntimeEnvironment.getApplication();
        root = QqStandIn.chatpicRoot().getPath();
    }

    FileRecord cached(int n, int size) {
        String md5 = QqStandIn.md5(n);
        QqStandIn.cachedImage("chatimg", md5, "jpg", size, 1000);
        return MediaCache.createRecord("chatimg/" + md5.substring(0, 2) + "/" + md5 + ".jpg", size, 1000);
    }

    File source(FileRecord r) {
        return new File(root, r.path);
    }

    /**
     * Moves the records as one batch under a fresh token, without progress output; the collector
     * in mode 1 appends the path of each file actually moved.
     */
    CacheRecord move(ArrayList<String> moved, FileRecord... records) throws Exception {
        return CacheTrashUtil.moveToTrash(context, root, new ChatTarget(111111L, "甲群"), new ArrayList<>(Arrays.asList(records)),
                new CancelToken(), NO_PROGRESS, new ListCollector(moved, 1));
    }

    /**
     * Fails unless the trash directory holds exactly one entry, then returns it.
     */
    File onlyBatch() {
        File[] batches = CacheTrashUtil.getTrashDirectory(context).listFiles();
        assertEquals(1, batches.length);
        return batches[0];
    }

    @Test
    public void deleteOnlyWhenTheSourceStillHasTheCopiedHash() throws Exception {
        FileRecord r = cached(1, 100);
        String copied = RootShell.fileSha256(source(r), new CancelToken());
        // Overwriting the source after hashing makes its current hash differ from the copied one.
        // deleteVerified must therefore throw and keep the file.
        Files.write(source(r).toPath(), new byte[] {1, 2, 3}); // changed after it was copied
        try {
            new RootShell(new CancelToken()).deleteVerified(root, r.path, copied);
            fail("deleted a changed source");
        } catch (IOException expected) {
            assertTrue(source(r).isFile());
        }
        // With the source's current hash, the same call deletes it.
        new RootShell(new CancelToken()).deleteVerified(root, r.path, RootShell.fileSha256(source(r), new CancelToken()));
        assertFalse(source(r).exists());
    }

    @Test
    public void vanishedSourceIsSkippedAndTheRestIsBackedUpWithItsHash() throws Exception {
        FileRecord kept = cached(1, 100), gone = cached(2, 200);
        byte[] bytes = Files.readAllBytes(source(kept).toPath());
        String sha = RootShell.fileSha256(source(kept), new CancelToken());
        // gone is passed to the move first but no longer exists. The asserts expect count 1, index
        // 1 and 100 bytes, with only kept's path collected.
        assertTrue(source(gone).delete());
        ArrayList<String> moved = new ArrayList<>();
        CacheRecord result = move(moved, gone, kept);
        assertEquals(1, result.count);
        assertEquals(1, result.index);
        assertEquals(100, result.bytes);
        assertEquals(Arrays.asList(kept.path), moved);
        assertFalse(source(kept).exists());
        // The manifest lists kept alone, with its relative path, the hash taken before the move
        // and deleted true. Its payload sits at files/<rel> with the original bytes.
        JSONArray items = CacheTrashUtil.readManifest(onlyBatch()).getJSONArray("items");
        assertEquals(1, items.length());
        JSONObject item = items.getJSONObject(0);
        assertEquals(kept.path, item.getString("rel"));
        assertEquals(sha, item.getString("sha256"));
        assertTrue(item.getBoolean("deleted"));
        assertArrayEquals(bytes, Files.readAllBytes(new File(onlyBatch(), "files/" + kept.path).toPath()));
    }

    @Test
    public void partlyRestoredBatchRestoresTheRestAndIsRemoved() throws Exception {
        FileRecord a = cached(1, 100), b = cached(2, 200), c = cached(3, 300);
        byte[][] bytes = {Files.readAllBytes(source(a).toPath()), Files.readAllBytes(source(b).toPath()), Files.readAllBytes(source(c).toPath())};
        move(new ArrayList<>(), a, b, c);
        File batch = onlyBatch(), files = new File(batch, "files");
        JSONObject manifest = CacheTrashUtil.readManifest(batch), first = manifest.getJSONArray("items").getJSONObject(0);
        // Builds a restore item for the batch's first manifest entry, with the batch's files
        // folder and its canonical path.
        TrashItem item = CacheTrashUtil.buildRestoreItem(batch.getName(), manifest.getLong("time"), "甲群", 111111L, root, files,
                files.getCanonicalPath(), first.getString("rel"), first.getLong("size"), first.getString("sha256"), true);
        ArrayList<FileRecord> restored = new ArrayList<>();
        RestoreResult one = CacheTrashUtil.restoreItems(context, new ArrayList<>(Arrays.asList(item)), new CancelToken(), NO_PROGRESS,
                new ListCollector(restored, 0));
        assertEquals(1, one.fileCount);
        assertEquals(a.path, restored.get(0).path);
        // Restoring one item removes it from the manifest, leaving two of the three entries.
        assertEquals(2, CacheTrashUtil.readManifest(batch).getJSONArray("items").length());
        // an undo that stopped after putting b back: b is in place, its payload still in the batch
        Files.copy(new File(files, b.path).toPath(), source(b).toPath());
        // b is already back in place and c is still in the trash; both count as restored, with 200
        // + 300 = 500 bytes. The emptied batch folder is then removed.
        RestoreResult rest = CacheTrashUtil.restoreLatestBatch(context, new CancelToken(), NO_PROGRESS, new ListCollector(restored, 0));
        assertEquals(2, rest.fileCount);
        assertEquals(500, rest.freedBytes);
        assertFalse(batch.exists());
        FileRecord[] all = {a, b, c};
        for (int i = 0; i < 3; i++) assertArrayEquals(bytes[i], Files.readAllBytes(source(all[i]).toPath()));
    }

    @Test
    public void statsCountBatchesWithBackupsTheirFilesAndBytes() throws Exception {
        move(new ArrayList<>(), cached(1, 100), cached(2, 200));
        // Sleeping 5 ms makes the second move start at a later millisecond than the first.
        Thread.sleep(5);
        move(new ArrayList<>(), cached(3, 300));
        File trash = CacheTrashUtil.getTrashDirectory(context);
        // batch_1 has no manifest, batch_2 has an unparsable one, and batch_3 holds one item
        // marked not deleted. The stats still expect count 2, index 3 and 600 = 100 + 200 + 300
        // bytes, so none of the three adds to them.
        new File(trash, "batch_1").mkdirs(); // no manifest
        File bad = new File(trash, "batch_2");
        bad.mkdirs();
        Files.write(new File(bad, "manifest.json").toPath(), "{".getBytes());
        File undone = new File(trash, "batch_3");
        undone.mkdirs();
        Files.write(new File(undone, "manifest.json").toPath(),
                "{\"items\":[{\"rel\":\"chatimg/00/x.jpg\",\"size\":9,\"deleted\":false}]}".getBytes());
        CacheRecord stats = CacheTrashUtil.getTrashStats(context);
        assertEquals(2, stats.count);
        assertEquals(3, stats.index);
        assertEquals(600, stats.bytes);
    }
}
