/*
 * Reads the WebViewIntentBuilder extras and sets the window and debugging options. It then shows a
 * full-screen WebView and loads the URL.
 */
package com.pridalio.android.gamebase.webview;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.Window;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.pridalio.android.gamebase.intent.WebViewIntentBuilder;

/**
 * Shows the page of the URL it is started with (see WebViewIntentBuilder) in a WebView; the title
 * bar stands for the navigation bar. Back returns to the activity that started it.
 */
public class WebViewActivity extends Activity {

    @Override
    protected void onCreate( Bundle savedInstanceState ) {
        super.onCreate( savedInstanceState );
        Intent intent = getIntent();

        // requestWindowFeature only takes effect before setContentView, so this check comes first.
        // The extra defaults to true, which keeps the title bar when the extra is absent.
        if ( !intent.getBooleanExtra( WebViewIntentBuilder.EXTRA_NAVIGATION_BAR_VISIBLE, true ) ) {
            requestWindowFeature( Window.FEATURE_NO_TITLE );
        }
        // This switch is static and applies to every WebView in the process, not only this one;
        // when the extra is absent it is off.
        WebView.setWebContentsDebuggingEnabled( intent.getBooleanExtra( WebViewIntentBuilder.EXTRA_DEBUG_MODE, false ) );

        WebView webView = new WebView( this );
        // Links open in this WebView, not in a browser.
        webView.setWebViewClient( new WebViewClient() );
        setContentView( webView );
        webView.loadUrl( intent.getStringExtra( WebViewIntentBuilder.EXTRA_URL ) );
    }
}
