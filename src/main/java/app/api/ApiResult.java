/*
 * Holds a parsed reply: an integer status where 0 means success, an optional server message and an
 * optional data model that may be null.
 */
package app.api;

import app.model.BaseModel;

/**
 * 一次Api请求的结果
 */
public class ApiResult<T extends BaseModel> {
    private int status;
    private String message;
    private T data;

    public T getData() {
        return data;
    }

    /**
     * Gives a generic text when the server sent no message, while getMessage gives an empty string
     * in that case.
     */
    public String getErrorMessage() {
        if (message == null || message.length() == 0) {
            return "Error happens";
        }else {
            return message;
        }
    }

    public String getMessage() {
        if (message == null || message.length() == 0) {
            return "";
        }else {
            return message;
        }
    }

    public int getStatus() {
        return status;
    }

    public boolean isSuccess() {
        return status == 0;
    }

    public void setData(T data) {
        this.data = data;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public void setStatus(int status) {
        this.status = status;
    }
}
