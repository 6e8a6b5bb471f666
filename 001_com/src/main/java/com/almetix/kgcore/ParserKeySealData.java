/*
 * Reads a seal key file, decrypts it, and keeps one SealInformation for each seal line.
 * parserKeyFileData AES-decrypts the whole file and reads the GBK text line by line. A UNITINFO
 * line supplies the unit name, and every other line's fields are Base64-decoded with that line's
 * own alphabet. getAllSeals and getSealByIndex read the list built by the last parse, so
 * parserKeyFileData must run first.
 */
package com.almetix.kgcore;

import com.almetix.encrypt.KGBase64;
import com.almetix.encrypt.MD5;
import com.almetix.exception.KGErrorPwdException;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.StringReader;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * 解析.key文件中的签章
 */
public class ParserKeySealData {
	/**
	 * Copied into the keySN of every parsed seal; the parser reads no key serial from the file.
	 */
	public static final String DEFAULT_KEYSN="2307534354093643";
	/** 常量 */
	private static final String CHARSET = "GBK";
	/** 所有签章 */
	private List<SealInformation> seals;

	/**
	 * The list is replaced once the file check passes, so a parse that fails partway keeps only
	 * the seals added before the failure; errors inside the try are rethrown as RuntimeException.
	 */
	public void parserKeyFileData(String keyfile) throws IOException{

		File file = new File(keyfile);
		if(!file.exists() || !file.isFile()) {
			throw new IllegalArgumentException(".key文件不存在或不是文件："+keyfile);
		}

		BufferedReader bufferedReader = null;
		BufferedInputStream bufferedInputStream = null;
		ByteArrayOutputStream byteArrayOutputStream = null;
		KGBase64 bas64 = new KGBase64();
		// 签章信息
		this.seals = new ArrayList<SealInformation>();
		try {
			bufferedInputStream = new BufferedInputStream(new FileInputStream(file));
			byteArrayOutputStream = new ByteArrayOutputStream();
			copy(bufferedInputStream, byteArrayOutputStream);

			// 固定的AES密钥
			String pattern = new String(bas64.decode("bGl1a2luZ2dyaWRwZW5nXg=="), CHARSET);
			SecretKeySpec key = new SecretKeySpec(pattern.getBytes(), "AES");
			Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
			cipher.init(Cipher.DECRYPT_MODE, key);
			// Decrypts the whole file in one call; a length that is not a multiple of 16 bytes, or
			// bad padding, fails here.
			byte[] buffer = cipher.doFinal(byteArrayOutputStream.toByteArray());
			bufferedReader = new BufferedReader(new StringReader(new String(buffer, CHARSET)));
			String line = null;
			int index = -1;
			String tableBase64 = null;
			String unitName = null;
			while((line = bufferedReader.readLine()) != null) {
				index = line.indexOf("=");
				// Every line must contain '='; with none, index is -1 and substring throws.
				if("UNITINFO".equalsIgnoreCase(line.substring(0, index))) {
					line = line.substring(index + 1);
					index = line.indexOf("=");
					// The first 65 characters are the Base64 alphabet and the rest is the unit
					// name; seal lines read before any UNITINFO line get a null unit name.
					tableBase64 = line.substring(0, 65);
					// 单位名称
					unitName = decode(line.substring(65), tableBase64);
				} else {
					line = line.substring(index + 1);
					index = line.lastIndexOf(";");
					// Text up to the last ';' holds the eight fields, position through height;
					// text after it is the image in Base64 using field 1's table.
					String tmp = line.substring(0, index+1);
					String[] fields = tmp.split(";");
					SealInformation sealInformation = new SealInformation();
					sealInformation.setImgPosition(fields[0]);
					sealInformation.setImgTableBase64(fields[1]);
					tableBase64 = fields[1];
					sealInformation.setSignSN(tableBase64);
					sealInformation.setImgUserName(decode(fields[2], tableBase64));
					sealInformation.setImgSignName(decode(fields[3], tableBase64));
					// Only an MD5 digest of the decoded password is kept, and getSealByIndex
					// hashes the caller's password the same way.
					sealInformation.setImgSignPass(MD5.stringToMD5(decode(fields[4], tableBase64), CHARSET));
					sealInformation.setKeyPwd(MD5.stringToMD5(decode(fields[4], tableBase64), CHARSET));
					sealInformation.setImgFileExt(decode(fields[5], tableBase64));
					sealInformation.setImgWidth(decode(fields[6], tableBase64));						
					sealInformation.setImgHeight(decode(fields[7], tableBase64));
					sealInformation.setImgUnitName(unitName);
					sealInformation.setKeySN(DEFAULT_KEYSN);
					tmp = line.substring(index+1);
					bas64.setBase64Table(tableBase64);
					byte[] image = bas64.decode(tmp);
					sealInformation.setImgValue(image);					
					this.seals.add(sealInformation);

				}

			}
		} catch(Exception e) {
			throw new RuntimeException(e);
		} finally {
			close(bufferedReader);
			close(bufferedInputStream);
		}
	}

	/**
	 * Returns the parser's own list, not a copy, and null before any parse.
	 */
	public List<SealInformation> getAllSeals(){
		return seals;
	}

	/**
	 * Index is zero-based: with three seals, 0 to 2 pass and 3 fails with a message ending "0~2 :
	 * 3". The password is then checked against the stored digest.
	 */
	public SealInformation getSealByIndex(int sealIndex,String sealPwd){

		if(this.seals.isEmpty()) {
			throw new IllegalArgumentException(".key文件不存在签章.");
		}
		if(sealIndex > -1 && sealIndex < this.seals.size()) {
			SealInformation sealInformation = this.seals.get(sealIndex);
			String md5=MD5.stringToMD5(sealPwd, CHARSET);
			if(!md5.equals(sealInformation.getImgSignPass())){
				throw new KGErrorPwdException("密码不正确,印章序号:"+sealIndex);
			}
			return sealInformation;
		} else {
			throw new IllegalArgumentException("sealNumb取值范围0~" + (this.seals.size() - 1) + " : " + sealIndex);
		}
	}
	/**
	 * Uses a fresh decoder so this table does not change the shared one in parserKeyFileData.
	 */
	private String decode(String str, String tableBase64) throws UnsupportedEncodingException {
		KGBase64 bas64 = new KGBase64();
		bas64.setBase64Table(tableBase64);
		return new String(bas64.decode(str), CHARSET);
	}
	private void copy(InputStream in, OutputStream os) throws IOException {
		int len = -1;
		byte[] buf = new byte[1024];
		while((len = in.read(buf)) != -1) {
			os.write(buf, 0, len);
		}
		os.flush();
	}
	private void close(Closeable stream) {
		if(stream != null) {
			try {
				stream.close();
			} catch(IOException e) {
			}
		}
	}
}
