/*
 * One process-wide static slot holding the user info returned by the JS page; it stays null until
 * something assigns it.
 */
package com.melvovel.ih5tobapp.config;

import com.melvovel.ih5tobapp.bean.js.JsUserInfoBean;

public class GlobalVariable {
    //js页面的callHandler()返回的信息
    public static JsUserInfoBean sJsUserInfoBean;
}
