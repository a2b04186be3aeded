/*
 * Error codes for presenters: 400, 401, 404 and 500 match HTTP statuses, while 701–703 and 1002
 * are app-side codes.
 */
package com.belvedex.keyboard.app.backend.data;

@SuppressWarnings("unused, JavaDoc")
public interface ErrorCode {
    //---------------------- ERROR CODES
    int INTERNAL_SERVER_ERROR = 500;
    int ERROR = 400;
    int API_ERROR = 404;
    int UNAUTHORIZED = 401;

    int NO_INTERNET = 703;

    int SERVER_CONNECT_ERROR = 701;
    int SERVER_SYNTAX_ERROR = 702;

    int VERIFICATION_FAILURE = 1002;

}
