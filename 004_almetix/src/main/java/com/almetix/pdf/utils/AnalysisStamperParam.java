/*
 * Collects extension parameters from the stamp annotations of a PDF. Analysis opens the file at
 * the path given to the constructor and walks the annotation array of every page. For each
 * annotation of subtype prepareStamp, it Base64-decodes the AnnotExtParam string as UTF-8 text.
 * getIsQfz then decides whether that text is kept or only the single NoQFZ marker is recorded.
 */
package com.almetix.pdf.utils;

import com.BriviLin.text.pdf.PdfArray;
import com.BriviLin.text.pdf.PdfDictionary;
import com.BriviLin.text.pdf.PdfName;
import com.BriviLin.text.pdf.PdfReader;
import com.BriviLin.text.pdf.PdfString;
import com.almetix.encrypt.KGBase64;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * 解析PDF扩展参数(单文件全量解析)
 * */
public class AnalysisStamperParam {

	private List<String> results;
	private String filePath;

	public AnalysisStamperParam(String filePath) {
		this.filePath = filePath;
	}

	public List<String> Analysis() throws IOException {
		PdfReader r =new PdfReader(filePath);
	    int n= r.getNumberOfPages();
		// The list is rebuilt on each call, so repeated calls don't carry over earlier results.
		results = new ArrayList<>();
	   for(int i=0;i<n;i++){
		   // The reader numbers pages from 1, hence i+1.
		   PdfDictionary page = r.getPageN(i+1);
		   PdfArray asarray = page.getAsArray(PdfName.ANNOTS);
		   if (asarray != null){
			   for(int j=0; j < asarray.size(); j++){
				   PdfDictionary annot = asarray.getAsDict(j);
				   // Entries that aren't dictionaries or have no subtype get a null name and are
				   // skipped by the test below.
				   PdfName name = annot != null ? annot.getAsName(PdfName.SUBTYPE) : null;
				   if(annot != null && name != null && name.compareTo(new PdfName("prepareStamp")) == 0){
					   PdfString params = annot.getAsString(new PdfName("AnnotExtParam"));
					   if(params != null){
						   KGBase64 base64 = new KGBase64();
						   String jsonStr = new String(base64.decode(params.toString()), "UTF-8");
						   // 只收集第一个参数值为true的扩展参数，其余情况只记录一次"NoQFZ"
						   if (getIsQfz(jsonStr).equals("true")) {
							   results.add(jsonStr);
						   }else{
							   if (results.indexOf("NoQFZ") <0) {
								   results.add("NoQFZ");
							   }
						   }
					   }

				   }
			   }
		   }
	   }

		r.close();
	   return results;
	}

	/**
	 * Returns the text after the first colon of the first semicolon-separated segment, e.g.
	 * "a:true;b:c" gives "true". A first segment with no colon throws
	 * ArrayIndexOutOfBoundsException.
	 */
	public String getIsQfz(String jsonStr){
		 String[] arraystr = jsonStr.split(";");
		 String[] isqfzs = arraystr[0].split(":");
		 return isqfzs[1];
	}
}
