/*
 * Renders a round seal image with Java2D. load parses a JSON configuration into fields,
 * multiplying every pixel length by the times factor; the setters change the same fields directly.
 * create draws onto a fresh ARGB buffer in a fixed order: init draws the outer ellipse, then come
 * the outer ring text, the optional inner ellipse and its text, the bottom number arc, the centre
 * glyph or picture, up to three stacked centre lines and an optional rescale. The drawing helpers
 * share g2 and the running xCoordinate, yCoordinate and descent fields. init and drawText both
 * grow innerOuterCirclePadding before drawInnerText reads it, so the call order in create matters.
 */
package com.almetix.img.seal;

import com.alibaba.fastjson.JSONObject;
import com.almetix.authorization.AuthorizationMethod;
import com.almetix.authorization.KGFacadeCglib;
import com.almetix.pdf.utils.JSONHelper;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Point;
import java.awt.RenderingHints;
import java.awt.Transparency;
import java.awt.font.FontRenderContext;
import java.awt.geom.AffineTransform;
import java.awt.geom.Ellipse2D;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;

import javax.imageio.ImageIO;

/**
 * 生成各种圆形印章
 */
public class CircleSignCreator {

	// 圈内文字最小字号
	private static final int FONT_MIN_SIZE = 26;

	/*********************** 圆核心配置信息 *********************/
	private String text = null;// 圆内文本

	/**
	 * Outer ring font; when load sets it, the final size (fontSize times the times factor) must
	 * reach the 26-point minimum or load fails.
	 */
	private Font textFont = new Font("宋体", Font.BOLD, 50);// 圆内文本字体

	// 圆中心显示 图标 或其它文本
	private String centerImage = "★";

	//把圈内文字挤扁一些，两个数调整扁的程度
	private double stretchX = 0.6;
	/**
	 * stretchX and stretchY scale each ring glyph, so at 0.6 a 50-point glyph is drawn about 60%
	 * as wide; load also uses them as defaults for the attach lines' stretch values.
	 */
	private double stretchY = 1.0;

	// 营业执照号
	private String businessLicenseNo;

	private Font businessLicenseNoFont = new Font("黑体", 600, 10);// 营业执照字体

	/**
	 * Total arc in degrees for the number characters; drawBusinessLicenseNo splits it into
	 * length-1 equal gaps, so 80 degrees over 9 characters gives 10 degrees between neighbours.
	 */
	private double businessLicAngle = 80;//营业执照号码旋转角度

	/**
	 * Pulls the number baseline up from the bottom: with side 400, border 4 and offset 12, the
	 * lowest glyph baseline sits at y 384.
	 */
	private int blnOffsetOfCircleBorder = 12;//营业执照距圆边线的偏移

	/**
	 * Horizontal and vertical scale applied to each number glyph after its rotation.
	 */
	private double businessLicenseScaleX = 1.5, businessLicenseScaleY = 2;// 营业执照字体挤压倍数

	/**
	 * Width and height in pixels; load multiplies the JSON values by times, so width 200 with
	 * times 2 becomes 400.
	 */
	private int imageSideLength = 400, imageSideHeight = 400;// 边长像素

	/**
	 * Gap between the image edge and the outer ellipse on each side; it moves the ellipse origin
	 * in and shrinks the ellipse by twice this value.
	 */
	private int imagePadding = 0;// 距离边缘边距

	/**
	 * Outer stroke width; drawText also adds it to circlePadding as the ring text's inward offset,
	 * and the number baseline is measured from it.
	 */
	private int circleBorder = 4;// 圆线条宽度

	/**
	 * Radial distance, together with circleBorder, by which each ring glyph is pushed from the
	 * curve toward the centre.
	 */
	private int circlePadding = 5;//圈内文字离圈的距离

	/**
	 * Colour of every stroke and glyph; load builds it from a packed RGB int, which yields an
	 * opaque colour.
	 */
	private Color color = Color.RED;// 画笔颜色

	/**
	 * Output scale; exactly 1 returns the drawn buffer as is, while 0.5 on a 400 by 400 image
	 * yields a 200 by 200 copy.
	 */
	private double scale = 1;

	//五角星大小
	private Font centerImageFont = new Font("宋体", Font.BOLD, 100);// 中间star图标字体

	/**
	 * Total arc in degrees of the ring text, centred on the top of the ellipse: 240 runs from -210
	 * to 30 degrees.
	 */
	private double textAngle = 240;//圈内文字的角度

	/**
	 * Font of the first line drawn under the centre glyph.
	 */
	private Font attachOneFont = new Font("宋体", Font.BOLD, 20);// 中间第二行文字字体大小

	/**
	 * Font of the second line under the centre glyph.
	 */
	private Font attachTwoFont = new Font("宋体", Font.BOLD, 20);// 中间第三行文字字体大小

	/**
	 * Width factor applied to the first attach line's glyphs; load defaults it to stretchX.
	 */
	private double attachOneStretchX = 0.06;//字体挤压倍数
	private double attachOneStretchY = 1.0;//字体挤压倍数
	/**
	 * Pixels added to yCoordinate before the first attach line is placed.
	 */
	private int attachCenterOnePadding = 0;//第二行文字和中心五角星的距离
	/**
	 * Pixels added to yCoordinate before the second attach line.
	 */
	private int attachOneTwoPadding = 0;//第二行与第三行的片部距离

	private double attachTwoStretchX = 0.06;//字体挤压倍数
	private double attachTwoStretchY = 1.0;//字体挤压倍数
	/**
	 * Pixels added to yCoordinate before the third attach line.
	 */
	private int attachTwoThreePadding = 0;//第三行与第四行的片部距离

	/**
	 * Font of the third line under the centre glyph.
	 */
	private Font attachThreeFont = new Font("宋体", Font.BOLD, 30);// 中间第四行文字字体大小

	private double attachThreeStretchX = 0.06;//字体挤压倍数

	private double attachThreeStretchY = 1.0;//字体挤压倍数

	/**
	 * Added to the centre glyph's descent, so the first attach line starts this many pixels lower.
	 */
	private int centerImagePaddingBottom = 10;
	/**
	 * Added after each attach line's descent to open a gap before the next line.
	 */
	private int attachPaddingBottom = 10;

	/**
	 * Image file drawn at the centre by create; null or empty skips it.
	 */
	private String picturePath;

	/**
	 * Size at which the picture is drawn, centred on the image centre.
	 */
	private int pictureWidth, pictureHeight;

	/*********************** 内部小圆核心配置信息 *********************/
	private String innerText = null;

	/**
	 * Inner ring font, held to the same 26-point minimum in load.
	 */
	private Font innerTextFont = new Font("宋体", Font.BOLD, 50);

	/**
	 * Stroke width of the inner ellipse.
	 */
	private int innerCircleBorder = 3;

	/**
	 * Used twice by drawInnerText: subtracted from the text radius and passed as the glyphs'
	 * inward offset.
	 */
	private int innerCirclePadding = 5;

	/**
	 * Arc in degrees spanned by the inner ring text, centred on the top.
	 */
	private double innerCircleAngle = 240;

	/**
	 * Inset of the inner ellipse. load's default is 2 times the times factor; init then adds the
	 * outer stroke offset and drawText adds the outer text height, so the inner ring sits inside
	 * the outer text.
	 */
	private int innerOuterCirclePadding = 0;

	//背景是否透明
	private boolean transparent = false;

	/**
	 * Replaced by init on every create call.
	 */
	private BufferedImage bufferedImage = null;

	/**
	 * Drawing context of bufferedImage; init creates it and create disposes it, so the helpers may
	 * only run between those two points.
	 */
	private Graphics2D g2 = null;


	/**
	 * Protected; instances are obtained through getInstance.
	 */
	protected CircleSignCreator() {
	}

	public static  CircleSignCreator getInstance() {
		// Casts whatever KGFacadeCglib.getInstance returns for this class.
		return (CircleSignCreator) KGFacadeCglib.getInstance(CircleSignCreator.class);
	}

	//倍图
	private int times = 1;

	/**
	 * Only sections present in the JSON overwrite their fields; keys missing inside a section fall
	 * back to the listed defaults. Angles, stretch and scale factors are taken as given, while
	 * pixel lengths are multiplied by times. Any failure, such as an unreadable font file or a
	 * size under 26, is rethrown as a RuntimeException carrying the cause's text.
	 */
	public void load(String json) {
		try {
			JSONObject obj = JSONObject.parseObject(json);
			// Read first because every later pixel value is multiplied by it.
			times = JSONHelper.getDefault(obj, "times", 1);
			imageSideLength = JSONHelper.getDefault(obj, "width", 400) * times;
			imageSideHeight = JSONHelper.getDefault(obj, "height", 400) * times;
			imagePadding = JSONHelper.getDefault(obj, "imagePadding", 0) * times;
			stretchX = JSONHelper.getDefault(obj, "stretchX", 0.6);
			stretchY = JSONHelper.getDefault(obj, "stretchY", 1.0);
			// Packed RGB int, defaulting to red.
			color = new Color(JSONHelper.getDefault(obj, "color", Color.RED.getRGB()));
			scale = JSONHelper.getDefault(obj, "scale", 1.0);
			transparent = JSONHelper.getDefault(obj, "transparent", false);

			if (obj.containsKey("circle")) {
				JSONObject circle = obj.getJSONObject("circle");
				text = circle.getString("text");
				circlePadding = JSONHelper.getDefault(circle, "padding", 5) * times;
				circleBorder = JSONHelper.getDefault(circle, "border", 4) * times;
				textAngle = JSONHelper.getDefault(circle, "textAngle", 240.0);

				if(circle.getString("fontPath") != null){
					// fontPath takes priority over fontName: the TrueType file is loaded and then
					// sized with deriveFont.
					Font font = Font.createFont(Font.TRUETYPE_FONT, new File(circle.getString("fontPath")));

					textFont = font.deriveFont( JSONHelper.getDefault(circle, "fontStyle", 1), JSONHelper.getDefault(circle, "fontSize", 50) * times);
				}else{
					textFont = new Font(JSONHelper.getDefault(circle, "fontName", "宋体"),
							JSONHelper.getDefault(circle, "fontStyle", 1),
							JSONHelper.getDefault(circle, "fontSize", 50) * times);
				}

				// Checked after the times multiplication, so fontSize 13 with times 2 gives 26 and
				// passes.
				if (FONT_MIN_SIZE > textFont.getSize())
					throw new IllegalArgumentException("文本大小不能小于26");
			}

			if (obj.containsKey("centerImage")) {
				JSONObject centerImage = obj.getJSONObject("centerImage");
				// A missing "image" key keeps the star glyph.
				this.centerImage = JSONHelper.getDefault(centerImage, "image", "★");
				centerImageFont = new Font(JSONHelper.getDefault(centerImage, "fontName", "宋体"),
						JSONHelper.getDefault(centerImage, "fontStyle", Font.BOLD),
						JSONHelper.getDefault(centerImage, "fontSize", 100) * times);
				centerImagePaddingBottom = JSONHelper.getDefault(centerImage, "paddingBottom", 10) * times;
				// An empty default means create skips the picture.
				picturePath = JSONHelper.getDefault(centerImage, "picturePath","");
				pictureWidth = JSONHelper.getDefault(centerImage, "pictureWidth", 0) * times;
				pictureHeight = JSONHelper.getDefault(centerImage, "pictureHeight", 0) * times;
			}

			if (obj.containsKey("innerCircle")) {
				JSONObject innerCircle = obj.getJSONObject("innerCircle");
				innerText = innerCircle.getString("text");
				innerCircleBorder = JSONHelper.getDefault(innerCircle, "border", 3) * times;
				innerCirclePadding = JSONHelper.getDefault(innerCircle, "padding", 5) * times;
				innerCircleAngle = JSONHelper.getDefault(innerCircle, "textAngle", 240.0);

				if(innerCircle.getString("fontPath") != null){
					Font font = Font.createFont(Font.TRUETYPE_FONT, new File(innerCircle.getString("fontPath")));
					innerTextFont = font.deriveFont(JSONHelper.getDefault(innerCircle, "fontStyle", 1), JSONHelper.getDefault(innerCircle, "fontSize", 50) * times);
				}else {
					innerTextFont = new Font(JSONHelper.getDefault(innerCircle, "fontName", "宋体"),
							JSONHelper.getDefault(innerCircle, "fontStyle", Font.BOLD),
							JSONHelper.getDefault(innerCircle, "fontSize", 50) * times);
				}

				// The default here is 2 (times the times factor), while the field starts at 0 when
				// the section is absent.
				innerOuterCirclePadding = JSONHelper.getDefault(innerCircle, "outerCirclePadding", 2) * times;

				// Same 26-point minimum as the outer ring, checked on the inner font.
				if (FONT_MIN_SIZE > innerTextFont.getSize())
					throw new IllegalArgumentException("文本大小不能小于26");
			}

			if (obj.containsKey("business")) {
				JSONObject business = obj.getJSONObject("business");
				businessLicenseNo = business.getString("licenseNo");

				if(business.getString("fontPath") != null){
					Font font = Font.createFont(Font.TRUETYPE_FONT, new File(business.getString("fontPath")));
					businessLicenseNoFont = font.deriveFont(JSONHelper.getDefault(business, "fontStyle", 600), JSONHelper.getDefault(business, "fontSize", 10) * times);
				}else {
					businessLicenseNoFont = new Font(JSONHelper.getDefault(business, "fontName", "黑体"),
							JSONHelper.getDefault(business, "fontStyle", 600),
							JSONHelper.getDefault(business, "fontSize", 10) * times);
				}

				blnOffsetOfCircleBorder = JSONHelper.getDefault(business, "blnOffsetOfCircleBorder", 12) * times;
				// Angle in degrees, not multiplied by times.
				businessLicAngle = JSONHelper.getDefault(business, "businessLicAngle", 80.0);
				businessLicenseScaleX = JSONHelper.getDefault(business, "scaleX", 1.5);
				businessLicenseScaleY = JSONHelper.getDefault(business, "scaleY", 2.0);
			}

			if (obj.containsKey("attachOne")) {
				JSONObject attach1 = obj.getJSONObject("attachOne");
				attachOne = attach1.getString("text");

				if(attach1.getString("fontPath") != null){
					Font font = Font.createFont(Font.TRUETYPE_FONT, new File(attach1.getString("fontPath")));
					attachOneFont = font.deriveFont(JSONHelper.getDefault(attach1, "fontStyle", 1), JSONHelper.getDefault(attach1, "fontSize", 20) * times);
				}else {
					attachOneFont = new Font(JSONHelper.getDefault(attach1, "fontName", "宋体"),
							JSONHelper.getDefault(attach1, "fontStyle", 1),
							JSONHelper.getDefault(attach1, "fontSize", 20) * times);
				}

				attachCenterOnePadding = JSONHelper.getDefault(attach1, "padding", 0) * times;
				// Defaults to the whole-seal stretchX read above, so these lines must stay after
				// the top-level reads.
				attachOneStretchX = JSONHelper.getDefault(attach1, "stretchX", stretchX);
				attachOneStretchY = JSONHelper.getDefault(attach1, "stretchY", stretchY);

			}

			if (obj.containsKey("attachTwo")) {
				JSONObject attach2 = obj.getJSONObject("attachTwo");
				attachTwo = attach2.getString("text");
				if(attach2.getString("fontPath") != null){
					Font font = Font.createFont(Font.TRUETYPE_FONT, new File(attach2.getString("fontPath")));
					attachTwoFont = font.deriveFont(JSONHelper.getDefault(attach2, "fontStyle", 1), JSONHelper.getDefault(attach2, "fontSize", 20) * times);
				}else {
					attachTwoFont = new Font(JSONHelper.getDefault(attach2, "fontName", "宋体"),
							JSONHelper.getDefault(attach2, "fontStyle", 1),
							JSONHelper.getDefault(attach2, "fontSize", 20) * times);
				}
				attachOneTwoPadding = JSONHelper.getDefault(attach2, "padding", 0) * times;
				// Read only in the attachTwo section, yet drawAttchText applies it after every
				// attach line.
				attachPaddingBottom = JSONHelper.getDefault(attach2, "paddingBottom", 10) * times;
				attachTwoStretchX = JSONHelper.getDefault(attach2, "stretchX", stretchX);
				attachTwoStretchY = JSONHelper.getDefault(attach2, "stretchY", stretchY);
			}

			if (obj.containsKey("attachThree")) {
				JSONObject attach3 = obj.getJSONObject("attachThree");
				attachThree = attach3.getString("text");

				if(attach3.getString("fontPath") != null){
					Font font = Font.createFont(Font.TRUETYPE_FONT, new File(attach3.getString("fontPath")));
					attachThreeFont = font.deriveFont(JSONHelper.getDefault(attach3, "fontStyle", 1), JSONHelper.getDefault(attach3, "fontSize", 20) * times);
				}else {
					attachThreeFont = new Font(JSONHelper.getDefault(attach3, "fontName", "宋体"),
							JSONHelper.getDefault(attach3, "fontStyle", 1),
							JSONHelper.getDefault(attach3, "fontSize", 20) * times);
				}

				attachTwoThreePadding = JSONHelper.getDefault(attach3, "padding", 0) * times;
				attachThreeStretchX = JSONHelper.getDefault(attach3, "stretchX", stretchX);
				attachThreeStretchY = JSONHelper.getDefault(attach3, "stretchY", stretchY);
			}
		} catch (Exception e) {
			// Every checked and unchecked failure above ends up here as a RuntimeException.
			throw new RuntimeException("参数异常:" + e);
		}

	}

	// 初始化画笔的相关配置
	private void init() {

		// A fresh ARGB buffer on each call, sized to the current width and height.
		bufferedImage = new BufferedImage(imageSideLength, imageSideHeight, BufferedImage.TYPE_INT_ARGB);
		g2 = bufferedImage.createGraphics();

		if(transparent){
			// For a transparent background, the buffer is swapped for a translucent
			// device-compatible image and the first context is disposed; otherwise the white fill
			// makes the background opaque.
			bufferedImage = g2.getDeviceConfiguration().createCompatibleImage(imageSideLength, imageSideHeight, Transparency.TRANSLUCENT);
			g2.dispose();
			g2 = bufferedImage.createGraphics();
		}else{
			g2.setColor(Color.white);
			g2.fillRect(0, 0, imageSideLength, imageSideHeight);// 先填充白色背景
		}

		g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);// 抗锯齿
		g2.setColor(color);// 画笔颜色
		g2.setStroke(new BasicStroke(circleBorder));// 线条宽度

		int x = 0;
		// The stroke straddles the path, so the path is inset by half the width, rounded up for
		// odd widths: border 4 gives 2 and border 5 gives 3, plus imagePadding.
		if (circleBorder % 2 == 0)//做一个补偿 ,如果是偶数的话边线画线向两边扩，
			x = circleBorder / 2+ imagePadding;
		else
			x = circleBorder / 2 + 1 + imagePadding;

		// The inner ellipse inset starts from this outer offset.
		innerOuterCirclePadding +=x;

		//根据线的宽度调整圆的半径。
		int w = imageSideLength - (circleBorder + 1) - imagePadding * 2;
		int h = imageSideHeight - (circleBorder + 1) - imagePadding * 2;
		// The bounding box starts at (x, x) and spans the side minus border+1 minus both paddings:
		// side 400, border 4, padding 0 gives a box from 2 to 397.
		Ellipse2D circle = new Ellipse2D.Double(x, x, w, h);
		g2.draw(circle);
	}

	/**
	 * Builds the whole seal in a fixed order. The centre glyph sets yCoordinate and descent, and
	 * the attach lines continue from them. The IOException can only come from reading the picture
	 * file.
	 */
	@AuthorizationMethod(authEx = true)
	public BufferedImage create() throws IOException {
		BufferedImage mergedImage = null;

		init();

		Font font = null;
		FontMetrics fontMetrics = null;

		drawText();
		drawInnerText();
		drawBusinessLicenseNo();

		// The pen restarts at the image centre before the centre glyph.
		xCoordinate = getCenterX();
		yCoordinate = getCenterY();

		// draw centerImage
		if (centerImage != null && !"".equals(centerImage)) {
			font = centerImageFont;
			g2.setFont(font);

			fontMetrics = g2.getFontMetrics();

			int stringWidth = fontMetrics.stringWidth(centerImage);// 字符串宽度
			int ascent = fontMetrics.getAscent();
			int leading = fontMetrics.getLeading();// 行间距
			// Stored in the shared field so the first drawAttchText starts below the glyph plus
			// its padding.
			descent = fontMetrics.getDescent() + centerImagePaddingBottom;// 字体下部行

			xCoordinate -= stringWidth / 2;
			// Lowers the baseline by half the ascent so the glyph sits roughly centred on the
			// image centre.
			yCoordinate = yCoordinate + ascent / 2 - leading;
			g2.drawString(centerImage, xCoordinate, yCoordinate);// 直接将字符串写在图片上
		}

		if(picturePath!=null && !"".equals(picturePath)){
			// Drawn on its own, centred at the image centre at pictureWidth by pictureHeight, over
			// whatever glyph is already there.
			Image picture = ImageIO.read(new File(picturePath));
			g2.drawImage(picture, getCenterX() - pictureWidth / 2
					, getCenterY() - pictureHeight / 2,pictureWidth,pictureHeight, null);
		}

		if (attachOne != null && !"".equals(attachOne)) {
			//直接画第二行字符串
			yCoordinate += attachCenterOnePadding;
			// Only the first line passes fontPadding; the other two pass 0.
			drawAttchText(g2, attachOne, attachOneFont,fontPadding,attachOneStretchX,attachOneStretchY);
		}

		if (attachTwo != null && !"".equals(attachTwo)) {
			//直接画第三行字符串
			yCoordinate += attachOneTwoPadding;
			drawAttchText(g2, attachTwo, attachTwoFont,0,attachTwoStretchX,attachTwoStretchY);
		}

		if (attachThree != null && !"".equals(attachThree)) {
            //直接画第四行字符串
			yCoordinate += attachTwoThreePadding;
			drawAttchText(g2, attachThree, attachThreeFont,0,attachThreeStretchX,attachThreeStretchY);
		}

		// Disposed before the buffer is returned or scaled, so the context is unusable after
		// create.
		g2.dispose();
		mergedImage = bufferedImage;

		if (this.scale == 1)
			return mergedImage;

		// Truncation follows via intValue: side 401 at scale 0.5 gives 200.
		Double newImageWidht = imageSideLength * this.scale;
		Double newImageHeight = imageSideHeight * this.scale;
		Image image = mergedImage.getScaledInstance(newImageWidht.intValue(), newImageHeight.intValue(),
				Image.SCALE_SMOOTH);
		// getScaledInstance returns a plain Image, so it is copied into a new ARGB BufferedImage
		// for the return type.
		BufferedImage bufImg = new BufferedImage(image.getWidth(null), image.getHeight(null), BufferedImage.TYPE_INT_ARGB);
		Graphics g = bufImg.createGraphics();
		g.drawImage(image, 0, 0, null);
		g.dispose();
		mergedImage = bufImg;

		return mergedImage;
	}

	// 画圆内部文本
	private void drawEllipseText(Double totalArcAng, double minRat, String text) {
		// The outer text radius is half the side minus the font size, so side 400 with a 50-point
		// font gives 150.
		Point center = new Point(imageSideLength / 2, imageSideHeight / 2);// 圆中心

		int radiusX = imageSideLength / 2 - textFont.getSize();
		int radiusY = imageSideHeight / 2 - textFont.getSize();
		drawEllipseText(g2, textFont, center, radiusX, radiusY, totalArcAng, minRat, true, text);// 绘制圆内文字
	}

	/**
	 * Walks the ellipse in 0.5 degree steps to build a table of cumulative arc length, then gives
	 * each character an equal share of the total. Each share's midpoint is mapped back to an
	 * angle, and the character is drawn rotated along the tangent there, offset inward by minRat.
	 * top selects the upper arc read left to right; otherwise the lower arc is used and the
	 * characters are taken in reverse.
	 */
	private void drawEllipseText(Graphics2D g2, Font font, Point center, int radiusX, int radiusY, double totalArcAng,
			double minRat, boolean top, String text) {

		// Screen y grows downward, so -90 degrees is the top of the ellipse and +90 the bottom.
		double startAng = top ? -90 - totalArcAng / 2 : 90 - totalArcAng / 2;// 起点角度设置
		int count = text.length();// 文本内容长度

		double step = 0.5;// 步长
		// 240 degrees at 0.5 gives 480 steps, plus one slot for the start angle makes 481 entries.
		int alCount = (int) Math.ceil(totalArcAng / step) + 1;
		double angArr[] = new double[alCount];// 角度数组
		double arcLenArr[] = new double[alCount];// 弧长数组
		int num = 0;
		double accArcLen = 0;
		angArr[num] = startAng;
		arcLenArr[num] = accArcLen;
		num++;

		// 取起点坐标
		double angR = startAng * Math.PI / 180;
		double lastX = radiusX * Math.cos(angR) + center.getX();
		double laxtY = radiusY * Math.sin(angR) + center.getY();

		for (double i = startAng + step; num < alCount; i = i + step) {
			angR = i * Math.PI / 180;
			double x = radiusX * Math.cos(angR) + center.getX();
			double y = radiusY * Math.sin(angR) + center.getY();
			// Sums chord lengths between samples as an approximation of the arc length.
			accArcLen += Math.sqrt((lastX - x) * (lastX - x) + (laxtY - y) * (laxtY - y));
			angArr[num] = i;
			arcLenArr[num] = accArcLen;
			lastX = x;
			laxtY = y;
			num++;
		}
		AffineTransform transform = AffineTransform.getScaleInstance(stretchX, stretchY);
		Font f1 = font.deriveFont(transform);
		g2.setFont(f1);// 设置字体
		// With 4 characters, the centres fall at 1/8, 3/8, 5/8 and 7/8 of the total length.
		double arcPer = accArcLen / count;// 每个字体间占据的弧长
		for (int i = 0; i < count; i++) {
			double arcL = i * arcPer + arcPer / 2;// 后移半个字长
			double ang = 0;
			for (int p = 0; p < arcLenArr.length - 1; p++) {
				if (!(arcLenArr[p] <= arcL && arcL <= arcLenArr[p + 1]))
					continue;
				// Picks the nearer of the two bracketing table angles, giving 0.5 degree
				// resolution.
				ang = arcL >= (arcLenArr[p] + arcLenArr[p + 1]) / 2 ? angArr[p + 1] : angArr[p];
				break;

			}// 从弧长映射到角度

			angR = ang * Math.PI / 180;

			double x = (float) radiusX * (float) Math.cos(angR) + center.getX();
			double y = (float) radiusY * (float) Math.sin(angR) + center.getY();

			// Direction of the ellipse's tangent, from the derivative (-rx sin, ry cos) passed to
			// atan2 as (dy, dx).
			double qxang = (double) Math.atan2((radiusY * Math.cos(angR)), (-(radiusX * Math.sin(angR))));// 求曲线角度

			// 微调 转90度
			double fxang = qxang + Math.PI / 2;

			int index = top ? i : text.length() - 1 - i;
			String c = text.substring(index, index + 1);

			g2.setFont(f1);
			FontMetrics fontMetrics2 = g2.getFontMetrics();
			int ascent2 = fontMetrics2.getAscent();
			int leading2 = fontMetrics2.getLeading();
			int w = fontMetrics2.stringWidth(c);
			int h = ascent2 - leading2;

			// Top glyphs are moved inward by minRat and back by half their width along the
			// tangent, so each glyph is centred on its point.
			if (top) {
				x += minRat * Math.cos(fxang);
				y += minRat * Math.sin(fxang);
				x += -w / 2.0f * Math.cos(qxang);
				y += -w / 2.0f * Math.sin(qxang);
			} else {
				x += (minRat + h) * Math.cos(fxang);
				y += (minRat + h) * Math.sin(fxang);
				x += w / 2.0f * Math.cos(qxang);
				y += w / 2.0f * Math.sin(qxang);
			}
			if (top) {
				// Undoing the quarter turn leaves the tangent angle, so each glyph's baseline
				// follows the curve, with the stretch applied after the rotation.
				fxang = fxang - Math.PI / 2;
				AffineTransform transform1 = AffineTransform.getRotateInstance(fxang);
				transform1.scale(stretchX, stretchY);
				Font f2 = font.deriveFont(transform1);
				g2.setFont(f2);

				g2.drawString(c, (float) x, (float) y);// 写到图片上
			} else {
				fxang = fxang + Math.PI / 2;
				AffineTransform transform1 = AffineTransform.getRotateInstance(fxang);
				transform1.scale(stretchX, stretchY);
				Font f2 = font.deriveFont(transform1);
				g2.setFont(f2);
				// Lower-arc glyphs are flipped a further half turn and their baseline is moved
				// down by 1.5 times the text height.
				g2.drawString(c, (float) x, (float) (y + 3 * h / 2));// 写到图片上
			}
		}
	}

	/**
	 * Adds the outer text height (the string-bounds ascent times stretchY) to
	 * innerOuterCirclePadding, so it must run after init and before drawInnerText. The ring text
	 * is drawn with circlePadding + circleBorder as its inward offset.
	 */
	private void drawText() {
		Font font;
		FontRenderContext context;
		font = textFont;
		//输出外圆的文字，text字符串有可能是null，如果为null就不输出文字了。
		if (text != null && !"".equals(text)) {
			font = textFont;
			context = g2.getFontRenderContext();

			Rectangle2D bounds = font.getStringBounds(text, context);
			double charHeight = -bounds.getY() * stretchY;
			innerOuterCirclePadding += new Double(charHeight).intValue();
			drawEllipseText(textAngle, circlePadding + circleBorder, text);
		}
	}

	/**
	 * 画内圈及内圈文字
	 */
	private void drawInnerText() {
		// Draws the inner ellipse inset by innerOuterCirclePadding with the same half-stroke
		// compensation as init. Its text radius is half the side minus the font size, the inset,
		// the padding and the border.
		Font font = null;
		if (innerText != null && !"".equals(innerText)) {
			int xcircle = 0;
			if (innerCircleBorder % 2 == 0)//做一个补偿 ,如果是偶数的话边线画线向两边扩，
				xcircle =  innerOuterCirclePadding +  innerCircleBorder / 2;
			else
				xcircle =  innerOuterCirclePadding +  innerCircleBorder / 2 + 1;

			int w = imageSideLength - (innerCircleBorder + 1) - innerOuterCirclePadding * 2;
			int h = imageSideHeight - (innerCircleBorder + 1) - innerOuterCirclePadding * 2;
			Ellipse2D innerCircle = new Ellipse2D.Double(xcircle, xcircle, w, h);
			// The stroke set here stays on g2 for the rest of create.
			g2.setStroke(new BasicStroke(innerCircleBorder));// 线条宽度
			g2.draw(innerCircle);

			font = innerTextFont;

			// 圆内文本
			Point center = new Point(imageSideLength / 2, imageSideHeight / 2);// 圆中心

			int radiusX = imageSideLength / 2 - font.getSize()
					- innerOuterCirclePadding
					- innerCirclePadding - innerCircleBorder;
			int radiusY = imageSideHeight / 2 - font.getSize()
					- innerOuterCirclePadding
					- innerCirclePadding - innerCircleBorder;

			drawEllipseText(g2, innerTextFont, center, radiusX, radiusY, innerCircleAngle, innerCirclePadding, true,
					innerText);// 绘制圆内文字
		}
	}

	//画营业执照号
	private void drawBusinessLicenseNo() {

		FontMetrics fontMetrics = null;

		// Returns when the number is null or only whitespace.
		if (businessLicenseNo == null || businessLicenseNo.trim().length() == 0) { // 营业执照号无
			return;
		}

		String bizzLicNo = businessLicenseNo.trim();
		int length = bizzLicNo.length();

		// Gap between neighbouring glyphs in radians. With a single character the odd branch draws
		// only the middle glyph, so the division by zero never reaches a position.
		double apartAngle = businessLicAngle / 180.0 * Math.PI / (length - 1);
		g2.setFont(businessLicenseNoFont);
		fontMetrics = g2.getFontMetrics();

		double charWidth = 0;

		// The glyphs are placed on a circle of diameter disy centred at (disx, disy/2). The point
		// at angle t from the bottom is (disx - sin t * disy/2, disy/2 + cos t * disy/2), which
		// gives y = disy at t = 0.
		double disx = imageSideLength / 2;
		double disy = imageSideLength - (circleBorder + blnOffsetOfCircleBorder);

		String c = null;
		int index = length / 2;
		// For an even count no glyph sits at the bottom: the two middle glyphs go at plus and
		// minus half a gap, and the rest step a full gap outward.
		if (length % 2 == 0) {
			double offsetAngle = 0d;
			// The left half runs from index-1 down to 0, each glyph rotated by a positive angle.
			for (int i = 1; i <= length / 2; i++) {
				c = bizzLicNo.substring(index - i, index - i + 1);

				if (i == 1)
					offsetAngle = apartAngle / 2;
				else
					offsetAngle +=apartAngle;

				AffineTransform rotateTransform = AffineTransform.getRotateInstance(offsetAngle);
				rotateTransform.scale(businessLicenseScaleX, businessLicenseScaleY);
				g2.setFont(businessLicenseNoFont.deriveFont(rotateTransform));
				fontMetrics = g2.getFontMetrics();
				charWidth = fontMetrics.stringWidth(c);
				// Moves back half the glyph width along the rotated baseline so the glyph is
				// centred on its arc point.
				double x = disx - Math.sin(offsetAngle) * (disy / 2) - charWidth / 2 * Math.cos(offsetAngle);
				double y = disy / 2 + Math.cos(offsetAngle) * (disy / 2) - charWidth / 2 * Math.sin(offsetAngle);

				g2.drawString(c, (float) x, (float) y);
			}

			// The right half runs from index upward and mirrors the left with negative angles.
			for (int i = 0; i < length / 2; i++) {
				c = bizzLicNo.substring(index + i, index + i + 1);
				if (i == 0)
					offsetAngle = apartAngle / 2;
				else
					offsetAngle +=apartAngle;

				AffineTransform rotateTransform = AffineTransform.getRotateInstance(-offsetAngle);
				rotateTransform.scale(businessLicenseScaleX, businessLicenseScaleY);
				g2.setFont(businessLicenseNoFont.deriveFont(rotateTransform));
				fontMetrics = g2.getFontMetrics();
				charWidth = fontMetrics.stringWidth(c);
				double x = disx + Math.sin(offsetAngle) * (disy / 2) - charWidth / 2 * Math.cos(offsetAngle);
				double y = disy / 2 + Math.cos(offsetAngle) * (disy / 2) + charWidth * Math.sin(offsetAngle) / 2;

				g2.drawString(c, (float) x, (float) y);
			}
		} else {
			// For an odd count the middle glyph is drawn upright (scaled only) at the bottom
			// centre, and the pairs step a full gap outward on each side.
			double offsetAngle = 0d;
			AffineTransform scale = AffineTransform.getScaleInstance(businessLicenseScaleX, businessLicenseScaleY);
			g2.setFont(businessLicenseNoFont.deriveFont(scale));
			c = bizzLicNo.substring(index, index + 1);
			fontMetrics = g2.getFontMetrics();
			charWidth = fontMetrics.stringWidth(c);

			g2.drawString(c, (float) (disx - charWidth / 2.0), (float) disy);
			for (int i = 1; i <= length / 2; i++) {
				c = bizzLicNo.substring(index - i, index - i + 1);
				offsetAngle +=apartAngle;
				AffineTransform rotateTransform = AffineTransform.getRotateInstance(offsetAngle);
				rotateTransform.scale(businessLicenseScaleX, businessLicenseScaleY);
				g2.setFont(businessLicenseNoFont.deriveFont(rotateTransform));
				fontMetrics = g2.getFontMetrics();
				charWidth = fontMetrics.stringWidth(c);
				double x = disx - Math.sin(offsetAngle) * (disy / 2) - charWidth * Math.cos(offsetAngle) / 2;
				double y = disy / 2 + Math.cos(offsetAngle) * (disy / 2) - charWidth * Math.sin(offsetAngle) / 2;

				g2.drawString(c, (float) x, (float) y);
			}
			// Reset so the right side starts one gap from the middle, like the left.
			offsetAngle = 0d;
			for (int i = 1; i <= length / 2; i++) {
				c = bizzLicNo.substring(index + i, index + i + 1);
				offsetAngle +=apartAngle;
				AffineTransform rotateTransform = AffineTransform.getRotateInstance(-offsetAngle);
				rotateTransform.scale(businessLicenseScaleX, businessLicenseScaleY);
				g2.setFont(businessLicenseNoFont.deriveFont(rotateTransform));
				fontMetrics = g2.getFontMetrics();
				charWidth = fontMetrics.stringWidth(c);
				double x = disx + Math.sin(offsetAngle) * (disy / 2) - charWidth * Math.cos(offsetAngle) / 2;
				double y = disy / 2 + Math.cos(offsetAngle) * (disy / 2) + charWidth * Math.sin(offsetAngle) / 2;

				g2.drawString(c, (float) x, (float) y);
			}
		}
	}

	/**
	 * Pen position shared by create and drawAttchText; each attach line moves the baseline further
	 * down.
	 */
	private float xCoordinate = 0;

	private float yCoordinate = 0;

	/**
	 * Space below the previous line. create sets it from the centre glyph, and drawAttchText
	 * replaces it after each line.
	 */
	int descent = 0;

	/**
	 * Extra width per character, used only when centring the first attach line.
	 */
	int fontPadding = 0;

	/**
	 * Centres the text on the image centre and moves the baseline down by the previous descent
	 * plus this font's ascent. It then records its own descent plus attachPaddingBottom for the
	 * next line. For example, width 120, 4 characters and fontPadding 5 on side 400 give startX
	 * 200 - 140/2 = 130.
	 */
	private void drawAttchText(Graphics2D g2, String attachText, Font font, int fontPadding, double textStretchX,double textStretchY) {

		int len = attachText.length();

		AffineTransform transform = AffineTransform.getScaleInstance(textStretchX, textStretchY);
		Font f2 = font.deriveFont(transform);

		g2.setFont(f2);// 设置字体

		FontMetrics fontMetrics = g2.getFontMetrics();
		int attachTextWidth = fontMetrics.stringWidth(attachText);
		int ascent = fontMetrics.getAscent();

		float startX = getCenterX() - (attachTextWidth + len * fontPadding) / 2.0f;
		yCoordinate = yCoordinate + descent + ascent;

		xCoordinate = startX;

		g2.drawString(attachText, xCoordinate, yCoordinate);
		descent = fontMetrics.getDescent()+attachPaddingBottom;
	}

	private int getCenterX() {
		return imageSideLength / 2;
	}

	private int getCenterY() {
		return imageSideHeight / 2;
	}

	public int getImageSideLength() {
		return imageSideLength;
	}

	/**
	 * Sets the image width that init and every centre calculation use; setters are not multiplied
	 * by times.
	 */
	public void setImageSideLength(int imageHeight) {
		this.imageSideLength = imageHeight;
	}

	public int getImagePadding() {
		return imagePadding;
	}

	public void setImagePadding(int imagePadding) {
		this.imagePadding = imagePadding;
	}

	/**
	 * Returns the int border widened to float.
	 */
	public float getCircleBorder() {
		return circleBorder;
	}

	public void setCircleBorder(int circleBorder) {
		this.circleBorder = circleBorder;
	}

	public int getCirclePadding() {
		return circlePadding;
	}

	public void setCirclePadding(int circlePadding) {
		this.circlePadding = circlePadding;
	}

	public double getTextAngle() {
		return textAngle;
	}

	public void setTextAngle(double textAngle) {
		this.textAngle = textAngle;
	}

	public int getAttachPaddingBottom() {
		return attachPaddingBottom;
	}

	public void setAttachPaddingBottom(int attachPaddingBottom) {
		this.attachPaddingBottom = attachPaddingBottom;
	}

	public String getText() {
		return text;
	}

	public void setText(String text) {
		this.text = text;
	}

	/**
	 * Font set this way skips load's 26-point check.
	 */
	public void setText(String text, Font font) {
		this.text = text;
		textFont = font;
	}

	public String getCenterImage() {
		return centerImage;
	}

	public void setCenterImage(String centerImage) {
		this.centerImage = centerImage;
	}

	public void setCenterImage(String centerImage, Font font) {
		this.centerImage = centerImage;
		centerImageFont = font;
	}

	public int getCenterImagePaddingBottom() {
		return centerImagePaddingBottom;
	}

	public void setCenterImagePaddingBottom(int centerImagePaddingBottom) {
		this.centerImagePaddingBottom = centerImagePaddingBottom;
	}

	public String getAttachOne() {
		return attachOne;
	}

	public void setAttachOne(String attachOne) {
		this.attachOne = attachOne;
	}

	public void setAttachOne(String attachOne, Font font) {
		this.attachOne = attachOne;
		attachOneFont = font;
	}

	/**
	 * padding becomes the gap added before this line in create.
	 */
	public void setAttachOne(String attachOne, Font font, int padding) {
		this.attachOne = attachOne;
		attachOneFont = font;
		attachCenterOnePadding = padding;
	}

	public String getAttachTwo() {
		return attachTwo;
	}

	public void setAttachTwo(String attachTwo) {
		this.attachTwo = attachTwo;
	}

	public void setAttachTwo(String attachTwo, Font font) {
		this.attachTwo = attachTwo;
		attachTwoFont = font;
	}

	public void setAttachTwo(String attachTwo, Font font, int padding) {
		this.attachTwo = attachTwo;
		attachTwoFont = font;
		attachOneTwoPadding = padding;
	}

	private String attachOne = null;

	private String attachTwo = null;

	public String getAttachThree() {
		return attachThree;
	}

	public void setAttachThree(String attachThree) {
		this.attachThree = attachThree;
	}

	public void setAttachThree(String attachThree, Font font) {
		this.attachThree = attachThree;
		attachThreeFont = font;
	}

	public void setAttachThree(String attachThree, Font font, int padding) {
		this.attachThree = attachThree;
		attachThreeFont = font;
		attachTwoThreePadding = padding;
	}

	private String attachThree;

	public Color getColor() {
		return color;
	}

	public void setColor(Color color) {
		this.color = color;
	}

	public double getScale() {
		return scale;
	}

	public void setScale(double scale) {
		this.scale = scale;
	}

	public int getFontPadding() {
		return fontPadding;
	}

	public void setFontPadding(int fontPadding) {
		this.fontPadding = fontPadding;
	}

	public double getStretchX() {
		return stretchX;
	}

	public void setStretchX(double stretchX) {
		this.stretchX = stretchX;
	}

	public double getStretchY() {
		return stretchY;
	}

	public void setStretchY(double stretchY) {
		this.stretchY = stretchY;
	}

	public String getBusinessLicenseNo() {
		return businessLicenseNo;
	}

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

	public void setBlnOffsetOfCircleBorder(int blnOffsetOfCircleBorder) {
		this.blnOffsetOfCircleBorder = blnOffsetOfCircleBorder;
	}

	/**
	 * Width and height are used as given, unlike load, which multiplies them by times.
	 */
	public void setCenterPicture(String picturePath, int pictureWidth, int pictureHeight) {
		this.picturePath = picturePath;
		this.pictureWidth = pictureWidth;
		this.pictureHeight = pictureHeight;
	}

	public int getImageSideHeight() {
		return imageSideHeight;
	}

	/**
	 * Sets the image height used by init and getCenterY.
	 */
	public void setImageSideHeight(int imageSideHeight) {
		this.imageSideHeight = imageSideHeight;
	}
}
