/*
 * Holds one entry of the push-message list as Gson reads it, and created_at stays the server's raw
 * string.
 */
package com.melvovel.ih5tobapp.bean.api;

/**
 * A system message.
 */
public class SystemMsgBean {

    private String title;
    private String body;
    private String created_at;

    public String getTitle() {
        return title;
    }

    public String getBody() {
        return body;
    }

    public String getCreated_at() {
        return created_at;
    }
}
