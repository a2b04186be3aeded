/*
 * Presenter contract for the activation status check; it adds the success callback carrying the
 * server's response to the base failure callback.
 */
package com.belvedex.keyboard.app.backend.presenters;

import com.belvedex.keyboard.app.backend.models.VerifyActivationCodeResponse;

public interface ICheckActivationCode extends IBasePresenter {
    void onVerificationResponse(VerifyActivationCodeResponse verifyResponse);

    @Override
    public void onFailure(int errorType, String errorMsg);
}
