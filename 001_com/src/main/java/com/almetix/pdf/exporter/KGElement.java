/*
 * Base class that builds fonts and prepares text for the exporter's elements. The font comes from
 * the element's own name, else the global name, else a built-in CJK font. Weight and colour are
 * then applied to it.
 */
package com.almetix.pdf.exporter;

import com.BriviLin.text.BaseColor;
import com.BriviLin.text.DocumentException;
import com.BriviLin.text.Font;
import com.BriviLin.text.pdf.BaseFont;

import java.io.IOException;

public class KGElement {

	private String globalFontName;

	protected Font getFont(String fontName, float fontSize, String fontColor, String fontWeight)
			throws DocumentException, IOException {
		BaseFont bf = null;

		// Named fonts use Identity-H; the built-in fallback uses UniGB-UCS2-H; none are embedded.
		if (!this.isNotBlank(fontName)) {
			if (isNotBlank(this.globalFontName)) {
				bf = BaseFont.createFont(this.globalFontName, "Identity-H", false);
			} else {
				bf = BaseFont.createFont("STSongStd-Light", "UniGB-UCS2-H", false);
			}
		} else {
			bf = BaseFont.createFont(fontName, "Identity-H", false);
		}

		Font font = new Font(bf, Float.valueOf(fontSize));
		// Any other weight, null included, gives NORMAL.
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
			com.BriviLin.text.BaseColor c = new com.BriviLin.text.BaseColor(Integer.parseInt(fontColor, 16));
			font.setColor(c);
		}
		return font;
	}

	/**
	 * Only null or empty counts as blank; whitespace does not.
	 */
	protected boolean isNotBlank(String val) {
		boolean ret = false;
		if (val != null && val.length() > 0) {
			ret = true;
		}
		return ret;
	}

	protected String getGlobalFontName() {
		return globalFontName;
	}

	protected void setGlobalFontName(String globalFontName) {
		this.globalFontName = globalFontName;
	}

	protected String formatText(String text) {
		// The regex matches a backslash followed by n, turning those two characters into a real
		// newline; text must not be null.
		text = text.replaceAll("\\\\n", "\n");
		return text;
	}

}
