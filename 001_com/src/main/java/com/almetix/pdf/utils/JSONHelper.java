/*
 * Reads a JSON value converted to the default's type, falling back to that default.
 */
package com.almetix.pdf.utils;

import com.alibaba.fastjson.JSONObject;

public class JSONHelper {

    public static final <T> T getDefault(JSONObject json, String key, T defaultVal) {
        Object obj = null;
        try {
            // A null default means no conversion; failed conversions are swallowed and yield the
            // default.
            if (defaultVal != null) {
                obj = json.getObject(key, defaultVal.getClass());
            } else {
                obj = json.get(key);
            }
        } catch (Exception e) {
            // empty on purpose
        }
        if (obj == null) {
            obj = defaultVal;
        }
        return  (T) obj;
    }
}
