/*
 * Exercises ImageIndex and its helpers without a device. ResultCollector and CacheIndexParser fill
 * a shared map of IdFilter references per id and chat, and setCacheFiles joins those references
 * with cache file records. classify, statsFor and snapshotSummary then split the files into own or
 * shared photos and stickers, or orphans. Other tests cover MediaCache path validation and
 * resolution and the index line parser. The last test encodes protobuf-style fields by hand to
 * show that ProtoReader.parseAll keeps the items decoded before a truncation.
 */
package app.export;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

import org.junit.Test;

/** Rules of the image-cache analysis: classify/statsFor, orphans, the path checks, parseAll. */
public class ImageIndexTest {
    /**
     * Distinct 32-character ids: the P ids are photos, the S ids stickers, and the O ids files
     * that no chat references.
     */
    static final String P1 = "11111111111111111111111111111111", P2 = "22222222222222222222222222222222",
            S1 = "33333333333333333333333333333333", S2 = "44444444444444444444444444444444",
            O1 = "55555555555555555555555555555555", O2 = "66666666666666666666666666666666";

    static FileRecord rec(String rel, long size, long mtime) {
        return MediaCache.createRecord(rel, size, mtime);
    }

    /** Group 1: photo P1 alone, photo P2 also in group 2, sticker S1 alone, sticker S2 also in a private chat. */
    static ImageIndex index() {
        // Each collector call adds one group's reference for an id, the group being the second
        // argument; item type 1 marks a photo and 2 a sticker, as the classify results below
        // confirm.
        HashMap<String, IdFilter> refs = new HashMap<>();
        new ResultCollector(refs, 1, 100).onResult(new ExtractedItem(P1, 1, "jpg"));
        new ResultCollector(refs, 1, 100).onResult(new ExtractedItem(P2, 1, "jpg"));
        new ResultCollector(refs, 2, 90).onResult(new ExtractedItem(P2, 1, "jpg"));
        new ResultCollector(refs, 1, 100).onResult(new ExtractedItem(S1, 2, "gif"));
        new ResultCollector(refs, 1, 100).onResult(new ExtractedItem(S2, 2, "gif"));
        // CacheIndexParser adds S2 once more outside any group, which is what makes S2 count as
        // shared.
        new CacheIndexParser(refs).onResult(new ExtractedItem(S2, 2, ""));
        ImageIndex index = new ImageIndex(new File("snap"), refs);
        // P1 has an upper-case raw file and a thumbnail, which fold into one entry; O1 and O2 are
        // named by no chat and become orphans.
        index.setCacheFiles("/data/chatpic", Arrays.asList(
                rec("chatraw/11/" + P1.toUpperCase() + ".jpg", 100, 5), rec("chatthumb/11/" + P1, 10, 6),
                rec("chatimg/22/" + P2, 50, 1), rec("chatthumb/33/" + S1, 7, 1), rec("chatimg/44/" + S2, 3, 1),
                rec("chatraw/55/" + O1, 200, 9), rec("chatimg/55/" + O1, 30, 1), rec("chatthumb/66/" + O2, 20, 3)));
        return index;
    }

    @Test
    public void classifyAndStatsSplitPhotosStickersExclusiveShared() {
        ImageIndex index = index();
        // classify returns 3 for an own photo, 4 for a shared photo, 1 for an own sticker, 2 for a
        // shared sticker, and 0 when the chat does not reference the id.
        assertEquals(3, ImageIndex.classify(index.chatEntries.get(P1), 1));
        assertEquals(4, ImageIndex.classify(index.chatEntries.get(P2), 1));
        assertEquals(4, ImageIndex.classify(index.chatEntries.get(P2), 2));
        assertEquals(1, ImageIndex.classify(index.chatEntries.get(S1), 1));
        assertEquals(2, ImageIndex.classify(index.chatEntries.get(S2), 1));
        assertEquals(0, ImageIndex.classify(index.chatEntries.get(P1), 2));

        MediaStats s = index.statsFor(1);
        assertEquals(1, s.ownStickerCount); assertEquals(7, s.ownStickerSize);
        assertEquals(1, s.sharedStickerCount); assertEquals(3, s.sharedStickerSize);
        // P1's own photo size of 110 is its raw 100 bytes plus its thumbnail's 10: the sizes of
        // all files of an id are summed.
        assertEquals(1, s.ownPhotoCount); assertEquals(110, s.ownPhotoSize);
        assertEquals(1, s.sharedPhotoCount); assertEquals(50, s.sharedPhotoSize);
        // Export counts the newest file of each photo: P1's newest is its thumbnail.
        assertEquals(1, s.originalPhotoCount); assertEquals(50, s.originalPhotoSize);
        // P1 counts only its 10-byte thumbnail here, not its 100-byte raw file.
        assertEquals(1, s.thumbOnlyPhotoCount); assertEquals(10, s.thumbOnlyPhotoSize);
        assertEquals(1, index.statsFor(2).sharedPhotoCount);
        // Group 2 references only P2, which group 1 also has, so it owns nothing.
        assertEquals(0, index.statsFor(2).ownPhotoCount + index.statsFor(2).ownStickerCount);

        // Removing and re-adding files must not leave the earlier stats in place.
        index.removeEntries(Collections.singletonList("chatimg/22/" + P2));
        assertEquals(0, index.statsFor(1).sharedPhotoCount);
        // The same record added twice counts once: the size becomes 60, not 120, and filesOf
        // returns a single file.
        index.addEntries(Arrays.asList(rec("chatimg/22/" + P2, 60, 1), rec("chatimg/22/" + P2, 60, 1)));
        assertEquals(60, index.statsFor(1).sharedPhotoSize);
        assertEquals(1, index.filesOf(index.chatEntries.get(P2)).size());
    }

    @Test
    public void orphansAreTheFilesNoChatNames() {
        ImageIndex index = index();
        // The non-thumbnail orphan files are O1's raw 200 bytes and its chatimg 30 bytes, giving a
        // count of 2 and 230 bytes; O2's 20-byte thumbnail is counted apart.
        ImageStats o = index.snapshotSummary();
        assertEquals(2, o.count); assertEquals(230, o.bytes);
        assertEquals(1, o.thumbCount); assertEquals(20, o.thumbBytes);
        // As the counts show, the first flag brings in the two non-thumbnail orphan files and the
        // second brings in the thumbnail: 2, 1 and 3 groups.
        List<ChatImageGroup> originals = index.buildOrphanTasks(true, false);
        assertEquals(2, originals.size());
        // oldest first; time carries the size, thumbsSize the mtime
        assertEquals("orphan:chatimg/55/" + O1, originals.get(0).chatId);
        // O1's chatimg file has mtime 1 against the raw file's 9, so it comes first and its time
        // field holds its 30 bytes.
        assertEquals(30, originals.get(0).time);
        assertEquals(9, originals.get(1).thumbsSize);
        // The second group, O1's raw file, is the one marked isSecret.
        assertTrue(originals.get(1).isSecret);
        assertEquals(1, index.buildOrphanTasks(false, true).size());
        assertEquals(3, index.buildOrphanTasks(true, true).size());
    }

    @Test
    public void pathChecks() throws IOException {
        // A root must be absolute and not just "/", with no trailing slash, no empty or dot
        // segments, and no newline or backslash.
        assertTrue(MediaCache.isValidRootDir("/storage/emulated/0/Tencent/chatpic"));
        for (String bad : new String[] {null, "", "/", "rel/x", "/a/", "/a//b", "/a/../b", "/a/./b", "/a\nb", "/a\\b"}) {
            assertFalse(bad, MediaCache.isValidRootDir(bad));
        }
        // A relative path has exactly three parts, a known folder such as chatthumb or chatimg, a
        // subfolder and a name; other folders, missing or extra depth, dot segments, empty parts
        // and a leading slash all fail.
        assertTrue(MediaCache.isValidRelativePath("chatthumb/ab/x.jpg"));
        for (String bad : new String[] {"chatpic/ab/x", "chatimg/ab", "chatimg/ab/c/d", "chatimg/../x", "chatimg//x", "/chatimg/ab/x"}) {
            assertFalse(bad, MediaCache.isValidRelativePath(bad));
        }
        // resolvePath joins root and relative path; a path that climbs out of the root throws
        // IOException instead of returning.
        assertEquals("/r/chatimg/ab/x", MediaCache.resolvePath("/r", "chatimg/ab/x"));
        try {
            MediaCache.resolvePath("/r", "chatimg/../../x");
            fail();
        } catch (IOException e) {
            // callers read this text as "file already gone", so a bad path must not use it
            assertFalse(e.getMessage().contains("目录或文件不存在"));
        }
        // The record name is the id lower-cased with its extension dropped, and quality depends on
        // the folder: chatraw gives 4 and chatthumb 2.
        FileRecord r = MediaCache.createRecord("chatraw/ab/" + P1.toUpperCase() + ".jpg", 9, 8);
        assertEquals(P1, r.name);
        assertEquals(4, r.quality);
        assertEquals(2, MediaCache.createRecord("chatthumb/ab/" + P1, 1, 1).quality);
        // A name that is not a 32-hex id yields null rather than a record.
        assertNull(MediaCache.createRecord("chatimg/ab/not-a-picture-id.jpg", 1, 1));

        ArrayList<FileRecord> listed = new ArrayList<>();
        // Each line is size:mtime:./path; a non-numeric size or a non-picture name drops the line,
        // so only the first line is kept.
        CacheIndexParser lines = new CacheIndexParser(listed);
        lines.parseLine("1024:55:./chatimg/ab/" + P2 + ".png");
        lines.parseLine("x:55:./chatimg/ab/" + P2);
        lines.parseLine("1:2:./chatimg/ab/readme.txt");
        assertEquals(1, listed.size());
        assertEquals(1024, listed.get(0).size);
        assertEquals(55, listed.get(0).mtime);
        // The leading ./ is stripped from the stored path.
        assertEquals("chatimg/ab/" + P2 + ".png", listed.get(0).path);
    }

    @Test
    public void parseAllKeepsWhatPrecedesATruncation() {
        // Sixteen 0xab bytes, which the reader turns into a key of 32 hex characters.
        byte[] md5 = new byte[16];
        Arrays.fill(md5, (byte) 0xab);
        // A photo item: field 45002 set to 2, the 16 raw bytes in field 45406, and the label JPG
        // in field 45419, which comes back lower-cased.
        byte[] photo = cat(varField(45002, 2), field(45406, md5), field(45419, "JPG".getBytes()),
                varField(45411, 1080), varField(45412, 720));
        // A sticker item carries its id as text in field 45424 and also sets field 45003.
        byte[] sticker = cat(varField(45002, 2), varField(45003, 1), field(45424, S1.getBytes(StandardCharsets.US_ASCII)));
        // Both items sit in length-delimited field 40800, after a leading varint field 1.
        byte[] body = cat(varField(1, 7), field(40800, photo), field(40800, sticker));
        HashMap<String, IdFilter> refs = new HashMap<>();
        // The collector's chat id of 5 is what isPhotoIn and stickerChatIds are checked against.
        ProtoReader.parseAll(body, new ResultCollector(refs, 5, 1));
        assertEquals(2, refs.size());
        assertTrue(refs.get("abababababababababababababababab").isPhotoIn(5));
        assertEquals("jpg", refs.get("abababababababababababababababab").label);
        assertTrue(refs.get(S1).stickerChatIds.contains(5L));

        refs.clear();
        // Cutting 3 bytes breaks only the sticker, the last item, so the photo decoded before it
        // survives.
        ProtoReader.parseAll(Arrays.copyOf(body, body.length - 3), new ResultCollector(refs, 5, 1));
        assertEquals(Collections.singleton("abababababababababababababababab"), refs.keySet());
        refs.clear();
        // With only 10 bytes the cut falls inside the photo item, so nothing is recorded.
        ProtoReader.parseAll(Arrays.copyOf(body, 10), new ResultCollector(refs, 5, 1));
        assertTrue(refs.isEmpty());
    }

    /**
     * Writes v as a base-128 varint, low 7 bits first, with the high bit set on every byte but the
     * last; for example, 300 becomes 0xac 0x02.
     */
    static void varint(ByteArrayOutputStream out, long v) {
        while ((v & ~0x7fL) != 0) {
            out.write((int) (v & 0x7f) | 0x80);
            v >>>= 7;
        }
        out.write((int) v);
    }

    /**
     * A varint field: the tag is the field number shifted left by 3 with wire type 0, followed by
     * the value.
     */
    static byte[] varField(int no, long v) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        varint(out, (long) no << 3);
        varint(out, v);
        return out.toByteArray();
    }

    /**
     * A length-delimited field: wire type 2 in the tag, then the payload length, then the payload
     * bytes.
     */
    static byte[] field(int no, byte[] payload) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        varint(out, (long) no << 3 | 2);
        varint(out, payload.length);
        out.write(payload, 0, payload.length);
        return out.toByteArray();
    }

    static byte[] cat(byte[]... parts) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (byte[] p : parts) out.write(p, 0, p.length);
        return out.toByteArray();
    }
}
