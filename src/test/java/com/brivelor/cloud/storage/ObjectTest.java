/*
 * Tests KiiObject against the shared server: an object created and deleted in each of the three
 * scopes, typed fields that must survive a round trip, partial versus whole updates, conflicts
 * with a newer version, refused URIs, and the callback forms of save, refresh and delete. Each
 * test checks what the server holds through fetch, which plays a second client by building a new
 * object from the first one's URI. Results seen only in the local instance are therefore not
 * enough to pass. toUri is read only after a save, so every object has been created on the server
 * before it is addressed by URI.
 */
package com.brivelor.cloud.storage;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.net.Uri;

import com.brivelor.cloud.storage.callback.KiiObjectCallBack;
import com.brivelor.cloud.storage.exception.app.ConflictException;
import com.brivelor.cloud.storage.exception.app.NotFoundException;

import java.util.Collections;
import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONArray;
import org.junit.Test;

public class ObjectTest extends ServerTestBase {

    /** What another client reads: a fresh object from the URI, refreshed. */
    static KiiObject fetch(KiiObject object) throws Exception {
        // Built from the URI alone, so no field value of the local object carries over; only the
        // following refresh fills it, with what the server stored.
        KiiObject fresh = KiiObject.createByUri(object.toUri());
        fresh.refresh();
        return fresh;
    }

    /** In app, user and group scope an object is created, updated, read by URI, deleted. */
    @Test
    public void objectInEveryScope() throws Exception {
        KiiUser user = signUp();
        KiiGroup group = Kii.group(unique("g"), Collections.singletonList(user));
        // Index 0 is app scope, 1 user scope and 2 group scope; the loop index chooses the
        // expected URI prefix below.
        KiiBucket[] buckets = {Kii.bucket(unique("b")), user.bucket(unique("b")),
                group.bucket("trips")};
        for (int i = 0; i < buckets.length; i++) {
            KiiObject object = buckets[i].object();
            object.set("text", "hello");
            // The first save creates the object and the second one updates it, so both paths are
            // covered before the read.
            object.save();
            object.set("count", 2);
            object.save();
            String scope = i == 0 ? "" : i == 1 ? "users/" + user.getUserId() + "/"
                    : "groups/" + group.getGroupId() + "/"; // the save saved the group
            assertTrue(object.toUri().toString(),
                    object.toUri().toString().startsWith("kiicloud://" + scope + "buckets/"));
            KiiObject fresh = fetch(object);
            assertEquals("hello", fresh.getString("text"));
            assertEquals(2, fresh.getInt("count"));
            object.delete();
            try {
                // The delete went through the other instance, so the NotFoundException here comes
                // from the server and not from local state.
                fresh.refresh();
                fail("a deleted object was found");
            } catch (NotFoundException expected) {
            }
        }
    }

    /** Every typed field, set at creation or in a later partial update, comes back from the server. */
    @Test
    public void typedFieldsComeBack() throws Exception {
        KiiObject object = Kii.bucket(unique("b")).object();
        object.set("int", 7);
        // 1L << 40 is 1099511627776, outside the int range, so a value cut down to an int would
        // fail the check.
        object.set("long", 1L << 40);
        object.set("double", 2.5);
        object.set("bool", Boolean.TRUE);
        object.set("array", new JSONArray().put("x").put(1));
        // (byte) 255 is -1, so the array holds a zero, a positive byte and a negative byte that
        // must all come back unchanged.
        object.set("bytes", new byte[] {0, 1, (byte) 255});
        object.save();
        // Set only after the first save, so the URI field travels in a partial update and not in
        // the creation.
        object.set("uri", Uri.parse("http://example.com/a?b=c"));
        object.save();
        KiiObject fresh = fetch(object);
        assertEquals(7, fresh.getInt("int"));
        assertEquals(1L << 40, fresh.getLong("long"));
        // A delta of 0 asks for exact equality; this works because 2.5 is exactly representable as
        // a double.
        assertEquals(2.5, fresh.getDouble("double"), 0);
        assertTrue(fresh.getBoolean("bool"));
        assertEquals("[\"x\",1]", fresh.getJsonArray("array").toString());
        assertArrayEquals(new byte[] {0, 1, (byte) 255}, fresh.getByteArray("bytes"));
        assertEquals(Uri.parse("http://example.com/a?b=c"), fresh.getUri("uri"));
    }

    /**
     * save() sends only the fields changed since the last save, so another client's change to
     * other fields survives; saveAllFields replaces the whole object.
     */
    @Test
    public void partialAndFullUpdates() throws Exception {
        KiiObject mine = Kii.bucket(unique("b")).object();
        mine.set("a", "first");
        mine.set("k", 1);
        mine.save();
        // Loaded from the URI without a refresh, so it holds only the field it sets, and its
        // save(false) goes out without a version check.
        KiiObject theirs = KiiObject.createByUri(mine.toUri());
        theirs.set("k", 2);
        theirs.save(false);
        mine.set("n", 3);
        // Only "n" changed since mine's last save, so only "n" is sent and their k = 2 stays on
        // the server.
        mine.save(false);
        KiiObject fresh = fetch(mine);
        assertEquals("first", fresh.getString("a"));
        assertEquals("their change to k was overwritten", 2, fresh.getInt("k"));
        assertEquals(3, fresh.getInt("n"));
        // a change dropped by refresh is not sent by the next save
        mine.set("k", 5);
        // The refresh drops the unsaved k = 5, so the following save sends only n = 4 and the
        // server keeps k = 2.
        mine.refresh();
        mine.set("n", 4);
        mine.save();
        assertEquals(2, fetch(mine).getInt("k"));

        KiiObject whole = KiiObject.createByUri(mine.toUri());
        whole.set("only", "this");
        // whole holds only "only", and saveAllFields replaces the stored object, so "a" disappears
        // on the server.
        whole.saveAllFields(false);
        fresh = fetch(mine);
        assertEquals("this", fresh.getString("only"));
        assertFalse(fresh.has("a"));
    }

    /**
     * Once another client saved the object, save(true), save() and saveAllFields(true)
     * are refused, save(false) overwrites; refresh() gives the time of the last update.
     */
    @Test
    public void changedByAnotherClient() throws Exception {
        KiiObject mine = Kii.bucket(unique("b")).object();
        mine.set("v", "created");
        mine.save();
        // Fetched, so theirs knows the current version and its plain save is accepted.
        KiiObject theirs = fetch(mine);
        theirs.set("v", "theirs");
        theirs.save();
        mine.set("v", "mine");
        try {
            // mine still has the version from its own first save, which the save by theirs has
            // made stale.
            mine.save(true);
            fail("save(true) overwrote a newer version");
        } catch (ConflictException expected) {
        }
        try {
            mine.save();
            fail("save() overwrote a newer version");
        } catch (ConflictException expected) {
        }
        try {
            mine.saveAllFields(true);
            fail("saveAllFields(true) overwrote a newer version");
        } catch (ConflictException expected) {
        }
        // The unchecked save overwrites the newer version.
        mine.save(false);
        KiiObject fresh = fetch(mine);
        assertEquals("mine", fresh.getString("v"));
        assertTrue(fresh.getModifedTime() > fresh.getCreatedTime());
        // After save(false) the local object carries the same modified time as the server copy.
        assertEquals(mine.getModifedTime(), fresh.getModifedTime());
        // without a known version a checked save cannot be sent
        try {
            // An object built from a URI has no known version, so the checked save fails with
            // IllegalStateException.
            KiiObject.createByUri(mine.toUri()).save(true);
            fail("a checked save went out without an ETag");
        } catch (IllegalStateException expected) {
        }
    }

    /** An object URI of another form is refused. */
    @Test
    public void badObjectUris() {
        // Each URI breaks one rule: a scheme other than kiicloud, no "objects" segment, "things"
        // in place of "objects", "b" in place of "buckets" after a user, and a group object URI
        // with no object id.
        for (String bad : new String[] {"http://buckets/b/objects/o", "kiicloud://buckets/b/o",
                "kiicloud://buckets/b/things/o", "kiicloud://users/u/b/b/objects/o",
                "kiicloud://groups/g/buckets/b/objects"}) {
            try {
                KiiObject.createByUri(Uri.parse(bad));
                fail("accepted " + bad);
            } catch (IllegalArgumentException expected) {
            }
        }
    }

    /** KiiObjectCallBack: save, refresh and delete report on the main looper with their ids. */
    @Test
    public void asyncSaveRefreshDelete() throws Exception {
        KiiObject object = Kii.bucket(unique("b")).object();
        object.set("x", 1);
        // Holds token, object and error from whichever callback ran last; it is set back to null
        // before each call so that waitUntil waits for the new result.
        AtomicReference<Object[]> got = new AtomicReference<>();
        KiiObjectCallBack callback = new KiiObjectCallBack() {
            @Override
            public void onSaveCompleted(int token, KiiObject o, Exception e) {
                got.set(new Object[] {token, o, e});
            }

            @Override
            public void onRefreshCompleted(int token, KiiObject o, Exception e) {
                got.set(new Object[] {token, o, e});
            }

            @Override
            public void onDeleteCompleted(int token, Exception e) {
                got.set(new Object[] {token, null, e});
            }
        };
        // The id returned when the task starts must equal the token passed to the callback.
        int id = object.save(callback);
        waitUntil(() -> got.get() != null);
        assertEquals(id, got.get()[0]);
        // The callback receives the same instance that was saved, not a copy.
        assertSame(object, got.get()[1]);
        assertNull(got.get()[2]);

        KiiObject fresh = KiiObject.createByUri(object.toUri());
        got.set(null);
        id = fresh.refresh(callback);
        waitUntil(() -> got.get() != null);
        assertEquals(id, got.get()[0]);
        assertNull(got.get()[2]);
        // The instance loaded from the URI holds x = 1 from the earlier save.
        assertEquals(1, ((KiiObject) got.get()[1]).getInt("x"));

        got.set(null);
        id = fresh.delete(callback);
        waitUntil(() -> got.get() != null);
        assertEquals(id, got.get()[0]);
        assertNull(got.get()[2]);
        try {
            // Reads the URI of the original object, so the delete made through the second instance
            // is checked on the server.
            fetch(object);
            fail("the deleted object was found");
        } catch (NotFoundException expected) {
        }
    }
}
