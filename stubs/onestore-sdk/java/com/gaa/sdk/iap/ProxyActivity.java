// Stand-in for com.gaa.sdk.iap.ProxyActivity of the ONE store IAP SDK: the activity that hosts the
// SDK's payment, login and update screens.
package com.gaa.sdk.iap;

import android.app.Activity;

public class ProxyActivity extends Activity {
}
