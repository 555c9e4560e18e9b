/*
 * Loads the backup folder and image index for one account through appState.cacheStore and posts
 * each stage back through postIfCurrent with the cancel token. Unless force is set or a request is
 * given, it first takes a cached or non-rebuilt folder and posts it as stage 1. If that folder is
 * complete, it posts the folder's image index in a CacheSaveTask and stops. Otherwise it rebuilds
 * the folder, posts stage 2, records its directory name as the index, then posts the rebuilt image
 * index in a CacheReadyTask.
 */
package app.export;

import com.x7890.qmsgextract.AppState;

import java.io.IOException;
import java.security.NoSuchAlgorithmException;

import org.json.JSONException;

public final class AccountLoadTask implements Step{
public final AppState appState;
public final boolean force;
public final BackupFolder request;
public final QqAccount store;
public AccountLoadTask(final AppState appState,final boolean force,final BackupFolder request,final QqAccount store){
this.appState=appState;this.force=force;
this.request=request;this.store=store;
}

@Override
public final void process(CancelToken task,ProgressReporter progress)
throws IOException,NoSuchAlgorithmException,JSONException{
// Stays true only if writeIndex throws; CacheReadyTask receives it as its fourth argument.
boolean cacheMissing=true;
BackupFolder result;
if(!force&&request==null){
result=appState.cacheStore.lookup(store,task);
if(result==null)result=appState.cacheStore.loadOrCreate(store,false,task,progress);
final BackupFolder loaded=result;
appState.postIfCurrent(task,new StateUpdateRunnable(appState,store,loaded,1));
// complete ends the task after building from the loaded data. Without it, execution falls through
// to the rebuild.
if(loaded.complete){
final ImageIndex loadedResult
=appState.cacheStore.loadMediaIndex(loaded,task,progress);
// Checked after the long media index load, so a task cancelled during that load posts nothing.
task.throwIfCancelled();
appState.postIfCurrent(task,new CacheSaveTask(appState,store,loadedResult,1));
return;
}
}
result=appState.cacheStore.loadOrCreate(store,true,task,progress);
task.throwIfCancelled();
appState.postIfCurrent(task,new StateUpdateRunnable(appState,store,result,2));
try{appState.cacheStore.writeIndex(store,result.dir.getName());
cacheMissing=false;
}catch(Exception error){
// 索引写入失败时保持 cacheMissing 为 true
}
final ImageIndex rebuilt
=appState.cacheStore.loadMediaIndex(result,task,progress);
task.throwIfCancelled();
appState.postIfCurrent(task,new CacheReadyTask(appState,store,rebuilt,cacheMissing));
}

}
