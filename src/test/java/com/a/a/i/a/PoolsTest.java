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
public class PoolsTest {

    static class Item implements a_2.c {
        final b_2 state = b_2.a();

        @Override
        public b_2 c_() {
            return state;
        }
    }

    private static final a_2.a_3<Item> NEW_ITEM = new a_2.a_3<Item>() {
        @Override
        public Item b() {
            return new Item();
        }
    };

    private static void assertReleased(Item item) {
        try {
            item.c_().b();
            fail("not marked released");
        } catch (IllegalStateException e) {
            assertEquals("Already released", e.getMessage());
        }
    }

    // Job 22: a pool creates on a miss, marks a released object, and hands it back unmarked; a full pool refuses more.
    @Test
    public void poolsCreateOnMissAndMarkReleases() {
        for (Pools.Pool<Item> pool : Arrays.asList(a_2.a(1, NEW_ITEM), a_2.b(1, NEW_ITEM))) {
            Item first = pool.acquire();
            Item second = pool.acquire();
            assertNotSame(first, second);
            first.c_().b();

            assertTrue(pool.release(first));
            assertReleased(first);
            assertFalse(pool.release(second));
            assertReleased(second);

            assertSame(first, pool.acquire());
            first.c_().b();
            assertNotSame(first, pool.acquire());
        }
    }

    // Job 22: a released list comes back empty, and one list cannot be pooled twice.
    @Test
    public void listPoolClearsOnRelease() {
        Pools.Pool<List<String>> pool = a_2.a();
        List<String> list = pool.acquire();
        assertTrue(list.isEmpty());
        list.add("x");
        assertTrue(pool.release(list));
        assertTrue(list.isEmpty());
        try {
            pool.release(list);
            fail("pooled twice");
        } catch (IllegalStateException expected) {
        }
        assertSame(list, pool.acquire());
        assertNotSame(list, pool.acquire());
    }
}
