package com.brivelor.cloud.example;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.brivelor.cloud.server.StandInServer;
import com.brivelor.cloud.storage.Kii;
import com.brivelor.cloud.storage.KiiACL;
import com.brivelor.cloud.storage.KiiACLEntry;
import com.brivelor.cloud.storage.KiiAnyAuthenticatedUser;
import com.brivelor.cloud.storage.KiiBucket;
import com.brivelor.cloud.storage.KiiFile;
import com.brivelor.cloud.storage.KiiObject;
import com.brivelor.cloud.storage.KiiUser;
import com.brivelor.cloud.storage.callback.KiiQueryCallBack;
import com.brivelor.cloud.storage.query.KiiQuery;
import com.brivelor.cloud.storage.query.KiiQueryResult;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * What an app does with the library, against the server stand-in: it signs a user up and in,
 * saves, refreshes and queries objects, uploads and downloads a file, grants and lists an ACL
 * entry, and prints what came back. Robolectric is the Android host. Run it with
 * {@code mvn -B -q test -Dtest=BackEndExample}.
 */
@RunWith(RobolectricTestRunner.class)
public class BackEndExample {

    @Test
    public void run() throws Exception {
        StandInServer server = StandInServer.start();
        try {
            Kii.initialize("exampleapp", "examplekey", server.baseUrl());

            KiiUser alice = KiiUser.createWithEmail("alice", "alice@example.com");
            alice.register("secret1");
            print("registered", alice.getUsername() + " as " + alice.toUri());
            // Logging out and back in shows that the email and password given to register are
            // enough to get the user back.
            KiiUser.logOut();
            KiiUser user = KiiUser.logIn("alice@example.com", "secret1");
            print("logged in", user.getUsername() + " <" + user.getEmail() + ">");

            KiiBucket notes = user.bucket("notes");
            // Each pass makes a new object in the same bucket, so the bucket ends up with three
            // notes, all with done set to false.
            for (String text : new String[] {"buy milk", "call bob", "buy bread"}) {
                KiiObject note = notes.object();
                note.set("text", text);
                note.set("done", false);
                note.save();
            }
            // Whichever note the server returns first is marked done; the code does not choose
            // which one.
            KiiObject first = notes.query(null).getResult().get(0);
            first.set("done", true);
            first.save();
            // A second object is built from nothing but the URI, so refresh() must load text and
            // done from the server, which shows the save took effect.
            KiiObject copy = KiiObject.createByUri(first.toUri());
            copy.refresh();
            print("refreshed", copy.toUri() + " text=" + copy.getString("text") + " done="
                    + copy.getBoolean("done"));

            // The asynchronous form: the result reaches the callback on the main thread.
            KiiQuery open = new KiiQuery(new JSONObject("{\"type\":\"eq\",\"field\":\"done\",\"value\":false}"));
            // An AtomicReference lets the callback hand its result back to the loop below.
            final AtomicReference<KiiQueryResult<KiiObject>> found = new AtomicReference<>();
            notes.query(new KiiQueryCallBack<KiiObject>() {
                @Override
                public void onQueryCompleted(int token, KiiQueryResult<KiiObject> result, Exception e) {
                    found.set(result);
                }
            }, open);
            // Delivery is posted to the main looper, which Robolectric runs only when idle() is
            // called. The background query may not have posted its result yet, so the loop idles
            // and sleeps until the callback has set it.
            while (found.get() == null) {
                shadowOf(Looper.getMainLooper()).idle();
                Thread.sleep(10);
            }
            for (KiiObject note : found.get().getResult()) {
                print("still to do", note.getString("text"));
            }

            // The temporary file's contents are uploaded through a file bucket and then downloaded
            // into a second temporary file, so the printed text shows the round trip.
            File report = File.createTempFile("report", ".txt");
            Files.write(report.toPath(), "Quarterly numbers".getBytes(StandardCharsets.UTF_8));
            KiiFile file = user.fileBucket("documents").file(report);
            file.save();
            File downloaded = File.createTempFile("downloaded", ".txt");
            file.downloadFileBody(downloaded.getPath());
            print("file", file.getTitle() + " (" + file.getMimeType() + ", " + file.getFileSize()
                    + " bytes) came back as \"" + new String(Files.readAllBytes(downloaded.toPath()),
                    StandardCharsets.UTF_8) + "\"");

            KiiACL acl = notes.acl();
            // Any logged-in user is granted permission to query the notes bucket, and save() sends
            // that entry.
            acl.putACLEntry(new KiiACLEntry(new KiiAnyAuthenticatedUser(),
                    KiiACL.BucketAction.QUERY_OBJECTS_IN_BUCKET, true));
            acl.save();
            // A new ACL object is taken from the bucket for the listing, rather than reusing the
            // one just saved.
            for (KiiACLEntry entry : notes.acl().listACLEntries()) {
                print("acl", entry.getSubject().getClass().getSimpleName() + " may "
                        + entry.getAction());
            }
        } finally {
            // Stopping the server in finally ensures it is shut down even when a step throws.
            server.stop();
        }
    }

    private static void print(String what, String value) {
        System.out.println(what + ": " + value);
    }
}
