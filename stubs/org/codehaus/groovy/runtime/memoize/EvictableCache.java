// Stand-in for Groovy's EvictableCache: a map-backed cache that runs actions against itself.
package org.codehaus.groovy.runtime.memoize;

import java.util.Map;

public interface EvictableCache<K, V> extends MemoizeCache<K, V>, Map<K, V> {
    interface Action<K, V, R> {
        R doWith(EvictableCache<K, V> cache);
    }
}
