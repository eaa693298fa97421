/*
 * Tests groups made with Kii.group: saving a group that has one member, listing it through
 * memberOfGroups for the owner and for the member, both directly and through UserTest.Calls, and
 * the checks that stop a save without a name, without a login or with a member that no longer
 * exists.
 */
package com.brivelor.cloud.storage;

import static org.junit.Assert.*;

import android.net.Uri;

import com.brivelor.cloud.storage.exception.GroupOperationException;
import com.brivelor.cloud.storage.exception.app.NotFoundException;

import java.util.Arrays;
import java.util.List;

import org.junit.Test;

/** Groups. */
public class GroupTest extends ServerTestBase {

    @Test
    public void savedGroupIsListedForOwnerAndMembers() throws Exception {
        KiiUser member = signUp();
        KiiUser owner = signUp();
        String name = unique("g");
        // The group is saved while the user signed up last is current, and the asserts below
        // expect that user as owner; the other user is only a member.
        KiiGroup group = Kii.group(name, Arrays.asList(member));
        group.save();

        List<KiiGroup> owned = owner.memberOfGroups();
        assertEquals(1, owned.size());
        assertEquals(group.getGroupId(), owned.get(0).getGroupId());
        assertEquals(name, owned.get(0).getGroupName());
        assertEquals(owner.getUserId(), owned.get(0).getOwner());

        KiiUser me = KiiUser.logIn(member.getUsername(), "password1");
        UserTest.Calls calls = new UserTest.Calls();
        // The async form must report the same user instance it was called on, me, as well as the
        // group list.
        calls.await("groups", me.memberOfGroups(calls));
        assertNull(calls.error);
        assertSame(me, calls.user);
        assertEquals(1, calls.groups.size());
        assertEquals(group.getGroupId(), calls.groups.get(0).getGroupId());
    }

    @Test
    public void groupSaveNeedsANameALoginAndRealMembers() throws Exception {
        assertThrows(IllegalArgumentException.class, () -> Kii.group(""));
        KiiUser gone = signUp();
        Uri goneUri = gone.toUri();
        gone.delete();
        // The member is rebuilt from a deleted user's URI, so the reference is well formed but
        // points at no account.
        KiiGroup group = Kii.group(unique("g"), Arrays.asList(KiiUser.createByUri(goneUri)));
        assertThrows(IllegalStateException.class, group::save); // nobody logged in

        KiiUser user = signUp();
        // With a user logged in the save goes out, and the missing member makes it fail as
        // GroupOperationException caused by NotFoundException; the group gets no id and no
        // listing.
        GroupOperationException e = assertThrows(GroupOperationException.class, group::save);
        assertTrue(e.getCause() instanceof NotFoundException);
        assertNull(group.getGroupId());
        assertTrue(user.memberOfGroups().isEmpty());
    }
}
