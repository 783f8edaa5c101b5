package com.jalrolix.gw.hashmap;

import java.util.AbstractMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

/**
 * BlockingMap with one ObjectLatch per key. put and offer set the key's value and release whoever
 * waits in take; a key keeps its first value until it is removed.
 */
public class BlockingHashMap<K, V> extends AbstractMap<K, V> implements BlockingMap<K, V> {

	private final ConcurrentHashMap<K, ObjectLatch<V>> latches = new ConcurrentHashMap<K, ObjectLatch<V>>();

	private ObjectLatch<V> latch(Object key) {
		@SuppressWarnings("unchecked")
		K k = (K) key;
		return latches.computeIfAbsent(k, x -> new ObjectLatch<V>());
	}

	private static <V> V valueOf(ObjectLatch<V> latch) {
		try {
			return latch == null ? null : latch.getImmediately();
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
			return null;
		}
	}

	@Override
	public boolean isKeyAvailable(K key) {
		ObjectLatch<V> latch = latches.get(key);
		return latch != null && latch.isAvailable();
	}

	@Override
	public V get(Object key) {
		return valueOf(latches.get(key));
	}

	/**
	 * Returns null when the value was stored, or the key's earlier value, which is kept.
	 */
	@Override
	public V put(K key, V value) {
		return latch(key).set(value);
	}

	@Override
	public V remove(Object key) {
		return valueOf(latches.remove(key));
	}

	@Override
	public V offer(K key, V value) {
		return put(key, value);
	}

	@Override
	public V offer(K key, V value, long timeout, TimeUnit unit) {
		return put(key, value);
	}

	@Override
	public V take(Object key) throws InterruptedException {
		return latch(key).get();
	}

	/**
	 * Gives null when no value comes within the timeout.
	 */
	@Override
	public V take(Object key, long timeout, TimeUnit unit) throws InterruptedException {
		return latch(key).get(timeout, unit);
	}

	@Override
	public Set<Map.Entry<K, V>> entrySet() {
		Set<Map.Entry<K, V>> entries = new HashSet<Map.Entry<K, V>>();
		for (Map.Entry<K, ObjectLatch<V>> e : latches.entrySet()) {
			if (e.getValue().isAvailable()) {
				entries.add(new SimpleImmutableEntry<K, V>(e.getKey(), valueOf(e.getValue())));
			}
		}
		return entries;
	}
}
