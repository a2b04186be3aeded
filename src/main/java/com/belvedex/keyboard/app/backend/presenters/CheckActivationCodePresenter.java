/*
 * Drives the activation status check for one device. start shows progress and hands the stored
 * device id to a CheckActivationCodeService, which was created with this presenter as its callback
 * target. The service later calls back onVerificationResponse or onFailure, and each of these
 * hides progress before passing the result or error to the view.
 */
package com.belvedex.keyboard.app.backend.presenters;

import android.content.Context;
import android.util.Log;

import com.belvedex.keyboard.app.backend.models.VerifyActivationCodeResponse;
import com.belvedex.keyboard.app.backend.services.CheckActivationCodeService;
import com.belvedex.keyboard.app.backend.views.ICheckActivationCodeView;
import com.belvedex.keyboard.app.util.Utilities;

public class CheckActivationCodePresenter implements ICheckActivationCode {

    private final ICheckActivationCodeView verificationView;
    private final CheckActivationCodeService checkActivationCodeService;
    /**
     * Set once in the constructor and sent unchanged on each start call.
     */
    private String deviceId;

    public CheckActivationCodePresenter(ICheckActivationCodeView verificationView, String deviceId) {
        this.verificationView = verificationView;
        this.deviceId = deviceId;
        this.checkActivationCodeService = new CheckActivationCodeService(this);
    }

    @Override
    public void onVerificationResponse(VerifyActivationCodeResponse verifyResponse) {
        // The service only calls this with a non-null body, and the toString call here depends on
        // that.
        Log.d("ActivationCodeActivity", " onVerificationResponse verifyResponse =" + verifyResponse.toString());
        // The response contents are kept out of the log file
        Utilities.v("onVerificationResponse", " verifyResponse received");
        verificationView.hideProgress();
        verificationView.onCheckActivationCodeResponse(verifyResponse);
    }

    @Override
    public void start() {
        // Progress is shown before the request so that either callback has a shown state to hide.
        verificationView.showProgress();
        Log.d("ActivationCodeActivity", " start deviceId =" + deviceId);
        checkActivationCodeService.checkActivationCode(deviceId);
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
        Log.d("ActivationCodeActivity", " onFailure message =" + errorMsg.toString());
        verificationView.hideProgress();
        verificationView.showMessage(errorType, errorMsg);
    }
}
