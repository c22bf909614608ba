package com.dalvovel.net.trek.ads.cache;

/**
 * A simple key-value cache.
 */
public interface Cache<K, V> {
  /**
   * Gets the entry assigned to this key, or null if no entry is assigned.
   */
  public V get(K k);

  /**
   * Adds the given value to the cache.  The previous value (if any) is returned.
   */
  public V put(K k, V v);

  /**
   * Removes all entries from the cache.
   */
  public void clear();
}
