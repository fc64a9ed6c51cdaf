/*
 * Exercises the PreferenceEncryptUtilV2 functions under Robolectric: a round trip through encrypt
 * and decrypt, decrypt failures that give null and log a report, null on an empty or null
 * password, and key derivation that repeats for the same inputs. A report is detected by scanning
 * logcat under the GamebaseReportError tag for the text of report 33.
 */
package com.pridalio.android.gamebase.base.preferences;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.util.Base64;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import javax.crypto.Cipher;

@RunWith(RobolectricTestRunner.class)
public class PreferenceEncryptUtilV2Test {

    private final Context context = RuntimeEnvironment.getApplication();

    private static boolean reported33() {
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("GamebaseReportError")) {
            if (item.msg.contains("PreferenceEncryptUtilV2 (33)")) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void encryptThenDecryptReturnsTheValue() {
        String encrypted = PreferenceEncryptUtilV2Kt.encrypt(context, "secret value", "p3@sswrd");

        assertNotEquals("secret value", encrypted);
        assertEquals("secret value", PreferenceEncryptUtilV2Kt.decrypt(context, encrypted, "p3@sswrd"));
    }

    @Test
    public void valueOfAnotherAppDecryptsToNullAndReports33() {
        // Encrypts directly with a key string that is not this context's, so the value stands for
        // one that another app wrote.
        String otherApp = PreferenceEncryptUtilV2Kt.runAESEncryption(Cipher.ENCRYPT_MODE, "otherkeyother.package0secret", "pw");

        assertNull(PreferenceEncryptUtilV2Kt.decrypt(context, otherApp, "pw"));
        assertTrue(reported33());
    }

    @Test
    public void corruptedValueDecryptsToNullAndReports33() {
        // Forty zero bytes, Base64-encoded without padding or wrapping, are valid Base64 that
        // decrypt is still expected to reject.
        String corrupted = Base64.encodeToString(new byte[40], Base64.NO_PADDING | Base64.NO_WRAP);

        assertNull(PreferenceEncryptUtilV2Kt.decrypt(context, corrupted, "pw"));
        assertTrue(reported33());
    }

    @Test
    public void nullOrEmptyPasswordGivesNull() {
        // Both the encrypt wrapper and the lower-level runAESEncryption are checked, one with an
        // empty password and one with a null password.
        assertNull(PreferenceEncryptUtilV2Kt.encrypt(context, "value", ""));
        assertNull(PreferenceEncryptUtilV2Kt.runAESEncryption(Cipher.DECRYPT_MODE, "AAAA", null));
    }

    @Test
    public void uniqueFixedStringIsTheSameTwice() {
        // AndroidKeyStore does not exist under Robolectric: the PBKDF2 fallback runs.
        String first = PreferenceEncryptUtilV2Kt.getUniqueFixedString(context);

        assertEquals(first, PreferenceEncryptUtilV2Kt.getUniqueFixedString(context));
        assertEquals(22, first.length());
    }

    @Test
    public void keysAreTheSameForTheSameInputAndDifferForAnotherSalt() {
        assertEquals(PreferenceEncryptUtilV2Kt.getKeyForContext(context, "key"),
            PreferenceEncryptUtilV2Kt.getKeyForContext(context, "key"));
        // Every call passes 25 as the third argument, so the two pairs differ only in their salt.
        assertEquals(PreferenceEncryptUtilV2Kt.derivePbkdf2Key("key", "salt1", 25),
            PreferenceEncryptUtilV2Kt.derivePbkdf2Key("key", "salt1", 25));
        assertNotEquals(PreferenceEncryptUtilV2Kt.derivePbkdf2Key("key", "salt1", 25),
            PreferenceEncryptUtilV2Kt.derivePbkdf2Key("key", "salt2", 25));
    }
}
