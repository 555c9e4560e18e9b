/*
 * Checks the gallery export from file to media store. CacheTrashUtil.detectImageType picks an
 * extension from a file's leading bytes and falls back to a type hint. buildExportBaseName derives
 * the output name from a filter's time and id, or from an orphan path. The export test writes
 * cache files under a temporary root and runs ImageExportTask on the calling thread. It then
 * drains the main looper so AppState.mediaExportResult can be read, and queries the media store to
 * confirm what was inserted.
 */
package app.export;

import static org.junit.Assert.assertEquals;

import android.database.Cursor;
import android.provider.MediaStore;

import app.cache.trash.CacheTrashUtil;

import com.x7890.qmsgextract.AppState;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.TimeZone;

import standin.MediaStoreStandIn;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

/** Rules of the gallery export: type detection, the repeat and already-present skips, the base name. */
@RunWith(RobolectricTestRunner.class)
public class ImageExportTaskTest {
    /**
     * The 8-byte PNG signature plus four more bytes, 12 bytes in all; the export test expects
     * exactly this length as the exported size.
     */
    static final byte[] PNG = {(byte) 0x89, 'P', 'N', 'G', 13, 10, 26, 10, 0, 0, 0, 13};
    /**
     * Ids of 32 hex characters; the base-name test expects the first 8 characters of P1 to appear
     * in the name.
     */
    static final String P1 = "0123456789abcdef0123456789abcdef", P2 = "fedcba9876543210fedcba9876543210",
            P3 = "00000000000000000000000000000003";

    /**
     * A fresh temporary root per test, so a cache tree written by one test is not seen by another.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Creates the parent directories first, so a nested cache path such as chatimg/01/<id> can be
     * written in one call; an existing file is overwritten.
     */
    File write(String name, byte[] data) throws IOException {
        File f = new File(tmp.getRoot(), name);
        f.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(f)) {
            out.write(data);
        }
        return f;
    }

    @Test
    public void detectsTypeByMagicThenByHint() throws IOException {
        // The leading bytes win over the hint: PNG bytes with the hint gif still give png.
        assertEquals("png", CacheTrashUtil.detectImageType(write("a", PNG), "gif"));
        assertEquals("jpg", CacheTrashUtil.detectImageType(write("b", new byte[] {(byte) 0xff, (byte) 0xd8, (byte) 0xff, 0}), "png"));
        assertEquals("gif", CacheTrashUtil.detectImageType(write("c", "GIF89a....".getBytes(StandardCharsets.US_ASCII)), null));
        assertEquals("webp", CacheTrashUtil.detectImageType(write("d", "RIFF....WEBPVP8 ".getBytes(StandardCharsets.US_ASCII)), null));
        assertEquals("bmp", CacheTrashUtil.detectImageType(write("e", "BM..".getBytes(StandardCharsets.US_ASCII)), null));
        // A RIFF header without WEBP is not recognised, so the hint decides: " PNG " is trimmed
        // and case-folded to png, jpeg maps to jpg, and an unknown hint such as tiff falls back to
        // jpg.
        File unknown = write("f", "RIFF....WAVE".getBytes(StandardCharsets.US_ASCII));
        assertEquals("png", CacheTrashUtil.detectImageType(unknown, " PNG "));
        assertEquals("jpg", CacheTrashUtil.detectImageType(unknown, "jpeg"));
        assertEquals("jpg", CacheTrashUtil.detectImageType(unknown, "tiff"));
        // An empty file with no hint also ends at jpg.
        assertEquals("jpg", CacheTrashUtil.detectImageType(write("g", new byte[0]), null));
    }

    @Test
    public void baseNameFromTimeAndIdOrOrphanPath() {
        // The base name formats the time in the default zone, so the zone is pinned to UTC here
        // and the previous one is restored in finally.
        TimeZone zone = TimeZone.getDefault();
        TimeZone.setDefault(TimeZone.getTimeZone("UTC"));
        try {
            IdFilter photo = new IdFilter(P1);
            // With a time of 1700000000 seconds, the name is the UTC time as yyyyMMdd_HHmmss, an
            // underscore, and the first 8 characters of the id.
            photo.latestTime = 1700000000L;
            assertEquals("20231114_221320_01234567", CacheTrashUtil.buildExportBaseName(photo));
            // Without a time, the name is img_ plus the first 8 characters of the id.
            assertEquals("img_01234567", CacheTrashUtil.buildExportBaseName(new IdFilter(P1)));
            // For a chatimg-style orphan path the result is img_chatimg_ plus the id, with the
            // subfolder and extension gone; orphan:a b+c.png gives img_orphan_a_b_c, with the
            // space and plus sign turned into underscores.
            assertEquals("img_chatimg_" + P2, CacheTrashUtil.buildExportBaseName(new IdFilter("orphan:chatimg/fe/" + P2 + ".jpg")));
            assertEquals("img_orphan_a_b_c", CacheTrashUtil.buildExportBaseName(new IdFilter("orphan:a b+c.png")));
        } finally {
            TimeZone.setDefault(zone);
        }
    }

    /**
     * Builds one export item with the fixed time, so its base name is time-based, and a record of
     * size 12 and mtime 1 for the relative path.
     */
    static FilterRecordPair pair(String id, String rel) {
        IdFilter filter = new IdFilter(id);
        filter.latestTime = 1700000000L;
        return new FilterRecordPair(filter, MediaCache.createRecord(rel, 12, 1));
    }

    /**
     * Clears the previous result first so a stale value cannot satisfy the assertions; process
     * runs with a no-op progress callback, and idling the main looper runs whatever the task
     * queued there before the result is read.
     */
    CacheFileInfo export(AppState state, ImageIndex index, ChatTarget target, FilterRecordPair... pairs) throws Exception {
        state.mediaExportResult = null;
        new ImageExportTask(state, index, new ArrayList<>(Arrays.asList(pairs)), "none", target).process(new CancelToken(), (p, t) -> { });
        ShadowLooper.idleMainLooper();
        return state.mediaExportResult;
    }

    @Test
    public void repeatsAndPresentNamesAreSkippedAndGoneFilesCounted() throws Exception {
        // MediaStoreStandIn.install() runs before the export so that the inserts and the query
        // below reach the same content provider.
        MediaStoreStandIn.install();
        AppState state = (AppState) RuntimeEnvironment.getApplication();
        write("chatpic/chatimg/01/" + P1, PNG);
        write("chatpic/chatraw/fe/" + P2 + ".jpg", PNG);
        // The index gets an empty reference map and an empty file list; only its chatpic root
        // matters here, since each pair carries its own record.
        ImageIndex index = new ImageIndex(tmp.getRoot(), new HashMap<>());
        index.setCacheFiles(new File(tmp.getRoot(), "chatpic").getAbsolutePath(), new ArrayList<>());
        ChatTarget target = new ChatTarget(123456L, "测试群");
        FilterRecordPair first = pair(P1, "chatimg/01/" + P1);
        // P2 holds the same bytes as P1; P3's file is gone.
        CacheFileInfo info = export(state, index, target, first, pair(P2, "chatraw/fe/" + P2 + ".jpg"), pair(P3, "chatimg/00/" + P3));
        // Of the three items, P1 is exported, P2 is skipped as a repeat of the same bytes, and P3
        // counts as missing because its file was never written.
        assertEquals(1, info.exportedCount);
        assertEquals(PNG.length, info.size);
        assertEquals(1, info.skippedCount);
        assertEquals(1, info.missingCount);
        // The target folder sits under Pictures and is named by the chat name, an underscore and
        // the chat id.
        assertEquals("Pictures/QmsgExtract/测试群_123456/", info.path);
        try (Cursor c = state.getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                new String[] {MediaStore.Images.Media.DISPLAY_NAME, MediaStore.Images.Media.MIME_TYPE},
                MediaStore.Images.Media.RELATIVE_PATH + "=?", new String[] {info.path}, null)) {
            assertEquals(1, c.getCount());
            c.moveToFirst();
            // The extension comes from the detected bytes, since P1's cache path has no extension.
            assertEquals(CacheTrashUtil.buildExportBaseName(first.filter) + ".png", c.getString(0));
            assertEquals("image/png", c.getString(1));
        }
        // A second run finds the name already in the folder.
        info = export(state, index, target, first);
        // A name already present in the folder is counted as skipped rather than exported again.
        assertEquals(0, info.exportedCount);
        assertEquals(1, info.skippedCount);
    }
}
