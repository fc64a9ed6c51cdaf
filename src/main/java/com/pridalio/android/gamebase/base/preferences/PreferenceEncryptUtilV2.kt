/*
 * Encrypts and decrypts strings with AES in CBC mode, using a key and IV that PBKDF2 derives from
 * a caller password and a random salt stored inside the output. encrypt prepends the app's key
 * prefix (app key, package name and first install time) before runAESEncryption, and decrypt
 * checks and strips that prefix afterwards. getUniqueFixedString turns the same prefix into an
 * HMAC string with an Android keystore key, and falls back to a PBKDF2 value if the keystore
 * fails. Cipher-path failures are logged, reported with code 33 and returned as null.
 */
package com.pridalio.android.gamebase.base.preferences

import android.content.Context
import android.content.pm.PackageManager
import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyProperties
import android.util.Base64
import com.pridalio.android.gamebase.base.GamebaseException
import com.pridalio.android.gamebase.base.crypto.bytesToHex
import com.pridalio.android.gamebase.base.crypto.hexToBytes
import com.pridalio.android.gamebase.base.log.Logger
import com.pridalio.android.gamebase.common.AppInfoUtil
import com.pridalio.android.gamebase.common.SafeExecutor
import com.pridalio.android.gamebase.util.PackageInfoUtil
import com.pridalio.android.gamebase.util.StringMasker
import com.pridalio.android.gamebase.reportError
import java.nio.charset.Charset
import java.security.KeyStore
import java.security.SecureRandom
import javax.crypto.Cipher
import javax.crypto.KeyGenerator
import javax.crypto.Mac
import javax.crypto.SecretKey
import javax.crypto.SecretKeyFactory
import javax.crypto.spec.IvParameterSpec
import javax.crypto.spec.PBEKeySpec
import javax.crypto.spec.SecretKeySpec

private const val TAG = "PreferenceEncryptUtilV2"

private const val DOMAIN = "com.pridalio.android.gamebase.base.preferences.PreferenceEncryptUtilV2"

private const val MAGIC_CODE2 = "61244b2a"

private const val SECRET_KEY_ALIAS = "gamebase_preference_encryption_v2_cipher_key"

private val charset = Charset.forName("UTF-8")

private val cipherLock = Any()

/**
 * Output is Base64 without padding or wrapping, laid out as 8 random bytes, 4 marker bytes,
 * ciphertext, the 8-byte salt and 8 more random bytes.
 */
fun encrypt(context: Context, value: String, password: String): String? {
    return runAESEncryption(
        Cipher.ENCRYPT_MODE,
        getKeyPrefix(context) + value,
        password
    )
}

fun decrypt(context: Context, encrypted: String, password: String?): String? {
    return decryptValue(context, encrypted, password)
}

private fun decryptValue(context: Context, encrypted: String, password: String?): String? {
    // Decryption runs before the prefix is built, so the prefix check below only sees plaintext
    // that passed the cipher and UTF-8 checks.
    val decrypted: String? = runAESEncryption(Cipher.DECRYPT_MODE, encrypted, password)
    val keyPrefix: String = getKeyPrefix(context)

    if (!decrypted.isNullOrEmpty()) {
        // A value encrypted under another app key, package or install time decrypts but fails
        // here, giving null and a report.
        return if (decrypted.startsWith(keyPrefix)) {
            decrypted.substring(keyPrefix.length)
        } else {
            val errorString = "Decrypted value does not start with prefix : ${StringMasker.mask(decrypted)}"
            val errorObject = GamebaseException(DOMAIN, 33, errorString)
            Logger.e(TAG, "Encrypted string is corrupted!!")
            reportError("$TAG.decryptValue", null, errorObject)
            null
        }
    } else {
        // Reached on a null result too, so cipher failures are reported a second time from here.
        val errorString = "Decrypted value is empty!"
        val errorObject = GamebaseException(DOMAIN, 33, errorString)
        Logger.e(TAG, "Encrypted string is corrupted!!")
        reportError("$TAG.decryptValue", null, errorObject)
    }
    return null
}

// AES 암호화
fun runAESEncryption(mode: Int, target: String, password: String?): String? {
    // A null or empty password returns null without logging or reporting.
    if (password.isNullOrEmpty()) {
        return null
    }

    var encrypted: ByteArray?
    lateinit var decrypted: ByteArray
    lateinit var saltStart: ByteArray
    lateinit var saltMiddle: ByteArray
    lateinit var saltEnd: ByteArray

    try {
        val saltSize = 8
        when (mode) {
            Cipher.ENCRYPT_MODE -> {
                saltStart = ByteArray(saltSize)
                saltMiddle = ByteArray(saltSize)
                saltEnd = ByteArray(saltSize)

                val random = SecureRandom()
                random.nextBytes(saltStart)
                random.nextBytes(saltMiddle)
                random.nextBytes(saltEnd)

                decrypted = target.toByteArray(charset)
            }

            Cipher.DECRYPT_MODE -> {
                // Flags must match the encode step at the end of encryption, or the decoded layout
                // will not line up.
                val combined = Base64.decode(target, Base64.NO_PADDING or Base64.NO_WRAP)
                val totalCount = combined.size

                // Bytes 8 to 11 hold the marker written after the leading random bytes; input
                // shorter than 12 bytes throws here and ends in the outer catch.
                val magicCode = combined.slice(8 until 12).toByteArray().bytesToHex()

                // Example: a 16-byte ciphertext gives a 44-byte blob, so encrypted is bytes 12 to
                // 27, saltEnd is 28 to 35 and the trailing 36 to 43 are ignored.
                encrypted = combined.slice(12 until totalCount - 16).toByteArray()
                saltEnd = combined.slice(totalCount - 16 until totalCount - 8).toByteArray()

                if (magicCode != MAGIC_CODE2) {
                    val errorString =
                        "Exception from 'runAESEncryption' : Wrong Magic Code1 : $magicCode"
                    val errorObject = GamebaseException(DOMAIN, 33, errorString)
                    Logger.e(TAG, "Encrypted string is corrupted!!")
                    reportError("$TAG.runAESEncryption(Cipher.DECRYPT_MODE)", null, errorObject)
                    return null
                }

                decrypted = encrypted
            }
        }

        // 384 bits give 48 bytes: the first 32 become the AES-256 key and the next 16 the IV, so
        // the IV depends only on password and saltEnd.
        val secretKeyBit = 384
        val factory = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA1")
        // Only saltEnd feeds the derivation; saltStart and saltMiddle are stored but never read
        // back. Any mode other than encrypt or decrypt leaves saltEnd unset, so this throws and
        // returns null through the catch.
        val spec = PBEKeySpec(password.toCharArray(), saltEnd, 125, secretKeyBit)
        val secretKey = factory.generateSecret(spec)
        val keyBytes = secretKey.encoded
        val key = keyBytes.slice(0 until 32)
        val iv = keyBytes.slice(32 until 48)

        val cipher = Cipher.getInstance("AES/CBC/PKCS7Padding")
        val skeySpec = SecretKeySpec(key.toByteArray(), "AES")
        val ivSpec = IvParameterSpec(iv.toByteArray())

        when (mode) {
            Cipher.ENCRYPT_MODE -> {
                // init and doFinal run under the shared cipherLock, so calls from different
                // threads do these steps one at a time.
                encrypted = synchronized(cipherLock) {
                    cipher.init(mode, skeySpec, ivSpec)
                    cipher.doFinal(decrypted)
                }
                decrypted = saltStart + MAGIC_CODE2.hexToBytes() + encrypted + saltEnd
                // saltMiddle goes after saltEnd, which is why decryption reads the salt 16 bytes
                // from the end.
                val base64EncodedArray = Base64.encode(decrypted + saltMiddle, Base64.NO_PADDING or Base64.NO_WRAP)
                return String(base64EncodedArray, charset)
            }

            Cipher.DECRYPT_MODE -> {
                decrypted = synchronized(cipherLock) {
                    cipher.init(mode, skeySpec, ivSpec)
                    cipher.doFinal(decrypted)
                }
                return try {
                    // Bytes that are not valid UTF-8 are treated as corruption instead of being
                    // replaced.
                    decrypted.decodeToString(throwOnInvalidSequence = true)
                } catch (e: Exception) {
                    val errorString = "runAESEncryption(Cipher.DECRYPT_MODE, ${StringMasker.mask(target)}) has wrong character."
                    val errorObject = GamebaseException(DOMAIN, 33, errorString, e)
                    Logger.e(TAG, "Exception from decrypt by wrong character.")
                    reportError("$TAG.runAESEncryption(Cipher.DECRYPT_MODE)", null, errorObject)
                    return null
                }
            }
        }
    } catch (e: Exception) {
        val errorString = "Exception from encryption. mode : $mode"
        val errorObject = GamebaseException(DOMAIN, 33, errorString, e)
        Logger.e(TAG, errorString)
        reportError("$TAG.runAESEncryption($mode)", null, errorObject)
        return null
    }

    return null
}

/*
The encryption key is generated using an Android device's first installation time and package name.
 */
@Suppress("DEPRECATION", "UNCHECKED_CAST")
fun getUniqueFixedString(context: Context): String? {
    // Never returns null here, although the return type allows it.
    return hmacUniqueFixedString(context)
}

@Suppress("LocalVariableName")
private fun hmacUniqueFixedString(context: Context): String {
    val keyPrefix: String = getKeyPrefix(context)
    try {
        /*
        Generate or load a secretKey.
         */
        val keyStore = KeyStore.getInstance("AndroidKeyStore").also { it.load(null) }
        // The HMAC key is created once per install under the alias and reused by later calls.
        if (!keyStore.containsAlias(SECRET_KEY_ALIAS)) { // Generate a secretKey.
            Logger.v(TAG, "Generate secretKey.")
            KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_HMAC_SHA256, "AndroidKeyStore").apply {
                init(KeyGenParameterSpec.Builder(SECRET_KEY_ALIAS, KeyProperties.PURPOSE_SIGN).build())
            }.generateKey()
        } else { // Load a secretKey.
            Logger.v(TAG, "Load secretKey.")
        }

        val secretKey: SecretKey = (keyStore.getKey(SECRET_KEY_ALIAS, null)) as SecretKey
        val byteArray =
            Mac.getInstance(KeyProperties.KEY_ALGORITHM_HMAC_SHA256).apply {
                init(secretKey)
            }.run {
                // The same prefix always yields the same 32-byte MAC while the keystore key
                // exists, giving a 43-character string.
                update(keyPrefix.toByteArray())
                doFinal()
            }

        val base64EncodedArray = Base64.encode(byteArray, Base64.NO_PADDING or Base64.NO_WRAP)
        return String(base64EncodedArray, charset)
    } catch (e: Exception) {
        /*
        Error occur from generate or load a secretKey.
         */
        Logger.w(TAG, "Generate/Load secretKey failed. Get secretKey.")
        // This path gives a different string from the keystore path for the same prefix.
        return deriveKeyWithReversedSalt(keyPrefix)
    }
}

private fun deriveKeyWithReversedSalt(keyPrefix: String): String {
    // Derived key, salt, iteration count
    return derivePbkdf2Key(keyPrefix, keyPrefix.reversed(), 100)
}

fun getKeyPrefix(context: Context): String {
    // Parts are joined without separators; for example app key "A", package "p.q" and install time
    // 5 give "Ap.q5". A failed install-time lookup contributes "0".
    return (AppInfoUtil.getAppKey(context) ?: "tcgb") +
            (context.packageName ?: "gamebase") +
            getFirstInstallTime(context).toString()
}


/*
Fail from getting package info.
 */
@Suppress("DEPRECATION")
private fun getFirstInstallTime(context: Context): Long {
    val firstInstallTime: Long
    try {
        val packageInfo = PackageInfoUtil.getPackageInfoCompat(context.packageManager, context.packageName, PackageManager.GET_PERMISSIONS)
        firstInstallTime = packageInfo.firstInstallTime
    } catch (e: Exception) {
        Logger.w(TAG, "Exception from encryption")
        // The report is passed to SafeExecutor with the context, while the method still returns 0
        // right away.
        SafeExecutor.execute(context) {
            reportError(
                "$TAG.getUniqueFixedString.getFirstInstallTime",
                null,
                GamebaseException(DOMAIN, 33, "Fail from getting 'firstInstallTime'", e)
            )
        }
        return 0
    }
    return firstInstallTime
}

fun getKeyForContext(context: Context, key: String): String? {
    // The caller's key is the PBKDF2 password and the app prefix is the salt, with the default 25
    // iterations.
    return derivePbkdf2Key(key, getKeyPrefix(context))
}

/**
 * calculate the PBKDF2 key
 *
 * @param target ex : p3@sswrd
 * @param salt ex : mysalt
 * @param iteration (optional) default is 25
 * @return Base64 representation of PBKDF2 derived key
 */
fun derivePbkdf2Key(target: String, salt: String, iteration: Int = 25): String {
    val factory = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA1")
    val password: CharArray = target.toCharArray()
    val salt = salt.toByteArray()
    // 128 bits give a 16-byte key, which encodes to 22 Base64 characters without padding; the salt
    // bytes come from UTF-8.
    val keySpec = PBEKeySpec(password, salt, iteration, 128)

    val secretKey = factory.generateSecret(keySpec)
    val base64EncodedArray = Base64.encode(secretKey.encoded, Base64.NO_PADDING or Base64.NO_WRAP)
    return String(base64EncodedArray, charset)
}
