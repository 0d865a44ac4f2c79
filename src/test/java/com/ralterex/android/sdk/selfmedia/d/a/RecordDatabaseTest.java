/*
 * Checks RecordDatabase's find, update and delete by column name on DownloadRecord rows. A second
 * row is present so that each operation can be seen to touch only the matching one, and the
 * submit-target array must survive the round trip through storage.
 */
package com.ralterex.android.sdk.selfmedia.d.a;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;


import com.ralterex.android.sdk.selfmedia.b.DownloadRecord;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class RecordDatabaseTest {

    @Test
    public void recordIsFoundUpdatedAndDeleted() {
        RecordDatabase db = RecordDatabase.getInstance(RuntimeEnvironment.getApplication());
        // The neighbour row has a null submit target and download id 41, and the asserts below
        // check that it stays unchanged.
        db.insert(new DownloadRecord(0, 41, "com.example.other", "/d/o.apk", "k", "u", "r", "a",
                "s", "i", "b", null, "p"));
        long id = db.insert(new DownloadRecord(0, 42, "com.example.app", "/d/a.apk", "k", "u",
                "r", "a", "s", "i", "b", new String[]{"http://t/1", "http://t/2"}, "p"));

        DownloadRecord found = db.findBy("downloadid", "42");
        assertEquals(id, found.getId());
        assertEquals("com.example.app", found.getPackageName());
        assertArrayEquals(new String[]{"http://t/1", "http://t/2"}, found.getSubmitTarget());

        found.setSavePath("/real/a.apk");
        // update matches the row by the id that findBy returned, so only this row's save path
        // changes.
        db.update(found);
        assertEquals("/real/a.apk", db.findBy("packagename", "com.example.app").getSavePath());
        assertEquals("/d/o.apk", db.findBy("downloadid", "41").getSavePath());

        db.deleteBy("id", String.valueOf(id));
        assertNull(db.findBy("packagename", "com.example.app"));
        // A value with quotes and an OR clause must find no row rather than match every row.
        assertNull(db.findBy("packagename", "x' OR '1'='1"));
        assertEquals("com.example.other", db.findBy("downloadid", "41").getPackageName());
    }
}
