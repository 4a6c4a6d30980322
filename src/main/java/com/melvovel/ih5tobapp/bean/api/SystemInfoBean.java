package com.melvovel.ih5tobapp.bean.api;

/**
 * A system text by key, e.g. the service agreement (HTML).
 */
public class SystemInfoBean {

    private String content;

    public String getContent() {
        return content;
    }
}
