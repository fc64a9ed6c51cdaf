// Stand-in for com.gaa.sdk.auth.GaaSignInClient of the ONE store auth SDK (not served by any registry
// here): launches the ONE store login. The flow ends with the response code set by a test through
// setSignInResponseCode (the static method is for tests only), canceled by the user until then.
package com.gaa.sdk.auth;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public class GaaSignInClient {
    private static int signInResponseCode = 1;

    private GaaSignInClient() {
    }

    public static GaaSignInClient getClient(Context context) {
        return new GaaSignInClient();
    }

    /**
     * The activity is ignored in this stub and no login screen is shown, unlike the ONE store SDK,
     * whose sign-in flow opens its login screen from that activity.
     */
    public void launchSignInFlow(Activity activity, final OnAuthListener listener) {
        final SignInResult result;
        synchronized (GaaSignInClient.class) {
            result = new SignInResult(signInResponseCode,
                    signInResponseCode == 0 ? "Success." : signInResponseCode == 1 ? "User canceled." : null);
        }
        // The answer arrives later on the main thread, as after the login screen.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                listener.onResponse(result);
            }
        });
    }

    /** Test only: the response code the login flow ends with. */
    public static synchronized void setSignInResponseCode(int responseCode) {
        signInResponseCode = responseCode;
    }
}
