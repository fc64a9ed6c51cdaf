/*
 * Builds and shows an AlertDialog in one call. The one-button overload delegates to the full form,
 * passing a null negative label and a null listener.
 */
package com.pridalio.android.gamebase.base.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;

/**
 * Shows an AlertDialog with a title, a message and the given buttons.
 */
public final class SimpleAlertDialog {

    private SimpleAlertDialog() {
    }

    public static void show( Activity activity, String title, String message,
                             String positiveLabel, DialogInterface.OnClickListener positiveListener,
                             String negativeLabel, DialogInterface.OnClickListener negativeListener,
                             boolean cancelable ) {
        // The dialog is tied to the given Activity's window, so call this on the main thread while
        // that activity is alive. With cancelable false, Back and outside touches do not dismiss
        // the dialog, so only the buttons close it.
        new AlertDialog.Builder( activity )
            .setTitle( title )
            .setMessage( message )
            .setPositiveButton( positiveLabel, positiveListener )
            .setNegativeButton( negativeLabel, negativeListener )
            .setCancelable( cancelable )
            .show();
    }

    /**
     * A dialog with one button.
     */
    public static void show( Activity activity, String title, String message,
                             String positiveLabel, DialogInterface.OnClickListener positiveListener,
                             boolean cancelable ) {
        // AlertDialog leaves out a button whose label is null, which is how this form ends up with
        // a single button.
        show( activity, title, message, positiveLabel, positiveListener, null, null, cancelable );
    }
}
