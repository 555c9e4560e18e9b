/*
 * Moves cached chat images into an app-owned trash made of timestamped batch folders, puts them
 * back through a root shell, and publishes finished files to shared Downloads or the image
 * collection through MediaStore. Each batch holds a files subtree that mirrors the cache's
 * relative paths, plus a JSON manifest that records each backup's size, SHA-256 and a deleted
 * flag. Only entries flagged deleted count as real backups for statistics and restore. moveToTrash
 * builds that manifest as it copies, verifies and deletes sources; restoreItems and
 * restoreLatestBatch push payloads back and then prune manifests or whole batches. The other
 * helpers name export folders and part files, detect image types and read a bounded UTF-8 preview
 * of a text file.
 */
package app.cache.trash;

import android.content.ContentValues;
import android.content.Context;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.StatFs;
import android.provider.MediaStore;

import app.export.CacheRecord;
import app.export.CancelToken;
import app.export.ChatTarget;
import app.export.FileRecord;
import app.export.HexUtil;
import app.export.IdFilter;
import app.export.ListCollector;
import app.export.MediaCache;
import app.export.ProgressReporter;
import app.export.RestoreResult;
import app.export.RootShell;
import app.export.PreviewText;
import app.export.TrashItem;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Every member shown is static, so the abstract class only groups helpers and is never
 * instantiated itself.
 */
public abstract class CacheTrashUtil {
    private static final String MANIFEST_NAME = "manifest.json";
    private static final String MANIFEST_NEW_NAME = "manifest_pending.json";
    /**
     * Upper bound that readManifest enforces while it reads, so an oversized manifest fails before
     * the whole file is buffered.
     */
    private static final int MAX_MANIFEST_BYTES = 16777216;
    /**
     * Extra free space required on top of the payload total before a batch starts. For example,
     * 100 MiB of items needs at least 116 MiB available.
     */
    private static final long TRASH_SPACE_RESERVE_BYTES = 16777216L;
    private static final String CACHE_TRASH_DIR = "cache_trash";
    private static final String EXPORT_TRASH_DIR = "export_trash";
    /**
     * Folder name that buildGroupDirName returns for orphan-image targets, in place of the usual
     * name plus chat id.
     */
    private static final String ORPHAN_IMAGE_DIR = "未关联现存聊天的孤立图片";
    private static final int PREVIEW_BYTES = 1024;
    private static final int PREVIEW_HEAD_BYTES = 256;
    /**
     * The separator is four newlines around an ellipsis that takes three bytes in UTF-8, so it is
     * 7 bytes. readPreview's tail is therefore 1024 - 256 - 7 = 761 bytes.
     */
    private static final String PREVIEW_SEPARATOR = "\n\n\u2026\n\n";

    /**
     * Needs API 29 or later because it relies on the RELATIVE_PATH and IS_PENDING columns; older
     * systems get an IOException asking the user to pick a location instead. The MIME type is
     * always text/plain, and the file lands in a fixed subfolder of Downloads.
     */
    public static Uri saveToDownloads(Context context, File file, String displayName, CancelToken cancel) throws IOException {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q)
            throw new IOException("当前系统版本请使用“另存为…”选择保存位置");
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.DISPLAY_NAME, displayName);
        values.put(MediaStore.MediaColumns.MIME_TYPE, "text/plain");
        values.put(MediaStore.MediaColumns.RELATIVE_PATH, Environment.DIRECTORY_DOWNLOADS + "/QmsgExtract");
        // The row stays pending, and so hidden from other apps, until the copy has finished and
        // the flag is cleared below.
        values.put(MediaStore.MediaColumns.IS_PENDING, 1);
        Uri uri = context.getContentResolver().insert(MediaStore.Downloads.EXTERNAL_CONTENT_URI, values);
        if (uri == null)
            throw new IOException("无法创建下载文件");
        try {
            copyFileToUri(context, file, uri, cancel);
            // Checked again after the copy, so a cancel that arrives during the last chunk still
            // rolls back the entry instead of publishing it.
            cancel.throwIfCancelled();
            ContentValues published = new ContentValues();
            published.put(MediaStore.MediaColumns.IS_PENDING, 0);
            // Publishing must touch exactly one row; any other count is treated as a failure,
            // which deletes the half-made entry.
            if (context.getContentResolver().update(uri, published, null, null) != 1)
                throw new IOException("保存下载文件失败");
            return uri;
        } catch (IOException | RuntimeException e) {
            try {
                context.getContentResolver().delete(uri, null, null);
            } catch (RuntimeException cleanupFailure) {
                e.addSuppressed(cleanupFailure);
            }
            throw e;
        }
    }

    /**
     * Follows the same pending-insert, copy, publish and rollback sequence as saveToDownloads, but
     * inserts into the Images collection with the caller's MIME type and relative path. It has no
     * API-level check of its own and returns nothing.
     */
    public static void saveToGallery(Context context, File file, String displayName, String mimeType, String relativePath, CancelToken cancel) throws IOException {
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.DISPLAY_NAME, displayName);
        values.put(MediaStore.MediaColumns.MIME_TYPE, mimeType);
        values.put(MediaStore.MediaColumns.RELATIVE_PATH, relativePath);
        values.put(MediaStore.MediaColumns.IS_PENDING, 1);
        Uri uri = context.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
        if (uri == null)
            throw new IOException("无法创建系统相册图片");
        try {
            copyFileToUri(context, file, uri, cancel);
            cancel.throwIfCancelled();
            ContentValues published = new ContentValues();
            published.put(MediaStore.MediaColumns.IS_PENDING, 0);
            if (context.getContentResolver().update(uri, published, null, null) != 1)
                throw new IOException("发布相册图片失败");
        } catch (IOException | RuntimeException e) {
            try {
                context.getContentResolver().delete(uri, null, null);
            } catch (RuntimeException cleanupFailure) {
                e.addSuppressed(cleanupFailure);
            }
            throw e;
        }
    }

    /**
     * items holds FileRecord objects. Each one is copied into a new batch, its hash is checked
     * against the source, and only then is the source deleted. Sources that are already missing
     * count as skipped. The returned record carries bytes moved, items moved and items skipped,
     * and success receives each moved relative path as a String.
     */
    public static CacheRecord moveToTrash(Context context, String chatPicRoot, ChatTarget target, ArrayList items,
                                          CancelToken cancel, ProgressReporter progress, ListCollector success) throws IOException, NoSuchAlgorithmException, JSONException {
        if (!MediaCache.isValidRootDir(chatPicRoot))
            throw new IOException("QQ图片缓存目录无效");
        if (items.isEmpty()) return new CacheRecord(0L, 0, 0);
        long requiredBytes = 0;
        // Negative sizes are clamped to zero, so a bad record cannot lower the space requirement.
        for (Object item : items) requiredBytes += Math.max(0L, ((FileRecord) item).size);
        File trashRoot = getTrashDirectory(context);
        ensureDirectory(trashRoot);
        if (new StatFs(trashRoot.getPath()).getAvailableBytes() < requiredBytes + TRASH_SPACE_RESERVE_BYTES)
            throw new IOException("可用存储空间不足，无法先将缓存备份至回收站");
        // The batch name comes from the current millisecond and is bumped until it is unused. Two
        // runs in the same millisecond then get batch_N and batch_N+1, and the manifest's time
        // matches the folder name.
        long operationTime = System.currentTimeMillis();
        File batch = new File(trashRoot, "batch_" + operationTime);
        while (batch.exists()) {
            operationTime++;
            batch = new File(trashRoot, "batch_" + operationTime);
        }
        ensureDirectory(batch);
        File files = new File(batch, "files");
        ensureDirectory(files);
        // Canonical root that each target path must stay under; see the containment check below.
        String filesRoot = files.getCanonicalPath();
        JSONArray manifestItems = new JSONArray();
        JSONObject manifest = new JSONObject();
        manifest.put("format", 1).put("time", operationTime).put("groupId", target.chatId)
                .put("groupName", target.chatName).put("chatPicRoot", chatPicRoot).put("items", manifestItems);
        // Written before anything moves, so the batch has a readable manifest, with an empty items
        // array, from the start.
        overwriteManifest(batch, manifest);
        RootShell shell = new RootShell(cancel);
        ArrayList<String> moved = new ArrayList<>();
        int skipped = 0;
        long movedBytes = 0;
        try {
            for (int i = 0; i < items.size(); i++) {
                cancel.throwIfCancelled();
                FileRecord item = (FileRecord) items.get(i);
                // The percentage is computed in long arithmetic, and the max guard avoids division
                // by zero. For example, item index 3 of 8 reports 3*100/8 = 37.
                progress.report((int) (i * 100L / Math.max(1, items.size())), "正在移入回收站：" + (i + 1) + "/" + items.size());
                // The returned path is discarded; the call runs whatever checks resolvePath
                // performs before any local file is created.
                MediaCache.resolvePath(chatPicRoot, item.path);
                File local = new File(files, item.path);
                File parent = local.getParentFile();
                if (parent == null) throw new IOException("回收站文件路径异常");
                ensureDirectory(parent);
                // A relative path containing ".." could resolve outside the files folder. The
                // canonical path must lie strictly below filesRoot plus a separator.
                if (!local.getCanonicalPath().startsWith(filesRoot + File.separator))
                    throw new IOException("回收站目标路径越界");
                // Removes a leftover copy at the same location so the pull writes into a fresh
                // file.
                if (local.exists() && !local.delete())
                    throw new IOException("回收站存在同名临时文件");
                String sourceSha;
                try {
                    // The value pullFile returns is treated as the source's SHA-256 and compared
                    // with an independent hash of the local copy below.
                    sourceSha = shell.pullFile(MediaCache.resolvePath(chatPicRoot, item.path), local, null);
                } catch (IOException e) {
                    if (local.exists()) local.delete();
                    String message = e.getMessage();
                    // Only an error whose message reports a missing file or directory is tolerated
                    // and counted as skipped. Every other failure propagates after the partial
                    // copy is removed.
                    if (message == null || !message.contains("目录或文件不存在")) throw e;
                    // The source is already gone, so there is nothing to move
                    skipped++;
                    continue;
                } catch (RuntimeException e) {
                    if (local.exists()) local.delete();
                    throw e;
                }
                String localSha;
                try {
                    localSha = RootShell.fileSha256(local, cancel);
                } catch (RuntimeException e) {
                    if (local.exists()) local.delete();
                    throw e;
                }
                // A mismatch between the source hash and the copy's hash aborts the whole run
                // before the source is touched, and the bad copy is removed.
                if (!localSha.equals(sourceSha)) {
                    local.delete();
                    throw new IOException("缓存副本SHA-256校验未通过，已中止清理");
                }
                long size = local.length();
                // The entry is appended with deleted=false before the source delete. If the delete
                // never completes, the finally block treats the entry as not moved and discards
                // its copy.
                JSONObject manifestItem = new JSONObject().put("rel", item.path).put("size", size)
                        .put("sha256", localSha).put("deleted", false);
                manifestItems.put(manifestItem);
                // Checkpoints the manifest when the entry count is 1, 21, 41 and so on, so a crash
                // leaves at most about 20 unrecorded copies.
                if (manifestItems.length() % 20 == 1)
                    overwriteManifest(batch, manifest);
                try {
                    shell.deleteVerified(chatPicRoot, item.path, localSha);
                } catch (IOException e) {
                    String message = e.getMessage();
                    // The source disappeared between copy and delete, so the local copy and its
                    // just-appended entry are dropped and the item counts as skipped.
                    if (message != null && message.contains("目录或文件不存在")) {
                        local.delete();
                        manifestItems.remove(manifestItems.length() - 1);
                        skipped++;
                        continue;
                    }
                    // For any other delete failure, markItemDeleted decides whether to keep the
                    // backup, because the source may already be gone. The error is then rethrown,
                    // which ends the loop.
                    markItemDeleted(chatPicRoot, item.path, manifestItem, local, manifestItems, moved, success);
                    throw e;
                } catch (RuntimeException e) {
                    markItemDeleted(chatPicRoot, item.path, manifestItem, local, manifestItems, moved, success);
                    throw e;
                }
                // The deleted flag is set only after the root delete returns normally; it is what
                // stats and restore rely on.
                manifestItem.put("deleted", true);
                moved.add(item.path);
                movedBytes += size;
                success.accept(item.path);
                // A second checkpoint every 20 moved items, so entries now flagged deleted reach
                // disk.
                if (moved.size() % 20 == 0) overwriteManifest(batch, manifest);
            }
            progress.report(100, "正在移入回收站：" + items.size() + "/" + items.size());
        } finally {
            // Keep only backups whose source was removed; drop the rest
            JSONArray retained = new JSONArray();
            // Runs on success, cancel and failure alike. Entries never flagged deleted lose their
            // payload files, and only flagged entries stay in the manifest.
            for (int i = 0; i < manifestItems.length(); i++) {
                JSONObject item = manifestItems.optJSONObject(i);
                if (item != null && item.optBoolean("deleted", false)) retained.put(item);
                else if (item != null) {
                    String rel = item.optString("rel", "");
                    if (!rel.isEmpty()) new File(files, rel).delete();
                }
            }
            // If no entry survived, the whole batch folder is removed instead of being left as an
            // empty batch.
            if (retained.length() == 0) deleteTrashTree(batch, trashRoot.getCanonicalPath());
            else {
                manifest.put("items", retained);
                overwriteManifest(batch, manifest);
            }
        }
        return new CacheRecord(movedBytes, moved.size(), skipped);
    }

    /**
     * After a failed source delete, keeps the backup if the source file is gone or its state is unknown.
     * Otherwise drops the local copy and its manifest entry.
     */
    public static boolean markItemDeleted(String chatPicRoot, String relativePath, JSONObject item, File local,
                                          JSONArray manifestItems, ArrayList moved, ListCollector success) {
        try {
            // Uses a fresh shell with its own CancelToken, so the caller's cancel does not cut
            // this check short. Only the exact output YES, meaning the source still exists, leads
            // to dropping the backup; any other output keeps it.
            if (!"YES".equals(new RootShell(new CancelToken()).runCommand("if [ -f "
                    + RootShell.shellQuote(MediaCache.resolvePath(chatPicRoot, relativePath)) + " ]; then echo YES; else echo NO; fi"))) {
                item.put("deleted", true);
                moved.add(relativePath);
                success.accept(relativePath);
                return true;
            }
        } catch (Exception e) {
            // If the check itself fails, the source's state is unknown and the backup is kept, as
            // in the gone case.
            try {
                item.put("deleted", true);
            } catch (Exception ignored) {
            }
            moved.add(relativePath);
            success.accept(relativePath);
            return true;
        }
        local.delete();
        // Removes the last entry, which in moveToTrash is the entry just appended for this item.
        // The guard skips an empty array.
        if (manifestItems.length() > 0)
            manifestItems.remove(manifestItems.length() - 1);
        // Returns true when the backup is kept and false when it is dropped; moveToTrash ignores
        // the result.
        return false;
    }

    /**
     * Sums only batches named batch_ plus digits that have a manifest.json. Within them, only
     * entries flagged deleted count. count receives the number of batches with at least one such
     * entry, index the number of entries and bytes their total size. Unreadable manifests are
     * skipped silently.
     */
    public static CacheRecord getTrashStats(Context context) {
        CacheRecord stats = new CacheRecord();
        File[] batches = getTrashDirectory(context).listFiles();
        if (batches == null || batches.length == 0)
            return stats;
        // Sorting by name does not change the totals.
        Arrays.sort(batches, Comparator.comparing(File::getName));
        for (File batch : batches) {
            if (!batch.isDirectory() || !batch.getName().matches("batch_[0-9]+")
                    || !new File(batch, MANIFEST_NAME).isFile()) continue;
            try {
                JSONObject manifest = readManifest(batch);
                JSONArray manifestItems = manifest.optJSONArray("items");
                if (manifestItems == null) continue;
                int batchCount = 0;
                long batchBytes = 0;
                for (int i = 0; i < manifestItems.length(); i++) {
                    JSONObject item = manifestItems.optJSONObject(i);
                    if (item == null || !item.optBoolean("deleted", false)) continue;
                    batchCount++;
                    // Negative sizes are clamped to zero so a damaged entry cannot reduce the byte
                    // total.
                    batchBytes += Math.max(0, item.optLong("size", 0));
                }
                if (batchCount == 0)
                    continue;
                stats.count++;
                stats.index += batchCount;
                stats.bytes += batchBytes;
            } catch (Exception ignored) {
            }
        }
        return stats;
    }

    /**
     * Hashes the stream to its end and, when output is not null, copies every chunk to it and
     * fsyncs before returning the hex digest. Neither stream is closed here, so the caller owns
     * both.
     */
    public static String computeSha256(InputStream input, FileOutputStream output, CancelToken cancel) throws IOException, NoSuchAlgorithmException {
        MessageDigest digest = MessageDigest.getInstance("SHA-256");
        byte[] buffer = new byte[65536];
        int count;
        while ((count = input.read(buffer)) >= 0) {
            // Cancellation is checked after each read of up to 64 KiB, before that chunk is hashed
            // or written.
            cancel.throwIfCancelled();
            digest.update(buffer, 0, count);
            if (output != null) output.write(buffer, 0, count);
        }
        if (output != null) output.getFD().sync();
        return HexUtil.toHex(digest.digest());
    }

    /**
     * Both streams are closed by try-with-resources on every exit path, including a cancel between
     * chunks.
     */
    public static void copyFile(File source, File destination, CancelToken cancel) throws IOException {
        try (FileInputStream input = new FileInputStream(source);
             OutputStream output = new FileOutputStream(destination)) {
            byte[] buffer = new byte[65536];
            int count;
            while ((count = input.read(buffer)) >= 0) {
                cancel.throwIfCancelled();
                output.write(buffer, 0, count);
            }
        }
    }

    public static void copyFileToUri(Context context, File source, Uri target, CancelToken cancel) throws IOException {
        try (FileInputStream input = new FileInputStream(source);
             OutputStream output = context.getContentResolver().openOutputStream(target, "w")) {
            if (output == null)
                throw new IOException("目标文件不可写");
            byte[] buffer = new byte[65536];
            int count;
            while ((count = input.read(buffer)) >= 0) {
                cancel.throwIfCancelled();
                output.write(buffer, 0, count);
            }
        }
    }

    /**
     * Loops because a single read may return fewer than 16 bytes. Short files fall through to the
     * hint or the default, since each signature test checks count first.
     */
    public static String detectImageType(File file, String originUrl) throws IOException {
        byte[] header = new byte[16];
        int count = 0;
        try (FileInputStream input = new FileInputStream(file)) {
            while (count < header.length) {
                int n = input.read(header, count, header.length - count);
                if (n < 0) break;
                count += n;
            }
        }
        // Signatures are tested in a fixed order: JPEG, PNG, GIF87a or GIF89a, RIFF with WEBP at
        // offset 8, then BM for bitmaps.
        if (count >= 3 && (header[0] & 0xFF) == 0xFF && (header[1] & 0xFF) == 0xD8 && (header[2] & 0xFF) == 0xFF)
            return "jpg";
        if (count >= 8 && (header[0] & 0xFF) == 0x89 && header[1] == 'P' && header[2] == 'N'
                && header[3] == 'G' && header[4] == 0x0D && header[5] == 0x0A && header[6] == 0x1A && header[7] == 0x0A)
            return "png";
        if (count >= 6 && header[0] == 'G' && header[1] == 'I' && header[2] == 'F' && header[3] == '8'
                && (header[4] == '7' || header[4] == '9') && header[5] == 'a') return "gif";
        if (count >= 12 && header[0] == 'R' && header[1] == 'I' && header[2] == 'F' && header[3] == 'F'
                && header[8] == 'W' && header[9] == 'E' && header[10] == 'B' && header[11] == 'P') return "webp";
        if (count >= 2 && header[0] == 'B' && header[1] == 'M') return "bmp";
        // Despite its name, originUrl is only matched as a whole against extension words after
        // trimming and lowercasing. For example, " JPEG " becomes "jpeg" and maps to jpg, while a
        // full URL matches nothing and falls to the default.
        if (originUrl != null) {
            String candidate = originUrl.trim().toLowerCase(Locale.ROOT);
            if ("jpeg".equals(candidate)) return "jpg";
            if ("jpg".equals(candidate) || "png".equals(candidate) || "gif".equals(candidate)
                    || "webp".equals(candidate) || "bmp".equals(candidate)) return candidate;
        }
        return "jpg";
    }

    public static File getTrashDirectory(Context context) {
        // getExternalFilesDir returns null when shared storage is unavailable; the trash then
        // falls back to internal app storage.
        File directory = context.getExternalFilesDir(CACHE_TRASH_DIR);
        return directory != null ? directory : new File(context.getFilesDir(), CACHE_TRASH_DIR);
    }

    public static File getExportTrashDirectory(Context context) {
        // Always in internal storage, unlike the image trash, which prefers external app storage.
        return new File(context.getFilesDir(), EXPORT_TRASH_DIR);
    }

    public static void ensureDirectory(File directory) throws IOException {
        // An existing directory passes. mkdirs also fails when the path exists as a regular file,
        // which then throws.
        if (!directory.isDirectory() && !directory.mkdirs())
            throw new IOException("无法创建图片回收站目录");
    }

    public static String buildGroupDirName(ChatTarget target) {
        if (target.isOrphanImages()) return ORPHAN_IMAGE_DIR;
        // Each run of characters that are illegal in file names, or are control characters,
        // becomes a single underscore. For example, "a//b" with id 123 ends as "a_b_123".
        String groupName = target.chatName == null ? ""
                : target.chatName.replaceAll("[\\\\/:*?\"<>|\\p{Cntrl}]+", "_").trim();
        while (groupName.startsWith(".")) groupName = groupName.substring(1).trim();
        while (groupName.endsWith(".")) groupName = groupName.substring(0, groupName.length() - 1).trim();
        // A name left empty after sanitizing and dot stripping falls back to "group".
        if (groupName.isEmpty()) groupName = "group";
        String suffix = "_" + target.chatId;
        // Removes whole code points from the end of the name, never from the id suffix, until the
        // UTF-8 total is at most 120 bytes. If the name empties completely, "group" plus the
        // suffix is returned regardless of length.
        while ((groupName + suffix).getBytes(StandardCharsets.UTF_8).length > 120 && !groupName.isEmpty())
            groupName = groupName.substring(0, groupName.offsetByCodePoints(groupName.length(), -1));
        return (groupName.isEmpty() ? "group" : groupName) + suffix;
    }

    /**
     * On Android 10 and later, and on older versions when the public Pictures folder is writable,
     * this returns a path relative to shared storage. Otherwise it returns an absolute path under
     * app-specific Pictures storage. Each result ends with a slash.
     */
    public static String getExportDirectory(Context context, ChatTarget target) {
        String groupDir = buildGroupDirName(target);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)
            return Environment.DIRECTORY_PICTURES + "/QmsgExtract/" + groupDir + "/";
        File publicRoot = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
        File directory = new File(publicRoot, "QmsgExtract/" + groupDir);
        if ((directory.isDirectory() && directory.canWrite())
                || (publicRoot.isDirectory() && publicRoot.canWrite()))
            return Environment.DIRECTORY_PICTURES + "/QmsgExtract/" + groupDir + "/";
        File externalRoot = context.getExternalFilesDir(Environment.DIRECTORY_PICTURES);
        File fallbackRoot = externalRoot != null
                ? externalRoot : new File(context.getFilesDir(), Environment.DIRECTORY_PICTURES);
        return new File(fallbackRoot, "QmsgExtract/" + groupDir).getAbsolutePath() + "/";
    }

    /**
     * Assumes a four-character extension such as ".txt" and strips the last four characters; names
     * shorter than that make substring throw. For example, chat.txt with index 2 becomes
     * chat_part2.txt in the same folder.
     */
    public static File buildPartFile(File partFile, int index) {
        String name = partFile.getName();
        return new File(partFile.getParentFile(),
                name.substring(0, name.length() - 4) + "_part" + index + ".txt");
    }

    /**
     * A single part keeps the base name unchanged. Otherwise, for example, chat.txt with index 2
     * of 3 becomes chat_2of3.txt.
     */
    public static String buildPartName(String baseName, int index, int count) {
        if (count == 1)
            return baseName;
        String base = baseName.substring(0, baseName.length() - 4);
        String suffix = "_" + index + "of" + count + ".txt";
        // Trims whole code points from the base until the name fits in 255 UTF-8 bytes, so the
        // part suffix is always kept.
        while ((base + suffix).getBytes(StandardCharsets.UTF_8).length > 255)
            base = base.substring(0, base.offsetByCodePoints(base.length(), -1));
        return base + suffix;
    }

    public static void writeManifest(File batch, JSONObject manifest)
            throws IOException {
        // The JSON is written fully and fsynced under the pending name before the rename, so
        // manifest.json only ever names a completely written file.
        File replacement = new File(batch, MANIFEST_NEW_NAME);
        try (FileOutputStream output = new FileOutputStream(replacement)) {
            output.write(manifest.toString().getBytes(StandardCharsets.UTF_8));
            output.getFD().sync();
        }
        if (!replacement.renameTo(new File(batch, MANIFEST_NAME)))
            throw new IOException("清理准备失败，请重试");
    }

    public static void overwriteManifest(File batch, JSONObject manifest)
            throws IOException {
        File replacement = new File(batch, MANIFEST_NEW_NAME);
        try (FileOutputStream output = new FileOutputStream(replacement)) {
            output.write(manifest.toString().getBytes(StandardCharsets.UTF_8));
            output.getFD().sync();
        }
        // Unlike writeManifest, this removes the existing manifest first and then renames the
        // synced pending file into its place. Each step that fails throws.
        File current = new File(batch, MANIFEST_NAME);
        if (current.exists() && !current.delete())
            throw new IOException("更新回收站清单失败");
        if (!replacement.renameTo(current))
            throw new IOException("保存回收站清单失败");
    }

    public static JSONObject readManifest(File batch)
            throws IOException, JSONException {
        File manifestFile = new File(batch, MANIFEST_NAME);
        try (FileInputStream input = new FileInputStream(manifestFile)) {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int count;
            while ((count = input.read(buffer)) >= 0) {
                // Checked before each chunk is buffered. Exactly 16 MiB is accepted, and one more
                // byte throws.
                if (bytes.size() + count > MAX_MANIFEST_BYTES)
                    throw new IOException("回收站清单大小异常");
                bytes.write(buffer, 0, count);
            }
            // Malformed JSON throws JSONException to the caller.
            return new JSONObject(new String(bytes.toByteArray(), StandardCharsets.UTF_8));
        }
    }

    public static PreviewText readPreview(File textFile) throws IOException {
        try (RandomAccessFile file = new RandomAccessFile(textFile, "r")) {
            // Files of at most 1024 bytes are returned whole with the truncated flag false, so the
            // int cast cannot overflow.
            if (file.length() <= PREVIEW_BYTES) {
                byte[] bytes = new byte[(int) file.length()];
                file.readFully(bytes);
                return new PreviewText(decodeUtf8Prefix(bytes), false);
            }
            // Larger files yield the first 256 bytes and the last 761 bytes joined by the
            // separator, with the flag true. Each piece is decoded on its own so that characters
            // split at the cut are dropped.
            byte[] head = new byte[PREVIEW_HEAD_BYTES];
            byte[] tail = new byte[PREVIEW_BYTES - PREVIEW_HEAD_BYTES
                    - PREVIEW_SEPARATOR.getBytes(StandardCharsets.UTF_8).length];
            file.readFully(head);
            file.seek(file.length() - tail.length);
            file.readFully(tail);
            return new PreviewText(decodeUtf8Prefix(head) + PREVIEW_SEPARATOR + decodeUtf8Prefix(tail), true);
        }
    }

    public static String decodeUtf8Prefix(byte[] data) throws CharacterCodingException {
        int start = 0;
        int end = data.length;
        // Skips continuation bytes (10xxxxxx) at the start, which belong to a character cut off
        // before the buffer.
        while (start < end && (data[start] & 0xC0) == 0x80)
            start++;
        if (start < end) {
            int lead = end - 1;
            while (lead > start && (data[lead] & 0xC0) == 0x80)
                lead--;
            int first = data[lead] & 0xFF;
            // The expected sequence length comes from the last lead byte. For example, a buffer
            // ending in E4 B8 has a three-byte lead with only two bytes present, so both bytes are
            // cut.
            int expected = first < 0x80 ? 1 : first < 0xE0 ? 2 : first < 0xF0 ? 3 : 4;
            // Drop a trailing multi-byte sequence that was cut off
            if (end - lead < expected)
                end = lead;
        }
        // newDecoder reports malformed input by default, so invalid bytes in the middle throw
        // CharacterCodingException instead of being replaced.
        return StandardCharsets.UTF_8.newDecoder()
                .decode(ByteBuffer.wrap(data, start, end - start)).toString();
    }

    /**
     * Maps a batch id to the set of relative paths restored from it. For each valid batch, it
     * deletes the payloads of restored entries and rewrites the manifest with the remaining
     * deleted-flagged entries. Entries not flagged deleted are dropped as well, and a batch left
     * with no entries is deleted entirely.
     */
    public static void cleanupTrashBatches(File trash, HashMap restoredBySource) throws IOException, JSONException {
        String trashRoot = trash.getCanonicalPath();
        // The raw map is cast unchecked; keys must be batch ids and values sets of relative path
        // strings.
        for (Map.Entry<String, Set<String>> source : (Set<Map.Entry<String, Set<String>>>) restoredBySource.entrySet()) {
            String batchId = source.getKey();
            // Ids that do not look like batch folders are ignored, so a key cannot point outside
            // the trash.
            if (!batchId.matches("batch_[0-9]+")) continue;
            File batch = new File(trash, batchId);
            if (!batch.isDirectory() || !new File(batch, MANIFEST_NAME).isFile()) continue;
            JSONObject manifest = readManifest(batch);
            JSONArray manifestItems = manifest.optJSONArray("items");
            Set<String> restoredRels = source.getValue();
            File files = new File(batch, "files");
            JSONArray remaining = new JSONArray();
            if (manifestItems != null) for (int i = 0; i < manifestItems.length(); i++) {
                JSONObject item = manifestItems.optJSONObject(i);
                if (item == null || !item.optBoolean("deleted", false)) continue;
                String rel = item.optString("rel", "");
                if (restoredRels.contains(rel)) {
                    File payload = new File(files, rel);
                    if (payload.exists()) payload.delete();
                } else remaining.put(item);
            }
            if (remaining.length() == 0) deleteTrashTree(batch, trashRoot);
            else {
                manifest.put("items", remaining);
                overwriteManifest(batch, manifest);
            }
        }
    }

    /**
     * Deletes depth-first after checking that each canonical path is the root itself or lies below
     * it. Any child that resolves outside the root stops the whole deletion with an exception.
     */
    public static void deleteTrashTree(File file, String trashRoot) throws IOException {
        String canonicalPath = file.getCanonicalPath();
        if (!canonicalPath.equals(trashRoot) && !canonicalPath.startsWith(trashRoot + File.separator))
            throw new IOException("回收站路径异常，停止清理");
        if (file.isDirectory()) {
            File[] children = file.listFiles();
            if (children == null)
                throw new IOException("无法读取回收站子目录");
            for (File child : children)
                deleteTrashTree(child, trashRoot);
        }
        // The exists check lets a file that is already gone count as deleted.
        if (file.exists() && !file.delete())
            throw new IOException("清理回收站文件失败");
    }

    /**
     * Stricter than deleteTrashTree: importRoot itself is never accepted. A file that is already
     * absent also throws, because delete then returns false.
     */
    public static void deleteRestoredTree(File file, String importRoot) throws IOException {
        if (!file.getCanonicalPath().startsWith(importRoot + File.separator))
            throw new IOException("恢复目录异常");
        if (file.isDirectory()) {
            File[] children = file.listFiles();
            if (children == null)
                throw new IOException("恢复目录不可读");
            for (File child : children)
                deleteRestoredTree(child, importRoot);
        }
        if (!file.delete())
            throw new IOException("导出已恢复，回收区整理失败");
    }

    /**
     * entry.latestTime is in seconds and is formatted in the device's default time zone. Non-orphan ids
     * must be at least 8 characters.
     */
    public static String buildExportBaseName(IdFilter entry) {
        // Example: id "orphan:ab/cd/x.jpg" with latestTime 0 gives path "ab/cd/x.jpg", folder "ab"
        // and name "x", and so "img_ab_x".
        String id = entry.key;
        String prefix;
        if (entry.latestTime > 0L)
            prefix = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.ROOT).format(new Date(entry.latestTime * 1000L));
        else
            prefix = "img";
        if (id.startsWith("orphan:")) {
            // Seven is the length of the "orphan:" prefix.
            String path = id.substring(7);
            int firstSlash = path.indexOf('/');
            int lastSlash = path.lastIndexOf('/');
            // The folder is the first path segment only when the path has a slash after its first
            // character; otherwise the literal "orphan" is used.
            String folder = firstSlash > 0 ? path.substring(0, firstSlash) : "orphan";
            if (lastSlash >= 0)
                path = path.substring(lastSlash + 1);
            int dot = path.lastIndexOf('.');
            // Sanitizing covers only the folder and name, not the date prefix; each run of other
            // characters becomes one underscore.
            return prefix + "_" + (folder + "_" + (dot > 0 ? path.substring(0, dot) : path))
                    .replaceAll("[^0-9A-Za-z_-]+", "_");
        }
        return prefix + "_" + id.substring(0, 8);
    }

    public static TrashItem buildRestoreItem(String batchId, long batchTime, String groupName, long groupId,
                                             String chatPicRoot, File files, String filesRoot, String relativePath,
                                             long size, String sha256, boolean deleted) throws IOException {
        // Returns null unless the entry is flagged deleted, both paths pass the MediaCache checks,
        // the hash is 64 lowercase hex digits, the payload is a regular file inside filesRoot, and
        // createRecord yields a record.
        if (deleted && MediaCache.isValidRootDir(chatPicRoot) && MediaCache.isValidRelativePath(relativePath)
                && sha256 != null && sha256.matches("[0-9a-f]{64}")) {
            File payload = new File(files, relativePath);
            if (payload.isFile() && payload.getCanonicalPath().startsWith(filesRoot + File.separator)) {
                FileRecord record = MediaCache.createRecord(relativePath, size, 0L);
                if (record != null)
                    return new TrashItem(batchId, batchTime, groupName, groupId, chatPicRoot, relativePath, size,
                            sha256, payload, record);
            }
        }
        return null;
    }

    /**
     * items holds TrashItem objects, usually built by buildRestoreItem. Each payload is pushed
     * back and deleted, and success receives its FileRecord.
     */
    public static RestoreResult restoreItems(Context context, ArrayList items, CancelToken cancel,
                                             ProgressReporter progress, ListCollector success) throws IOException, JSONException {
        if (items.isEmpty())
            return new RestoreResult(0, 0L);
        File trashRoot = getTrashDirectory(context);
        RootShell shell = new RootShell(cancel);
        HashMap<String, Set<String>> restoredByBatch = new HashMap<>();
        int restoredCount = 0;
        long restoredBytes = 0L;
        try {
            for (int i = 0; i < items.size(); i++) {
                cancel.throwIfCancelled();
                TrashItem item = (TrashItem) items.get(i);
                progress.report((int) (i * 100L / Math.max(1, items.size())), "正在恢复缓存图片：" + (i + 1) + "/" + items.size());
                // Run for resolvePath's checks before any root command is issued; the returned
                // path is not used.
                MediaCache.resolvePath(item.chatPicRoot, item.relativePath);
                File batch = new File(trashRoot, item.batchId);
                File files = new File(batch, "files");
                // item.file comes from the caller, so it is checked again against the canonical
                // files folder of its own batch.
                if (!item.file.getCanonicalPath().startsWith(files.getCanonicalPath() + File.separator))
                    throw new IOException("恢复文件路径越界");
                shell.restoreFile(item.file, item.chatPicRoot, item.relativePath, item.sha256);
                // Removing the payload here keeps it from lingering even if pruning later fails;
                // cleanupTrashBatches tolerates it being gone.
                item.file.delete();
                restoredByBatch.computeIfAbsent(item.batchId, key -> new HashSet<>()).add(item.relativePath);
                restoredCount++;
                restoredBytes += item.size;
                success.accept(item.record);
            }
        } finally {
            // Remove restored entries from their batches even if restoring stopped early
            if (!restoredByBatch.isEmpty())
                cleanupTrashBatches(trashRoot, restoredByBatch);
        }
        return new RestoreResult(restoredCount, restoredBytes);
    }

    /**
     * Picks the batch whose name sorts last, restores every entry flagged deleted, and deletes the
     * whole batch only after all entries succeed. On any exception, the batch stays intact,
     * including entries already restored.
     */
    public static RestoreResult restoreLatestBatch(Context context, CancelToken cancel, ProgressReporter progress,
                                                   ListCollector success) throws IOException, JSONException {
        File trashRoot = getTrashDirectory(context);
        File[] batches = trashRoot.listFiles();
        if (batches == null || batches.length == 0)
            throw new IOException("图片回收站为空");
        // Lexicographic order matches numeric order only while batch numbers have equal digit
        // counts.
        Arrays.sort(batches, Comparator.comparing(File::getName));
        File latest = null;
        for (int i = batches.length - 1; i >= 0; i--) {
            if (batches[i].isDirectory() && batches[i].getName().matches("batch_[0-9]+")
                    && new File(batches[i], MANIFEST_NAME).isFile()) {
                latest = batches[i];
                break;
            }
        }
        if (latest == null)
            throw new IOException("图片回收站没有可恢复的批次");
        JSONObject manifest = readManifest(latest);
        // getString and getJSONArray throw JSONException when a key is missing, which aborts
        // before any restore.
        String chatPicRoot = manifest.getString("chatPicRoot");
        if (!MediaCache.isValidRootDir(chatPicRoot))
            throw new IOException("回收站记录的QQ缓存目录无效");
        JSONArray manifestItems = manifest.getJSONArray("items");
        File files = new File(latest, "files");
        String filesRoot = files.getCanonicalPath();
        RootShell shell = new RootShell(cancel);
        int restoredCount = 0;
        long restoredBytes = 0L;
        for (int i = 0; i < manifestItems.length(); i++) {
            cancel.throwIfCancelled();
            JSONObject item = manifestItems.getJSONObject(i);
            if (!item.optBoolean("deleted", false)) continue;
            String rel = item.getString("rel");
            String sha256 = item.getString("sha256");
            long size = item.optLong("size", 0L);
            // Progress counts every manifest entry, including skipped ones, so the percentage
            // follows position in the manifest.
            progress.report((int) (i * 100L / Math.max(1, manifestItems.length())),
                    "正在恢复缓存图片：" + (i + 1) + "/" + manifestItems.length());
            MediaCache.resolvePath(chatPicRoot, rel);
            File payload = new File(files, rel);
            if (!payload.getCanonicalPath().startsWith(filesRoot + File.separator))
                throw new IOException("恢复文件路径越界");
            // Unlike restoreItems, payloads are not deleted one by one here; the final tree delete
            // removes them.
            shell.restoreFile(payload, chatPicRoot, rel, sha256);
            restoredCount++;
            restoredBytes += size;
            FileRecord record = MediaCache.createRecord(rel, size, 0L);
            // A restore whose record cannot be built still counts toward the totals but is not
            // reported to success.
            if (record != null) {
                success.accept(record);
            }
        }
        deleteTrashTree(latest, trashRoot.getCanonicalPath());
        return new RestoreResult(restoredCount, restoredBytes);
    }
}
