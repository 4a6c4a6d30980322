package com.melvovel.ih5tobapp.bean.api;

/**
 * An uploaded medium, named by its key, e.g. "media:12".
 */
public class MediaBean {

    private String media_key;

    public String getMedia_key() {
        return media_key;
    }
}
