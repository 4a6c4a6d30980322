package com.melvovel.ih5tobapp.bean.api;

/**
 * A pending invitation to join a company.
 */
public class InviteBean {

    private String name;

    public String getName() {
        return name;
    }
}
