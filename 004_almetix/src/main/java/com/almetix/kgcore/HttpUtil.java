package com.almetix.kgcore;

import com.alibaba.fastjson.JSONObject;
import com.almetix.exception.KGServerInterfaceErrorException;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.apache.commons.io.IOUtils;

/**
 * 以JSON请求电子印章系统
 */
public class HttpUtil {

	/**
	 * POST请求参数的JSON（UTF-8），返回应答正文
	 */
	public String getResult(String url, JSONObject params) {
		HttpURLConnection conn = null;
		try {
			conn = (HttpURLConnection) new URL(url).openConnection();
			conn.setRequestMethod("POST");
			conn.setDoOutput(true);
			conn.setConnectTimeout(10000);
			conn.setReadTimeout(10000);
			conn.setRequestProperty("Content-Type", "application/json;charset=UTF-8");
			OutputStream out = conn.getOutputStream();
			try {
				out.write(params.toJSONString().getBytes("UTF-8"));
			} finally {
				out.close();
			}
			InputStream in = conn.getInputStream();
			try {
				return IOUtils.toString(in, "UTF-8");
			} finally {
				in.close();
			}
		} catch (IOException e) {
			throw new KGServerInterfaceErrorException("请求 " + url + " 地址失败！", e);
		} finally {
			if (conn != null) {
				conn.disconnect();
			}
		}
	}
}
