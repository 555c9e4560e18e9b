/*
 * Describes one preview entry, built from either a chat image group or a trash item, with its
 * path, file, size and a variant label. The label depends on quality: 4 gives 原图, 3 gives 预览,
 * anything else gives 缩略.
 */
package app.export;

import java.io.File;

public final class PreviewItem {
    public final ChatImageGroup group;
    public final TrashItem cacheEntry;
    public final String path;
    public final File file;
    public final long size;
    public final String variant;
    public final boolean sticker;

    public PreviewItem(ChatImageGroup g, File f) {
        // The sticker flag is taken from g.isGroup.
        group = g; cacheEntry = null; boolean sticker = g.isGroup;
        path = g.firstMessage.path; file = f; size = g.time;
        String v = "缩略";
        // Secret groups get only the quality label, with no sticker label and no shared suffix.
        if (g.isSecret) v = g.lastMessage.quality == 4 ? "原图" : g.lastMessage.quality == 3 ? "预览" : "缩略";
        else {
            if (sticker) v = "表情";
            else if (g.lastMessage.quality == 4) v = "原图";
            else if (g.lastMessage.quality == 3) v = "预览";
            // The suffix is added after any sticker label, so a sticker becomes 表情·共用.
            if (g.isPrivate) v += "·共用";
        }
        this.sticker = sticker;
        variant = v;
    }

    public PreviewItem(TrashItem b) {
        // The path joins the batch id and the relative path, for example batch/sub/a.jpg.
        group = null; cacheEntry = b; path = b.batchId + "/" + b.relativePath;
        file = b.file; size = b.size; sticker = false;
        variant = b.record.quality == 4 ? "原图" : b.record.quality == 3 ? "预览" : "缩略";
    }
}
