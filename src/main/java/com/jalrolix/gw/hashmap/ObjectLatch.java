/*
 * Holds a single value that can be set once and awaited by any number of readers. The first set
 * stores the value and opens the latch, which releases every waiting get. Later sets leave the
 * stored value in place and return it instead.
 */
package com.jalrolix.gw.hashmap;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

class ObjectLatch<R> {
	private volatile R object = null;

	private final CountDownLatch latch = new CountDownLatch(1);

	private final ReadWriteLock setLock = new ReentrantReadWriteLock();

	public boolean isAvailable() {
		setLock.readLock().lock();
		try {
			return latch.getCount() == 0;
		} finally {
			setLock.readLock().unlock();
		}
	}

	public R set(R object) {
		setLock.writeLock().lock();
		try {
			// Calling isAvailable here takes the read lock while the write lock is held.
			// ReentrantReadWriteLock allows this, so the check and the store happen as one step.
			if (!isAvailable()) {
				this.object = object;
				latch.countDown();
				return null;
			} else {
				return this.object;
			}
		} finally {
			setLock.writeLock().unlock();
		}
	}

	public R getImmediately() throws InterruptedException {
		// A negative timeout makes await return at once with the latch's current state, so this
		// never blocks.
		boolean available = latch.await(Integer.MIN_VALUE, TimeUnit.NANOSECONDS);
		return available ? object : null;
	}

	public R get() throws InterruptedException {
		latch.await(Integer.MAX_VALUE, TimeUnit.DAYS);
		return object;
	}

	public R get(long time, TimeUnit unit) throws InterruptedException {
		// If the timeout runs out before set, this returns the initial null.
		latch.await(time, unit);
		return object;
	}
}
