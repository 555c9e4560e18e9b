/*
 * Runs one background step, chosen by kind, and hands its outcome to the UI thread through
 * AppState.postIfCurrent with the same CancelToken. Kinds 0 and 1 load or refresh the media index,
 * kind 2 saves export parts to Downloads, and other kinds restore the selected items. The types of
 * data and extra differ by kind and are cast inside process, so the constructor arguments must
 * match the kind.
 */
package app.export;

import android.net.Uri;
import android.os.Handler;

import app.cache.trash.CacheTrashUtil;

import com.x7890.qmsgextract.AppState;

import java.io.File;
import java.io.IOException;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Collections;

import org.json.JSONException;

public final class ExportTask implements Step {
    public final int kind;
    public final AppState state;
    public final Object extra;
    public final Object data;

    /**
     * Fixes kind 1. The image index may be null, which makes process reload the index from the
     * backup folder instead of rescanning the cache directory.
     */
    public ExportTask(AppState state, ImageIndex imageIndex, BackupFolder backupFolder) {
        this.kind = 1;
        this.state = state;
        this.extra = imageIndex;
        this.data = backupFolder;
    }

    @Override
    public void process(CancelToken token, ProgressReporter reporter) throws IOException, NoSuchAlgorithmException, JSONException {
        // What data and extra hold depends on kind
        switch (kind) {
            case 0: {
                BackupFolder backupFolder = (BackupFolder)data;
                QqAccount qqAccount = (QqAccount)extra;
                // The cancellation check right after the load stops a cancelled run from posting a
                // CacheSaveTask.
                ImageIndex imageIndex = state.cacheStore.loadMediaIndex(backupFolder, token, reporter);
                token.throwIfCancelled();
                AppState appState = state;
                CacheSaveTask cacheSaveTask = new CacheSaveTask(appState, qqAccount, imageIndex, 0);
                appState.postIfCurrent(token, cacheSaveTask);
                return;
            }
            case 1: {
                AppState appState = state;
                ImageIndex imageIndex = (ImageIndex)extra;
                BackupFolder backupFolder = (BackupFolder)data;
                // With an existing index, only the QQ image cache directory is rescanned and
                // attached. Without one, the whole media index is loaded from the backup folder.
                if (imageIndex != null){
                    SnapshotCache cacheStore = appState.cacheStore;
                    reporter.report(-1, "正在扫描QQ图片缓存目录…");
                    String cacheDir = cacheStore.findImageCacheDir(token);
                    // If no cache directory is found, an empty list is attached and no RootShell
                    // listing runs.
                    imageIndex.setCacheFiles(cacheDir, cacheDir == null ? Collections.EMPTY_LIST : new RootShell(token).listCacheFiles(cacheDir));
                    appState.postIfCurrent(token, new CacheActionTask(appState, 2));
                }
                else{
                    imageIndex = appState.cacheStore.loadMediaIndex(backupFolder, token, reporter);
                    token.throwIfCancelled();
                    appState.postIfCurrent(token, new UiUpdateTask(appState, backupFolder, imageIndex, 3));
                }
                return;
            }
            case 2: {
                AppState appState = state;
                ExportResult exportResult = (ExportResult)data;
                Uri uri = null;
                // Each part is saved under a numbered name built from the base name in extra. For
                // example, with 3 parts the progress reads part 1 of 3, 2 of 3 and 3 of 3, and
                // only the first saved Uri is passed on.
                for(int i = 0; i < exportResult.parts.size(); ++i){
                    reporter.report(-1,"正在保存文件：第" + (i+1) + "份，共" + exportResult.parts.size() + "份");
                    Uri savedUri = CacheTrashUtil.saveToDownloads(appState, (File)exportResult.parts.get(i),CacheTrashUtil.buildPartName((String)extra, i+1, exportResult.parts.size()),token);
                    if(uri == null) uri = savedUri;
                }
                appState.postIfCurrent(token, new UiUpdateTask(appState, uri, exportResult));
                return;
            }
            default: {
                ArrayList selectedItems = (ArrayList)data;
                ImageIndex imageIndex = (ImageIndex)extra;
                AppState appState = state;
                Handler handler = appState.mainHandler;
                ArrayList<FileRecord> taggedPaths = new ArrayList<FileRecord>();
                // This one-element array records whether the restore reached the normal hand-off,
                // and the finally block reads it.
                boolean[] completed = new boolean[1];
                try{
                    RestoreResult cacheCommitPayload = CacheTrashUtil.restoreItems(appState, selectedItems, token, reporter, new ListCollector(taggedPaths, 0));
                    token.throwIfCancelled();
                    // The flag is set only after the cancellation check passes, so a cancelled run
                    // still counts as incomplete.
                    completed[0] = true;
                    CacheRestoreTask cacheRestoreTask = new CacheRestoreTask(appState, imageIndex, taggedPaths, cacheCommitPayload, 1);
                    appState.postIfCurrent(token, cacheRestoreTask);
                } finally {
                    // If the restore threw or was cancelled after some paths were collected, those
                    // paths go to an AppActionTask posted straight to the main handler rather than
                    // through postIfCurrent.
                    if (!completed[0] && imageIndex != null && !taggedPaths.isEmpty())
                    handler.post(new AppActionTask(appState, imageIndex, taggedPaths, 1));
                }
                return;
            }
        }
    }

    /**
     * A general constructor that takes data before extra; the caller must supply the types that
     * kind expects.
     */
    public ExportTask(AppState state, Object data, Object extra, int kind) {
        this.kind = kind;
        this.state = state;
        this.data = data;
        this.extra = extra;
    }
}
