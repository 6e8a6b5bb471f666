/*
 * Turns one configured run, either text or an image, into a PDF chunk. build2 takes the image
 * branch whenever imagePath is set: data after a "data:" prefix is Base64-decoded, otherwise the
 * path must name an existing file. The image is scaled only when both sizes are given and is
 * placed at the offsets. Otherwise it builds a text chunk whose font comes from KGElement.getFont,
 * using the exporter's font name as the fallback, with line height, underline and background
 * applied from the fields. Colours are hex RGB strings parsed in base 16.
 */
package com.almetix.pdf.exporter;

import com.BriviLin.text.BaseColor;
import com.BriviLin.text.Chunk;
import com.BriviLin.text.DocumentException;
import com.BriviLin.text.Font;
import com.BriviLin.text.Image;
import com.BriviLin.text.Paragraph;
import com.BriviLin.text.Phrase;
import com.BriviLin.text.pdf.FontSelector;
import com.almetix.encrypt.KGBase64;

import java.io.File;
import java.io.IOException;

public class KGChunk extends KGElement {

	private String fontName;

	/**
	 * Default size; without an explicit lineHeight it also gives the line height.
	 */
	private float fontSize = 13f;

	private String fontWeight;

	private String fontColor;

	private boolean underLine;

	private String underLineColor;

	private String text;

	private float textRise;

	/**
	 * -1 means unset; build2 then uses fontSize + 3.
	 */
	private float lineHeight = -1;

	private String background;

	private String imagePath;

	/**
	 * imgWidth and imgHeight both stay at -1 unless set, and scaling needs both.
	 */
	private int imgWidth = -1;

	private int imgHeight = -1;

	private int offsetX = 0;

	private int offsetY = 0;

	private KGPdfExporter pdfExporter;

	public KGChunk(KGPdfExporter pdfExporter) {
		super();
		// Default underline colour, so underlining works without setting a colour.
		this.underLineColor = "000000";
		this.pdfExporter = pdfExporter;
	}

	@Deprecated
	public Phrase build() throws DocumentException, IOException {
		Phrase p = null;
		this.setGlobalFontName(pdfExporter.getFontName());
		Font font = this.getFont(fontName, fontSize, fontColor, fontWeight);
		if (underLine) {
			p = new Paragraph();

			Chunk chunk = new Chunk(text, font);
			// Hex is parsed to an int, e.g. "FF0000" gives 16711680; text that is not hex throws
			// NumberFormatException.
			BaseColor bc = new BaseColor(Integer.parseInt(this.underLineColor, 16));
			// Fixed thickness 0.05 and a y offset of -0.2 times font size, e.g. -2.6 at 13 pt.
			chunk.setUnderline(bc, 0.05f, 0f, 0f, -0.2f, 0);
			p.add(chunk);
		} else {
			FontSelector fs = new FontSelector();
			fs.addFont(font);
			// FontSelector splits the text into runs the given font can draw; formatText first
			// turns literal backslash-n into line breaks.
			p = fs.process(this.formatText(this.text));
		}
		return p;
	}

	public Chunk build2() throws DocumentException, IOException {
		Chunk chunk = null;
		if (imagePath != null) {
			Image img = null;
			// "data:" 前缀表示后面是 Base64 编码的图片数据
			if (imagePath.startsWith("data:")) {
				KGBase64 decoder = new KGBase64();
				// Everything after the five-character prefix goes to the decoder, so it must be
				// bare Base64.
				img = Image.getInstance(decoder.decode(imagePath.substring(5)));
			} else {
				File f = new File(imagePath);
				// A missing file leaves img null, which the check below reports with the path.
				if (f.exists()) {
					img = Image.getInstance(imagePath);
				}
			}
			if (img == null) {
				throw new RuntimeException("图片路径或者数据有问题：imagePath=" + imagePath);
			}
			if (imgWidth != -1 && imgHeight != -1) {
				// Fits the image inside the box while keeping its aspect ratio.
				img.scaleToFit(imgWidth, imgHeight);
			}
			chunk = new Chunk(img, offsetX, offsetY);
			// Image chunks get a fixed line height of 100 whatever the image size.
			chunk.setLineHeight(100);
		} else {
			this.setGlobalFontName(pdfExporter.getFontName());
			Font font = this.getFont(fontName, fontSize, fontColor, fontWeight);

			chunk = new Chunk(this.formatText(this.text), font);

			chunk.setTextRise(this.textRise);

			if (lineHeight != -1) {
				chunk.setLineHeight(lineHeight);
			} else {
				// Default spacing, e.g. 13 + 3 = 16.
				chunk.setLineHeight(fontSize + 3);
			}

			if (underLine) {
				BaseColor bc = new BaseColor(Integer.parseInt(this.underLineColor, 16));
				chunk.setUnderline(bc, 0.05f, 0f, 0f, -0.2f, 0);
			}

			// An empty string counts as no background.
			if (this.background != null && this.background.length() > 0) {
				BaseColor c = new BaseColor(Integer.parseInt(this.background, 16));
				chunk.setBackground(c);
			}
		}

		return chunk;
	}

	public boolean isUnderLine() {
		return underLine;
	}

	public void setUnderLine(boolean underLine) {
		this.underLine = underLine;
	}

	public String getUnderLineColor() {
		return underLineColor;
	}

	public void setUnderLineColor(String underLineColor) {
		this.underLineColor = underLineColor;
	}

	public String getText() {
		return text;
	}

	public void setText(String text) {
		this.text = text;
	}

	public String getFontName() {
		return fontName;
	}

	public void setFontName(String fontName) {
		this.fontName = fontName;
	}

	public float getFontSize() {
		return fontSize;
	}

	public void setFontSize(float fontSize) {
		this.fontSize = fontSize;
	}

	public String getFontWeight() {
		return fontWeight;
	}

	public void setFontWeight(String fontWeight) {
		this.fontWeight = fontWeight;
	}

	public String getFontColor() {
		return fontColor;
	}

	public void setFontColor(String fontColor) {
		this.fontColor = fontColor;
	}

	public float getTextRise() {
		return textRise;
	}

	public void setTextRise(float textRise) {
		this.textRise = textRise;
	}

	public float getLineHeight() {
		return lineHeight;
	}

	public void setLineHeight(float lineHeight) {
		this.lineHeight = lineHeight;
	}

	public String getBackground() {
		return background;
	}

	public void setBackground(String background) {
		this.background = background;
	}

	public String getImagePath() {
		return imagePath;
	}

	public void setImagePath(String imagePath) {
		this.imagePath = imagePath;
	}

	public int getImgWidth() {
		return imgWidth;
	}

	public void setImgWidth(int imgWidth) {
		this.imgWidth = imgWidth;
	}

	public int getImgHeight() {
		return imgHeight;
	}

	public void setImgHeight(int imgHeight) {
		this.imgHeight = imgHeight;
	}

	public int getOffsetX() {
		return offsetX;
	}

	public void setOffsetX(int offsetX) {
		this.offsetX = offsetX;
	}

	public int getOffsetY() {
		return offsetY;
	}

	public void setOffsetY(int offsetY) {
		this.offsetY = offsetY;
	}

}
