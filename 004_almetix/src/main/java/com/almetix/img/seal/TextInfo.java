package com.almetix.img.seal;

import java.awt.Color;
import java.awt.Font;

/**
 * TextInfoCreator绘制的一段文字，字体、颜色为null时取默认值
 */
public class TextInfo {

	private Font font;

	private String text;

	private Color color;

	public TextInfo(Font font, String text, Color color) {
		this.font = font;
		this.text = text;
		this.color = color;
	}

	public Font getFont() {
		return font;
	}

	public String getText() {
		return text;
	}

	public Color getColor() {
		return color;
	}
}
