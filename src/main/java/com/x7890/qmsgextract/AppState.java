/*
 * Keeps application-wide state: per-account folder and image indexes, the current account, the
 * status text and progress shown through a weakly held listener, and the latest export. startTask
 * runs background work one task at a time on a single-thread executor. It first cancels any
 * previous task, then wraps the step in an ExtractTask with a fresh CancelToken and task id. The
 * taskRunning preference lets onCreate report a task left unfinished by a process restart. The
 * latest export's summary is saved to preferences and restored from them.
 */
package com.x7890.qmsgextract;

import android.app.Application;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import app.cache.trash.CacheTrashUtil;
import app.export.BackupFolder;
import app.export.CacheFileInfo;
import app.export.CacheRecord;
import app.export.CancelToken;
import app.export.ExportResult;
import app.export.ExportTask;
import app.export.AccountLoadTask;
import app.export.ExtractTask;
import app.export.ActionRunnable;
import app.export.ImageIndex;
import app.export.QqAccount;
import app.export.SnapshotCache;
import app.export.StatusListener;
import app.export.Step;

import java.io.File;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class AppState extends Application {
public final Handler mainHandler = new Handler(Looper.getMainLooper());
public final ExecutorService worker = Executors.newSingleThreadExecutor();
public final HashMap<String, BackupFolder> cacheInfoByAccount = new HashMap<>();
public final HashMap<String, ImageIndex> cacheIndexByAccount = new HashMap<>();
public SnapshotCache cacheStore;
/**
 * The weak reference keeps a destroyed listener from being held alive, so get() may return null.
 */
public WeakReference<StatusListener> listenerRef = new WeakReference<>(null);
public QqAccount currentAccount;
public boolean previewTruncated;
public long cleanVersion;
public long mediaExportVersion;
public long trashMsgVersion;
public boolean running;
public boolean cancelled;
public String statusDetail;
public boolean rootDenied;
public long resultVersion;
public String statusText = "尚未读取QQ数据";
public int progress = -1;
public ExportResult currentExport;
public ExportResult previousExport;
public String exportName;
public Uri savedUri;
public ArrayList<QqAccount> groupList = new ArrayList<>();
/**
 * This is incremented on every start and every cancel, so a token captured by startTask stops
 * matching after any later start or cancel.
 */
public long taskId;
public CancelToken currentTask;
public String trashMessage;
public String previewContent;
public String previewError;
public CacheFileInfo mediaExportResult;
public CacheRecord cleanResult;
public final void notifyActivity() {
StatusListener listener = listenerRef.get();
if (listener != null) listener.onStatusChanged();
}
public final void switchAccount(QqAccount account, boolean forceScan) {
currentAccount = account;
getSharedPreferences("settings", MODE_PRIVATE)
 .edit()
 .putString("account", account.getDbFileName())
 .apply();
BackupFolder index = cacheInfoByAccount.get(account.getDbFileName());
// The existing scan is reused only when a rescan is not forced and the folder index is complete.
// Otherwise the group list is reloaded.
if (!forceScan && index != null && index.complete) {
ImageIndex ready = findCurrentCache();
if (ready != null) {
// cancelTask sets cancelled to true and sets the cancelled status, so both are overwritten right
// after to show the ready state.
cancelTask();
cancelled = false;
statusText = "聊天记录与图片缓存已就绪";
notifyActivity();
} else
startTask("正在读取图片缓存记录…", new ExportTask(this, index, account, 0));
} else {
startTask("正在读取群列表…", new AccountLoadTask(this, forceScan, index, account));
}
}
public final void refreshCache() {
QqAccount account = currentAccount;
if (account == null) return;
BackupFolder index = cacheInfoByAccount.get(account.getDbFileName());
// Without a complete folder index, refreshing silently does nothing.
if (index == null || !index.complete) return;
ImageIndex build = findCurrentCache();
startTask("正在刷新图片缓存…", new ExportTask(this, build, index));
}
public final ImageIndex findCurrentCache() {
QqAccount account = currentAccount;
if (account == null) return null;
BackupFolder index = cacheInfoByAccount.get(account.getDbFileName());
String key = currentAccount.getDbFileName();
ImageIndex cache = cacheIndexByAccount.get(key);
// A cached image index counts only if it was built for the same directory as the current folder
// index. For example, after a rescan that changed the folder, this returns null.
return index != null && cache != null && cache.dir.equals(index.dir) ? cache : null;
}
public final void saveRecentExport() {
// currentExport must be set, because its path and parts are read directly. Only the file name is
// stored, and restoreRecentExport rebuilds the path under the cache exports directory.
ExportResult r = currentExport;
getSharedPreferences("recent_export", MODE_PRIVATE)
 .edit()
 .putString("file", r.path.getName())
 .putString("name", exportName)
 .putInt("parts", r.parts.size())
 .putString("saved", savedUri == null ? null : savedUri.toString())
 .putLong("characters", r.characters)
 .putInt("messages", r.messages)
 .putInt("excluded", r.excluded)
 .putInt("unsupported", r.unsupported)
 .putInt("parseErrors", r.parseErrors)
 .putBoolean("lengthStopped", r.lengthStopped)
 .putLong("earliest", r.earliest)
 .putLong("latest", r.latest)
 .apply();
}
public final void restoreRecentExport() {
SharedPreferences p = getSharedPreferences("recent_export", MODE_PRIVATE);
String name = p.getString("file", "");
// Any value other than the expected export file name, including the empty default, restores
// nothing.
if (!name.matches("group_[0-9]+_[0-9]+\\.txt")) return;
ExportResult gs = new ExportResult();
gs.path = new File(new File(getCacheDir(), "exports"), name);
if (!gs.path.isFile()) {
// If the export file or any of its parts is missing, the saved entry is stale and is wiped.
p.edit().clear().apply();
return;
}
int parts = p.getInt("parts", 1);
for (int i = 1; i <= parts; i++) {
// With one part, the part is the main file itself. With parts=3, for example, the parts are the
// files buildPartFile gives for 1, 2 and 3.
File part = parts == 1 ? gs.path : CacheTrashUtil.buildPartFile(gs.path, i);
if (!part.isFile()) {
p.edit().clear().apply();
return;
}
gs.parts.add(part);
}
gs.characters = p.getLong("characters", 0);
gs.messages = p.getInt("messages", 0);
gs.excluded = p.getInt("excluded", 0);
gs.unsupported = p.getInt("unsupported", 0);
gs.parseErrors = p.getInt("parseErrors", 0);
gs.lengthStopped = p.getBoolean("lengthStopped", false);
gs.earliest = p.getLong("earliest", 0);
gs.latest = p.getLong("latest", 0);
exportName = p.getString("name", name);
String saved = p.getString("saved", null);
savedUri = saved != null ? Uri.parse(saved) : null;
currentExport = gs;
}
public final void startTask(String action, Step work) {
// The old task's signal and process are stopped before the new token replaces currentTask.
cancelTask();
long token = ++taskId;
CancelToken cancel = new CancelToken();
currentTask = cancel;
running = true;
cancelled = false;
statusDetail = null;
statusText = action;
progress = -1;
notifyActivity();
// This is persisted so that, if the process dies mid-task, onCreate can report that the last task
// did not finish.
getSharedPreferences("settings", MODE_PRIVATE)
      .edit()
      .putBoolean("taskRunning", true)
      .putString("taskStage", action)
      .apply();
ExtractTask task = new ExtractTask(this, cancel, token, work);
worker.execute(task);
}
public final void cancelTask() {
CancelToken cancel = currentTask;
if (cancel == null) return;
cancel.cancelled = true;
cancel.signal.cancel();
// This also ends a child process the task registered, which the cancel flag alone would not stop.
Process process = cancel.activeProcess;
if (process != null) process.destroy();
++taskId;
currentTask = null;
running = false;
cancelled = true;
progress = -1;
statusText = "已取消";
getSharedPreferences("settings", MODE_PRIVATE).edit().putBoolean("taskRunning", false).apply();
notifyActivity();
}
public final void postIfCurrent(CancelToken cancel, Runnable action) {
ActionRunnable posted = new ActionRunnable(cancel, action, 4);
mainHandler.post(posted);
}
public static String formatSize(long bytes) {
if (bytes < 1024) return bytes + "B";
if (bytes < 1048576)
    return String.format(Locale.ROOT, "%.1fKB", bytes / 1024.0);
if (bytes < 1073741824)
    return String.format(Locale.ROOT, "%.1fMB", bytes / 1048576.0);
return String.format(Locale.ROOT, "%.2fGB", bytes / 1073741824.0);
}
public static void deleteRecursively(File target, String rootPath) throws IOException {
String path = target.getCanonicalPath();
// Any target whose canonical path is outside rootPath, such as through a symlink, is skipped.
// rootPath must itself be canonical for matches to succeed.
if (!path.equals(rootPath) && !path.startsWith(rootPath + File.separator)) return;
if (target.isDirectory()) {
File[] files = target.listFiles();
// listFiles returns null when a directory cannot be listed, so its children stay and its own
// delete then fails without an error.
if (files != null) for (File child : files) deleteRecursively(child, rootPath);
}
// Children go first because File.delete removes only empty directories. Its boolean result is
// ignored.
target.delete();
}
@Override
public final void onCreate() {
super.onCreate();
cacheStore = new SnapshotCache(this);
restoreRecentExport();
boolean taskWasRunning = getSharedPreferences("settings", MODE_PRIVATE).getBoolean("taskRunning", false);
if (taskWasRunning) {
statusText = "上次任务未完成，请重试";
}
// The flag is cleared after reading, so the warning appears only once.
getSharedPreferences("settings", MODE_PRIVATE).edit().putBoolean("taskRunning", false).apply();
}
}
