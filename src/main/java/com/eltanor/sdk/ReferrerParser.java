/*
 * parse cuts each '&'-separated pair at its first '=' and URL-decodes both halves as UTF-8; a null
 * referrer gives an empty map.
 */
package com.eltanor.sdk;

import java.net.URLDecoder;
import java.util.HashMap;
import java.util.Map;

/**
 * Splits an install referrer such as "utm_source=x&utm_medium=y" into its URL-decoded key/value pairs.
 */
final class ReferrerParser {
    static Map<String, String> parse(String referrer) {
        Map<String, String> params = new HashMap<String, String>();
        if (referrer == null) {
            return params;
        }
        for (String pair : referrer.split("&")) {
            int eq = pair.indexOf('=');
            String key = decode(eq < 0 ? pair : pair.substring(0, eq));
            // Pieces whose key decodes empty, such as "=x" or the gap in "a=1&&b=2", are dropped,
            // while "utm_term" alone maps to "".
            if (key.length() > 0) {
                params.put(key, eq < 0 ? "" : decode(pair.substring(eq + 1)));
            }
        }
        return params;
    }

    private static String decode(String value) {
        try {
            return URLDecoder.decode(value, "UTF-8");
        } catch (Exception e) {
            // A malformed escape such as a lone '%' leaves that one piece undecoded instead of
            // failing the whole parse.
            return value;
        }
    }
}
