/*
 * Plain holder for one app entry. It carries server-side fields named in snake_case alongside
 * local display state: an unread count, animation and delete flags, and a checked flag. The apps
 * field holds a list of the same type, so one entry can carry nested child entries. Every field
 * has a plain getter and setter with no checks, and toString prints all fields, descending into
 * image_ids and apps.
 */
package com.melvovel.ih5tobapp.bean.api;

import java.util.ArrayList;

public class AppDetailBean {

    private int push_msg_num;
    /**
     * Package-private with no accessor restriction, so other classes in this package can read and
     * write it directly as well as through the accessors.
     */
    boolean animation;
    boolean delete;
    /**
     * Starts true, so a newly built entry counts as selected until setChecked(false) is called.
     */
    private boolean checked = true;

    /**
     * An int, so it reads 0 when never set, whereas id below stays null.
     */
    private int is_master;

    /**
     * Boxed Integer, so an absent id stays null instead of becoming 0.
     */
    private Integer id;
    private String pid;
    private String user_id;
    private String name;
    private String nid;
    private String play_url;
    private String icon_img_id;
    private String wapp_master_id;
    private String group_key;
    private String fun_desc;
    private String desc;
    private String deleted_at;
    private String created_at;
    private String updated_at;
    /**
     * May be null when never set; nothing here creates an empty list.
     */
    private ArrayList<String> image_ids;
    private String sid;

    public int getPush_msg_num() {
        return push_msg_num;
    }

    public void setPush_msg_num(int push_msg_num) {
        this.push_msg_num = push_msg_num;
    }

    public boolean isAnimation() {
        return animation;
    }

    public void setAnimation(boolean animation) {
        this.animation = animation;
    }

    public boolean isDelete() {
        return delete;
    }

    public void setDelete(boolean delete) {
        this.delete = delete;
    }

    public boolean isChecked() {
        return checked;
    }

    public void setChecked(boolean checked) {
        this.checked = checked;
    }

    public int getIs_master() {
        return is_master;
    }

    public void setIs_master(int is_master) {
        this.is_master = is_master;
    }

    public Integer getId() {
        return id;
    }

    public void setId(Integer id) {
        this.id = id;
    }

    public String getPid() {
        return pid;
    }

    public void setPid(String pid) {
        this.pid = pid;
    }

    public String getPlay_url() {
        return play_url;
    }

    public void setPlay_url(String play_url) {
        this.play_url = play_url;
    }

    public String getUser_id() {
        return user_id;
    }

    public void setUser_id(String user_id) {
        this.user_id = user_id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getNid() {
        return nid;
    }

    public void setNid(String nid) {
        this.nid = nid;
    }

    public String getIcon_img_id() {
        return icon_img_id;
    }

    public void setIcon_img_id(String icon_img_id) {
        this.icon_img_id = icon_img_id;
    }

    public String getWapp_master_id() {
        return wapp_master_id;
    }

    public void setWapp_master_id(String wapp_master_id) {
        this.wapp_master_id = wapp_master_id;
    }

    public String getGroup_key() {
        return group_key;
    }

    public void setGroup_key(String group_key) {
        this.group_key = group_key;
    }

    public String getFun_desc() {
        return fun_desc;
    }

    public void setFun_desc(String fun_desc) {
        this.fun_desc = fun_desc;
    }

    public String getDesc() {
        return desc;
    }

    public void setDesc(String desc) {
        this.desc = desc;
    }

    public String getDeleted_at() {
        return deleted_at;
    }

    public void setDeleted_at(String deleted_at) {
        this.deleted_at = deleted_at;
    }

    public String getCreated_at() {
        return created_at;
    }

    public void setCreated_at(String created_at) {
        this.created_at = created_at;
    }

    public String getUpdated_at() {
        return updated_at;
    }

    public void setUpdated_at(String updated_at) {
        this.updated_at = updated_at;
    }

    /**
     * Returns the stored list itself, not a copy, so changes made by the caller show up in this
     * bean.
     */
    public ArrayList<String> getImage_ids() {
        return image_ids;
    }

    public void setImage_ids(ArrayList<String> image_ids) {
        this.image_ids = image_ids;
    }

    public String getSid() {
        return sid;
    }

    public void setSid(String sid) {
        this.sid = sid;
    }

    public String getApp_key() {
        return app_key;
    }

    public void setApp_key(String app_key) {
        this.app_key = app_key;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getMaster_id() {
        return master_id;
    }

    public void setMaster_id(String master_id) {
        this.master_id = master_id;
    }

    /**
     * Returns the stored child list itself; null when never set.
     */
    public ArrayList<AppDetailBean> getApps() {
        return apps;
    }

    public void setApps(ArrayList<AppDetailBean> apps) {
        this.apps = apps;
    }

    private String app_key;
    private String type;
    private String master_id;
    /**
     * Child entries of the same type; toString prints each child through its own toString, so
     * nested lists print in full.
     */
    private ArrayList<AppDetailBean> apps;

    @Override
    public String toString() {
        // String fields are wrapped in single quotes, so a null name prints as name='null', while
        // id, image_ids and apps print a bare null.
        return "AppDetailBean{" +
                "push_msg_num=" + push_msg_num +
                ", animation=" + animation +
                ", delete=" + delete +
                ", checked=" + checked +
                ", is_master=" + is_master +
                ", id=" + id +
                ", pid='" + pid + '\'' +
                ", user_id='" + user_id + '\'' +
                ", name='" + name + '\'' +
                ", nid='" + nid + '\'' +
                ", play_url='" + play_url + '\'' +
                ", icon_img_id='" + icon_img_id + '\'' +
                ", wapp_master_id='" + wapp_master_id + '\'' +
                ", group_key='" + group_key + '\'' +
                ", fun_desc='" + fun_desc + '\'' +
                ", desc='" + desc + '\'' +
                ", deleted_at='" + deleted_at + '\'' +
                ", created_at='" + created_at + '\'' +
                ", updated_at='" + updated_at + '\'' +
                ", image_ids=" + image_ids +
                ", sid='" + sid + '\'' +
                ", app_key='" + app_key + '\'' +
                ", type='" + type + '\'' +
                ", master_id='" + master_id + '\'' +
                ", apps=" + apps +
                '}';
    }

}
