package com.almetix.pdf.executes.electronicseal;

import com.BriviLin.text.pdf.PdfAnnotation;
import com.BriviLin.text.pdf.PdfStamper;

/**
 * 电子印章扩展接口，印章盖章签名时调用
 */
public abstract class KGPdfElectronicExecute {

	/**
	 * 执行签名操作
	 * @param pdfStamper
	 * @param pdfAnnotation
	 * @param pagen
	 * @param hash
	 */
	public abstract void execute(PdfStamper pdfStamper,PdfAnnotation pdfAnnotation,int pagen,byte[] hash);
	
}
