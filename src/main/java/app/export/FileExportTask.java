package app.export;

import android.net.Uri;

import app.storage.ExportFiles;

import com.x7890.qmsgextract.AppState;

import java.io.File;
import java.io.IOException;

/**
 * Copies the one export file at index to a URI the user chose.
 */
public final class FileExportTask implements ExportTask {
	public final AppState state;
	public final ExportItem fileList;
	public final int index;
	public final Uri uri;

	public FileExportTask(final AppState s, final ExportItem l,
		       final int i, final Uri o) {
		state = s;
		fileList = l;
		index = i;
		uri = o;
	}

	@Override
	public final void execute(final CancelToken token,
			   final TaskCallback callback) throws IOException {
		ExportFiles.copyToUri(state, (File)fileList.files.get(index), uri, token);
		// The saved-state update is posted only if the copy was not cancelled in the meantime.
		state.postUnlessCancelled(token, new StateUpdater(state, uri, 1));
	}
}
