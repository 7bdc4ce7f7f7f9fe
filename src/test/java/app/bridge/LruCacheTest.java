package app.bridge;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class LruCacheTest {
    @Test
    public void evictsTheLeastRecentlyUsedEntry() {
        LruCache cache = new LruCache(2);
        cache.put("a", 1);
        cache.put("b", 2);
        assertEquals(1, cache.get("a"));
        cache.put("c", 3);
        assertFalse(cache.containsKey("b"));
        cache.touch("a", 4);
        cache.put("d", 5);
        assertTrue(cache.containsKey("a"));
        assertFalse(cache.containsKey("c"));
    }
}
