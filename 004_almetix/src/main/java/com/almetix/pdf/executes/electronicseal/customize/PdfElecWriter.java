/*
 * Walks each page's annotations from last to first and, for every seal-subtype annotation, picks a
 * document hash and passes it with the annotation to each registered aspect in the order they were
 * added. The info dictionary decides which hash is used: proversion 10 takes the doc104 hash, and
 * any other version takes the hash4 hex string. A hash is computed only when the hash type is
 * absent or SHA1. Each hash is computed once per instance and cached in a field. currentHash keeps
 * its previous value, possibly null, for seals whose info is missing or whose hash type is not
 * SHA1.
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

public class PdfElecWriter extends KGExecute{

	/**
	 * Created on the first addExtraExecute call; while it is null, seals are found but no aspect
	 * runs.
	 */
	private List<PdfElecWriterAspect> aspects;
	/**
	 * Shared by both hash calculations; swapping it after a hash is cached does not recompute that
	 * hash.
	 */
	private KGMessageDigest messageDigest = new KGDefaultMessageDigest();
	/**
	 * Hash handed to the aspects for the current seal; it carries over between seals and pages.
	 */
	private String currentHash;
	/**
	 * Cached hex text of the hash4 digest, filled by the first non-version-10 SHA1 seal.
	 */
	private String hash4;
	/**
	 * Cached doc104 hash, filled by the first version-10 SHA1 seal and reused for every later one.
	 */
	private String doc104Hash;
	/**
	 * Passed to the doc104 calculation only when the seal's info carries KGFlags.
	 */
	protected LinkedHashMap<Integer, PdfIndirectReference> refsMap = new LinkedHashMap<>();

	@Override
	protected void execute(PdfReader reader, PdfStamper stamper, int pageNum)
			throws DocumentException, IOException {
		PdfDictionary page = reader.getPageN(pageNum);
		PdfArray annots = page.getAsArray(PdfName.ANNOTS);
		if(annots != null) {
			// Reverse order, so aspects receive a page's seals from the end of the annotation
			// array back to the start.
			for(int i = annots.size()-1; i >= 0 ; i--) {
				PdfDictionary annot = annots.getAsDict(i);
				if(annot != null && KGElectronicSealName.SEAL.equals(annot.getAsName(PdfName.SUBTYPE))) {
					PdfDictionary info = annot.getAsDict(PdfName.INFO);
					if(info != null) {
						PdfNumber proVersion = info.getAsNumber(KGElectronicSealName.PROVERSION);
						PdfNumber hashType = info.getAsNumber(KGElectronicSealName.HASH_TYPE);
						//只计算sha1方式
						if(hashType == null || hashType.intValue() == KGElectronicSealName.HASH_TYPE_SHA1.intValue()) {
							if(proVersion != null && proVersion.intValue() == 10) {
								// Whether refsMap is used is decided by the first version-10 seal
								// only, because later seals reuse the cached value.
								if(doc104Hash == null) {
									PdfNumber kgFlags = info.getAsNumber(KGElectronicSealName.KGFLAGS);
									if(kgFlags == null) {
										//无KGFlags，忽略引用处理
										doc104Hash = KGPdfUtils.calculatePdfDoc104Elec(reader, messageDigest, false, null);
									} else {
										//有KGFlags，使用refsMap处理补充对象
										doc104Hash = KGPdfUtils.calculatePdfDoc104Elec(reader, messageDigest, false, refsMap);
									}
								}
								currentHash = doc104Hash;
							} else {
								if(hash4 == null) {
									//hash=4 版本
									hash4 = new String(Hex.encode(KGPdfUtils.calculatePdfHash4Elec(reader, messageDigest)));
								}
								currentHash = hash4;
							}
						}
					}
					// Aspects run even when info is missing, receiving whatever currentHash
					// already holds.
					if(aspects != null) {
						for(PdfElecWriterAspect aspect : aspects) {
							aspect.execute(reader, stamper, annot, pageNum, currentHash);
						}
					}
				}
			}
		}
	}

	/**
	 * Aspects accumulate; adding the same aspect twice makes it run twice per seal.
	 */
	public void addExtraExecute(PdfElecWriterAspect aspect) {
		if(aspects == null) {
			aspects = new ArrayList<>();
		}
		aspects.add(aspect);
	}
	
	public KGMessageDigest getMessageDigest() {
		return messageDigest;
	}
	public void setMessageDigest(KGMessageDigest messageDigest) {
		this.messageDigest = messageDigest;
	}
}
