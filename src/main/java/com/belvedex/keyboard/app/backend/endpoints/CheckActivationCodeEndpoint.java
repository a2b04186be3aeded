/*
 * Declares a Retrofit GET call that asks the server about a device's activation, sending the
 * device id as the device_id query parameter.
 */
package com.belvedex.keyboard.app.backend.endpoints;

import com.belvedex.keyboard.app.backend.data.ApiUrls;
import com.belvedex.keyboard.app.backend.models.VerifyActivationCodeResponse;

import retrofit2.Call;
import retrofit2.http.GET;
import retrofit2.http.Query;

public interface CheckActivationCodeEndpoint {
    @GET(ApiUrls.CHECK_ACTIVATION_CODE)
    Call<VerifyActivationCodeResponse> checkActivationCode(@Query("device_id") String deviceID);
}
