/*
 * One bean serves several page calls, so each call fills only the fields it uses and the rest stay
 * null or zero. Fields with only a getter are read from the page, and those with only a setter are
 * written back. localId and serverId have both.
 */
package com.melvovel.ih5tobapp.bean.js;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * Parameters and results of the page's image calls (choose, preview, upload, download, local
 * data).
 */
public class JsImgBean {

    private int count;
    private String[] sizeType;
    private String[] sourceType;
    private ArrayList<String> localIds;
    private ArrayList<String> urls;
    private String current;
    private String localId;
    private String localData;
    private String serverId;
    private String accesskey;
    private String nid;
    /**
     * An int, not a boolean, so isShowProgressTips() returns the number exactly as sent.
     */
    private int isShowProgressTips;

    @Override
    public String toString() {
        // Arrays.toString prints the contents of the two arrays, where plain concatenation would
        // print only their identity.
        return "JsImgBean{" +
                "count=" + count +
                ", sizeType=" + Arrays.toString(sizeType) +
                ", sourceType=" + Arrays.toString(sourceType) +
                ", localIds=" + localIds +
                ", urls=" + urls +
                ", current='" + current + '\'' +
                ", localId='" + localId + '\'' +
                ", localData='" + localData + '\'' +
                ", serverId='" + serverId + '\'' +
                ", accesskey='" + accesskey + '\'' +
                ", nid='" + nid + '\'' +
                ", isShowProgressTips=" + isShowProgressTips +
                '}';
    }

    public int getCount() {
        return count;
    }

    public String[] getSizeType() {
        return sizeType;
    }

    public String[] getSourceType() {
        return sourceType;
    }

    /**
     * Stores the list itself, not a copy.
     */
    public void setLocalIds(ArrayList<String> localIds) {
        this.localIds = localIds;
    }

    public ArrayList<String> getUrls() {
        return urls;
    }

    public String getCurrent() {
        return current;
    }

    public String getLocalId() {
        return localId;
    }

    public void setLocalId(String localId) {
        this.localId = localId;
    }

    public void setLocalData(String localData) {
        this.localData = localData;
    }

    public String getServerId() {
        return serverId;
    }

    public void setServerId(String serverId) {
        this.serverId = serverId;
    }

    public String getAccesskey() {
        return accesskey;
    }

    public String getNid() {
        return nid;
    }

    public int isShowProgressTips() {
        return isShowProgressTips;
    }
}
