/*
 * Opens the saved export in a viewer when it can; otherwise it starts a background task that saves
 * the current export to the download folder.
 */
package app.export;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.Toast;

import com.x7890.qmsgextract.AppState;
import com.x7890.qmsgextract.MainActivity;

public final class SaveClickListener implements View.OnClickListener {
	public final MainActivity activity;
	public final ExportItem fileList;

	public SaveClickListener(final MainActivity a, final ExportItem l) {
		activity = a;
		fileList = l;
	}

	@Override
	public final void onClick(final View view) {
		// Opening directly needs a saved URI and at most one file. Multi-part exports always go
		// through the save task, even when a URI exists.
		if (activity.app.savedUri != null && fileList.files.size() <= 1) {
			final Uri document = activity.app.savedUri;
			try {
				activity.startActivity(new Intent(Intent.ACTION_VIEW)
						.setDataAndType(document, "text/plain")
						.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION));
			} catch (ActivityNotFoundException e) {
				Toast.makeText(activity, "没有可打开TXT的应用，可使用分享",
						Toast.LENGTH_LONG).show();
			} catch (SecurityException e) {
				// Reached when the stored URI can no longer be read, so the user is pointed to
				// saving again or sharing.
				Toast.makeText(activity, "所选文件访问授权已失效，可重新另存或分享导出文件",
						Toast.LENGTH_LONG).show();
			}
		} else {
			final AppState state = activity.app;
			final ExportItem current = state.currentExport;
			final String name = state.exportName;
			// The save uses the state's current export, not the list given to the constructor.
			// With no export, the click does nothing.
			if (current != null) {
				state.startTask("正在保存到下载目录…",
						new SaveFilesTask(state, current, name));
			}
		}
	}
}
