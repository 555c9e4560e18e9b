/*
 * Applies one finished background result, chosen by kind. Kinds 0 to 3 write fields on AppState
 * and then call notifyActivity. The default kind decodes a preview bitmap for MediaCleanupDialog
 * on whichever thread runs it, then posts a refresh to the dialog's main handler. The
 * three-argument constructor always builds kind 2.
 */
package app.export;

import android.graphics.Bitmap;
import android.net.Uri;

import com.x7890.qmsgextract.AppState;

import java.io.File;
import java.util.ArrayList;

public final class UiUpdateTask implements Runnable {
    public final int kind;
    public final Object target, value, extra;

    public UiUpdateTask(AppState target, Uri value, ExportResult object) {
        kind = 2; this.target = target; this.value = value; extra = object;
    }

    @Override public void run() {
        switch (kind) {
        case 0: {
            AppState st = (AppState) target; ExportResult exp = (ExportResult) extra;
            PreviewText tag = (PreviewText) value;
            // The preview applies only if this export is still both current and previous;
            // otherwise the result is stale and dropped.
            if (st.currentExport == exp && st.previousExport == exp) {
                st.previewContent = tag.text; st.previewTruncated = tag.truncated; st.notifyActivity();
            }
            break;
        }
        case 1:
            AppState st = (AppState) target; ArrayList groups = (ArrayList) extra;
            QqAccount acc = (QqAccount) value;
            // Loading an account's groups also clears the rootDenied flag.
            st.groupList = groups; st.currentAccount = acc; st.rootDenied = false; st.notifyActivity();
            break;
        case 2:
            st = (AppState) target;
            Uri uri = (Uri) value;
            ExportResult exp = (ExportResult) extra;
            // savedUri is set before saveRecentExport runs, so the stored record holds the new
            // Uri.
            st.savedUri = uri;
            st.saveRecentExport();
            st.statusText = "已保存" + exp.parts.size() + "份文件到下载目录下的QmsgExtract文件夹";
            st.notifyActivity();
            break;
        case 3:
            st = (AppState) target;
            BackupFolder folder = (BackupFolder) extra;
            ImageIndex built = (ImageIndex) value;
            // The built index is cached under the owner's database file name.
            st.cacheIndexByAccount.put(folder.owner.getDbFileName(), built);
            st.statusText = "图片缓存已就绪";
            st.notifyActivity();
            break;
        default:
            MediaCleanupDialog dialog = (MediaCleanupDialog) target;
            File file = (File) extra;
            String key = (String) value;
            // A cancelled dialog skips decoding, and its key stays pending.
            if (dialog.cancelled) break;
            Bitmap decoded = MediaCleanupDialog.decodeSampled(file, 240);
            // A failed decode is remembered in failedKeys instead of the cache.
            if (decoded != null) dialog.bitmapCache.put(key, decoded); else dialog.failedKeys.add(key);
            // The key leaves pendingKeys whether decoding worked or not, and then a refresh is
            // posted.
            dialog.pendingKeys.remove(key);
            dialog.mainHandler.post(new PreviewRunnable(dialog, 3));
        }
    }

    /**
     * Note that the argument order is extra before value, unlike the field order.
     */
    public UiUpdateTask(Object target, Object extra, Object v, int kind) {
        this.kind = kind; this.target = target; this.extra = extra; value = v;
    }
}
