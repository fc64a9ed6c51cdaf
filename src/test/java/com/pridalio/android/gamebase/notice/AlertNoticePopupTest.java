/*
 * Drives AlertNoticePopup on a Robolectric activity: notice JSON becomes a LaunchingAlertNotice,
 * is shown, and its buttons are clicked. With a url, "Show details" starts WebViewActivity for a
 * result under request code 38294. After handleActivityResult the notice is shown again, and
 * "Close" ends it. Without a url only "Close" is offered. The closed field counts calls of the
 * close callback, so the tests can check that it fired exactly once.
 */
package com.pridalio.android.gamebase.notice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.pridalio.android.gamebase.base.ValueObject;
import com.pridalio.android.gamebase.launching.data.LaunchingAlertNotice;
import com.pridalio.android.gamebase.webview.WebViewActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class AlertNoticePopupTest {

    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
    private final AlertNoticePopup popup = new AlertNoticePopup();
    private int closed;

    private void show(String json) {
        popup.show(activity, ValueObject.fromJson(json, LaunchingAlertNotice.class), () -> closed++);
    }

    /**
     * Idling the main looper runs any work the click queued on the main thread before the
     * assertions look at its effect.
     */
    private static void click(AlertDialog dialog, int which) {
        dialog.getButton(which).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void detailButtonOpensTheWebPageAndTheNoticeComesBack() {
        show("{\"title\":\"Maintenance\",\"message\":\"Back soon\",\"url\":\"https://example.com/notice\"}");
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Maintenance", shadowOf(dialog).getTitle().toString());
        assertEquals("Back soon", shadowOf(dialog).getMessage().toString());
        assertEquals("Show details", dialog.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
        assertEquals("Close", dialog.getButton(DialogInterface.BUTTON_NEGATIVE).getText().toString());

        click(dialog, DialogInterface.BUTTON_POSITIVE);
        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(38294, started.requestCode);
        assertEquals(WebViewActivity.class.getName(), started.intent.getComponent().getClassName());
        // The started intent is replayed into a real WebViewActivity. This checks that the url
        // reached its WebView, which is found as the first child of the content view.
        WebViewActivity page = Robolectric.buildActivity(WebViewActivity.class, started.intent).setup().get();
        WebView webView = (WebView) ((ViewGroup) page.findViewById(android.R.id.content)).getChildAt(0);
        assertEquals("https://example.com/notice", shadowOf(webView).getLastLoadedUrl());
        assertEquals(0, closed);

        // Reporting back from the page, here with RESULT_CANCELED, must bring up a new dialog
        // rather than reuse the old one.
        popup.handleActivityResult(38294, Activity.RESULT_CANCELED, null);
        AlertDialog again = ShadowAlertDialog.getLatestAlertDialog();
        assertNotSame(dialog, again);
        assertTrue(again.isShowing());

        click(again, DialogInterface.BUTTON_NEGATIVE);
        assertFalse(again.isShowing());
        assertEquals(1, closed);
    }

    @Test
    public void noticeWithoutUrlHasOnlyACloseButtonAndClosesOnce() {
        show("{\"title\":\"Notice\",\"message\":\"Hello\"}");
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Close", dialog.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
        // Without a url the Close label sits on the positive button and the negative button is
        // hidden.
        assertEquals(View.GONE, dialog.getButton(DialogInterface.BUTTON_NEGATIVE).getVisibility());
        assertFalse(shadowOf(dialog).isCancelable());

        click(dialog, DialogInterface.BUTTON_POSITIVE);
        // A late result with the same request code after Close must not call the callback a second
        // time.
        popup.handleActivityResult(38294, Activity.RESULT_OK, null);
        assertEquals(1, closed);
    }
}
