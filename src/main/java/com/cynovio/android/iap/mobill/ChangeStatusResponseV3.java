package com.cynovio.android.iap.mobill;

import org.json.JSONException;

/**
 * Mobill v3 purchase status change response.
 */
class ChangeStatusResponseV3 extends MobillResponse {

    /**
     * AbstractMobillClientV3.executeRequest() finds this single-String constructor by reflection,
     * so its signature must stay.
     */
    ChangeStatusResponseV3(String body) throws JSONException {
        super(body);
    }

}
