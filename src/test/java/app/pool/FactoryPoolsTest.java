/*
 * Exercises FactoryPools. Acquire hands out a stored object, or a new one from the factory when
 * the pool is empty. Release marks the object released through its StateVerifier and stores it if
 * there is room, and a later acquire clears that mark. The list pool also empties each list as it
 * is returned.
 */
package app.pool;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import androidx.core.util.Pools;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class FactoryPoolsTest {
    /**
     * A minimal poolable whose verifier lets the test see whether it is currently marked released.
     */
    static final class Item implements FactoryPools.Poolable {
        final StateVerifier verifier = StateVerifier.newVerifier();

        @Override
        public StateVerifier getStateVerifier() {
            return verifier;
        }
    }

    @Test
    public void poolsHandOutNewOrReusedObjectsAndTrackRelease() {
        // Capacity one, so a second release overflows.
        Pools.Pool<Item> simple = FactoryPools.simplePool(1, Item::new);
        Item a = simple.acquire();
        a.verifier.throwIfReleased();
        assertTrue(simple.release(a));
        assertThrows(IllegalStateException.class, a.verifier::throwIfReleased);
        Item b = new Item();
        assertFalse(simple.release(b)); // the pool is full, yet b is marked released
        assertThrows(IllegalStateException.class, b.verifier::throwIfReleased);
        // The single stored item comes back, and acquiring it clears its released mark.
        assertSame(a, simple.acquire());
        a.verifier.throwIfReleased();
        assertNotSame(a, simple.acquire()); // empty again: a new one

        Pools.Pool<Item> synced = FactoryPools.synchronizedPool(2, Item::new);
        Item c = synced.acquire();
        synced.release(c);
        // The released item is reused rather than a new one made.
        assertSame(c, synced.acquire());
        c.verifier.throwIfReleased();

        Pools.Pool<List<String>> lists = FactoryPools.listPool(2);
        List<String> list = lists.acquire();
        list.add("x");
        assertTrue(lists.release(list));
        // Release empties the list before storing it, so the next taker gets it clean.
        assertTrue(list.isEmpty());
        assertSame(list, lists.acquire());
    }
}
