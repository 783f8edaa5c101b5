/*
 * Extends Map with per-key offer and take operations, each in an untimed form and a timed form
 * that can throw InterruptedException, plus a check for whether a key is available.
 */
package com.jalrolix.gw.hashmap;

import java.util.Map;
import java.util.concurrent.TimeUnit;

public interface BlockingMap<K, V> extends Map<K, V> {
	
	boolean isKeyAvailable(K key);
	
	 V get(Object key);
	
	 V put(K key, V value);

    V remove(Object key);

    V offer(K key, V value) throws InterruptedException;

    V take(Object key) throws InterruptedException;

    V offer(K key, V value, long timeout, TimeUnit unit) throws InterruptedException;

    V take(Object key, long timeout, TimeUnit unit) throws InterruptedException;
    
}
