// Stand-in for com.gaa.sdk.auth.OnAuthListener of the ONE store auth SDK: receives the login result.
package com.gaa.sdk.auth;

public interface OnAuthListener {
    void onResponse(SignInResult signInResult);
}
