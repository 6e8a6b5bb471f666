/*
 * Builds an encoded signature property string from an XML template on the classpath. getKGProperty
 * fills @...@ placeholders with the caller's values and the document's current signature count. It
 * then passes the UTF-8 text through ARCFour with a fixed key and encodes the result with a custom
 * Base64 table. It returns null when the template resource is absent.
 */
package com.almetix.pdf.utils;

import com.BriviLin.text.pdf.AcroFields;
import com.BriviLin.text.pdf.PdfReader;
import com.alibaba.fastjson.util.IOUtils;
import com.almetix.encrypt.ARCFour;
import com.almetix.encrypt.KGBase64;
import com.almetix.pdf.executes.PdfSignature4KG;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class KGPropertyUtils {

	/**
	 * 获得签章属性
	 * @param pdfReader
	 * @param keySN
	 * @param userName
	 * @param unitName
	 * @param signSN
	 * @param signName
	 * @param signatureType
	 * @param mac
	 * @param ip
	 */
	public static String getKGProperty(PdfReader pdfReader,String keySN,String userName,String unitName,String signSN,String signName,String signatureType,String mac,String ip){

		InputStream in = null;
		KGBase64 base64 = new KGBase64();
		ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();

		String kgProperty = null;

		try {
			in = PdfSignature4KG.class.getResourceAsStream("/com/almetix/pdf/resources/KGProperty.xml");
			if(in!=null){

				byte[] buff = in.readAllBytes();

				String property = new String(buff,"UTF-8");
				
				// Defaults to 0; otherwise it is the number of existing signature names, so a
				// document with two signatures gets 2.
				String index = "0";

				AcroFields acroFields = pdfReader.getAcroFields();
				if(acroFields!=null){
					ArrayList<String> names = acroFields.getSignatureNames();
					index = String.valueOf(names.size());
				}

				Map<String, String> map = new HashMap<String, String>();

				map.put("@index@", index);
				map.put("@IP@", ip);

				map.put("@MAC@", mac);
				
				map.put("@userName@", userName);
				
				map.put("@unitName@", unitName);
				
				map.put("@signName@", signName);
				
				map.put("@keySN@", keySN);
				
				map.put("@signSN@", signSN);
				
				map.put("@signatureType@", signatureType);

				for (Map.Entry<String, String> entry : map.entrySet()) {
					String key = entry.getKey();
					String value = entry.getValue();
					
					// Null arguments become empty text, so their placeholders are removed instead
					// of making replace throw.
					value = value==null?"":value;
					
					// Each replace swaps every occurrence of the placeholder; HashMap order is
					// unspecified, which matters only if a value itself contains a placeholder.
					property = property.replace(key, value);
				}

				ARCFour rc4 = new ARCFour();
				// The key bytes use the default charset, and the transformed bytes go to the
				// output stream.
				rc4.setKey("www.vendor.example".getBytes());
				rc4.write(property.getBytes("UTF-8"), byteArrayOutputStream);

				base64.setBase64Table("ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789@*-");

				kgProperty = base64.encode(byteArrayOutputStream.toByteArray());
			}

		} catch (IOException e) {
			throw new RuntimeException(e);
		}finally{
			// Both streams are closed whether or not reading succeeded.
			IOUtils.close(in);
			IOUtils.close(byteArrayOutputStream);
		}

		return kgProperty;
	}


}
