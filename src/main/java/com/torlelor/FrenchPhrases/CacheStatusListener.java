/*
 * Told of every status write, on the writer's thread.
 */
package com.torlelor.FrenchPhrases;

public interface CacheStatusListener {
    void onStatusChanged(String uri, CacheItem.Status status);
}
