/*
 * An exception that carries a domain string and an int code beside the usual message and cause. It
 * also holds a map of string extras that code can add after construction and read back by key.
 */
package com.pridalio.android.gamebase.base;

import java.util.HashMap;
import java.util.Map;

/**
 * A Gamebase error: the domain (the class that raised it), its error code and message, and extra
 * values read by key (e.g. the forced-mapping ticket of a login error).
 */
public class GamebaseException extends Exception {

    private final String mDomain;
    private final int mCode;
    /**
     * Extras start empty, and putExtra with a key already present replaces its value.
     */
    private final Map<String, String> mExtras = new HashMap<>();

    public GamebaseException( String domain, int code, String message ) {
        // The three-argument form always leaves getCause null.
        this( domain, code, message, null );
    }

    public GamebaseException( String domain, int code, String message, Throwable cause ) {
        super( message, cause );
        mDomain = domain;
        mCode = code;
    }

    public String getDomain() {
        return mDomain;
    }

    public int getCode() {
        return mCode;
    }

    public void putExtra( String key, String value ) {
        mExtras.put( key, value );
    }

    /**
     * @return the extra stored under the key, or null when there is none.
     */
    public String getExtraString( String key ) {
        return mExtras.get( key );
    }
}
