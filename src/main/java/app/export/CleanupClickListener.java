/*
 * Dialog button handler whose action code, fixed at construction, picks the task started through
 * appState.startTask. Codes 0, 1, 2 and 5 start MaintenanceTask with kinds 3, 2, 1 and 0, and code
 * 4 restores the current image cache with BackgroundWork. Code 3 only opens a confirmation dialog
 * whose positive button is another listener with code 5, so emptying the trash takes two taps. Any
 * other code passes the clicked button index to openSaveAsPicker.
 */
package app.export;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.Toast;

import app.cache.trash.CacheTrashUtil;
import com.x7890.qmsgextract.AppState;
import com.x7890.qmsgextract.MainActivity;

public final class CleanupClickListener implements DialogInterface.OnClickListener{
public final int action;
public final MainActivity activity;
public CleanupClickListener(MainActivity activity,int action){
this.action=action;this.activity=activity;
}

@Override
public final void onClick(DialogInterface dialog,int which){
switch(action){
case 0:{
AppState appStateRef=activity.appState;
appStateRef.startTask("正在清理导出文件…",new MaintenanceTask(appStateRef,3));
return;
}
case 1:{
AppState appStateRef=activity.appState;
appStateRef.startTask("正在恢复导出文件…",new MaintenanceTask(appStateRef,2));
return;
}
case 2:{
AppState appStateRef=activity.appState;
appStateRef.startTask("正在清理缓存…",new MaintenanceTask(appStateRef,1));
return;
}
case 3:{
// count (batches) decides emptiness, while the message reports index (files).
CacheRecord stats=CacheTrashUtil.getTrashStats(activity);
// A zero count shows a short toast and opens no dialog.
if(stats.count==0){
Toast.makeText(activity,"图片回收站已为空",Toast.LENGTH_SHORT).show();
}else{
activity.showMessageDialog(new AlertDialog.Builder(activity)
.setTitle("清空图片回收站")
.setMessage("确认永久删除回收站中的"+stats.index+"个备份文件（共"
+AppState.formatSize(stats.bytes)+"）以释放存储空间？清空后将无法恢复。")
.setNegativeButton("取消",null)
.setPositiveButton("永久清空",new CleanupClickListener(activity,5)).create());
}
return;
}
case 4:{
AppState appStateRef=activity.appState;
ImageIndex current=appStateRef.findCurrentCache();
appStateRef.startTask("正在恢复图片缓存…",
new BackgroundWork(appStateRef,current,1));
return;
}
case 5:{
AppState appStateRef=activity.appState;
appStateRef.startTask("正在清空图片回收站…",new MaintenanceTask(appStateRef,0));
return;
}
default:
// 其余按钮：which 为另存的分卷序号（从0起）
activity.openSaveAsPicker(which);
return;
}
}
}
