/*
 * Reads preview text for an export and posts the outcome to the main handler. Any non-zero mode
 * reads the file and posts a UiUpdateTask. On IOException it instead posts a mode 0 PreviewLoader
 * that records a preview error.
 */
package app.export;

import android.os.Handler;

import app.cache.trash.CacheTrashUtil;

import com.x7890.qmsgextract.AppState;

import java.io.IOException;

public final class PreviewLoader implements Runnable {
	public final int mode;
	public final AppState state;
	public final ExportResult fileList;

	public PreviewLoader(final AppState s, final ExportResult l, final int m) {
		mode = m;
		state = s;
		fileList = l;
	}

	@Override
	public final void run() {
		switch (mode) {
		case 0:
			// The error is recorded only while the export is both current and the one being
			// previewed, so a late failure for a replaced export is dropped.
			if (state.currentExport == fileList && state.previousExport == fileList) {
				state.previewError = "预览读取失败，请重新导出";
				state.notifyActivity();
			}
			break;
		default:
			final ExportResult item = fileList;
			final AppState s = state;
			final Handler handler = s.mainHandler;
			try {
				final PreviewText r = CacheTrashUtil.readPreview(item.path);
				handler.post(new UiUpdateTask(s, item, r, 0));
			} catch (IOException e) {
				handler.post(new PreviewLoader(s, item, 0));
			}
		}
	}
}
