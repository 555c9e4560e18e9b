/*
 * Main screen that lists the chats of the selected account and mirrors the shared AppState that
 * background tasks update. onCreate wires the views, registers the activity in
 * appState.listenerRef through a weak reference, and runs onStatusChanged once. onStatusChanged is
 * the single render pass. It compares the last* snapshot fields to decide whether to re-filter the
 * list or rebuild the menu, and it compares the shown* counters with AppState's version counters
 * so each finished result opens one dialog. Saved instance state carries the open chat, tab,
 * preview scroll and save-as part, so the dialogs come back once data is available. Long work goes
 * through appState.startTask, and results come back through later onStatusChanged calls.
 */
package com.x7890.qmsgextract;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.InputType;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import app.export.FileNameComparator;
import app.export.CacheFileInfo;
import app.export.ActivityHolder;
import app.export.ActionRunnable2;
import app.export.CacheListAdapter;
import app.export.CacheRecord;
import app.export.MediaCache;
import app.export.CheckChangeListener;
import app.export.ChatTarget;
import app.export.CleanupClickListener;
import app.export.CustomDaysClickListener;
import app.export.DatePickerListener;
import app.export.DateRangeListener;
import app.export.DialogClickListener;
import app.export.DialogDismissListener;
import app.export.DismissListener;
import app.export.ExportClickListener;
import app.export.ExportDialogShowListener;
import app.export.ExportPanelUpdater;
import app.export.ExportRangeListener;
import app.export.ExportResult;
import app.export.ExportTask4;
import app.export.FileRecord;
import app.export.TrashItem;
import app.export.ImageIndex;
import app.export.ImageStats;
import app.export.ItemClickListener;
import app.export.MediaCleanupDialog;
import app.export.MediaStats;
import app.export.MenuClickListener;
import app.export.PreviewLoader;
import app.export.PrefSaveTask;
import app.export.ProcessTask;
import app.export.RootAccountScanner;
import app.export.RunnableTextWatcher;
import app.export.ScrollRunnable;
import app.export.SettingsClickListener;
import app.export.SpinnerSelectListener;
import app.export.StatusListener;
import app.export.ToggleListener;
import app.export.ToggleVisibilityListener;
import app.export.BackupFolder;
import app.export.UriExportStep;
import app.cache.trash.CacheTrashUtil;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.ref.WeakReference;
import java.nio.charset.StandardCharsets;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

public final class MainActivity extends Activity implements StatusListener
{
	public AppState appState;
	public SharedPreferences settings;
	public Spinner accountSpinner;
	public TextView statusText;
	public TextView emptyText;
	public ProgressBar progressBar;
	public View cancelButton;
	public View authorizationView;
	public EditText searchEdit;
	public View filterBar;
	public CheckBox cachedOnlyBox;
	public CheckBox showOrphanBox;
	/**
	 * Cleared and refilled only by applyFilter, which then notifies groupAdapter; it holds
	 * ChatTarget entries, with the orphan-image entry (chatId -1) first when that entry is
	 * present.
	 */
	public final ArrayList filteredItems = new ArrayList<>();
	public CacheListAdapter groupAdapter;
	/**
	 * True only while onStatusChanged replaces the spinner adapter or changes its selection in
	 * code, so those changes can be told apart from user picks.
	 */
	public boolean spinnerUpdating;
	/**
	 * Reference snapshot of appState.groupList; the spinner adapter is rebuilt only when AppState
	 * hands over a different list object.
	 */
	public ArrayList lastAccounts;
	/**
	 * lastBusy, lastGroup, lastCache and lastRootDenied are written at the end of each
	 * onStatusChanged pass and compared by reference or value in the next one; rendered is false
	 * until the first pass, which forces a full refresh.
	 */
	public boolean lastBusy;
	public BackupFolder lastGroup;
	public ImageIndex lastCache;
	public boolean lastRootDenied;
	public boolean rendered;
	/**
	 * Chat to reopen after recreation: 0 means none, -1 means the orphan-image entry, any other
	 * value is a chatId looked up in the current folder.
	 */
	public long pendingGroupId;
	public int pendingTab;
	public ChatTarget selectedGroup;
	/**
	 * Tab index in the chat dialog, matching the tab button order: 0 clean images, 1 export
	 * images, 2 export text.
	 */
	public int detailTab;
	/**
	 * Version counters of results already shown; a dialog opens only when the matching AppState
	 * counter is larger, and saving these in the bundle stops a rotation from showing the same
	 * result twice.
	 */
	public long shownResult;
	public long shownCleanVersion;
	public long shownMediaExportVersion;
	public long shownTrashMsgVersion;
	/**
	 * Restored as true when the preview dialog was open at save time, which makes the next
	 * onStatusChanged reopen the preview even without a new result version.
	 */
	public boolean resultPending;
	public AlertDialog detailDialog;
	public ExportPanelUpdater detailRefresher;
	/**
	 * Date range bounds as local-midnight millis, persisted under startDay and endDay;
	 * showGroupDialog overwrites them when the chat uses the since-last-export mode.
	 */
	public long startDay;
	public long endDay;
	/**
	 * {time in seconds, sequence, id} of the last export for the open chat, or null when the chat
	 * is the orphan entry or the since-last-export mode is off.
	 */
	public long[] lastExportRecord;
	public AlertDialog messageDialog;
	public Dialog trashDialog;
	public Dialog previewDialog;
	public TextView previewText;
	public TextView previewNote;
	public ScrollView previewScrollView;
	/**
	 * Scroll offset to restore in the preview text; -1 means none, and updatePreview resets it to
	 * -1 once applied.
	 */
	public int previewScroll = -1;
	/**
	 * Index of the export part being saved through the document picker; it must survive the picker
	 * round trip, so it is also written to the bundle.
	 */
	public int pendingPart;
	/**
	 * False until updatePreview has put the loaded text or error into the current preview dialog.
	 */
	public boolean previewLoaded;

	@Override
	public final void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		appState = (AppState) getApplication();
		settings = getSharedPreferences("settings", Context.MODE_PRIVATE);
		setContentView(R.layout.main);
		// Resolves the theme background; a resourceId of 0 means the attribute held a raw color in
		// data instead of a color resource.
		TypedValue colorValue = new TypedValue();
		getTheme().resolveAttribute(android.R.attr.colorBackground, colorValue, true);
		int pageColor = colorValue.resourceId == 0 ? colorValue.data : getColor(colorValue.resourceId);
		getWindow().setStatusBarColor(pageColor);
		if (getActionBar() != null)
		{
			getActionBar().setBackgroundDrawable(new ColorDrawable(pageColor));
		}
		// Dark status-bar icons are requested only on a light theme; in night mode the flags are
		// cleared so the icons stay light.
		boolean darkTheme = (getResources().getConfiguration().uiMode & android.content.res.Configuration.UI_MODE_NIGHT_MASK) == android.content.res.Configuration.UI_MODE_NIGHT_YES;
		getWindow().getDecorView().setSystemUiVisibility(darkTheme ? 0 : View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
		accountSpinner = (Spinner) findViewById(R.id.account);
		statusText = (TextView) findViewById(R.id.status);
		emptyText = (TextView) findViewById(R.id.empty);
		progressBar = (ProgressBar) findViewById(R.id.progress);
		cancelButton = findViewById(R.id.cancel);
		authorizationView = findViewById(R.id.authorization);
		searchEdit = (EditText) findViewById(R.id.search);
		filterBar = findViewById(R.id.filter_bar);
		cachedOnlyBox = (CheckBox) findViewById(R.id.cached_only);
		showOrphanBox = (CheckBox) findViewById(R.id.show_orphan_images);
		// The saved state is applied before the listener is attached, so restoring the checkbox
		// does not run the toggle listener.
		cachedOnlyBox.setChecked(settings.getBoolean("cachedOnly", false));
		cachedOnlyBox.setOnCheckedChangeListener(new ToggleListener(this, 0));
		showOrphanBox.setChecked(settings.getBoolean("showOrphanImages", false));
		showOrphanBox.setOnCheckedChangeListener(new ToggleListener(this, 1));
		findViewById(R.id.authorize).setOnClickListener(new MenuClickListener(this, 6));
		cancelButton.setOnClickListener(new MenuClickListener(this, 7));
		ListView groupList = (ListView) findViewById(R.id.groups);
		groupList.setAdapter(groupAdapter = new CacheListAdapter(0, this));
		groupList.setOnItemClickListener(new ItemClickListener(0, this));
		accountSpinner.setOnItemSelectedListener(new SpinnerSelectListener(this));
		// The watcher is attached before the saved search text is restored, so setText triggers it
		// like a user edit.
		searchEdit.addTextChangedListener(new RunnableTextWatcher(new ProcessTask(0, this)));
		searchEdit.setText(settings.getString("search", ""));
		// Both bounds default to today's local midnight when nothing was saved.
		startDay = settings.getLong("startDay", todayStartMillis());
		endDay = settings.getLong("endDay", todayStartMillis());
		if (savedInstanceState != null)
		{
			pendingGroupId = savedInstanceState.getLong("group");
			pendingTab = savedInstanceState.getInt("detailTab", 0);
			resultPending = savedInstanceState.getBoolean("result");
			shownResult = savedInstanceState.getLong("shownResult");
			shownCleanVersion = savedInstanceState.getLong("shownCleanVersion");
			shownMediaExportVersion = savedInstanceState.getLong("shownMediaExportVersion");
			shownTrashMsgVersion = savedInstanceState.getLong("shownTrashMsgVersion");
			previewScroll = savedInstanceState.getInt("previewScroll", -1);
			pendingPart = savedInstanceState.getInt("pendingPart", 0);
		}
		else
		{
			// On a fresh start the current AppState counters count as already shown, so results
			// produced before this activity existed do not pop up.
			shownCleanVersion = appState.cleanVersion;
			shownMediaExportVersion = appState.mediaExportVersion;
			shownTrashMsgVersion = appState.trashMsgVersion;
		}
		// A weak reference lets AppState notify this screen without keeping a destroyed activity
		// alive.
		appState.listenerRef = new WeakReference<>(this);
		onStatusChanged();
		// The account scan starts on its own only if no account list exists, no task is running,
		// and a previous run has seen a non-empty list (onStatusChanged records authorizedBefore).
		if (appState.groupList.isEmpty() && !appState.running && settings.getBoolean("authorizedBefore", false))
		{
			appState.startTask("正在扫描QQ账号…", new RootAccountScanner(appState, false));
		}
	}

	@Override
	public final void onDestroy()
	{
		// Cleared only while it still points here, so a newer instance's registration stays
		// intact.
		if (appState.listenerRef.get() == this)
		{
			appState.listenerRef.clear();
		}
		// The task is cancelled only when the user is leaving; during recreation for a
		// configuration change it keeps running for the next instance.
		if (isFinishing())
		{
			appState.cancelTask();
		}
		// Every dialog owned by this activity is dismissed before the window goes away.
		if (detailDialog != null)
		{
			detailDialog.dismiss();
		}
		if (trashDialog != null)
		{
			trashDialog.dismiss();
		}
		if (messageDialog != null)
		{
			messageDialog.dismiss();
		}
		if (previewDialog != null)
		{
			previewDialog.dismiss();
		}
		super.onDestroy();
	}

	@Override
	public final void onSaveInstanceState(Bundle savedInstanceState)
	{
		super.onSaveInstanceState(savedInstanceState);
		// The orphan entry is saved as -1, which onStatusChanged treats separately when reopening;
		// 0 means no chat was open.
		savedInstanceState.putLong("group", selectedGroup == null ? 0 : selectedGroup.chatId);
		savedInstanceState.putInt("detailTab", detailTab);
		savedInstanceState.putLong("shownResult", shownResult);
		savedInstanceState.putLong("shownCleanVersion", shownCleanVersion);
		savedInstanceState.putLong("shownMediaExportVersion", shownMediaExportVersion);
		savedInstanceState.putLong("shownTrashMsgVersion", shownTrashMsgVersion);
		savedInstanceState.putInt("pendingPart", pendingPart);
		// Whether the preview was showing; restored into resultPending so the preview reopens
		// after recreation.
		savedInstanceState.putBoolean("result", previewDialog != null && previewDialog.isShowing());
		savedInstanceState.putInt("previewScroll", previewScrollView == null ? -1 : previewScrollView.getScrollY());
	}

	@Override
	public final void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
		// Request code 1 is the save-as picker launched by openSaveAsPicker.
		if (requestCode == 1 && resultCode == RESULT_OK && data != null && data.getData() != null)
		{
			// Persistable read access is taken only when the picker granted both flags; if the
			// system refuses, the save still goes ahead with the one-time grant and the user is
			// told that access will not survive a restart.
			if ((data.getFlags() & Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION) != 0 && (data.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0)
			{
				try
				{
					getContentResolver().takePersistableUriPermission(data.getData(), Intent.FLAG_GRANT_READ_URI_PERMISSION);
				}
				catch (SecurityException ex)
				{
					Toast.makeText(this, "文件可保存，但系统未保留重启后的访问授权", Toast.LENGTH_LONG).show();
				}
			}
			Uri target = data.getData();
			// The part comes from pendingPart, which was saved in the bundle in case the activity
			// was recreated while the picker was open.
			int part = pendingPart;
			ExportResult result = appState.currentExport;
			// With no current export left in AppState, the picked location is ignored.
			if (result != null)
			{
				appState.startTask("正在保存到所选位置…", new UriExportStep(appState, result, part, target));
			}
		}
	}

	@Override
	public final boolean onCreateOptionsMenu(Menu menu)
	{
		// Item ids differ from the display order; onPrepareOptionsMenu and onOptionsItemSelected
		// refer to the ids.
		menu.add(0, 7, 0, "刷新图片缓存").setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);
		menu.add(0, 8, 1, "图片回收站").setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);
		menu.add(0, 3, 2, "查看上次导出文本").setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);
		menu.add(0, 5, 3, "清理已导出文本").setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);
		menu.add(0, 1, 4, "重新扫描数据库").setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);
		menu.add(0, 4, 5, "清理缓存数据库").setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);
		menu.add(0, 6, 6, "关于").setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);
		return true;
	}

	@Override
	public final boolean onPrepareOptionsMenu(Menu menu)
	{
		BackupFolder folder = currentGroup();
		// Actions that start or alter background work are disabled while a task runs; item 7 also
		// needs a completely loaded folder, and item 6 (about) is never touched here.
		menu.findItem(1).setEnabled(!appState.running);
		// Viewing the last export stays enabled, and onOptionsItemSelected rejects it with a toast
		// while a task runs.
		menu.findItem(3).setEnabled(true);
		menu.findItem(4).setEnabled(!appState.running);
		menu.findItem(5).setEnabled(!appState.running);
		menu.findItem(7).setEnabled(!appState.running && folder != null && folder.complete);
		menu.findItem(8).setEnabled(!appState.running);
		return true;
	}

	@Override
	public final boolean onOptionsItemSelected(MenuItem item)
	{
		if (item.getItemId() == 3 && appState.running)
		{
			Toast.makeText(this, "任务进行中，请等待完成或先取消", Toast.LENGTH_SHORT).show();
			return true;
		}
		if (item.getItemId() == 1)
		{
			appState.startTask("正在扫描QQ账号…", new RootAccountScanner(appState, true));
			return true;
		}
		if (item.getItemId() == 7)
		{
			appState.refreshCache();
			return true;
		}
		if (item.getItemId() == 8)
		{
			// Builds the trash listing from batch_<digits> directories that contain a
			// manifest.json file, in the order FileNameComparator(0) gives.
			File trashDirectory = CacheTrashUtil.getTrashDirectory(this);
			ArrayList files = new ArrayList();
			ArrayList<File> batchDirectories = new ArrayList<>();
			if (trashDirectory.isDirectory())
			{
				// listFiles returns null on an I/O error, which is treated like an empty
				// directory.
				File[] batchFiles = trashDirectory.listFiles();
				if (batchFiles != null && batchFiles.length != 0)
				{
					Arrays.sort(batchFiles, new FileNameComparator(0));
					for (File child : batchFiles)
					{
						if (child.isDirectory() && child.getName().matches("batch_[0-9]+") && new File(child, "manifest.json").isFile())
						{
							batchDirectories.add(child);
						}
					}
				}
			}
			for (File batchDirectory : batchDirectories)
			{
				// a failure inside a batch stops that batch but keeps the entries read so far
				try
				{
					// Manifest fields default to empty or 0 when absent.
					JSONObject manifest = CacheTrashUtil.readManifest(batchDirectory);
					String chatPicRoot = manifest.optString("chatPicRoot", "");
					// A batch whose chatPicRoot fails MediaCache.isValidRootDir is skipped
					// entirely, as is one without a files directory or an items array.
					if (!MediaCache.isValidRootDir(chatPicRoot))
					{
						continue;
					}
					long batchTime = manifest.optLong("time", 0);
					long batchGroupId = manifest.optLong("groupId", 0);
					String batchGroupName = manifest.optString("groupName", "");
					File filesRoot = new File(batchDirectory, "files");
					if (!filesRoot.isDirectory())
					{
						continue;
					}
					// The canonical path of the files directory is passed to buildRestoreItem
					// together with the plain directory.
					String canonicalFilesRoot = filesRoot.getCanonicalPath();
					JSONArray items = manifest.optJSONArray("items");
					if (items == null)
					{
						continue;
					}
					for (int index = 0; index < items.length(); index++)
					{
						// Array slots that are not JSON objects are skipped.
						JSONObject entry = items.optJSONObject(index);
						if (entry == null)
						{
							continue;
						}
						// A negative or missing size is clamped to 0. Entries for which
						// buildRestoreItem returns null are dropped.
						TrashItem image = CacheTrashUtil.buildRestoreItem(batchDirectory.getName(), batchTime, batchGroupName, batchGroupId, chatPicRoot, filesRoot, canonicalFilesRoot, entry.optString("rel", ""), Math.max(0, entry.optLong("size", 0)), entry.optString("sha256", ""), entry.optBoolean("deleted", false));
						if (image != null)
						{
							files.add(image);
						}
					}
				}
				catch (Exception ignored)
				{
				}
			}
			// With no restorable entries, an explanation is shown instead of the cleanup dialog.
			if (files.isEmpty())
			{
				showMessageDialog(new AlertDialog.Builder(this).setTitle("图片回收站").setMessage("图片回收站当前为空。清理QQ图片缓存时，文件会先经SHA-256校验并暂存于此，确认无误后再清空释放空间。").setPositiveButton("知道了", null).create());
			}
			else
			{
				// Only one trash dialog is kept; the old one is dismissed before a new one
				// replaces the reference that onDestroy dismisses.
				if (trashDialog != null && trashDialog.isShowing())
				{
					trashDialog.dismiss();
				}
				trashDialog = new MediaCleanupDialog(this, appState, files, new ActivityHolder(this)).buildDialog();
			}
			return true;
		}
		if (item.getItemId() == 3)
		{
			showPreviewDialog();
			return true;
		}
		if (item.getItemId() == 5)
		{
			AlertDialog.Builder cleanDialog = new AlertDialog.Builder(this).setTitle("清理已导出文本").setMessage("清理下载目录下QmsgExtract文件夹中由本应用导出的文本文件，以及应用缓存中的上次导出文本；文件夹为空时一并移除。").setNegativeButton("取消", null).setPositiveButton("清理", new CleanupClickListener(this, 0));
			// listFiles is null when the export trash directory does not exist, so the restore
			// button then stays off.
			File[] exportedTextFiles = CacheTrashUtil.getExportTrashDirectory(this).listFiles();
			if (exportedTextFiles != null && exportedTextFiles.length > 0)
			{
				cleanDialog.setNeutralButton("恢复已清理文本", new CleanupClickListener(this, 1));
			}
			cleanDialog.show();
			return true;
		}
		if (item.getItemId() == 4)
		{
			new AlertDialog.Builder(this).setTitle("清理缓存数据库").setMessage("清除已缓存的聊天记录数据，下次使用时需重新加载。").setNegativeButton("取消", null).setPositiveButton("清理", new CleanupClickListener(this, 2)).show();
			return true;
		}
		if (item.getItemId() == 6)
		{
			// Each line is re-joined with '\n'; when reading fails, the text read so far is kept
			// and the failure notice is appended.
			StringBuilder aboutBuilder = new StringBuilder();
			try (BufferedReader reader = new BufferedReader(new InputStreamReader(getAssets().open("about.txt"), StandardCharsets.UTF_8)))
			{
				for (String line; (line = reader.readLine()) != null; )
				{
					aboutBuilder.append(line).append('\n');
				}
			}
			catch (IOException ex)
			{
				aboutBuilder.append("读取说明文件失败");
			}
			// Splits on the first separator only, for example "intro\n===LICENSE===\nterms" gives
			// {"intro", "terms"}; without a separator there is one part and no license button.
			String[] aboutParts = aboutBuilder.toString().split("\n===LICENSE===\n", 2);
			String title = "关于";
			try
			{
				// The version name is added to the title only when it is present and non-empty.
				String installedVersion = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
				if (installedVersion != null && !installedVersion.isEmpty())
				{
					title = "关于 " + installedVersion;
				}
			}
			catch (PackageManager.NameNotFoundException ignored)
			{
			}
			AlertDialog.Builder dialog = new AlertDialog.Builder(this).setTitle(title).setMessage(aboutParts[0].trim()).setPositiveButton("知道了", null);
			if (aboutParts.length > 1)
			{
				dialog.setNeutralButton("开源许可", new DialogClickListener(this, aboutParts, 0));
			}
			dialog.show();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public final void onStatusChanged()
	{
		if (isFinishing() || isDestroyed())
		{
			return;
		}
		BackupFolder currentGroup = currentGroup();
		ImageIndex currentCache = appState.findCurrentCache();
		// Changes are detected by comparing references against the snapshot taken at the end of
		// the previous call. The root-denied flag triggers a list refresh but not a menu rebuild,
		// because no menu item depends on it.
		boolean sourceRefreshed = !rendered || lastBusy != appState.running || lastGroup != currentGroup || lastCache != currentCache || lastRootDenied != appState.rootDenied;
		boolean menuChanged = !rendered || lastBusy != appState.running || lastGroup != currentGroup || lastCache != currentCache;
		// The cancel button and progress bar show only while a task runs.
		cancelButton.setVisibility(appState.running ? View.VISIBLE : View.GONE);
		progressBar.setVisibility(appState.running ? View.VISIBLE : View.GONE);
		// A negative progress value means indeterminate; the mode is switched only on change, and
		// a fixed value is set only in determinate mode.
		boolean indeterminate = appState.progress < 0;
		if (progressBar.isIndeterminate() != indeterminate)
		{
			progressBar.setIndeterminate(indeterminate);
		}
		if (!indeterminate)
		{
			progressBar.setProgress(appState.progress);
		}
		// The authorization panel shows when no accounts are loaded or root access was denied; the
		// spinner is hidden while the account list is empty.
		authorizationView.setVisibility(appState.groupList.isEmpty() || appState.rootDenied ? View.VISIBLE : View.GONE);
		accountSpinner.setVisibility(appState.groupList.isEmpty() ? View.GONE : View.VISIBLE);
		findViewById(R.id.authorize).setEnabled(!appState.running);
		if (!appState.groupList.isEmpty())
		{
			// Records that a scan has succeeded at least once; onCreate uses this to start the
			// next scan without asking.
			settings.edit().putBoolean("authorizedBefore", true).apply();
		}
		if (lastAccounts != appState.groupList)
		{
			spinnerUpdating = true;
			accountSpinner.setAdapter(new ArrayAdapter(this, android.R.layout.simple_spinner_dropdown_item, appState.groupList));
			lastAccounts = appState.groupList;
			spinnerUpdating = false;
		}
		// The spinner follows the account chosen in AppState; an account missing from the list
		// (index -1) leaves the selection alone.
		if (appState.currentAccount != null)
		{
			int selection = appState.groupList.indexOf(appState.currentAccount);
			if (selection >= 0 && accountSpinner.getSelectedItemPosition() != selection)
			{
				spinnerUpdating = true;
				accountSpinner.setSelection(selection);
				spinnerUpdating = false;
			}
		}
		String statusMessage = appState.statusText;
		// While a task reports a percentage it is appended, for example progress 42 gives the
		// status text followed by （42%）.
		if (appState.running && appState.progress >= 0)
		{
			statusMessage += "（" + appState.progress + "%）";
		}
		else if (!appState.running && appState.statusDetail == null && currentGroup != null && currentGroup.complete)
		{
			if (currentCache != null)
			{
				long cleanableSize = 0;
				// Sizes are summed while holding the cache object's monitor; two entries of 1024
				// and 2048 bytes give formatSize(3072).
				synchronized (currentCache)
				{
					for (FileRecord image : (Collection<FileRecord>) currentCache.entriesById.values())
					{
						cleanableSize += image.size;
					}
				}
				// The folder's size field is formatted as a MM-dd HH:mm time here, followed by the
				// chat count and the summed image size.
				statusMessage = "记录截至" + new SimpleDateFormat("MM-dd HH:mm", Locale.getDefault()).format(new Date(currentGroup.size)) + "（共" + currentGroup.entries.size() + "个群，图片缓存" + AppState.formatSize(cleanableSize) + "）";
			}
			else
			{
				statusMessage = (appState.cancelled ? "图片分析已取消，" : "尚未分析图片缓存，") + "共" + currentGroup.entries.size() + "个群（可点击群聊或菜单分析）";
			}
		}
		statusText.setText(statusMessage);
		// The status line is hidden only for the initial 尚未读取QQ数据 message when nothing is loaded,
		// running or detailed.
		statusText.setVisibility(appState.groupList.isEmpty() && !appState.running && appState.statusDetail == null && "尚未读取QQ数据".equals(statusMessage) ? View.GONE : View.VISIBLE);
		if (sourceRefreshed)
		{
			applyFilter();
		}
		// An open chat dialog is refreshed on every pass so its panel tracks task state.
		if (detailDialog != null && detailDialog.isShowing() && detailRefresher != null)
		{
			detailRefresher.run();
		}
		// reopen the group dialog restored from the saved state once its data is available
		if (pendingGroupId != 0 && currentGroup != null)
		{
			if (pendingGroupId == -1)
			{
				// The orphan entry also needs the image cache before it can reopen, and its tab 2
				// becomes 0 because that dialog hides the export-text tab.
				if (currentCache != null)
				{
					pendingGroupId = 0;
					int tabIndex = pendingTab == 2 ? 0 : pendingTab;
					detailTab = tabIndex;
					pendingTab = 0;
					showGroupDialog(new ChatTarget(-1, "未关联现存聊天的孤立图片"), tabIndex);
				}
			}
			else
			{
				// If the saved chatId is not in the current folder, pendingGroupId stays set and
				// the search is repeated on later passes.
				for (Object entry : currentGroup.entries)
				{
					ChatTarget chat = (ChatTarget) entry;
					if (chat.chatId == pendingGroupId)
					{
						pendingGroupId = 0;
						int tabIndex = detailTab = pendingTab;
						pendingTab = 0;
						showGroupDialog(chat, tabIndex);
						break;
					}
				}
			}
		}
		// The counter is updated before the dialog is built, so a nested status change cannot show
		// the same result twice.
		if (appState.cleanVersion > shownCleanVersion && appState.cleanResult != null)
		{
			shownCleanVersion = appState.cleanVersion;
			CacheRecord work = appState.cleanResult;
			String cleanMessage = "已清理" + work.count + "个文件（" + AppState.formatSize(work.bytes) + "），已移入应用回收站。可随时恢复，或清空回收站以立即释放存储空间。";
			// work.index is reported here as the number of files that were already gone and were
			// skipped.
			if (work.index > 0)
			{
				cleanMessage += "\n\n另有" + work.index + "个文件已不存在，已自动跳过。";
			}
			showMessageDialog(new AlertDialog.Builder(this).setTitle("图片缓存清理完成").setMessage(cleanMessage).setPositiveButton("清空回收站释放空间", new CleanupClickListener(this, 3)).setNeutralButton("撤销本次清理", new CleanupClickListener(this, 4)).setNegativeButton("关闭", null).create());
		}
		if (appState.mediaExportVersion > shownMediaExportVersion && appState.mediaExportResult != null)
		{
			shownMediaExportVersion = appState.mediaExportVersion;
			CacheFileInfo exportResult = appState.mediaExportResult;
			StringBuilder message = new StringBuilder("已导出").append(exportResult.exportedCount).append("张图片（").append(AppState.formatSize(exportResult.size)).append("）至：\n").append(exportResult.path);
			if (exportResult.skippedCount > 0)
			{
				message.append("\n\n已跳过").append(exportResult.skippedCount).append("张已存在图片。");
			}
			if (exportResult.missingCount > 0)
			{
				message.append("\n另有").append(exportResult.missingCount).append("张图片本地缓存已不存在。");
			}
			showMessageDialog(new AlertDialog.Builder(this).setTitle("图片导出完成").setMessage(message.toString()).setPositiveButton("知道了", null).create());
		}
		if (appState.trashMsgVersion > shownTrashMsgVersion && appState.trashMessage != null)
		{
			shownTrashMsgVersion = appState.trashMsgVersion;
			showMessageDialog(new AlertDialog.Builder(this).setTitle("图片回收站").setMessage(appState.trashMessage).setPositiveButton("知道了", null).create());
		}
		// The preview opens for a newer result version or after recreation, but an open preview is
		// not rebuilt.
		if (appState.currentExport != null && (appState.resultVersion > shownResult || resultPending))
		{
			shownResult = appState.resultVersion;
			resultPending = false;
			if (previewDialog == null || !previewDialog.isShowing())
			{
				showPreviewDialog();
			}
		}
		// Runs on every pass; it returns at once when no preview is showing.
		updatePreview();
		if (menuChanged)
		{
			invalidateOptionsMenu();
		}
		// The snapshot is taken last, so the comparisons above in this pass still saw the previous
		// state.
		lastBusy = appState.running;
		lastGroup = currentGroup;
		lastCache = currentCache;
		lastRootDenied = appState.rootDenied;
		rendered = true;
	}

	public final int dp(int value)
	{
		// Rounds to the nearest pixel: at density 1.5, dp(5) is 7.5 + 0.5 = 8.0, giving 8.
		return (int) (value * getResources().getDisplayMetrics().density + .5f);
	}

	public final void applyFilter()
	{
		if (groupAdapter == null)
		{
			return;
		}
		filteredItems.clear();
		BackupFolder backupFolder = currentGroup();
		ImageIndex imageCache = appState.findCurrentCache();
		// The keyword is lowercased with the root locale and trimmed; an empty keyword matches
		// every chat because contains("") is true.
		String keyword = searchEdit.getText().toString().toLowerCase(Locale.ROOT).trim();
		boolean showOnlyCachedGroups = imageCache != null && cachedOnlyBox.isChecked();
		boolean includeOrphanGroup = imageCache != null && showOrphanBox.isChecked();
		// The orphan entry needs an image cache, the orphan checkbox, at least one full image or
		// thumbnail, and a keyword found in its fixed search string.
		if (includeOrphanGroup)
		{
			ImageStats unbound = imageCache.snapshotSummary();
			if (unbound.count + unbound.thumbCount > 0 && (keyword.isEmpty() || "未关联现存聊天的孤立图片孤立死图".contains(keyword)))
			{
				filteredItems.add(new ChatTarget(-1, "未关联现存聊天的孤立图片"));
			}
		}
		int groupsWithImages = 0;
		if (backupFolder != null)
		{
			for (Object entry : backupFolder.entries)
			{
				ChatTarget group = (ChatTarget) entry;
				boolean hasImageCache = false;
				if (imageCache != null)
				{
					// A chat counts as having images when its own and shared stickers and photos
					// add up to more than zero.
					MediaStats chatMediaStats = imageCache.statsFor(group.chatId);
					hasImageCache = chatMediaStats.ownStickerCount + chatMediaStats.sharedStickerCount + chatMediaStats.ownPhotoCount + chatMediaStats.sharedPhotoCount > 0;
				}
				if (hasImageCache)
				{
					// Counted before the keyword test, so the checkbox label shows the total for
					// the whole folder, for example (12/40), not for the filtered list.
					groupsWithImages++;
				}
				// Matches on the lowercased name or on the digits of the id, for example keyword
				// 123 matches chat 51234.
				boolean matchesKeyword = group.chatName.toLowerCase(Locale.ROOT).contains(keyword) || Long.toString(group.chatId).contains(keyword);
				if (matchesKeyword && (!showOnlyCachedGroups || hasImageCache))
				{
					filteredItems.add(group);
				}
			}
		}
		// The filter bar appears only when both the folder and the image cache exist, since both
		// options depend on the cache.
		if (imageCache != null && backupFolder != null)
		{
			filterBar.setVisibility(View.VISIBLE);
			cachedOnlyBox.setText("仅显示有图群聊（" + groupsWithImages + "/" + backupFolder.entries.size() + "）");
		}
		else
		{
			filterBar.setVisibility(View.GONE);
		}
		groupAdapter.notifyDataSetChanged();
		// The empty text stays hidden only while no account list is loaded, or while root access is
		// denied and no folder or task exists. In every other case it appears whenever the filtered
		// list is empty.
		boolean showEmptyText = backupFolder != null || appState.running || !appState.groupList.isEmpty() && !appState.rootDenied;
		emptyText.setVisibility(filteredItems.isEmpty() && showEmptyText ? View.VISIBLE : View.GONE);
		// Message choice: with no folder it shows loading or the rescan hint; otherwise an empty
		// keyword with cached-only on, an empty keyword alone, or a failed keyword each get their
		// own text.
		emptyText.setText(backupFolder == null ? (appState.running ? "正在读取账号与群列表…" : "当前未加载群聊数据，请在菜单中点击“重新扫描数据库”") : keyword.isEmpty() && showOnlyCachedGroups ? "当前没有有本地图片缓存的群" : keyword.isEmpty() ? "当前账号没有本地群聊记录" : "没有匹配的群名称或群号");
	}

	public final BackupFolder currentGroup()
	{
		// Folder of the selected account, keyed by its database file name; null when no account is
		// selected or no folder has been stored for it.
		return appState.currentAccount == null ? null : (BackupFolder) appState.cacheInfoByAccount.get(appState.currentAccount.getDbFileName());
	}

	public final Button createButton(String text)
	{
		Button button = new Button(this);
		button.setText(text);
		return button;
	}

	public final TextView createTextView(String text)
	{
		TextView textView = new TextView(this);
		textView.setText(text);
		// Adds 8dp above and below the text.
		textView.setPadding(0, dp(8), 0, dp(8));
		return textView;
	}

	public final int resolveThemeColor(int attribute)
	{
		TypedValue value = new TypedValue();
		getTheme().resolveAttribute(attribute, value, true);
		// Same resolution as in onCreate: a raw color when resourceId is 0, otherwise the
		// referenced color resource.
		return value.resourceId == 0 ? value.data : getColor(value.resourceId);
	}

	public final boolean checkExportAvailable()
	{
		// Succeeds only when the export's main file and every part file exist; with an empty parts
		// list the main file alone decides. On failure it explains how to export and returns
		// false.
		if (appState.currentExport != null && appState.currentExport.path.isFile())
		{
			boolean allPartsPresent = true;
			for (Object part : appState.currentExport.parts)
			{
				if (!((File) part).isFile())
				{
					allPartsPresent = false;
					break;
				}
			}
			if (allPartsPresent)
			{
				return true;
			}
		}
		new AlertDialog.Builder(this).setTitle("暂无可用的导出文本").setMessage("请先选择群聊，在「导出文本」页签点击「导出文本」。").setPositiveButton("知道了", null).show();
		return false;
	}

	public final void openSaveAsPicker(int part)
	{
		// Stored before launching so onActivityResult knows which part the picked location is for.
		pendingPart = part;
		try
		{
			Intent intent = new Intent(Intent.ACTION_CREATE_DOCUMENT).setType("text/plain").addCategory(Intent.CATEGORY_OPENABLE);
			// The suggested file name uses a 1-based part number and the part total, for example
			// part 0 of three parts gives buildPartName(name, 1, 3); request code 1 is matched in
			// onActivityResult.
			startActivityForResult(intent.putExtra(Intent.EXTRA_TITLE, CacheTrashUtil.buildPartName(appState.exportName, part + 1, appState.currentExport.parts.size())), 1);
		}
		catch (ActivityNotFoundException ex)
		{
			Toast.makeText(this, "系统文件选择器不可用，请使用保存到下载目录或分享", Toast.LENGTH_LONG).show();
		}
	}

	public final void showPreviewDialog()
	{
		if (!checkExportAvailable())
		{
			return;
		}
		// Marks the current result as shown so onStatusChanged does not open the preview a second
		// time.
		shownResult = appState.resultVersion;
		if (previewDialog != null && previewDialog.isShowing())
		{
			previewDialog.dismiss();
		}
		previewDialog = new Dialog(this);
		previewDialog.setTitle("导出文本预览");
		previewDialog.setContentView(R.layout.export_preview);
		ExportResult result = appState.currentExport;
		Calendar firstDate = Calendar.getInstance();
		Calendar lastDate = Calendar.getInstance();
		// earliest and latest are in seconds, so they are multiplied by 1000 for Calendar.
		firstDate.setTimeInMillis(result.earliest * 1000L);
		lastDate.setTimeInMillis(result.latest * 1000L);
		// When both ends fall in the same year, the end date is shortened to month and day;
		// otherwise both use yyyy-MM-dd.
		String lastText = firstDate.get(Calendar.YEAR) == lastDate.get(Calendar.YEAR) ? new SimpleDateFormat("MM-dd", Locale.getDefault()).format(lastDate.getTime()) : formatDate(result.latest * 1000L);
		String summary = "共" + NumberFormat.getIntegerInstance().format(result.messages) + "条消息，" + NumberFormat.getIntegerInstance().format(result.characters) + "字（" + formatDate(result.earliest * 1000L) + "～" + lastText + "）";
		((TextView) previewDialog.findViewById(R.id.export_summary)).setText(summary + (result.parts.size() > 1 ? "，分为" + result.parts.size() + "份文件" : ""));
		previewText = (TextView) previewDialog.findViewById(R.id.export_text);
		previewNote = (TextView) previewDialog.findViewById(R.id.export_note);
		previewScrollView = (ScrollView) previewDialog.findViewById(R.id.export_scroll);
		// Reset so updatePreview puts text into this new dialog once it is available.
		previewLoaded = false;
		previewText.setText("正在读取预览…");
		previewDialog.findViewById(R.id.export_save).setOnClickListener(new ExportClickListener(this, result, 3));
		previewDialog.findViewById(R.id.export_save_as).setOnClickListener(new MenuClickListener(this, 0));
		previewDialog.findViewById(R.id.export_share).setOnClickListener(new MenuClickListener(this, 1));
		previewDialog.findViewById(R.id.export_copy).setOnClickListener(new MenuClickListener(this, 2));
		previewDialog.findViewById(R.id.export_close).setOnClickListener(new MenuClickListener(this, 3));
		// In landscape the action buttons move into one row and share the width equally.
		if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE)
		{
			LinearLayout actions = (LinearLayout) previewDialog.findViewById(R.id.export_actions);
			actions.setOrientation(LinearLayout.HORIZONTAL);
			for (int index = 0; index < actions.getChildCount(); index++)
			{
				actions.getChildAt(index).setLayoutParams(new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
			}
		}
		if (previewDialog.getWindow() != null)
		{
			previewDialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
		}
		previewDialog.show();
		// The preview is reloaded only when the export object differs from the one last loaded;
		// reopening the same export reuses the stored text. The stored fields are cleared first,
		// so the placeholder stays until previewContent or previewError becomes non-null.
		if (appState.currentExport != null && appState.previousExport != appState.currentExport)
		{
			appState.previousExport = appState.currentExport;
			appState.previewContent = null;
			appState.previewError = null;
			appState.previewTruncated = false;
			appState.worker.execute(new PreviewLoader(appState, result, 1));
		}
		updatePreview();
	}

	public final void updatePreview()
	{
		if (previewDialog == null || !previewDialog.isShowing())
		{
			return;
		}
		// The text is applied once per dialog, preferring previewError over previewContent. The
		// saved scroll is posted so it applies after layout, and it is reset to -1 so a later
		// dialog starts at the top.
		if (!previewLoaded && (appState.previewContent != null || appState.previewError != null))
		{
			previewText.setText(appState.previewError == null ? appState.previewContent : appState.previewError);
			previewLoaded = true;
			int savedScrollY = previewScroll;
			previewScroll = -1;
			previewScrollView.post(new ScrollRunnable(this, savedScrollY));
		}
		// Note priority: the running task's status, then a detail message, then a save or copy
		// confirmation, then the truncation notice, otherwise empty.
		String note = appState.running ? appState.statusText : appState.statusDetail != null ? appState.statusDetail : appState.statusText.equals("已复制全文") || appState.statusText.equals("文件已保存") || appState.statusText.startsWith("已保存") ? appState.statusText : appState.previewTruncated ? "仅预览开头和结尾（最多1KB）" : "";
		ExportResult result = appState.currentExport;
		// Skip counts are added only when idle, joined with ；, for example unsupported 3 and
		// parseErrors 2 on an empty note give 已跳过3个非文本特殊元素；2条记录解析失败.
		if (!appState.running && appState.statusDetail == null)
		{
			if (result.unsupported > 0)
			{
				note += (note.isEmpty() ? "" : "；") + "已跳过" + result.unsupported + "个非文本特殊元素";
			}
			if (result.parseErrors > 0)
			{
				note += (note.isEmpty() ? "" : "；") + result.parseErrors + "条记录解析失败";
			}
		}
		previewNote.setText(note);
		previewNote.setVisibility(note.isEmpty() ? View.GONE : View.VISIBLE);
		// The note is display-only; any click handler from an earlier pass is removed.
		previewNote.setOnClickListener(null);
		// Saving, sharing and copying are disabled while a task runs; the close button is left
		// enabled.
		for (int id : new int[]{R.id.export_save, R.id.export_save_as, R.id.export_share, R.id.export_copy})
		{
			previewDialog.findViewById(id).setEnabled(!appState.running);
		}
		Button saveButton = (Button) previewDialog.findViewById(R.id.export_save);
		// Saving to the downloads folder is offered only on Android 10 (API 29) and later.
		saveButton.setVisibility(Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q ? View.VISIBLE : View.GONE);
		// The button switches to opening the saved file only for a single-part export that already
		// has a saved URI.
		saveButton.setText(appState.savedUri != null && result.parts.size() <= 1 ? "打开已保存文件" : "保存到下载目录");
	}

	public final void showGroupDialog(ChatTarget group, int defaultTab)
	{
		// Only one chat dialog exists at a time; the old one is dismissed first.
		if (detailDialog != null && detailDialog.isShowing())
		{
			detailDialog.dismiss();
		}
		boolean singleChat = group.isOrphanImages();
		long groupId = group.chatId;
		String groupName = group.chatName;
		selectedGroup = group;
		// The orphan entry has no export-text tab, so a requested tab 2 falls back to 0.
		detailTab = singleChat && defaultTab == 2 ? 0 : defaultTab;
		String accountPrefix = appState.currentAccount.getDbFileName() + ":" + groupId;
		// The boolean setting under this key records whether the chat uses the since-last-export
		// range; the key with ".end" holds that mode's end day.
		String sinceKeyPrefix = "since:" + accountPrefix;
		long[] previousExport = null;
		if (!singleChat)
		{
			SharedPreferences history = appState.getSharedPreferences("export_history", Context.MODE_PRIVATE);
			String accountChatKey = appState.currentAccount.getDbFileName() + ":" + groupId;
			// A previous export counts only when all three keys .time, .sequence and .id exist in
			// export_history for this account and chat.
			previousExport = history.contains(accountChatKey + ".time") && history.contains(accountChatKey + ".sequence") && history.contains(accountChatKey + ".id") ? new long[]{history.getLong(accountChatKey + ".time", 0), history.getLong(accountChatKey + ".sequence", 0), history.getLong(accountChatKey + ".id", 0)} : null;
		}
		lastExportRecord = singleChat || !settings.getBoolean(sinceKeyPrefix, false) ? null : previousExport;
		// In since-last mode the start becomes local midnight of the last export day, and the end
		// comes from the stored ".end" value or today; this overwrites the shared startDay and
		// endDay fields.
		if (lastExportRecord != null)
		{
			Calendar startCalendar = Calendar.getInstance();
			startCalendar.setTimeInMillis(lastExportRecord[0] * 1000);
			startCalendar.set(Calendar.HOUR_OF_DAY, 0);
			startCalendar.set(Calendar.MINUTE, 0);
			startCalendar.set(Calendar.SECOND, 0);
			startCalendar.set(Calendar.MILLISECOND, 0);
			startDay = startCalendar.getTimeInMillis();
			endDay = settings.getLong(sinceKeyPrefix + ".end", todayStartMillis());
		}
		ScrollView scrollView = new ScrollView(this);
		LinearLayout panel = new LinearLayout(this);
		panel.setOrientation(LinearLayout.VERTICAL);
		panel.setPadding(dp(20), dp(4), dp(20), dp(4));
		scrollView.addView(panel);
		panel.addView(createTextView(singleChat ? groupName : groupName + "（" + groupId + "）"));
		LinearLayout tabs = new LinearLayout(this);
		tabs.setPadding(0, 0, 0, dp(8));
		// Three borderless buttons act as tabs; their order gives the tab indexes used by
		// detailTab.
		Button[] tabButtons = {new Button(this, null, android.R.attr.borderlessButtonStyle), new Button(this, null, android.R.attr.borderlessButtonStyle), new Button(this, null, android.R.attr.borderlessButtonStyle)};
		tabButtons[0].setText("清理图片");
		tabButtons[1].setText("导出图片");
		tabButtons[2].setText("导出文本");
		for (Button tabButton : tabButtons)
		{
			tabButton.setTextSize(13);
			tabButton.setMinWidth(0);
			tabs.addView(tabButton, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
		}
		Button tabCleanImages = tabButtons[0];
		Button tabExportImages = tabButtons[1];
		Button tabExportText = tabButtons[2];
		if (singleChat)
		{
			tabExportText.setVisibility(View.GONE);
		}
		panel.addView(tabs);
		LinearLayout imageSection = new LinearLayout(this);
		imageSection.setOrientation(LinearLayout.VERTICAL);
		TextView imageInfo = createTextView("");
		imageSection.addView(imageInfo);
		Button imageAnalyzeButton = createButton("立即分析图片缓存");
		imageSection.addView(imageAnalyzeButton);
		CheckBox previewImages = new CheckBox(this);
		CheckBox physicalImages = new CheckBox(this);
		CheckBox previewOriginals = new CheckBox(this);
		CheckBox physicalOriginals = new CheckBox(this);
		imageSection.addView(previewImages);
		imageSection.addView(physicalImages);
		imageSection.addView(previewOriginals);
		imageSection.addView(physicalOriginals);
		TextView imageHint = new TextView(this);
		imageHint.setTextSize(12);
		imageHint.setPadding(0, dp(6), 0, 0);
		imageHint.setTextColor(resolveThemeColor(android.R.attr.textColorSecondary));
		imageHint.setText("提示：共用指其他群或私聊也引用了该文件；点“预览并筛选”可逐张勾选，确认后先移入回收站。");
		imageSection.addView(imageHint);
		panel.addView(imageSection);
		LinearLayout textSection = new LinearLayout(this);
		textSection.setOrientation(LinearLayout.VERTICAL);
		TextView exportHint = createTextView("");
		textSection.addView(exportHint);
		// The text section has its own analyze button, so analysis can start from either tab.
		Button exportAnalyzeButton = createButton("立即分析图片缓存");
		textSection.addView(exportAnalyzeButton);
		CheckBox exportImagesBox = new CheckBox(this);
		CheckBox exportOriginalsBox = new CheckBox(this);
		textSection.addView(exportImagesBox);
		textSection.addView(exportOriginalsBox);
		TextView pathHint = new TextView(this);
		pathHint.setTextSize(12);
		pathHint.setPadding(0, dp(6), 0, 0);
		pathHint.setTextColor(resolveThemeColor(android.R.attr.textColorSecondary));
		pathHint.setText("保存至：" + CacheTrashUtil.getExportDirectory(this, group) + "（仅含当前本地仍有缓存的普通图片，按MD5去重）。");
		textSection.addView(pathHint);
		panel.addView(textSection);
		imageAnalyzeButton.setOnClickListener(new MenuClickListener(this, 4));
		exportAnalyzeButton.setOnClickListener(new MenuClickListener(this, 5));
		LinearLayout rangePanel = new LinearLayout(this);
		rangePanel.setOrientation(LinearLayout.VERTICAL);
		panel.addView(rangePanel);
		CheckBox limitDateBox = new CheckBox(this);
		limitDateBox.setText("限定日期范围");
		limitDateBox.setChecked(settings.getBoolean("dateLimit", false));
		rangePanel.addView(limitDateBox);
		LinearLayout dateRangeContainer = new LinearLayout(this);
		dateRangeContainer.setOrientation(LinearLayout.VERTICAL);
		rangePanel.addView(dateRangeContainer);
		LinearLayout dateRangeRow = new LinearLayout(this);
		dateRangeRow.setGravity(Gravity.CENTER_VERTICAL);
		// In since-last mode the start button shows the exact last export time down to the second
		// instead of a day.
		Button startDayButton = createButton(lastExportRecord == null ? "开始日期\n" + formatDate(startDay) : "自上次\n" + new SimpleDateFormat("MM-dd HH:mm:ss", Locale.getDefault()).format(new Date(lastExportRecord[0] * 1000)));
		Button endDayButton = createButton("结束日期\n" + formatDate(endDay));
		startDayButton.setTextSize(14);
		endDayButton.setTextSize(14);
		startDayButton.setMinWidth(0);
		endDayButton.setMinWidth(0);
		dateRangeRow.addView(startDayButton, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
		dateRangeRow.addView(createTextView("至"));
		dateRangeRow.addView(endDayButton, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
		dateRangeContainer.addView(dateRangeRow);
		LinearLayout quickRangeRow = new LinearLayout(this);
		Button recentWeekButton = createButton("近7天");
		Button recentMonthButton = createButton("近30天");
		Button sinceLastExportButton = createButton("自上次");
		Button customRecentButton = createButton("近N天");
		Button[] quickRangeButtons = {recentWeekButton, recentMonthButton, sinceLastExportButton, customRecentButton};
		for (Button quickRangeButton : quickRangeButtons)
		{
			quickRangeButton.setTextSize(13);
			quickRangeButton.setMinWidth(0);
			quickRangeRow.addView(quickRangeButton, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
		}
		// The since-last-export button is the one that receives the ExportRangeListener, which
		// gets the stored previous export record.
		Button customRangeToggleButton = sinceLastExportButton;
		dateRangeContainer.addView(quickRangeRow);
		LinearLayout customDaysRow = new LinearLayout(this);
		customDaysRow.setGravity(Gravity.CENTER_VERTICAL);
		EditText customDaysEdit = new EditText(this);
		customDaysEdit.setInputType(InputType.TYPE_CLASS_NUMBER);
		customDaysEdit.setHint("天数（含今天）");
		customDaysEdit.setText(settings.getString("recentDays", ""));
		customDaysRow.addView(customDaysEdit, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
		// The custom-days row starts shown only if the customDays setting is on.
		customDaysRow.setVisibility(settings.getBoolean("customDays", false) ? View.VISIBLE : View.GONE);
		dateRangeContainer.addView(customDaysRow);
		DateRangeListener applyStartDate = new DateRangeListener(this, sinceKeyPrefix, startDayButton, endDayButton);
		ActionRunnable2 applyCustomDays = new ActionRunnable2(this, customDaysEdit, customDaysRow, applyStartDate, 2);
		customDaysEdit.addTextChangedListener(new RunnableTextWatcher(applyCustomDays));
		recentWeekButton.setOnClickListener(new CustomDaysClickListener(this, applyStartDate, customDaysRow, 0));
		recentMonthButton.setOnClickListener(new CustomDaysClickListener(this, applyStartDate, customDaysRow, 1));
		customRangeToggleButton.setOnClickListener(new ExportRangeListener(this, previousExport, sinceKeyPrefix, startDayButton, endDayButton, customDaysRow));
		customRecentButton.setOnClickListener(new SettingsClickListener(this, customDaysRow, customDaysEdit, applyStartDate, 2));
		// The date controls are shown only while the date-limit box is checked.
		dateRangeContainer.setVisibility(limitDateBox.isChecked() ? View.VISIBLE : View.GONE);
		limitDateBox.setOnCheckedChangeListener(new ToggleVisibilityListener(this, dateRangeContainer, 1));
		startDayButton.setOnClickListener(new SettingsClickListener(startDayButton, customDaysRow, this, sinceKeyPrefix));
		endDayButton.setOnClickListener(new SettingsClickListener(this, customDaysRow, endDayButton, sinceKeyPrefix, 0));
		CheckBox limitLengthBox = new CheckBox(this);
		limitLengthBox.setText("限制总字数（优先保留最新消息）");
		limitLengthBox.setChecked(settings.getBoolean("lengthLimit", false));
		rangePanel.addView(limitLengthBox);
		EditText lengthEdit = new EditText(this);
		lengthEdit.setInputType(InputType.TYPE_CLASS_NUMBER);
		lengthEdit.setHint("最大字符数（如50000）");
		lengthEdit.setText(settings.getString("length", ""));
		// The length field, like the split-size row below, starts visible only when its checkbox
		// is checked.
		lengthEdit.setVisibility(limitLengthBox.isChecked() ? View.VISIBLE : View.GONE);
		rangePanel.addView(lengthEdit);
		limitLengthBox.setOnCheckedChangeListener(new CheckChangeListener(this, lengthEdit, 0));
		lengthEdit.addTextChangedListener(new RunnableTextWatcher(new PrefSaveTask(this, lengthEdit, 0)));
		CheckBox splitFilesBox = new CheckBox(this);
		splitFilesBox.setText("切分文件");
		splitFilesBox.setChecked(settings.getBoolean("split", true));
		rangePanel.addView(splitFilesBox);
		LinearLayout splitSizeRow = new LinearLayout(this);
		splitSizeRow.setGravity(Gravity.CENTER_VERTICAL);
		splitSizeRow.addView(createTextView("每份最大"));
		EditText splitSizeEdit = new EditText(this);
		splitSizeEdit.setInputType(InputType.TYPE_CLASS_NUMBER);
		splitSizeEdit.setHint("10");
		// Splitting defaults to on with a 10 MB limit when no settings exist.
		splitSizeEdit.setText(settings.getString("splitSize", "10"));
		splitSizeRow.addView(splitSizeEdit, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
		splitSizeRow.addView(createTextView("MB"));
		splitSizeRow.setVisibility(splitFilesBox.isChecked() ? View.VISIBLE : View.GONE);
		rangePanel.addView(splitSizeRow);
		splitFilesBox.setOnCheckedChangeListener(new ToggleVisibilityListener(this, splitSizeRow, 0));
		splitSizeEdit.addTextChangedListener(new RunnableTextWatcher(new PrefSaveTask(this, splitSizeEdit, 1)));
		// The positive button is created without a click listener; the widgets are handed to
		// ExportDialogShowListener when the dialog shows.
		detailDialog = new AlertDialog.Builder(this).setTitle(singleChat ? "孤立图片操作" : "群聊操作").setView(scrollView).setNegativeButton("取消", null).setPositiveButton("移入回收站（清理）", null).create();
		// Single-element arrays act as mutable flags shared by detailRefresher and the listeners
		// built from it; exportRunning also goes to the checkbox listener.
		boolean[] exportRunning = {false};
		boolean[] imageOriginalsChecked = {false};
		boolean[] exportOriginalsChecked = {false};
		detailRefresher = new ExportPanelUpdater(this, singleChat, tabButtons, imageSection, textSection, rangePanel, exportRunning, imageInfo, imageAnalyzeButton, previewImages, physicalImages, previewOriginals, physicalOriginals, imageHint, exportHint, exportAnalyzeButton, exportImagesBox, exportOriginalsBox, pathHint, imageOriginalsChecked, group, exportOriginalsChecked);
		tabCleanImages.setOnClickListener(new ExportClickListener(this, detailRefresher, 0));
		tabExportImages.setOnClickListener(new ExportClickListener(this, detailRefresher, 1));
		tabExportText.setOnClickListener(new ExportClickListener(this, detailRefresher, 2));
		CheckChangeListener panelRefreshListener = new CheckChangeListener(exportRunning, detailRefresher, 1);
		previewImages.setOnCheckedChangeListener(panelRefreshListener);
		physicalImages.setOnCheckedChangeListener(panelRefreshListener);
		previewOriginals.setOnCheckedChangeListener(panelRefreshListener);
		physicalOriginals.setOnCheckedChangeListener(panelRefreshListener);
		exportImagesBox.setOnCheckedChangeListener(panelRefreshListener);
		exportOriginalsBox.setOnCheckedChangeListener(panelRefreshListener);
		detailDialog.setOnShowListener(new ExportDialogShowListener(this, detailRefresher, singleChat, previewImages, previewOriginals, group, physicalImages, physicalOriginals, exportImagesBox, exportOriginalsBox, limitLengthBox, lengthEdit, splitFilesBox, splitSizeEdit, limitDateBox, customDaysRow, customDaysEdit, applyStartDate));
		detailDialog.setOnDismissListener(new DismissListener(3, this));
		// The panel is filled once before showing; onStatusChanged runs detailRefresher again
		// while the dialog is visible.
		detailRefresher.run();
		detailDialog.show();
	}

	public static long todayStartMillis()
	{
		// Midnight of today in the default time zone, in epoch millis.
		Calendar todayCalendar = Calendar.getInstance();
		todayCalendar.set(Calendar.HOUR_OF_DAY, 0);
		todayCalendar.set(Calendar.MINUTE, 0);
		todayCalendar.set(Calendar.SECOND, 0);
		todayCalendar.set(Calendar.MILLISECOND, 0);
		return todayCalendar.getTimeInMillis();
	}

	public static String formatDate(long millis)
	{
		// Formats in the default locale and time zone.
		return new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault()).format(new Date(millis));
	}

	public final void showDatePicker(long millis, ExportTask4 callback)
	{
		Calendar calendar = Calendar.getInstance();
		calendar.setTimeInMillis(millis);
		// Calendar months are 0-based, as DatePickerDialog expects, so the value is passed through
		// unchanged.
		new DatePickerDialog(this, new DatePickerListener(callback), calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH)).show();
	}

	public final void showMessageDialog(AlertDialog dialog)
	{
		// Only one message dialog is kept; a new result dismisses the previous message before it
		// replaces messageDialog.
		if (messageDialog != null && messageDialog.isShowing())
		{
			messageDialog.dismiss();
		}
		messageDialog = dialog;
		dialog.setOnDismissListener(new DialogDismissListener(this, dialog));
		dialog.show();
	}
}
