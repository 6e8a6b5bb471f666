/*
 * Draws a round seal image: a bordered circle, text bent along the top arc, an optional code
 * string bent along the bottom arc, a centre symbol, and up to three straight lines of text below
 * it. Callers set fields through the setters and then call create. create runs init to build a
 * fresh image and the Graphics2D held in g2, draws the layers in a fixed order, disposes g2 and
 * can rescale the result. The centre symbol leaves yCoordinate and descent in fields, and each
 * attachment line reads and advances them, so the lines stack downward beneath the symbol.
 */
package com.almetix.img.seal;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.RenderingHints;
import java.awt.font.FontRenderContext;
import java.awt.geom.AffineTransform;
import java.awt.geom.Ellipse2D;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.io.IOException;

/**
 * <pre>圆形签名创建器</pre>
 *
 */
public class CircleSignCreator {
	
	/** 圆形签名中文本字符串 */
	private String text = null;
	
	/** 圆形签名中文本字体 */
	private Font textFont = new Font("宋体", Font.BOLD, 50);

	/** 默认的中心符号 */
	private String centerImage = "★";

	/** 附加文本1 */
	private String attachOne = null;

	/** 附加文本2 */
	private String attachTwo = null;

	/** 附加文本3 */
	private String attachThree;
	
	/** 字体伸展系数--X轴方向 */
	private double stretchX = 0.6;  
	
	/** 字体伸展系数--Y轴方向 */
	private double stretchY = 1.0;
	
	/* 该处设置印章社会信用代码号 */
	private String businessLicenseNo;			
	private Font businessLicenseNoFont= new Font("黑体", 600, 10);	
	/**
	 * In degrees; drawBusinessLicenseNo converts it to radians and spreads it over the gaps
	 * between the code characters.
	 */
	private double businessLicAngle= 80; //社会信用代码号所占角度
	/* 印章社会信用代码号距离印章边框像素 */
	private int blnOffsetOfCircleBorder=12;

	/** 生成的圆形签名图片尺寸长度 */
	private int imageSideLength = 400;

	/** 图片内边距 */
	private int imagePadding = 0;

	/** 圆形边框的粗细 */
	private int circleBorder = 4;

	/** 圆形边框内边距 */
	private int circlePadding = 5;

	/** 文字及印章相关颜色 */
	private Color color = Color.red;

	/** 新图片缩放比 */
	private double scale = 1.0;

	/** 中心符号字体 */
	private Font centerImageFont = new Font("宋体", Font.BOLD, 100);
	/** 文本所占角度 */
	private double textAngle = 240;

	/** 文本附加部分字体1 */
	private Font attachOneFont = new Font("宋体", Font.BOLD, 20);

	/** 文本附加部分字体2 */
	private Font attachTwoFont = new Font("宋体", Font.BOLD, 20);

	/** 文本附加部分字体3 */
	private Font attachThreeFont = new Font("宋体", Font.BOLD, 30);

	/** 中心符号距离底部边框的位置 */
	private int centerImagePaddingBottom = 10;

	/** 附加文本距离底部边框的位置 */
	private int attachPaddingBottom = 10;

	/** 圆形签名图像 */
	private BufferedImage bufferedImage = null;
	/**
	 * Created by init and disposed at the end of create, so drawing on it is only valid between
	 * those two points.
	 */
	private Graphics2D g2 = null;
	
	/**
	 * 初始化签名创建，包括默认的圆形签名图像背景创建
	 */
	public void init() {	
		// A text font smaller than 26 points is replaced by a 26-point font of the same family and
		// style; since create calls init each time, this also applies to a font passed to
		// setText(text, font).
		if (textFont.getSize() < 26) {
			// 中文大小不宜小于26，否则会影响效果
			this.textFont = new Font(this.textFont.getFamily(),
					this.textFont.getStyle(), 26);
		}

		// 生成圆图像
		bufferedImage = new BufferedImage(imageSideLength, imageSideLength,
				BufferedImage.TYPE_INT_RGB);
		// Kept in a field so create and drawBusinessLicenseNo paint on this same image.
		g2 = (Graphics2D) bufferedImage.getGraphics();
		g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING,
				RenderingHints.VALUE_ANTIALIAS_ON);
		// TYPE_INT_RGB has no alpha channel, so the background is filled white explicitly.
		g2.setColor(Color.white);
		g2.fillRect(0, 0, imageSideLength, imageSideLength);
		g2.setColor(color);
		g2.setStroke(new BasicStroke(circleBorder));

		// The stroke is centred on the ellipse outline, so the circle is inset by half the border
		// width to keep the whole stroke inside the image, plus one pixel when the width is odd.
		// Example: border 4 and padding 0 give x = 2; border 5 gives x = 3.
		int x = 0;
		if (circleBorder % 2 == 0) {
			x = circleBorder / 2 + imagePadding;
		} else {
			x = circleBorder / 2 + 1 + imagePadding;
		}
		// Example: side 400, border 4, padding 0 give w = 400 - 5 - 0 = 395, so the outline spans
		// 2 to 397.
		int w = imageSideLength - (circleBorder + 1) - 2 * imagePadding; 
		Ellipse2D circle = new Ellipse2D.Double(x, x, w, w);
		g2.draw(circle);
	}
	
	/**
	 * 完成实际的圆形签名创建操作
	 * @return 返回创建成功的圆形签名图形对象
	 * @throws IOException
	 */
	public BufferedImage create() throws IOException {
		// A new image and g2 are built on every call, so each create reflects the current
		// settings.
		this.init();
		
		FontRenderContext context = null;
		Font font = null;
		FontMetrics fontMetrics = null;
		
		// 1.画环形字符串
		if (this.text != null && !"".equals(text)) {

			char[] charArray = this.text.toCharArray();
			int ilength = charArray.length;
			font = textFont;
			context = g2.getFontRenderContext();
			// The whole string is measured once and averaged per character, then narrowed by
			// stretchX to match glyphs drawn with the stretched font.
			Rectangle2D bounds = font.getStringBounds(text, context);
			g2.setFont(textFont);

			double charWidth = (bounds.getWidth() / ilength) * stretchX;
			// The bounds' getY is the negative ascent, so charHeight is the stretched ascent;
			// subtracting it from the radius keeps glyph tops inside the border.
			double charHeight = -bounds.getY() * stretchY;
			int first = 0;
			int second = 0;
			boolean odd = false;
			// first and second are the middle index (odd length) or the two middle indices (even
			// length). Example: 5 characters give first = 2; 4 characters give first = 1, second =
			// 2.
			if (ilength % 2 == 1) {
				first = (ilength - 1) / 2;
				odd = true;
			} else {
				first = ilength / 2 - 1;
				second = ilength / 2;
				odd = false;
			}

			// With side 400, padding 5 and border 4 the outer radius is 191, so the baselines lie
			// on a circle of radius 191 - charHeight.
			double textInCircleRadius = this.getTextExCircleRadius() - charHeight;
			double x0 = this.getCenterX();
			// The middle character of an odd-length text sits unrotated at the top, its baseline
			// charHeight below the border's inner edge, which matches the radius above.
			double y0 = circlePadding + circleBorder + charHeight;

			// 字间距弧度
			double baseAngle = this.textAngle / 180.0 * 3.141592653589793/ (ilength - 1);
			// baseAngle spreads textAngle over ilength - 1 gaps. Example: 240 degrees and 5
			// characters give 60 degrees, placing characters at -120, -60, 0, 60 and 120 degrees
			// from the top. With one character the divisor is zero, but neither loop then runs.
			if (odd) {
				
				// 奇数个字号
				// 字中间的文字
				AffineTransform transform = AffineTransform.getScaleInstance(stretchX, stretchY);
				// Same stretch as the rotated characters, so the unrotated middle glyph matches
				// its neighbours.
				g2.setFont(textFont.deriveFont(transform));
				g2.drawString(String.valueOf(charArray[first]), (float) (x0 - charWidth / 2), (float) y0);

				// Right of the middle, (ax, ay) is the point at angle aa clockwise from the top of
				// the text circle; x and y step back half a character width along the tangent so
				// the rotated glyph is centred on that point.
				for (int i = first + 1; i < ilength; i++) {
					double aa = (i - first) * baseAngle;
					double ax = imageSideLength / 2 + textInCircleRadius * Math.sin(aa);
					double ay = imageSideLength / 2 - textInCircleRadius * Math.cos(aa);
					float x = (float) (ax - charWidth * Math.cos(aa) / 2);
					float y = (float) (ay - charWidth * Math.sin(aa) / 2);
					drawCharAndRotate(g2, charArray[i], aa, x, y, font);
				}
				
				// The left half mirrors this: the sine term and the tangent shift in y change
				// sign, and the glyph is rotated by -aa.
				for (int i = first - 1; i > -1; i--) {
					double aa = (first - i) * baseAngle;
					double ax = imageSideLength / 2 - textInCircleRadius * Math.sin(aa);
					double ay = imageSideLength / 2 - textInCircleRadius * Math.cos(aa);
					float x = (float) (ax - charWidth * Math.cos(aa) / 2);
					float y = (float) (ay + charWidth * Math.sin(aa) / 2);
					drawCharAndRotate(g2, charArray[i], -aa, x, y, font);
				}
				
			} else {

				// 偶数个字号
				double aa = 0;
				// With an even count no character sits at the top; the two middle ones start half
				// a gap either side. Example: 4 characters over 240 degrees give an 80 degree gap,
				// so indexes 2 and 3 sit at 40 and 120 degrees, and indexes 1 and 0 at -40 and
				// -120.
				for (int i = second; i < ilength; i++) {
					if (i == second) {
						aa = baseAngle / 2;
					} else {
						aa += baseAngle;
					}
					double ax = imageSideLength / 2 + textInCircleRadius * Math.sin(aa);
					double ay = imageSideLength / 2 - textInCircleRadius * Math.cos(aa);
					
					float x = (float) (ax - charWidth * Math.cos(aa) / 2);
					float y = (float) (ay - charWidth * Math.sin(aa) / 2);
					drawCharAndRotate(g2, charArray[i], aa, x, y, font);
				}

				// Reset so the left half also starts half a gap from the top.
				aa = 0;
				for (int i = first; i > -1; i--) {
					if (i == first) {
						aa = baseAngle / 2;
					} else {
						aa += baseAngle;
					}
					double ax = imageSideLength / 2 - textInCircleRadius * Math.sin(aa);
					double ay = imageSideLength / 2 - textInCircleRadius * Math.cos(aa);
					float x = (float) (ax - charWidth * Math.cos(aa) / 2);
					float y = (float) (ay + charWidth * Math.sin(aa) / 2);
					drawCharAndRotate(g2, charArray[i], -aa, x, y, font);
				}
			}
			
		}
		// 画社会信用代码号
		drawBusinessLicenseNo();

		
		//  2.画中心符　
		font = this.centerImageFont;
		g2.setFont(font);
		fontMetrics = g2.getFontMetrics();
		int stringWidth = fontMetrics.stringWidth(centerImage);
		int ascent = fontMetrics.getAscent();
		int leading = fontMetrics.getLeading();
		// Gap that drawAttchText adds below this baseline before the first attachment line, which
		// is why the centre symbol is drawn before any attachment text.
		descent = fontMetrics.getDescent() + centerImagePaddingBottom;
		xCoordinate = this.getCenterX() - stringWidth / 2;
		// The baseline sits half the ascent below the image centre, less the leading, so the
		// symbol's body straddles the centre.
		yCoordinate = this.getCenterY() + ascent / 2 - leading;
		g2.drawString(centerImage, xCoordinate, yCoordinate);
		
		// 3.画底部的附加说明
		if (attachOne != null && !"".equals(attachOne)) {
			// Only the first attachment line gets fontPadding; the other two are laid out with
			// zero padding.
			drawAttchText(g2, attachOne, attachOneFont, fontPadding);
		}
		
		if (attachTwo != null && !"".equals(attachTwo)) {
			drawAttchText(g2, attachTwo, attachTwoFont, 0);
		}

		if (attachThree != null && !"".equals(attachThree)) {
			drawAttchText(g2, attachThree, attachThreeFont, 0);
		}

		// g2 is released before scaling; any further drawing needs a new init, which the next
		// create performs.
		g2.dispose();

		// 4.缩放图像
		if (scale != 1.0) {
			// Example: scale 0.5 and side 400 give a 200 by 200 result; intValue truncates any
			// fraction.
			Double newImageWidht = imageSideLength * scale; 
			Double newImageHeight = imageSideLength * scale;

			Image image = bufferedImage.getScaledInstance(newImageWidht.intValue(), newImageHeight.intValue(),
					Image.SCALE_SMOOTH);
			// The scaled Image is copied into a new RGB BufferedImage so both branches return a
			// BufferedImage.
			BufferedImage bufImg = new BufferedImage(image.getWidth(null),
					image.getHeight(null), BufferedImage.TYPE_INT_RGB);
			Graphics g = bufImg.createGraphics();
			g.drawImage(image, 0, 0, null);
			g.dispose();
			return bufImg;
		}

		return bufferedImage;
	}

	/**
	 * Layout cursor shared by the centre symbol and drawAttchText: the symbol sets the first
	 * baseline and each attachment line moves yCoordinate down.
	 */
	private float xCoordinate = 0;  // 画字符时x坐标起点
	private float yCoordinate = 0;  // 画字符时y坐标起点
	/**
	 * Space still owed below the previous line: that line's descent plus its bottom padding.
	 */
	int  descent = 0; // 基线之下的高度
	/**
	 * Extra horizontal space per character in drawAttchText, half on each side of the glyph.
	 */
	int  fontPadding = 0; // 每一个小字符的前后间隔左右各占fontPadding/2px

	/**
	 * 画一行圈内附加说明
	 * 
	 * @param g2
	 * @param attachText
	 *            字符串
	 * @param font
	 *            字体
	 */
	private void drawAttchText(Graphics2D g2, String attachText, Font font, int fontPadding) {
		// Lays out one line centred horizontally below the previous line, reading and advancing
		// the shared yCoordinate and descent.
		int len = attachText.length();

		// 伸展
		AffineTransform transform = AffineTransform.getScaleInstance(stretchX, stretchY);
		Font f2 = font.deriveFont(transform);
		g2.setFont(f2);

		FontMetrics fontMetrics = g2.getFontMetrics();
		int attachTextWidth = fontMetrics.stringWidth(attachText);

		// Average advance per character, computed with integer division; e.g. a 60 px wide string
		// of 3 characters gives 20.
		float charWidth = attachTextWidth / len;
		int ascent = fontMetrics.getAscent();

		// Centres the text plus its padding. Example: centre 200, width 60, 3 characters,
		// fontPadding 4 give startX = 200 - 72 / 2 = 164, and the loop places the characters at
		// 166, 190 and 214.
		float startX = this.getCenterX() - (attachTextWidth + len*fontPadding) / 2.0f;

		// The baseline drops by the previous line's descent plus this line's ascent, so
		// consecutive lines don't overlap.
		yCoordinate = yCoordinate + descent + ascent;
		for (int i = 0; i < len; i++) {
			xCoordinate =  charWidth*i + fontPadding * ( i + 0.5f) + startX;
			g2.drawString(String.valueOf(attachText.charAt(i)), xCoordinate, yCoordinate);
		} 
		// Stored for the next call, which starts below this line's descent plus
		// attachPaddingBottom.
		descent =  fontMetrics.getDescent()  + this.attachPaddingBottom;
	}

	
	/**
	 * 字符旋转写入g2环境，并按伸展系数伸展
	 * 
	 * @param g
	 */
	private void drawCharAndRotate(Graphics2D g, char c, double anage, float x, float y, Font font) {

		// Rotation is set first and scale appended, so each glyph is stretched along its own axes
		// and then turned to follow the arc; the font carries the transform, so g's own transform
		// is left unchanged.
		AffineTransform transform = AffineTransform.getRotateInstance(anage);
		transform.scale(stretchX,stretchY);
		Font f2 = font.deriveFont(transform);
		g.setFont(f2);
		g.drawString(String.valueOf(c), x, y);
	}

	/**
	 * 取中心点横坐标
	 * @return
	 */
	private int getCenterX() {
		// Integer half of the side; an odd side length rounds down.
		return this.imageSideLength / 2;
	}

	/**
	 * 取中心点纵坐标
	 * @return
	 */
	private int getCenterY() {
		return this.imageSideLength / 2;
	}

	/**
	 * 取文字对外接圆半径
	 * @return
	 */
	private int getTextExCircleRadius() {
		// Radius of the circle touching the inner edge of the border; with defaults 200 - 5 - 4 =
		// 191.
		return this.imageSideLength / 2 - this.circlePadding - this.circleBorder;
	}

	/**
	 * 取图像边长
	 * @return
	 */
	public int getImageSideLength() {
		return imageSideLength;
	}

	/**
	 * 设置图像边长
	 */
	public void setImageSideLength(int imageHeight) {
		// Takes effect at the next create, because init reads the side length when it builds the
		// image.
		this.imageSideLength = imageHeight;
	}

	/**
	 * 取内边距
	 * @return
	 */
	public int getImagePadding() {
		return imagePadding;
	}

	/**
	 * 设置内边距
	 */
	public void setImagePadding(int imagePadding) {
		this.imagePadding = imagePadding;
	}

	/**
	 * 取图像边框
	 * @return
	 */
	public float getCircleBorder() {
		return circleBorder;
	}

	/**
	 * 设置图像边框宽度
	 * @param circleBorder
	 */
	public void setCircleBorder(int circleBorder) {
		this.circleBorder = circleBorder;
	}

	/**
	 * 取边框中图形内边距
	 * @return
	 */
	public int getCirclePadding() {
		return circlePadding;
	}

	/**
	 * 设置边框中图形内边距
	 *
	 */
	public void setCirclePadding(int circlePadding) {
		this.circlePadding = circlePadding;
	}

	/**
	 * 取文字所占角度
	 * @return
	 */
	public double getTextAngle() {
		return textAngle;
	}

	/**
	 * 设置文字所占角度
	 */
	public void setTextAngle(double textAngle) {
		this.textAngle = textAngle;
	}

	/**
	 * 取附加文本距离底部边框的位置
	 * @return
	 */
	public int getAttachPaddingBottom() {
		return attachPaddingBottom;
	}

	/**
	 * 设置附加文本距离底部边框的位置
	 */
	public void setAttachPaddingBottom(int attachPaddingBottom) {
		this.attachPaddingBottom = attachPaddingBottom;
	}


	/**
	 * 取圆形签名上的文字字符串值
	 * @return
	 */
	public String getText() {
		return text;
	}

	/**
	 * 设置圆形签名上的文字字符串值
	 */
	public void setText(String text) {
		this.text = text;
	}

	/**
	 * 设置圆形签名上的文字字符串值及其字体
	 */
	public void setText(String text, Font font) {
		this.text = text;
		// init still raises this font to 26 points if it is smaller.
		this.textFont = font;
	}

	/**
	 * 取圆形签名上的中心图形
	 * @return
	 */
	public String getCenterImage() {
		return centerImage;
	}

	/**
	 * 设置圆形签名上的中心图形
	 */
	public void setCenterImage(String centerImage) {
		this.centerImage = centerImage;
	}

	/**
	 * 设置圆形签名上的中心图形及其字体
	 */
	public void setCenterImage(String centerImage, Font font) {
		this.centerImage = centerImage;
		this.centerImageFont = font;
	}

	/**
	 * 取中间字符距离底部边框的位置
	 * @return
	 */
	public int getCenterImagePaddingBottom() {
		return centerImagePaddingBottom;
	}

	/**
	 * 设置中间字符距离底部边框的位置
	 */
	public void setCenterImagePaddingBottom(int centerImagePaddingBottom) {
		this.centerImagePaddingBottom = centerImagePaddingBottom;
	}

	/**
	 * 取第一个附加说明文字
	 * @return
	 */
	public String getAttachOne() {
		return attachOne;
	}

	/**
	 * 设置第一个附加说明文字
	 */
	public void setAttachOne(String attachOne) {
		this.attachOne = attachOne;
	}

	/**
	 * 设置第一个附加说明文字
	 */
	public void setAttachOne(String attachOne, Font font) {
		this.attachOne = attachOne;
		this.attachOneFont = font;
	}

	/**
	 * 取第二个附加说明文字
	 * @return 
	 */
	public String getAttachTwo() {
		return attachTwo;
	}

	/**
	 * 设置第二个附加说明文字
	 */
	public void setAttachTwo(String attachTwo) {
		this.attachTwo = attachTwo;
	}

	/**
	 * 设置第二个附加说明文字
	 */
	public void setAttachTwo(String attachTwo, Font font) {
		this.attachTwo = attachTwo;
		this.attachTwoFont = font;
	}

	/**
	 * 取第三个附加说明文字
	 * @return
	 */
	public String getAttachThree() {
		return attachThree;
	}

	/**
	 * 设置第三个附加说明文字
	 */
	public void setAttachThree(String attachThree) {
		this.attachThree = attachThree;
	}

	/**
	 * 设置第三个附加说明文字
	 */
	public void setAttachThree(String attachThree, Font font) {
		this.attachThree = attachThree;
		this.attachThreeFont = font;
	}

	/**
	 * 取圆形签名的文字及边框颜色
	 * @return
	 */
	public Color getColor() {
		return color;
	}

	/**
	 * 设置圆形签名的文字及边框颜色
	 */
	public void setColor(Color color) {
		this.color = color;
	}

	/**
	 * 取创建的签名图形缩放系数
	 * @return
	 */
	public double getScale() {
		return scale;
	}

	/**
	 * 设置创建的签名图形缩放系数
	 */
	public void setScale(double scale) {
		this.scale = scale;
	}

	/**
	 * 取每个字符之间的填充尺寸
	 * @return
	 */
	public int getFontPadding() {
		return fontPadding;
	}

	/**
	 * 设置每个字符之间的填充尺寸
	 */
	public void setFontPadding(int fontPadding) {
		// Applied only to the first attachment line; see create.
		this.fontPadding = fontPadding;
	}

	/**
	 * 取字符的横向伸展系数
	 * @return
	 */
	public double getStretchX() {
		return stretchX;
	}

	/**
	 * 设置字符的横向伸展系数
	 */
	public void setStretchX(double stretchX) {
		this.stretchX = stretchX;
	}

	/**
	 * 取字符的纵向伸展系数
	 * @return
	 */
	public double getStretchY() {
		return stretchY;
	}

	/**
	 * 设置字符的纵向伸展系数
	 */
	public void setStretchY(double stretchY) {
		this.stretchY = stretchY;
	}

	public String getBusinessLicenseNo() {
		return businessLicenseNo;
	}

	/**
	 * Surrounding whitespace is trimmed before drawing, and a null or blank value draws nothing.
	 */
	public void setBusinessLicenseNo(String businessLicenseNo) {
		this.businessLicenseNo = businessLicenseNo;
	}

	public Font getBusinessLicenseNoFont() {
		return businessLicenseNoFont;
	}

	public void setBusinessLicenseNoFont(Font businessLicenseNoFont) {
		this.businessLicenseNoFont = businessLicenseNoFont;
	}

	
	public double getBusinessLicAngle() {
		return businessLicAngle;
	}
	public void setBusinessLicAngle(double businessLicAngle) {
		this.businessLicAngle = businessLicAngle;
	}
	public int getBlnOffsetOfCircleBorder() {
		return blnOffsetOfCircleBorder;
	}
	/**
	 * Distance, beyond the border width, from the image bottom up to the baseline of the bottom of
	 * the code arc.
	 */
	public void setBlnOffsetOfCircleBorder(int blnOffsetOfCircleBorder) {
		this.blnOffsetOfCircleBorder = blnOffsetOfCircleBorder;
	}
	/**
	 * 画印章号
	 */
	private void drawBusinessLicenseNo() {
		FontMetrics fontMetrics = null;
		// 2 画印章号体
		if (businessLicenseNo != null && businessLicenseNo.trim().length() != 0) {
			String bizzLicNo = businessLicenseNo.trim();
			int length = bizzLicNo.length();
			// Gap in radians between code characters. Example: 80 degrees over 5 characters gives
			// 20 degrees, placing them at -40, -20, 0, 20 and 40 degrees from the bottom.
			double apartAngle = (businessLicAngle / 180.0 * 3.141592653589793)/(length-1);

			//基本字体
			g2.setFont(businessLicenseNoFont);
			fontMetrics = g2.getFontMetrics();
			// The code arc has centre (disx, disy / 2) and radius disy / 2, so its lowest point is
			// at y = disy; with defaults disy = 400 - 16 = 384 and the radius is 192.
			double charWidth = 0  , disx = imageSideLength/2 , disy = imageSideLength-(this.circleBorder + this.blnOffsetOfCircleBorder) ;
			String c = null;
			
			// index is the middle character for an odd length, or the first character of the right
			// half for an even length.
			int index = length / 2;
			// Every code glyph is drawn 1.5 times wider and 2 times taller than the base font,
			// independent of stretchX and stretchY.
			double xscale=1.5 , yscale=2.0 ;
		    //偶数个字符
			if (length%2 == 0){
				
				double offsetAngle = 0.0 ;
				// Even count: the left half walks outward from index - 1 down to 0, starting half
				// a gap from the bottom. Example: 4 characters over 80 degrees give a gap of about
				// 26.7 degrees, so they sit near -40, -13.3, 13.3 and 40 degrees.
				for(int i=1 ;i <= length/2 ;i++){
					c = bizzLicNo.substring(index-i,index-i+1 );
					if (i == 1){
						offsetAngle = apartAngle/2;
					}else{
						offsetAngle  += apartAngle;
					}		
					
					AffineTransform rotateTransform = AffineTransform.getRotateInstance(offsetAngle);
					rotateTransform.scale(xscale, yscale);
					g2.setFont(businessLicenseNoFont.deriveFont(rotateTransform));
					fontMetrics = g2.getFontMetrics();
					charWidth = fontMetrics.stringWidth(c);
					// (disx - sin * r, r + cos * r) is the arc point at offsetAngle left of the
					// bottom; subtracting half the measured width along the rotated baseline
					// centres the glyph there.
					double x = disx - Math.sin(offsetAngle) * (disy/2)  - charWidth/2*Math.cos(offsetAngle);
					double y = disy/2  + Math.cos(offsetAngle) * (disy/2) -  charWidth/2*Math.sin(offsetAngle) ;
					g2.drawString(c,(float)x,(float)y);
				}
				
				// Right half, from index to the end: mirrored with a negative rotation and the
				// sine term added.
				for(int i=0 ;i < length/2 ;i++){
					c = bizzLicNo.substring(index + i,index+i+1 );
					if (i == 0){
						offsetAngle = apartAngle/2;
					}else{
						offsetAngle  += apartAngle;
					}
					
					AffineTransform rotateTransform = AffineTransform.getRotateInstance(-offsetAngle);
					rotateTransform.scale(xscale, yscale);
					g2.setFont(businessLicenseNoFont.deriveFont(rotateTransform));
					fontMetrics = g2.getFontMetrics();
					charWidth = fontMetrics.stringWidth(c);
					double x = disx + Math.sin(offsetAngle) * (disy/2)  - charWidth/2*Math.cos(offsetAngle);
					double y = disy /2 + Math.cos(offsetAngle) * (disy/2) +  charWidth*Math.sin(offsetAngle)/2 ;
					g2.drawString(c,(float)x,(float)y);
					
				}
			}else {
				
				//奇数个字符 
				double offsetAngle = 0.0 ;
				
				// Odd count: the middle character is drawn unrotated, centred on disx with its
				// baseline at disy.
				AffineTransform scale = AffineTransform.getScaleInstance(xscale, yscale);
				g2.setFont(businessLicenseNoFont.deriveFont(scale));
				c = bizzLicNo.substring(index,index+1 );
				fontMetrics = g2.getFontMetrics();
				charWidth = fontMetrics.stringWidth(c);
				g2.drawString(c, (float)(disx - charWidth/2), (float)disy);
				
				// Left characters step one full gap per index, from index - 1 down to 0.
				for(int i=1 ;i <= length/2 ;i++){
					c = bizzLicNo.substring(index-i,index-i+1 );
					offsetAngle += apartAngle ; // 每个字符偏移一个字间距角度
					
					AffineTransform rotateTransform = AffineTransform.getRotateInstance(offsetAngle);
					rotateTransform.scale(xscale, yscale);
					g2.setFont(businessLicenseNoFont.deriveFont(rotateTransform));
					fontMetrics = g2.getFontMetrics();
					 charWidth = fontMetrics.stringWidth(c);
					double x = disx - Math.sin(offsetAngle) * (disy/2)  - charWidth * Math.cos(offsetAngle) /2 ;
					double y = disy/2  + Math.cos(offsetAngle) *(disy/2)  - charWidth*Math.sin(offsetAngle)/2 ;

					g2.drawString(c,(float)x,(float)y);
				}
				
				// Reset so the right half also starts one full gap from the middle character.
				offsetAngle = 0.0 ;
				for(int i=1;i <= length/2; i++){
					c = bizzLicNo.substring(index+i,index+i+1 );
					offsetAngle  += apartAngle;
					
					AffineTransform rotateTransform = AffineTransform.getRotateInstance(-offsetAngle);
					rotateTransform.scale(xscale, yscale);
					g2.setFont(businessLicenseNoFont.deriveFont(rotateTransform));
					fontMetrics = g2.getFontMetrics();
					charWidth = fontMetrics.stringWidth(c);
					double x = disx + Math.sin(offsetAngle) * (disy/2)  - charWidth * Math.cos(offsetAngle) /2 ;
					double y = disy /2 + Math.cos(offsetAngle) *(disy/2) + charWidth*Math.sin(offsetAngle)/2 ;
					
					g2.drawString(c,(float)x,(float)y);
				}
			}
		} 
	}
}
