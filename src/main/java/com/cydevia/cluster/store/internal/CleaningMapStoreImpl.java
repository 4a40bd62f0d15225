/*
 * Tracks revision keys in a cluster map store, together with a separate single-value store that
 * holds the last complete revision, and accepts a new key only when it is above that mark. Each
 * key is stored as "revision" or "revision_value" with a null value, so the value lives in the
 * key. getLastCompleteKey reads the mark, seeding it from the smallest stored revision when it is
 * absent. cleanUp runs at most once per ten minutes per instance and is triggered by every tryPut:
 * it drops every entry not at the highest revision and moves the mark to that revision, while the
 * map store also ages out entries on its own schedule.
 */
package com.cydevia.cluster.store.internal;

import com.cydevia.cluster.store.CleaningMapStore;
import com.cydevia.cluster.store.ClusterMapStore;
import com.cydevia.cluster.store.ClusterStore;
import com.cydevia.cluster.store.ClusterStoreFactory;
import com.cydevia.subterra.base.location.ILocation;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class CleaningMapStoreImpl<V extends Serializable> implements CleaningMapStore {
    
    @NotNull
    private ClusterStoreFactory factory;
    
    @NotNull
    private final ILocation mapPath;
    
    @NotNull
    private ILocation lastEntryPath;
    
    @NotNull
    private Date lastAccess = new Date();
    
    private ClusterStore<String> lastRevision;
    private ClusterMapStore<String> eventStore;
    /**
     * Ten minutes in milliseconds, 600000; the first cleanup can run only ten minutes after
     * construction, because lastAccess starts at creation time.
     */
    private static final long CLEANUP_TIMEOUT = 10 * 60 * 1000;
    
    
    public CleaningMapStoreImpl(@NotNull ClusterStoreFactory factory,
            @NotNull ILocation mapPath, @NotNull ILocation lastEntryPath) {
        this.factory = factory;
        this.mapPath = mapPath;
        this.lastEntryPath = lastEntryPath;
        
        init();
    }
    
    private void init() {
        eventStore = factory.createMapStore(mapPath);
        
        // every 5 hours, drop entries older than 9 hours
        eventStore.setAutoCleanupEntries(5, 9, TimeUnit.HOURS);
        
        lastRevision = factory.createStore(lastEntryPath);
    }
    
    @Override
    public void cleanUp() {
        Date now = new Date();
        // The timestamp is moved forward before the work starts, so a failing cleanup is not
        // retried until the next window.
        if ((now.getTime() - lastAccess.getTime()) > CLEANUP_TIMEOUT) {
            lastAccess = now;
            Set<String> revisionSet = eventStore.keySet();
            // A cleanup needs at least two keys; size above one already implies the null and empty
            // checks passed.
            if (revisionSet != null && !revisionSet.isEmpty() && revisionSet.size() > 1) {
                List<Long> revisions = convert(revisionSet);
                Collections.sort(revisions);
                long first = revisions.get(0);
                long last = revisions.get(revisions.size() - 1);
                // The mark first drops to just below the oldest revision and is then overwritten
                // with the newest. Example: keys 5, 7_a and 9 give a mark of 4, then 5 and 7_a are
                // removed, then the mark becomes 9.
                lastRevision.put(String.valueOf(first - 1));
                for (String key : eventStore.keySet()) {
                    Long revision = convertKey (key);
                    // The boxed revision is unboxed for this comparison, so it compares numbers;
                    // keys that share the highest revision, such as 9_a and 9_b, are all kept.
                    if (revision != last) {
                        eventStore.remove(key);
                    }
                }
                lastRevision.put(String.valueOf(last));
            }
        }
    }
    
    @NotNull
    private Long getLastCompleteKey() {
        // Running cleanUp first lets the mark advance before it is read.
        cleanUp();
        String lastString = lastRevision.get();
        long lastLong = 0;
        if (lastString != null) {
            return Long.parseLong(lastString);
        } else {
            Set<String> revisionSet = eventStore.keySet();
            if (revisionSet != null && !revisionSet.isEmpty()) {
                List<Long> revisions = convert(revisionSet);
                Collections.sort(revisions);
                // The smallest revision seeds the mark, so it and anything below it are refused
                // afterwards. Example: keys 3 and 8 give a mark of 3, so tryPut(3) fails and
                // tryPut(4) can succeed.
                lastLong = revisions.get(0);
                lastRevision.put(String.valueOf(lastLong));
                return lastLong;
            } else {
                // With no mark and no entries the result is 0 and nothing is stored, so only keys
                // of at least 1 can be put.
                return 0L;
            }
        }
    }
    
    @Override
    public boolean tryPut(@NotNull Long key, @Nullable String value) {
        // Keys at or below the mark count as already complete and are refused.
        if (key <= getLastCompleteKey()) {
            return false;
        }
        if (value != null) {
            // Example: key 12 with value "x" stores the key "12_x"; the result is false if exactly
            // that key already exists.
            return eventStore.tryPut(String.valueOf(key) + "_" + value, null);
        } else {
            return eventStore.tryPut(String.valueOf(key), null);
        }
    }
    
    @NotNull
    private Long convertKey (@NotNull String input) {
        // Only the part before the first underscore is parsed; a key without a numeric prefix
        // makes parseLong throw NumberFormatException.
        if (input.contains("_")) {
            String revision = input.substring(0, input.indexOf("_"));
            return Long.parseLong(revision);
        }
        return Long.parseLong(input);
    }
    
    @NotNull
    private List<Long> convert (@Nullable Set<String> input) {
        // Each key is parsed the same way as in convertKey; a null set yields an empty list.
        List<Long> output = new ArrayList<Long>();
        if (input != null) {
            for (String item : input) {
                if (item.contains("_")) {
                    String revision = item.substring(0, item.indexOf("_"));
                    output.add (Long.parseLong(revision));
                } else {
                    output.add (Long.parseLong(item));
                }
            }
            return output;
        }
        return output;
    }
}
