/*
 * A read-only profile that Gson fills from the user-info reply by JSON field name. id is numeric
 * and uid is a string, both kept as sent.
 */
package com.melvovel.ih5tobapp.bean.api;

/**
 * The signed-in user's profile.
 */
public class AppUserInfoBean {

    private int id;
    private String uid;
    private String username;
    private String nickname;
    private String photo_url;
    /**
     * The same name as the picture_id field that setUserInfo sends.
     */
    private String picture_id;

    public int getId() {
        return id;
    }

    public String getUid() {
        return uid;
    }

    public String getUsername() {
        return username;
    }

    public String getNickname() {
        return nickname;
    }

    public String getPhoto_url() {
        return photo_url;
    }

    public String getPicture_id() {
        return picture_id;
    }
}
