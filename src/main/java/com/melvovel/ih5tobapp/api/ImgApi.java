/*
 * Builds absolute server URLs for images, user photos and media downloads by appending paths to
 * ApiManager's address, which already ends in "/". Query values pass through encode, which
 * URL-encodes them as UTF-8 and turns null into an empty string.
 */
package com.melvovel.ih5tobapp.api;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Map;

/**
 * URLs of images and media on the server.
 */
public class ImgApi {

    public static String getImageUrl(String id) {
        return ApiManager.getInstance().getDomain() + "api/image/" + id;
    }

    public static String getImageUrl(String id, String size) {
        return getImageUrl(id) + "?size=" + encode(size);
    }

    public static String getPhotoUrl(String userId) {
        return ApiManager.getInstance().getDomain() + "api/user/photo/" + userId;
    }

    /**
     * The media download URL with the map as its query.
     */
    public static String getOkHttpUrl(Map<String, String> params) {
        // Entries are joined with "&" in the map's iteration order, so {a=1, b=x y} gives
        // "...download?a=1&b=x+y". An empty map leaves the URL ending in "?".
        StringBuilder url = new StringBuilder(ApiManager.getInstance().getDomain() + "api/media/download?");
        boolean first = true;
        for (Map.Entry<String, String> entry : params.entrySet()) {
            if (!first) {
                url.append('&');
            }
            first = false;
            url.append(encode(entry.getKey())).append('=').append(encode(entry.getValue()));
        }
        return url.toString();
    }

    private static String encode(String value) {
        if (value == null) {
            return "";
        }
        try {
            return URLEncoder.encode(value, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            // Java always supports UTF-8, so this branch is not expected to run.
            throw new IllegalStateException(e);
        }
    }
}
