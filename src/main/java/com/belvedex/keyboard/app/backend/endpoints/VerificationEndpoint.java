/*
 * Declares a Retrofit POST call that sends a VerifyActivationCodeReq as the request body and
 * expects a VerifyActivationCodeResponse for the activation code check.
 */
package com.belvedex.keyboard.app.backend.endpoints;

import com.belvedex.keyboard.app.backend.data.ApiUrls;
import com.belvedex.keyboard.app.backend.models.VerifyActivationCodeReq;
import com.belvedex.keyboard.app.backend.models.VerifyActivationCodeResponse;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.POST;

public interface VerificationEndpoint {
    @POST(ApiUrls.VERIFY_ACTIVATION_CODE)
    Call<VerifyActivationCodeResponse> verifyCode(@Body VerifyActivationCodeReq verify);
}
