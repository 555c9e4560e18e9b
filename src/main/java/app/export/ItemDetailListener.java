package app.export;

import android.app.AlertDialog;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;

import com.x7890.qmsgextract.AppState;

import java.io.File;

/**
 * Long press on a picker cell: shows the picture large in its own dialog, with a button that
 * toggles its selection. Trash items decode their local payload; chat images first pull the
 * group's best cache file through root on the work executor.
 */
public final class ItemDetailListener implements AdapterView.OnItemLongClickListener {
    public final MediaCleanupDialog dialog;

    public ItemDetailListener(MediaCleanupDialog dialog) {
        this.dialog = dialog;
    }

    @Override
    public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
        MediaCleanupDialog d = dialog;
        PreviewItem p = (PreviewItem) d.items.get(position);
        ImageView iv = new ImageView(d.activity);
        iv.setAdjustViewBounds(true);
        iv.setScaleType(ImageView.ScaleType.FIT_CENTER);
        if (d.confirmDialog != null && d.confirmDialog.isShowing()) d.confirmDialog.dismiss();
        d.confirmDialog = new AlertDialog.Builder(d.activity)
                .setTitle(p.variant + "（" + AppState.formatSize(p.size) + "）")
                .setView(iv)
                .setPositiveButton(d.selected[position] ? "取消勾选" : "勾选", new DialogToggleListener(d, position))
                .setNegativeButton("关闭", null)
                .create();
        d.confirmDialog.setOnDismissListener(new DismissListener(1, d));
        d.confirmDialog.show();
        if (p.group == null) {
            d.previewExecutor.execute(new ThumbnailTask(d, p.file, iv, 0));
        } else {
            File big = new File(p.file.getParentFile(), p.group.lastMessage.path.replace('/', '_'));
            d.workExecutor.execute(new ActionRunnable2(d, p.group, big, iv, 3));
        }
        return true;
    }
}
