/*
 * Plain holder for a QR scan request and result exchanged with the JS page: whether a result is
 * wanted, the allowed scan types, and the result text.
 */
package com.melvovel.ih5tobapp.bean.js;

import java.util.Arrays;

public class JsQRCodeBean {
    /**
     * An int flag, not a boolean; any value other than those a caller checks for has no meaning
     * here.
     */
    private int needResult;
    private String[] scanType;
    private String resultStr;

    @Override
    public String toString() {
        // Arrays.toString prints the elements, for example [a, b], and prints null when no array
        // was set.
        return "JsQRCodeBean{" +
                "needResult=" + needResult +
                ", scanType=" + Arrays.toString(scanType) +
                ", resultStr='" + resultStr + '\'' +
                '}';
    }

    public int getNeedResult() {
        return needResult;
    }

    public void setNeedResult(int needResult) {
        this.needResult = needResult;
    }

    /**
     * Returns the stored array itself, so a caller's edits change this bean.
     */
    public String[] getScanType() {
        return scanType;
    }

    public void setScanType(String[] scanType) {
        this.scanType = scanType;
    }

    public String getResultStr() {
        return resultStr;
    }

    public void setResultStr(String resultStr) {
        this.resultStr = resultStr;
    }
}
