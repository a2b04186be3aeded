/*
 * View for the activation status check, adding the callback that receives the server's response.
 */
package com.belvedex.keyboard.app.backend.views;

import com.belvedex.keyboard.app.backend.models.VerifyActivationCodeResponse;

public interface ICheckActivationCodeView extends IBaseView {
    void onCheckActivationCodeResponse(VerifyActivationCodeResponse results);
}
