/*
 * Mode-switched runnable that either applies results to AppState or drains a process's error
 * stream. Mode 0 applies preview text if the export is still current and previewed. Mode 1
 * installs an account list and the selected account, and mode 2 records a saved download URI.
 * Other modes read the error stream into a capped buffer and hand any IOException back through an
 * AtomicReference.
 */
package app.export;

import android.net.Uri;

import com.x7890.qmsgextract.AppState;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicReference;

public final class UiUpdateRunnable implements Runnable {
	public final int mode;
	public final Object target;
	public final Object extra;
	public final Object payload;

	/**
	 * Always mode 2; the other modes need the four-argument constructor.
	 */
	public UiUpdateRunnable(final AppState s, final Uri u,
		 final ExportResult g) {
		mode = 2;
		target = s;
		extra = u;
		payload = g;
	}

	@Override
	public final void run() {
		switch (mode) {
		case 0:
			final AppState state = (AppState)target;
			final ExportResult targetItem = (ExportResult)payload;
			final PreviewText result = (PreviewText)extra;
			// The same double check as PreviewLoader's error path, so a stale preview for a
			// replaced export is dropped.
			if (state.currentExport == targetItem && state.previousExport == targetItem) {
				state.previewContent = result.text;
				state.previewTruncated = result.truncated;
				state.notifyActivity();
			}
			break;
		case 1:
			final AppState state0 = (AppState)target;
			final ArrayList<QqAccount> users = (ArrayList<QqAccount>)payload;
			final QqAccount selectedUser = (QqAccount)extra;
			state0.groupList = users;
			state0.currentAccount = selectedUser;
			// A successful account load clears any earlier root denial.
			state0.rootDenied = false;
			state0.notifyActivity();
			break;
		case 2:
			final AppState state1 = (AppState)target;
			final Uri uri = (Uri)extra;
			final ExportResult list = (ExportResult)payload;
			state1.savedUri = uri;
			state1.saveRecentExport();
			// The number in the status is the count of part files saved.
			state1.statusText = "已保存" + list.parts.size() + "份文件到下载目录下的QmsgExtract文件夹";
			state1.notifyActivity();
			break;
		default:
			// Collect at most 8 KiB of the process's error output
			final Process process = (Process)target;
			final ByteArrayOutputStream error = (ByteArrayOutputStream)payload;
			@SuppressWarnings("unchecked")
			final AtomicReference<IOException> failure = (AtomicReference<IOException>)extra;
			try (InputStream input = process.getErrorStream()) {
				final byte[] b = new byte[1024];
				int n;
				// Reading continues past the cap until end of stream; bytes beyond 8 KiB are read
				// and dropped.
				while ((n = input.read(b)) >= 0) {
					if (error.size() < 8 * 1024) {
						// Writes are trimmed to fit. With 8,000 bytes held and 1,024 read, only
						// 192 are kept.
						error.write(b, 0,
								Math.min(n, 8 * 1024 - error.size()));
					}
				}
			} catch (IOException e) {
				failure.set(e);
			}
		}
	}

	/**
	 * Parameter order differs from field order: q goes to payload and x to extra.
	 */
	public UiUpdateRunnable(final Object t,
			 final Object q,
			 final Object x,
			 final int m) {
		mode = m;
		target = t;
		payload = q;
		extra = x;
	}
}
