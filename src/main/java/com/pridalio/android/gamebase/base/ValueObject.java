/*
 * Shared base for data classes read from JSON, with one static fromJson that hands the text to a
 * single Gson instance.
 */
package com.pridalio.android.gamebase.base;

import com.google.gson.Gson;

/**
 * Base of the data objects that Gamebase reads from JSON.
 */
public abstract class ValueObject {

    /**
     * One Gson instance, shared by every subclass and thread, serves all calls.
     */
    private static final Gson GSON = new Gson();

    protected ValueObject() {
    }

    /**
     * Gson fills the fields of the class, also through a private no-argument constructor.
     *
     * @return the object, or null when the JSON is null.
     */
    public static <T> T fromJson( String json, Class<T> classOfT ) {
        return GSON.fromJson( json, classOfT );
    }
}
