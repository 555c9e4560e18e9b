/*
 * Runnable whose kind decides what target and payload are cast to. Kinds 0 to 3 treat target as
 * AppState and apply an export reset, a saved file, a clipboard copy or a media export result,
 * then notify the activity. Any other kind treats target as a CancelToken and runs the payload
 * Runnable.
 */
package app.export;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.net.Uri;
import android.widget.Toast;

import com.x7890.qmsgextract.AppState;

public final class ActionRunnable implements Runnable{
public final int kind;
public final Object target;
public final Object payload;
public ActionRunnable(Object target,Object payload,int kind){
this.kind=kind;this.target=target;this.payload=payload;
}

@Override
public final void run(){
switch(kind){
case 0:{
AppState appState=(AppState)target;final String message=(String)payload;
// Kind 0 drops every export and preview field and also wipes the recent_export preferences, then
// shows the message both as status text and as a long toast.
appState.currentExport=null;appState.savedUri=null;
appState.exportName=null;appState.previewContent=null;
appState.previousExport=null;appState.previewError=null;
appState.getSharedPreferences("recent_export",Context.MODE_PRIVATE).edit().clear().apply();
appState.statusText=message;
appState.notifyActivity();
Toast.makeText(appState,message,Toast.LENGTH_LONG).show();
return;
}
case 1:{
AppState appState=(AppState)target;
appState.savedUri=(Uri)payload;
appState.saveRecentExport();
appState.statusText="文件已保存";
appState.notifyActivity();
return;
}
case 2:{
AppState appState=(AppState)target;final PreviewText result=(PreviewText)payload;
try{
((ClipboardManager)appState.getSystemService(Context.CLIPBOARD_SERVICE))
.setPrimaryClip(ClipData.newPlainText("群聊记录",result.text));
appState.statusText="已复制全文";
}catch(RuntimeException error){
// Only the failure path writes statusDetail; a successful copy leaves whatever detail was already
// there.
appState.statusDetail="复制失败，请保存或分享文件";
appState.statusText="复制失败，请保存或分享文件";
}
appState.notifyActivity();
return;
}
case 3:{
AppState appState=(AppState)target;final CacheFileInfo result=(CacheFileInfo)payload;
// Incrementing lastUpdate marks the photo set as changed.
appState.mediaExportResult=result;appState.mediaExportVersion++;
appState.statusText="已导出"+result.exportedCount+"张图片";
appState.notifyActivity();
return;
}
default:{
CancelToken gate=(CancelToken)target;
Runnable task=(Runnable)payload;
// 任务未取消时才执行
if(!gate.cancelled){
task.run();
}
}
}
}
}
