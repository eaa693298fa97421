/*
 * Tests file buckets: metadata-only files moved to the trash, restored and deleted, paged and
 * asynchronous queries, and deleting a bucket's trash or its working files. saved makes a titled
 * file with saveMetaData. titles sorts a page's titles so the assertions do not depend on the
 * order of the answer. The boolean passed to query chooses between working files and trashed
 * files, and the two sets are checked separately at each step.
 */
package com.brivelor.cloud.storage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.os.Looper;

import com.brivelor.cloud.storage.callback.KiiQueryCallBack;
import com.brivelor.cloud.storage.exception.app.NotFoundException;
import com.brivelor.cloud.storage.query.KiiQuery;
import com.brivelor.cloud.storage.query.KiiQueryResult;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;

public class FileBucketTest extends ServerTestBase {

    private static KiiFile saved(KiiFileBucket bucket, String title) throws Exception {
        KiiFile file = bucket.file();
        file.setTitle(title);
        file.saveMetaData();
        return file;
    }

    /** The sorted titles of one page, as the server answered the query. */
    private static List<String> titles(KiiQueryResult<KiiFile> page) {
        List<String> titles = new ArrayList<>();
        for (KiiFile file : page.getResult()) {
            titles.add(file.getTitle());
        }
        Collections.sort(titles);
        return titles;
    }

    private static List<String> titles(KiiFileBucket bucket, boolean trashed) throws Exception {
        return titles(bucket.query(null, trashed));
    }

    @Test
    public void trashedFileIsFoundInTrashOnlyUntilRestoredAndDeletedFileResets() throws Exception {
        KiiFileBucket bucket = signUp().fileBucket(unique("box"));
        KiiFile kept = saved(bucket, "kept");
        KiiFile gone = saved(bucket, "gone");
        gone.moveToTrash();
        assertTrue(gone.isInTrash());
        assertEquals(Arrays.asList("kept"), titles(bucket, false));
        assertEquals(Arrays.asList("gone"), titles(bucket, true));
        String target = File.createTempFile("down", ".bin").getPath();
        // A trashed file's body cannot be downloaded; the call throws IllegalStateException.
        assertThrows(IllegalStateException.class, () -> gone.downloadFileBody(target));

        // Restored as an app finds it: through the trashed query.
        KiiFile found = bucket.query(null, true).getResult().get(0);
        // The copy taken from the trashed query already reports isInTrash, so restoreFromTrash
        // works on it without the original object.
        assertTrue(found.isInTrash());
        found.restoreFromTrash();
        assertEquals(Arrays.asList("gone", "kept"), titles(bucket, false));
        assertEquals(Collections.emptyList(), titles(bucket, true));

        // A working file is deleted for good, not left in the trash; so is a trashed one.
        found.delete();
        // After delete the file has no URI, whether it was restored first or deleted straight from
        // the trash, and both queries end empty.
        assertNull(found.toUri());
        kept.moveToTrash();
        kept.delete();
        assertNull(kept.toUri());
        assertEquals(Collections.emptyList(), titles(bucket, false));
        assertEquals(Collections.emptyList(), titles(bucket, true));
    }

    @Test
    public void queryWalksEveryPageOnceAndDeleteDropsBucketOrTrash() throws Exception {
        KiiFileBucket bucket = signUp().fileBucket(unique("many"));
        for (int i = 0; i < 5; i++) {
            saved(bucket, "f" + i);
        }
        // Five files at two per page give pages of 2, 2 and 1, hence three pages; the finally
        // resets the size even when an assertion fails.
        server.setPageSize(2);
        try {
            KiiQueryResult<KiiFile> page = bucket.query(null, false);
            List<String> seen = new ArrayList<>(titles(page));
            int pages = 1;
            while (page.hasNext()) {
                page = page.getNextQueryResult();
                seen.addAll(titles(page));
                pages++;
            }
            assertEquals(3, pages);
            Collections.sort(seen);
            assertEquals(Arrays.asList("f0", "f1", "f2", "f3", "f4"), seen);

            class Received extends KiiQueryCallBack<KiiFile> {
                /**
                 * result is volatile and written last, after token, error and onMain, so once
                 * waitUntil sees it the other fields are visible as well.
                 */
                volatile KiiQueryResult<KiiFile> result;
                int token;
                boolean onMain;
                Exception error;

                @Override
                public void onQueryCompleted(int token, KiiQueryResult<KiiFile> r, Exception e) {
                    this.token = token;
                    this.error = e;
                    // Records whether the callback ran on the main looper; the test requires that
                    // it did.
                    onMain = Looper.myLooper() == Looper.getMainLooper();
                    result = r;
                }
            }
            Received received = new Received();
            KiiQuery eq = new KiiQuery(new JSONObject().put("type", "eq").put("field", "title")
                    .put("value", "f3"));
            int id = bucket.query(received, eq, false);
            waitUntil(() -> received.result != null || received.error != null);
            assertNull(received.error);
            assertEquals(id, received.token);
            assertTrue(received.onMain);
            assertEquals(Arrays.asList("f3"), titles(received.result));
        } finally {
            server.setPageSize(100);
        }

        bucket.query(null, false).getResult().get(0).moveToTrash();
        // delete(true) removes only the trash: a trash query then throws NotFoundException while
        // the four files still in the working area remain; delete(false) then removes those, so
        // that query fails too.
        bucket.delete(true);
        assertThrows(NotFoundException.class, () -> bucket.query(null, true));
        assertEquals(4, titles(bucket, false).size());
        bucket.delete(false);
        assertThrows(NotFoundException.class, () -> bucket.query(null, false));
    }
}
