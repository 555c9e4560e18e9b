/*
 * Supplies list rows for two screens, chosen by kind. Kind 0 shows the chat targets in a
 * MainActivity's filtered list, each as a title, a subtitle and a cache-usage line. Any other kind
 * shows square thumbnail cells for a MediaCleanupDialog's items, each with a dim overlay, two
 * badges and a checkbox. Every method casts source by kind, so kind and the source type must
 * match. Views are built once and later rebound by child index, so binding relies on the order in
 * which the children are created.
 */
package app.export;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.x7890.qmsgextract.AppState;
import com.x7890.qmsgextract.MainActivity;

import java.io.File;
import java.text.DateFormat;
import java.util.Date;

public final class CacheListAdapter extends BaseAdapter {
    /**
     * A value of 0 means source is a MainActivity, and any other value means a MediaCleanupDialog.
     * If kind and source do not match, the first cast throws ClassCastException.
     */
    public final int kind;
    public final Object source;

    public CacheListAdapter(int kind, Object source) {
        this.kind = kind;
        this.source = source;
    }

    /**
     * Builds the small white-on-dark label that serves as both the variant badge and the size
     * badge. It casts source to MediaCleanupDialog without checking kind, so only the cleanup
     * branch may call it.
     */
    public TextView makeBadgeView() {
        MediaCleanupDialog mediaCleanupDialog = (MediaCleanupDialog)source;
        TextView textView = new TextView(mediaCleanupDialog.activity);
        textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 10.0f);
        textView.setTextColor(Color.WHITE);
        // An alpha of 0x99 is 153/255, about 60% opacity, so the thumbnail stays faintly visible
        // behind the label.
        textView.setBackgroundColor(0x99000000);
        textView.setPadding(mediaCleanupDialog.dp(4), mediaCleanupDialog.dp(1), mediaCleanupDialog.dp(4), mediaCleanupDialog.dp(1));
        return textView;
    }

    @Override
    public final int getCount() {
        // Returns the live list size, so callers must notify the adapter after changing
        // filteredItems or items.
        switch (kind) {
            case 0:
                return ((MainActivity)source).filteredItems.size();
            default:
                return ((MediaCleanupDialog)source).items.size();
        }
    }

    @Override
    public final Object getItem(int n) {
        switch (kind) {
            case 0:
                return ((MainActivity)source).filteredItems.get(n);
            default:
                return ((MediaCleanupDialog)source).items.get(n);
        }
    }

    @Override
    public final long getItemId(int n) {
        // Chat rows use chatId as a stable id. Cleanup cells use their position, so a cell's id
        // shifts when earlier items are removed.
        switch (kind) {
            case 0:
                return ((ChatTarget)((MainActivity)source).filteredItems.get(n)).chatId;
            default:
                return n;
        }
    }

    @Override
    public final View getView(int n, View view, ViewGroup viewGroup) {
        switch (kind) {
            case 0: {
                MainActivity activity = (MainActivity)source;
                LinearLayout linearLayout;
                // A recycled LinearLayout is taken to hold the title, subtitle and cache TextViews
                // at indexes 0, 1 and 2, in the order they are added below.
                if (view instanceof LinearLayout) {
                    linearLayout = (LinearLayout)view;
                } else {
                    linearLayout = new LinearLayout(activity);
                    linearLayout.setOrientation(LinearLayout.VERTICAL);
                    linearLayout.setPadding(activity.dp(4), activity.dp(12), activity.dp(4), activity.dp(12));
                    TextView titleView = new TextView(activity);
                    titleView.setTextAppearance(android.R.style.TextAppearance_DeviceDefault_Medium);
                    linearLayout.addView(titleView);
                    TextView subtitleView = new TextView(activity);
                    subtitleView.setTextAppearance(android.R.style.TextAppearance_DeviceDefault_Small);
                    linearLayout.addView(subtitleView);
                    TextView cacheView = new TextView(activity);
                    cacheView.setTextAppearance(android.R.style.TextAppearance_DeviceDefault_Small);
                    cacheView.setPadding(0, activity.dp(2), 0, 0);
                    linearLayout.addView(cacheView);
                }
                ChatTarget chatTarget = (ChatTarget)activity.filteredItems.get(n);
                TextView titleView = (TextView)linearLayout.getChildAt(0);
                String chatName = chatTarget.chatName;
                long chatId = chatTarget.chatId;
                titleView.setText(chatName);
                TextView subtitleView = (TextView)linearLayout.getChildAt(1);
                TextView cacheView = (TextView)linearLayout.getChildAt(2);
                // findCurrentCache may return null. In both branches, null hides the cache line
                // instead of showing zero counts.
                ImageIndex imageIndex = activity.appState.findCurrentCache();
                // The orphan-images row has no chat id or export time. Its subtitle is a fixed
                // text saying these are local images that the current chat records do not
                // reference, and its cache line sums the whole index rather than one chat.
                if (chatTarget.isOrphanImages()) {
                    subtitleView.setText("当前聊天记录中未引用的本地图片（如已退群或已删除聊天残留）");
                    if (imageIndex == null) {
                        cacheView.setVisibility(View.GONE);
                    } else {
                        ImageStats cacheSummary = imageIndex.snapshotSummary();
                        cacheView.setVisibility(View.VISIBLE);
                        // Both groups are summed. For example, 5 originals or previews plus 2
                        // thumbnails shows 7, with their sizes added the same way.
                        cacheView.setText("缓存：" + (cacheSummary.count + cacheSummary.thumbCount) + "个文件（"
                                + AppState.formatSize(cacheSummary.bytes + cacheSummary.thumbBytes) + "）");
                    }
                } else {
                    // The subtitle starts with the chat id, then an ideographic space (U+3000),
                    // then either the last export time or a loading status.
                    StringBuilder builder = new StringBuilder().append(chatId);
                    String suffix;
                    if (chatTarget.lastExport > 0L) {
                        // lastExport is held in seconds and Date needs milliseconds, so, for
                        // example, 90 becomes 90000.
                        long millis = chatTarget.lastExport * 1000L;
                        suffix = "\u3000" + DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT).format(new Date(millis));
                    } else {
                        // With no export yet, the subtitle reads "no local messages" once the
                        // current group is complete, and "messages loading" while it is missing or
                        // incomplete.
                        suffix = activity.currentGroup() != null && activity.currentGroup().complete ? "\u3000暂无本地消息" : "\u3000消息加载中";
                    }
                    subtitleView.setText(builder.append(suffix).toString());
                    if (imageIndex == null) {
                        cacheView.setVisibility(View.GONE);
                    } else {
                        // These statistics are for this chat only, looked up by chatId in the
                        // current index.
                        MediaStats mediaStats = imageIndex.statsFor(chatId);
                        cacheView.setVisibility(View.VISIBLE);
                        // Sticker counts are shown as emoji, and photo counts as pictures.
                        // For example, counts 2, 1, 0 and 4 show 3 emoji and 4 pictures.
                        // The no-cache text appears only when all four counts are zero.
                        int emojiCount = mediaStats.ownStickerCount + mediaStats.sharedStickerCount;
                        if (mediaStats.ownPhotoCount + mediaStats.sharedPhotoCount + emojiCount > 0) {
                            // Sizes are added the same way as the counts: own plus shared
                            // stickers, and own plus shared photos.
                            cacheView.setText("缓存：表情" + (mediaStats.ownStickerCount + mediaStats.sharedStickerCount) + "个（"
                                    + AppState.formatSize(mediaStats.ownStickerSize + mediaStats.sharedStickerSize) + "）/图片" + (mediaStats.ownPhotoCount + mediaStats.sharedPhotoCount) + "张（"
                                    + AppState.formatSize(mediaStats.ownPhotoSize + mediaStats.sharedPhotoSize) + "）");
                        } else {
                            // The text means that there is no local image cache.
                            cacheView.setText("无本地图片缓存");
                        }
                    }
                }
                return linearLayout;
            }
            default: {
                MediaCleanupDialog mediaCleanupDialog = (MediaCleanupDialog)source;
                Activity activity = mediaCleanupDialog.activity;
                SquareFrameLayout cell;
                ImageView thumbView;
                View dimView;
                TextView variantView;
                TextView sizeView;
                CompoundButton checkBox;
                // A recycled cell must hold its children at indexes 0 to 4 as the thumbnail, dim
                // overlay, variant badge, size badge and checkbox, matching the addView order
                // below.
                if (view instanceof SquareFrameLayout) {
                    cell = (SquareFrameLayout)view;
                    thumbView = (ImageView)cell.getChildAt(0);
                    dimView = cell.getChildAt(1);
                    variantView = (TextView)cell.getChildAt(2);
                    sizeView = (TextView)cell.getChildAt(3);
                    checkBox = (CheckBox)cell.getChildAt(4);
                } else {
                    cell = new SquareFrameLayout(activity);
                    // A faint grey background fills the square while no bitmap is set.
                    cell.setBackgroundColor(0x22888888);
                    thumbView = new ImageView(activity);
                    thumbView.setScaleType(ImageView.ScaleType.CENTER_CROP);
                    cell.addView(thumbView, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
                    dimView = new View(activity);
                    // This semi-transparent black layer covers the whole cell and is shown only
                    // for unselected items.
                    dimView.setBackgroundColor(0x88000000);
                    cell.addView(dimView, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
                    variantView = this.makeBadgeView();
                    ViewGroup.MarginLayoutParams topParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.TOP | Gravity.START);
                    topParams.setMargins(mediaCleanupDialog.dp(3), mediaCleanupDialog.dp(3), 0, 0);
                    cell.addView(variantView, topParams);
                    sizeView = this.makeBadgeView();
                    ViewGroup.MarginLayoutParams bottomParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM | Gravity.START);
                    bottomParams.setMargins(mediaCleanupDialog.dp(3), 0, 0, mediaCleanupDialog.dp(3));
                    cell.addView(sizeView, bottomParams);
                    CheckBox box = new CheckBox(activity);
                    // The checkbox neither takes focus nor handles clicks, so taps are left to the
                    // grid's item handling. Its checked state is set only from selected[n] below.
                    box.setFocusable(false);
                    box.setClickable(false);
                    box.setScaleX(0.85f);
                    box.setScaleY(0.85f);
                    cell.addView(box, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM | Gravity.END));
                    checkBox = box;
                }
                PreviewItem previewItem = (PreviewItem)mediaCleanupDialog.items.get(n);
                String path = previewItem.path;
                Bitmap bitmap = (Bitmap)mediaCleanupDialog.bitmapCache.get(path);
                if (bitmap == null) {
                    // The image is cleared first so a reused cell does not keep showing the
                    // previous item's bitmap while this one loads.
                    thumbView.setImageDrawable(null);
                    File file = previewItem.file;
                    // A load starts only for an existing regular file whose path is not in
                    // failedKeys, so a preview that failed is not retried on every rebind.
                    if (file != null && file.isFile() && !mediaCleanupDialog.failedKeys.contains(path)) {
                        mediaCleanupDialog.loadPreview(file, path);
                    }
                } else {
                    thumbView.setImageBitmap(bitmap);
                }
                // The selected array is indexed by position and must be at least as long as items.
                boolean selected = mediaCleanupDialog.selected[n];
                // Unselected cells are dimmed and selected ones show at full brightness, together
                // with the checked box.
                dimView.setVisibility(!selected ? View.VISIBLE : View.GONE);
                variantView.setText(previewItem.variant);
                sizeView.setText(AppState.formatSize(previewItem.size));
                checkBox.setChecked(selected);
                return cell;
            }
        }
    }
}
