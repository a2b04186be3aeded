/*
 * Runs activation code verification. The caller first sets a VerifyActivationCodeReq; start then
 * shows progress and sends it through a VerificationService built with this presenter as its
 * callback target. The service answers through onVerificationResponse or onFailure. Both hide
 * progress, then pass the response, or the error code and message, to the view. stop only hides
 * progress.
 */
package com.belvedex.keyboard.app.backend.presenters;

import android.content.Context;

import com.belvedex.keyboard.app.backend.models.VerifyActivationCodeReq;
import com.belvedex.keyboard.app.backend.models.VerifyActivationCodeResponse;
import com.belvedex.keyboard.app.backend.services.VerificationService;
import com.belvedex.keyboard.app.backend.views.IVerificationView;
import com.belvedex.keyboard.app.util.Utilities;

public class VerificationPresenter implements IVerificationPresenter {
    
    private final IVerificationView verificationView;
    /**
     * Null until setVerifyCodeRequest is called; start sends whatever is stored here, so the
     * request must be set first.
     */
    private VerifyActivationCodeReq verifyActivationCodeReq;
    private final VerificationService verificationService;
    
    public VerificationPresenter(IVerificationView verificationView) {
        this.verificationView = verificationView;
        this.verificationService = new VerificationService(this);
    }

    public void setVerifyCodeRequest(VerifyActivationCodeReq verifyActivationCodeReq) {
        // The activation code is kept out of the log file
        Utilities.v("setVerifyCodeRequest", " setVerifyCodeRequest device_id =" + verifyActivationCodeReq.getDevice_id());
        this.verifyActivationCodeReq = verifyActivationCodeReq;
    }

    @Override
    public void onVerificationResponse(VerifyActivationCodeResponse verifyResponse) {
        // The response contents are kept out of the log file
        Utilities.v("onVerificationResponse", " verifyResponse received");
        verificationView.hideProgress();
        verificationView.onVerificationResponse(verifyResponse);
    }

    @Override
    public void start() {
        verificationView.showProgress();
        verificationService.verifyCode(verifyActivationCodeReq);
    }

    @Override
    public void stop() {
        verificationView.hideProgress();
    }

    @Override
    public Context getViewContext() {
        return verificationView.getViewContext();
    }

    @Override
    public void onFailure(int errorType, String errorMsg) {
        verificationView.hideProgress();
        verificationView.showMessage(errorType, errorMsg);
    }
}
