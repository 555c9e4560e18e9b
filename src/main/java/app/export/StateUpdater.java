/*
 * Applies state changes chosen by mode. Mode 0 copies preview text to the clipboard, and mode 1
 * records a saved URI. Mode 2 clears every field of the current export and shows a message. Other
 * modes run a wrapped Runnable unless its token is cancelled. arg1 and arg2 must match the types
 * each mode casts to.
 */
package app.export;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.net.Uri;
import android.widget.Toast;

import com.x7890.qmsgextract.AppState;

public final class StateUpdater implements Runnable {
	public final int mode;
	public final Object arg1;
	public final Object arg2;

	public StateUpdater(final Object q,
		     final Object w,
		     final int e) {
		mode = e;
		arg1 = q;
		arg2 = w;
	}

	@Override
	public final void run() {
		switch (mode) {
		case 0:
			final AppState state = (AppState)arg1;
			final PreviewText result = (PreviewText)arg2;
			String message;
			try {
				final ClipboardManager clipboard = (ClipboardManager)state
						.getSystemService(Context.CLIPBOARD_SERVICE);
				final ClipData text = ClipData.newPlainText("群聊记录", result.text);
				clipboard.setPrimaryClip(text);
				message = "已复制全文";
			} catch (RuntimeException e) {
				message = "复制失败，请保存或分享文件";
				// On failure the text is stored as both errorMessage and statusMessage; success
				// sets only statusMessage.
				state.errorMessage = message;
			}
			state.statusMessage = message;
			state.notifyChanged();
			break;
		case 1:
			final AppState appState = (AppState)arg1;
			appState.savedUri = (Uri)arg2;
			// saveRecentExport runs after savedUri is assigned, so it sees the new URI.
			appState.saveRecentExport();
			appState.statusMessage = "文件已保存";
			appState.notifyChanged();
			break;
		case 2:
			final AppState s = (AppState)arg1;
			final String c = (String)arg2;
			s.currentExport = null;
			s.savedUri = null;
			s.exportName = null;
			s.previewText = null;
			s.previewExport = null;
			s.previewError = null;
			// The stored recent_export entries are cleared along with the in-memory fields.
			s.getSharedPreferences("recent_export", Context.MODE_PRIVATE)
					.edit().clear().apply();
			s.statusMessage = c;
			s.notifyChanged();
			// The same text is both the status message and a long toast.
			Toast.makeText(s, c, Toast.LENGTH_LONG).show();
			break;
		default:
			// Runs the wrapped action only if the task was not cancelled
			final CancelToken t = (CancelToken)arg1;
			final Runnable r = (Runnable)arg2;
			if (!t.cancelled) {
				r.run();
			}
		}
	}
}
