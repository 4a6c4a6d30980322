/*
 * Plain holder for a master entry's flag, play URL, icon image id and name, with a no-argument
 * constructor, unchecked getters and setters, and a toString that lists all four fields.
 */
package com.melvovel.ih5tobapp.bean.api;

public class MasterBean {
    /**
     * An int, so it reads 0 when never set.
     */
    private int is_master;
    private String play_url;
    private String icon_img_id;

    public MasterBean() {
    }

    @Override
    public String toString() {
        return "MasterBean{" +
                "is_master=" + is_master +
                ", play_url='" + play_url + '\'' +
                ", icon_img_id='" + icon_img_id + '\'' +
                ", name='" + name + '\'' +
                '}';
    }

    public int getIs_master() {
        return is_master;
    }

    public void setIs_master(int is_master) {
        this.is_master = is_master;
    }

    public String getPlay_url() {
        return play_url;
    }

    public void setPlay_url(String play_url) {
        this.play_url = play_url;
    }

    public String getIcon_img_id() {
        return icon_img_id;
    }

    public void setIcon_img_id(String icon_img_id) {
        this.icon_img_id = icon_img_id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    /**
     * Declared last but still printed by toString and reached through getName and setName.
     */
    private String name;
}
