/*
 * Gson fills the fields by their JSON names from the update-check reply, and the getters keep
 * those snake_case names. The two integer codes can be compared numerically, unlike the
 * version_num text.
 */
package com.melvovel.ih5tobapp.bean.api;

/**
 * The newest version and the oldest one still allowed to run.
 */
public class AppUpdateBean {

    private int version_code;
    private int last_version_code;
    private String version_num;
    private String desc;
    private String download_url;

    public int getVersion_code() {
        return version_code;
    }

    public int getLast_version_code() {
        return last_version_code;
    }

    public String getVersion_num() {
        return version_num;
    }

    public String getDesc() {
        return desc;
    }

    public String getDownload_url() {
        return download_url;
    }
}
