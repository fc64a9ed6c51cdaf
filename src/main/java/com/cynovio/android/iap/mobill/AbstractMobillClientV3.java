/*
 * Runs an HTTP request and turns a successful body into a typed Mobill response through
 * reflection. An unsuccessful status becomes a MobillException with the response code and message.
 * An IOException becomes a network error, and any failure to construct the response becomes a
 * developer error. Each response class must declare a constructor that takes the body String.
 */
package com.cynovio.android.iap.mobill;

import com.cynovio.android.http.DefaultHttpResponse;
import com.cynovio.android.http.HttpClient;
import com.cynovio.android.http.HttpRequest;

import java.io.IOException;
import java.lang.reflect.Constructor;

/**
 * An abstract base class for the Mobill v3 client.
 */
abstract class AbstractMobillClientV3 implements MobillClient {
    <T extends MobillResponse> T executeRequest(HttpRequest request, Class<T> responseClass)
            throws MobillException {
        DefaultHttpResponse response;
        try {
            response = HttpClient.execute(request, DefaultHttpResponse.class);
            if (!response.isSuccessful()) {
                throw new MobillException(response.getCode(), response.getMessage());
            }
        } catch (IOException e) {
            throw MobillExceptions.newNetworkError(e.toString(), e);
        }

        MobillResponse mobillResponse;
        try {
            // getDeclaredConstructor also finds package-private constructors, such as the one in
            // ChangeStatusResponseV3.
            Constructor<T> constructor = responseClass.getDeclaredConstructor(String.class);
            mobillResponse = constructor.newInstance(response.getBody());
        } catch (Exception e) {
            throw MobillExceptions.newDeveloperError(e.toString(), e);
        }

        return responseClass.cast(mobillResponse);
    }

}
