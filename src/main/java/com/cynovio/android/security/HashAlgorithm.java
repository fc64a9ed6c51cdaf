/*
 * Wraps a MessageDigest for a chainable hash-then-hex call. hash() stores the digest of the input
 * in a field that toString() then renders. hash must therefore run before toString, and each hash
 * replaces the previous result.
 */
package com.cynovio.android.security;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * A message digest: {@code HashAlgorithm.md5().hash(s).toString()} is the lower-case hex digest of
 * the UTF-8 bytes of s.
 */
public final class HashAlgorithm {

    private final MessageDigest digest;
    private byte[] hash;

    private HashAlgorithm(MessageDigest digest) {
        this.digest = digest;
    }

    public static HashAlgorithm md5() throws NoSuchAlgorithmException {
        return new HashAlgorithm(MessageDigest.getInstance("MD5"));
    }

    public HashAlgorithm hash(String input) {
        // MessageDigest.digest resets the digest after use, so the same instance can hash again.
        hash = digest.digest(input.getBytes(StandardCharsets.UTF_8));
        return this;
    }

    @Override
    public String toString() {
        StringBuilder hex = new StringBuilder();
        for (byte b : hash) {
            // b & 0xff turns the signed byte into 0..255 so that %02x prints two digits, e.g. -1
            // becomes ff rather than ffffffff; the 16 bytes of an MD5 digest give 32 characters.
            hex.append(String.format("%02x", b & 0xff));
        }
        return hex.toString();
    }
}
