/*
 * Compares statuses by code alone, so a parsed status can be tested against either an Integer
 * constant or a StatusModel constant.
 */
package com.norratia.android.server.model.sdk;

/**
 * The outcome of a server call. It equals another status with the same code, and an Integer
 * equal to its code, so callers can compare it with the ERROR_CODE constants.
 */
public class StatusModel {
    public static final Integer ERROR_CODE_OK = 0;
    public static final Integer ERROR_CODE_INVALID_CREDENTIALS = 1001;
    public static final StatusModel ERROR_INVALID_USER_TOKEN = new StatusModel(1002, "Invalid user token");

    public Integer status_code;
    public String status_reason;

    public StatusModel() {
    }

    public StatusModel(Integer code, String reason) {
        status_code = code;
        status_reason = reason;
    }

    @Override
    public boolean equals(Object o) {
        // For example, a status with code 1002 equals both ERROR_INVALID_USER_TOKEN and the
        // Integer 1002, whatever its reason text. A null code equals nothing.
        Object code = (o instanceof StatusModel) ? ((StatusModel) o).status_code : o;
        return code != null && code.equals(status_code);
    }

    @Override
    public int hashCode() {
        // Hashing only the code keeps statuses that are equal under equals in the same hash
        // bucket.
        return status_code != null ? status_code.hashCode() : 0;
    }
}
