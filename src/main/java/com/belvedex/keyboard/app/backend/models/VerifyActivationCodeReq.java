/*
 * Holds the three values sent in a verification request: a device id, an activation code and an
 * operating system string. VerificationPresenter stores one, and VerificationService passes it to
 * the POST endpoint as the body.
 */
package com.belvedex.keyboard.app.backend.models;

public class VerifyActivationCodeReq {
    private String device_id;
    private String activation_code;
    private String operating_system;

    /**
     * Values are stored as given; nothing here checks them for null or empty strings.
     */
    public VerifyActivationCodeReq(String device_id, String activation_code, String operating_system) {
        this.device_id = device_id;
        this.activation_code = activation_code;
        this.operating_system = operating_system;
    }

    public String getDevice_id() {
        return device_id;
    }

    public void setDevice_id(String device_id) {
        this.device_id = device_id;
    }

    public String getActivation_code() {
        return activation_code;
    }

    public void setActivation_code(String activation_code) {
        this.activation_code = activation_code;
    }

    public String getOperating_system() {
        return operating_system;
    }

    public void setOperating_system(String operating_system) {
        this.operating_system = operating_system;
    }

    @Override
    public String toString() {
        return "VerifyActivationCodeReq{" +
                "device_id='" + device_id + '\'' +
                ", activation_code='" + activation_code + '\'' +
                ", operating_system='" + operating_system + '\'' +
                '}';
    }
}
