/*
 * Stand-in for the Gamebase login's token manager, the concrete side of GBTokenManagerBase that
 * belongs to the sign-in service and cannot be had here. A login is processing from
 * onLoginStarted until onLoginFinished hands over the logged-in TokenInfo.
 */
package com.pridalio.android.gamebase.auth.strategy;

import com.pridalio.android.gamebase.tokeninfo.TokenInfo;

public class LoginTokenManager extends GBTokenManagerBase {

    public void onLoginStarted() {
        setProcessing( true );
    }

    public void onLoginFinished( TokenInfo loggedInInfo ) {
        setLoggedInInfo( loggedInInfo );
        setProcessing( false );
    }
}
