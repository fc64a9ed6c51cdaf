/*
 * Shows a launching alert notice in a dialog. When the notice has a URL, the dialog also offers a
 * detail button that opens the URL in WebViewActivity for result. show stores the activity, notice
 * and close callback in fields. The host activity must forward its onActivityResult to
 * handleActivityResult, which uses those fields to show the dialog again after the web view
 * returns. close clears the fields and fires the callback, which ends the cycle.
 */
package com.pridalio.android.gamebase.notice;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.text.TextUtils;

import com.pridalio.android.gamebase.Gamebase;
import com.pridalio.android.gamebase.GamebaseSystemInfo;
import com.pridalio.android.gamebase.base.log.Logger;
import com.pridalio.android.gamebase.base.ui.SimpleAlertDialog;
import com.pridalio.android.gamebase.launching.data.LaunchingAlertNotice;
import com.pridalio.android.gamebase.intent.WebViewIntentBuilder;
import com.pridalio.android.gamebase.webview.WebViewActivity;

public final class AlertNoticePopup {

    private Activity mActivity;
    private LaunchingAlertNotice mNoticeInfo;
    private CloseCallback mCloseListener;

    /**
     * Request code that lets handleActivityResult pick out the detail web view's result from other
     * results the host activity receives.
     */
    private static final int REQ_CALLBACK_DETAIL = 38294;

    public interface CloseCallback {
        void onClosed();
    }

    public AlertNoticePopup() {
    }

    public void handleActivityResult( int requestCode, int resultCode, Intent data ) {

        // Results with other request codes have no effect, so the host can forward every result
        // here.
        if ( requestCode == REQ_CALLBACK_DETAIL ) {
            Logger.d( "AlertNoticePopup", "onActivityResult(RequestCode: " + requestCode + ", ResultCode: " + resultCode + ", data: " + data + ")" );

            // Re-show the popup after returning from the detail web view
            if ( mActivity != null && mNoticeInfo != null ) {
                show( mActivity, mNoticeInfo, mCloseListener );
            } else {
                Logger.w( "AlertNoticePopup", "mActivity == null || mNoticeInfo == null" );
                // close still runs so that any stored callback fires and the fields end up null.
                close();
            }
        }
    }

    private void close() {
        Logger.d( "AlertNoticePopup", "onClosed" );

        mActivity = null;
        mNoticeInfo = null;

        // Nulling the listener after it runs means a second close does not call it again.
        if ( mCloseListener != null ) {
            mCloseListener.onClosed();
            mCloseListener = null;
        }
    }

    /**
     * Each call replaces the stored activity, notice and callback, so the re-show from
     * handleActivityResult keeps the same callback for close to fire.
     */
    public void show( final Activity activity, final LaunchingAlertNotice noticeInfo, final CloseCallback closeListener ) {
        mActivity = activity;
        mNoticeInfo = noticeInfo;
        mCloseListener = closeListener;

        DialogInterface.OnClickListener closeClickListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick( DialogInterface dialogInterface, int which ) {
                close();
            }
        };

        final String url = noticeInfo.getUrl();
        // An empty or null URL leaves out the detail button, so the dialog offers only the close
        // button.
        if ( !TextUtils.isEmpty( url ) ) {
            String detailButtonTitle = GamebaseSystemInfo.getInstance().getGamebaseLanguage().getLocalizedStringValue( "common_show_detail_button" );
            DialogInterface.OnClickListener detailClickListener = new DialogInterface.OnClickListener() {
                @Override
                public void onClick( DialogInterface dialogInterface, int which ) {
                    WebViewIntentBuilder intentBuilder = new WebViewIntentBuilder( activity, WebViewActivity.class );
                    intentBuilder.setUrl( url );
                    intentBuilder.setNavigationBarVisible( false );
                    intentBuilder.setDebugMode( Gamebase.isDebugMode() );

                    // close is not called here, so the callback stays pending until
                    // handleActivityResult shows the dialog again and the user closes it.
                    activity.startActivityForResult( intentBuilder, REQ_CALLBACK_DETAIL );
                }
            };

            SimpleAlertDialog.show( activity,
                noticeInfo.getTitle(),
                noticeInfo.getMessage(),
                detailButtonTitle,
                detailClickListener,
                GamebaseSystemInfo.getInstance().getGamebaseLanguage().getLocalizedStringValue( "common_close_button" ),
                closeClickListener,
                false );
        } else {
            SimpleAlertDialog.show( activity,
                noticeInfo.getTitle(),
                noticeInfo.getMessage(),
                GamebaseSystemInfo.getInstance().getGamebaseLanguage().getLocalizedStringValue( "common_close_button" ),
                closeClickListener,
                false );
        }
    }

}
