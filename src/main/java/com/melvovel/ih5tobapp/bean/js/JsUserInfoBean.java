/*
 * Holds five string fields of the user, each with a setter and no getter; the field names keep
 * underscore spellings such as photo_url and app_token.
 */
package com.melvovel.ih5tobapp.bean.js;

/**
 * The signed-in user as handed to the page by ih5kit.getUserinfoSuccess.
 */
public class JsUserInfoBean {

    private String id;
    private String uid;
    private String nickname;
    private String photo_url;
    private String app_token;

    public void setId(String id) {
        this.id = id;
    }

    public void setUid(String uid) {
        this.uid = uid;
    }

    public void setNickname(String nickname) {
        this.nickname = nickname;
    }

    public void setPhoto_url(String photo_url) {
        this.photo_url = photo_url;
    }

    public void setApp_token(String app_token) {
        this.app_token = app_token;
    }
}
