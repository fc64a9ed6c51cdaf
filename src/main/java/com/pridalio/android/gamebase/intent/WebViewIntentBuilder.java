/*
 * An Intent subclass that targets a given activity class and stores the URL, the navigation-bar
 * flag and the debug flag as extras under the public keys. WebViewActivity reads these back. Each
 * setter returns this, so calls chain and the result can go straight to startActivity.
 */
package com.pridalio.android.gamebase.intent;

import android.content.Context;
import android.content.Intent;

/**
 * The Intent that starts a web view activity, with the page and how to show it as extras.
 */
public class WebViewIntentBuilder extends Intent {

    /**
     * These keys are shared with WebViewActivity. If a flag is never set, the activity shows the
     * navigation bar and leaves debugging off.
     */
    public static final String EXTRA_URL = "com.pridalio.android.gamebase.webview.URL";
    public static final String EXTRA_NAVIGATION_BAR_VISIBLE = "com.pridalio.android.gamebase.webview.NAVIGATION_BAR_VISIBLE";
    public static final String EXTRA_DEBUG_MODE = "com.pridalio.android.gamebase.webview.DEBUG_MODE";

    public WebViewIntentBuilder( Context context, Class<?> activityClass ) {
        super( context, activityClass );
    }

    public WebViewIntentBuilder setUrl( String url ) {
        putExtra( EXTRA_URL, url );
        return this;
    }

    public WebViewIntentBuilder setNavigationBarVisible( boolean visible ) {
        putExtra( EXTRA_NAVIGATION_BAR_VISIBLE, visible );
        return this;
    }

    public WebViewIntentBuilder setDebugMode( boolean debugMode ) {
        putExtra( EXTRA_DEBUG_MODE, debugMode );
        return this;
    }
}
