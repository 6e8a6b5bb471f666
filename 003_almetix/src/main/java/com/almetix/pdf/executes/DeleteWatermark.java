/*
 * Strips named watermark blocks from a page's content stream and deletes the graphics-state
 * resources they use, plus the image resources for image watermarks. execute finds each
 * marked-content section tagged with the watermark name and passes its text to
 * deleteWatermarkResource. It then cuts the section out and writes the page content back. The name
 * defaults to a fixed value when unset, and the prefix flag puts a fixed prefix in front of it.
 */
package com.almetix.pdf.executes;

import com.BriviLin.text.DocumentException;
import com.BriviLin.text.pdf.PRIndirectReference;
import com.BriviLin.text.pdf.PdfDictionary;
import com.BriviLin.text.pdf.PdfName;
import com.BriviLin.text.pdf.PdfReader;
import com.BriviLin.text.pdf.PdfStamper;
import com.almetix.pdf.KGExecute;

import java.io.IOException;

public class DeleteWatermark extends KGExecute {
	private final String DEFAULT_WATERMARKNAME="ALMETIX";
	private String watermarkName;
	private boolean watermarknamePrefix=false;

	public boolean isWatermarknamePrefix() {
		return watermarknamePrefix;
	}

	public void setWatermarknamePrefix(boolean watermarknamePrefix) {
		this.watermarknamePrefix = watermarknamePrefix;
	}

	@Override
	public void execute(PdfReader pdfReader, PdfStamper pdfStamper,int pagen)
			throws DocumentException, IOException {
		if(watermarkName == null){
			watermarkName = DEFAULT_WATERMARKNAME;
		}
		byte[] buff = pdfReader.getPageContent(pagen);
		// ISO-8859-1 maps every byte to exactly one char and back, so binary content survives the
		// round trip.
		String contents = new String(buff, "iso8859-1");
		int index = -1;
		int end = -1;
		String wn = null;
		if(isWatermarknamePrefix()) {
			wn = "KIng@GRid-"+watermarkName;
		}else {
			wn = watermarkName;
		}
		// Each search starts again from the beginning, because the block just found has been cut
		// out. A block runs from the tag to the next EMC plus one more character.
		while ((index = contents.indexOf("/" + wn + " BMC")) != -1) {
			end = contents.indexOf("EMC", index) + 4;
			deleteWatermarkResource(pagen, contents.substring(index, end),
					pdfReader);
			String bf = contents.substring(0, index);
			String af = contents.substring(end);
			contents = bf + af;
		}
		pdfReader.setPageContent(pagen, contents.getBytes("iso8859-1"));
	}

	private void deleteWatermarkResource(int pageNumber,
			String waterMarkContent, PdfReader pdfReader) {
		PdfDictionary pdfDictionary = pdfReader.getPageN(pageNumber);
		PdfDictionary resources = pdfDictionary.getAsDict(PdfName.RESOURCES);
		if(resources == null) return;
		PdfDictionary extGState = resources.getAsDict(PdfName.EXTGSTATE);
		int index = -1;
		int endIndex = -1;
		// The graphics-state name is the token between BMC and " gs", so "/GS1" gives the key GS1.
		// Both its object and its ExtGState entry are removed.
		index = waterMarkContent.indexOf("BMC") + 3;
		endIndex = waterMarkContent.indexOf(" gs", index);
		String gsName = waterMarkContent.substring(index, endIndex).trim();
		PdfName pdfGsName = new PdfName(gsName.substring(1));
		PRIndirectReference pdfGsRef = (PRIndirectReference) extGState
				.get(pdfGsName);
		pdfReader.removePdfObject(pdfGsRef.getNumber());
		extGState.remove(pdfGsName);

		// 图片水印：删除引用的XObject
		if (waterMarkContent.indexOf("BT") == -1) {
			index = waterMarkContent.indexOf('q');
			endIndex = waterMarkContent.indexOf('Q');
			String imgContent = waterMarkContent.substring(index, endIndex)
					.trim();
			String resource = imgContent.split(" ")[8];
			PdfDictionary XObjects = resources.getAsDict(PdfName.XOBJECT);
			if (XObjects != null) {
				PdfName name = new PdfName(resource.substring(1));
				PRIndirectReference ref = (PRIndirectReference) XObjects
						.get(name);
				pdfReader.removePdfObject(ref.getNumber());
				XObjects.remove(name);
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
