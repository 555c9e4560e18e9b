/*
 * Runs one of four maintenance jobs on a background step, chosen by kind, and hands its outcome
 * back through AppState.postIfCurrent with the same token. Jobs 0 and 1 empty the image trash and
 * the image caches. The default job moves this app's exported files into a new timestamped batch
 * under the export trash. Job 2 reverses that batch by batch. A batch's manifest.json ties the two
 * together: it lists every moved download and a snapshot of the recent_export preferences. The
 * manifest is rewritten after each step, so a run that stops midway still leaves an accurate
 * record for the next one.
 */
package app.export;

import android.content.ContentUris;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;

import app.cache.trash.CacheTrashUtil;

import com.x7890.qmsgextract.AppState;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class MaintenanceTask implements Step {
    /**
     * 0 empties the image trash, 1 deletes the image caches, 2 restores export batches, and any
     * other value moves exports into the trash.
     */
    public final int kind;
    public final AppState st;

    public MaintenanceTask(AppState st, int kind) {
        this.kind = kind; this.st = st;
    }

    @Override
    public void process(CancelToken token, ProgressReporter p) throws IOException, NoSuchAlgorithmException, JSONException {
        switch (kind) {
        case 0: {
            File dir = CacheTrashUtil.getTrashDirectory(st);
            // A missing trash directory is reported as zero removed, without reading stats.
            RestoreResult stats; if (!dir.exists()) stats = new RestoreResult(0, 0); else {
                // Stats are read before anything is deleted, since afterwards they would describe
                // an empty trash.
                CacheRecord summary = CacheTrashUtil.getTrashStats(st); File[] children = dir.listFiles();
                // listFiles returns null on an I/O error, which is treated as a failure rather
                // than an empty trash.
                if (children == null) throw new IOException("无法读取图片回收站");
                String root = dir.getCanonicalPath();
                for (int i = 0; i < children.length; i++) {
                    token.throwIfCancelled();
                    // Progress is taken before each deletion with a long product, so 4 children
                    // report 0, 25, 50 and 75.
                    p.report((int) ((long) i * 100 / Math.max(1, children.length)), "正在清空图片回收站…"); CacheTrashUtil.deleteTrashTree(children[i], root);
                }
                stats = new RestoreResult(summary.index, summary.bytes);
            }
            st.postIfCurrent(token, new DeleteResultTask(st, stats, 0));
            break;
        }
        case 1: {
            File imageDir = st.cacheStore.directory;
            if (imageDir.isDirectory()) AppState.deleteRecursively(imageDir, imageDir.getCanonicalPath());
            File cache = st.getExternalCacheDir();
            // The preview folder lives in the external cache when one is available, otherwise in
            // the internal cache.
            File preview = new File(cache == null ? st.getCacheDir() : cache, "media_preview");
            if (preview.exists()) AppState.deleteRecursively(preview, preview.getCanonicalPath());
            st.postIfCurrent(token, new CacheActionTask(st, 0));
            break;
        }
        case 2: {
            // A null listing, from a missing or unreadable directory, and an empty listing both
            // mean there is nothing to restore.
            File[] batches = CacheTrashUtil.getExportTrashDirectory(st).listFiles();
            if (batches == null || batches.length == 0) throw new IOException("没有可恢复的导出文件");
            Arrays.sort(batches, new FileNameComparator(1)); SharedPreferences recent = st.getSharedPreferences("recent_export", Context.MODE_PRIVATE);
            // True when the file named by the current recent export still exists in the exports
            // cache. In that case the live preferences are kept rather than replaced from the
            // manifests.
            boolean owned = new File(new File(st.getCacheDir(), "exports"), recent.getString("file", "")).isFile();
            for (File batch : batches) {
                token.throwIfCancelled(); p.report(-1, "正在恢复导出文件…");
                // Only batch_<digits> directories are accepted; anything else stops the restore
                // before that entry is touched.
                if (!batch.isDirectory() || !batch.getName().matches("batch_[0-9]+")) throw new IOException("导出恢复目录异常");
                JSONObject manifest; try (FileInputStream manifestIn = new FileInputStream(new File(batch, "manifest.json"))) {
                    ByteArrayOutputStream out = new ByteArrayOutputStream(); byte[] b = new byte[4096]; int n;
                    while ((n = manifestIn.read(b)) >= 0) out.write(b, 0, n);
                    manifest = new JSONObject(out.toString("UTF-8"));
                }
                JSONArray downloads = manifest.getJSONArray("downloads"); String resaved = null;
                for (int i = 0; i < downloads.length(); i++) {
                    token.throwIfCancelled();
                    JSONObject item = downloads.getJSONObject(i); Uri old = Uri.parse(item.getString("uri"));
                    // A download counts as present when the query returns at least one row for its
                    // old Uri.
                    boolean exists; try (Cursor c =
                        st.getContentResolver().query(old, new String[] {MediaStore.Downloads._ID},
                            null, null, null, token.signal)) {
                        exists = c != null && c.moveToFirst();
                    }
                    // Downloads that still exist are left alone; only missing ones are saved again
                    // from the batch copy.
                    if (!exists) {
                        String file = item.getString("file");
                        // The pattern admits no path separator, so the copy is always read from
                        // inside this batch.
                        if (!file.matches("download_[0-9]+\\.txt")) throw new IOException("导出恢复文件异常");
                        Uri current = CacheTrashUtil.saveToDownloads(st, new File(batch, file), item.getString("name"), token);
                        // If this download was the recorded saved export, the preference follows
                        // its new Uri. resaved keeps that Uri for the preference restore below.
                        if (old.toString().equals(recent.getString("saved", "")))
                            recent.edit().putString("saved", resaved = current.toString()).apply();
                        // The manifest is rewritten right away, so a retry after a failure finds
                        // the new Uri present and does not save a second copy.
                        item.put("uri", current.toString());
                        CacheTrashUtil.writeManifest(batch, manifest);
                    }
                }
                File cache = new File(batch, "cache");
                if (cache.exists()) {
                    File dest = new File(st.getCacheDir(), "exports");
                    // With no exports directory, the whole cache folder is renamed into place;
                    // otherwise children move one by one and never overwrite.
                    if (!dest.exists()) { if (!cache.renameTo(dest)) throw new IOException("临时导出恢复失败"); }
                    else {
                        File[] children = cache.listFiles();
                        if (children == null) throw new IOException("临时导出恢复失败");
                        for (File child : children) {
                            token.throwIfCancelled(); File target = new File(dest, child.getName());
                            // An existing name stops the restore, and children already moved stay
                            // in place.
                            if (target.exists() || !child.renameTo(target)) throw new IOException("临时导出存在同名文件，未覆盖");
                        }
                    }
                }
                // Preferences come back from the manifest only when the current recent export no
                // longer has its file.
                if (!owned) {
                    JSONObject values = manifest.getJSONObject("recent");
                    SharedPreferences.Editor edit = recent.edit().clear();
                    if (resaved != null) edit.putString("saved", resaved);
                    for (Iterator<String> keys = values.keys(); keys.hasNext();) {
                        // Values that are not booleans, numbers or strings are skipped.
                        String key = keys.next(); Object value = values.get(key);
                        if (value instanceof Boolean) edit.putBoolean(key, (Boolean) value);
                        else if (value instanceof Number) {
                            // JSON does not keep int and long apart, so these counters are stored
                            // back as int and every other number as long, matching how they are
                            // read; "saved" is never taken from the manifest, and only a
                            // download saved again above keeps its new Uri.
                            if (key.equals("parts") || key.equals("messages") || key.equals("excluded")
                                || key.equals("unsupported") || key.equals("parseErrors"))
                                edit.putInt(key, ((Number) value).intValue());
                            else edit.putLong(key, ((Number) value).longValue());
                        } else if (value instanceof String && !key.equals("saved")) edit.putString(key, (String) value);
                    }
                    edit.apply();
                }
                // The batch is removed only after its downloads, cache and preferences are back,
                // with the export trash path as the deletion boundary.
                CacheTrashUtil.deleteRestoredTree(batch,
                    CacheTrashUtil.getExportTrashDirectory(st).getCanonicalPath());
            }
            // delete fails while the export trash still holds anything, so leftovers are reported
            // after the restore has succeeded.
            if (!CacheTrashUtil.getExportTrashDirectory(st).delete()) throw new IOException("导出已恢复，回收区整理失败");
            st.postIfCurrent(token, new CacheActionTask(st, 1));
            break;
        }
        default:
            // A directory that already has this name is reused; clashing copies inside it are
            // caught by createNewFile below.
            File batch = new File(CacheTrashUtil.getExportTrashDirectory(st), "batch_" + System.currentTimeMillis());
            if (!batch.isDirectory() && !batch.mkdirs()) throw new IOException("无法创建导出回收区");
            JSONObject manifest = new JSONObject(); JSONArray downloads = new JSONArray();
            // The whole recent_export map is stored so that a restore can rebuild it.
            manifest.put("downloads", downloads).put("recent",
                new JSONObject(st.getSharedPreferences("recent_export", Context.MODE_PRIVATE).getAll()));
            // The manifest is written before anything moves, so even a failed run leaves a batch
            // that a restore can read.
            CacheTrashUtil.writeManifest(batch, manifest);
            // The Downloads cleanup queries MediaStore.Downloads and OWNER_PACKAGE_NAME, which
            // need API 29; older versions skip it.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                JSONArray exportFiles = new JSONArray();
                // Only entries under Download/QmsgExtract/ that are owned by this package are
                // selected.
                try (Cursor c = st.getContentResolver().query(MediaStore.Downloads.EXTERNAL_CONTENT_URI,
                    new String[] {MediaStore.Downloads._ID, MediaStore.Downloads.DISPLAY_NAME},
                    MediaStore.Downloads.RELATIVE_PATH + "=? AND " + MediaStore.Downloads.OWNER_PACKAGE_NAME + "=?",
                    new String[] {Environment.DIRECTORY_DOWNLOADS + "/QmsgExtract/", st.getPackageName()}, null, token.signal)) {
                    if (c == null) throw new IOException("读取下载目录失败");
                    while (c.moveToNext()) {
                        token.throwIfCancelled();
                        // Ids and names are collected first, so the cursor is closed before any
                        // row is deleted.
                        exportFiles.put(new JSONObject().put("id", c.getLong(0)).put("name", c.getString(1)));
                    }
                }
                for (int i = 0; i < exportFiles.length(); i++) {
                    token.throwIfCancelled(); p.report(-1, "正在清理导出文件：" + (i + 1) + "/" + exportFiles.length());
                    JSONObject item = exportFiles.getJSONObject(i);
                    Uri uri = ContentUris.withAppendedId(MediaStore.Downloads.EXTERNAL_CONTENT_URI, item.getLong("id"));
                    // The copy is named download_<id>.txt, the form the restore job accepts;
                    // createNewFile refuses to reuse an existing file.
                    File copy = new File(batch, "download_" + item.getLong("id") + ".txt");
                    if (!copy.createNewFile()) throw new IOException("清理目标发生冲突，已停止清理");
                    String hash; try (InputStream in = st.getContentResolver().openInputStream(uri);
                        FileOutputStream writeOut = new FileOutputStream(copy)) {
                        if (in == null) throw new IOException("导出文件不可读");
                        // The content is read once into the copy, and its SHA-256 is kept for the
                        // check below.
                        hash = CacheTrashUtil.computeSha256(in, writeOut, token);
                    }
                    // The entry is recorded and the manifest saved before the original is deleted,
                    // so every deleted download stays restorable.
                    downloads.put(new JSONObject().put("uri", uri.toString())
                        .put("name", item.getString("name")).put("file", copy.getName()));
                    CacheTrashUtil.writeManifest(batch, manifest);
                    // The file is read again and hashed, so a change made during the copy stops
                    // the run before the original is deleted.
                    try (InputStream recheck = st.getContentResolver().openInputStream(uri)) {
                        if (recheck == null || !hash.equals(CacheTrashUtil.computeSha256(recheck, null, token)))
                            throw new IOException("导出文件正在被修改，请稍后再清理");
                    }
                    token.throwIfCancelled();
                    // Deleting by id must remove exactly one row; any other count stops the
                    // cleanup.
                    if (st.getContentResolver().delete(uri, null, null) != 1)
                        throw new IOException("部分导出文件未能清理，请重试");
                }
            }
            // hadExports is captured before the rename, because afterwards the directory no longer
            // exists.
            token.throwIfCancelled(); File exports = new File(st.getCacheDir(), "exports"); boolean hadExports = exports.exists();
            // The cache exports go to batch/cache, where the restore job looks for them.
            if (exports.exists() && !exports.renameTo(new File(batch, "cache")))
                throw new IOException("临时导出目录清理失败");
            File downloadRoot = Environment.getExternalStoragePublicDirectory(
                Environment.DIRECTORY_DOWNLOADS);
            File version = new File(downloadRoot, "QmsgExtract");
            // The canonical path must equal the plain one; a symbolic link or other redirect makes
            // them differ, and the run stops.
            if (!version.getCanonicalPath().equals(downloadRoot.getCanonicalPath() + File.separator + "QmsgExtract"))
                throw new IOException("导出目录异常，已停止清理");
            String message = null;
            // The folder is removed only when empty; other files keep it and change the message.
            if (version.exists()) {
                String[] children = version.list();
                if (children == null) throw new IOException("导出文件已清理，但无法检查文件夹是否为空");
                if (children.length != 0) message = "已清理导出文件；目录中还有其他文件，已保留目录";
                else if (!version.delete()) throw new IOException("导出文件已清理，但空文件夹未能移除");
            }
            // A non-empty export folder keeps the batch and its message as they are.
            if (message == null) {
                // A batch with no downloads and no cached exports holds only a manifest, so it is
                // deleted rather than left for a restore.
                if (downloads.length() == 0 && !hadExports) {
                    CacheTrashUtil.deleteRestoredTree(batch, CacheTrashUtil.getExportTrashDirectory(st).getCanonicalPath());
                    message = "已清理空导出目录";
                } else message = "导出文件已清理";
            }
            st.postIfCurrent(token, new ActionRunnable(st, message, 0));
        }
    }
}
