/*
 * Wraps the reservation response and exposes its result object as a MobillReservation.
 */
package com.cynovio.android.iap.mobill;

import androidx.annotation.NonNull;

import org.json.JSONException;

class ReservationResponseV3 extends MobillResponse {

    ReservationResponseV3(@NonNull String body) throws JSONException {
        super(body);
    }

    MobillReservation getReservation() throws JSONException {
        // getJSONObject throws JSONException when result is missing or not an object; the client
        // reads it only after isFailure is false.
        return new MobillReservation(getJSONObject().getJSONObject("result"));
    }

}
