/*
 * Tests password, email and phone changes, password resets and phone verification for the user
 * that is logged in. Each test starts from a fresh sign-up with password "password1". Most changes
 * go through static KiiUser methods that act on the current user. Log-ins afterwards check what
 * the server stored.
 */
package com.brivelor.cloud.storage;

import static org.junit.Assert.*;

import com.brivelor.cloud.storage.exception.app.BadRequestException;
import com.brivelor.cloud.storage.exception.app.ConflictException;
import com.brivelor.cloud.storage.exception.app.NotFoundException;
import com.brivelor.cloud.storage.exception.app.UnauthorizedException;

import org.junit.Test;

/** Credentials and verification. */
public class UserCredentialsTest extends ServerTestBase {

    @Test
    public void changedPasswordEmailAndPhoneAreWhatLogInTakes() throws Exception {
        KiiUser user = signUp();
        String name = user.getUsername();
        String email = unique("m") + "@example.com";
        String phone = UserTest.newPhone();
        // The new password comes first and the old one second.
        user.changePassword("newpass1", "password1");
        KiiUser.changeEmail(email);
        KiiUser.changePhone(phone);
        KiiUser.resetPassword(email);
        // Both the address and the number set just before are accepted for a reset.
        KiiUser.resetPassword(phone);
        KiiUser.logOut();

        assertThrows(UnauthorizedException.class, () -> KiiUser.logIn(name, "password1"));
        KiiUser byEmail = KiiUser.logIn(email, "newpass1");
        assertEquals(user.getUserId(), byEmail.getUserId());
        // The changed address starts out unverified.
        assertFalse(byEmail.isEmailVerified());
        assertEquals(user.getUserId(), KiiUser.logIn(phone, "newpass1").getUserId());
    }

    @Test
    public void credentialChangesThatCannotApplyAreRefused() throws Exception {
        KiiUser other = signUp();
        KiiUser user = signUp();
        String email = user.getEmail();
        UserTest.Calls calls = new UserTest.Calls();
        // A wrong old password is reported through the callback as UnauthorizedException, with the
        // id of its task.
        calls.await("password", user.changePassword(calls, "newpass1", "wrongold"));
        assertTrue(calls.error instanceof UnauthorizedException);
        // The address already belongs to the other user; after the refusal the local email stays
        // unchanged.
        assertThrows(ConflictException.class, () -> KiiUser.changeEmail(other.getEmail()));
        assertEquals(email, user.getEmail());
        assertThrows(NotFoundException.class,
                () -> KiiUser.resetPassword(unique("nobody") + "@example.com"));

        // refused before any request
        assertThrows(IllegalArgumentException.class, () -> KiiUser.resetPassword("not an address"));
        assertThrows(IllegalArgumentException.class, () -> KiiUser.changeEmail("no-at-sign"));
        assertThrows(IllegalArgumentException.class, () -> KiiUser.changePhone("12"));
        assertThrows(IllegalArgumentException.class, () -> user.changePassword("no", "password1"));
        // other is no longer the current user, because user signed up after it.
        assertThrows(IllegalStateException.class, () -> other.changePassword("newpass1", "password1"));
        KiiUser.logOut();
        // None of the refused changes reached the password, so the old one still logs in.
        assertEquals(user.getUserId(), KiiUser.logIn(email, "password1").getUserId());
    }

    @Test
    public void phoneIsVerifiedWithTheCodeItWasSent() throws Exception {
        String phone = UserTest.newPhone();
        KiiUser user = KiiUser.createWithPhone(unique("u"), phone);
        user.register("password1");
        KiiUser.requestResendPhoneVerificationCode();
        assertThrows(BadRequestException.class, () -> user.verifyPhone("wrong"));
        assertFalse(KiiUser.logIn(phone, "password1").isPhoneVerified());

        // The server hands back the code it sent to this number, so the right code is used.
        user.verifyPhone(server.verificationCode(phone));
        assertTrue(KiiUser.logIn(phone, "password1").isPhoneVerified());
        KiiUser.changeEmail(unique("m") + "@example.com");
        // The new address is unverified, and asking for its verification mail must not throw.
        KiiUser.requestResendEmailVerification();
    }
}
