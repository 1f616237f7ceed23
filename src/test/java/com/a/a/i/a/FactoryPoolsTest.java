/*
 * Checks the pools that FactoryPools builds, through the Pools.Pool interface. acquire falls back
 * to a Factory when the pool is empty, release marks objects through their StateVerifier, and the
 * list pool empties the lists it takes back. Item is the smallest Poolable and exposes its own
 * StateVerifier. assertReleased passes only when throwIfRecycled throws with the message Already
 * released.
 */
package com.a.a.i.a;

import android.support.v4.util.Pools;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

@RunWith(RobolectricTestRunner.class)
public class FactoryPoolsTest {

    static class Item implements FactoryPools.Poolable {
        final StateVerifier state = StateVerifier.newInstance();

        @Override
        public StateVerifier getVerifier() {
            return state;
        }
    }

    private static final FactoryPools.Factory<Item> NEW_ITEM = new FactoryPools.Factory<Item>() {
        @Override
        public Item create() {
            return new Item();
        }
    };

    private static void assertReleased(Item item) {
        try {
            item.getVerifier().throwIfRecycled();
            fail("not marked released");
        } catch (IllegalStateException e) {
            assertEquals("Already released", e.getMessage());
        }
    }

    // A pool creates on a miss, marks a released object, and hands it back unmarked; a full pool refuses more.
    @Test
    public void poolsCreateOnMissAndMarkReleases() {
        // Both variants get capacity 1 and run the same steps, so the simple pool and the
        // thread-safe pool must behave alike.
        for (Pools.Pool<Item> pool : Arrays.asList(FactoryPools.simple(1, NEW_ITEM), FactoryPools.threadSafe(1, NEW_ITEM))) {
            Item first = pool.acquire();
            // The pool starts empty, so both acquires go to NEW_ITEM and return distinct objects.
            Item second = pool.acquire();
            assertNotSame(first, second);
            first.getVerifier().throwIfRecycled();

            assertTrue(pool.release(first));
            assertReleased(first);
            // first already fills the single slot, so this release is refused, yet second is still
            // marked released.
            assertFalse(pool.release(second));
            assertReleased(second);

            assertSame(first, pool.acquire());
            first.getVerifier().throwIfRecycled();
            // Handing back first left the pool empty again, so this acquire creates a new Item.
            assertNotSame(first, pool.acquire());
        }
    }

    // A released list comes back empty, and one list cannot be pooled twice.
    @Test
    public void listPoolClearsOnRelease() {
        Pools.Pool<List<String>> pool = FactoryPools.threadSafeList();
        List<String> list = pool.acquire();
        assertTrue(list.isEmpty());
        list.add("x");
        assertTrue(pool.release(list));
        assertTrue(list.isEmpty());
        try {
            // The list is already held by the pool, so a second release must throw rather than
            // store it twice.
            pool.release(list);
            fail("pooled twice");
        } catch (IllegalStateException expected) {
        }
        assertSame(list, pool.acquire());
        // The single pooled list has just been handed out, so this acquire builds a new one.
        assertNotSame(list, pool.acquire());
    }
}
