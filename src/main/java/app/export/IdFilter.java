/*
 * Gathers, for one string key, the message ids that ResultCollector sorted into two id sets,
 * together with the newest timestamp and a label. isAllowed then decides whether a single id may
 * pass, based on those sets and on the disabled and paused switches.
 */
package app.export;

import java.util.HashSet;

public final class IdFilter {
    public final String key;
    /**
     * Created lazily, so it stays null until an id is first added.
     */
    public HashSet<Long> includeIds;
    public long latestTime;
    public String label = "";
    public HashSet<Long> excludeIds;
    public boolean disabled;
    public boolean paused;

    public IdFilter(String value) {
        this.key = value;
    }

    public final boolean matchesInclude(long id) {
        return includeIds != null && includeIds.contains(id);
    }

    // True only when the id is referenced and no other id appears in either set.
    public final boolean isAllowed(long id) {
        if (disabled || paused) {
            return false;
        }

        boolean included = matchesInclude(id);
        boolean excluded = excludeIds != null && excludeIds.contains(id);
        if (!included && !excluded) {
            return false;
        }
        if (includeIds != null) {
            for (Long value : includeIds) {
                // Long.longValue is unboxed before the comparison. Example: includeIds {5} with
                // excludeIds null allows 5, but {5, 7} rejects both ids.
                if (value != id) {
                    return false;
                }
            }
        }
        if (excludeIds != null) {
            for (Long value : excludeIds) {
                if (value != id) {
                    return false;
                }
            }
        }
        return true;
    }
}
