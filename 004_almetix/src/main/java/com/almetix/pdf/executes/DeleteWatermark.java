package com.almetix.pdf.executes;

import com.BriviLin.text.DocumentException;
import com.BriviLin.text.pdf.PRIndirectReference;
import com.BriviLin.text.pdf.PdfDictionary;
import com.BriviLin.text.pdf.PdfName;
import com.BriviLin.text.pdf.PdfReader;
import com.BriviLin.text.pdf.PdfStamper;
import com.almetix.pdf.KGExecute;

import java.io.IOException;

/**
 * 删除PDF文档中指定名称的水印，默认名称为KINGGRID
 * 如果需要删除指定的某个水印，则必须调用setWatermarkName方法设置文档添加水印时使用的名称
 * 
 */
public class DeleteWatermark extends KGExecute {

	private final String defaultName = "ALMETIX";
	private String watermarkName;
	/**
	 * When true, a fixed prefix is put before the name to match.
	 */
	private boolean watermarkNamePrefix = false; //水印名称是否带前缀

	public boolean isWatermarknamePrefix() {
		return watermarkNamePrefix;
	}

	public void setWatermarknamePrefix(boolean watermarknamePrefix) {
		this.watermarkNamePrefix = watermarknamePrefix;
	}

	@Override
	public void execute(PdfReader kgReader, PdfStamper kgStamper, int pageNum) throws DocumentException, IOException {

		if(watermarkName==null)
			watermarkName = defaultName;
		int i;

		// ISO-8859-1 maps each byte to one char, so re-encoding the string gives back the original
		// bytes minus the removed segments.
		byte[] bip = kgReader.getPageContent(pageNum);

		String str = new String(bip, "iso8859-1");
		int start = -1;
		int end = -1;
		PdfName waterMarkName = null;
		//带前缀时水印名称为前缀加设置的名称
		if (isWatermarknamePrefix()==true){
			waterMarkName=new PdfName("KIng@GRid-"+watermarkName);
		}else {
			waterMarkName=new PdfName(watermarkName);
		}


		// Each pass cuts the first "/Name BMC" through its following "EMC" plus one more
		// character, and repeats until none remains.
		while((i = str.indexOf(waterMarkName.toString()+" BMC"))!=-1){
			end = str.indexOf("EMC", i) + 4;
			String wn = str.substring(i, end);
			removeWatermark(pageNum, wn, kgReader);
			String first = str.substring(0, i);//从绘制水印的地方截断
			String last = str.substring(end);
			str = first + last;
		}
		// The content is written back even when nothing matched.
		kgReader.setPageContent(pageNum, str.getBytes("iso8859-1"));
	}
	
	/**
	 * 删除水印内容段引用的图形状态，非文字水印还删除引用的XObject
	 * @param pageNum
	 * @param wn 水印内容段（BMC到EMC）
	 * @param reader
	 */
	private void removeWatermark(int pageNum, String wn, PdfReader reader){

		PdfDictionary pdfDictionary;
		PdfDictionary resources = reader.getPageN(pageNum).getAsDict(PdfName.RESOURCES);
		if(resources==null)
			return;
		PdfDictionary graphicsState = resources.getAsDict(PdfName.EXTGSTATE);
		int start = -1;
		int end = -1;
		// The graphics state name is the token between "BMC" and " gs". For example, "/Name BMC
		// /GS1 gs" gives "/GS1", looked up without the slash.
		start = wn.indexOf("BMC");
		end = wn.indexOf(" gs", start) + 1;
		String gsName = wn.substring(start+3, end-1).trim();
		PdfName gsn = new PdfName(gsName.substring(1));
		PRIndirectReference refer = (PRIndirectReference) graphicsState.get(gsn);
		reader.removePdfObject(refer.getNumber());
		graphicsState.remove(gsn);

		//获取XOBJECT的水印
		if(wn.indexOf("BT")==-1){
			start = wn.indexOf('q');
			end = wn.indexOf('Q');
			String xobjName = wn.substring(start, end).trim().split(" ")[8];
			pdfDictionary = resources.getAsDict(PdfName.XOBJECT);
			if(pdfDictionary!=null){
				PdfName xn = new PdfName(xobjName.substring(1));
				PRIndirectReference r = (PRIndirectReference) pdfDictionary.get(xn);
				reader.removePdfObject(r.getNumber());
				pdfDictionary.remove(xn);
			}
		}
	}

	public String getWatermarkName() {
		return watermarkName;
	}

	public void setWatermarkName(String watermarkName) {
		this.watermarkName = watermarkName;
	}
	
	

}
