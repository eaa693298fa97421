/*
 * Checks rules the library applies without the server: path joining in Utils, the KiiUser field
 * validators, the bucket name validators, byte-array fields on objects, keys a user may not set,
 * and image thumbnails. Most limits are tested from both sides, one value just inside and one just
 * outside, so a moved bound fails a test.
 */
package com.brivelor.cloud.storage;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.brivelor.cloud.storage.utils.ImageThumbnailUtil;
import com.brivelor.cloud.storage.utils.Utils;

import java.io.File;

import org.junit.Test;

public class LocalRulesTest extends ServerTestBase {

    private static String repeat(int n) {
        return "a".repeat(n);
    }

    @Test
    public void pathJoinsWithExactlyOneSlash() {
        // Slashes at the joints are added or collapsed so exactly one remains; a trailing slash
        // and a leading one give a single slash, and a lone part comes back unchanged.
        assertEquals("kiicloud://users/u", Utils.path("kiicloud://", "users", "u"));
        assertEquals("http://h/api/apps/a", Utils.path("http://h/api/", "/apps", "a"));
        assertEquals("a/b", Utils.path("a", "b"));
        assertEquals("only", Utils.path("only"));
    }

    @Test
    public void userFieldValidatorsAcceptTheirRangeOnly() {
        assertTrue(KiiUser.isValidUserName("a.b-c_d"));
        // 64 characters pass and 65 fail; two characters, spaces and null are refused.
        assertTrue(KiiUser.isValidUserName(repeat(64)));
        assertFalse(KiiUser.isValidUserName("ab"));
        assertFalse(KiiUser.isValidUserName(repeat(65)));
        assertFalse(KiiUser.isValidUserName("a b c"));
        assertFalse(KiiUser.isValidUserName(null));

        assertTrue(KiiUser.isValidEmail("a.b+c@mail.example.co"));
        assertFalse(KiiUser.isValidEmail("a@example"));
        assertFalse(KiiUser.isValidEmail("example.com"));
        assertFalse(KiiUser.isValidEmail(""));

        // Seven to fifteen digits pass, with an optional leading plus; six or sixteen digits fail,
        // as does a dash among the digits.
        assertTrue(KiiUser.isValidPhone("+1234567"));
        assertTrue(KiiUser.isValidPhone("123456789012345"));
        assertFalse(KiiUser.isValidPhone("123456"));
        assertFalse(KiiUser.isValidPhone("1234567890123456"));
        assertFalse(KiiUser.isValidPhone("+12-3456789"));

        // Four to fifty characters pass, symbols such as ! and ~ included; a space or the
        // non-ASCII letter fails.
        assertTrue(KiiUser.isValidPassword("a!~4"));
        assertTrue(KiiUser.isValidPassword(repeat(50)));
        assertFalse(KiiUser.isValidPassword("abc"));
        assertFalse(KiiUser.isValidPassword(repeat(51)));
        assertFalse(KiiUser.isValidPassword("ab cd"));
        assertFalse(KiiUser.isValidPassword("p\u00e4sswort"));

        assertTrue(KiiUser.isValidCountry("JP"));
        assertFalse(KiiUser.isValidCountry("jp"));
        assertFalse(KiiUser.isValidCountry("JPN"));

        assertTrue(KiiUser.isValidDisplayName("A"));
        // Fifty emoji pass though each takes two Java chars, while 51 letters fail, so the limit
        // of 50 is not counted in chars.
        assertTrue(KiiUser.isValidDisplayName("\uD83D\uDE00".repeat(50)));
        assertFalse(KiiUser.isValidDisplayName(repeat(51)));
        assertFalse(KiiUser.isValidDisplayName(""));
    }

    @Test
    public void bucketNameValidatorsDifferOnDash() {
        // Object bucket names allow a dash and file bucket names do not; both stop at 64
        // characters, with empty and null refused.
        assertTrue(KiiBucket.isValidBucketName("a-b_c9"));
        assertTrue(KiiBucket.isValidBucketName(repeat(64)));
        assertFalse(KiiBucket.isValidBucketName(repeat(65)));
        assertFalse(KiiBucket.isValidBucketName("a.b"));
        assertFalse(KiiBucket.isValidBucketName(""));

        assertTrue(KiiFileBucket.isValidFileBucketName("a_b9"));
        assertTrue(KiiFileBucket.isValidFileBucketName(repeat(64)));
        assertFalse(KiiFileBucket.isValidFileBucketName(repeat(65)));
        assertFalse(KiiFileBucket.isValidFileBucketName("a-b"));
        assertFalse(KiiFileBucket.isValidFileBucketName(null));
    }

    @Test
    public void byteArrayRoundTripsAndUserReservedKeysAreRefused() {
        KiiObject object = Kii.bucket(unique("bytes")).object();
        // All 256 byte values are set, so the round trip covers every value, including those
        // negative as Java bytes.
        byte[] all = new byte[256];
        for (int i = 0; i < all.length; i++) {
            all[i] = (byte) i;
        }
        object.set("data", all);
        assertArrayEquals(all, object.getByteArray("data"));
        // A stored null array and an absent key both read back as null.
        object.set("none", (byte[]) null);
        assertNull(object.getByteArray("none"));
        assertNull(object.getByteArray("missing"));

        KiiUser user = KiiUser.createWithUsername(unique("reserved"));
        // Each listed key is refused with IllegalArgumentException; any other key, such as hobby,
        // is stored and read back.
        for (String key : new String[] {"userID", "loginName", "emailAddress", "country"}) {
            assertThrows(key, IllegalArgumentException.class, () -> user.set(key, "x"));
        }
        user.set("hobby", "chess");
        assertEquals("chess", user.getString("hobby"));
    }

    @Test
    public void thumbnailIsJpegOfSmallPngAndNullForMissingFile() throws Exception {
        File png = FileTest.png(40, 30);
        byte[] thumbnail = ImageThumbnailUtil.createImageThumbnail(png.getPath());
        assertNotNull(thumbnail);
        // The first two bytes are the JPEG start marker, and decoding keeps the 40 by 30 size, so
        // this small PNG is not scaled.
        assertEquals((byte) 0xFF, thumbnail[0]);
        assertEquals((byte) 0xD8, thumbnail[1]);
        Bitmap decoded = BitmapFactory.decodeByteArray(thumbnail, 0, thumbnail.length);
        assertEquals(40, decoded.getWidth());
        assertEquals(30, decoded.getHeight());
        // A missing file gives null rather than an exception.
        assertNull(ImageThumbnailUtil.createImageThumbnail(png.getPath() + ".missing"));
    }
}
