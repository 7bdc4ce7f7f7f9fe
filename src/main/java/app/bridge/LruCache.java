/*
 * Keeps at most capacity entries in a LinkedHashMap built without access ordering, so entries stay
 * in insertion order. get and touch refresh an entry by removing it and reinserting it at the end,
 * and removeEldestEntry drops the head once a put pushes the size past capacity. With capacity 2:
 * put a, put b, then get a gives the order b, a; put c then makes the size 3, so b is evicted.
 */
package app.bridge;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Simple least-recently-used cache.
 */
public final class LruCache
        extends LinkedHashMap
        implements RecencyTouchable {
    private static final long serialVersionUID = 1L;

    public final int capacity;

    public LruCache(int capacity) {
        this.capacity = capacity;
    }

    @Override
    public Object clone() {
        return super.clone();
    }

    @Override
    public synchronized Object get(Object object) {
        // For a key that is absent or mapped to null, remove returns null and the key is not
        // reinserted, so get removes a null-valued entry.
        Object value = this.remove(object);
        if (value != null) {
            this.put(object, value);
        }
        return value;
    }

    @Override
    public synchronized boolean removeEldestEntry(Map.Entry eldest) {
        return size() > capacity;
    }

    @Override
    public synchronized void touch(Object key, Object value) {
        this.remove(key);
        this.put(key, value);
    }

}
