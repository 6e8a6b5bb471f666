/*
 * Builds one text or image chunk for the PDF from string settings that the exporter fills in by
 * reflection from a chunk element's attributes. build2 is the path the exporter calls: it returns
 * an image chunk when imagePath is set and a styled text chunk otherwise. The deprecated build
 * returns a Phrase. Fonts come from KGElement.getFont, after the exporter's document-wide font
 * name is copied in as the fallback face. Colours are hex strings parsed as base-16 RGB integers.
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

/**
 * 类名称: KGChunk<br>
 * 类描述: Chunk 配置类<br>
 */

public class KGChunk extends KGElement {

	private String fontName;
	/**
	 * Used when no fontSize attribute is given; also drives the default line height in build2 (13
	 * + 3 = 16).
	 */
	private float fontSize = 13;
	private String fontWeight;
	private String fontColor;
	private boolean underLine;
	/**
	 * Parsed base 16 as an RGB value, so "000000" gives black.
	 */
	private String underLineColor="000000";
	private String text;
	private float textRise;
	/**
	 * -1 means unset, in which case build2 uses fontSize + 3.
	 */
	private float lineHeight = -1;
	private String background;
	private String imagePath;
	/**
	 * Scaling applies only when both width and height differ from -1.
	 */
	private int imgWidth = -1;
	private int imgHeight = -1;
	/**
	 * Passed with offsetY to the image chunk constructor to shift the image from its text
	 * position.
	 */
	private int offsetX = 0;
	private int offsetY = 0;
	/**
	 * Read on each build for the document-wide font name.
	 */
	private KGPdfExporter pdfExporter;
	
	public KGChunk(KGPdfExporter pdfExporter) {
		this.pdfExporter = pdfExporter;
	}

	@Deprecated
	public Phrase build() throws DocumentException, IOException {
		Phrase back = null;
		this.setGlobalFontName(pdfExporter.getFontName());
		Font font = getFont(fontName, fontSize, fontColor, fontWeight);

		// Underlined text comes back as a Paragraph holding one chunk; otherwise a FontSelector
		// with the single font turns the text into a Phrase.
		if (underLine) {
			Paragraph tempPh = new Paragraph();
			Chunk tempCk = new Chunk(text, font);
			tempCk.setUnderline(new BaseColor(Integer.parseInt(underLineColor,16)),0.05f,0.0f,0.0f,-0.2f,0);
			tempPh.add(tempCk);
			back = tempPh;
		} else {
			FontSelector fs = new FontSelector();
			fs.addFont(font);
			back = fs.process(formatText(text));
		}
		return back;
	}

	public Chunk build2() throws DocumentException, IOException {
		Chunk tempCk = null;
		if (imagePath != null) {
			Image img = null;
			// A value starting with "data:" has its five-character prefix stripped and the rest
			// decoded by KGBase64 into image bytes.
			if (imagePath.startsWith("data:")) {
				KGBase64 baseCode = new KGBase64();
				img = Image.getInstance(baseCode.decode(imagePath.substring(5)));
			} else {
				File imgFile = new File(imagePath);				
				// A path that does not exist leaves img null, which raises the exception below.
				if (imgFile.exists()) {
					img = Image.getInstance(imagePath);
				}
			}
			if (img == null) {
				throw new RuntimeException("图片路径或者数据有问题：imagePath=" + imagePath);
			}
			if (imgWidth != -1 && imgHeight != -1) {
				img.scaleToFit(imgWidth, imgHeight);
			}
			tempCk = new Chunk(img, offsetX, offsetY);
			// Image chunks get a fixed line height of 100, whatever lineHeight holds.
			tempCk.setLineHeight(100);
		} else {
			this.setGlobalFontName(pdfExporter.getFontName());
			Font font = getFont(fontName, fontSize, fontColor, fontWeight);
			// formatText turns the two characters backslash-n into real line breaks; a null text
			// throws here.
			tempCk = new Chunk(formatText(text), font);
			tempCk.setTextRise(textRise);
			
			if(lineHeight != -1){
				tempCk.setLineHeight(lineHeight);
			}else{
				// Default leading is fontSize + 3, e.g. 16 for the default size 13.
				tempCk.setLineHeight(fontSize+3);
			}			
			
			if(underLine){
				tempCk.setUnderline(new BaseColor(Integer.parseInt(underLineColor,16)),0.05f,0.0f,0.0f,-0.2f,0);
			}
			// Optional; an empty string is skipped, and a non-hex value makes parseInt throw
			// NumberFormatException.
			if (background != null && background.length() > 0) {
				tempCk.setBackground(new BaseColor(Integer.parseInt(background,16)));
			}
		}
		return tempCk;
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
