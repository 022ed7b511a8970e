/*
 * A cache contract keyed by strings: put an entry with a TTL in seconds, get it, or remove it.
 */
package com.synorix.api.helper;

public interface TokenCacher {
    void put(String key, Object value, int ttlSeconds);

    Object get(String key);

    void remove(String key);
}
