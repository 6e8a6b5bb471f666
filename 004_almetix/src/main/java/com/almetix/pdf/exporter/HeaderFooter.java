/*
 * Draws the header when each page starts and the footer when each page ends, by passing the stored
 * XML elements back to the exporter's addElements. On close it writes a page number into a
 * template if one was set. Both page hooks save the document's indentation and swap in an empty
 * one while drawing. They restore it in a finally block so header and footer content does not
 * shift the body layout, even when drawing fails.
 */
package com.almetix.pdf.exporter;

import java.util.Collections;

import com.BriviLin.text.Document;
import com.BriviLin.text.Font;
import com.BriviLin.text.pdf.PdfDocument;
import com.BriviLin.text.pdf.PdfPageEventHelper;
import com.BriviLin.text.pdf.PdfTemplate;
import com.BriviLin.text.pdf.PdfWriter;

import org.dom4j.Element;

public class HeaderFooter extends PdfPageEventHelper {
	private Element header, footer;
	private PdfTemplate totalPage;
	private Font font;
	private KGPdfExporter pdfExporter;

	public HeaderFooter(Element headerEl, Element footerEl,KGPdfExporter pdfExporter) {
		this.header = headerEl;
		this.footer = footerEl;
		this.pdfExporter = pdfExporter;
	}

	@Override
	public void onStartPage(PdfWriter writer, Document document) {
		PdfDocument pDoc = (PdfDocument) document;
		PdfDocument.Indentation indent = pDoc.getIndentation();
		pDoc.setIndentation(new PdfDocument.Indentation());
		try {
			if (header != null) {
				try {
					// A table element is drawn as one item; for any other element its children are
					// drawn in order.
					pdfExporter.addElements(document, writer, "table".equalsIgnoreCase(header.getName()) ? Collections.singletonList(header) : header.elements());
				} catch (Exception e) {
					throw new RuntimeException(e);
				}
			}
		} finally {
			pDoc.setIndentation(indent);
		}

	}

	@Override
	public void onEndPage(PdfWriter writer, Document document) {
		PdfDocument pDoc = (PdfDocument) document;
		float bottom = pDoc.bottomMargin();
		float height = pDoc.getPageSize().getHeight();
		PdfDocument.Indentation indent = pDoc.getIndentation();
		// Marks the used height as page height minus bottom margin, e.g. 842 − 36 = 806 on A4 with
		// a 36-point margin, so the footer lays out from that point; allowNewpage stays off until
		// the finally block.
		pDoc.setCurrentHeight(height - bottom);
		pDoc.allowNewpage = false;
		pDoc.setIndentation(new PdfDocument.Indentation());
		try {
			if (footer != null) {
				try {
					pdfExporter.addElements(document, writer, "table".equalsIgnoreCase(footer.getName()) ? Collections.singletonList(footer) : footer.elements());
				} catch (Exception e) {
					throw new RuntimeException(e);
				}
			}
		} finally {
			pDoc.allowNewpage = true;
			pDoc.setIndentation(indent);
		}
	}

	@Override
	public void onCloseDocument(PdfWriter writer, Document document) {
		if (totalPage != null) {
			totalPage.beginText();  
	        totalPage.setFontAndSize(font.getBaseFont(), font.getSize());  
	        if (font.getColor() != null) {  
	        	totalPage.setColorFill(font.getColor());  
	        }  
	        // Writes the writer's page number minus one, centred at x 5, y 0 of the template, e.g.
	        // "3" when the page number is 4.
	        totalPage.showTextAligned(com.BriviLin.text.Element.ALIGN_CENTER, String.valueOf(writer.getPageNumber() - 1),5, 0, 0);
	        totalPage.endText();  
		}
	}

	public PdfTemplate getTotalPage() {
		return totalPage;
	}

	public void setTotalPage(PdfTemplate totalPage) {
		this.totalPage = totalPage;
		
	}

	protected Font getFont() {
		return font;
	}

	protected void setFont(Font font) {
		this.font = font;
	}

}
