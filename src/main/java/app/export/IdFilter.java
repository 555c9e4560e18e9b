/*
 * Gathers, for one picture key, the group chats that ResultCollector found using it as a photo or
 * as a sticker, together with the newest timestamp and a label. isOnlyUsedBy then decides whether
 * one chat is its only user; a use in a private chat (privatePhoto, privateSticker) rules that out.
 */
package app.export;

import java.util.HashSet;

public final class IdFilter {
    public final String key;
    /**
     * Created lazily, so it stays null until an id is first added.
     */
    public HashSet<Long> photoChatIds;
    public long latestTime;
    public String label = "";
    public HashSet<Long> stickerChatIds;
    public boolean privatePhoto;
    public boolean privateSticker;

    public IdFilter(String key) {
        this.key = key;
    }

    public final boolean isPhotoIn(long id) {
        return photoChatIds != null && photoChatIds.contains(id);
    }

    // True only when the id is referenced and no other id appears in either set.
    public final boolean isOnlyUsedBy(long id) {
        if (privatePhoto || privateSticker) {
            return false;
        }

        boolean photo = isPhotoIn(id);
        boolean sticker = stickerChatIds != null && stickerChatIds.contains(id);
        if (!photo && !sticker) {
            return false;
        }
        if (photoChatIds != null) {
            for (Long value : photoChatIds) {
                // Long.longValue is unboxed before the comparison. Example: photoChatIds {5} with
                // stickerChatIds null allows 5, but {5, 7} rejects both ids.
                if (value != id) {
                    return false;
                }
            }
        }
        if (stickerChatIds != null) {
            for (Long value : stickerChatIds) {
                if (value != id) {
                    return false;
                }
            }
        }
        return true;
    }
}
