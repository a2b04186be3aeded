/*
 * Presenter contract for activation code verification, with the same success and failure callbacks
 * as the status check.
 */
package com.belvedex.keyboard.app.backend.presenters;

import com.belvedex.keyboard.app.backend.models.VerifyActivationCodeResponse;

public interface IVerificationPresenter extends IBasePresenter {
    void onVerificationResponse(VerifyActivationCodeResponse verifyResponse);

    @Override
    public void onFailure(int errorType, String errorMsg);
}
