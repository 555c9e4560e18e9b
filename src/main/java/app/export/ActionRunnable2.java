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
			case 0:
			{
				// Runs after a successful move to trash, posted by ExportTask4.
				AppState o = (AppState)action;
				ArrayList paths = (ArrayList)node;
				ImageIndex call = (ImageIndex)extra;
				CacheRecord mCallback = (CacheRecord)ctx;
				// The count comes from the CacheRecord, not from the paths list.

				if (!paths.isEmpty())
				{
					call.removeEntries(paths);
				}

				o.pendingWork = mCallback;
				o.startTime++;
				o.statusText = "已将" + mCallback.count + "个缓存文件移入回收站";
				o.notifyActivity();
				break;
			}
			case 1:
			{
				AppState o = (AppState)action;
				ExportResult call = (ExportResult)node;
				ChatTarget mCallback = (ChatTarget)extra;
				BackupFolder key = (BackupFolder)ctx;
				o.currentExport = call;
				o.savedUri = null;
				// Backslash, slash, colon, asterisk, question mark, quote, angle brackets, bar and
				// control characters become underscores.
				String exportName = mCallback.chatName.replaceAll("[\\\\/:*?\"<>|\\p{Cntrl}]", "_");
				// The suffix is ASCII and always 24 bytes, so the chat name keeps at most 231
				// bytes and the loop always ends.
				String suffix = "_" + new SimpleDateFormat("yyyyMMdd_HHmmss_SSS", Locale.ROOT).format(new Date()) + ".txt";
				String c = exportName + suffix;
				byte[] name = c.getBytes(StandardCharsets.UTF_8);
				int limit = 255;

				// drop trailing code points until the file name fits in 255 UTF-8 bytes
				while (name.length > limit)
				{
					// Stepping back by code point keeps surrogate pairs whole, so no half
					// character is left.
					int end = exportName.offsetByCodePoints(exportName.length(), -1);
					exportName = exportName.substring(0, end);
					c = exportName + suffix;
					name = c.getBytes(StandardCharsets.UTF_8);
				}

				o.exportName = exportName + suffix;
				o.counter++;
				o.saveRecentExport();
				// The keys are the database file name and the chat id joined by a colon, with
				// .time, .sequence and .id after it.
				String prefix = key.owner.getDbFileName() + ":" + mCallback.chatId;
				o.getSharedPreferences("export_history", Context.MODE_PRIVATE).edit().putLong(prefix + ".time", call.time).putLong(prefix + ".sequence", call.sequence).putLong(prefix + ".id", call.id).apply();
				o.statusText = "文本内容已生成，可预览、保存或分享";
				o.notifyActivity();
				break;
			}
			case 2:
			{
				MainActivity o = (MainActivity)action;
				EditText call = (EditText)node;
				LinearLayout mCallback = (LinearLayout)extra;
				DateRangeListener key = (DateRangeListener)ctx;
				String input = call.getText().toString().trim();
				// The raw text is saved even when it is not a valid number.
				o.settings.edit().putString("recentDays", input).apply();

				if(mCallback.getVisibility() == View.VISIBLE)
				{
					try
					{
						int days = Integer.parseInt(input);
						// Zero, negative and unparsable input leave the range unchanged and show
						// no error.
						if(days > 0)
						{
							key.accept(days);
						}
					}
					catch(NumberFormatException _ignored) {}
				}
				break;
			}
			default:
			{
				{
					MediaCleanupDialog o = (MediaCleanupDialog)action;
					ChatImageGroup call = (ChatImageGroup)node;
					File mCallback = (File)extra;
					ImageView key = (ImageView)ctx;

					try
					{
						Map file = Collections.singletonMap(call.lastMessage.path, mCallback);
						new RootShell(o.taskGate).syncFiles(o.label, Collections.singletonList(call.lastMessage), file, new CacheLoadConsumer(o, mCallback, key));
					}
					catch(Exception _ignored) {}
					break;
				}
			}
		}
	}
}
