package app.export;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;

/**
 * One account's index of QQ's picture cache against the chat references found in its snapshot.
 * chatEntries maps picture ids to the chats that reference them; entriesById maps relative paths
 * to the cached files. The worker rebuilds and edits it while the UI reads it, so every member
 * that touches the maps locks this object, as the readers do.
 */
public final class ImageIndex {
    /**
     * The snapshot folder the references were read from.
     */
    public final File dir;
    /**
     * Absolute chatpic root, or null when no cache directory was found.
     */
    public volatile String rootPath;
    public final HashMap<String, FileRecord> entriesById = new HashMap<>();
    public final HashMap<String, IdFilter> chatEntries;
    private final HashMap<String, ArrayList<FileRecord>> filesByName = new HashMap<>();
    // statsFor results per chat, dropped whenever the file set changes.
    private final HashMap<Long, MediaStats> statsByChat = new HashMap<>();

    public ImageIndex(File dir, HashMap<String, IdFilter> chatEntries) {
        this.dir = dir;
        this.chatEntries = chatEntries;
    }

    public synchronized void setCacheFiles(String rootPath, List<FileRecord> files) {
        this.rootPath = rootPath;
        entriesById.clear();
        filesByName.clear();
        addEntries(files);
    }

    public synchronized void removeEntries(Collection<String> relPaths) {
        for (String path : relPaths) {
            FileRecord old = entriesById.remove(path);
            if (old != null) {
                unlink(old);
            }
        }
        statsByChat.clear();
    }

    // A record replaces any record with the same path.
    public synchronized void addEntries(Collection<FileRecord> records) {
        for (FileRecord record : records) {
            FileRecord old = entriesById.put(record.path, record);
            if (old != null) {
                unlink(old);
            }
            filesByName.computeIfAbsent(record.name, k -> new ArrayList<>()).add(record);
        }
        statsByChat.clear();
    }

    private void unlink(FileRecord record) {
        ArrayList<FileRecord> list = filesByName.get(record.name);
        if (list != null && list.remove(record) && list.isEmpty()) {
            filesByName.remove(record.name);
        }
    }

    /**
     * The cached files of one picture; the list is the index's own, so callers copy it while
     * holding the lock.
     */
    public synchronized List<FileRecord> filesOf(IdFilter entry) {
        ArrayList<FileRecord> files = filesByName.get(entry.key);
        return files == null ? Collections.<FileRecord>emptyList() : files;
    }

    /**
     * A new list ordered by mtime, oldest first; equal times are ordered by path.
     */
    public static ArrayList<FileRecord> sortedCopy(List files) {
        ArrayList<FileRecord> copy = new ArrayList<>(files);
        copy.sort(Comparator.comparingLong(new LongFieldExtractor(1)).thenComparing(f -> ((FileRecord) f).path));
        return copy;
    }

    public static FileRecord oldest(List sorted) {
        return sorted.isEmpty() ? null : (FileRecord) sorted.get(0);
    }

    public static FileRecord newest(List sorted) {
        return sorted.isEmpty() ? null : (FileRecord) sorted.get(sorted.size() - 1);
    }

    /**
     * 0 when the chat does not reference the picture; otherwise 1 sticker only this chat uses, 2
     * sticker also used elsewhere, 3 photo only this chat uses, 4 photo also used elsewhere.
     */
    public static int classify(IdFilter e, long chatId) {
        boolean photo = e.isPhotoIn(chatId);
        boolean sticker = !photo && e.stickerChatIds != null && e.stickerChatIds.contains(chatId);
        if (!photo && !sticker) {
            return 0;
        }
        boolean shared = !e.isOnlyUsedBy(chatId);
        return photo ? (shared ? 4 : 3) : (shared ? 2 : 1);
    }

    /**
     * Counts and bytes per classify kind (own sticker 1, shared sticker 2, own photo 3, shared photo
     * 4), summed over all files of each picture; originalPhoto and thumbOnlyPhoto count the photos
     * whose newest file is an original or preview, or only a thumbnail, with that file's size.
     */
    public synchronized MediaStats statsFor(long chatId) {
        MediaStats cached = statsByChat.get(chatId);
        if (cached != null) {
            return cached;
        }
        MediaStats stats = new MediaStats();
        for (IdFilter e : chatEntries.values()) {
            int kind = classify(e, chatId);
            if (kind == 0) {
                continue;
            }
            List<FileRecord> files = filesOf(e);
            if (files.isEmpty()) {
                continue;
            }
            long total = 0L;
            for (FileRecord file : files) {
                total += file.size;
            }
            switch (kind) {
                case 1: stats.ownStickerCount++; stats.ownStickerSize += total; break;
                case 2: stats.sharedStickerCount++; stats.sharedStickerSize += total; break;
                case 3: stats.ownPhotoCount++; stats.ownPhotoSize += total; break;
                default: stats.sharedPhotoCount++; stats.sharedPhotoSize += total; break;
            }
            if (e.isPhotoIn(chatId)) {
                FileRecord n = newest(sortedCopy(files));
                if (n.quality == 3 || n.quality == 4) {
                    stats.originalPhotoCount++;
                    stats.originalPhotoSize += n.size;
                } else {
                    stats.thumbOnlyPhotoCount++;
                    stats.thumbOnlyPhotoSize += n.size;
                }
            }
        }
        statsByChat.put(chatId, stats);
        return stats;
    }

    /**
     * Files no chat references: originals and previews in count/bytes, thumbnails in
     * thumbCount/thumbBytes.
     */
    public synchronized ImageStats snapshotSummary() {
        ImageStats stats = new ImageStats();
        for (FileRecord f : entriesById.values()) {
            if (chatEntries.containsKey(f.name)) {
                continue;
            }
            if (f.quality == 2) {
                stats.thumbCount++;
                stats.thumbBytes += f.size;
            } else {
                stats.count++;
                stats.bytes += f.size;
            }
        }
        return stats;
    }

    /**
     * One group per unreferenced file of a ticked class, oldest first. time carries the size and
     * thumbsSize the mtime.
     */
    public synchronized List<ChatImageGroup> buildOrphanTasks(boolean originals, boolean thumbs) {
        ArrayList<FileRecord> orphans = new ArrayList<>();
        for (FileRecord f : entriesById.values()) {
            if (!chatEntries.containsKey(f.name) && (f.quality == 2 ? thumbs : originals)) {
                orphans.add(f);
            }
        }
        ArrayList<ChatImageGroup> groups = new ArrayList<>();
        for (FileRecord f : sortedCopy(orphans)) {
            groups.add(new ChatImageGroup("orphan:" + f.path, false, false, true, Collections.singletonList(f), f.size, f, f, "", 0L, f.mtime));
        }
        return groups;
    }
}
