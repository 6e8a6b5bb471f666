package com.almetix.kgcore;

import com.almetix.encrypt.KGBase64;

import java.io.ByteArrayOutputStream;
import java.io.UnsupportedEncodingException;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * KGServer消息包（DBSTEP V3.0）：
 * 64字节包头（版本、正文长度、错误信息长度、文件长度，各16个字符，左对齐空格补齐），
 * 正文为"名称=值\r\n"行，值为按字符集编码后的Base64，其后为错误信息和文件内容。
 */
public class IMsgServer {

	private static final String VERSION = "DBSTEP V3.0";

	private static final int HEAD_LENGTH = 64;

	private String charset = "GBK";

	private final Map<String, String> messages = new LinkedHashMap<String, String>();

	private String error = "";

	private final KGBase64 base64 = new KGBase64();

	public void setCharset(String charset) {
		this.charset = charset;
	}

	/**
	 * 设置消息，null存为空串
	 */
	public void SetMsgByName(String name, String value) {
		messages.put(name, value == null ? "" : value);
	}

	/**
	 * @return 消息值，没有该消息时为null
	 */
	public String GetMsgByName(String name) {
		return messages.get(name);
	}

	public void MsgTextClear() {
		messages.clear();
		error = "";
	}

	/**
	 * @return 错误信息，没有错误时为空串
	 */
	public String MsgError() {
		return error;
	}

	/**
	 * 按字符集解码Base64文本
	 */
	public String DecodeBase64(String text) {
		return toString(base64.decode(text));
	}

	/**
	 * 生成消息包
	 */
	public byte[] MsgVariant() {
		StringBuilder body = new StringBuilder();
		for (Map.Entry<String, String> entry : messages.entrySet()) {
			body.append(entry.getKey()).append('=').append(base64.encode(toBytes(entry.getValue()))).append("\r\n");
		}
		byte[] bodyBytes = toBytes(body.toString());
		byte[] errorBytes = toBytes(error);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] head = String.format("%-16s%-16d%-16d%-16d", VERSION, bodyBytes.length, errorBytes.length, 0).getBytes();
		out.write(head, 0, head.length);
		out.write(bodyBytes, 0, bodyBytes.length);
		out.write(errorBytes, 0, errorBytes.length);
		return out.toByteArray();
	}

	/**
	 * 解析消息包，不是消息包时设置错误信息
	 */
	public void MsgVariant(byte[] data) {
		if (data == null || data.length < HEAD_LENGTH || !new String(data, 0, 15).trim().startsWith("DBSTEP")) {
			error = "服务器返回的数据不是有效的消息包";
			return;
		}
		int bodyLength = Integer.parseInt(new String(data, 16, 15).trim());
		int errorLength = Integer.parseInt(new String(data, 32, 15).trim());
		for (String line : toString(data, HEAD_LENGTH, bodyLength).split("\r\n")) {
			int index = line.indexOf('=');
			if (index > 0) {
				messages.put(line.substring(0, index), toString(base64.decode(line.substring(index + 1))));
			}
		}
		error = toString(data, HEAD_LENGTH + bodyLength, errorLength);
	}

	private byte[] toBytes(String text) {
		try {
			return text.getBytes(charset);
		} catch (UnsupportedEncodingException e) {
			throw new RuntimeException(e);
		}
	}

	private String toString(byte[] data) {
		return toString(data, 0, data.length);
	}

	private String toString(byte[] data, int offset, int length) {
		try {
			return new String(data, offset, length, charset);
		} catch (UnsupportedEncodingException e) {
			throw new RuntimeException(e);
		}
	}
}
