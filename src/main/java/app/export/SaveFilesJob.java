/*
 * Saves each file of an export result in order, giving it a name from the prefix, its number and
 * the total. It reports progress before each save. When all parts are saved, it hands the first
 * saved Uri and the result to the state as a finished background task.
 */
package app.export;

import android.net.Uri;

import storage.ExportFiles;

import com.x7890.qmsgextract.AppState;

import java.io.File;
import java.io.IOException;

public final class SaveFilesJob implements BackgroundJob {
    public final AppState state;
    public final ExportResult files;
    public final String prefix;

    public SaveFilesJob(AppState state, ExportResult files, String prefix) {
        this.state = state;
        this.files = files;
        this.prefix = prefix;
    }

    @Override
    public final void run(CancelToken token, ProgressListener callback) throws IOException {
        int UNSET = AppState.UNSET;
        AppState state = this.state;
        Uri uri = null;
        int i2 = 0;
        while (i2 < files.parts.size()) {
            final int fileNumber = i2 + 1;
            // Progress is reported as -1 together with a "file n of total" message, before each
            // save begins.
            callback.onProgress(-1, "正在保存文件：第" + fileNumber + "份，共" + files.parts.size() + "份");
            File mFile = (File) files.parts.get(i2);
            String str3 = ExportFiles.fileName(prefix, fileNumber, files.parts.size());
            Uri uri2 = ExportFiles.save(state, mFile, str3, token);
            // Keep the first saved file
            if (uri == null) {
                uri = uri2;
            }
            i2 = fileNumber;
        }
        // With no parts, the loop never runs and the task is finished with a null Uri.
        state.finishTask(token, new BackgroundTask(state, uri, files));
    }
}
