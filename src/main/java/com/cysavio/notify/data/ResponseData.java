package com.cysavio.notify.data;

/**
 * A server answer's code and message; code 0 is success.
 */
public class ResponseData<T> {
    private int code;
    private String message;

    public void setCode(int code) {
        this.code = code;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public boolean isSuccess() {
        return code == 0;
    }
}
