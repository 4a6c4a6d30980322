package com.melvovel.ih5tobapp.bean.api;

/**
 * The server's reply: level "success" or "error", a message, a status code and the data.
 */
public class ApiResponse<T> {

    private String level;
    private String message;
    private int status_code;
    private T data;

    public String getLevel() {
        return level;
    }

    public String getMessage() {
        return message;
    }

    public int getStatusCode() {
        return status_code;
    }

    public T getData() {
        return data;
    }

    @Override
    public String toString() {
        return "ApiResponse{" +
                "level='" + level + '\'' +
                ", message='" + message + '\'' +
                ", status_code=" + status_code +
                ", data=" + data +
                '}';
    }
}
