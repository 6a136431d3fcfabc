package io.alnono.util;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Every request map comes from here, so all keep insertion order.
 */
public class RequestParams {
    /** An ordered map: the token is computed over the values in the order they were put. */
    public static Map<String, String> create() {
        return new LinkedHashMap<>();
    }
}
