package com.almetix.pdf.exporter;

import com.BriviLin.text.Chunk;
import com.BriviLin.text.DocumentException;
import com.BriviLin.text.Paragraph;
import com.BriviLin.text.pdf.PdfPCell;

import java.io.IOException;
import java.util.List;

import org.dom4j.Element;

/**
 * 类名称: KGPdfPCell<br>
 * 类描述: 表格单元格（td）配置类，内容为td的文本、chunk或paragraph<br>
 */

public class KGPdfPCell extends KGElement {

	private String fontName;
	private float fontSize = 13;
	private String fontWeight;
	private String fontColor;
	private String align;
	private float borderWidth = -1;
	private float borderWidthTop = -1;
	private float borderWidthLeft = -1;
	private float borderWidthRight = -1;
	private float borderWidthBottom = -1;
	private String text;
	private List<?> chunks;
	private List<?> paragraphs;
	private KGPdfExporter pdfExporter;

	/**
	 * @param version 导出模板的版本，单元格的写法各版本相同
	 */
	public KGPdfPCell(KGPdfExporter pdfExporter, String version) {
		this.pdfExporter = pdfExporter;
	}

	public PdfPCell build() throws DocumentException, IOException {
		this.setGlobalFontName(pdfExporter.getFontName());
		PdfPCell cell = new PdfPCell();
		if (!chunks.isEmpty()) {
			cell.addElement(addChunks(new Paragraph(), chunks, align, null));
		}
		for (Object node : paragraphs) {
			Element el = (Element) node;
			Paragraph paragraph = new Paragraph();
			KGPdfExporter.setterObj(paragraph, el);
			cell.addElement(addChunks(paragraph, el.selectNodes("chunk"), el.attributeValue("align"), el.attributeValue("lineHeight")));
		}
		if (chunks.isEmpty() && paragraphs.isEmpty() && isNotBlank(text.trim())) {
			Paragraph paragraph = new Paragraph(formatText(text.trim()), getFont(fontName, fontSize, fontColor, fontWeight));
			paragraph.setAlignment(toAlignment(align));
			cell.addElement(paragraph);
		}
		if (borderWidth != -1) {
			cell.setBorderWidth(borderWidth);
		}
		if (borderWidthTop != -1) {
			cell.setBorderWidthTop(borderWidthTop);
		}
		if (borderWidthLeft != -1) {
			cell.setBorderWidthLeft(borderWidthLeft);
		}
		if (borderWidthRight != -1) {
			cell.setBorderWidthRight(borderWidthRight);
		}
		if (borderWidthBottom != -1) {
			cell.setBorderWidthBottom(borderWidthBottom);
		}
		return cell;
	}

	/**
	 * 段落加入chunk元素
	 */
	private Paragraph addChunks(Paragraph paragraph, List<?> chunkEls, String align, String lineHeight) throws DocumentException, IOException {
		paragraph.setAlignment(toAlignment(align));
		for (Object node : chunkEls) {
			Element chunkEl = (Element) node;
			KGChunk chunk = new KGChunk(pdfExporter);
			chunk.setText(chunkEl.getText());
			KGPdfExporter.setterObj(chunk, chunkEl);
			Chunk chunk2 = chunk.build2();
			if (isNotBlank(lineHeight)) {
				chunk2.setLineHeight(Float.parseFloat(lineHeight));
			}
			paragraph.add(chunk2);
		}
		return paragraph;
	}

	private int toAlignment(String align) {
		if ("center".equalsIgnoreCase(align)) {
			return com.BriviLin.text.Element.ALIGN_CENTER;
		} else if ("right".equalsIgnoreCase(align)) {
			return com.BriviLin.text.Element.ALIGN_RIGHT;
		}
		return com.BriviLin.text.Element.ALIGN_LEFT;
	}

	public void setText(String text) {
		this.text = text;
	}

	public void setChunks(List<?> chunks) {
		this.chunks = chunks;
	}

	public void setParagraphs(List<?> paragraphs) {
		this.paragraphs = paragraphs;
	}

	public void setFontName(String fontName) {
		this.fontName = fontName;
	}

	public void setFontSize(float fontSize) {
		this.fontSize = fontSize;
	}

	public void setFontWeight(String fontWeight) {
		this.fontWeight = fontWeight;
	}

	public void setFontColor(String fontColor) {
		this.fontColor = fontColor;
	}

	public void setAlign(String align) {
		this.align = align;
	}

	public void setBorderWidth(float borderWidth) {
		this.borderWidth = borderWidth;
	}

	public void setBorderWidthTop(float borderWidthTop) {
		this.borderWidthTop = borderWidthTop;
	}

	public void setBorderWidthLeft(float borderWidthLeft) {
		this.borderWidthLeft = borderWidthLeft;
	}

	public void setBorderWidthRight(float borderWidthRight) {
		this.borderWidthRight = borderWidthRight;
	}

	public void setBorderWidthBottom(float borderWidthBottom) {
		this.borderWidthBottom = borderWidthBottom;
	}
}
