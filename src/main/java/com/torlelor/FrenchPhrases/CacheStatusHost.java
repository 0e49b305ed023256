/*
 * Lets a client attach the receiver of item status changes.
 */
package com.torlelor.FrenchPhrases;

public interface CacheStatusHost {
    void setStatusListener(CacheStatusListener listener);
}
