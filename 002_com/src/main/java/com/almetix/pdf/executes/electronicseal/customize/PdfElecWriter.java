/*
 * Walks one page's annotations from last to first and, for each electronic-seal annotation, gets a
 * document digest and passes it to every registered aspect. Nothing runs unless the catalog holds
 * a SEALNUM number greater than zero. The PROVERSION number in the annotation's INFO dictionary
 * picks the digest: 10 uses calculatePdfDoc104Elec, any other value hex-encodes
 * calculatePdfHash4Elec. Each result is cached in its own field, so later annotations and pages
 * reuse it. Aspects added through addExtraExecute run in the order they were added.
 */
package com.almetix.pdf.executes.electronicseal.customize;

import com.BriviLin.text.DocumentException;
import com.BriviLin.text.pdf.PdfArray;
import com.BriviLin.text.pdf.PdfDictionary;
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
import java.util.List;

import org.bouncycastle.util.encoders.Hex;

/**
 * ElectronicSeal摘要计算 
 */
public class PdfElecWriter extends KGExecute{
    //摘要算法     
    private KGMessageDigest messageDigest = new KGDefaultMessageDigest(); 
    /**
     * Stays null until the first addExtraExecute call, so a writer with no aspects only computes
     * digests.
     */
    private List<PdfElecWriterAspect> executes;
    /**
     * Digest handed to the aspects. When an annotation has no INFO dictionary it keeps the value
     * from an earlier annotation, or null if there was none.
     */
    private String strMd5;
    private String strMd5_6;
    private String strMd5_10;

    public PdfElecWriter() {
        
    }

	@Override
	protected void execute(PdfReader pdfReader,PdfStamper pdfStamper,int pagen) throws DocumentException, IOException{
		PdfNumber pdfNumber = pdfReader.getCatalog().getAsNumber(KGElectronicSealName.SEALNUM);
		if (pdfNumber==null) { //拦截不是电子印章的pdf文档
			return;
		}
		if(pdfNumber.intValue() <= 0){ //印章数量为0时不处理
			return;
		}
		
		PdfDictionary page = pdfReader.getPageN(pagen);//获取当前页pdf字典
		
		PdfArray annots = page.getAsArray(PdfName.ANNOTS);//获取pdf字典中的注解数组
		if(annots==null){//当前页没有注解
			return;
		}
		PdfDictionary pdAnnot = null;
		PdfName pdSubtype = null;
		PdfDictionary pdAppwate = null;
		for(int j=annots.size()-1;j>=0;j--){//遍历注解数组  从后往前
			pdAnnot = annots.getAsDict(j);//获取注解字典
			if(pdAnnot == null){//注解字典为null 跳过实行下一个
				continue;
			}
			pdSubtype = pdAnnot.getAsName(PdfName.SUBTYPE);
			if(KGElectronicSealName.SEAL.equals(pdSubtype)){//注解字典有SubType且SubType是电子印章标志 进行摘要计算	
				pdAppwate = pdAnnot.getAsDict(PdfName.INFO);
				if (pdAppwate!=null) {
					PdfNumber proversion = pdAppwate.getAsNumber(KGElectronicSealName.PROVERSION);
					if (proversion!=null&&proversion.intValue()==10) {
						// Computed at most once per instance, because the digest covers the whole
						// reader rather than one page.
						if (strMd5_10==null) {
							strMd5_10 = KGPdfUtils.calculatePdfDoc104Elec(pdfReader,messageDigest);
						}
						strMd5 = strMd5_10;
					}else{
						if (strMd5_6==null) {
							strMd5_6 = Hex.toHexString(KGPdfUtils.calculatePdfHash4Elec(pdfReader,messageDigest));
						}
						strMd5 = strMd5_6;
					}
				}
				// Each aspect gets the same reader, stamper, annotation dictionary and page
				// number, plus the digest string.
				if (executes!=null){
					for(PdfElecWriterAspect pdfElectronicExecute:executes){
						pdfElectronicExecute.execute(pdfReader, pdfStamper,pdAnnot,pagen,strMd5);
					}
				}
			}
		}
	}
	/**
	 * Call this before the stamper runs, because execute reads the list on each page.
	 */
	public void addExtraExecute(PdfElecWriterAspect pdfElecWriterAspect){
		if(executes==null){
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
