/*
 * Empty class with no fields or methods, so its instances carry no data.
 */
package com.melvovel.ih5tobapp.bean.api;

public class ImgInfoBean {
}
