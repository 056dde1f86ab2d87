package com.cytatec.mypa.util;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

public class StringUtil {

    /**
     * The text encoded for a URL query value, as UTF-8.
     */
    public static String urlEncode(String text) {
        try {
            return URLEncoder.encode(text, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            // every Java platform supports UTF-8
            throw new IllegalStateException(e);
        }
    }
}
