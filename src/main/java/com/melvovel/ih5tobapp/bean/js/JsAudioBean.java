/*
 * Plain holder for an audio record exchanged with the JS page: a local id, a flag for showing
 * progress tips, and a server id, with unchecked accessors and a toString of all three.
 */
package com.melvovel.ih5tobapp.bean.js;

public class JsAudioBean {

    private String localId;
    private boolean isShowProgressTips;
    private String serverId;

    @Override
    public String toString() {
        return "JsAudioBean{" +
                "localId='" + localId + '\'' +
                ", isShowProgressTips=" + isShowProgressTips +
                ", serverId='" + serverId + '\'' +
                '}';
    }

    public String getLocalId() {
        return localId;
    }

    public void setLocalId(String localId) {
        this.localId = localId;
    }

    public boolean isShowProgressTips() {
        return isShowProgressTips;
    }

    /**
     * The accessor names drop the "is" prefix, so the bean property is showProgressTips while the
     * field keeps isShowProgressTips.
     */
    public void setShowProgressTips(boolean showProgressTips) {
        isShowProgressTips = showProgressTips;
    }

    public String getServerId() {
        return serverId;
    }

    public void setServerId(String serverId) {
        this.serverId = serverId;
    }

}
