package com.melvovel.ih5tobapp.bean.api;

/**
 * The uploaded photo: its image id.
 */
public class PhotoResponseBean {

    private int id;

    public int getId() {
        return id;
    }
}
