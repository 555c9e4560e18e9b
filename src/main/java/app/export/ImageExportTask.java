/*
 * The task first requires a cache root and a non-empty list. It then picks the system media store
 * or a plain folder as the target. Each entry is pulled through a RootShell into one reused
 * temporary file, and its SHA-256 and then its target name are checked before it is saved. Finally
 * it posts the counts of exported, skipped and missing pictures with the exported bytes.
 */
package app.export;

import android.database.Cursor;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;

import com.x7890.qmsgextract.AppState;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;

import app.cache.trash.CacheTrashUtil;

/**
 * Copies the chosen cached pictures into the export folder, in the given order. The same content
 * is exported once per run (the pulled SHA-256 decides), a name already in the folder is skipped,
 * and a file gone from QQ's cache is counted as missing.
 */
public final class ImageExportTask implements Step {
    public final AppState state;
    public final ImageIndex index;
    public final ArrayList<FilterRecordPair> files;
    /**
     * This text becomes the IOException message when files is empty.
     */
    public final String emptyMessage;
    public final ChatTarget target;

    public ImageExportTask(AppState state, ImageIndex index, ArrayList<FilterRecordPair> files, String emptyMessage, ChatTarget target) {
        this.state = state;
        this.index = index;
        this.files = files;
        this.emptyMessage = emptyMessage;
        this.target = target;
    }

    @Override
    public void process(CancelToken token, ProgressReporter progress) throws Exception {
        String root = index.rootPath;
        if (root == null) {
            throw new IOException("未找到QQ图片缓存目录");
        }
        if (files.isEmpty()) {
            throw new IOException(emptyMessage);
        }
        String dir = CacheTrashUtil.getExportDirectory(state, target);
        // A relative path goes through the media store on API 29 and up; otherwise it is a
        // plain folder, relative ones under the external storage root.
        boolean gallery = !dir.startsWith("/") && Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q;
        File dirFile = null;
        if (!gallery) {
            dirFile = dir.startsWith("/") ? new File(dir) : new File(Environment.getExternalStorageDirectory(), dir);
            if (!dirFile.isDirectory() && !dirFile.mkdirs()) throw new IOException("无法创建图片导出目录");
        }
        File tmpDir = new File(state.getCacheDir(), "image_export");
        if (!tmpDir.isDirectory() && !tmpDir.mkdirs()) throw new IOException("无法创建图片导出目录");
        // Every item shares this one temporary file, which is why each loop clears it first and
        // the finally removes it.
        File tmp = new File(tmpDir, "pull.tmp");
        RootShell shell = new RootShell(token);
        // A hash is added before the name check, so a picture skipped for its name still blocks
        // later copies of the same content.
        HashSet<String> hashes = new HashSet<>();
        int exported = 0;
        int skipped = 0;
        int missing = 0;
        long bytes = 0L;
        int n = files.size();
        for (int i = 0; i < n; i++) {
            token.throwIfCancelled();
            // Progress is reported before each item. For 4 files, item 0 shows 0% and "1/4", and
            // 100% is never reported here.
            progress.report((int) (i * 100L / n), "正在导出图片：" + (i + 1) + "/" + n);
            FilterRecordPair pair = files.get(i);
            // pullFile refuses an existing file.
            if (tmp.exists() && !tmp.delete()) {
                throw new IOException("无法清理导出临时文件");
            }
            try {
                String sha;
                try {
                    sha = shell.pullFile(MediaCache.resolvePath(root, pair.entry.path), tmp, null);
                } catch (IOException e) {
                    String message = e.getMessage();
                    // Any other IOException aborts the whole run. The continue still runs the
                    // finally, so tmp is deleted.
                    if (message == null || !message.contains("目录或文件不存在")) throw e;
                    missing++;
                    continue;
                }
                // Same content as a picture already handled in this run.
                if (!hashes.add(sha)) {
                    skipped++;
                    continue;
                }
                String ext = CacheTrashUtil.detectImageType(tmp, pair.filter.label);
                String name = CacheTrashUtil.buildExportBaseName(pair.filter) + "." + ext;
                // "jpg" maps to image/jpeg, and any other extension such as "png" maps to
                // image/png.
                String mime = "jpg".equals(ext) ? "image/jpeg" : "image/" + ext;
                if (gallery ? existsInGallery(dir, name, token) : new File(dirFile, name).exists()) {
                    skipped++;
                    continue;
                }
                if (gallery) {
                    CacheTrashUtil.saveToGallery(state, tmp, name, mime, dir, token);
                } else {
                    CacheTrashUtil.copyFile(tmp, new File(dirFile, name), token);
                }
                exported++;
                // The size is read from the pulled copy before the finally deletes it.
                bytes += tmp.length();
            } finally {
                //noinspection ResultOfMethodCallIgnored
                tmp.delete();
            }
        }
        token.throwIfCancelled();
        state.postIfCurrent(token, new ActionRunnable(state, new CacheFileInfo(exported, bytes, dir, skipped, missing), 3));
    }

    /**
     * The name counts as taken when any media store row matches both the relative folder and the
     * display name. A null cursor is treated as an error, and token.signal lets a cancel stop the
     * query.
     */
    private boolean existsInGallery(String dir, String name, CancelToken token) throws IOException {
        try (Cursor c = state.getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                new String[] {MediaStore.Images.Media._ID},
                MediaStore.Images.Media.RELATIVE_PATH + "=? AND " + MediaStore.Images.Media.DISPLAY_NAME + "=?",
                new String[] {dir, name}, null, token.signal)) {
            if (c == null) throw new IOException("读取系统相册失败");
            return c.moveToFirst();
        }
    }
}
