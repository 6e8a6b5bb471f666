/*
 * Computes SM3 digests of PDF bytes and records a signature's SM2 data on a form field. The
 * getSM3Digest overloads read a file or stream in 4096-byte chunks through the KGBC provider. The
 * one-argument forms return the hex digest and the byte count as JSON. The length-taking forms
 * hash only the first bytes of the input and return bare hex. The setters fill sigData, sigCert,
 * length and keySn, which execute later joins into one text entry on the field, so they must be
 * set before execute runs.
 */
package com.almetix.pdf.executes.signature;

import com.BriviLin.text.pdf.PdfFormField;
import com.BriviLin.text.pdf.PdfName;
import com.BriviLin.text.pdf.PdfStamper;
import com.BriviLin.text.pdf.PdfString;
import com.alibaba.fastjson.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;

import org.kg.bouncycastle.util.encoders.Hex;

public class KGPdfSignatureAndSM2 extends KGPdfSignaureExecute {
	/**
	 * Dictionary key under which execute stores the joined signature text on the form field.
	 */
	private static final PdfName XML_KEY = new PdfName("KGXML");
	private String sigData; // 国密签章结构
	private String sigCert; // 证书
	private String length; // 长度
	private String keySn; // 密钥对序列号

	/***
	 * 获取文件的摘要和长度
	 * @param paramString PDF路径
	 * @throws NoSuchAlgorithmException
	 * @throws NoSuchProviderException
	 * @throws IOException
	 */
	public static String getSM3Digest(String paramString)
			throws NoSuchAlgorithmException, NoSuchProviderException, IOException {
		FileInputStream fis = null;
		try {
			fis = new FileInputStream(paramString);
			// The stream overload does not close what it reads, so this overload closes the file
			// itself in the finally block.
			return getSM3Digest(fis);
		} finally {
			if (fis != null) {
				fis.close();
			}
		}
	}

	/***
	 * 获取文件的摘要和长度
	 * @param paramInputStream 输入流
	 * @throws NoSuchAlgorithmException
	 * @throws NoSuchProviderException
	 * @throws IOException
	 */
	public static String getSM3Digest(InputStream paramInputStream)
			throws NoSuchAlgorithmException, NoSuchProviderException, IOException {
		JSONObject jsonObject = new JSONObject();
		// 计算PDF摘要
		MessageDigest localSM3 = MessageDigest.getInstance("SM3", "KGBC");

		// 计算PDF长度
		int i = -1;
		// Counts the bytes each read actually returns rather than the buffer size; a 10000-byte
		// file read as 4096, 4096 and 1808 bytes gives 10000.
		int h = 0;
		byte[] j = new byte[4096];
		while ((i = paramInputStream.read(j)) != -1) {
			h += i;
			localSM3.update(j, 0, i);
		}
		// 获取原文摘要
		byte[] digest = localSM3.digest();
		// SM3 yields 32 bytes, so the digest entry is 64 hex characters.
		jsonObject.put("digest", new String(Hex.encode(digest)));
		jsonObject.put("length", h);
		return jsonObject.toJSONString();
	}

	public static String getSM3Digest(String path, int len)
			throws NoSuchAlgorithmException, NoSuchProviderException, IOException {
		FileInputStream fis = null;
		try {
			fis = new FileInputStream(path);
			return getSM3Digest(fis,len);
		} finally {
			// Unlike the one-argument overload, close here ignores any IOException raised while
			// closing.
			close(fis);
		}
	}

	/***
	 * 读取pdf和长度获取摘要
	 * 
	 * @param inputstream
	 * @param length
	 *            长度
	 * @throws IOException
	 * @throws NoSuchProviderException
	 * @throws NoSuchAlgorithmException
	 */
	public static String getSM3Digest(InputStream inputstream, int length)
			throws IOException, NoSuchAlgorithmException, NoSuchProviderException {
		ByteArrayOutputStream bar = null;
		ByteArrayOutputStream barr = null;
		byte[] temp = null;
		try {
			bar = new ByteArrayOutputStream();
			byte[] bytes = new byte[4096];
			int l = 0;
			while ((l = inputstream.read(bytes, 0, bytes.length)) != -1) {
				bar.write(bytes, 0, l);
			}
			// The whole stream is buffered in memory before truncation, so memory use grows with
			// the full input rather than with length.
			byte[] barrs = bar.toByteArray();
			byte[] cc = new byte[length];
			// Only the first length bytes are hashed. A stream shorter than length makes arraycopy
			// throw IndexOutOfBoundsException, and a negative length already fails at the
			// allocation with NegativeArraySizeException.
			System.arraycopy(barrs, 0, cc, 0, length);
			barr = new ByteArrayOutputStream();
			barr.write(cc);
			MessageDigest md = MessageDigest.getInstance("SM3", "KGBC");
			md.update(cc);
			temp = md.digest();
		} finally {
			close(barr);
			close(bar);
			// The caller's stream is closed here, so it cannot be read again after this call.
			close(inputstream);
		}
		// If anything above throws, the exception leaves before this line, so temp is never
		// encoded while null.
		String hash = new String(Hex.encode(temp));
		return hash;
	}

	@Override
	public void execute(PdfStamper paramStamper, PdfFormField paramPdfFormField, int paramInt) {
		// 添加签名结构体的XML格式数据
		StringBuilder localStringBuilder = new StringBuilder();
		// Produces semicolon-terminated key:value pairs with SM2Type fixed at 0 and Ver at 1.0.
		// With sigData "AB", sigCert "CD", length "100" and keySn "K1", the text is
		// SM2Sig:AB;SM2Cert:CD;Length:100;SM2Type:0;Ver:1.0;KeySn:K1; and any unset field appears
		// as null.
		localStringBuilder.append("SM2Sig:").append(this.sigData).append(";").append("SM2Cert:").append(this.sigCert)
				.append(";").append("Length:").append(this.length).append(";").append("SM2Type:").append("0;")
				.append("Ver:").append("1.0;").append("KeySn:").append(this.keySn).append(";");
		// Putting under the same key again replaces any earlier entry on this field.
		paramPdfFormField.put(XML_KEY, new PdfString(localStringBuilder.toString()));
	}

	/**
	 * Closes c when it is not null and discards any IOException, so a failing close inside a
	 * finally block does not throw.
	 */
	public static void close(Closeable c) {
		try {
			if (c != null) {
				c.close();
			}
		} catch (IOException ioe) {

		}
	}

	public String getSigData() {
		return sigData;
	}

	public void setSigData(String sigData) {
		this.sigData = sigData;
	}

	public String getSigCert() {
		return sigCert;
	}

	public void setSigCert(String sigCert) {
		this.sigCert = sigCert;
	}

	public String getLength() {
		return length;
	}

	/**
	 * Length is kept as text and copied verbatim into the Length entry by execute; nothing here
	 * checks that it is numeric.
	 */
	public void setLength(String length) {
		this.length = length;
	}

	public String getKeysn() {
		return keySn;
	}

	public void setKeysn(String keysn) {
		this.keySn = keysn;
	}
}
