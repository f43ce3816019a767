// Stand-in for Play services' Status: a status code; 0 (SUCCESS) or less is success.
package com.google.android.gms.common.api;

public final class Status {
    private final int statusCode;

    public Status(int statusCode) {
        this.statusCode = statusCode;
    }

    public boolean isSuccess() {
        return statusCode <= 0;
    }

    @Override
    public String toString() {
        // Only code 0 gets a name here; Play services names other common codes and adds the
        // resolution.
        return "Status{statusCode=" + (statusCode == 0 ? "SUCCESS" : String.valueOf(statusCode)) + "}";
    }
}
