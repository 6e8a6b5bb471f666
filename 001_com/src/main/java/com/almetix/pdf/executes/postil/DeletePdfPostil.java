/*
 * Removes annotations from one PDF page by subtype: with no subtype set nothing is removed, Text
 * annotations can be narrowed to one author, and every other matching subtype is removed outright.
 */
package com.almetix.pdf.executes.postil;

import com.BriviLin.text.DocumentException;
import com.BriviLin.text.pdf.PdfArray;
import com.BriviLin.text.pdf.PdfDictionary;
import com.BriviLin.text.pdf.PdfName;
import com.BriviLin.text.pdf.PdfReader;
import com.BriviLin.text.pdf.PdfStamper;
import com.BriviLin.text.pdf.PdfString;
import com.almetix.pdf.KGExecute;

import java.io.IOException;

public class DeletePdfPostil extends KGExecute {

	private String authorName;
	private PdfName subtype;
	@Override
	protected void execute(PdfReader pdfReader, PdfStamper pdfStamper,
			int pagen) throws DocumentException, IOException {
		PdfDictionary pageN = pdfReader.getPageN(pagen);
		PdfArray annots = pageN.getAsArray(PdfName.ANNOTS);
		if(annots != null){
			// Walking from the end means removing entry i never shifts the entries still to be
			// visited.
			for (int i = annots.size()-1; i >= 0; i--) {
				PdfDictionary annot = annots.getAsDict(i);
				if(annot == null){
					continue;
				}
				if(subtype == null ){
					continue;
				}else{
					PdfName asName = annot.getAsName(PdfName.SUBTYPE);
					if(!subtype.equals(asName)){
						//subtype不同
						continue;
					}
				}
				// For Text, a null authorName removes all of them; otherwise only annotations
				// whose T string, read as Unicode, equals authorName.
				if(subtype.equals(PdfName.TEXT)){
					if(authorName == null){
						//整体删除
						deletePostil(annots, pdfStamper, pageN , i);
					}else{
						PdfString author = annot.getAsString(PdfName.T);
						if(authorName != null && author != null && authorName.equals(author.toUnicodeString())){
							deletePostil(annots, pdfStamper, pageN , i);
						}
					}
				}else{
					deletePostil(annots, pdfStamper, pageN , i);
				}
			}
		}
	}
	/**
	 * Marking the array and the page as used makes the stamper write their changed versions into
	 * the output.
	 */
	private void deletePostil(PdfArray annots, PdfStamper pdfStamper,
			PdfDictionary pageN, int i) {
		//先删除注释，再进行标记
		annots.remove(i);
		//标记需要重新生成PDF对象
		pdfStamper.markUsed(annots);
		pdfStamper.markUsed(pageN);
	}
	
	public String getAuthorName() {
		return authorName;
	}

	public void setAuthorName(String authorName) {
		this.authorName = authorName;
	}

	public PdfName getSubtype() {
		return subtype;
	}

	public void setSubtype(PdfName subtype) {
		this.subtype = subtype;
	}
	
	
}
