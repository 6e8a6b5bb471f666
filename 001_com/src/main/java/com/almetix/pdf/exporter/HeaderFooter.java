/*
 * Page event handler that draws header content when each page starts and footer content when each
 * page ends, handing both to KGPdfExporter.addElements. During each call the document's
 * indentation is swapped for an empty one and restored in a finally block, so body layout is
 * unaffected. For the footer it moves the layout position near the page bottom and forbids new
 * pages. When the document closes, it writes the total page count into the totalPage template,
 * which needs font set as well.
 */
package com.almetix.pdf.exporter;

import com.BriviLin.text.Document;
import com.BriviLin.text.Font;
import com.BriviLin.text.pdf.PdfContentByte;
import com.BriviLin.text.pdf.PdfDocument;
import com.BriviLin.text.pdf.PdfPageEventHelper;
import com.BriviLin.text.pdf.PdfTemplate;
import com.BriviLin.text.pdf.PdfWriter;

import org.dom4j.Element;

public class HeaderFooter extends PdfPageEventHelper {

	/**
	 * 页眉
	 */
	private Element header;

	/**
	 * 页脚
	 */
	private Element footer;

	/**
	 * 显示总页数的模板
	 */
	private PdfTemplate totalPage;

	private Font font;

	private KGPdfExporter pdfExporter;

	public HeaderFooter(Element header, Element footer, KGPdfExporter pdfExporter) {
		this.header = header;
		this.footer = footer;
		this.pdfExporter = pdfExporter;
	}

	public void onStartPage(PdfWriter writer, com.BriviLin.text.Document document) {
		// The writer passes its internal PdfDocument, which exposes indentation and layout
		// position.
		PdfDocument pdfDocument = (PdfDocument) document;
		PdfDocument.Indentation oldIndentation = pdfDocument.getIndentation();
		pdfDocument.setIndentation(new PdfDocument.Indentation());
		try {
			if (header != null) {
				try {
					pdfExporter.addElements(document, writer, header.elements());
				} catch (Exception e) {
					throw new RuntimeException(e);
				}
			}
		} finally {
			pdfDocument.setIndentation(oldIndentation);
		}

	}

	public void onEndPage(PdfWriter writer, com.BriviLin.text.Document document) {
		PdfDocument pdfDocument = (PdfDocument) document;

		float y = pdfDocument.bottomMargin();
		float height = pdfDocument.getPageSize().getHeight();
		PdfDocument.Indentation oldIndentation = pdfDocument.getIndentation();
		// Moves the layout position to page height minus bottom margin, e.g. 842 - 36 = 806.
		pdfDocument.setCurrentHeight(height - y);
		// Keeps footer content from opening a new page from inside an end-page event.
		pdfDocument.allowNewpage = false;
		pdfDocument.setIndentation(new PdfDocument.Indentation());
		try {
			if (footer != null) {
				try {
					pdfExporter.addElements(document, writer, footer.elements());
				} catch (Exception e) {
					throw new RuntimeException(e);
				}
			}
		} finally {
			// Restored even when addElements throws.
			pdfDocument.allowNewpage = true;
			pdfDocument.setIndentation(oldIndentation);
		}
	}

	public void onCloseDocument(PdfWriter writer, Document document) {
		if (totalPage != null) {
			totalPage.beginText();
			// font must be set through setFont whenever totalPage is set, or this line fails.
			totalPage.setFontAndSize(font.getBaseFont(), font.getSize());
			if (font.getColor() != null) {
				totalPage.setColorFill(font.getColor());
			}
			// Draws the writer's page number minus one, e.g. 6 becomes 5, centred at x 5, y 0 of
			// the template, unrotated.
			totalPage.showTextAligned(PdfContentByte.ALIGN_CENTER, String.valueOf(writer.getPageNumber() - 1), 5, 0, 0);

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
