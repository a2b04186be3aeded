package com.belvedex.keyboard.app.backend.models;

/**
 * Reply of both activation calls, read by Gson; field names are the wire keys, as in
 * VerifyActivationCodeReq.
 */
public class VerifyActivationCodeResponse {
    private String message;
    /**
     * Null when the reply has no data object; a code_status key missing from data reads as false.
     */
    private Data data;

    public String getMessage() {
        return message;
    }

    public Data getData() {
        return data;
    }

    public static class Data {
        private boolean code_status;

        public boolean isCode_status() {
            return code_status;
        }
    }
}
