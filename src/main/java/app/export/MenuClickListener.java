/*
 * Dispatches button clicks to the activity and its AppState by a fixed mode. Account scanning and
 * copying the full text are handed to appState.startTask. Save-as and share act directly on the
 * current export's part files.
 */
package app.export;

import android.app.AlertDialog;
import android.content.ClipData;
import android.content.Intent;
import android.net.Uri;
import android.view.View;

import app.cache.trash.CacheTrashUtil;

import com.x7890.qmsgextract.MainActivity;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Modes: 0 saves as, 1 shares, 2 copies all text, 4 and 5 analyse the image cache, 6 scans
 * accounts, 7 cancels, and any other dismisses the preview.
 */
public final class MenuClickListener implements View.OnClickListener {
	public final int mode;
	public final MainActivity activity;

	public MenuClickListener(final MainActivity a, final int m) {
		mode = m;
		activity = a;
	}

	@Override
	public final void onClick(final View view) {
		switch (mode) {
		case 6:
			activity.appState.startTask("正在扫描QQ账号…",
					new RootAccountScanner(activity.appState, false));
			break;
		case 7:
			activity.appState.cancelTask();
			break;
		case 0:
			if (activity.checkExportAvailable()) {
				final int files = activity.appState.currentExport.parts.size();
				// Anything other than exactly one part opens a chooser of part names. A single
				// part goes straight to the picker with index 0.
				if (files != 1) {
					final String[] labels = new String[files];
					for (int i = 0; i < files; i++) {
						// Part numbers are 1-based, so three parts are labelled with 1, 2 and 3
						// out of 3.
						labels[i] = CacheTrashUtil.buildPartName(activity.appState.exportName, i + 1, files);
					}
					new AlertDialog.Builder(activity).setTitle("选择另存的文件")
							.setItems(labels, new CleanupClickListener(activity, 6))
							.setNegativeButton("取消", null).show();
				} else if (files == 1) {
					activity.openSaveAsPicker(0);
				}
			}
			break;
		case 1:
			if (activity.appState.currentExport != null) {
				final ArrayList<Uri> uris = new ArrayList<>();
				for (File file : (List<File>)activity.appState.currentExport.parts) {
					// Each part is addressed as a content URI under the package name plus
					// ".exports", with the bare file name as its path.
					uris.add(new Uri.Builder().scheme("content")
							.authority(activity.getPackageName() + ".exports")
							.appendPath(file.getName()).build());
				}
				// One file uses ACTION_SEND with a single EXTRA_STREAM; several use
				// ACTION_SEND_MULTIPLE with a list.
				final Intent share = new Intent(uris.size() > 1
						? Intent.ACTION_SEND_MULTIPLE : Intent.ACTION_SEND)
						.setType("text/plain").addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
				if (uris.size() == 1) {
					share.putExtra(Intent.EXTRA_STREAM, uris.get(0));
				} else {
					share.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);
				}
				// Every URI also goes into ClipData, so the read-grant flag covers all parts and
				// not only the first.
				final ClipData clip = ClipData.newRawUri("TXT", uris.get(0));
				for (int i = 1; i < uris.size(); i++) {
					clip.addItem(new ClipData.Item(uris.get(i)));
				}
				share.setClipData(clip);
				activity.startActivity(Intent.createChooser(share, "分享群聊TXT"));
			}
			break;
		case 2:
			if (activity.appState.currentExport != null) {
				activity.appState.startTask("正在复制全文…",
						new BackgroundWork(activity.appState, activity.appState.currentExport, 2));
			}
			break;
		case 4:
		case 5:
			// Both cache modes trigger the same refresh.
			activity.appState.refreshCache();
			break;
		default:
			activity.previewDialog.dismiss();
		}
	}
}
