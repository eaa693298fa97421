/*
 * Tests single files in a file bucket against the server: saving a body with metadata, reading it
 * back through a copy made from the file's URI, async save, download and publish with progress
 * reports, metadata-only saves, and the checks that fail before any request. Helpers write temp
 * files, draw a real PNG with Android's Bitmap so that image metadata and a thumbnail appear, and
 * fetch published links over plain HTTP. Recorder collects every callback of the async calls, sets
 * done last so waitUntil can poll it, and notes whether each callback came on the main thread.
 */
package com.brivelor.cloud.storage;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Looper;

import com.brivelor.cloud.storage.callback.KiiFileCallBack;
import com.brivelor.cloud.storage.callback.KiiFileProgress;
import com.brivelor.cloud.storage.exception.app.NotFoundException;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import org.junit.Test;

public class FileTest extends ServerTestBase {

    /** A small real PNG file. */
    static File png(int width, int height) throws IOException {
        // The bitmap is filled red and written as PNG, which ignores the quality value; its length
        // is the expected file size in the tests.
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.RED);
        File file = File.createTempFile("pic", ".png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file;
    }

    static File temp(String suffix, byte[] content) throws IOException {
        File file = File.createTempFile("data", suffix);
        Files.write(file.toPath(), content);
        return file;
    }

    static byte[] read(File file) throws IOException {
        return Files.readAllBytes(file.toPath());
    }

    /** The body a public link serves, or null when it answers anything but 200. */
    static byte[] fetch(String url) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        // Any status other than 200, such as an answer to an expired link, gives null instead of
        // an exception, so tests can assert on null.
        if (connection.getResponseCode() != 200) {
            return null;
        }
        try (InputStream in = connection.getInputStream()) {
            return in.readAllBytes();
        }
    }

    /** Records what the async file calls report, and whether it came on the main thread. */
    static class Recorder extends KiiFileCallBack {
        final List<KiiFileProgress> progress = new ArrayList<>();
        /**
         * done is volatile and set last in end, so the polling thread sees the fields written
         * before it.
         */
        volatile boolean done;
        /**
         * Starts true and is ANDed with each callback's check, so one callback off the main thread
         * leaves it false for the rest of the test.
         */
        boolean onMain = true;
        int token;
        KiiFile file;
        String url;
        Exception error;

        /**
         * Every completion callback passes through here; callbacks without a file or URL pass null
         * for them.
         */
        private void end(int token, KiiFile file, String url, Exception error) {
            onMain &= Looper.myLooper() == Looper.getMainLooper();
            this.token = token;
            this.file = file;
            this.url = url;
            this.error = error;
            done = true;
        }

        @Override
        public void onSaveCompleted(int token, KiiFile file, Exception e) {
            end(token, file, null, e);
        }

        @Override
        public void onDownloadFileBodyCompleted(int token, Exception e) {
            end(token, null, null, e);
        }

        @Override
        public void onPublishCompleted(int token, KiiFile file, String url, Exception e) {
            end(token, file, url, e);
        }

        @Override
        public void onProgressUpdate(int token, KiiFileProgress p) {
            onMain &= Looper.myLooper() == Looper.getMainLooper();
            progress.add(p);
        }
    }

    @Test
    public void imageFileSavedWithMetadataAndBodyComesBackByUri() throws Exception {
        KiiUser user = signUp();
        File png = png(40, 30);
        // Making the file from a local image fills its title, size, MIME type and thumbnail before
        // anything is saved, as the next asserts show.
        KiiFile file = user.fileBucket(unique("pics")).file(png);
        assertEquals(png.getName(), file.getTitle());
        assertEquals(png.length(), file.getFileSize());
        assertEquals("image/png", file.getMimeType());
        assertNotNull(file.getThumbnail());
        // The custom field is saved together with the body and checked on the copy below.
        file.setCustomeField("holiday");
        file.save();

        // createByUri gives an object with only the URI; refresh loads the metadata, so each field
        // checked below comes from the stored file, not from the local one.
        KiiFile copy = KiiFile.createByUri(file.toUri());
        copy.refresh();
        assertEquals(png.getName(), copy.getTitle());
        assertEquals(png.length(), copy.getFileSize());
        assertEquals("image/png", copy.getMimeType());
        assertEquals("holiday", copy.getCustomField());
        assertArrayEquals(file.getThumbnail(), copy.getThumbnail());
        File target = File.createTempFile("down", ".png");
        copy.downloadFileBody(target.getPath());
        assertArrayEquals(read(png), read(target));
    }

    @Test
    public void asyncSaveAndDownloadReportProgressOnMainThread() throws Exception {
        signUp();
        KiiFile file = KiiUser.getCurrentUser().fileBucket(unique("bin")).file();
        byte[] content = new byte[20000];
        // The fixed seed gives the same 20000 bytes on every run, so a failure can be repeated.
        new Random(7).nextBytes(content);
        File source = temp(".bin", content);

        Recorder save = new Recorder();
        // The MIME type is passed in explicitly, and the copy must report it; this non-image
        // content gets no thumbnail.
        int id = file.save(save, source, "application/x-test");
        waitUntil(() -> save.done);
        assertNull(save.error);
        assertEquals(id, save.token);
        assertSame(file, save.file);
        assertTrue(save.onMain);
        // Metadata first, then the body up to its whole size.
        assertEquals(1, save.progress.get(0).getStatus());
        // Only the first and last reports are checked: status 1 first, then status 2 last with
        // current and total both equal to the 20000-byte content.
        KiiFileProgress last = save.progress.get(save.progress.size() - 1);
        assertEquals(2, last.getStatus());
        assertEquals(content.length, last.getCurrent());
        assertEquals(content.length, last.getTotal());

        KiiFile copy = KiiFile.createByUri(file.toUri());
        copy.refresh();
        assertEquals("application/x-test", copy.getMimeType());
        assertNull(copy.getThumbnail());

        Recorder download = new Recorder();
        File target = File.createTempFile("down", ".bin");
        id = copy.downloadFileBody(download, target.getPath());
        waitUntil(() -> download.done);
        assertNull(download.error);
        assertEquals(id, download.token);
        assertTrue(download.onMain);
        last = download.progress.get(download.progress.size() - 1);
        // Download progress reports its own status, 101 in the last report, with current at the
        // full size.
        assertEquals(101, last.getStatus());
        assertEquals(content.length, last.getCurrent());
        assertArrayEquals(content, read(target));
    }

    @Test
    public void metadataSavedAloneThenUpdatedThenBodyAdded() throws Exception {
        KiiFile file = signUp().fileBucket(unique("docs")).file();
        file.setTitle("draft");
        file.setCustomeField("v1");
        // Only metadata is saved, so refresh works on the copy but downloading the body fails with
        // NotFoundException.
        file.saveMetaData();
        KiiFile copy = KiiFile.createByUri(file.toUri());
        copy.refresh();
        assertEquals("draft", copy.getTitle());
        assertEquals("v1", copy.getCustomField());
        String target = File.createTempFile("down", ".txt").getPath();
        assertThrows(NotFoundException.class, () -> copy.downloadFileBody(target));

        file.setCustomeField("v2");
        file.saveMetaData();
        copy.refresh();
        assertEquals("v2", copy.getCustomField());

        File text = temp(".txt", "minutes".getBytes("UTF-8"));
        // Saving a body sets the title to the file's name and the type to text/plain for this .txt
        // file, while the custom field v2 stays.
        file.save(text);
        copy.refresh();
        assertEquals(text.getName(), copy.getTitle());
        assertEquals("text/plain", copy.getMimeType());
        assertEquals("v2", copy.getCustomField());
        copy.downloadFileBody(target);
        assertArrayEquals(read(text), read(new File(target)));
    }

    @Test
    public void publishedLinkServesBodyUntilItsExpiry() throws Exception {
        byte[] content = "public report".getBytes("UTF-8");
        KiiFile file = signUp().fileBucket(unique("pub")).file(temp(".txt", content));
        file.save();
        // publish with no argument gives a link with no expiry that serves the body right away.
        String forever = file.publish();
        assertArrayEquals(content, fetch(forever));

        Recorder publish = new Recorder();
        // The async form takes an expiry in milliseconds, here one hour ahead, and hands the link
        // to onPublishCompleted.
        int id = file.publish(publish, System.currentTimeMillis() + 3600000);
        waitUntil(() -> publish.done);
        assertNull(publish.error);
        assertEquals(id, publish.token);
        assertArrayEquals(content, fetch(publish.url));
        // A link whose expiry is one second past is still returned, but fetching it does not give
        // a 200 answer.
        assertNull(fetch(file.publish(System.currentTimeMillis() - 1000)));
    }

    @Test
    public void fileRulesCheckedBeforeAnyRequest() throws Exception {
        KiiUser user = signUp();
        // A dash in a file bucket name is refused, and another user's fileBucket throws
        // IllegalStateException.
        assertThrows(IllegalArgumentException.class, () -> user.fileBucket("with-dash"));
        KiiUser other = KiiUser.createByUri(Uri.parse("kiicloud://users/someoneelse"));
        assertThrows(IllegalStateException.class, () -> other.fileBucket("docs"));
        KiiFileBucket bucket = user.fileBucket(unique("rules"));
        // A local file that does not exist is refused when the KiiFile is made.
        assertThrows(IllegalArgumentException.class, () -> bucket.file(new File("/no/such/file")));

        KiiFile file = bucket.file();
        // An unsaved file has no URI, so refresh and publish throw IllegalStateException.
        assertNull(file.toUri());
        assertThrows(IllegalStateException.class, file::refresh);
        assertThrows(IllegalStateException.class, () -> file.publish());
        // 512 UTF-8 bytes at most: 256 two-byte characters fit, one more byte does not.
        String max = "\u00e9".repeat(256);
        file.setCustomeField(max);
        assertEquals(max, file.getCustomField());
        assertThrows(IllegalArgumentException.class, () -> file.setCustomeField(max + "a"));
        // null is refused as well, not taken as clearing the field.
        assertThrows(IllegalArgumentException.class, () -> file.setCustomeField(null));

        // A bucket segment starting with sync.trash: marks the file as trashed.
        assertTrue(KiiFile.createByUri(
                Uri.parse("kiicloud://users/u1/buckets/sync.trash:docs/objects/o1")).isInTrash());
        // Each URI breaks one rule: a group owner, a bucket without the sync: prefix, a dash in
        // the bucket name, and a path missing the objects segment; the URI is the assertion
        // message, so a failure names the case.
        for (String bad : new String[] {"kiicloud://groups/g1/buckets/sync:docs/objects/o1",
                "kiicloud://users/u1/buckets/docs/objects/o1",
                "kiicloud://users/u1/buckets/sync:a-b/objects/o1",
                "kiicloud://users/u1/buckets/sync:docs/o1"}) {
            assertThrows(bad, IllegalArgumentException.class, () -> KiiFile.createByUri(Uri.parse(bad)));
        }
    }
}
