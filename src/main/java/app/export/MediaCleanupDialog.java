/*
 * Full-screen dialog with a grid of images that the user ticks before acting on them: mode 1 moves
 * chat images to the recycle bin, mode 2 exports them, and mode 3 shows the recycle bin with
 * restore and delete-forever buttons. The chat constructor wraps ChatImageGroup objects with a
 * preview file under the cache directory. The trash constructor wraps TrashItem objects, sums
 * their sizes and fixes mode 3. buildDialog must run after construction, because it creates the
 * views that updateSummary writes to; outside mode 3 it then hands the distinct image records to
 * ThumbnailSyncTask on workExecutor, while loadPreview queues decodes on previewExecutor.
 */
package app.export;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.os.Handler;
import android.os.Looper;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.x7890.qmsgextract.AppState;
import com.x7890.qmsgextract.MainActivity;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class MediaCleanupDialog {
    public final Activity activity;
    public final AppState appState;
    public final String label;
    public final ChatTarget target;
    public final int mode;
    /**
     * PreviewItem objects in input order; index i here matches index i in selected, and every
     * entry starts out selected.
     */
    public final ArrayList items;
    /**
     * Sum of TrashItem sizes from the trash constructor and 0 from the chat constructor; it is
     * shown only in the mode 3 title.
     */
    public final long totalBytes;
    public final boolean[] selected;
    /**
     * Each constructor sets exactly one of listener and callback and leaves the other null.
     */
    public final ActivityItem listener;
    public final ActivityHolder callback;
    public final BitmapCache bitmapCache;
    /**
     * Bound to the main looper, so runnables posted to it run on the UI thread.
     */
    public final Handler mainHandler;
    public final CancelToken taskGate;
    /**
     * Two separate single-thread executors: the thumbnail sync started by buildDialog queues on
     * workExecutor and the decodes from loadPreview queue on previewExecutor, so each runs its own
     * tasks one at a time in submission order.
     */
    public final ExecutorService workExecutor;
    public final ExecutorService previewExecutor;
    // Keys currently being loaded via previewExecutor. Prevents duplicate tasks.
    public final Set pendingKeys;
    public final Set failedKeys;
    /**
     * Volatile, so a value set on one thread is seen by the executor threads; once it is true,
     * loadPreview queues nothing more.
     */
    public volatile boolean cancelled;
    /**
     * PreviewRunnable of kind 0 bound to this dialog, created once per dialog.
     */
    public final Runnable updateTask;
    public AlertDialog confirmDialog;
    public AlertDialog exportDialog;
    public Dialog dialog;
    public TextView summaryText;
    public TextView progressText;
    public LinearLayout progressRow;
    public Button actionButton;
    public Button deleteForeverButton;
    public GridView gridView;
    public CacheListAdapter gridAdapter;
    public long lastLoadTime;

    /**
     * Chat constructor: mode comes from the caller, every group becomes a selected PreviewItem,
     * callback stays null and totalBytes stays 0.
     */
    public MediaCleanupDialog(Activity act,AppState state,String chatName,ChatTarget chatTarget,
    int mode,List groups,ActivityItem listener){
        Looper mainLooper=Looper.getMainLooper();

        mainHandler=new Handler(mainLooper);
        taskGate=new CancelToken();
        workExecutor=Executors.newSingleThreadExecutor();
        previewExecutor=Executors.newSingleThreadExecutor();
        pendingKeys=Collections.newSetFromMap(new ConcurrentHashMap<String,Boolean>());
        failedKeys=Collections.newSetFromMap(new ConcurrentHashMap<String,Boolean>());
        updateTask=new PreviewRunnable(this,0);
        activity=act;appState=state;
        label=chatName;target=chatTarget;
        this.mode=mode;
        items=new ArrayList(groups.size());
        for(Object o:groups){
            ChatImageGroup item=(ChatImageGroup)o;
            // The cache directory is looked up for each group; getExternalCacheDir returns null
            // when shared storage is unavailable, so the internal cache directory is used instead.
            File cacheDir=state.getExternalCacheDir();
            if(cacheDir==null){
                cacheDir=state.getCacheDir();
            }
            File previewDir=new File(cacheDir,"media_preview");
            // 预览文件名：键中的 / 替换为 _
            items.add(new PreviewItem(item,
            new File(previewDir,item.firstMessage.path.replace('/','_'))));
        }
        totalBytes=0L;
        selected=new boolean[items.size()];
        for(int i=0;i<selected.length;i++)selected[i]=true;
        this.listener=listener;
        callback=null;
        // The cache budget is an eighth of the maximum heap, clamped to 4 to 32 MiB. A 128 MiB
        // heap gives 16 MiB, a 512 MiB heap gives 64, clamped to 32, and a 24 MiB heap gives 3,
        // raised to 4. The upper bound keeps the int cast in range.
        bitmapCache=new BitmapCache((int)Math.min(
                                        32L*1024*1024,
                                        Math.max(4L*1024*1024,
                                                 Runtime.getRuntime().maxMemory()/8)));
    }

    /**
     * Decodes the file at the largest power-of-two reduction that keeps both sides at least
     * minSize pixels. It returns null for a null or non-file path, for unreadable dimensions, or
     * when an OutOfMemoryError occurs.
     */
    public static Bitmap decodeSampled(File file,int minSize){
        if(file!=null&&file.isFile()){
            BitmapFactory.Options bounds=new BitmapFactory.Options();
            int sampleSize=1;
            // This first pass reads only outWidth and outHeight without allocating pixels; they
            // are not positive when the file cannot be decoded.
            bounds.inJustDecodeBounds=true;
            BitmapFactory.decodeFile(file.getPath(),bounds);
            if(bounds.outWidth>0&&bounds.outHeight>0){
                // 采样率不断翻倍，直到任一边会小于 minSize
                while(true){
                    // Example: 4000x3000 with minSize 200 accepts 2, 4 and 8 (500x375), then 16
                    // gives 250x187, below 200, so sampleSize stays 8. An image already smaller
                    // than minSize keeps sampleSize 1.
                    int next=sampleSize*2;
                    if(bounds.outWidth/next<minSize||bounds.outHeight/next<minSize){
                        break;
                    }
                    sampleSize=next;
                }
                BitmapFactory.Options options=new BitmapFactory.Options();
                options.inSampleSize=sampleSize;
                options.inPreferredConfig=Bitmap.Config.ARGB_8888;
                try{
                    return BitmapFactory.decodeFile(file.getPath(),options);
                }catch(OutOfMemoryError error){
                    return null;
                }
            }
        }
        return null;
    }

    public final Button createButton(String text){
        Button button=new Button(activity,null,android.R.attr.borderlessButtonStyle);
        button.setText(text);
        button.setTextSize(TypedValue.COMPLEX_UNIT_SP,13);
        button.setMinHeight(0);
        button.setMinimumHeight(0);
        return button;
    }

    /**
     * Converts dp to pixels rounded to the nearest value: 3dp at density 2.625 gives 7.875 plus
     * 0.5, truncated to 8.
     */
    public final int dp(int value){
        return (int)(value*activity.getResources().getDisplayMetrics().density+0.5F);
    }

    /**
     * Queues a decode only when the dialog is not cancelled and the key is neither cached nor
     * pending. pendingKeys.add comes last in the condition, so a key is marked pending only when a
     * task is actually queued. A second call for the same key is dropped while that key stays in
     * pendingKeys.
     */
    public final void loadPreview(File file,String key){
        if(!cancelled&&bitmapCache.get(key)==null&&pendingKeys.add(key)){
            previewExecutor.execute(new UiUpdateTask(this,file,key,4));
        }
    }

    /**
     * Collects the cacheEntry of each selected item in item order and skips items whose cacheEntry
     * is null, so the result can be shorter than the selected count.
     */
    public final ArrayList selectedPaths(){
        ArrayList records=new ArrayList();
        for(int i=0;i<items.size();i++){
            if(selected[i]&&((PreviewItem)items.get(i)).cacheEntry!=null){
                records.add(((PreviewItem)items.get(i)).cacheEntry);
            }
        }
        return records;
    }

    /**
     * Trash constructor: fixes mode 3 with no chat label or target, wraps each TrashItem and sums
     * their sizes into totalBytes; listener stays null.
     */
    public MediaCleanupDialog(MainActivity main,AppState state,ArrayList trashItems,
    ActivityHolder callback){
        mainHandler=new Handler(Looper.getMainLooper());taskGate=new CancelToken();
        workExecutor=Executors.newSingleThreadExecutor();previewExecutor=Executors.newSingleThreadExecutor();
        pendingKeys = Collections.newSetFromMap(new ConcurrentHashMap());
        failedKeys = Collections.newSetFromMap(new ConcurrentHashMap());
        updateTask=new PreviewRunnable(this,0);activity=main;appState=state;
        label=null;target=null;mode=3;
        items=new ArrayList(trashItems.size());long total=0;
        for(Object o:trashItems){
            TrashItem item=(TrashItem)o;items.add(new PreviewItem(item));total+=item.size;
        }totalBytes=total;
        selected=new boolean[items.size()];
        for(int i=0;i<selected.length;i++)selected[i]=true;
        listener=null;this.callback=callback;
        bitmapCache=new BitmapCache((int)Math.min(
                                        32L*1024*1024,
                                        Math.max(4L*1024*1024,
                                                 Runtime.getRuntime().maxMemory()/8)));
    }

    /**
     * Recounts the selected items and their byte sizes on every call, then rewrites the summary
     * and button labels. actionButton is used without a null check, so this must run after
     * buildDialog has created it.
     */
    public final void updateSummary(){
        int selectedCount=0;long selectedBytes=0;
        for(int i=0;i<items.size();i++){
            if(selected[i]){
                selectedCount++;selectedBytes+=((PreviewItem)items.get(i)).size;
            }
        }actionButton.setEnabled(selectedCount>0);
        if(summaryText!=null){
            // Mode 3 has no ChatTarget, because the trash constructor leaves target null, so only
            // the other modes read target.chatName.
            if(mode==3){
                summaryText.setText("已选"+selectedCount+"/"+items.size()
                                    +"项（"+AppState.formatSize(selectedBytes)
                                    +"）·点按勾选，长按查看大图");
            }else{
                summaryText.setText(target.chatName+"·已选"+selectedCount+"/"+items.size()
                                    +(mode==1?"项":"张")+"（"+AppState.formatSize(selectedBytes)
                                    +"）·点按勾选，长按查看大图");
            }
        }
        // Mode 1 counts items and mode 2 counts pictures. Any other mode gets the restore label
        // and also updates deleteForeverButton, which only mode 3 creates.
        if(mode==1){
            actionButton.setText("移入回收站（"+selectedCount
                                 +"项，"+AppState.formatSize(selectedBytes)+"）");
        }else if(mode==2){
            actionButton.setText("导出图片（"+selectedCount
                                 +"张，"+AppState.formatSize(selectedBytes)+"）");
        }else{
            actionButton.setText("恢复所选（"+selectedCount+"）");
            if(deleteForeverButton!=null){
                deleteForeverButton.setEnabled(selectedCount>0);
                deleteForeverButton.setText("彻底删除（"+selectedCount+"）");
            }
        }
    }

    /**
     * Builds the whole view tree in code, keeps the created views in the fields that updateSummary
     * reads, shows the dialog and, outside mode 3, starts loading thumbnails.
     */
    public final Dialog buildDialog(){
        dialog=new Dialog(activity);
        // No title bar; the feature has to be requested before setContentView.
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

        int dp12;
        int dp10;
        LinearLayout root=new LinearLayout(activity);
        root.setOrientation(LinearLayout.VERTICAL);
        TypedValue bgTv=new TypedValue();
        activity.getTheme().resolveAttribute(android.R.attr.colorBackground,bgTv,true);
        // A theme attribute can resolve to a color resource id or to an inline color in data; a
        // non-zero resourceId means the resource is looked up, otherwise data is the color itself.
        root.setBackgroundColor(bgTv.resourceId!=0
                ?activity.getColor(bgTv.resourceId):bgTv.data);
        dp12=dp(12);
        dp10=dp(10);
        root.setPadding(dp12,dp12,dp12,dp10);
        TextView title=new TextView(activity);
        if(mode==3){
            title.setText("图片回收站（共"+items.size()+"个文件，"
                          +AppState.formatSize(totalBytes)+"）");
        }else{
            title.setText(mode==1?"筛选待清理图片":"筛选待导出图片");
        }title.setTextSize(TypedValue.COMPLEX_UNIT_SP,18);
        title.setTypeface(null,Typeface.BOLD);
        root.addView(title);
        summaryText=new TextView(activity);
        summaryText.setTextSize(TypedValue.COMPLEX_UNIT_SP,12);

        int dp2;
        dp2=dp(2);
        TypedValue secondaryTv=new TypedValue();
        activity.getTheme().resolveAttribute(android.R.attr.textColorSecondary,secondaryTv,true);
        // Resolved the same way as the background: the resource id when present, the inline color
        // otherwise.
        summaryText.setTextColor(secondaryTv.resourceId!=0
                ?activity.getColor(secondaryTv.resourceId):secondaryTv.data);
        summaryText.setPadding(0,dp2,0,dp(6));
        root.addView(summaryText);
        // 缩略图加载进度行
        progressRow=new LinearLayout(activity);
        // Horizontal row with children centered vertically.
        progressRow.setOrientation(LinearLayout.HORIZONTAL);
        progressRow.setGravity(Gravity.CENTER_VERTICAL);
        progressRow.setPadding(0,0,0,dp(4));
        ProgressBar pb=new ProgressBar(activity,null,android.R.attr.progressBarStyleSmall);
        progressRow.addView(pb);
        progressText=new TextView(activity);
        progressText.setTextSize(TypedValue.COMPLEX_UNIT_SP,12);
        progressText.setPadding(dp(8),0,dp(8),0);
        progressText.setText("正在加载缩略图0/"+items.size());
        // Width 0 with weight 1 lets the text take all the space left between the spinner and the
        // stop button.
        LinearLayout.LayoutParams progressTextLp
                =new LinearLayout.LayoutParams(0,LinearLayout.LayoutParams.WRAP_CONTENT,1);
        progressRow.addView(progressText,progressTextLp);
        Button bt=new Button(activity,null,android.R.attr.borderlessButtonStyle);
        bt.setText("停止加载");
        bt.setTextSize(TypedValue.COMPLEX_UNIT_SP,12);
        bt.setMinHeight(0);
        bt.setMinimumHeight(0);
        // The button labels pair the ActionClickListener codes as follows: 2 stops loading, 3
        // selects stickers only, 4 and 5 select all or none, 6 cancels or closes, 1 runs the mode
        // 1 or 2 action, 7 restores and 0 deletes forever.
        bt.setOnClickListener(new ActionClickListener(this,2));
        progressRow.addView(bt);
        // 回收站模式不加载缩略图，隐藏进度行
        if(mode==3)progressRow.setVisibility(View.GONE);
        root.addView(progressRow);
        // 全选/全不选 + 仅选表情（仅清理模式）
        LinearLayout selectRow=new LinearLayout(activity);
        selectRow.setOrientation(LinearLayout.HORIZONTAL);
        Button selectAllBtn=createButton("全选");
        Button deselectAllBtn=createButton("全不选");
        selectRow.addView(selectAllBtn,new LinearLayout.LayoutParams(0,LinearLayout.LayoutParams.WRAP_CONTENT,1));
        selectRow.addView(deselectAllBtn,new LinearLayout.LayoutParams(0,LinearLayout.LayoutParams.WRAP_CONTENT,1));
        // 仅当表情与普通图片混合时才显示“仅选表情”
        boolean hasNonSticker=false,hasSticker=false;
        for(Object o:items){
            if(((PreviewItem)o).sticker)hasSticker=true;else hasNonSticker=true;
        }
        if(mode==1&&hasSticker&&hasNonSticker){
            Button stickerOnlyBtn=createButton("仅选表情");
            stickerOnlyBtn.setOnClickListener(new ActionClickListener(this,3));
            selectRow.addView(stickerOnlyBtn,new LinearLayout.LayoutParams(0,LinearLayout.LayoutParams.WRAP_CONTENT,1));
        }
        selectAllBtn.setOnClickListener(new ActionClickListener(this,4));
        deselectAllBtn.setOnClickListener(new ActionClickListener(this,5));
        root.addView(selectRow);
        gridView=new GridView(activity);
        // Five columns in landscape and three otherwise, read once when the dialog is built.
        int cols=activity.getResources().getConfiguration().orientation
                 ==android.content.res.Configuration.ORIENTATION_LANDSCAPE?5:3;
        gridView.setNumColumns(cols);
        gridView.setHorizontalSpacing(dp(4));
        gridView.setVerticalSpacing(dp(4));
        gridView.setStretchMode(GridView.STRETCH_COLUMN_WIDTH);
        gridAdapter=new CacheListAdapter(1,this);
        gridView.setAdapter(gridAdapter);
        gridView.setOnItemClickListener(new ItemClickListener(1,this));
        gridView.setOnItemLongClickListener(new ItemDetailListener(this));
        // Height 0 with weight 1 makes the grid fill whatever vertical space the header rows and
        // the bottom bar leave.
        LinearLayout.LayoutParams gridLp
        =new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,0,1);
        root.addView(gridView,gridLp);
        LinearLayout bottom=new LinearLayout(activity);
        bottom.setOrientation(LinearLayout.HORIZONTAL);
        bottom.setPadding(0,dp(8),0,0);
        Button cancel=new Button(activity);
        cancel.setMinWidth(0);
        cancel.setTextSize(TypedValue.COMPLEX_UNIT_SP,13);
        cancel.setText(mode==3?"关闭":"取消");
        cancel.setOnClickListener(new ActionClickListener(this,6));
        LinearLayout.LayoutParams cancelLp
        =new LinearLayout.LayoutParams(0,LinearLayout.LayoutParams.WRAP_CONTENT,1);
        bottom.addView(cancel,cancelLp);
        actionButton=new Button(activity);
        actionButton.setMinWidth(0);
        actionButton.setTextSize(TypedValue.COMPLEX_UNIT_SP,13);
        // Mode 3 splits the bar into restore and delete-forever at weight 1.3 each beside cancel
        // at 1; the other modes give the single action button weight 2.
        if(mode==3){
            actionButton.setOnClickListener(new ActionClickListener(this,7));
            LinearLayout.LayoutParams restoreLp
            =new LinearLayout.LayoutParams(0,LinearLayout.LayoutParams.WRAP_CONTENT,1.3f);
            bottom.addView(actionButton,restoreLp);
            // 彻底删除按钮
            deleteForeverButton=new Button(activity);
            deleteForeverButton.setMinWidth(0);
            deleteForeverButton.setTextSize(TypedValue.COMPLEX_UNIT_SP,13);
            deleteForeverButton.setOnClickListener(new ActionClickListener(this,0));
            LinearLayout.LayoutParams deleteLp
            =new LinearLayout.LayoutParams(0,LinearLayout.LayoutParams.WRAP_CONTENT,1.3f);
            bottom.addView(deleteForeverButton,deleteLp);
        }else{
            actionButton.setOnClickListener(new ActionClickListener(this,1));
            LinearLayout.LayoutParams lp=new LinearLayout.LayoutParams(0,LinearLayout.LayoutParams.WRAP_CONTENT,2);
            bottom.addView(actionButton,lp);
        }root.addView(bottom);
        // Called only after actionButton and deleteForeverButton exist, since it writes to both.
        updateSummary();
        dialog.setContentView(root);
        // getWindow may return null, hence the check; otherwise the dialog fills the screen.
        if(dialog.getWindow()!=null)dialog.getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT,WindowManager.LayoutParams.MATCH_PARENT);
        dialog.setOnDismissListener(new DismissListener(2,this));
        dialog.show();
        if(mode!=3){
            // 按缓存键去重，每个键只加载一次缩略图
            java.util.Map<String,File> cacheFileMap=new LinkedHashMap<String,File>();
            // The LinkedHashMap keeps the first preview file for each path in item order, and
            // entries receives each distinct FileRecord once in the same order, so total counts
            // distinct paths rather than items.
            ArrayList entries=new ArrayList(items.size());
            for(Object itemObj:items){
                PreviewItem previewItem=(PreviewItem)itemObj;
                ChatImageGroup item=previewItem.group;
                // Items without a ChatImageGroup have nothing to load and are skipped.
                if(item==null)continue;
                FileRecord entry=item.firstMessage;
                File file=previewItem.file;
                if(!cacheFileMap.containsKey(entry.path)){
                    cacheFileMap.put(entry.path,file);
                    entries.add(entry);
                }
            }
            int total=entries.size();
            // A one-element array gives ThumbnailSyncTask a mutable counter that starts at 0.
            int[] index={0};
            workExecutor.execute(new ThumbnailSyncTask(this,entries,cacheFileMap,index,total));
        }
        return dialog;
    }
}
