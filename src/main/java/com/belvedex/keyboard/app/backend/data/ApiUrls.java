/*
 * Relative endpoint paths, resolved against the base URL that BaseService sets.
 */
package com.belvedex.keyboard.app.backend.data;

public interface ApiUrls {
    String CHECK_ACTIVATION_CODE = "api/v1/activationcode/getactivationcodebydevice";
    String VERIFY_ACTIVATION_CODE = "api/v1/activationcode/verifyactivationcode";
}
