/*
 * Handles clicks in the detail dialog according to mode. Modes 0, 1 and 2 treat the payload as an
 * ExportPanelUpdater, set the activity's detail tab to that number and redraw the panel. Any other
 * mode treats the payload as an ExportResult. It then either opens the saved text file in another
 * app or starts a background save to the download folder.
 */
package app.export;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.Toast;

import com.x7890.qmsgextract.AppState;
import com.x7890.qmsgextract.MainActivity;

public final class ExportClickListener implements View.OnClickListener {
    public final int action;
    public final MainActivity activity;
    public final Object payload;

    public ExportClickListener(MainActivity activity, Object payload, int mode) {
        action = mode;
        this.activity = activity;
        this.payload = payload;
    }

    @Override
    public final void onClick(View view) {
        switch (action) {
            case 0: {
                ExportPanelUpdater updater = (ExportPanelUpdater) payload;
                MainActivity host = activity;
                host.detailTab = 0;
                updater.run();
                break;
            }
            case 1: {
                ExportPanelUpdater updater = (ExportPanelUpdater) payload;
                MainActivity host = activity;
                host.detailTab = 1;
                updater.run();
                break;
            }
            case 2: {
                ExportPanelUpdater updater = (ExportPanelUpdater) payload;
                MainActivity host = activity;
                host.detailTab = 2;
                updater.run();
                break;
            }
            default: {
                ExportResult result = (ExportResult) payload;
                MainActivity host = activity;
                // Opening directly needs a saved URI and an export of at most one part. A
                // multi-part export, or one with no saved URI, falls through to saving a copy
                // instead.
                if (host.appState.savedUri != null && result.parts.size() <= 1) {
                    Uri uri = host.appState.savedUri;
                    try {
                        // The read-permission flag lets the viewing app open the content URI. If
                        // no viewer is found or the grant has expired, a toast reports it instead
                        // of crashing the click.
                        host.startActivity(new Intent(Intent.ACTION_VIEW).setDataAndType(uri, "text/plain").addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION));
                    } catch (ActivityNotFoundException noApp) {
                        Toast.makeText(host, "没有可打开TXT的应用，可使用分享", Toast.LENGTH_LONG).show();
                    } catch (SecurityException expired) {
                        Toast.makeText(host, "所选文件访问授权已失效，可重新另存或分享导出文件", Toast.LENGTH_LONG).show();
                    }
                } else {
                    AppState appState = host.appState;
                    // This branch saves appState.currentExport rather than the payload, and it
                    // does nothing when there is no current export.
                    ExportResult cur = appState.currentExport;
                    String filename = appState.exportName;
                    if (cur != null) {
                        appState.startTask("正在保存到下载目录…", new ExportTask(appState, cur, filename, 2));
                    }
                }
                break;
            }
        }
    }
}
