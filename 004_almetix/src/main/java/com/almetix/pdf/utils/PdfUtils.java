/*
 * Finds and decodes signature fields on PDF pages. getPdfDictionaryOfXY converts a point into page
 * space for the page rotation and returns the signature widget whose rectangle contains it, along
 * with its /Annots index. parseSig takes such a widget, reads its seal properties from a
 * KGPROPERTY or ISP stream, verifies the SM2 signature, and builds JSON with the status, seal
 * data, certificate and append flag. parseKgProperty and parseISP decode the two property formats
 * into JSON under shared key names.
 */
package com.almetix.pdf.utils;

import com.BriviLin.text.DocumentException;
import com.BriviLin.text.Rectangle;
import com.BriviLin.text.pdf.PRStream;
import com.BriviLin.text.pdf.PdfArray;
import com.BriviLin.text.pdf.PdfDictionary;
import com.BriviLin.text.pdf.PdfName;
import com.BriviLin.text.pdf.PdfReader;
import com.alibaba.fastjson.JSONObject;
import com.almetix.commons.KGDateUtils;
import com.almetix.encrypt.KGBase64;
import com.almetix.exception.KGErrorSm2VerifyException;
import com.almetix.pdf.executes.entity.SignSealInfo;
import com.almetix.pdf.executes.signature.VerifySignatureSM2;

import java.io.IOException;
import java.io.StringReader;
import java.security.GeneralSecurityException;
import java.util.HashMap;
import java.util.Map;

import org.dom4j.Document;
import org.dom4j.io.SAXReader;
import org.kg.bouncycastle.crypto.engines.RC4Engine;
import org.kg.bouncycastle.crypto.params.KeyParameter;
import org.xml.sax.SAXException;

/**
 * Pdf工具类
 */
public class PdfUtils {
	// 根据即将插入位置xy，返回在这个位置上存在的字典，如果没有，返回null
	public static Map<String, Object> getPdfDictionaryOfXY(PdfReader pdfReader,int pageNum,float x,float y){
		Map<String, Object> map_PdfDict = null;
		Rectangle pageSize = pdfReader.getPageSizeWithRotation(pageNum);
		float x1 = x; // 计算后的起始位置
		float y1 = pageSize.getHeight() - y; // 计算后的起始位置
		PdfDictionary page = pdfReader.getPageN(pageNum);// 获取字典内容
		// 获取pdf图章的位置，注意pdf所在位置实际上的起始点居然是左下角为(0,0)，而非常规的左上角
		int  r = pdfReader.getPageRotation(pageNum);
		// With no rotation, a page 600 high and y 100 give y1 = 500; at 90 the raw x and y are
		// simply swapped.
		if(r==90){
			//向右旋转 x y轴对调 
			x1 = y;
			y1 = x;
		}else if(r==180){
			//向下旋转 x 轴相对调 
			x1 = pageSize.getWidth()-x1;
			y1 = y;
		}else if(r==270){
			//向左旋转 x y轴对调 
			x1 = y1;
			y1 = pageSize.getWidth()-x;
		}
		PdfArray annotsObject = page.getAsArray(PdfName.ANNOTS);
		if (annotsObject != null) {
			// 遍历所有注释
			for (int j = annotsObject.size() - 1; j >= 0; j--) {
				PdfDictionary currentObject = annotsObject.getAsDict(j);// 某个注释
				// 某个注释的类型，TEXT表示便签
				PdfName currentObjectName = currentObject.getAsName(PdfName.SUBTYPE);
				PdfName ft = currentObject.getAsName(PdfName.FT);
			    // Matches only widget annotations that are signature fields with a V dictionary
			    // whose Filter is /GM.PkiLite, compared case-insensitively.
			    if(PdfName.WIDGET.equals(currentObjectName) && PdfName.SIG.equals(ft)&&currentObject.getAsDict(PdfName.V)!=null&&"/GM.PkiLite".equalsIgnoreCase(currentObject.getAsDict(PdfName.V).getAsName(PdfName.FILTER).toString())){
			    	PdfArray rectArray = currentObject.getAsArray(PdfName.RECT);
			    	Rectangle re = new Rectangle(rectArray.getAsNumber(0).floatValue(), rectArray.getAsNumber(1).floatValue(), rectArray.getAsNumber(2).floatValue(), rectArray.getAsNumber(3).floatValue());
			    	// normalize orders the corners so left ≤ right and bottom ≤ top, whatever
			    	// order Rect used.
			    	re.normalize();
			    	//判断是否在矩阵内
			    	if(x1>= re.getLeft() && x1 <= re.getRight() && y1 >= re.getBottom() && y1 <= re.getTop()){
			    		map_PdfDict = new HashMap<String, Object>();
			    		map_PdfDict.put("idx", j);
			    		map_PdfDict.put("annot", currentObject);
			    		return map_PdfDict;
			    	}
			    }
			}
		}
		// Still null when the page has no /Annots or no widget contains the point.
		return map_PdfDict;
	}
	
	public static JSONObject parseSig(PdfDictionary currentObject,PdfReader pdfReader) throws IOException, DocumentException, GeneralSecurityException, org.dom4j.DocumentException {
		JSONObject js_Data = new JSONObject();
		// 获取指定的v，KGPROPERTY，解析数据
		PRStream stream_KGProperty = null, stream_ISP = null;
		JSONObject js_Property = null;
		// KGPROPERTY is preferred and ISP is read only when it is absent; with neither,
		// js_Property stays null and sealUnit is omitted.
		if ((stream_KGProperty = (PRStream) currentObject.getAsStream(new PdfName("KGPROPERTY"))) != null) {
			js_Property = parseKgProperty(stream_KGProperty);
		} else if ((stream_ISP = (PRStream) currentObject.getAsStream(new PdfName("ISP"))) != null) {
			js_Property = parseISP(stream_ISP);
		}
		boolean bool_Verfiy = true;
		// 获取印章的名称T
		String str_T = currentObject.getAsString(PdfName.T).toUnicodeString();
		// 判断印章是否合法，判断印章的PdfSignature字典，检查摘要是否相等
		PdfDictionary pdfSignateure = currentObject.getAsDict(PdfName.V);
		VerifySignatureSM2 verifySignatureHelper = new VerifySignatureSM2(pdfSignateure, null, pdfReader);
		try {
			verifySignatureHelper.verify();
		} catch (KGErrorSm2VerifyException e1) {
			// Only this exception sets the status to false; any other exception from verify leaves
			// the method.
			bool_Verfiy = false;
		}
		// Stored as the string "true" or "false", not a boolean.
		js_Data.put("status", String.valueOf(bool_Verfiy));

		// Seal data is read even when verification failed.
		SignSealInfo seal = verifySignatureHelper.getSignSealInfo();
		String str_signTime = KGDateUtils.dateTime(KGDateUtils.parseZ2Date(seal.getSignDate()));
		KGBase64 base64 = new KGBase64();
		JSONObject js_sealInfo = new JSONObject();
		if (js_Property != null){
			js_sealInfo.put("sealUnit", js_Property.getString("unitName"));
		}
		js_sealInfo.put("sealType", seal.getSealType());
		js_sealInfo.put("sealCode", seal.getEsId());
		js_sealInfo.put("sealImg", base64.encode(seal.getPicData()));
		js_sealInfo.put("sealDate", str_signTime);
		js_Data.put("sealInfo", js_sealInfo);
		byte[] b_CertData = seal.getCert();
		js_Data.put("certData", b_CertData);
		js_Data.put("certInfo", CertUtils.parseCert(b_CertData));
		// appendContent is set only for a verified signature and is absent otherwise; it is true
		// when the field named str_T does not cover the whole file.
		if (bool_Verfiy) {
			if (!pdfReader.getAcroFields().signatureCoversWholeDocument(str_T)) {
				js_Data.put("appendContent", true);
			}else {
				js_Data.put("appendContent", false);
			}
		}
		return js_Data;
	}

	/**
	 * The stream holds text in a nonstandard Base64 alphabet; decoding it, decrypting with RC4 and
	 * dropping the first 39 characters leaves the property XML.
	 */
	public static JSONObject parseKgProperty(PRStream stream_KGProperty) throws IOException, org.dom4j.DocumentException {
		JSONObject js_KGProperty = new JSONObject();
		byte[] b_Data = PdfReader.getStreamBytes(stream_KGProperty);
		KGBase64 base64 = new KGBase64();
		base64.setBase64Table("ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789@*-");
		byte[]  b_KGProperty = base64.decode(new String(b_Data));
		// 使用RC4解密KGProperty
		RC4Engine rc4_Decrypt = new RC4Engine();
		// RC4 decrypts the same way it encrypts; the key is the platform-default bytes of a fixed
		// string.
		rc4_Decrypt.init(false, new KeyParameter("RC4_KEY_PLACEHOLDER".getBytes()));
		byte[] b_Out = new byte[b_KGProperty.length];
		rc4_Decrypt.processBytes(b_KGProperty, 0, b_KGProperty.length, b_Out, 0);
		rc4_Decrypt.reset();
		// 使用UTF-8格式化为xml格式文本，提取属性xml->[39:](去掉无用的部分，加密时填充)
		String xml_kgPropert = new String(b_Out, "UTF-8").substring(39);
		// 使用xml方式解析KGProperty，不加载外部实体
		SAXReader saxReader = new SAXReader();
		// If the parser rejects any of these features, the method fails with a DocumentException
		// instead of parsing with them unset.
		try {
			saxReader.setFeature("http://xml.org/sax/features/external-general-entities", false);
			saxReader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			saxReader.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
		} catch (SAXException e) {
			throw new org.dom4j.DocumentException(e);
		}
		Document dom_KGProperty = saxReader.read(new StringReader(xml_kgPropert));
		// 印章名称
		js_KGProperty.put("signName", dom_KGProperty.selectSingleNode("/KGSignaturePDF/SignatureName").getText());
		// 印章制作工具名称
		js_KGProperty.put("appName", dom_KGProperty.selectSingleNode("/KGSignaturePDF/SignatureApp").getText());
		// 印章制作单位
		js_KGProperty.put("unitName", dom_KGProperty.selectSingleNode("/KGSignaturePDF/SignatureUnit").getText());
		// 印章制作者
		js_KGProperty.put("userName", dom_KGProperty.selectSingleNode("/KGSignaturePDF/SignatureUser").getText());
		// 印章秘钥序列号
		js_KGProperty.put("keySN", dom_KGProperty.selectSingleNode("/KGSignaturePDF/SignatureKeySN").getText());
		// 印章制作加密序列号
		js_KGProperty.put("signSN", dom_KGProperty.selectSingleNode("/KGSignaturePDF/SignatureSN").getText());
		// 判断是否有扫描属性，有则添加到js对象中
		if (dom_KGProperty.selectSingleNode("/KGSignaturePDF/ScanStamp")!=null){
			// The three scan fields are optional and added only when present.
			js_KGProperty.put("scanStamp", dom_KGProperty.selectSingleNode("/KGSignaturePDF/ScanStamp").getText());
		}
		if (dom_KGProperty.selectSingleNode("/KGSignaturePDF/ScanUserid")!=null){
			js_KGProperty.put("scanUserId", dom_KGProperty.selectSingleNode("/KGSignaturePDF/ScanUserid").getText());
		}
		if (dom_KGProperty.selectSingleNode("/KGSignaturePDF/ScanUserName")!=null){
			js_KGProperty.put("scanUserName", dom_KGProperty.selectSingleNode("/KGSignaturePDF/ScanUserName").getText());
		}
		return js_KGProperty;
	}

	/**
	 * The stream is Base64 text that decodes to GBK text of key:value fields separated by ';'.
	 */
	public static JSONObject parseISP(PRStream streamISP) throws IOException, org.dom4j.DocumentException {
		JSONObject js_ISP = new JSONObject();
		byte[] b_Data = PdfReader.getStreamBytes(streamISP);
		KGBase64 base64 = new KGBase64();
		String str_ISP = new String(base64.decode(new String(b_Data)), "GBK");
		// ;分隔字段
		String fields[] = str_ISP.split(";");
		// 解析字段
		Map<String, String> map_ISPInfo = new HashMap<String, String>();
		for (String field : fields) {
			// Splits at the first colon, so values may contain colons; a field with no colon makes
			// substring(0, -1) throw, and a repeated key keeps its last value.
			int index = field.indexOf(':');
			map_ISPInfo.put(field.substring(0, index), field.substring(index + 1));
		}
		// 存储属性
		js_ISP.put("appName", "iWebPDF 2015+ " + map_ISPInfo.get("SignatureApp"));
		js_ISP.put("keySN", map_ISPInfo.get("SignatureKeySN"));
		js_ISP.put("userName", map_ISPInfo.get("SignatureUser"));
		js_ISP.put("unitName", map_ISPInfo.get("SignatureUnit"));
		js_ISP.put("signSN", map_ISPInfo.get("SignatureSN"));
		js_ISP.put("signName", map_ISPInfo.get("SignatureName"));
		js_ISP.put("createTime","");
		return js_ISP;
	}
	
}
