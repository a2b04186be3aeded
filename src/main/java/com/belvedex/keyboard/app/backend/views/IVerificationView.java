/*
 * View for activation code verification, adding the callback that receives the verification
 * response.
 */
package com.belvedex.keyboard.app.backend.views;

import com.belvedex.keyboard.app.backend.models.VerifyActivationCodeResponse;

public interface IVerificationView extends IBaseView {
    void onVerificationResponse(VerifyActivationCodeResponse results);
}
