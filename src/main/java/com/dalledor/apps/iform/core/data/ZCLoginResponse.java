/*
 * Holds the outcome of a login: the username and password used plus the response code and message.
 * Every field is set and read through plain accessors, with no checks or derived values.
 */
package com.dalledor.apps.iform.core.data;

/**
 * This class is used to collect username and password.
 */

public class ZCLoginResponse{
    private String mUsername;
    private String mPassword;
    /**
     * Stays 0 until setResponseCode is called, and nothing in this class gives any code a meaning.
     */
    private int mResponseCode;
    private String mResponseMessage;

    public String getPassword() {
        return mPassword;
    }

    public int getResponseCode() {
        return mResponseCode;
    }

    public String getResponseMessage() {
        return mResponseMessage;
    }

    public String getUsername() {
        return mUsername;
    }

    public void setPassword(String password) {
        mPassword = password;
    }

    public void setResponseCode(int code) {
        mResponseCode = code;
    }

    public void setResponseMessage(String message) {
        mResponseMessage = message;
    }

    public void setUsername(String username) {
        mUsername = username;
    }
}
