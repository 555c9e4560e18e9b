/*
 * Background job, run with a CancelToken and a ProgressReporter, whose kind picks one of three
 * tasks. Kind 0 permanently deletes trash backup files, kind 1 restores the latest trash batch,
 * and any other kind reads an exported log file for preview. Results go back through
 * AppState.postIfCurrent with the same token. Failures surface as IOException or JSONException
 * thrown out of process.
 */
package app.export;

import android.os.Handler;

import com.x7890.qmsgextract.AppState;

import app.cache.trash.CacheTrashUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Set;

import org.json.JSONException;

public final class BackgroundWork implements Step {
    public final AppState state;
    /**
     * 0 deletes backups (payload is a TrashItem list), 1 restores (payload is an ImageIndex),
     * anything else previews (payload is an ExportResult).
     */
    public final int kind;
    public final Object payload;

    public BackgroundWork(AppState state, Object payload, int tag) {
        this.kind = tag;
        this.state = state;
        this.payload = payload;
    }

    @Override
    public final void process(CancelToken token, ProgressReporter reporter) throws IOException, JSONException {
        switch (kind) {
            case 0: {
                AppState a = state;
                ArrayList<TrashItem> paths = (ArrayList<TrashItem>) payload;
                File trashRoot = CacheTrashUtil.getTrashDirectory(a);
                RestoreResult result;
                // An empty list gives a zero result without touching the trash directory.
                if (paths.isEmpty()) {
                    result = new RestoreResult(0, 0L);
                } else {
                    HashMap<String, Set<String>> deletedByCache = new HashMap<>();
                    long deletedBytes = 0;
                    int deletedIndex = 0;
                    try {
                        for (int i = 0; i < paths.size(); i++) {
                            // Cancellation throws from inside the loop; the finally block still
                            // records the files already deleted.
                            token.throwIfCancelled();
                            TrashItem backup = paths.get(i);
                            // The percentage counts files finished before this one; the third of
                            // four reports 2*100/4 = 50.
                            reporter.report(
                                    (int) (deletedIndex * 100L / Math.max(1, paths.size())),
                                    "正在永久删除备份：" + (deletedIndex + 1) + "/" + paths.size()
                            );
                            File backupDir = new File(trashRoot, backup.batchId);
                            File parent = new File(backupDir, "files");
                            // The canonical path must lie strictly inside trashRoot/batchId/files;
                            // a path that resolves to the folder itself or escapes it with ".."
                            // throws.
                            if (!backup.file.getCanonicalPath().startsWith(parent.getCanonicalPath() + File.separator)) {
                                throw new IOException("删除文件路径越界");
                            }
                            // A file that is already missing still counts as deleted; only a
                            // failed delete aborts.
                            if (backup.file.exists() && !backup.file.delete()) {
                                throw new IOException("删除备份文件失败");
                            }
                            // Relative paths are grouped by batch id so each batch is cleaned once
                            // with all its removed entries.
                            deletedByCache.computeIfAbsent(backup.batchId, new FunctionMapper(2)).add(backup.relativePath);
                            deletedIndex++;
                            deletedBytes += backup.size;
                        }
                    } finally {
                        // Runs on success, failure and cancellation, so batch bookkeeping matches
                        // what was really removed.
                        if (!deletedByCache.isEmpty()) {
                            CacheTrashUtil.cleanupTrashBatches(trashRoot, deletedByCache);
                        }
                    }
                    result = new RestoreResult(deletedIndex, deletedBytes);
                }
                a.postIfCurrent(token, new DeleteResultTask(a, result, 1));
                return;
            }
            case 1: {
                ImageIndex cache = (ImageIndex) payload;
                AppState state = this.state;
                Handler mainHandler = state.mainHandler;
                ArrayList<FileRecord> requested = new ArrayList<>();
                // Set only once restore has returned and the cancellation check passed.
                boolean publishedToBackend = false;
                try {
                    RestoreResult result = CacheTrashUtil.restoreLatestBatch(
                        state, token, reporter, new ListCollector(requested, 0)
                    );
                    token.throwIfCancelled();
                    publishedToBackend = true;
                    state.postIfCurrent(token, new CacheRestoreTask(state, cache, requested, result, 0));
                } finally {
                    // If restore threw or was cancelled after collecting records, those records
                    // are still handed on directly through the main handler.
                    if (!publishedToBackend && cache != null && !requested.isEmpty()) {
                        mainHandler.post(new AppActionTask(state, cache, requested, 0));
                    }
                }
                return;
            }
            default: {
                AppState state = this.state;
                ExportResult batch = (ExportResult) payload;
                // Preview limit in chars; reading stops at cap + 1 chars so a longer file can be
                // told apart.
                int cap = 200000;
                File logFile = batch.path;
                StringBuilder buffer = new StringBuilder();
                Charset charset = StandardCharsets.UTF_8;
                try (Reader reader = new InputStreamReader(new FileInputStream(logFile), charset)) {
                    char[] chunk = new char[4096];
                    int capacity = cap;
                    while (buffer.length() <= capacity) {
                        // Each read asks for at most what remains up to cap + 1; a file of 200,001
                        // chars fills the buffer to 200,001 and then stops.
                        int read = reader.read(chunk, 0, Math.min(chunk.length, capacity + 1 - buffer.length()));
                        if (read <= 0) break;
                        buffer.append(chunk, 0, read);
                    }
                }
                int end = Math.min(cap, buffer.length());
                // Drops a trailing high surrogate so a pair is never cut; if char 200,000 is one,
                // end becomes 199,999.
                if (end > 0 && Character.isHighSurrogate(buffer.charAt(end - 1))) {
                    end--;
                }
                String content = buffer.substring(0, end);
                boolean truncated = buffer.length() > end;
                PreviewText pair = new PreviewText(content, truncated);
                // Text over the limit is never shown in part; the user is told to save or share
                // the file instead.
                if (truncated) {
                    throw new IOException("全文较长，请保存或分享文件");
                }
                token.throwIfCancelled();
                state.postIfCurrent(token, new ActionRunnable(state, pair, 2));
                return;
            }
        }
    }
}
