/*
 * Checks BlockingHashMap's handoff by key. take must wait for a value under its own key. A timed
 * take gives null on timeout, and a key keeps its first value until remove clears it.
 */
package com.jalrolix.gw.hashmap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.concurrent.TimeUnit;

import org.junit.Test;

public class BlockingHashMapTest {

    @Test
    public void takeWaitsForTheKeysOffer() throws Exception {
        final BlockingMap<String, String> map = new BlockingHashMap<String, String>();
        // Offers after 100 ms, and to another key first, so the take has to block and must ignore
        // values under other keys.
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    Thread.sleep(100);
                    map.offer("other", "x");
                    map.offer("key", "reply");
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
            }
        }).start();
        assertEquals("reply", map.take("key", 5, TimeUnit.SECONDS));
    }

    @Test
    public void timedTakeGivesNullAndRemoveClearsTheKey() throws Exception {
        BlockingMap<String, String> map = new BlockingHashMap<String, String>();
        // The timed take creates a latch for the key through computeIfAbsent, yet the key must
        // still report as unavailable because no value was set.
        assertNull(map.take("key", 50, TimeUnit.MILLISECONDS));
        assertFalse(map.isKeyAvailable("key"));

        // The first put returns null. The second returns the kept first value and does not replace
        // it, so take returns "first" at once.
        assertNull(map.put("key", "first"));
        assertEquals("first", map.put("key", "second"));
        assertTrue(map.isKeyAvailable("key"));
        assertEquals("first", map.take("key"));

        // remove returns the value and drops the latch, so a later take waits again and times out.
        assertEquals("first", map.remove("key"));
        assertFalse(map.isKeyAvailable("key"));
        assertNull(map.take("key", 50, TimeUnit.MILLISECONDS));
    }
}
