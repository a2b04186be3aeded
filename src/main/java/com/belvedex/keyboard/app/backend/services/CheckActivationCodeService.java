/*
 * Performs the activation status check for a device. checkActivationCode builds the GET endpoint
 * through BaseService, creates the call with the device id and sends it with this service as the
 * callback. onResponse forwards a 2xx reply with a body to the presenter's onVerificationResponse.
 * Any other reply reports VERIFICATION_FAILURE directly to the presenter, while transport failures
 * go through the base class's onBaseFailure with the same code and message.
 */
package com.belvedex.keyboard.app.backend.services;

import com.belvedex.keyboard.app.backend.BaseService;
import com.belvedex.keyboard.app.backend.data.ErrorCode;
import com.belvedex.keyboard.app.backend.data.ErrorMessage;
import com.belvedex.keyboard.app.backend.endpoints.CheckActivationCodeEndpoint;
import com.belvedex.keyboard.app.backend.models.VerifyActivationCodeResponse;
import com.belvedex.keyboard.app.backend.presenters.ICheckActivationCode;
import com.belvedex.keyboard.app.util.Utilities;

import retrofit2.Call;
import retrofit2.Response;

public class CheckActivationCodeService extends BaseService<VerifyActivationCodeResponse> {
    /**
     * Kept alongside the reference given to the base constructor so onResponse can reach the
     * check-specific success callback.
     */
    private final ICheckActivationCode iCheckActivationCode;

    public CheckActivationCodeService(ICheckActivationCode iCheckActivationCode) {
        super(iCheckActivationCode);
        this.iCheckActivationCode = iCheckActivationCode;
    }

    public void checkActivationCode(String deviceID) {

        Utilities.v("VerificationService checkActivationCode ", " deviceID =" +  deviceID);
        final CheckActivationCodeEndpoint endpoint = createEndpoint(CheckActivationCodeEndpoint.class);
        final Call<VerifyActivationCodeResponse> call = endpoint.checkActivationCode(deviceID);
        // This service itself is the callback, so the result arrives in onResponse or onFailure
        // below.
        sendRequest(call, this);
    }


    @Override
    public void onResponse(Call<VerifyActivationCodeResponse> call, Response<VerifyActivationCodeResponse> response) {
        if (response.isSuccessful() && response.body() != null) {
            iCheckActivationCode.onVerificationResponse(response.body());
        } else {
            // Any non-2xx status, or a successful reply with an empty body, maps to
            // VERIFICATION_FAILURE with its fixed message, so the progress indicator hides; the
            // server's error body is not read.
            iCheckActivationCode.onFailure(ErrorCode.VERIFICATION_FAILURE, ErrorMessage.VERIFICATION_FAILURE);
        }
    }

    @Override
    public void onFailure(Call<VerifyActivationCodeResponse> call, Throwable t) {
        // Network or parse failures share VERIFICATION_FAILURE with HTTP errors.
        onBaseFailure(call, t, ErrorMessage.VERIFICATION_FAILURE, ErrorCode.VERIFICATION_FAILURE);
    }
}
