/*
 * Removes seal annotations from the pages a caller passes in: either every seal annotation, or
 * only the seal whose recorded index is the highest. It keeps the seal and straddle counts stored
 * in the document catalog in step with what it removes. execute runs once per page on the same
 * instance, so lastQfzRef, hasDeleteLast and the cached straddle count carry over from page to
 * page. Once a straddling seal is removed, annotations that point to it through PARENT are removed
 * on later pages too, and once a non-straddling seal is removed, later calls do nothing. after
 * marks the catalog as changed so the rewritten counts are written out.
 */
package com.almetix.pdf.executes;

import com.BriviLin.text.DocumentException;
import com.BriviLin.text.pdf.PRStream;
import com.BriviLin.text.pdf.PdfArray;
import com.BriviLin.text.pdf.PdfBoolean;
import com.BriviLin.text.pdf.PdfDictionary;
import com.BriviLin.text.pdf.PdfName;
import com.BriviLin.text.pdf.PdfNumber;
import com.BriviLin.text.pdf.PdfReader;
import com.BriviLin.text.pdf.PdfStamper;
import com.almetix.encrypt.KGBase64;
import com.almetix.pdf.KGElectronicSealName;
import com.almetix.pdf.KGExecute;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

/**
 * 删除印章
 */
public class DeleteElectronicSeal extends KGExecute {
	
	/** 最后删除的跨页章的对象号，用于删除其子章 */
	private int lastQfzRef;
	
	/** 是否删除最后一个 */
	private boolean deleteLastOneSeal;
	
	/** 是否删除了最后一个 */
	private boolean hasDeleteLast;
	
	/** 跨页章个数 */
	private int straddleNum = -1;
	
	@Override
	public void execute(PdfReader pdfReader, PdfStamper pdfStamper, int pagen) throws DocumentException, IOException {
		// SEALNUM is read again on every page because an earlier page may have rewritten it in the
		// catalog.
		int numb = getSealNum(pdfReader);
		// A value of -1 means the STRADDLE count has not been read yet, so the catalog is read
		// only on the first call.
		if(straddleNum == -1) {
			straddleNum = getStraddleNum(pdfReader);
		}
		// In delete-all mode, with no straddle seals and a stored count of zero or less, the page
		// is left alone. In delete-last mode this check never returns.
		if(straddleNum==0 && !deleteLastOneSeal && numb<=0) {
			return;
		}
		if(hasDeleteLast) {
			return;
		}
		PdfDictionary page = pdfReader.getPageN(pagen);
		PdfArray annots = page.getAsArray(PdfName.ANNOTS);
		int delSealNumb = 0;
		int delStraddleNum = 0;
		if(annots != null) {
			// Walking backwards means removing entry i does not shift the entries still to be
			// visited.
			for(int i=annots.size()-1; i>=0; i--) {
				PdfDictionary annot = annots.getAsDict(i);
				if(annot==null) continue;
				if(KGElectronicSealName.SEAL.equals(annot.getAsName(PdfName.SUBTYPE))) {
					PdfDictionary info = annot.getAsDict(PdfName.INFO);
					PdfNumber straddletype = annot.getAsNumber(KGElectronicSealName.STRADDLETYPE);
					// In delete-all mode every seal annotation is removed. Only those with INFO
					// count toward the catalog totals; for the others the array and page are
					// marked changed directly.
					if(!deleteLastOneSeal) {
						if(info!=null) {
							delSealNumb++;
							if(straddletype!=null) {
								delStraddleNum++;
							}
						} else {
							pdfStamper.markUsed(annots);
							pdfStamper.markUsed(page);
						}
						annots.remove(i);
					} else {
						if(info!=null) {
							PdfBoolean unicode = info.getAsBoolean(KGElectronicSealName.UNICODE);
							boolean isUnicode = false;
							if(unicode!=null) {
								isUnicode = unicode.booleanValue();
							}
							// The UNICODE flag in INFO picks the charset of the decoded base info,
							// and it falls back to GBK when the flag is absent or false.
							String charSet = "GBK";
							if(isUnicode) {
								charSet = "UTF-16LE";
							}
							PRStream baseInfo = (PRStream) info.getAsStream(KGElectronicSealName.BASEINFO);
							byte[] baseInfob = PdfReader.getStreamBytes(baseInfo);
							KGBase64 base64 = new KGBase64();
							// BASEINFO is decoded with its own Base64 alphabet and then parsed as
							// key=value lines.
							base64.setBase64Table("=ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/");
							String sealDetail = new String(base64.decode(new String(baseInfob)), charSet);
							Map<String, String> map = getBaseInfo(sealDetail);
							int sealIndex = Integer.valueOf(map.get("sealIndex"));
							//删除最后一个印章
							if(lastQfzRef == 0 && sealIndex == numb-1) {
								delSealNumb++;
								annots.remove(i);
								if(straddletype==null) {
									hasDeleteLast = true;
									break;
								} else {
									// The straddling seal's object number is kept so that its
									// children, found through PARENT, are removed on this and
									// later pages. hasDeleteLast stays false, so those pages are
									// still scanned.
									lastQfzRef = annot.getIndRef().getNumber();
								}
							}
						} else {
							PdfDictionary parent = annot.getAsDict(PdfName.PARENT);
							if(parent!=null && lastQfzRef==parent.getIndRef().getNumber()) {
								annots.remove(i);
								pdfStamper.markUsed(annots);
								pdfStamper.markUsed(page);
							}
						}
					}
				}
			}
		}
		if(delSealNumb>0) {
			PdfDictionary root = pdfReader.getCatalog();
			// Example: numb 3 with one removal gives 2. If more were removed than the stored
			// count, the count is written back unchanged.
			if(numb>=delSealNumb) {
				numb -= delSealNumb;
			}
			root.put(KGElectronicSealName.SEALNUM, new PdfNumber(numb));
			if(delStraddleNum>0) {
				// The decrement starts from the catalog's current STRADDLE value, not from the
				// cached straddleNum.
				root.put(KGElectronicSealName.STRADDLE, new PdfNumber(getStraddleNum(pdfReader) - delStraddleNum));
			}
			pdfStamper.markUsed(annots);
			pdfStamper.markUsed(page);
		}
	}

	@Override
	public void after(PdfReader pdfReader, PdfStamper pdfStamper)
			throws DocumentException, IOException {
		PdfDictionary root = pdfReader.getCatalog();
		pdfStamper.markUsed(root);
	}

	public boolean isDeleteLastOneSeal() {
		return deleteLastOneSeal;
	}

	public void setDeleteLastOneSeal(boolean deleteLastOneSeal) {
		this.deleteLastOneSeal = deleteLastOneSeal;
	}
	
	private int getSealNum(PdfReader pdfReader) {
		return getStraddleNum(pdfReader, KGElectronicSealName.SEALNUM);
	}
	private int getStraddleNum(PdfReader pdfReader) {
		return getStraddleNum(pdfReader, KGElectronicSealName.STRADDLE);
	}
	
	/**
	 * 读取文档目录中指定名称的数值，不存在时返回0
	 */
	private int getStraddleNum(PdfReader pdfReader, PdfName name) {
		PdfNumber pdfNumber = pdfReader.getCatalog().getAsNumber(name);
		if(pdfNumber!=null) {
			return pdfNumber.intValue();
		}
		return 0;
	}
	
	/** 将baseInfo转为map */
	private Map<String, String> getBaseInfo(String text) {
		Map<String, String> map = new HashMap<String, String>();
		// Lines are split on CRLF and then at the first '=', so "sealIndex=2" gives key sealIndex
		// and value "2". Lines without '=' are skipped, and a repeated key keeps its last value.
		String[] lines = text.split("\r\n");
		for(String str : lines) {
			int indx = str.indexOf("=");
			if(indx == -1) continue;
			map.put(str.substring(0, indx), str.substring(indx+1));
		}
		return map;
	}

}
