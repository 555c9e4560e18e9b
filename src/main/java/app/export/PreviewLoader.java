package app.export;

import android.os.Handler;

import app.storage.ExportFiles;

import com.x7890.qmsgextract.AppState;

import java.io.IOException;

/**
 * Mode 1 reads the preview file and posts the result. Mode 0 reports a read failure.
 */
public final class PreviewLoader implements Runnable {
	public final int mode;
	public final AppState state;
	public final ExportItem fileList;

	public PreviewLoader(final AppState s, final ExportItem l, final int m) {
		mode = m;
		state = s;
		fileList = l;
	}

	@Override
	public final void run() {
		switch (mode) {
		case 0:
			// The error is shown only if this export is still current and being previewed.
			if (state.currentExport == fileList && state.previewExport == fileList) {
				state.previewError = "预览读取失败，请重新导出";
				state.notifyChanged();
			}
			break;
		default:
			final ExportItem item = fileList;
			final AppState s = state;
			final Handler handler = s.handler;
			try {
				final PreviewText r = ExportFiles.readPreview(item.previewFile);
				handler.post(new UiUpdateRunnable(s, item, r, 0));
			} catch (IOException e) {
				handler.post(new PreviewLoader(s, item, 0));
			}
		}
	}
}
