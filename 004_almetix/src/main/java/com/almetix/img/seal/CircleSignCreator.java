/*
 * Renders a round or elliptical seal image on an ARGB canvas, using settings read from JSON by
 * load or set through the setters. create calls initCanvas to draw the outer ring and then adds,
 * in order, text along the outer arc, an optional inner ring with its own arc text, a number laid
 * along a lower arc, a centre glyph or picture, and up to three horizontal attachment lines
 * stacked downward. The drawing methods share the canvas, the graphics context and the cursor
 * fields textX, textY and lineOffset. outerCirclePadding grows during one create call and is
 * restored before the call ends. Configure the object before calling create; scale is applied
 * last, to the finished image.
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
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;

import javax.imageio.ImageIO;

/**
 * 圆印创建器
 **/

public class CircleSignCreator {
	/** 最小字行高度 */
	private static final int minTextSize = 26; 	
	/** 圆周文字 */
	private String text = null; 
	/** 圆周文字字体大小 */
	private Font circleFont = new Font("宋体", Font.BOLD, 50); 	
	/** 中心文字 */
	private String centerImage = "★";  	
	/** 上附加区域 */
	private String attachOne = null; 	
	/** 中附加1区域 */
	private String attachTwo = null;
	/** 底部附加区域 */
	private String attachThree; 	
	/**
	 * Horizontal glyph scale for every arc character drawn by drawTextAlongArc, and the fallback
	 * for the attachment stretch values when load reads them.
	 */
	private double stretchX = 0.6;	// 拉伸（倾斜）值(调整圆的高宽比例)
	/**
	 * Vertical glyph scale for arc text; drawCircleText also multiplies the outer text height by
	 * it before widening outerCirclePadding.
	 */
	private double stretchY = 1.0;
	/** 营业执照号 */
	private String businessLicenseNo; 	
	/** 营业执照号字体大小 */
	private Font businessLicenseNoFont = new Font("黑体", 600, 10); 	
	/** 马蹄形角度[0-180) */
	private double businessLicAngle = 80; 	
	/** 营业执照号字行到圆的垂线距离 */
	private int blnOffsetOfCircleBorder = 12; 	
	/**
	 * Used only by drawBusinessLicense, where each character's font transform scales by this after
	 * rotating.
	 */
	private double scaleX=1.5;		// source scale for X-axis. A negative value reflects about the origin
	private double scaleY=2.0; 		// source scale for Y-axis. A negative value reflects about the origin
	/**
	 * Canvas width in pixels; when set by load it already includes the times multiplier.
	 */
	private int imageSideLength = 400; 			// 图片宽度
	private int imageSideHeight = 400;  	//图片高度
	/**
	 * Pulls the outer ellipse inward by this many pixels on every side.
	 */
	private int imagePadding = 0; 			// 扩展空间
	/**
	 * Outer ring stroke width; it is also added to the outer text padding and subtracted when
	 * placing the number arc's baseline.
	 */
	private int circleBorder = 4; 			// 圆的边框像素数
	/**
	 * Gap between the outer ring and its text; drawCircleText passes circlePadding + circleBorder
	 * as the arc padding.
	 */
	private int circlePadding = 5; 			// 圆与圆周文字的距离
	private Color color = Color.red; 			// 颜色
	/**
	 * A value of exactly 1 returns the canvas unchanged; any other value resamples the finished
	 * image.
	 */
	private double scale = 1.0d;  // 图片缩放比例
	private Font centerImageFont = new Font("宋体", Font.BOLD, 100); 
	/**
	 * Arc span in degrees, centred on the top of the image, that the outer text is spread across.
	 */
	private double textAngle = 240;   //圆周文字角度
	private Font attachOneFont = new Font("宋体", Font.BOLD, 20); 
	private Font attachTwoFont = new Font("宋体", Font.BOLD, 20); 
	/**
	 * Takes the value stretchX holds when the object is built (0.6); later changes to stretchX do
	 * not reach it, but load sets it again from JSON.
	 */
	private double attachOneStretchX = stretchX;
	private double attachOneStretchY = 1;
	/**
	 * Pixels added to textY before attachOne is laid out, on top of the carried lineOffset.
	 */
	private int attachOnePadding =0;
	// 附加行前增加的垂直间距
	private int attachTwoPadding = 0;
	private double attachTwoStretchX = stretchX; 
	private double attachTwoStretchY = 1;
	/**
	 * Extra vertical gap added to textY before attachThree is drawn.
	 */
	private int attachThreePadding = 0;
	/**
	 * Default size 30 applies only when load never reads an attachThree section.
	 */
	private Font attachThreeFont = new Font("宋体", Font.BOLD, 30); 	
	private double attachThreeStretchX = stretchX;
	private double attachThreeStretchY = 1;
	/**
	 * Added to the centre glyph's descent to form the lineOffset that the first attachment line
	 * starts below.
	 */
	private int centerImagePaddingBottom = 10; //中心字下方间距
	// 目前两个附加字行之间间隔在此设定
	private int attachPaddingBottom = 10;								
	/**
	 * Null or empty means create draws no picture.
	 */
	private String picturePath; // 中心图片路径
	/**
	 * Size the picture is stretched to, centred on the canvas; a zero value from load's default
	 * makes it zero-sized.
	 */
	private int centerPictureWidth; // 中心图片宽度
	private int centerPictureHeight;// 中心图片高度

	//内圆文字
	private String innerCircleText = null; //内圆文字
	/**
	 * Font for the inner arc text; load rejects it when its size after the times multiplier is
	 * below minTextSize.
	 */
	private Font innerCircleFont = new Font("宋体", Font.BOLD, 50); //内圆文字字体大小

	/**
	 * Inner ring stroke width; also subtracted from the inner text radii.
	 */
	private int innerCircleBorder = 3; //内圆的边框像素数
	/**
	 * Pushes the inner text away from its arc along the normal, and also shrinks the radii it is
	 * placed on.
	 */
	private int innerCirclePadding = 5; //内圆与内圆周文字的距离

	/**
	 * Arc span in degrees for the inner text, centred on the top like the outer text.
	 */
	private double innerCircleTextAngle = 240;   //内圆周文字角度

	/**
	 * Inset from the canvas edge to the inner ring. During create, initCanvas adds the outer
	 * border offset and drawCircleText adds the outer text height; create then puts the saved
	 * value back.
	 */
	private int outerCirclePadding = 0; //外圆宽度

	//是否为透明底
	private boolean transparent = false;
	// canvas
	private BufferedImage canvasImage = null; // BufferedImage
	/**
	 * Created by initCanvas and disposed at the end of create, so each create call draws on a new
	 * canvas.
	 */
	private Graphics2D graphics = null;
	
	/**
	 * Multiplier that load applies to every pixel size, padding and font size; angles, stretches
	 * and scale are not multiplied.
	 */
	private int times = 1;  // 缩放倍数

	/**
	 * Not public; callers obtain instances through getInstance.
	 */
	protected CircleSignCreator() {
	}

	/**
	 * Returns the object produced by KGFacadeCglib.getInstance for this class, cast to
	 * CircleSignCreator.
	 */
	public static CircleSignCreator getInstance() {
		return (CircleSignCreator) KGFacadeCglib.getInstance(CircleSignCreator.class);
	}


	/**
	 * 初始化印章数据
	 * JSON数据格式：
{
	"width":300,
	"height":300,

	"imagePadding":0,
	"color":255,
	"scale":1,

	"circle":{
		"padding":5,
		"border":4,
		"fontName":"宋体",
		"fontSize":24,
		"fontStyle":1,
		"fontPath":"c:/t/a.ttf",
		"text":"示例单位",
		"textAngle":240,
	}

}
	 * @param json
	 * @return void
	 */
	public void load(String json) {
		// Every failure in this block is rethrown as a RuntimeException with a fixed prefix plus
		// the original exception text. This covers bad JSON, an unreadable font file and the size
		// checks below, so callers see one unchecked type.
		try{
			JSONObject jobj = JSONObject.parseObject(json);
			// Read first because every later pixel value is multiplied by it; with times 2 and
			// width 300 the canvas becomes 600 pixels wide.
			times = JSONHelper.getDefault(jobj, "times", 1).intValue();
			imageSideLength = JSONHelper.getDefault(jobj, "width", 400).intValue() * times;
			this.imageSideHeight = JSONHelper.getDefault(jobj, "height", 400).intValue() * times;

			imagePadding = JSONHelper.getDefault(jobj, "imagePadding", 0).intValue() * times;
			stretchX = JSONHelper.getDefault(jobj, "stretchX", 0.6).doubleValue();
			stretchY = JSONHelper.getDefault(jobj, "stretchY",1.0).doubleValue();
			// new Color(int) takes the low 24 bits as RGB and makes the colour opaque, so 255
			// gives pure blue and the default is red.
			color = new Color(JSONHelper.getDefault(jobj, "color", Color.RED.getRGB()).intValue());
			scale = JSONHelper.getDefault(jobj, "scale",1.0).doubleValue();
			transparent = JSONHelper.getDefault(jobj, "transparent",false).booleanValue();

			// Without a circle section the fields keep their defaults; text stays null, so no
			// outer text is drawn.
			if(jobj.containsKey("circle")) {
				JSONObject o1 = jobj.getJSONObject("circle");
				text=o1.getString("text");
				circlePadding = JSONHelper.getDefault(o1, "padding", 5).intValue() * times;
				circleBorder = JSONHelper.getDefault(o1, "border", 4).intValue() * times;
				textAngle = JSONHelper.getDefault(o1, "textAngle",240.0).doubleValue();
				
				// When fontPath is present, the TrueType file is loaded and resized, and fontName
				// is ignored.
				if(o1.getString("fontPath") != null) {
					circleFont =
							Font.createFont(Font.TRUETYPE_FONT, new File(o1.getString("fontPath")))
							.deriveFont(JSONHelper.getDefault(o1, "fontStyle", 1).intValue(),
									JSONHelper.getDefault(o1, "fontSize", 50).intValue() * times);
				} else {
					circleFont = new Font(JSONHelper.getDefault(o1, "fontName", "宋体"),
							JSONHelper.getDefault(o1, "fontStyle", 1).intValue(),
							JSONHelper.getDefault(o1, "fontSize", 50).intValue() * times);
				}

				// Checked after scaling: fontSize 13 with times 2 gives 26 and passes, while 25
				// with times 1 is rejected.
				if(minTextSize > circleFont.getSize()) {
					throw new IllegalArgumentException("文本大小不能小于" + minTextSize);
				}
			}

			if(jobj.containsKey("centerImage")) {
				JSONObject o2 = jobj.getJSONObject("centerImage");
				// Default is a star character; an empty string skips the centre glyph in create.
				centerImage = JSONHelper.getDefault(o2, "image", "★");
				centerImageFont = new Font(JSONHelper.getDefault(o2, "fontName", "宋体"),
						JSONHelper.getDefault(o2, "fontStyle", 1).intValue(),
						JSONHelper.getDefault(o2, "fontSize", 100).intValue() * times);
				centerImagePaddingBottom = JSONHelper.getDefault(o2, "paddingBottom", 10).intValue() * times;

				// Defaults to empty, which makes create skip the picture.
				picturePath = JSONHelper.getDefault(o2, "picturePath", "");
				centerPictureWidth = JSONHelper.getDefault(o2, "pictureWidth", 0).intValue() * times;
				centerPictureHeight = JSONHelper.getDefault(o2, "pictureHeight", 0).intValue() * times;
			}

			if(jobj.containsKey("innerCircle")) {
				JSONObject o1 = jobj.getJSONObject("innerCircle");
				innerCircleText=o1.getString("text");
				innerCircleBorder = JSONHelper.getDefault(o1, "border", 3).intValue() * times;
				innerCirclePadding = JSONHelper.getDefault(o1, "padding", 5).intValue() * times;
				innerCircleTextAngle = JSONHelper.getDefault(o1, "textAngle",240.0).doubleValue();
				if(o1.getString("fontPath") != null) {
					innerCircleFont =
							Font.createFont(Font.TRUETYPE_FONT, new File(o1.getString("fontPath")))
							.deriveFont(JSONHelper.getDefault(o1, "fontStyle", 1).intValue(),
									JSONHelper.getDefault(o1, "fontSize", 50).intValue() * times);
				} else {
					innerCircleFont = new Font(JSONHelper.getDefault(o1, "fontName", "宋体"),
							JSONHelper.getDefault(o1, "fontStyle", 1).intValue(),
							JSONHelper.getDefault(o1, "fontSize", 50).intValue() * times);
				}

				// The default of 2 applies only when an innerCircle section exists; otherwise the
				// field keeps its initial 0.
				outerCirclePadding = JSONHelper.getDefault(o1, "outerCirclePadding", 2).intValue() * times;

				if(minTextSize > innerCircleFont.getSize()) {
					throw new IllegalArgumentException("文本大小不能小于" + minTextSize);
				}
			}

			if(jobj.containsKey("business")) {
				JSONObject o1 = jobj.getJSONObject("business");
				businessLicenseNo = o1.getString("licenseNo");
				// The style default of 600 is passed as the Font style integer, as in the field
				// initializer.
				if(o1.getString("fontPath") != null) {
					businessLicenseNoFont =
							Font.createFont(Font.TRUETYPE_FONT, new File(o1.getString("fontPath")))
							.deriveFont(JSONHelper.getDefault(o1, "fontStyle", 600).intValue(),
									JSONHelper.getDefault(o1, "fontSize", 10).intValue() * times);
				} else {
					businessLicenseNoFont = new Font(JSONHelper.getDefault(o1, "fontName", "黑体"),
							JSONHelper.getDefault(o1, "fontStyle", 600).intValue(),
							JSONHelper.getDefault(o1, "fontSize", 10).intValue() * times);
				}

				// Scaled by times like the other distances; it lifts the number arc's bottom point
				// above the outer border.
				blnOffsetOfCircleBorder = JSONHelper.getDefault(o1, "blnOffsetOfCircleBorder", 12).intValue() * times;
				businessLicAngle = JSONHelper.getDefault(o1, "businessLicAngle",80.0).doubleValue();
				// Scale factors are read without the times multiplier.
				scaleX = JSONHelper.getDefault(o1, "scaleX",1.5).doubleValue();
				scaleY = JSONHelper.getDefault(o1, "scaleY",2.0).doubleValue();
			}
			
			if(jobj.containsKey("attachOne")) {
				JSONObject o1 = jobj.getJSONObject("attachOne");
				attachOne = o1.getString("text");
				if(o1.getString("fontPath") != null) {
					attachOneFont =
							Font.createFont(Font.TRUETYPE_FONT, new File(o1.getString("fontPath")))
							.deriveFont(JSONHelper.getDefault(o1, "fontStyle", 1).intValue(),
									JSONHelper.getDefault(o1, "fontSize", 20).intValue() * times);
				} else {
					attachOneFont = new Font(JSONHelper.getDefault(o1, "fontName", "宋体"),
							JSONHelper.getDefault(o1, "fontStyle", 1).intValue(),
							JSONHelper.getDefault(o1, "fontSize", 20).intValue() * times);
				}
				attachOnePadding  = JSONHelper.getDefault(o1, "padding", 0).intValue() * times;
				// Defaults to the stretchX and stretchY already read in this same call, so
				// top-level stretches carry through unless the section overrides them.
				attachOneStretchX = JSONHelper.getDefault(o1, "stretchX", stretchX).doubleValue();
				attachOneStretchY = JSONHelper.getDefault(o1, "stretchY", stretchY).doubleValue();
			}
			
			if(jobj.containsKey("attachTwo")) {
				JSONObject o1 = jobj.getJSONObject("attachTwo");
				attachTwo = o1.getString("text");
				if(o1.getString("fontPath") != null) {
					attachTwoFont =
							Font.createFont(Font.TRUETYPE_FONT, new File(o1.getString("fontPath")))
							.deriveFont(JSONHelper.getDefault(o1, "fontStyle", 1).intValue(),
									JSONHelper.getDefault(o1, "fontSize", 20).intValue() * times);
				} else {
					attachTwoFont = new Font(JSONHelper.getDefault(o1, "fontName", "宋体"),
							JSONHelper.getDefault(o1, "fontStyle", 1).intValue(),
							JSONHelper.getDefault(o1, "fontSize", 20).intValue() * times);
				}
				attachTwoPadding = JSONHelper.getDefault(o1, "padding", 0).intValue() * times;
				// Read only from the attachTwo section, but applied after every attachment line
				// that is drawn.
				attachPaddingBottom = JSONHelper.getDefault(o1, "paddingBottom", 10).intValue() * times;
				attachTwoStretchX = JSONHelper.getDefault(o1, "stretchX", stretchX).doubleValue();
				attachTwoStretchY = JSONHelper.getDefault(o1, "stretchY", stretchY).doubleValue();
			}
			
			if(jobj.containsKey("attachThree")) {
				JSONObject o1 = jobj.getJSONObject("attachThree");
				attachThree = o1.getString("text");
				if(o1.getString("fontPath") != null) {
					attachThreeFont =
							Font.createFont(Font.TRUETYPE_FONT, new File(o1.getString("fontPath")))
							.deriveFont(JSONHelper.getDefault(o1, "fontStyle", 1).intValue(),
									JSONHelper.getDefault(o1, "fontSize", 20).intValue() * times);
				} else {
					attachThreeFont = new Font(JSONHelper.getDefault(o1, "fontName", "宋体"),
							JSONHelper.getDefault(o1, "fontStyle", 1).intValue(),
							JSONHelper.getDefault(o1, "fontSize", 20).intValue() * times);
				}

				// Same gap rule as the other attachment lines: it is added to textY before this
				// line's baseline is worked out.
				attachThreePadding = JSONHelper.getDefault(o1, "padding", 0).intValue() * times;
				attachThreeStretchX = JSONHelper.getDefault(o1, "stretchX", stretchX).doubleValue();
				attachThreeStretchY = JSONHelper.getDefault(o1, "stretchY", stretchY).doubleValue();
			}
		} catch (Exception e) {
			throw new RuntimeException("参数异常:" + e);
		}
	}
	
	/** 初始化画布 */
	private void initCanvas() {
		// 得到临时画布
		canvasImage = new BufferedImage(imageSideLength, imageSideHeight, BufferedImage.TYPE_INT_ARGB);
		
		// This first graphics context is replaced below when transparency is requested.
		graphics = canvasImage.createGraphics();

		//是否透明，电子签章设置透明
		if(this.transparent) {
			// The canvas is swapped for a translucent compatible image and the first context is
			// disposed; the new image starts fully transparent and gets no fill.
			canvasImage = graphics.getDeviceConfiguration().createCompatibleImage(imageSideLength, imageSideHeight, Transparency.TRANSLUCENT);
			graphics.dispose();
			graphics = canvasImage.createGraphics();
		} else {
			// An opaque canvas is filled white so that only the seal colour shows on a plain
			// background.
			graphics.setColor(Color.white);
			graphics.fillRect(0, 0, imageSideLength, imageSideHeight); // 填充
		}

		graphics.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON); // 设置抗锯齿
		graphics.setColor(color);
		// The stroke is centred on the path, so half of the border width falls outside the
		// ellipse; the offset below makes room for it.
		graphics.setStroke(new BasicStroke(circleBorder)); // 设置画笔粗度
		int cicBorderPadding = 0;
		// Half the border, rounded up, plus imagePadding: border 4 gives 2, and border 5 gives 5/2
		// + 1 = 3.
		if(circleBorder % 2 == 0){
			cicBorderPadding = circleBorder / 2 + imagePadding;
		} else{
			cicBorderPadding = (circleBorder / 2) + 1 + imagePadding;
		}
		// Adds the outer ring offset to the inner ring inset; create restores the saved value
		// after the inner ring is drawn.
		outerCirclePadding += cicBorderPadding;
		// Width 400, border 4 and padding 0 give 400 − 5 = 395, placed at x 2, so the stroke's
		// outer half ends at about 399.
		int ovalImageSideLength = imageSideLength - (circleBorder + 1) - (2 * imagePadding);
		int ovalImageSideHeight = imageSideHeight - (circleBorder + 1) - (2 * imagePadding);
		Ellipse2D.Double oval = new Ellipse2D.Double(cicBorderPadding, cicBorderPadding, ovalImageSideLength, ovalImageSideHeight);
		graphics.draw(oval); // 画外圆弧
	}

	/**
	 * 创建电子公章
	 * @return BufferedImage
	 */
	@AuthorizationMethod(authEx = true)
	public BufferedImage create() throws IOException {
		// Saved because initCanvas and drawCircleText both add to the field; restoring it keeps
		// repeated create calls from accumulating offsets.
		int baseOuterCirclePadding = outerCirclePadding;
		initCanvas();

		Font newFont = null;
		// Order matters: drawCircleText adds the outer text height to outerCirclePadding before
		// drawInnerCircle places the inner ring from it.
		drawCircleText();
		drawInnerCircle();
		// Restored before the later steps; drawBusinessLicense and the centre steps do not read
		// it.
		outerCirclePadding = baseOuterCirclePadding;
		//更新营业执照到图片
		drawBusinessLicense();

		// The cursor starts at the integer canvas centre; the centre glyph and the attachment
		// lines move it from here.
		textX = getCenterX(); // 中文垂直居中，英文以基线作为垂直标准
		textY = getCenterY();

		// 写中心字
		if (centerImage != null && !"".equals(centerImage)) {
			newFont = centerImageFont;
			graphics.setFont(newFont);
			FontMetrics fontmetrics = graphics.getFontMetrics();
			int strWidth = fontmetrics.stringWidth(centerImage);
			int as = fontmetrics.getAscent();
			int leading = fontmetrics.getLeading();
			// Descent plus centerImagePaddingBottom becomes the gap that the first drawAttachText
			// call leaves below the glyph.
			lineOffset = fontmetrics.getDescent();
			lineOffset = lineOffset + centerImagePaddingBottom;
			// Centring the glyph: with centre 200, ascent 90 and leading 0, textX becomes 200 −
			// width/2 and the baseline becomes 245.
			textX = textX - strWidth / 2;
			textY = textY + as / 2 - leading;
			graphics.drawString(centerImage, textX, textY);
		}

		// 绘制中心图片
		if (picturePath != null && !"".equals(picturePath)) {
			// Read from disk on each call; an unreadable file raises the IOException declared by
			// create. It is drawn after the glyph, so it paints over it.
			BufferedImage bufferedImage = ImageIO.read(new File(picturePath));
			graphics.drawImage(bufferedImage, getCenterX() - centerPictureWidth / 2, getCenterY() - centerPictureHeight / 2, centerPictureWidth, centerPictureHeight, null);
		}

		// Each attachment line moves textY down past the previous one, so the three lines always
		// stack in this order.
		if (attachOne != null && !"".equals(attachOne)) {
			textY = textY + attachOnePadding; // 两行字之间增加attachPadding像素的空隙
			// Only attachOne receives fontPadding; the other two lines pass 0.
			drawAttachText(graphics, attachOne, attachOneFont, fontPadding, attachOneStretchX, attachOneStretchY);
		}

		if (attachTwo != null && !"".equals(attachTwo)) {
			textY = textY + attachTwoPadding; // 两行字之间增加attachPadding像素的空隙
			drawAttachText(graphics, attachTwo, attachTwoFont, 0, attachTwoStretchX, attachTwoStretchY);
		}
		
		if (attachThree != null && !"".equals(attachThree)) {
			textY = textY + attachThreePadding; // 两行字之间增加attachPadding像素的空隙
			drawAttachText(graphics, attachThree, attachThreeFont, 0, attachThreeStretchX, attachThreeStretchY);
		}

		// Disposed before scaling; the scaled branch draws through a new context of its own.
		graphics.dispose();
		if (this.scale == 1) { // 不进行缩放
			return canvasImage;
		} else {
			Double scaledWidthImg, scaledHeightImg;
			// Target size in pixels: a 400-pixel side with scale 0.5 gives 200, and intValue
			// truncates any fraction.
			scaledWidthImg = imageSideLength * scale;
			scaledHeightImg = imageSideHeight * scale;
			// The smoothly resampled Image is painted into a new ARGB BufferedImage so the return
			// type stays BufferedImage.
			Image redImage = canvasImage.getScaledInstance(scaledWidthImg.intValue(), scaledHeightImg.intValue(), Image.SCALE_SMOOTH);
			BufferedImage transToBufferedImage = new BufferedImage(redImage.getWidth(null), redImage.getHeight(null), BufferedImage.TYPE_INT_ARGB);
			Graphics g = transToBufferedImage.createGraphics();
			g.drawImage(redImage, 0, 0, null);

			g.dispose();
			return transToBufferedImage;
		}
	}
	
	/**
	 * @Description 绘制外圆文字
	 * @param rotateAngle 圆周文字角度
	 * @param padding     文字与圆的距离
	 * @param text        要绘制的文字
	 */
	private void drawOuterText(Double rotateAngle, double padding, String text) {
		// Radii are the half-sides less the font size: a 400 canvas with a 50-point font gives 150
		// on each axis.
		Font testFont = circleFont;// 圆周字体
		Point center = new Point(imageSideLength / 2, imageSideHeight / 2);
		int horizontalRadius = imageSideLength / 2 - testFont.getSize();
		int verticalRadius = imageSideHeight / 2 - testFont.getSize();
		// Always clockwise, so the characters run left to right across the top arc.
		drawTextAlongArc(graphics, testFont, center, horizontalRadius, verticalRadius, rotateAngle, padding, true, text);
	}
	
	/**
	 * @Description 绘制外圆文字
	 */
	private void drawCircleText() {
		Font newFont = null;// 圆周字体
		int stringSide = 0;
		// Null or empty text leaves outerCirclePadding unchanged and draws nothing.
		if (text != null && !"".equals(text)) {
			newFont = circleFont;
			FontRenderContext frc = graphics.getFontRenderContext();
			Rectangle2D rect = newFont.getStringBounds(text, frc);
			// getY of the string bounds is negative, the ascent above the baseline; negating it
			// and scaling by stretchY gives the band height. For example, −44 with stretchY 1
			// gives 44.
			stringSide = -new Double(rect.getY()*stretchY).intValue();
			
			// Widening the inset by the text band puts the inner ring inside the outer lettering.
			outerCirclePadding += stringSide;
			
			// The text sits circlePadding + circleBorder in from the arc, measured along the
			// inward normal.
			drawOuterText(textAngle, circlePadding + circleBorder, text);
		}
	}
	
	/**
	 * @Description 绘制内圆及内圆文字
	 */
	private void drawInnerCircle() {
		// Null or empty inner text skips both the inner ring and its lettering.
		if (innerCircleText != null && !"".equals(innerCircleText)) {
			int cicBorderPadding = 0;
			if(innerCircleBorder % 2 == 0){
				// The same half-border round-up as initCanvas, applied on top of the accumulated
				// inset.
				cicBorderPadding = outerCirclePadding + innerCircleBorder / 2;
			} else{
				cicBorderPadding = outerCirclePadding + (innerCircleBorder / 2) + 1;
			}
			// The ellipse shrinks by twice the inset plus the border and one pixel, so it stays
			// concentric with the outer ring.
			int ovalImageSideLength = imageSideLength - (innerCircleBorder + 1) - (2 * outerCirclePadding);
			int ovalImageSideHeight = imageSideHeight - (innerCircleBorder + 1) - (2 * outerCirclePadding);
			Ellipse2D.Double oval = new Ellipse2D.Double(cicBorderPadding, cicBorderPadding, ovalImageSideLength, ovalImageSideHeight);
			// The inner stroke width replaces the outer one on the shared context for the rest of
			// create.
			graphics.setStroke(new BasicStroke(innerCircleBorder)); // 设置画笔粗度
			graphics.draw(oval); // 画内圆弧

			Font testFont = innerCircleFont;// 圆周字体
			Point center = new Point(imageSideLength / 2, imageSideHeight / 2);
			// With a 400 canvas, a 50-point font, an inset of 48, padding 5 and border 3, the
			// radius is 200 − 50 − 48 − 5 − 3 = 94.
			int horizontalRadius = imageSideLength / 2 - testFont.getSize() - outerCirclePadding - innerCirclePadding - innerCircleBorder;
			int verticalRadius = imageSideHeight / 2 - testFont.getSize() - outerCirclePadding - innerCirclePadding - innerCircleBorder;
			drawTextAlongArc(graphics, innerCircleFont, center, horizontalRadius, verticalRadius, innerCircleTextAngle, innerCirclePadding, true, innerCircleText);
		}
	}
	
	/** 
	 * @Description 书写营业执照号码 
	 */ 
	 
	private void drawBusinessLicense() {
		Font businessFont = null;
		// Blank or whitespace-only numbers are skipped; the trimmed text sets the character count.
		if (businessLicenseNo != null && businessLicenseNo.trim().length() != 0) {
			int count = 0; // 获取字行数
			String text = businessLicenseNo.trim();
			count = text.length();
			// Total span in radians: 80° becomes about 1.396.
			double degree = (businessLicAngle / 180d) * Math.PI; // 营业执照号字行的弧度
			// Angle between neighbouring character centres: 9 characters over 80° are 10° apart.
			// With a single character this divides by zero, but only the middle character is drawn
			// in that case.
			double singleDegree = degree / (count - 1); // 每个字行的弧度
			businessFont = businessLicenseNoFont;
			graphics.setFont(businessFont);
			graphics.getFontMetrics();
 
			double strWidth = 0; // 字符串宽
			// Characters sit on a circle centred at (x, y/2) with radius y/2, so its lowest point
			// is (x, y).
			double x = imageSideLength / 2; // 弧形中点
			// Height 400, border 4 and offset 12 give y = 384, so the circle has centre (200, 192)
			// and radius 192.
			double y = imageSideHeight - (circleBorder + blnOffsetOfCircleBorder); // 执照号距离圆周的弧形y值，也作为弧形直径
			int mid = count / 2;
			String tempString = null;
			double rotationDegree = 0;
			// An even count has no character at the bottom point; the first character on each side
			// sits half a step away from it.
			if (count % 2 == 0) { // 偶数,绘制左边,设定度数(从中心向外靠近圆周)
				double charDegree = 0; // 字符角度
				for (int i = 1; i <= count / 2; ++i) { // 1 -> count / 2,左
					tempString = text.substring(mid - i, (mid - i) + 1);// 获取当前字符
					if (i == 1) {
						// For 4 characters over 80°, the step is 80/3 ≈ 26.7°, so the left
						// characters sit at about 13.3° and 40°.
						charDegree = singleDegree / 2;
					} else {
						charDegree += singleDegree;
					}
					rotationDegree = charDegree;
					// A positive rotation tilts left-side characters toward the arc; the scale is
					// applied in the glyph's rotated axes.
					AffineTransform transRotate = AffineTransform.getRotateInstance(rotationDegree);
					transRotate.scale(scaleX, scaleY);
					Font tempFont = businessFont.deriveFont(transRotate);
					graphics.setFont(tempFont);
					strWidth = graphics.getFontMetrics().stringWidth(tempString);
					// Finds the point on the circle at charDegree from the bottom, then moves back
					// half the glyph width along the rotated baseline so the glyph centres on that
					// point.
					double charX = x - Math.sin(charDegree) * (y / 2) - (strWidth / 2) * Math.cos(charDegree);
					double charY = y / 2 + (Math.cos(charDegree) * (y / 2)) - (strWidth / 2) * Math.sin(charDegree);
					graphics.drawString(tempString, (float) charX, (float) charY);
				}
				// 绘制右边，设定度数
				for (int i = 0; i < count / 2; ++i) { // 0 -> count / 2,右
					tempString = text.substring((mid + i), (mid + i) + 1);// 获取当前字符
					if (i == 0) {
						charDegree = singleDegree / 2;
					} else {
						charDegree += singleDegree;
					}
					// A negative rotation mirrors the left side's tilt.
					rotationDegree = -charDegree;
					AffineTransform transRotate = AffineTransform.getRotateInstance(rotationDegree);
					transRotate.scale(scaleX, scaleY);
					Font tempFont = businessFont.deriveFont(transRotate);
					graphics.setFont(tempFont);
					strWidth = graphics.getFontMetrics().stringWidth(tempString);
					double charX = x + Math.sin(charDegree) * (y / 2) - (strWidth / 2) * Math.cos(charDegree);
					double charY = (y / 2) + (Math.cos(charDegree) * (y / 2)) + (strWidth * Math.sin(charDegree)) / 2;
					graphics.drawString(tempString, (float) charX, (float) charY);
				}
			} else { // 奇数
				double charDegree = 0; // 字符角度
				// The middle character gets only the scale, with no rotation.
				AffineTransform at = AffineTransform.getScaleInstance(scaleX, scaleY);
				Font tempFont = businessFont.deriveFont(at);
				graphics.setFont(tempFont);
				tempString = text.substring(mid, mid + 1);// 获取当前字符
				strWidth = graphics.getFontMetrics().stringWidth(tempString);// 中心字符
				graphics.drawString(tempString, (float) (x - (strWidth / 2)), (float) y); // 绘制中间字,半径
				// 绘制左边
				for (int i = 1; i <= count / 2; ++i) { // 1 -> count / 2,左
					tempString = text.substring((mid - i), (mid - i) + 1);// 获取当前字符
					// The first side character lands a whole step from the bottom, unlike the half
					// step used for even counts.
					charDegree += singleDegree;
					rotationDegree = charDegree;
					AffineTransform transRotate = AffineTransform.getRotateInstance(rotationDegree);
					transRotate.scale(scaleX, scaleY);
					tempFont = businessFont.deriveFont(transRotate);
					graphics.setFont(tempFont);
					strWidth = graphics.getFontMetrics().stringWidth(tempString);
					double charX = x - Math.sin(charDegree) * (y / 2) - (strWidth * Math.cos(charDegree)) / 2;
					double charY = y / 2 + (Math.cos(charDegree) * (y / 2)) - (strWidth * Math.sin(charDegree)) / 2;
					graphics.drawString(tempString, (float) charX, (float) charY);
				}
				// 绘制右边
				double charDegree2 = 0.0;
				for (int i = 1; i <= count / 2; ++i) { // 1 -> count / 2,右
					tempString = text.substring((mid + i), (mid + i) + 1);// 获取当前字符
					charDegree2 += singleDegree;
					rotationDegree = -charDegree2;
					AffineTransform transRotate = AffineTransform.getRotateInstance(rotationDegree);
					transRotate.scale(scaleX, scaleY);
					tempFont = businessFont.deriveFont(transRotate);
					graphics.setFont(tempFont);
					strWidth = graphics.getFontMetrics().stringWidth(tempString);
					double charX = x + Math.sin(charDegree2) * (y / 2) - (strWidth * Math.cos(charDegree2)) / 2;
					double charY = (y / 2) + (Math.cos(charDegree2) * (y / 2)) + (strWidth * Math.sin(charDegree2)) / 2;
					graphics.drawString(tempString, (float) charX, (float) charY);
				}
			}
		}
	}
	
	// 当前字行名称x坐标
	private float textX = 0.0f;
	// 当前字行名称y坐标
	private float textY = 0.0f;
	// 上下两个字行间隔
	int lineOffset = 0;
	// 单个字符间空格
	int fontPadding = 0;

	/**
	 * 写上方正向字
	 * 
	 * @param graphics
	 *            画笔
	 * @param text
	 *            要书写的内容
	 * @param newFont
	 *            书写的字体对象
	 * @param padding
	 *            相邻字符间空格
	 * @param attachStretchX 
	 *            横向拉伸值
	 * @param attachStretchY 
	 *            纵向拉伸值
	 */
	private void drawAttachText(Graphics2D graphics, String text, Font newFont, int padding, double attachStretchX, double attachStretchY) {
		// The character count is used only to widen the centring width by padding per character.
		int cnt= text.length();
		// Stretching the font before measuring makes the width and ascent match what is drawn.
		Font overRidingFont = newFont.deriveFont(AffineTransform.getScaleInstance(attachStretchX, attachStretchY));
		graphics.setFont(overRidingFont);
		FontMetrics fontmetrics = graphics.getFontMetrics();
		int strWidth = fontmetrics.stringWidth(text);
		int as = fontmetrics.getAscent();
		// Centring: with centre 200, a width of 120, 6 characters and padding 0, the line starts
		// at 140. Padding moves only this start, because drawString draws the text as one run.
		textX = getCenterX() - (float) (strWidth + cnt * padding) / 2;
		// The baseline follows the previous line: textY 245, lineOffset 30 and ascent 18 give 293.
		textY = textY + lineOffset + as; // 设置内容区域
		graphics.drawString(text, textX, textY);
		// This line's descent plus attachPaddingBottom becomes the gap the next attachment line
		// starts below.
		lineOffset = fontmetrics.getDescent();
		lineOffset =  lineOffset + attachPaddingBottom;
	}
	
	/***
	 * 当要绘制于弧线路径的文字时使用此方法
	 * @param g2D
	 *            Graphics2D 对象
	 * @param font
	 *            字体对象
	 * @param centerPt
	 *            弧所在的圆的中心点
	 * @param a
	 *            弧所在的圆的水平半径
	 * @param b
	 *            弧所在的圆的竖直半径
	 * @param arcDegree
	 *            弧的角度
	 * @param textPadding
	 *            文字与弧的相隔距离
	 * @param clockwise
	 *            弧的方向（顺逆时针）
	 * @param text
	 *            要绘制的文字
	 */
	private void drawTextAlongArc(Graphics2D g2D, Font font, Point centerPt, int a, int b, double arcDegree, double textPadding, boolean clockwise, String text) {
		// In screen coordinates −90° is the top, so a clockwise 240° arc runs from −210° to 30°.
		double startDegree;
		if (clockwise) {
			startDegree = -90 - (arcDegree / 2);
		} else {
			startDegree = 90 - (arcDegree / 2);
		}				 
		int cnt = text.length();
		// Samples the arc every half degree: 240° gives ceil(480) + 1 = 481 samples.
		double delta = .5;// 精度，数值越小，计算时间越长
		int iter = (int) Math.ceil(arcDegree / delta) + 1;
		double[] angleArry = new double[iter];
		double[] disArry = new double[iter];
		int offset = 0;
		double distance = 0;
		// The first sample is the start angle, at distance zero.
		angleArry[offset] = startDegree;
		disArry[offset++] = distance;
		double angle = Math.PI * startDegree / 180;
		double x0 = (a * Math.cos(angle)) + centerPt.getX();
		double y0 = (b * Math.sin(angle)) + centerPt.getY();
		double x1, y1;
		double degree = startDegree + delta;
		// Adds up the chord lengths between samples on x = a·cos, y = b·sin, giving the
		// approximate arc length reached at each sampled angle.
		while (offset < iter) {
			angle = Math.PI * degree / 180;
			x1 = (a * Math.cos(angle)) + centerPt.getX();
			y1 = (b * Math.sin(angle)) + centerPt.getY();
			distance += Math.sqrt(((x0 - x1) * (x0 - x1)) + ((y0 - y1) * (y0 - y1)));
			angleArry[offset] = degree;
			disArry[offset++] = distance;
			x0 = x1;
			y0 = y1;
			degree = degree + delta;
		}
		// Stretched font used for measuring glyphs; each character is then drawn with its own
		// rotated copy.
		Font overRidingFont = font.deriveFont(AffineTransform.getScaleInstance(stretchX, stretchY));
		g2D.setFont(overRidingFont);
		// The arc is split into equal lengths, one per character, and each character centres on
		// its segment at i·step + step/2.
		double step = distance / cnt;
		for (int i = 0; i < cnt; i++) {// 所有文字个数
			double iterStep = ((i * step) + (step / 2));
			double charDegree = 0;
			int from = 0, to = 0;
			// 查找到对应点所在坐标值
			for (int j = 0; j < disArry.length - 1; j++) {
				from = j;
				to = from + 1;
				if ((disArry[from] <= iterStep) && (iterStep <= disArry[to])) {
					double mid = (disArry[from] + disArry[to]) / 2;
					if (iterStep >= mid) {
						charDegree = angleArry[to];
					} else {
						charDegree = angleArry[from];
					}
					break;
				}
			}
			angle = Math.PI * charDegree / 180;
			Point2D p0 = new Point2D.Double();
			// The point on the ellipse at the chosen angle.
			p0.setLocation((float) a * (float) Math.cos(angle) + centerPt.getX(), (float) b * (float) Math.sin(angle) + centerPt.getY());
			// 确定切点
			double slope = Math.atan2(b * Math.cos(angle), -a * Math.sin(angle));
			// 法线方向
			double normal = slope + (Math.PI / 2);
			int index = i;
			// The counter-clockwise branch walks the text backwards; both callers in this class
			// pass true.
			if (!clockwise) {
				index = text.length() - 1 - i;
			}
			String drawString = text.substring(index, index + 1);
			// 按照指定的旋转轴绘制文字
			g2D.setFont(overRidingFont);
			FontMetrics fm = g2D.getFontMetrics();
			int as = fm.getAscent();
			// Holds the leading, not the descent, so h is the ascent minus the leading.
			int des = fm.getLeading();
			int strWidth = fm.stringWidth(drawString);
			int h = as - des;
			if (clockwise) {// 下面
				// Moves inward by textPadding along the normal, then back by half the glyph width
				// along the tangent, so the glyph centres on its slot.
				double dltaX1 = p0.getX() + textPadding * Math.cos(normal);
				double dltaY1 = p0.getY() + textPadding * Math.sin(normal);
				dltaX1 = dltaX1 + (-strWidth / (float) 2) * Math.cos(slope);
				dltaY1 = dltaY1 + (-strWidth / (float) 2) * Math.sin(slope);
				// 转角
				AffineTransform origRotate = AffineTransform.getRotateInstance(normal - (Math.PI / 2));
				origRotate.scale(stretchX, stretchY);
				Font font0 = font.deriveFont(origRotate);
				g2D.setFont(font0);
				g2D.drawString(drawString, (float) dltaX1, (float) dltaY1);
			} else {// 上面
				// Shifts by textPadding + h, moves forward half a width, rotates by normal + 90°,
				// and lowers the baseline by a further 3h/2.
				double dltaX1 = p0.getX() + (textPadding + h) * Math.cos(normal);
				double dltaY1 = p0.getY() + (textPadding + h) * Math.sin(normal);
				dltaX1 = dltaX1 + (strWidth / (float) 2) * Math.cos(slope);
				dltaY1 = dltaY1 + (strWidth / (float) 2) * Math.sin(slope);
				AffineTransform origRotate = AffineTransform.getRotateInstance(normal + (Math.PI / 2));
				origRotate.scale(stretchX, stretchY);
				Font font0 = font.deriveFont(origRotate);
				g2D.setFont(font0);
				g2D.drawString(drawString, (float) dltaX1, (float) (dltaY1 + (3 * h / 2)));
			}
		}
	}
	
	/**
	 * Integer division: a width of 401 gives 200.
	 */
	private int getCenterX() {
		return imageSideLength / 2;
	}

	private int getCenterY() {
		return imageSideHeight / 2;
	}

	public int getImageSideLength() {
		return imageSideLength;
	}

	public void setImageSideLength(int imageSideLength) {
		// The setters store values as given, without the times multiplier that load applies.
		this.imageSideLength = imageSideLength;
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
	 * The font is replaced without the minTextSize check that load makes.
	 */
	public void setText(String text, Font circleFont) {
		this.text = text;
		this.circleFont = circleFont;
	}

	public String getCenterImage() {
		return centerImage;
	}

	public void setCenterImage(String centerImage) {
		this.centerImage = centerImage;
	}
	
	public void setCenterImage(String centerImage,Font font) {
		this.centerImage = centerImage;
		this.centerImageFont = font;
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
		this.attachOneFont = font;
	}
	
	public void setAttachOne(String attachOne, Font font, int padding) {
		this.attachOne = attachOne;
		this.attachOneFont = font;
		this.attachOnePadding = padding;
	}

	public String getAttachTwo() {
		return attachTwo;
	}

	public void setAttachTwo(String attachTwo) {
		this.attachTwo = attachTwo;
	}

	public void setAttachTwo(String attachTwo, Font font) {
		this.attachTwo = attachTwo;
		this.attachTwoFont = font;
	}

	public void setAttachTwo(String attachTwo, Font font, int padding) {
		this.attachTwo = attachTwo;
		this.attachTwoFont = font;
		this.attachTwoPadding = padding;
	}
	
	public String getAttachThree() {
		return attachThree;
	}

	public void setAttachThree(String attachThree) {
		this.attachThree = attachThree;
	}

	public void setAttachThree(String attachThree, Font font) {
		this.attachThree = attachThree;
		this.attachThreeFont = font;
	}
	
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

	/**
	 * Only attachOne's centring uses this value.
	 */
	public void setFontPadding(int fontPadding) {
		this.fontPadding = fontPadding;
	}

	public double getStretchX() {
		return stretchX;
	}

	/**
	 * Fields already copied from stretchX, such as the attachment stretches, keep their old value.
	 */
	public void setStretchX(double stretchX) {
		this.stretchX = stretchX;
	}

	public double getStretchY() {
		return stretchY;
	}

	public void setStretchY(double stretchY) {
		this.stretchY = stretchY;
	}

	public void setAttachThree(String attachThree, Font font, int padding) {
		this.attachThree = attachThree;
		this.attachThreeFont = font;
		this.attachThreePadding = padding;
	}

	public String getBusinessLicenseNo() {
		return businessLicenseNo;
	}

	public void setBusinessLicenseNo(String businessLicenseNo) {
		// Trimmed at draw time; a blank value draws no number arc.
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
		// Degrees of arc that the number characters spread over, converted to radians when drawn.
		this.businessLicAngle = businessLicAngle;
	}

	public int getBlnOffsetOfCircleBorder() {
		return blnOffsetOfCircleBorder;
	}

	public void setBlnOffsetOfCircleBorder(int blnOffsetOfCircleBorder) {
		this.blnOffsetOfCircleBorder = blnOffsetOfCircleBorder;
	}

	public void setCenterPicture(String picturePath, int pictureWidth,
			int pictureHeight) {
		// The picture is read from this path on every create call and stretched to the given size.
		this.picturePath = picturePath;
		this.centerPictureWidth = pictureWidth;
		this.centerPictureHeight = pictureHeight;
		
	}

	public int getImageSideHeight() {
		return imageSideHeight;
	}

	public void setImageSideHeight(int imageSideHeight) {
		this.imageSideHeight = imageSideHeight;
	}
	
}
