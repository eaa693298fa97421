/*
 * Runs ACL scenarios against the server: grants and revocations on objects and buckets, a save
 * that fails part way, entries held back until save, and the callback forms of save and list. Each
 * check compares sets of "ACTION subject" strings built by names, so neither the order nor repeats
 * in what is listed affect the result. Each test signs up its own users, and bucket and group
 * names come from unique.
 */
package com.brivelor.cloud.storage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.net.Uri;

import com.brivelor.cloud.storage.KiiACL.BucketAction;
import com.brivelor.cloud.storage.KiiACL.ObjectAction;
import com.brivelor.cloud.storage.callback.KiiACLCallBack;
import com.brivelor.cloud.storage.exception.ACLOperationException;

import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.Test;

public class ACLTest extends ServerTestBase {

    /** "ACTION subject" for each entry. */
    static Set<String> names(Iterable<KiiACLEntry> entries) {
        // A TreeSet keeps the strings sorted so that a failed assertEquals prints them in a stable
        // order; set equality with Set.of does not depend on the set class.
        Set<String> names = new TreeSet<>();
        for (KiiACLEntry entry : entries) {
            // For example, a read grant to all authenticated users becomes "READ_EXISTING_OBJECT
            // ANY_AUTHENTICATED_USER", the form the assertions expect.
            names.add(KiiACL.actionName(entry.getAction()) + " "
                    + KiiACLEntry.subjectId(entry.getSubject()));
        }
        return names;
    }

    static KiiACLEntry anyone(KiiACL.Action action) {
        // The last argument true makes this a grant; the tests pass false to revoke the same
        // subject and action.
        return new KiiACLEntry(new KiiAnyAuthenticatedUser(), action, true);
    }

    /** What the server lists, read through a new KiiACL as another caller would. */
    static Set<String> listed(KiiACL acl) throws Exception {
        return names(acl.listACLEntries());
    }

    /** Grant on an object and on a bucket to all users, a user and a group; revoke. */
    @Test
    public void grantListRevoke() throws Exception {
        KiiUser friend = signUp();
        KiiUser me = signUp();
        KiiGroup group = Kii.group(unique("g"), Collections.singletonList(friend));
        // The group is saved before the bucket entry names it, since the expected subject of that
        // entry is its group id.
        group.save();
        KiiBucket bucket = me.bucket(unique("b"));
        KiiObject object = bucket.object();
        object.save();

        KiiACL objectAcl = object.acl();
        objectAcl.putACLEntry(anyone(ObjectAction.READ_EXISTING_OBJECT));
        objectAcl.putACLEntry(new KiiACLEntry(friend, ObjectAction.WRITE_EXISTING_OBJECT, true));
        objectAcl.save();
        KiiACL bucketAcl = bucket.acl();
        bucketAcl.putACLEntry(new KiiACLEntry(group, BucketAction.QUERY_OBJECTS_IN_BUCKET, true));
        bucketAcl.save();

        String friendId = friend.getUserId();
        // The object is fetched again and the bucket is looked up by name, so these sets come from
        // what the server stored.
        assertEquals(Set.of("READ_EXISTING_OBJECT ANY_AUTHENTICATED_USER",
                "WRITE_EXISTING_OBJECT " + friendId), listed(ObjectTest.fetch(object).acl()));
        assertEquals(Set.of("QUERY_OBJECTS_IN_BUCKET " + group.getGroupId()),
                listed(me.bucket(bucket.getName()).acl()));

        // Putting the same subject and action with grant false and saving revokes the earlier
        // grant, while the read grant to everyone stays.
        objectAcl.putACLEntry(new KiiACLEntry(friend, ObjectAction.WRITE_EXISTING_OBJECT, false));
        objectAcl.save();
        bucketAcl.putACLEntry(new KiiACLEntry(group, BucketAction.QUERY_OBJECTS_IN_BUCKET, false));
        bucketAcl.save();
        assertEquals(Set.of("READ_EXISTING_OBJECT ANY_AUTHENTICATED_USER"), listed(object.acl()));
        assertEquals(Set.of(), listed(bucket.acl()));
    }

    /** A save that fails part way applies the entries before the failure and lists the rest. */
    @Test
    public void partlyFailedSaveListsWhatWasNotApplied() throws Exception {
        signUp();
        KiiObject object = Kii.bucket(unique("b")).object();
        object.save();
        KiiACL acl = object.acl();
        KiiACLEntry good = anyone(ObjectAction.READ_EXISTING_OBJECT);
        // This user was never signed up, so the server refuses the grant to it.
        KiiUser nobody = KiiUser.createByUri(Uri.parse("kiicloud://users/nobody"));
        KiiACLEntry unknown = new KiiACLEntry(nobody, ObjectAction.READ_EXISTING_OBJECT, true);
        KiiACLEntry after = anyone(ObjectAction.WRITE_EXISTING_OBJECT);
        acl.putACLEntry(good);
        acl.putACLEntry(unknown);
        acl.putACLEntry(after);
        try {
            acl.save();
            fail("a grant to an unknown user was accepted");
        } catch (ACLOperationException e) {
            // The entry put after the refused one is also listed, although it would have been
            // valid, so save does not send anything past the first failure.
            assertEquals(names(List.of(unknown, after)), names(e.getFailedEntries()));
        }
        assertEquals(Set.of("READ_EXISTING_OBJECT ANY_AUTHENTICATED_USER"), listed(object.acl()));
    }

    /**
     * Entries wait until save: an unsaved object lists nothing, takes several entries, and is
     * saved by its ACL save; a removed entry is not sent; an action of the wrong kind is refused.
     */
    @Test
    public void pendingEntries() throws Exception {
        signUp();
        KiiObject object = Kii.bucket(unique("b")).object();
        // The field is read back after the ACL save, which shows that the ACL save stored the
        // object.
        object.set("x", 1);
        KiiACL acl = object.acl();
        assertTrue(acl.listACLEntries().isEmpty());
        acl.putACLEntry(anyone(ObjectAction.READ_EXISTING_OBJECT));
        acl.putACLEntry(anyone(ObjectAction.WRITE_EXISTING_OBJECT));
        // A new but equal entry removes the pending one, so removal matches by value, not by
        // identity.
        acl.removeACLEntry(anyone(ObjectAction.WRITE_EXISTING_OBJECT));
        // an entry changed after it was hashed is found by an equal one
        KiiACLEntry changed = anyone(ObjectAction.WRITE_EXISTING_OBJECT);
        // Removing an entry that is not pending does not throw.
        acl.removeACLEntry(changed);
        changed.hashCode(); // as a HashSet does on add
        changed.setGrant(false);
        KiiACLEntry revoke = new KiiACLEntry(new KiiAnyAuthenticatedUser(),
                ObjectAction.WRITE_EXISTING_OBJECT, false);
        acl.removeACLEntry(revoke);
        // The set is built after setGrant, so it holds changed under the hash it has now; contains
        // succeeds only if that hash equals revoke's and the two entries are equal.
        assertTrue(new HashSet<>(List.of(changed)).contains(revoke));
        acl.save();
        assertEquals(1, ObjectTest.fetch(object).getInt("x"));
        assertEquals(Set.of("READ_EXISTING_OBJECT ANY_AUTHENTICATED_USER"), listed(object.acl()));

        // putACLEntry accepts a bucket action on an object's ACL; it is refused only when save
        // runs.
        acl.putACLEntry(anyone(BucketAction.QUERY_OBJECTS_IN_BUCKET));
        try {
            acl.save();
            fail("a bucket action was sent for an object");
        } catch (IllegalArgumentException expected) {
        }
    }

    /** KiiACLCallBack: save and list, reported on the main looper with their ids. */
    @Test
    public void asyncSaveAndList() throws Exception {
        KiiUser me = signUp();
        KiiBucket bucket = me.bucket(unique("b"));
        bucket.object().save();
        KiiACL acl = bucket.acl();
        acl.putACLEntry(anyone(BucketAction.CREATE_OBJECTS_IN_BUCKET));
        AtomicReference<Object[]> got = new AtomicReference<>();
        // Each callback stores token, ACL, exception and entries in one array so they are checked
        // together; the entries slot is null for save.
        KiiACLCallBack callback = new KiiACLCallBack() {
            @Override
            public void onSaveCompleted(int token, KiiACL a, Exception e) {
                got.set(new Object[] {token, a, e, null});
            }

            @Override
            public void onListACLEntriesCompleted(int token, KiiACL a, Set<KiiACLEntry> entries,
                    Exception e) {
                got.set(new Object[] {token, a, e, entries});
            }
        };
        // The id returned here is the token the callback later receives.
        int id = acl.save(callback);
        // Wait until the callback has stored its result before checking it.
        waitUntil(() -> got.get() != null);
        assertEquals(id, got.get()[0]);
        assertSame(acl, got.get()[1]);
        assertNull(got.get()[2]);

        // Clearing the result keeps the next wait from passing on the save's result.
        got.set(null);
        // A second KiiACL on the same bucket lists the entry that the first one saved.
        KiiACL other = bucket.acl();
        id = other.listACLEntries(callback);
        waitUntil(() -> got.get() != null);
        assertEquals(id, got.get()[0]);
        assertSame(other, got.get()[1]);
        assertNull(got.get()[2]);
        @SuppressWarnings("unchecked")
        Set<KiiACLEntry> entries = (Set<KiiACLEntry>) got.get()[3];
        assertEquals(Set.of("CREATE_OBJECTS_IN_BUCKET ANY_AUTHENTICATED_USER"), names(entries));
    }
}
