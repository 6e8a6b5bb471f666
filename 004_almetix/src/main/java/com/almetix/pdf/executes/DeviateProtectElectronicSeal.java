package com.almetix.pdf.executes;

import com.BriviLin.text.DocumentException;
import com.BriviLin.text.pdf.PRStream;
import com.BriviLin.text.pdf.PdfArray;
import com.BriviLin.text.pdf.PdfBoolean;
import com.BriviLin.text.pdf.PdfDictionary;
import com.BriviLin.text.pdf.PdfIndirectObject;
import com.BriviLin.text.pdf.PdfName;
import com.BriviLin.text.pdf.PdfNumber;
import com.BriviLin.text.pdf.PdfReader;
import com.BriviLin.text.pdf.PdfStamper;
import com.BriviLin.text.pdf.PdfStream;
import com.almetix.authorization.AuthorizationType;
import com.almetix.encrypt.KGBase64;
import com.almetix.pdf.KGElectronicSealName;
import com.almetix.pdf.KGExecute;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

/**
 * 移除签章防篡改
 *
 */
@AuthorizationType(hasAuth = true)
public class DeviateProtectElectronicSeal extends KGExecute {
	/**
	 * For each seal annotation on the page, rewrites its base-info stream with bProtectDoc written
	 * back as 0.
	 */
	@Override
	protected void execute(PdfReader kgReader, PdfStamper kgStamper,
			int pageNum) throws DocumentException, IOException {
		PdfDictionary page=kgReader.getPageN(pageNum);
		PdfArray aa=page.getAsArray(PdfName.ANNOTS);
		if (aa != null) {
			for (int i = 0; i < aa.size(); i++) {
				PdfDictionary ing = aa.getAsDict(i);
				if(ing == null)continue;

				if (KGElectronicSealName.SEAL.equals(ing.getAsName(PdfName.SUBTYPE))) {
					PdfDictionary ky = ing.getAsDict(PdfName.INFO);
					if(ky == null)continue;
					PdfBoolean module = ky.getAsBoolean(KGElectronicSealName.UNICODE);
					boolean isUnicode = false;
					if(module != null){
						isUnicode = module.booleanValue();
					}
					// Base info is read as UTF-16LE when the Info flag is true, else as GBK.
					String code = "GBK";
					if(isUnicode)
						code = "UTF-16LE";
					PRStream baseInfoRef = (PRStream) ky.getAsStream(KGElectronicSealName.BASEINFO);
					final byte[] bytes = PdfReader.getStreamBytes(baseInfoRef);
					KGBase64 base64 = new KGBase64();
					base64.setBase64Table("=ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/");
					byte[] dbi = base64.decode(new String(bytes));
					Map<String, String> pr = parseProperties(new String(dbi, code));
					// The bProtectDoc key must exist and hold an integer, or parsing throws.
					int bProtectDoc = Integer.valueOf(pr.get("bProtectDoc"));
					if(bProtectDoc==0)
						bProtectDoc = 0;
					else
						bProtectDoc = 0;
					pr.put("bProtectDoc", String.valueOf(bProtectDoc));
					String props = serializeProperties(pr);
					// Written back as UTF-16LE text, Base64-encoded with the same alphabet.
					String encoded = base64.encode(props.getBytes("UTF-16LE"));
					PdfStream baseInfo = new PdfStream(encoded.getBytes());
					// STRLEN records the length of the Base64 text, stored as its own indirect
					// number object.
					PdfNumber strLen = new PdfNumber(encoded.length());
					PdfIndirectObject asStrLen = kgStamper.getWriter().addToBody(strLen);
					//写入属性字符串的长度
					baseInfo.put(KGElectronicSealName.STRLEN, asStrLen.getIndirectReference());
					PdfIndirectObject addToBody = kgStamper.getWriter().addToBody(baseInfo);
					// Info points at the new stream; the old stream object stays in the file.
					ky.put(KGElectronicSealName.BASEINFO, addToBody.getIndirectReference());
					// Marks the whole chain up to the page so the stamper writes each changed
					// object.
					kgStamper.markUsed(ky);
					kgStamper.markUsed(ing);
					kgStamper.markUsed(aa);
					kgStamper.markUsed(page);
				}
			}
		}
	}

	private Map<String, String> parseProperties(String str){
		Map<String, String> ret = new HashMap<String, String>();
		// Lines split on CRLF; lines without '=' are dropped, and the value is everything after
		// the first '='.
		String[] pairs = str.split("\r\n");
		for(String prop : pairs){
			int index = prop.indexOf("=");
			if(index!=-1)
				ret.put(prop.substring(0, index), prop.substring(index+1));
		}
		return ret;
	}

	private String serializeProperties(Map<String, String> properties){
		StringBuilder sBuilder = new StringBuilder();
		// HashMap order, so key order may differ from the original text.
		for(String key:properties.keySet()){
			sBuilder.append(key + "=" + properties.get(key)).append("\r\n");
		}
		return sBuilder.toString();
	}
}
