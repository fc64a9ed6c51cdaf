/*
 * Data object that Gson fills from the JSON keys title, message and url; a key missing from the
 * JSON leaves its getter returning null.
 */
package com.pridalio.android.gamebase.launching.data;

import com.pridalio.android.gamebase.base.ValueObject;

/**
 * An alert notice of the launching information: a title, a message and, optionally, the URL of a
 * detail page.
 */
public final class LaunchingAlertNotice extends ValueObject {

    private String title;
    private String message;
    private String url;

    /**
     * The constructor is private, so callers get instances through ValueObject.fromJson.
     */
    private LaunchingAlertNotice() {
        super();
    }

    public String getTitle() {
        return title;
    }

    public String getMessage() {
        return message;
    }

    public String getUrl() {
        return url;
    }
}
