/*
 * Masks a string for logs by keeping two characters at each end and replacing the rest with
 * asterisks.
 */
package com.pridalio.android.gamebase.util;

/**
 * Hides a secret in log text: only its first and last two characters stay.
 */
public final class StringMasker {

    private static final int VISIBLE = 2;

    private StringMasker() {
    }

    public static String mask( String value ) {
        // A string of four characters or fewer is starred in full, so "abcd" gives "****"; keeping
        // both ends would show it whole.
        if ( value.length() <= VISIBLE * 2 ) {
            return value.replaceAll( ".", "*" );
        }
        // For "abcdefg" the loop adds three stars between "ab" and "fg", giving "ab***fg", the
        // same length as the input.
        StringBuilder masked = new StringBuilder( value.substring( 0, VISIBLE ) );
        for ( int i = VISIBLE; i < value.length() - VISIBLE; i++ ) {
            masked.append( '*' );
        }
        return masked.append( value.substring( value.length() - VISIBLE ) ).toString();
    }
}
