/*
 * Immutable event carrying the index of a deleted item, fixed in the constructor.
 */
package com.melvovel.ih5tobapp.event.bean;

/**
 * 用来处理删除小程序之后回调
 */
public class DeleteEvent {

    private int index;

    public DeleteEvent(int index) {
        this.index = index;
    }

    public int getIndex() {
        return index;
    }
}
