/*
 * Checks that PushItem's save output parses back to the same user and count, and that parsing an
 * empty string gives no user and a count of 0.
 */
package ru.zaltevio.mydss.push;

import org.junit.Test;

import static org.junit.Assert.assertEquals;

/** A user's pending-push count as SharedSystem saves and loads it. */
public class PushItemTest {
    @Test
    public void savedItemParsesBack() {
        PushItem item = new PushItem("user1");
        item.setCount(3);
        PushItem loaded = new PushItem();
        loaded.parse(item.save());
        assertEquals("user1", loaded.getUserId());
        assertEquals(3, loaded.getCount());
    }

    @Test
    public void missingEntryParsesToNothingPending() {
        PushItem loaded = new PushItem();
        loaded.parse("");
        assertEquals("", loaded.getUserId());
        assertEquals(0, loaded.getCount());
    }
}
