/*
 * Turns font name, size, weight and hex colour strings into a PDF Font for the exporter's element
 * builders. The face comes from the element's own font name, then the document-wide name, then a
 * built-in CJK face. It also holds the shared non-blank check and newline unescaping.
 */
package com.almetix.pdf.exporter;

import com.BriviLin.text.BaseColor;
import com.BriviLin.text.DocumentException;
import com.BriviLin.text.Font;
import com.BriviLin.text.pdf.BaseFont;

import java.io.IOException;

/**
 * 类名称: KGElement<br>
 * 类描述: 元素父类<br>
 */

public class KGElement {

	private String globalFontName;

	protected Font getFont(String fontName, float fontSize, String fontColor, String fontWeight) throws DocumentException, IOException {
		String baseFontName = "STSongStd-Light";
		BaseFont bf = null;
		// Element fontName wins, then globalFontName, both loaded with Identity-H; only the
		// built-in face uses the UniGB-UCS2-H CMap.
		if (!isNotBlank(fontName)) {
			if (isNotBlank(globalFontName)) {// 如果全局pdf设置了字体，则优先使用
				bf = BaseFont.createFont(globalFontName, "Identity-H", false);
			} else {
				bf = BaseFont.createFont(baseFontName, "UniGB-UCS2-H", false);
			}
		} else {
			bf = BaseFont.createFont(fontName, "Identity-H", false);
		}
		Font font = new Font(bf, Float.valueOf(fontSize));

		// Any other fontWeight, including null, yields a normal style.
		if ("bold".equals(fontWeight)) {
			font = new Font(bf, Float.valueOf(fontSize), Font.BOLD);
		} else if ("normal".equals(fontWeight)) {
			font = new Font(bf, Float.valueOf(fontSize), Font.NORMAL);
		} else if ("italic".equals(fontWeight)) {
			font = new Font(bf, Float.valueOf(fontSize), Font.ITALIC);
		} else {
			font = new Font(bf, Float.valueOf(fontSize), Font.NORMAL);
		}
		if (isNotBlank(fontColor)) {
			// e.g. "FF0000" parses to 0xFF0000, which is red.
			font.setColor(new BaseColor(Integer.parseInt(fontColor,16)));
		}
		return font;
	}

	/**
	 * 是否非空
	 * @param str
	 * @return
	 */
	protected boolean isNotBlank(String str) {
		boolean flag = false;
		if (str != null && str.length() > 0) {
			flag = true;
		}
		return flag;
	}

	
	protected String getGlobalFontName() {
		return globalFontName;
	}

	protected void setGlobalFontName(String globalFontName) {
		this.globalFontName = globalFontName;
	}

	/**
	 *  转义换行符
	 * 
	 * @param text
	 * @return
	 */
	protected String formatText(String text) {
		// The regex matches a backslash followed by n, so the literal text \n in the XML becomes a
		// newline.
		return text.replaceAll("\\\\n", "\n");
	}
}
