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

    @Override
    public String toString() {
        return "JsUserInfoBean{" +
                "id='" + id + '\'' +
                ", uid='" + uid + '\'' +
                ", nickname='" + nickname + '\'' +
                ", photo_url='" + photo_url + '\'' +
                ", app_token='" + app_token + '\'' +
                '}';
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getUid() {
        return uid;
    }

    public void setUid(String uid) {
        this.uid = uid;
    }

    public String getNickname() {
        return nickname;
    }

    public void setNickname(String nickname) {
        this.nickname = nickname;
    }

    public String getPhoto_url() {
        return photo_url;
    }

    public void setPhoto_url(String photo_url) {
        this.photo_url = photo_url;
    }

    public String getApp_token() {
        return app_token;
    }

    public void setApp_token(String app_token) {
        this.app_token = app_token;
    }
}
