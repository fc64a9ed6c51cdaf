/*
 * Static factories for GamebaseException; newError uses the cause's toString as the message, while
 * newErrorWithAppendMessage uses the given text and has no cause.
 */
package com.pridalio.android.gamebase.base;

/**
 * Builds the GamebaseException that an operation fails with.
 */
public final class GamebaseError {

    private GamebaseError() {
    }

    /**
     * The error carries the cause, and the cause's description as its message.
     */
    public static GamebaseException newError( String domain, int code, Throwable cause ) {
        // A null cause gives both a null message and a null cause.
        return new GamebaseException( domain, code, cause == null ? null : cause.toString(), cause );
    }

    public static GamebaseException newErrorWithAppendMessage( String domain, int code, String appendMessage ) {
        return new GamebaseException( domain, code, appendMessage );
    }
}
