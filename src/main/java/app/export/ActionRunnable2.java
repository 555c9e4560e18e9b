/*
 * Runs one of four follow-up actions chosen by type, casting the four Object fields to whatever
 * that case expects. Type 0 applies a finished cache move to the ImageIndex and AppState. Type 1
 * stores a finished text export, derives its file name and records the export position in
 * preferences. Type 2 saves a typed day count and applies it, and any other type resyncs one image
 * file through RootShell so its thumbnail can load.
 */
package app.export;

import android.content.Context;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.x7890.qmsgextract.AppState;
import com.x7890.qmsgextract.MainActivity;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.Locale;
import java.util.Map;

public final class ActionRunnable2 implements Runnable
{
	public final int type;
	public final Object action;
	public final Object node;
	public final Object extra;
	public final Object ctx;

	public ActionRunnable2(Object action, Object node, Object extra, Object ctx, int type)
	{
		this.type = type;
		this.action = action;
		this.node = node;
		this.extra = extra;
		this.ctx = ctx;
	}

	@Override
	public final void run()
	{
		switch(this.type)
		{
			// Drops the moved paths from the index, publishes the CacheRecord and bumps
			// cleanVersion so the activity sees a new cleanup result.
			case 0:
			{
				AppState state = (AppState)action;
				ArrayList paths = (ArrayList)node;
				ImageIndex index = (ImageIndex)extra;
				CacheRecord record = (CacheRecord)ctx;

				// Skipped for an empty list, but the result and status are still published.
				if (!paths.isEmpty())
				{
					index.removeEntries(paths);
				}

				state.cleanResult = record;
				state.cleanVersion++;
				state.statusText = "已将" + record.count + "个缓存文件移入回收站";
				state.notifyActivity();
				break;
			}
			case 1:
			{
				AppState state = (AppState)action;
				ExportResult result = (ExportResult)node;
				ChatTarget target = (ChatTarget)extra;
				BackupFolder folder = (BackupFolder)ctx;
				state.currentExport = result;
				state.savedUri = null;
				// Each path separator, the characters : * ? " < > | and every control character
				// become an underscore, so the chat name can be used as a file name.
				String exportName = target.chatName.replaceAll("[\\\\/:*?\"<>|\\p{Cntrl}]", "_");
				// Locale.ROOT keeps the digits ASCII, so the suffix is always 24 bytes: 1
				// underscore, 19 pattern characters and ".txt".
				String suffix = "_" + new SimpleDateFormat("yyyyMMdd_HHmmss_SSS", Locale.ROOT).format(new Date()) + ".txt";
				String fileName = exportName + suffix;
				byte[] name = fileName.getBytes(StandardCharsets.UTF_8);
				// Example: a name of 100 three-byte CJK characters gives 300 + 24 = 324 bytes, so
				// the loop below removes 23 characters and leaves 77 (231 + 24 = 255).
				int limit = 255;

				// drop trailing code points until the file name fits in 255 UTF-8 bytes
				while (name.length > limit)
				{
					// Steps back one code point rather than one char, so a surrogate pair is
					// removed whole. Only the name is trimmed; the suffix always survives.
					int end = exportName.offsetByCodePoints(exportName.length(), -1);
					exportName = exportName.substring(0, end);
					fileName = exportName + suffix;
					name = fileName.getBytes(StandardCharsets.UTF_8);
				}

				state.exportName = exportName + suffix;
				state.resultVersion++;
				state.saveRecentExport();
				// Keys combine the database file name and the chat id, so each account and chat
				// pair keeps its own last export time, sequence and id.
				String prefix = folder.owner.getDbFileName() + ":" + target.chatId;
				state.getSharedPreferences("export_history", Context.MODE_PRIVATE).edit().putLong(prefix + ".time", result.time).putLong(prefix + ".sequence", result.sequence).putLong(prefix + ".id", result.id).apply();
				state.statusText = "文本内容已生成，可预览、保存或分享";
				state.notifyActivity();
				break;
			}
			case 2:
			{
				MainActivity activity = (MainActivity)action;
				EditText daysEdit = (EditText)node;
				LinearLayout customPanel = (LinearLayout)extra;
				DateRangeListener onRange = (DateRangeListener)ctx;
				String input = daysEdit.getText().toString().trim();
				// The trimmed text is saved even when it is not a valid number.
				activity.settings.edit().putString("recentDays", input).apply();

				// The range is applied only while the panel is visible and the value is a positive
				// integer. Text that is not a number is silently ignored.
				if(customPanel.getVisibility() == View.VISIBLE)
				{
					try
					{
						int days = Integer.parseInt(input);
						if(days > 0)
						{
							onRange.accept(days);
						}
					}
					catch(NumberFormatException _ignored) {}
				}
				break;
			}
			// Resyncs the group's last message file through RootShell, and CacheLoadConsumer
			// receives the result for the thumbnail view. Any exception is swallowed, leaving the
			// view unchanged.
			default:
			{
				{
					MediaCleanupDialog dialog = (MediaCleanupDialog)action;
					ChatImageGroup group = (ChatImageGroup)node;
					File file = (File)extra;
					ImageView thumbView = (ImageView)ctx;

					try
					{
						Map files = Collections.singletonMap(group.lastMessage.path, file);
						new RootShell(dialog.taskGate).syncFiles(dialog.label, Collections.singletonList(group.lastMessage), files, new CacheLoadConsumer(dialog, file, thumbView));
					}
					catch(Exception _ignored) {}
					break;
				}
			}
		}
	}
}
