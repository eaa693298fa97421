/*
 * Exercises object-bucket queries against the test server from ServerTestBase. fill saves objects
 * that carry a colour field and returns their ids, eq builds an equality clause as JSON, and ids
 * turns one result page into ids so it can be compared with the save order. Several tests shrink
 * the server page size to force more than one page, and restorePageSize sets it back to 100 after
 * each test. The tests cover whole and filtered queries, walking pages by result and by next
 * query, a checked save of a queried object, and the callback forms of query and delete.
 */
package com.brivelor.cloud.storage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.brivelor.cloud.storage.callback.KiiBucketCallBack;
import com.brivelor.cloud.storage.callback.KiiQueryCallBack;
import com.brivelor.cloud.storage.exception.app.NotFoundException;
import com.brivelor.cloud.storage.query.KiiQuery;
import com.brivelor.cloud.storage.query.KiiQueryResult;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;

public class BucketQueryTest extends ServerTestBase {

    @After
    public void restorePageSize() {
        // Runs after every test, even a failing one, because several tests set the page size to 2
        // and do not reset it themselves.
        server.setPageSize(100);
    }

    static KiiQuery eq(String field, Object value) throws Exception {
        // The clause is a JSON object of type eq with a field and a value; JSONObject.put returns
        // the same object, so the chain builds it in one expression.
        return new KiiQuery(new JSONObject().put("type", "eq").put("field", field).put("value", value));
    }

    /** Saves objects with these colours; returns their ids in order. */
    static List<String> fill(KiiBucket bucket, String... colours) throws Exception {
        List<String> ids = new ArrayList<>();
        // Each object is saved before the next is made, so the returned ids follow the argument
        // order, which the tests compare against query results.
        for (String colour : colours) {
            KiiObject object = bucket.object();
            object.set("colour", colour);
            object.save();
            ids.add(object.getObjectId());
        }
        return ids;
    }

    static List<String> ids(KiiQueryResult<KiiObject> page) {
        List<String> ids = new ArrayList<>();
        // Only the current page is read; no further pages are fetched here.
        for (KiiObject object : page.getResult()) {
            ids.add(object.getObjectId());
        }
        return ids;
    }

    /** Query all and by a clause, then delete the bucket. */
    @Test
    public void queryAndDeleteBucket() throws Exception {
        KiiBucket bucket = Kii.bucket(unique("b"));
        List<String> saved = fill(bucket, "red", "blue", "red");
        // A null query means every object; at the default page size of 100 the three objects come
        // back on one page in save order, so hasNext is false.
        KiiQueryResult<KiiObject> all = bucket.query(null);
        assertEquals(saved, ids(all));
        assertEquals("blue", all.getResult().get(1).getString("colour"));
        assertFalse(all.hasNext());
        // Only the first and third objects are red, so the filter keeps ids 0 and 2 in their saved
        // order.
        assertEquals(List.of(saved.get(0), saved.get(2)), ids(bucket.query(eq("colour", "red"))));

        bucket.delete();
        // Once deleted, the bucket must refuse a query with NotFoundException; the empty catch is
        // the passing path.
        try {
            bucket.query(null);
            fail("the deleted bucket answered a query");
        } catch (NotFoundException expected) {
        }
    }

    /**
     * With pages of 2, every page is walked once through getNextQueryResult and through
     * getNextKiiQuery, keeping the clause; the last page has no next.
     */
    @Test
    public void pagesAreWalkedOnce() throws Exception {
        KiiUser user = signUp();
        KiiBucket bucket = user.bucket(unique("b"));
        List<String> saved = fill(bucket, "red", "blue", "red", "red", "blue");
        // Set after the saves so that only the queries are paged: five objects at two per page
        // give pages of 2, 2 and 1.
        server.setPageSize(2);

        List<String> seen = new ArrayList<>();
        int pages = 1;
        KiiQueryResult<KiiObject> page = bucket.query(null);
        seen.addAll(ids(page));
        // The pages < 9 cap ends the loop if hasNext never turns false, so that fault shows as a
        // failed assertion instead of a hung test.
        while (page.hasNext() && pages < 9) {
            page = page.getNextQueryResult();
            seen.addAll(ids(page));
            pages++;
        }
        assertEquals(saved, seen);
        // pages starts at 1 for the first query and the loop adds one per further page, so 1 + 2 =
        // 3.
        assertEquals(3, pages);
        assertNull(page.getNextKiiQuery());
        // On the last page getNextQueryResult throws IllegalStateException instead of returning
        // null or an empty page.
        try {
            page.getNextQueryResult();
            fail("a next page after the last");
        } catch (IllegalStateException expected) {
        }

        seen.clear();
        KiiQuery query = eq("colour", "red");
        // This walk issues the query returned by getNextKiiQuery each time; the red objects are at
        // indexes 0, 2 and 3, so at two per page it takes two rounds and stops when the last page
        // returns null, with the size cap guarding against an endless loop.
        while (query != null && seen.size() < 9) {
            page = bucket.query(query);
            seen.addAll(ids(page));
            query = page.getNextKiiQuery();
        }
        assertEquals(List.of(saved.get(0), saved.get(2), saved.get(3)), seen);

        // the query and an earlier page are not moved on by the pages fetched after them
        query = eq("colour", "red");
        KiiQueryResult<KiiObject> first = bucket.query(query);
        KiiQueryResult<KiiObject> second = first.getNextQueryResult();
        // Repeating the query must return the first page again, and asking the first page for its
        // next page twice must return the same second page, so neither call moves the query or the
        // earlier result on.
        assertEquals(ids(first), ids(bucket.query(query)));
        assertEquals(ids(second), ids(first.getNextQueryResult()));
    }

    /** An object found by a query carries its version, so a checked save of it goes through. */
    @Test
    public void queriedObjectCanBeSaved() throws Exception {
        signUp();
        // A group bucket is used, so the checked save is tried on a group scope; the group is made
        // with a null member list.
        KiiBucket bucket = Kii.group(unique("g"), null).bucket("b");
        fill(bucket, "red");
        KiiObject found = bucket.query(null).getResult().get(0);
        found.set("colour", "green");
        // save(true) is the checked save; it passes only because the found object carries the
        // version from the query answer.
        found.save(true);
        // ObjectTest.fetch reads the object back, so the new colour is checked as stored and not
        // just in the local copy.
        assertEquals("green", ObjectTest.fetch(found).getString("colour"));
    }

    /** KiiQueryCallBack and KiiBucketCallBack: query, next page and bucket delete, asynchronously. */
    @Test
    public void asyncQueryAndDelete() throws Exception {
        KiiBucket bucket = Kii.bucket(unique("b"));
        List<String> saved = fill(bucket, "red", "blue", "red");
        server.setPageSize(2);
        // The callback stores token, result and error as one array, so waitUntil waits for a
        // single non-null value and all three are read from the same answer.
        AtomicReference<Object[]> got = new AtomicReference<>();
        KiiQueryCallBack<KiiObject> callback = new KiiQueryCallBack<KiiObject>() {
            @Override
            public void onQueryCompleted(int token, KiiQueryResult<KiiObject> result, Exception e) {
                got.set(new Object[] {token, result, e});
            }
        };
        // The id returned by the call must equal the token given to the callback, tying the answer
        // to this request.
        int id = bucket.query(callback, null);
        waitUntil(() -> got.get() != null);
        assertEquals(id, got.get()[0]);
        assertNull(got.get()[2]);
        @SuppressWarnings("unchecked")
        KiiQueryResult<KiiObject> first = (KiiQueryResult<KiiObject>) got.get()[1];
        assertEquals(saved.subList(0, 2), ids(first));

        // Cleared before each call so that waitUntil waits for the new answer and not the previous
        // one.
        got.set(null);
        id = first.getNextQueryResult(callback);
        waitUntil(() -> got.get() != null);
        assertEquals(id, got.get()[0]);
        @SuppressWarnings("unchecked")
        KiiQueryResult<KiiObject> second = (KiiQueryResult<KiiObject>) got.get()[1];
        // Three objects at two per page leave one object on the second page, and that page has no
        // next.
        assertEquals(saved.subList(2, 3), ids(second));
        assertFalse(second.hasNext());

        got.set(null);
        id = bucket.delete(new KiiBucketCallBack<KiiBucket>() {
            @Override
            public void onDeleteCompleted(int token, Exception e) {
                got.set(new Object[] {token, e});
            }
        });
        waitUntil(() -> got.get() != null);
        assertEquals(id, got.get()[0]);
        // The delete callback stores token then error, so index 1 is the error here, unlike in the
        // query callback's array.
        assertNull(got.get()[1]);
        try {
            bucket.query(null);
            fail("the deleted bucket answered a query");
        } catch (NotFoundException expected) {
        }
    }
}
