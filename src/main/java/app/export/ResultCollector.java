package app.export;

import java.util.HashMap;
import java.util.HashSet;

/**
 * ResultCallback that records one message's extracted items into a shared map, keyed by item text,
 * with each value an IdFilter. A type 1 item adds msgId to photoChatIds and any other type adds it
 * to stickerChatIds, with each set created lazily at capacity 4. The filter keeps the newest timestamp
 * seen and the first non-empty label. map is cast to a raw HashMap on every call.
 */
public final class ResultCollector implements ResultCallback {
    public final Object map;
    public final long msgId;
    public final long timestamp;

    public ResultCollector(Object map, long msgId, long timestamp) {
        this.map = map;
        this.msgId = msgId;
        this.timestamp = timestamp;
    }

    @Override
    public void onResult(ExtractedItem item) {
        HashMap cache = (HashMap) map;
        IdFilter filter = (IdFilter) cache.computeIfAbsent(item.text, new FunctionMapper(11));
        if (item.type == 1) {
            if (filter.photoChatIds == null) {
                filter.photoChatIds = new HashSet<>(4);
            }
            filter.photoChatIds.add(msgId);
        } else {
            if (filter.stickerChatIds == null) {
                filter.stickerChatIds = new HashSet<>(4);
            }
            filter.stickerChatIds.add(msgId);
        }

        if (timestamp > filter.latestTime) {
            filter.latestTime = timestamp;
        }
        if (filter.label.isEmpty() && !item.label.isEmpty()) {
            filter.label = item.label;
        }
    }
}
