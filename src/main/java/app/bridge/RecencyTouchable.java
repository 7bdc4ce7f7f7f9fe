/*
 * Its single method, touch, stores a key and value as the most recently used entry, as LruCache
 * implements it.
 */
package app.bridge;

public interface RecencyTouchable {
    void touch(Object key, Object object);
}
