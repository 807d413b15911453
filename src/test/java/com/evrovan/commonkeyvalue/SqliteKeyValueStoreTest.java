/*
 * Checks that the SQLite key-value store returns null for an unknown key and that a second put on
 * the same key replaces the first value.
 */
package com.evrovan.commonkeyvalue;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SqliteKeyValueStoreTest {
    @Test
    public void putOverwritesAndGetReadsBack() {
        SqliteKeyValueStore store = new SqliteKeyValueStore(RuntimeEnvironment.getApplication());
        assertNull(store.get("k"));
        store.put("k", "1");
        // The read below must see "2" and not "1", so a put on an existing key overwrites its row
        // instead of adding a second one.
        store.put("k", "2");
        assertEquals("2", store.get("k"));
    }
}
