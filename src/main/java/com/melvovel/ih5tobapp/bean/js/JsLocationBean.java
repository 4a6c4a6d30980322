package com.melvovel.ih5tobapp.bean.js;

import java.io.Serializable;

/**
 * A location between the page and the app: the page's request (type; or a point to open with
 * name, address and scale) and the fix handed back (latitude, longitude, speed, accuracy).
 * Serializable so it can travel as an Intent extra to the map screen.
 */
public class JsLocationBean implements Serializable {

    private String type;
    private double latitude;
    private double longitude;
    private float speed;
    private float accuracy;
    private String name;
    private String address;
    private int scale;

    public String getType() {
        return type;
    }

    public double getLatitude() {
        return latitude;
    }

    public void setLatitude(double latitude) {
        this.latitude = latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public void setLongitude(double longitude) {
        this.longitude = longitude;
    }

    public void setSpeed(float speed) {
        this.speed = speed;
    }

    public void setAccuracy(float accuracy) {
        this.accuracy = accuracy;
    }

    public String getName() {
        return name;
    }

    public String getAddress() {
        return address;
    }

    public int getScale() {
        return scale;
    }
}
