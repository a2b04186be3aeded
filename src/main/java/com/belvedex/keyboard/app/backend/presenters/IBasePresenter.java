/*
 * Common presenter contract: start, stop, the view context, and the failure callback that services
 * use.
 */
package com.belvedex.keyboard.app.backend.presenters;

import android.content.Context;

public interface IBasePresenter {
    void start();

    void stop();

    Context getViewContext();

    void onFailure(int errorType, String errorMsg);
}
