/*
 * Reads a fastjson key, converting it to the default's class, and returns the default when the
 * result is null or conversion fails.
 */
package com.almetix.pdf.utils;

import com.alibaba.fastjson.JSONObject;

/**
 * 简化json取值等常见操作
 *
 */
public class JSONHelper {
	public static final <T> T getDefault(final JSONObject json, String key, T defaultValue){
		Object r = null;
		try {
			if(defaultValue != null){
				r = json.getObject(key, defaultValue.getClass());
			}else{
				r = json.get(key);
			}
		} catch (Exception ignore) {}
		if(r == null)
			r = defaultValue;
		return (T)r;
	}
}
