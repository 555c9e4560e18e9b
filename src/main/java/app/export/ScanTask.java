/*
 * Scans an account's chats in up to two passes. Without forceRescan or a given cache, it first
 * posts a cached or quick result as SessionTask kind 1, and stops there if that result has
 * includeAll set. Otherwise it runs the full scan and posts it as kind 2. Every post goes through
 * postUnlessCancelled.
 */
package app.export;

import com.x7890.qmsgextract.AppState;

import java.io.IOException;
import java.security.NoSuchAlgorithmException;

import org.json.JSONException;

public final class ScanTask implements ExportTask {
	public final AppState state;
	public final boolean forceRescan;
	public final ScanResult cache;
	public final Account source;

	public ScanTask(final AppState s, final boolean force,
		 final ScanResult c, final Account source) {
		state = s;
		forceRescan = force;
		cache = c;
		this.source = source;
	}

	@Override
	public final void execute(final CancelToken token, final TaskCallback callback)
			throws IOException, NoSuchAlgorithmException, JSONException {
		final boolean forceRescan = this.forceRescan;
		final Account source = this.source;
		// A supplied cache or forceRescan skips the quick pass and goes straight to the full scan.
		if (!forceRescan && cache == null) {
			// Show a quick (cached or partial) result first
			ScanResult result = state.scanner.loadCached(source, token);
			if (result == null) {
				// With nothing cached, the quick scan runs with the flag false; the full scan
				// below passes true.
				result = state.scanner.scan(source, false, token, callback);
			}
			state.postUnlessCancelled(token, new SessionTask(state, source, result, 1));
			if (result.includeAll) {
				state.postUnlessCancelled(token, new AppStateAction(state, 1));
				return;
			}
		}
		final ScanResult result = state.scanner.scan(source,
				true, token, callback);
		token.throwIfCancelled();
		state.postUnlessCancelled(token, new SessionTask(state, source, result, 2));
	}
}
