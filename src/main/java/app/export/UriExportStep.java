/*
 * Copies one part of an export, chosen by zero-based index, to the given URI. It then posts an
 * ActionRunnable with that URI if the token's task is still current.
 */
package app.export;

import android.net.Uri;

import app.cache.trash.CacheTrashUtil;

import com.x7890.qmsgextract.AppState;

import java.io.File;
import java.io.IOException;

public final class UriExportStep implements Step {
	public final AppState state;
	public final ExportResult fileList;
	public final int index;
	public final Uri uri;

	public UriExportStep(final AppState s, final ExportResult l,
		       final int i, final Uri o) {
		state = s;
		fileList = l;
		index = i;
		uri = o;
	}

	@Override
	public final void process(final CancelToken token,
			   final ProgressReporter callback) throws IOException {
		CacheTrashUtil.copyFileToUri(state, (File)fileList.parts.get(index), uri, token);
		// Posted only after the copy returns, so a failed copy never records the URI.
		state.postIfCurrent(token, new ActionRunnable(state, uri, 1));
	}
}
