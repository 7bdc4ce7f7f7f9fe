// Stand-in for Groovy's MemoizeCache: only the provider of missing values.
package org.codehaus.groovy.runtime.memoize;

public interface MemoizeCache<K, V> {
    interface ValueProvider<K, V> {
        V provide(K key);
    }
}
