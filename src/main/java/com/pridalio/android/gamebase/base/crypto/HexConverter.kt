/*
 * Kotlin extensions that convert between byte arrays and hexadecimal strings.
 */
package com.pridalio.android.gamebase.base.crypto

/**
 * @return the bytes as lower-case hexadecimal, two characters a byte.
 */
fun ByteArray.bytesToHex(): String {
    // A negative byte prints as its unsigned value, so -1 becomes "ff".
    return joinToString("") { "%02x".format(it) }
}

/**
 * @return the bytes written as hexadecimal, two characters a byte.
 */
fun String.hexToBytes(): ByteArray {
    // Each two-character chunk is parsed in base 16, so "ff" gives 255, which toByte turns into
    // -1.
    return chunked(2).map { it.toInt(16).toByte() }.toByteArray()
}
