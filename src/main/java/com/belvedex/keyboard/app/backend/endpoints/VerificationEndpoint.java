package com.belvedex.keyboard.app.backend.endpoints;

import com.belvedex.keyboard.app.backend.models.VerifyActivationCodeReq;
import com.belvedex.keyboard.app.backend.models.VerifyActivationCodeResponse;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.POST;

public interface VerificationEndpoint {
    /**
     * Posts the request object as the JSON body; its field names become the wire keys.
     */
    @POST("api/v1/activationcode/verifyactivationcode")
    Call<VerifyActivationCodeResponse> verifyCode(@Body VerifyActivationCodeReq verify);
}
