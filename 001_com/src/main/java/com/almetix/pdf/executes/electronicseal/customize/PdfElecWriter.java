/*
 * Computes a document digest and passes it, with each seal annotation found on a page, to every
 * registered PdfElecWriterAspect. execute runs once per page and scans the page's annotations for
 * the seal subtype. It picks a digest routine from the seal's INFO hash type and version, and
 * caches the result in fields that persist across pages. Aspects must be added through
 * addExtraExecute before execution, and setMessageDigest can replace the digest routine.
 */
package com.almetix.pdf.executes.electronicseal.customize;

import com.BriviLin.text.DocumentException;
import com.BriviLin.text.pdf.PdfArray;
import com.BriviLin.text.pdf.PdfDictionary;
import com.BriviLin.text.pdf.PdfIndirectReference;
import com.BriviLin.text.pdf.PdfName;
import com.BriviLin.text.pdf.PdfNumber;
import com.BriviLin.text.pdf.PdfReader;
import com.BriviLin.text.pdf.PdfStamper;
import com.almetix.pdf.KGElectronicSealName;
import com.almetix.pdf.KGExecute;
import com.almetix.pdf.executes.electronicseal.KGDefaultMessageDigest;
import com.almetix.pdf.executes.electronicseal.KGMessageDigest;
import com.almetix.pdf.utils.KGPdfUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

import org.kg.bouncycastle.util.encoders.Hex;

/**
 * pdf电子签名写入
 *
 */
public class PdfElecWriter extends KGExecute {


	/**
	 * Created lazily by addExtraExecute; it stays null, and no aspect runs, until the first one is
	 * added.
	 */
	private List<PdfElecWriterAspect> executes;

	//摘要算法
	private KGMessageDigest messageDigest = new KGDefaultMessageDigest();

	//hashType为SHA1或未设置时，传给各切面的摘要值
	private String strMd5;
	//版本号不等于10时计算的摘要（缓存）
	private String strMd5_6;
	//版本号为10时计算的全文摘要（缓存）
	private String strMd5_10;

	/**
	 * Passed to the version-10 digest only when the seal's INFO carries KGFLAGS; otherwise null is
	 * passed.
	 */
	protected LinkedHashMap<Integer,PdfIndirectReference> refsMap = new LinkedHashMap<>();



	@Override
	protected void execute(PdfReader pdfReader, PdfStamper pdfStamper, int pagen) throws DocumentException, IOException {
		PdfDictionary page = pdfReader.getPageN(pagen);
		PdfArray annots = page.getAsArray(PdfName.ANNOTS);

		if(annots != null) {
			// Walks the annotations from last to first, so aspects see seals in reverse array
			// order.
			for(int i = annots.size() - 1; i >= 0; --i) {
				PdfDictionary annot = annots.getAsDict(i);
				if(annot != null && KGElectronicSealName.SEAL.equals(annot.getAsName(PdfName.SUBTYPE))) {

					PdfDictionary info = annot.getAsDict(PdfName.INFO);
					//根据hashType和版本号计算摘要
					if(info != null){

						PdfNumber proversion = info.getAsNumber(KGElectronicSealName.PROVERSION);
						PdfNumber hashType = info.getAsNumber(KGElectronicSealName.HASH_TYPE);

						// Only an absent hash type or the SHA1 code updates strMd5; for any other
						// type, or when INFO is missing, aspects receive whatever strMd5 held from
						// an earlier seal, or null if there was none.
						if(hashType == null || hashType.intValue() == KGElectronicSealName.HASH_TYPE_SHA1.intValue() ){
							if(proversion != null && proversion.intValue() == 10){
								// Computed at most once per writer instance, so later seals and
								// pages reuse the first result, including its KGFLAGS choice.
								if(strMd5_10 == null){
									PdfNumber KGFlags = info.getAsNumber(KGElectronicSealName.KGFLAGS);
									if(KGFlags == null){
										strMd5_10 = KGPdfUtils.calculatePdfDoc104Elec(pdfReader, messageDigest, false, null);
									}else{
										strMd5_10 = KGPdfUtils.calculatePdfDoc104Elec(pdfReader,messageDigest, false, refsMap);
									}

								}
								strMd5 = strMd5_10;
							}else{
								if(strMd5_6 == null){
									// This branch hex-encodes the raw hash bytes, while the
									// version-10 routine already returns a string.
									strMd5_6 = new String(Hex.encode(KGPdfUtils.calculatePdfHash4Elec(pdfReader, messageDigest)));
								}
								strMd5 = strMd5_6;

							}
						}

					}

					if(executes != null){
						for(PdfElecWriterAspect pdfElectronicExecute : executes){
							pdfElectronicExecute.execute(pdfReader,pdfStamper,annot,pagen,strMd5);
						}
					}

				}
			}
		}
	}

	/**
	 * 添加额外的执行代码
	 *
	 * @param pdfElecWriterAspect
	 */
	public void addExtraExecute(PdfElecWriterAspect pdfElecWriterAspect) {
		if (executes == null) {
			executes = new ArrayList<PdfElecWriterAspect>();
		}
		executes.add(pdfElecWriterAspect);
	}

	public KGMessageDigest getMessageDigest() {
		return messageDigest;
	}

	public void setMessageDigest(KGMessageDigest messageDigest) {
		this.messageDigest = messageDigest;
	}

}
