/*
 * Draws a list of text blocks onto a white image of a set size and returns it. create() calls
 * init() to make a new image and graphics context, then draws each TextInfo in list order. Each
 * block gets its own font and colour, falling back to the defaults here, and is split first on
 * CRLF and then into rows of at most maxRowNum characters. A running y baseline moves down by the
 * font's ascent plus leading for each row, with extra padding between blocks. The setters change
 * only the next create() or init() call.
 */
package com.almetix.img.seal;

import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.List;

public class TextInfoCreator {
	private int imageWidth = 400; // 图片长度（单位：像素）
	private int imageHeight = 400; // 图片高度（单位：像素）
	
	private Color color = Color.black; // 默认文字颜色
	
	private int maxRowNum = 39; // textInfoList中的Text文本一行显示的最大字数

	private Font textDefaultFont = new Font("宋体", Font.PLAIN, 12); // 默认字体
	
	private List<TextInfo> textInfoList = new ArrayList<TextInfo>();
	
	private int textInfoPadding = 5; // 每个textInfoList节点的间距
	private int textInfoPaddingLeft = 10; // 距离左边某个位置开始绘制
	
	private BufferedImage bufferedImage = null;
	private Graphics2D g2 = null;
	
	/**
	 * Makes a new image from the current imageWidth and imageHeight, so size changes take effect
	 * here, and paints it all white before any text is drawn.
	 */
	public void init() {
		bufferedImage = new BufferedImage(imageWidth, imageHeight, BufferedImage.TYPE_INT_RGB);
		g2 = (Graphics2D) bufferedImage.getGraphics();
		g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON); // 设置文字抗锯齿
		
		g2.setColor(Color.white); // 底色
		g2.fillRect(0, 0, imageWidth, imageHeight); // 填充整个图片
	}
	
	/**
	 * Each call starts a new image through init(), so text drawn by an earlier call or by
	 * drawString() is not carried over.
	 */
	public BufferedImage create() {
		init(); // 初始化
		
		Font font = null;
		
		float xCoordinate = 0f + textInfoPaddingLeft; // X轴坐标
		float yCoordinate = 0f;	// Y轴坐标
		for(int i = 0; i < textInfoList.size(); i++) {
			TextInfo textInfo = textInfoList.get(i);
			
			// 字体
			font = textInfo.getFont() == null ? textDefaultFont : textInfo.getFont();
			
			String text = textInfo.getText(); // 文本
			// Puts the indent string at the start of each block unless the block already begins
			// with it.
			if(!text.startsWith("　　")) {
				text = "　　"+text;
			}
			
			Color textColor = textInfo.getColor() == null ? color : textInfo.getColor(); // 颜色
			
			g2.setFont(font); // 设置字体
			g2.setColor(textColor); // 设置颜色
			
			final FontMetrics fontMetrics = g2.getFontMetrics();
			int ascent = fontMetrics.getAscent(); // 获得文字的高度
			int leading = fontMetrics.getLeading(); // 获得当前行间距
			
			// Block spacing: with padding 5, ascent 11 and leading 1, the first block's first
			// baseline is 5+12, plus 12 for the row, which is 29. Each later block starts padding
			// plus one line height below the last row.
			yCoordinate += textInfoPadding + ascent + leading;
			
			// Only CRLF ends a row here; a lone newline stays inside a row.
			String[] texts = text.split("\r\n");
			for (int j = 0; j < texts.length;j++) {
				// Rows are cut by character count, not by pixel width, so a row can run past
				// imageWidth.
				String[] textss = splitLength(texts[j],maxRowNum);
				for(int k = 0; k < textss.length; k++) {
					yCoordinate += ascent + leading;
					g2.drawString(textss[k], xCoordinate, yCoordinate); // 画出文本
				}
			}
		}
		
		return bufferedImage;
	}
	
	  // 按指定长度切分字符串，空串返回空数组
	  private String[] splitLength(String str, int length) {
	        String[] str_array = null;

	        // This is a rounded-up division: a string of 80 with length 39 gives 2 plus 1, which
	        // is 3 rows of 39, 39 and 2 characters.
	        int split_size = str.length() / length + ((str.length() % length) == 0 ? 0 : 1);
	        str_array = new String[split_size];

	        for (int i = 0; i < split_size; i++) {
	            if (str.length() <= length) {
	                str_array[i] = str;
	            } else {
	                str_array[i] = str.substring(0, length);
	                str          = str.substring(length);
	            }
	        }

	        return str_array;
	    }

	/**
	 * Draws on the graphics context of the current image, so init() or create() must have run
	 * first.
	 */
	public void drawString(String text, float x, float y) {
		g2.drawString(text, x, y);
	}
	
	public int getImageWidth() {
		return imageWidth;
	}
	public void setImageWidth(int imageWidth) {
		this.imageWidth = imageWidth;
	}
	public int getImageHeight() {
		return imageHeight;
	}
	public void setImageHeight(int imageHeight) {
		this.imageHeight = imageHeight;
	}
	public Color getColor() {
		return color;
	}
	public void setColor(Color color) {
		this.color = color;
	}
	public List<TextInfo> getTextInfoList() {
		return textInfoList;
	}
	public void setTextInfoList(List<TextInfo> textInfoList) {
		this.textInfoList = textInfoList;
	}
	public int getTextInfoPadding() {
		return textInfoPadding;
	}
	public void setTextInfoPadding(int textInfoPadding) {
		this.textInfoPadding = textInfoPadding;
	}
	public int getMaxRowNum() {
		return maxRowNum;
	}
	public void setMaxRowNum(int maxRowNum) {
		this.maxRowNum = maxRowNum;
	}
	
	public int getTextInfoPaddingLeft() {
		return textInfoPaddingLeft;
	}
	public void setTextInfoPaddingLeft(int textInfoPaddingLeft) {
		this.textInfoPaddingLeft = textInfoPaddingLeft;
	}

	public Font getTextDefaultFont() {
		return textDefaultFont;
	}

	public void setTextDefaultFont(Font textDefaultFont) {
		this.textDefaultFont = textDefaultFont;
	}
}
