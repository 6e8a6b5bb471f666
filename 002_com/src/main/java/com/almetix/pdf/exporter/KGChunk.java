/*
 * Turns stored text and font settings into PDF text elements for the exporter. Both builders first
 * take the exporter's font name as the global font, then get a Font from the name, size, colour
 * and weight. build returns a Phrase: an underlined Paragraph holding one Chunk, or otherwise text
 * split by a FontSelector. build2 returns a single Chunk with text rise and optional underline.
 */
package com.almetix.pdf.exporter;

import com.BriviLin.text.BaseColor;
import com.BriviLin.text.Chunk;
import com.BriviLin.text.DocumentException;
import com.BriviLin.text.Font;
import com.BriviLin.text.Paragraph;
import com.BriviLin.text.Phrase;
import com.BriviLin.text.pdf.FontSelector;

import java.io.IOException;

/**
 * 文本输出工具
 *
 */
public class KGChunk extends KGElement {

    //字体名称
    private String fontName;
    //字体大小
    private float fontSize = 13;
    //字体类型
    private String fontWeight;
    //字体颜色
    private String fontColor;
    //下划线 
    private boolean underLine;
    //下划线颜色  
    private String underLineColor = "000000";

	/**
	 * Used raw in the underlined branch of build, and passed through formatText everywhere else.
	 */
	private String text;
	
	/**
	 * Baseline shift applied only by build2; positive values raise the text.
	 */
	private float textRise;
	
	/**
	 * Read at build time, so a font name changed on the exporter later still takes effect.
	 */
	private KGPdfExporter pdfExporter;

    public KGChunk(KGPdfExporter pdfExporter) {
        this.pdfExporter = pdfExporter;
    }

    @Deprecated
    public Phrase build() throws DocumentException, IOException {
        Phrase phrase = null;
        //加载字体
        this.setGlobalFontName(pdfExporter.getFontName());
        //文档使用统一字体
        Font cfont = this.getFont(fontName,fontSize,fontColor,fontWeight);
        if (underLine) {//如果有下划线 添加下划线
        	phrase = new Paragraph();
        	Chunk chunk = new Chunk(text,cfont);
        	// The colour is hex RGB, so "FF0000" parses to 16711680, which is red.
        	BaseColor baseColor = new BaseColor(Integer.parseInt(underLineColor,16));
            chunk.setUnderline(baseColor, 0.05f, 0f, 0f, -0.2f, 0);//有下划线使用Phrase
            phrase.add(chunk);
        }else{
        	 FontSelector fontSelector =new FontSelector();
        	 fontSelector.addFont(cfont);
        	 // FontSelector splits the formatted text into chunks, here using only cfont.
        	 phrase = fontSelector.process(formatText(text));
        }
        return phrase;
    }

	public com.BriviLin.text.Chunk build2() throws DocumentException,IOException{
		this.setGlobalFontName(pdfExporter.getFontName());
		Font cfont = this.getFont(fontName,fontSize,fontColor,fontWeight);
		Chunk chunk = new Chunk(formatText(text),cfont);
		chunk.setTextRise(textRise);
		if (underLine) {
			// Same underline as build, applied directly to the returned Chunk.
			BaseColor baseColor = new BaseColor(Integer.parseInt(underLineColor,16));
			chunk.setUnderline(baseColor, 0.05f, 0f, 0f, -0.2f, 0);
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
    
}
