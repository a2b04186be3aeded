/*
 * A Retrofit Callback base whose subclasses supply onResponse and onFailure and drive their own
 * requests. The constructor checks the presenter and its context. It then builds an OkHttp client
 * with long timeouts and a Gson-converting Retrofit aimed at a base URL, which a system property
 * can override. Subclasses get endpoint proxies from createEndpoint and send calls through
 * sendRequest, which reports no-internet to the presenter instead of enqueuing. onBaseFailure
 * turns a failure into an error code and message for that presenter.
 */
package com.belvedex.keyboard.app.backend;

import androidx.annotation.NonNull;

import com.google.gson.JsonSyntaxException;
import com.belvedex.keyboard.app.backend.data.ErrorCode;
import com.belvedex.keyboard.app.backend.data.ErrorMessage;
import com.belvedex.keyboard.app.backend.presenters.IBasePresenter;
import com.belvedex.keyboard.app.util.Utilities;

import java.net.ConnectException;
import java.net.SocketTimeoutException;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

public abstract class BaseService<T> implements Callback<T> {


    /**
     * 10 * 60 = 600 seconds, ten minutes, used for each of the read, connect and write timeouts.
     */
    private static final int TIME_OUT_IN_SECONDS = 10 * 60;

    /**
     * System property that points the service at another address, such as a stand-in on this machine.
     */
    public static final String BASE_URL_PROPERTY = "activation.base.url";

    /***
     * Use this final for checking success response
     */
    protected final String SUCCESS = "success";

    private final IBasePresenter basePresenter;
    private Retrofit retrofit;

    protected BaseService(IBasePresenter iBasePresenter) {
        this.basePresenter = iBasePresenter;
        // The presenter is checked first because the context check below calls it.
        if (this.basePresenter == null) throw new NullPointerException("iBasePresenter cannot be null");
        if (this.basePresenter.getViewContext() == null)
            throw new NullPointerException("context cannot be null");
        OkHttpClient.Builder okHttpClient = new OkHttpClient.Builder();
        // The result of this build() is discarded; the same configured builder is built again when
        // passed to Retrofit, so these timeouts do apply.
        okHttpClient.readTimeout(TIME_OUT_IN_SECONDS, TimeUnit.SECONDS)
                .connectTimeout(TIME_OUT_IN_SECONDS, TimeUnit.SECONDS)
                .writeTimeout(TIME_OUT_IN_SECONDS, TimeUnit.SECONDS)
                .build();

        retrofit = new Retrofit.Builder()
                .baseUrl(System.getProperty(BASE_URL_PROPERTY, "https://api.backend.example/"))
                .addConverterFactory(GsonConverterFactory.create())
                .client(okHttpClient.build())
                .build();

    }

    /**
     * The method's own T shadows the class's T, so any endpoint interface can be turned into a
     * proxy from the shared Retrofit.
     */
    protected <T> T createEndpoint(Class<T> tClass) {
        return retrofit.create(tClass);
    }

    protected void onBaseFailure(@NonNull Call<T> call, @NonNull Throwable t, String error, int errorCode) {
        Utilities.e("BaseService ", " onBaseFailure error=" + error + " errorCode : " + errorCode);
        if (basePresenter != null) {
            // Timeouts and refused connections map to the connect code and message, and malformed
            // JSON to the syntax ones; any other failure passes the caller's code and text through.
            if (t instanceof SocketTimeoutException || t instanceof ConnectException) {
                basePresenter.onFailure(ErrorCode.SERVER_CONNECT_ERROR, ErrorMessage.SERVER_CONNECT_ERROR);
            } else if (t instanceof JsonSyntaxException) {
                basePresenter.onFailure(ErrorCode.SERVER_SYNTAX_ERROR, ErrorMessage.SERVER_SYNTAX_ERROR);
            } else {
                basePresenter.onFailure(errorCode, error);
            }
        }
    }

    protected void sendRequest(@NonNull Call<T> call, @NonNull final Callback<T> callback) {
        if (isOnline()) {
            // enqueue runs the call off the calling thread and delivers the result to callback
            // later.
            call.enqueue(callback);
        } else {
            Utilities.e("BaseService ", " sendRequest NO_INTERNET");
            // When offline the call is never enqueued and the callback never runs; the presenter
            // hears of the failure at once, on the calling thread.
            basePresenter.onFailure(ErrorCode.NO_INTERNET, ErrorMessage.NO_INTERNET);
        }
    }

    private boolean isOnline() {
        return new Utilities(basePresenter.getViewContext()).isOnline();
    }



}
