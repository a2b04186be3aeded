/*
 * User-facing failure texts, most paired by name with ErrorCode constants; BaseService sends
 * NO_INTERNET, SERVER_CONNECT_ERROR and SERVER_SYNTAX_ERROR together with the matching codes.
 */
package com.belvedex.keyboard.app.backend.data;

@SuppressWarnings("unused, JavaDoc")
public interface ErrorMessage {

    //-------------- UNAUTHORIZED ERROR

    String UNAUTHORIZED = "Your session has expired! Please login again to access your account.";

    String SERVER_ERROR = "Something went wrong. Please try again later.";

    String SERVER_SYNTAX_ERROR = "Unable to fetch valid data from server. Please try again later.";

    String SERVER_CONNECT_ERROR = "Unable to connect to server. Please try again later.";

    String VERIFICATION_FAILURE = "Unable to verify code. Please try again later.";

    String NO_INTERNET = "Internet connection is not available";

    String COMING_SOON = "Coming Soon...";


}
