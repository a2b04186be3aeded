/*
 * Common view contract the presenters drive: progress display, error messages and context.
 */
package com.belvedex.keyboard.app.backend.views;

import android.content.Context;

public interface IBaseView {

    void showProgress();

    void hideProgress();

    void showMessage(int error_type, String errorMsg);

    Context getViewContext();
}
