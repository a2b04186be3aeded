/*
 * Sends an activation code verification request. verifyCode logs only the device id, creates the
 * POST endpoint through BaseService, builds the call with the request as its body and sends it
 * with this service as the callback. A 2xx reply with a non-null body goes to the presenter's
 * onVerificationResponse. Other replies report VERIFICATION_FAILURE to the presenter, and
 * transport failures pass through onBaseFailure with that same code and message.
 */
package com.belvedex.keyboard.app.backend.services;

import com.belvedex.keyboard.app.backend.BaseService;
import com.belvedex.keyboard.app.backend.data.ErrorCode;
import com.belvedex.keyboard.app.backend.data.ErrorMessage;
import com.belvedex.keyboard.app.backend.endpoints.VerificationEndpoint;
import com.belvedex.keyboard.app.backend.models.VerifyActivationCodeReq;
import com.belvedex.keyboard.app.backend.models.VerifyActivationCodeResponse;
import com.belvedex.keyboard.app.backend.presenters.IVerificationPresenter;
import com.belvedex.keyboard.app.util.Utilities;

import retrofit2.Call;
import retrofit2.Response;

public class VerificationService extends BaseService<VerifyActivationCodeResponse> {
    /**
     * Typed as the verification presenter so the success callback is reachable; the base class
     * gets the same object.
     */
    private final IVerificationPresenter verificationPresenter;

    public VerificationService(IVerificationPresenter verificationPresenter) {
        super(verificationPresenter);
        this.verificationPresenter = verificationPresenter;
    }

    /**
     * A null request does not throw in the log line; otherwise the request is passed to the
     * endpoint as given.
     */
    public void verifyCode(VerifyActivationCodeReq verifyRequest) {

        // The activation code is kept out of the log file
        Utilities.v("VerificationService verifyCode ", " verifyRequest device_id ="
                + (verifyRequest != null ? verifyRequest.getDevice_id() : null));
        final VerificationEndpoint endpoint = createEndpoint(VerificationEndpoint.class);
        final Call<VerifyActivationCodeResponse> call = endpoint.verifyCode(verifyRequest);
        sendRequest(call, this);
    }


    @Override
    public void onResponse(Call<VerifyActivationCodeResponse> call, Response<VerifyActivationCodeResponse> response) {

        Utilities.v("VerificationService onResponse ", " response.isSuccessful() ="+response.isSuccessful());
        if (response.isSuccessful() && response.body() != null) {
            verificationPresenter.onVerificationResponse(response.body());
        } else {
            // Non-2xx replies, and successful ones with no body, all become VERIFICATION_FAILURE
            // with the same message as network failures, so the view leaves its progress state.
            verificationPresenter.onFailure(ErrorCode.VERIFICATION_FAILURE, ErrorMessage.VERIFICATION_FAILURE);
        }
    }

    @Override
    public void onFailure(Call<VerifyActivationCodeResponse> call, Throwable t) {
        // Network and conversion failures use the same code and message as HTTP errors, so the
        // view cannot tell them apart by error type.
        onBaseFailure(call, t, ErrorMessage.VERIFICATION_FAILURE, ErrorCode.VERIFICATION_FAILURE);
    }
}
