package com.almetix.pdf.executes.electronicseal.customize;

import com.BriviLin.text.pdf.PdfDictionary;
import com.BriviLin.text.pdf.PdfReader;
import com.BriviLin.text.pdf.PdfStamper;

import java.io.IOException;

/**
 * 自定义电子印章写入面向切入类
 *
 */
public abstract class PdfElecWriterAspect {
	/**
	 * 
	 * @param pdfReader
	 * @param pdfStamper
	 * @param annot
	 * @param pagen
	 * @param md5
	 * @throws IOException 
	 */
	public abstract void execute(PdfReader pdfReader, PdfStamper pdfStamper,
			PdfDictionary annot, int pagen, String md5) throws IOException;

}
