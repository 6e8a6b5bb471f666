/*
 * Loads, edits and encodes images, and pulls images out of PDF image streams. The image-editing
 * helpers scale, rotate, recolour, add transparency, overlay bars and draw text inside or around
 * an image; most of them change the given image in place and return it. addText works in two
 * passes: text placed inside the image is drawn straight onto the source, while outside placements
 * only enlarge padding and are then drawn onto a new, larger canvas. getImage is the PDF path:
 * indexed streams go through convertIndexedImage, other streams and failed conversions go through
 * getImageDataFromPdfImageObject, a soft mask is merged by combineImage, and the result is written
 * as PNG or passed through imageToGray. The class has no fields, so no state is shared between
 * calls.
 */
package com.almetix.img;

import com.BriviLin.text.pdf.PRStream;
import com.BriviLin.text.pdf.PdfArray;
import com.BriviLin.text.pdf.PdfDictionary;
import com.BriviLin.text.pdf.PdfName;
import com.BriviLin.text.pdf.PdfObject;
import com.BriviLin.text.pdf.PdfReader;
import com.BriviLin.text.pdf.PdfString;
import com.BriviLin.text.pdf.parser.PdfImageObject;

import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Point;
import java.awt.color.ColorSpace;
import java.awt.geom.AffineTransform;
import java.awt.image.AffineTransformOp;
import java.awt.image.BufferedImage;
import java.awt.image.BufferedImageOp;
import java.awt.image.ColorConvertOp;
import java.awt.image.ColorModel;
import java.awt.image.DataBuffer;
import java.awt.image.DataBufferByte;
import java.awt.image.DataBufferInt;
import java.awt.image.DirectColorModel;
import java.awt.image.IndexColorModel;
import java.awt.image.PixelGrabber;
import java.awt.image.PixelInterleavedSampleModel;
import java.awt.image.Raster;
import java.awt.image.WritableRaster;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;
import javax.swing.ImageIcon;

@SuppressWarnings("all")
public class ImageUtils{

	/**
	 * Looks at the single pixel at (1,1), so the image must be at least 2x2. The result is true
	 * only when that pixel is opaque white (ARGB -1, which already makes each channel check 255)
	 * and the image is TYPE_BYTE_INDEXED.
	 */
	private static boolean isWhiteImage(BufferedImage image){
		int value = image.getRGB(1, 1);
		if (value == -1 && (value & 0x00FF0000) >> 16 == 255 && (value & 0x0000FF00) >> 8 == 255 && (value & 0x000000FF) == 255) {
			if( BufferedImage.TYPE_BYTE_INDEXED==image.getType() ){
				return true; 
			}
		}
		return false;
	}
	/**
	 * 根据整理印章图片数据
	 * 
	 * @param imgData
	 * @return
	 * @throws IOException
	 */
	public static BufferedImage arrange(byte[] imgData) throws IOException{
		// ImageIO.read returns null for bytes that no registered reader recognises, and the next
		// call uses the result, so imgData must be a decodable image format.
		BufferedImage sourceImage = ImageIO.read(new ByteArrayInputStream(imgData));
		// Indexed images with white at the sample pixel are redrawn into a direct-colour image;
		// all other images are returned as decoded.
		if( isWhiteImage(sourceImage) ){
			sourceImage=copyImage(sourceImage);
		}
		return sourceImage;
	}
	/*
	 * 将图片复制到新的位图中。
	 */
	private static BufferedImage copyImage(BufferedImage image) throws IOException {
		// 创建屏幕外绘图缓存
		BufferedImage sourceImage = new BufferedImage(image.getWidth(), image.getHeight(), BufferedImage.TYPE_USHORT_555_RGB);
		// 创建graphics2D
		Graphics2D g2D = (Graphics2D) sourceImage.getGraphics();
		// The new 15-bit RGB buffer starts zeroed, which is opaque black, and has no alpha.
		// Transparent source pixels therefore come out black, and each channel is cut down to 5
		// bits.
		g2D.drawImage(image, 0, 0, null);
		g2D.dispose();
		return sourceImage;
	}

	/**
	 * 作废印章
	 * 
	 * @param sourceImage
	 * @param scale
	 * @return
	 */
	public static BufferedImage invalidImg(BufferedImage sourceImage, double scale) {
		// Paints two grey bars across the full width, each a third of a band 30*scale high that is
		// centred vertically, with a third-high gap between them. Example: scale 1 and height 200
		// give h=30, top=100-15=85, bars at y=85 and y=105, each 10 px high. The source is changed
		// in place.
		int width = sourceImage.getWidth();
		int height = sourceImage.getHeight();
		Graphics2D g2d = sourceImage.createGraphics();
		g2d.setColor(new Color(128, 128, 128));
		float h = (float) (30 * scale);
		double shang = h / 3.0 * 2.0;
		double xia = h / 3.0;
		int top = (int) (height / 2 - h / 2.0);
		// 画矩形
		g2d.fillRect(0, top, width, (int) xia);
		// 画矩形
		g2d.fillRect(0, (int) (top + shang), width, (int) xia);
		g2d.dispose();
		return sourceImage;
	}
	/**
	 * 作废印章
	 * 
	 * @param sourceImage
	 * @param scalex
	 * @param scaley
	 * @return
	 */
	public static BufferedImage invalidImg(BufferedImage sourceImage, double scalex,double scaley) {
		int width = sourceImage.getWidth();
		int height = sourceImage.getHeight();
		Graphics2D g2d = sourceImage.createGraphics();
		g2d.setColor(new Color(128, 128, 128));
		// The first bar's thickness comes from scalex, while the band's position, the second bar's
		// offset and its thickness come from scaley. Example: scalex 2, scaley 1 and height 200
		// give top=85, a 20 px bar at y=85 and a 10 px bar at y=105.
		float h = (float) (30 * scalex);
		float w = (float) (30 * scaley);
		double shang = w / 3.0 * 2.0;
		double xia = w / 3.0;
		int top = (int) (height / 2 - w / 2.0);
		// 画矩形
		g2d.fillRect(0, top, width, (int) (h / 3.0));
		// 画矩形
		g2d.fillRect(0, (int) (top + shang), width, (int) xia);
		g2d.dispose();
		return sourceImage;
	}
	/**
	 * 缩放图片
	 * 
	 * @param sourceImage
	 * @param scaleX
	 * @param scaleY
	 * @return
	 */
	public static BufferedImage resize(BufferedImage sourceImage, double scaleX, double scaleY) {
		// Uses nearest-neighbour sampling, so pixels are copied without blending. A zero scale
		// makes the transform non-invertible, and AffineTransformOp rejects that.
		AffineTransform at = AffineTransform.getScaleInstance(scaleX, scaleY);
		BufferedImageOp ac_op = new AffineTransformOp(at, AffineTransformOp.TYPE_NEAREST_NEIGHBOR);
		// A null destination makes the op create a compatible image sized to the scaled bounds,
		// e.g. 200x100 at scaleX 0.5 and scaleY 2 gives 100x200.
		return ac_op.filter(sourceImage, null);
	}
	/**
	 * 缩放图片
	 * 
	 * @param sourceImage
	 * @param scale
	 * @return
	 */
	public static BufferedImage resize(BufferedImage sourceImage, double scale) {
		return resize(sourceImage, scale, scale);
	}

	/**
	 * Maps every pixel, in place, to one of two fixed colours. Pixels whose channels are all
	 * within 29 of 255, and fully transparent black (0), get grayColor; every other pixel gets
	 * redColor. Example: 0xFFF0F0F0 has 255-240=15 on each channel, so it turns grey.
	 */
	public static BufferedImage decrypt(BufferedImage sourceImage){
		// Both values are packed ARGB written as signed ints, and the output contains only these
		// two.
		int redColor = -12434878, grayColor = -2894893;

		// getMinX and getMinY of a BufferedImage are always 0, so these loops visit every pixel.
		for (int i = sourceImage.getMinY(); i < sourceImage.getHeight(); i++) {

			for (int j = sourceImage.getMinX(); j < sourceImage.getWidth(); j++) {

				int color = sourceImage.getRGB(j, i);

				int r = (color & 0x00FF0000) >> 16;
				int g = (color & 0x0000FF00) >> 8;
				int b = (color & 0x000000FF);
				if ((255 - r) < 30 && (255 - g) < 30 && (255 - b) < 30 || color == 0) {
					sourceImage.setRGB(j, i, grayColor);
				} else {
					sourceImage.setRGB(j, i, redColor);
				}
			}
		}
		return sourceImage;
	}

	public static BufferedImage alpha(BufferedImage image) {

		// Redraws the image into a premultiplied ABGR copy, then makes near-white pixels almost
		// fully transparent. The input image is left unchanged.
		ImageIcon imageIcon = new ImageIcon(image);

		BufferedImage bufferedImage = new BufferedImage(imageIcon.getIconWidth(), imageIcon.getIconHeight(), BufferedImage.TYPE_4BYTE_ABGR_PRE);
		Graphics2D g2D = (Graphics2D) bufferedImage.getGraphics();

		g2D.drawImage(imageIcon.getImage(), 0, 0, imageIcon.getImageObserver());

		// Pixels that match get an alpha byte of alpha+1, so 0 here gives alpha 1 rather than 0.
		int alpha = 0; // 定义 Alpha 通道透度，数字越小透度越高

		for (int j1 = bufferedImage.getMinY(); j1 < bufferedImage.getHeight(); j1++) {
			for (int j2 = bufferedImage.getMinX(); j2 < bufferedImage.getWidth(); j2++) {

				int rgb = bufferedImage.getRGB(j2, j1); // 获取 RGB 颜色值

				int R = (rgb & 0xff0000) >> 16;
				int G = (rgb & 0xff00) >> 8;

				int B = (rgb & 0xff);

				// Same near-white test as decrypt: each channel must be above 225. Example:
				// 0xFFF5F5F5 becomes 0x01F5F5F5, while other pixels are written back unchanged.
				if ((255 - R) < 30 && (255 - G) < 30 && (255 - B) < 30) {
					rgb = ((alpha + 1) << 24) | (rgb & 0x00ffffff); // 向 RGB 中插入 Alpha 通道度
				}
				bufferedImage.setRGB(j2, j1, rgb);
			}
		}

		return bufferedImage;

	}

	
	/**
	 *  将一个字符串按需要分成多行
	 * @param line
	 * @param g2D
	 * @param font word spaceing=0
	 * @param widget
	 * @param textWidth
	 * @param canBreak 是否可以折行
	 * @return
	 */
	private static List<String> splitTextLines(String line,Graphics2D g2D,Font font,float widget,float textWidth,boolean canBreak) {
		// widget is the width available and textWidth is the measured width of the whole line. No
		// split happens when breaking is off or the text already fits, and an empty line yields
		// one empty entry. Widths are measured with the font currently set on g2D, so the caller
		// must set it first.
		List<String> list=new ArrayList<String>();
		if( !canBreak || textWidth<widget) {
			list.add(line);
			return list;
		}
		
		//搞个最大字数
		int maxChars=(int)Math.ceil(((double)line.length()/(textWidth/widget)));
		for( int i=0;i<line.length();) {
			int end=i+maxChars;
			if( end>=line.length() ) end=line.length();
			String s=line.substring(i, end);
			FontMetrics fm = g2D.getFontMetrics();
			int width = fm.stringWidth(s);
			// Drops one character at a time until the chunk fits. It keeps at least one character,
			// so i always advances and the loop ends even when a single glyph is wider than
			// widget.
			while (width > widget && s.length() > 1) {
				// 判断实际收缩步长
				s= s.substring(0, s.length() - 1);
				width = fm.stringWidth(s);
			}
			list.add(s);
			i+=s.length();
		}
		return list;
	}
	/**
	 * 添加印章签名
	 * 
	 * @param sourceImage 原始图像
	 * @param kGTextInfos 附加文本信息
	 * @param propationScale 字体缩放比例
	 * @return BufferedImage
	 */
	public static BufferedImage addText(BufferedImage sourceImage,java.util.List<KGTextInfo> kGTextInfos,float propationScale) {
		// 如果印章数据是空记录则返回
		if ( kGTextInfos== null || kGTextInfos.size() == 0) {
			// A null or empty list returns the same image instance, untouched.
			return sourceImage;
		}
		// bufferedImage starts as the source, so inside placements are drawn onto the caller's
		// image in place.
		BufferedImage bufferedImage = sourceImage;// 操作图像
		Graphics2D g2D;// 操作画笔
		int alpha;
		int srcImgWidth = bufferedImage.getWidth(null);// 原始图像宽与高
		int srcImgHeight = bufferedImage.getHeight(null);
		// The padding names are used as they stand: paddingRight becomes the x offset of the
		// source on the enlarged canvas, so it is the blank column to the left of the image, and
		// paddingLeft is the column to its right. The growth branches take the largest value for
		// their main side, but the overflow branches assign directly, so a later entry replaces an
		// earlier one.
		int paddingTop=0,paddingRight=0,paddingBottom=0,paddingLeft=0;
		java.util.List<KGTextInfo> outTextInfo=new ArrayList<KGTextInfo>();
		
		g2D = (Graphics2D) bufferedImage.getGraphics(); 
		for (int i = 0; i < kGTextInfos.size(); i++) {
			KGTextInfo kGTextInfo1 = kGTextInfos.get(i);
			// 附加文本
			String signData = kGTextInfo1.getSignText();
			float fFontSize=kGTextInfo1.getFontSize();
			// The size is multiplied only when a nonzero scale is given and isKeepFontSize is
			// true. Example: 12 * 1.5 = 18; otherwise the stored size is used.
			if (propationScale != 0) {
				 if( kGTextInfo1.isKeepFontSize() ) {
					 fFontSize=kGTextInfo1.getFontSize()*propationScale;
				 }
			}

			// Adding 0.5 before the cast rounds positive sizes to the nearest point, e.g. 17.6
			// becomes 18.
			Font font = new Font(
					kGTextInfo1.getFontName(), 
					kGTextInfo1.getFontStyle(),
					(int)(fFontSize + 0.5));

			g2D.setFont(font);
			int red = (kGTextInfo1.getFontColor() & 0x00ff0000) >> 16;
			int green = (kGTextInfo1.getFontColor() & 0x0000ff00) >> 8;
			int blue = (kGTextInfo1.getFontColor() & 0x000000ff);
			// 设定附加文字透度
			alpha = kGTextInfo1.getAlpha();

			// 设定附加文本颜色
			g2D.setColor(new Color(red, green, blue, alpha));
			// Metrics come from the font just set, so each entry is measured with its own font.
			FontMetrics fm = g2D.getFontMetrics();
			// 年月日印章文字的高度和宽度
			int widget = fm.stringWidth(signData);
			// 获取字符的高度
			int height = fm.getHeight();
			// Line height minus point size, used to raise baselines so descenders stay inside.
			// Example: height 16 and size 12 give 4.
			int desSize = height - font.getSize(); // 计算上下距离
			
			 
			// In XY mode y is measured upward from the bottom edge, since newy starts at
			// srcImgHeight - y. With a left anchor, lines may use the width from x to the right
			// edge, and the first baseline is raised by (lines-1)*height. Example: H=200, y=20,
			// height 16, desSize 4 and 3 lines give baselines 144, 160 and 176.
			if (kGTextInfo1.getPosType() ==TextInfoPosType.XY) {
				// 纯坐标
				float w=0,h=0;
				float newx=0;
				float newy=0;
				java.util.List<String> lines;
				if( !kGTextInfo1.isCenter() ){
					//左上角
					newx=kGTextInfo1.getX();
					lines=splitTextLines(signData, g2D, font, srcImgWidth-newx, widget,kGTextInfo1.isBreakWord());
					newy=srcImgHeight-kGTextInfo1.getY()-height*(lines.size()-1)-desSize;
				}else{
					//中心点坐标
					w=widget<srcImgWidth?widget:srcImgWidth;
					//中心点的对偶
					h=kGTextInfo1.getX()<(srcImgWidth/2)?kGTextInfo1.getX():(srcImgWidth-kGTextInfo1.getX());
					// With a centre anchor the text width is capped at twice the distance from x
					// to the nearer edge, so the text stays centred on x inside the image.
					// Example: width 300, x=40, text 200 gives h=40 < 100, so w=80.
					w=h<(w/2f)?(h*2):w;
					lines=splitTextLines(signData, g2D, font, w, widget,kGTextInfo1.isBreakWord());
					//realWidth
					w=kGTextInfo1.isBreakWord()?w:widget;
					newx=kGTextInfo1.getX()-w/2;
					// lines.size()/2 uses integer division. Example: 3 lines give an offset factor
					// of 0, so the first baseline is at H-y-desSize; 1 line gives -1, which lowers
					// it by one line height.
					newy=srcImgHeight-kGTextInfo1.getY()-height*(lines.size()/2-1)-desSize;
				}
				float posY=newy;
				for(String a :lines) {
					// Lines whose baseline falls outside [height, srcImgHeight] are skipped whole
					// rather than clipped; the loop still advances posY for them.
					if( posY <= srcImgHeight && posY>=height) {
						g2D.drawString(a, newx, posY);
					}
					posY+=height;
				}
			} else if (kGTextInfo1.getPosType() == TextInfoPosType.XYPERCENT) {
				 //百分比坐标
				float w=0,h=0;
				float newx=0;
				float newy=0;
				java.util.List<String> lines;
				if( !kGTextInfo1.isCenter() ){
					//左上角
					newx=srcImgWidth*kGTextInfo1.getXPercent();
					lines=splitTextLines(signData, g2D, font, srcImgWidth-newx, widget,kGTextInfo1.isBreakWord());
					newy=srcImgHeight-srcImgHeight*kGTextInfo1.getYPercent()-height*(lines.size()-1)-desSize;
				}else{
					//中心点坐标
					w=widget<srcImgWidth?widget:srcImgWidth;
					//中心点的对偶
					h=srcImgWidth*kGTextInfo1.getXPercent()<(srcImgWidth/2)?srcImgWidth*kGTextInfo1.getXPercent():srcImgWidth*(1-kGTextInfo1.getXPercent());
					w=h<(w/2f)?(h*2):w;
					lines=splitTextLines(signData, g2D, font, w, widget,kGTextInfo1.isBreakWord());
					//realWidth
					w=kGTextInfo1.isBreakWord()?w:widget;
					newx=srcImgWidth*kGTextInfo1.getXPercent()-w/2;
					newy=srcImgHeight-srcImgHeight*kGTextInfo1.getYPercent()-height*(lines.size()/2-1)-desSize;
				}
				float posY=newy;
				for(String a :lines) {
					// The bounds here are strict, unlike XY mode, so a baseline exactly at height
					// or at srcImgHeight is skipped.
					if( posY < srcImgHeight && posY> height) {
						g2D.drawString(a, newx, posY);
					}
					posY+=height;
				}
			} else if (kGTextInfo1.getPosType().toString().startsWith("OUT_")) {
				String signTextArray[] = signData.split("\n");
				int textWidth = 0;
				for (int j2 = 0; j2 < signTextArray.length; j2++) {
					if (fm.stringWidth(signTextArray[j2]) >= textWidth) {
						textWidth = fm.stringWidth(signTextArray[j2]);
					}
				}
				int textHeight = signTextArray.length * (height);// 计算文本高度值，注意需要跨行
				// South placements need a bottom band at least as tall as the text; text wider
				// than the image adds the excess to the right-hand column.
				if (kGTextInfo1.getPosType() == TextInfoPosType.OUT_SOUTH_LEFT) {

					if (paddingBottom < textHeight) {
						paddingBottom = textHeight;
					}
					if (textWidth > srcImgWidth) {
						paddingLeft = textWidth - srcImgWidth;
					}
				} else if (kGTextInfo1.getPosType() == TextInfoPosType.OUT_SOUTH_RIGHT) {

					if (paddingBottom < textHeight) {
						paddingBottom = textHeight;
					}
					if (textWidth > srcImgWidth) {
						paddingRight = textWidth - srcImgWidth;
					}

				} else if (kGTextInfo1.getPosType() == TextInfoPosType.OUT_SOUTH_MIDDLE) {
					if (paddingBottom < textHeight) {
						paddingBottom = textHeight;
					}
					// Centred placements split the width excess evenly. Example: image 100 and
					// text 160 give 80-50=30 on each side, for a canvas 160 wide.
					if (srcImgWidth / 2 < textWidth / 2) {
						paddingRight = textWidth / 2 - srcImgWidth / 2;
						paddingLeft = textWidth / 2 - srcImgWidth / 2;
					}
				} else if (kGTextInfo1.getPosType() == TextInfoPosType.OUT_NORTH_RIGHT) {

					if (paddingTop < textHeight) {
						paddingTop = textHeight;
					}
					if (textWidth > srcImgWidth) {
						paddingRight = textWidth - srcImgWidth;
					}

				} else if (kGTextInfo1.getPosType() == TextInfoPosType.OUT_NORTH_LEFT) {

					if (paddingTop < textHeight) {
						paddingTop = textHeight;
					}
					if (textWidth > srcImgWidth) {
						paddingLeft = textWidth - srcImgWidth;
					}

				} else if (kGTextInfo1.getPosType() == TextInfoPosType.OUT_NORTH_CENTER) {

					if (paddingTop < textHeight) {
						paddingTop = textHeight;
					}
					if (srcImgWidth / 2 < textWidth / 2) {
						paddingRight = textWidth / 2 - srcImgWidth / 2;
						paddingLeft = textWidth / 2 - srcImgWidth / 2;
					}

				} else if (kGTextInfo1.getPosType() == TextInfoPosType.OUT_WEST_TOP) {

					// West placements widen the left column (paddingRight) to the text width, and
					// text taller than the image extends the bottom by the excess.
					if (paddingRight < textWidth) {
						paddingRight = textWidth;
					}
					if (textHeight > srcImgHeight) {
						paddingBottom = textHeight - srcImgHeight;
					}
				} else if (kGTextInfo1.getPosType() == TextInfoPosType.OUT_WEST_MIDDLE) {
					if (paddingRight < textWidth) {
						paddingRight = textWidth;
					}
					if (textHeight > srcImgHeight) {
						// Vertically centred side text splits the height excess between top and
						// bottom, e.g. text 120 and image 80 give 20 each.
						paddingTop = textHeight / 2 - srcImgHeight / 2;
						paddingBottom = textHeight / 2 - srcImgHeight / 2;
					}
				} else if (kGTextInfo1.getPosType() == TextInfoPosType.OUT_WEST_BUTTOM) {
					if (paddingRight < textWidth) {
						paddingRight = textWidth;
					}
					if (srcImgHeight < textHeight) {
						paddingTop = textHeight - srcImgHeight;
					}
				} else if (kGTextInfo1.getPosType() == TextInfoPosType.OUT_EAST_TOP) {
					if (paddingLeft < textWidth) {
						paddingLeft = textWidth;
					}
					if (textHeight > srcImgHeight) {
						paddingBottom = textHeight - srcImgHeight;
					}
				} else if (kGTextInfo1.getPosType() == TextInfoPosType.OUT_EAST_MIDDLE) {
					if (paddingLeft < textWidth) {
						paddingLeft = textWidth;
					}
					if (textHeight > srcImgHeight) {
						paddingTop = textHeight / 2 - srcImgHeight / 2;
						paddingBottom = textHeight / 2 - srcImgHeight / 2;
					}
				} else if (kGTextInfo1.getPosType() == TextInfoPosType.OUT_EAST_BUTTOM) {
					if (paddingLeft < textWidth) {
						paddingLeft = textWidth;
					}
					if (srcImgHeight < textHeight) {
						paddingTop = textHeight - srcImgHeight;
					}
				} else if (kGTextInfo1.getPosType() == TextInfoPosType.OUT_NORTH_WEST) {
					// Corner placements grow both a horizontal band and a side column to the text
					// size.
					if (paddingTop < textHeight) {
						paddingTop = textHeight;
					}
					if (paddingRight < textWidth) {
						paddingRight = textWidth;
					}
				} else if (kGTextInfo1.getPosType() == TextInfoPosType.OUT_SOUTH_WEST) {
					if (paddingBottom < textHeight) {
						paddingBottom = textHeight;
					}
					if (paddingRight < textWidth) {
						paddingRight = textWidth;
					}
				} else if (kGTextInfo1.getPosType() == TextInfoPosType.OUT_EAST_NORTH) {
					if (paddingTop < textHeight) {
						paddingTop = textHeight;
					}
					if (paddingLeft < textWidth) {
						paddingLeft = textWidth;
					}
				} else if (kGTextInfo1.getPosType() == TextInfoPosType.OUT_SOUTH_EAST) {
					if (paddingBottom < textHeight) {
						paddingBottom = textHeight;
					}
					if (paddingLeft < textWidth) {
						paddingLeft = textWidth;
					}
				}
				// Queued so it can be drawn once all padding is known; the canvas size depends on
				// every entry.
				outTextInfo.add(kGTextInfo1);
			}else {
				// 绘制文字
				int signTextX = 0; // 附加文本X
				int signTextY = 0;// 年月日印章Y
				// Inside placements use fixed anchors, and the text is not split on newlines
				// except in CENTER_MIDDLE.
				switch (kGTextInfo1.getPosType()) {
				case SOUTH_LEFT: // 下部左
					signTextX = 0;
					// The bottom baseline is lifted by desSize so descenders stay inside the
					// image.
					signTextY = srcImgHeight - desSize;
					g2D.drawString(kGTextInfo1.getSignText(), signTextX, signTextY);
					break;
				case SOUTH_RIGHT:// 下部右
					// Right-aligned x is negative when the text is wider than the image.
					signTextX = srcImgWidth - widget;
					g2D.drawString(kGTextInfo1.getSignText(), signTextX, srcImgHeight - desSize);
					break;
				case SOUTH_CENTER:// 下部中
					signTextX = srcImgWidth / 2;
					g2D.drawString(kGTextInfo1.getSignText(), signTextX - widget / 2, srcImgHeight - desSize);

					break;
				case WEST_MIDDLE:// 左部中
					signTextX = 0;
					signTextY = srcImgHeight / 2; // 上下居中
					// Vertical centre: the baseline is half a line below the middle, minus
					// desSize.
					g2D.drawString(kGTextInfo1.getSignText(), signTextX, signTextY + height / 2 - desSize);
					break;
				case CENTER_MIDDLE:// 中心
					signTextX = srcImgWidth / 2;
					signTextY = srcImgHeight / 2; // 上下左右均居中              
					// Saves the transform, rotates about the image centre by getRotation degrees
					// and restores it afterwards, so later entries are not rotated.
					AffineTransform oldTransform = g2D.getTransform();
					g2D.rotate(Math.toRadians(kGTextInfo1.getRotation()), srcImgWidth / 2f, srcImgHeight / 2f);
					String[] signTextArray = signData.split("\n");
					// Even line counts step in half lines, e.g. 2 lines sit at -height/2 and
					// +height/2. Odd counts step in whole lines from -(n-1)/2, e.g. 3 lines sit at
					// -height, 0 and +height.
					int multiple = -(signTextArray.length - 1);
					int multiple2 = -(signTextArray.length - 1) / 2;// 倍数 奇数用
					for (int j2 = 0; j2 < signTextArray.length; j2++) {
						// Each line is measured on its own so that it is centred individually.
						widget = fm.stringWidth(signTextArray[j2]);
						if (signTextArray.length % 2 == 0) {
							int nextStep = (height / 2) * (multiple);
							multiple = multiple + 2;
							g2D.drawString(signTextArray[j2], signTextX - widget / 2, signTextY + height / 2 - desSize + nextStep);
						} else {
							int nextStep = height * multiple2;
							g2D.drawString(signTextArray[j2], signTextX - widget / 2, signTextY + height / 2 - desSize + nextStep);
							multiple2++;
						}
					}
					g2D.setTransform(oldTransform);
					 
					break;
				case EAST_MIDDLE: // 右侧中
					signTextX = srcImgWidth - widget;
					signTextY = srcImgHeight / 2;
					g2D.drawString(kGTextInfo1.getSignText(), signTextX, signTextY + height / 2 - desSize);
					break;
				case NORTH_LEFT: // 左侧上
					signTextX = 0;
					// A baseline at height-desSize places the top line just inside the upper edge.
					signTextY = height;
					g2D.drawString(kGTextInfo1.getSignText(), signTextX, signTextY - desSize);
					break;
				case NORTH_RIGHT: // 侧右上
					signTextX = srcImgWidth - widget;
					signTextY = height;
					g2D.drawString(kGTextInfo1.getSignText(), signTextX, signTextY - desSize);
					break;
				case NORTH_CENTER: // 侧中上
					signTextX = 0;
					signTextY = height;
					signTextX = srcImgWidth / 2; // 水平居中
					g2D.drawString(kGTextInfo1.getSignText(), signTextX - widget / 2, signTextY - desSize);
					break;
				// All other position types draw nothing in this pass.
				default:
					break;
				}
			}			
		}
		g2D.dispose();
		
		// With no outside placements, the result is the source with the inside text drawn on it.
		if( outTextInfo.size()<=0 ) {
			return sourceImage;
		} 
		// The canvas grows by all four paddings and has an alpha channel.
		bufferedImage=new BufferedImage(srcImgWidth+paddingLeft+paddingRight,srcImgHeight+paddingTop+paddingBottom, BufferedImage.TYPE_4BYTE_ABGR);
		g2D = (Graphics2D) bufferedImage.createGraphics();
		 
		g2D.setBackground(Color.WHITE);
        g2D.fillRect(0, 0, srcImgWidth+paddingLeft+paddingRight, srcImgHeight+paddingTop+paddingBottom);// 填充整个屏幕
		// The source sits at (paddingRight, paddingTop), which leaves paddingRight as the left
		// column and paddingLeft as the right one.
		g2D.drawImage(sourceImage, 0+paddingRight, 0+paddingTop, null);
		 
		for (int i = 0; i < outTextInfo.size(); i++) {
			KGTextInfo kGTextInfo = outTextInfo.get(i);
			// 附加文本
			String signData = kGTextInfo.getSignText();
			// Same size rule as the first pass, so the metrics match the padding computed there.
			float fFontSize=kGTextInfo.getFontSize();
			if (propationScale != 0) {
				 if( kGTextInfo.isKeepFontSize() ) {
					 fFontSize=kGTextInfo.getFontSize()*propationScale;
				 }
			}
			Font font = new Font(
					kGTextInfo.getFontName(), 
					kGTextInfo.getFontStyle(),
					(int)(fFontSize+0.5));
			// 设定字体尺寸
			g2D.setFont(font);

			// 设定附加文本颜色
			g2D.setColor( new Color(kGTextInfo.getFontColor()) );
			// new Color(int) above ignores the alpha byte, so outside text is drawn opaque, unlike
			// inside text.
			FontMetrics fm = g2D.getFontMetrics();
			// 年月日印章文字的高度和宽度
			int widget = fm.stringWidth(signData);
			// 获取字符的高度
			int height = fm.getHeight();
			int desSize = height - font.getSize(); // 计算上下距离
			String signTextArray[] = signData.split("\n");

			int textWidth = 0;
			for (int j2 = 0; j2 < signTextArray.length; j2++) {
				if (fm.stringWidth(signTextArray[j2]) >= textWidth) {
					textWidth = fm.stringWidth(signTextArray[j2]);
				}
			}
			int textHeight = signTextArray.length * (height);// 计算文本高度值，注意需要跨行
			// 绘制文字
			int signTextX = 0; // 附加文本X
			int signTextY = 0;// 年月日印章Y
			if (kGTextInfo.getPosType() == TextInfoPosType.OUT_SOUTH_LEFT) {
				signTextX = 0;
				// The first baseline is one line below the image bottom. Example: paddingTop 0,
				// H=100, height 16 and desSize 4 give 112.
				signTextY = paddingTop + srcImgHeight + height - desSize;
				addTextline(g2D, signTextArray, signTextX, signTextY, height);

			} else if (kGTextInfo.getPosType() == TextInfoPosType.OUT_SOUTH_MIDDLE) {
				// Centred under the image, offset by the left column.
				signTextX = paddingRight + srcImgWidth / 2 - textWidth / 2;
				signTextY = paddingTop + srcImgHeight + height - desSize;
				addTextline(g2D, signTextArray, signTextX, signTextY, height);

			} else if (kGTextInfo.getPosType() == TextInfoPosType.OUT_SOUTH_RIGHT) {
				signTextX = 0;
				signTextY = paddingTop + srcImgHeight + height - desSize;
				// Right alignment is measured from the canvas edge without the left-column offset,
				// and applies only when the image is wider than the text.
				if (srcImgWidth > textWidth) {
					signTextX = srcImgWidth - textWidth;
				}
				addTextline(g2D, signTextArray, signTextX, signTextY, height);

			} else if (kGTextInfo.getPosType() == TextInfoPosType.OUT_NORTH_LEFT) {
				signTextX = 0;
				// Top band: the first baseline sits one line height down.
				signTextY = height;
				addTextline(g2D, signTextArray, signTextX, signTextY, height);

			} else if (kGTextInfo.getPosType() == TextInfoPosType.OUT_NORTH_CENTER) {
				signTextX = 0 + paddingRight + srcImgWidth / 2 - textWidth / 2;
				signTextY = height;
				addTextline(g2D, signTextArray, signTextX, signTextY, height);

			} else if (kGTextInfo.getPosType() == TextInfoPosType.OUT_NORTH_RIGHT) {
				signTextX = 0;
				signTextY = height;
				if (srcImgWidth > textWidth) {
					signTextX = srcImgWidth - textWidth;
				}
				addTextline(g2D, signTextArray, signTextX, signTextY, height);

			} else if (kGTextInfo.getPosType() == TextInfoPosType.OUT_WEST_TOP) {
				signTextX = 0;
				signTextY = paddingTop + height - desSize;
				addTextline(g2D, signTextArray, signTextX, signTextY, height);

			} else if (kGTextInfo.getPosType() == TextInfoPosType.OUT_WEST_MIDDLE) {
				signTextX = 0;
				if (srcImgHeight > textHeight) {
					// Centres the block against the image height when the image is taller,
					// otherwise starts at the top. Example: H=200, 2 lines of 20 and desSize 4
					// give 100-20+16=96, then 116.
					signTextY = srcImgHeight / 2 - textHeight / 2 + height - desSize;
				} else {
					signTextY = height - desSize;
				}

				addTextline(g2D, signTextArray, signTextX, signTextY, height);

			} else if (kGTextInfo.getPosType() == TextInfoPosType.OUT_WEST_BUTTOM) {
				signTextX = 0;
				if (srcImgHeight > textHeight) {
					signTextY = srcImgHeight - textHeight + height - desSize;
				} else {
					signTextY = height - desSize;
				}
				addTextline(g2D, signTextArray, signTextX, signTextY, height);

			} else if (kGTextInfo.getPosType() == TextInfoPosType.OUT_EAST_TOP) {
				// East text starts just right of the image.
				signTextX = paddingRight + srcImgWidth;
				signTextY = paddingTop + height - desSize;
				addTextline(g2D, signTextArray, signTextX, signTextY, height);

			} else if (kGTextInfo.getPosType() == TextInfoPosType.OUT_EAST_MIDDLE) {
				signTextX = paddingRight + srcImgWidth;
				if (srcImgHeight > textHeight) {
					signTextY = srcImgHeight / 2 - textHeight / 2 + height - desSize;
				} else {
					signTextY = height - desSize;
				}

				addTextline(g2D, signTextArray, signTextX, signTextY, height);

			} else if (kGTextInfo.getPosType() == TextInfoPosType.OUT_EAST_BUTTOM) {
				signTextX = paddingRight + srcImgWidth;
				if (srcImgHeight > textHeight) {
					signTextY = srcImgHeight - textHeight + height - desSize;
				} else {
					signTextY = height - desSize;
				}
				addTextline(g2D, signTextArray, signTextX, signTextY, height);

			} else if (kGTextInfo.getPosType() == TextInfoPosType.OUT_NORTH_WEST) {
				signTextX = 0;
				signTextY = height;
				addTextline(g2D, signTextArray, signTextX, signTextY, height);

			} else if (kGTextInfo.getPosType() == TextInfoPosType.OUT_SOUTH_WEST) {
				signTextX = 0;
				signTextY = paddingTop + srcImgHeight + height - desSize;
				addTextline(g2D, signTextArray, signTextX, signTextY, height);

			} else if (kGTextInfo.getPosType() == TextInfoPosType.OUT_EAST_NORTH) {
				signTextX = paddingRight + srcImgWidth;
				signTextY = height;
				addTextline(g2D, signTextArray, signTextX, signTextY, height);

			} else if (kGTextInfo.getPosType() == TextInfoPosType.OUT_SOUTH_EAST) {
				signTextX = paddingRight + srcImgWidth;
				signTextY = paddingTop + srcImgHeight + height - desSize;
				addTextline(g2D, signTextArray, signTextX, signTextY, height);
			}

		}
		g2D.dispose();
	    return bufferedImage;
	}
	public static BufferedImage addText(BufferedImage sourceImage,java.util.List<KGTextInfo> kGTextInfos) {
		return addText(sourceImage,kGTextInfos,0f);
	}
	/**
	 * 逐行绘制文字
	 * 
	 * @param g2D
	 * @param signTextArray
	 * @param signTextX
	 * @param signTextY
	 * @param height
	 */
	public static void addTextline(Graphics2D g2D, String signTextArray[], float signTextX, float signTextY, int height) {
		// Draws each line at the same x, with the baseline moving down one line height per line.
		for (int i = 0; i < signTextArray.length; i++) {
			g2D.drawString(signTextArray[i], signTextX, signTextY);
			signTextY = signTextY + height;
		}

	}
	/**
	 * degree counts quarter turns, e.g. 1 is 90 degrees and -1 is -90. Zero returns the same
	 * instance; otherwise a new image is returned.
	 */
	public static BufferedImage rotate(BufferedImage image, int degree) { 
        if( degree==0 ) { 
        	return image;
        }
		int iw = image.getWidth();
        int ih = image.getHeight();
        int w = 0;
        int h = 0;
        int x = 0;
        int y = 0;
        degree = degree * 90;
        BufferedImage img=null;
        Graphics2D graphics2d = null;
        // The transparency constant (1, 2 or 3) is passed as the image type, which gives
        // TYPE_INT_RGB, TYPE_INT_ARGB or TYPE_INT_ARGB_PRE, so alpha is kept for transparent
        // sources.
        int transparency = image.getColorModel().getTransparency();// 透明PNG图片不失真
        // 确定旋转后的图像的高度，宽度
        if ((degree % 180 == 0)) {
            w = iw;
            h = ih;
            img = new BufferedImage(w, h, transparency);
            graphics2d = img.createGraphics();
            graphics2d.rotate(Math.toRadians(degree), w / 2, h / 2);
        } else if ((degree % 90 == 0)) {
            w = ih;
            h = iw;
            img = new BufferedImage(w, h, transparency);
            graphics2d = img.createGraphics();
            // For negative angles, -90 uses the pivot of the new height's half (like +270) and
            // -270 uses the new width's half (like +90).
            if( degree<0 ){
                graphics2d.rotate(Math.toRadians(degree), degree % 360 == -90 ? h / 2 : w / 2, degree % 360 == -90 ? h / 2 : w / 2);
            }else {
                if( degree==90) {
                    graphics2d.rotate(Math.toRadians(degree), w / 2, w / 2);
                }else {
                    graphics2d.rotate(Math.toRadians(degree), h / 2, h / 2);
                }
             }
        }
        graphics2d.drawImage(image, x, y, null);
        graphics2d.dispose();
        return img;
    }

	/**
	 * 图片填充
	 * @param image
	 * @param w
	 * @param h
	 * @param dw
	 * @param dh
	 * @return
	 */
	public static BufferedImage filler(BufferedImage image,int w,int h,int dw,int dh) {
		// Draws the image with its top-left corner at (dw,dh) on a transparent w by h canvas;
		// parts outside it are clipped.
		BufferedImage newimg = new BufferedImage(w, h, BufferedImage.TYPE_4BYTE_ABGR_PRE);
		Graphics2D g2D = (Graphics2D) newimg.getGraphics();
        g2D.drawImage(image, dw, dh,null);
        g2D.dispose();
        return newimg;
	}
	/** 
     * Returns whether a colour space is Indexed colour 
     */ 
    private static boolean isIndexedColorSpace(PdfObject colorspace) {
        // True only for an array colour space whose first entry is /Indexed; names and null give
        // false.
        boolean indexed = false;
 
        if (colorspace instanceof PdfArray) {
            PdfArray ar = (PdfArray)colorspace;
            if (PdfName.INDEXED.equals(ar.getDirectObject(0)))
                indexed = true;
        }
        return indexed;
    }
    /**
     * 从PRStream 中拿到图片数据
     * @param pdfimgstrem
     * @param bkColor
     * @param isPNG
     * @return
     * @throws IOException 
     */
	public static byte[] getImage(PRStream pdfimgstrem,java.awt.Color bkColor,boolean isPNG) throws IOException {
		BufferedImage outImg =null;
		byte imgData[] = null;
		// The stream is itself a dictionary, so its entries such as /ColorSpace and /SMask are
		// read from it.
		PdfDictionary pdfobj=(PdfDictionary) PdfReader.getPdfObject(pdfimgstrem);
		byte[] b = PdfReader.getStreamBytesRaw(pdfimgstrem);
		// getDirectObject resolves an indirect reference, so a colour space stored elsewhere is
		// still detected.
		if (isIndexedColorSpace(pdfobj.getDirectObject(PdfName.COLORSPACE))) {
        	imgData=convertIndexedImage(pdfobj, b);
 		}
 		// 非索引色或转换失败时的通用处理
		if( imgData==null ){
			PdfImageObject imgobj =new PdfImageObject(pdfimgstrem);
			imgData=getImageDataFromPdfImageObject(imgobj);
 		}
 		
        // A soft mask is decoded to encoded image bytes, like the main image, because combineImage
        // reads both from bytes.
        if(pdfobj.getAsStream(PdfName.SMASK) != null){
       		PRStream smask =(PRStream) pdfobj.getAsStream(PdfName.SMASK);
			byte[] b_mask=getImageDataFromPdfImageObject(new PdfImageObject(smask));
    	    outImg=combineImage(imgData,b_mask);
        }else{
        	 outImg=ImageIO.read(new ByteArrayInputStream(imgData));
        }
        byte[] imgArray=null;
		// bkColor is not used for PNG output; in the gray path it is the colour painted over dark
		// pixels.
		if( isPNG ){
			ByteArrayOutputStream bao = new ByteArrayOutputStream();
			ImageIO.write(outImg,"png", bao);
			imgArray = bao.toByteArray();
		}else {
			imgArray = imageToGray(outImg,bkColor);
		}
        return imgArray;
	}
	public static byte[] getGrayImage(PRStream pdfimgstrem,java.awt.Color bkColor) throws IOException{
	   return getImage(pdfimgstrem,bkColor,false);
	}
	 /**
     * The purpose of this method is to convert an index image to an image with direct colour.
     *
     * @param dict
     *            the PdfDictionary with /Indexed colour space
     * @param bytes
     *            the raw stream bytes
     * @return the image as PNG bytes, or null if it cannot be converted
     * @throws IOException
     */
    private static byte[] convertIndexedImage(PdfDictionary dict, byte[] bytes) throws IOException {
        // decodeBytes applies the stream's filters, so rawData holds packed palette indices.
        byte[] rawData = PdfReader.decodeBytes(bytes, dict);
 
        int width = dict.getAsNumber(PdfName.WIDTH).intValue();
 
        int height = dict.getAsNumber(PdfName.HEIGHT).intValue();
 
        int bpc = dict.getAsNumber(PdfName.BITSPERCOMPONENT).intValue();
 
        if (rawData == null || width <= 0 || height <= 0) {
            return null;
        }
        // Checks that the data covers every row. Example: width 10 and bpc 4 give (40+7)/8=5 bytes
        // per row, so height 20 needs 100 bytes. long keeps the product from overflowing.
        if (bpc == 1 || bpc == 2 || bpc == 4 || bpc == 8) {
            long rowBytes = ((long) width * bpc + 7) / 8;
            if (rowBytes * height > rawData.length) {
                return null;
            }
        }
 
        // The indexed array is read as [/Indexed base hival lookup].
        PdfArray srcCsDict = (PdfArray) dict.getDirectObject(PdfName.COLORSPACE); 
 
        BufferedImage src = null;
 
        final byte[] lookup = getIndexedLookupBytes(srcCsDict);
 
     	// hival is the highest palette index. The lookup must hold three bytes per entry, which
     	// assumes a three-component base, and at most 256 entries are allowed.
     	final int maxIndex = srcCsDict.getAsNumber(2).intValue();
 
        final int numComponents = 3;
 
        if (lookup == null || maxIndex < 0 || maxIndex > 255 || lookup.length < (maxIndex + 1) * numComponents) {
            return null;
        }
 
        int[] colorCompts = new int[numComponents];
 
        float[] normals = new float[numComponents];
 
        Color[] indexed = new Color[maxIndex + 1];
        // The bytes are stored in reverse and getColor reads them in reverse, so the colour ends
        // up as the lookup's r, g, b. Example: bytes 255,128,0 give compts [0,128,255] and then
        // RGB(255,128,0).
        for (int i = 0; i <= maxIndex; i++) {
            for(int j = 0; j < numComponents; j++) {
                colorCompts[numComponents - 1 - j] = 0xff & lookup[i * numComponents + j];
            }
			normaliseComponentsToFloats(colorCompts, normals, 255);
            indexed[i] = getColor(normals, true);
        }
 
        Color[] colorTable = indexed;
 
        Object softMask = null;
 
        Object imageMask = null;
 
        int[] maskMinColour = null;
 
        int[] maskMaxColour = null;
 
        int[] rgbPalette = null;
 
        int low = -1;
 
        int hi = -1;
 
        // SMask is taken as stored, possibly as a reference, while Mask is resolved.
        PdfObject SMask = dict.get(PdfName.SMASK);
        PdfObject mask = dict.getDirectObject(PdfName.MASK);
 
        switch (bpc) {
            case 1:
            case 2:
            case 4: {
                // Each entry becomes an opaque packed RGB int.
                rgbPalette = new int[colorTable == null ? 0 : colorTable.length];
                for (int i = 0; i < rgbPalette.length; i++) {
                    rgbPalette[i] = colorTable[i].getRGB();
                }
                // 调色板不能超过位深所能表示的颜色数
                int maxColors = 1 << bpc;
                // Caps the palette at the 2^bpc colours a pixel can index, e.g. bpc 2 keeps the
                // first 4 entries.
                if (rgbPalette.length > maxColors) {
                    int[] trimmedPalette = new int[maxColors];
                    System.arraycopy(rgbPalette, 0, trimmedPalette, 0, maxColors);
                    rgbPalette = trimmedPalette;
                }
                // A colour-key Mask is an array of index ranges; only the first min/max pair is
                // read, and those indices are turned into palette colours. It applies only when
                // there is no SMask.
                if (mask != null && SMask == null && mask instanceof PdfArray) {
                    PdfArray maskRanges = (PdfArray) mask;
                    int[] lowIndexes = new int[1];
                    int[] highIndexes = new int[1];
                    for (int i = 0; i < 1; i++) {
                        if (i * 2 < maskRanges.size()) {
                            lowIndexes[i] = maskRanges.getAsNumber(i * 2).intValue();
                        }
                        if (i * 2 + 1 < maskRanges.size()) {
                            highIndexes[i] = maskRanges.getAsNumber(i * 2 + 1).intValue();
                        }
                    }
                    if (colorTable != null && lowIndexes.length >= 1 && highIndexes.length >= 1) {
                        int lowIndex = lowIndexes[0];
                        int highIndex = highIndexes[0];
                        if (lowIndex >= 0 && lowIndex < colorTable.length && highIndex >= 0 && highIndex < colorTable.length) {
                            Color lowColor = colorTable[lowIndexes[0]];
                            Color highColor = colorTable[highIndexes[0]];
                            maskMinColour = new int[]{lowColor.getRed(), lowColor.getGreen(), lowColor.getBlue()};
                            maskMaxColour = new int[]{highColor.getRed(), highColor.getGreen(), highColor.getBlue()};
                        }
                    }
                }
                // True only when a colour-key range was resolved just above.
                boolean canHaveSoftMask = softMask != null || imageMask != null || (maskMinColour != null && maskMaxColour != null);
                if (canHaveSoftMask) {
                    //处理掩模
                    DataBuffer dataBuffer = new DataBufferByte(rawData, rawData.length);
                    // The packed raster uses bpc bits per pixel with byte-aligned rows, the layout
                    // checked by rowBytes earlier.
                    WritableRaster raster = Raster.createPackedRaster(dataBuffer, width, height, bpc, new Point(0,0));
                    ColorModel colorModel = new IndexColorModel(bpc, rgbPalette.length, rgbPalette, 0, true, -1, dataBuffer.getDataType());
                    // Pixels whose colour lies between the two key colours become transparent.
                    src = alterBufferedImageAlpha(new BufferedImage(colorModel, raster, false, null), maskMinColour, maskMaxColour);
                } else {
                    DataBuffer dataBuffer = new DataBufferByte(rawData, rawData.length);
                    WritableRaster raster = Raster.createPackedRaster(dataBuffer, width, height, bpc, new Point(0,0));
                    ColorModel colorModel = new IndexColorModel(bpc, rgbPalette.length, rgbPalette, 0, false, -1, dataBuffer.getDataType());
                    src = new BufferedImage(colorModel, raster, false, null);
                }
                break;
            }
            case 8: {
                // The palette is padded to 256 with opaque black, so any byte value indexes a
                // defined entry, e.g. hival 15 leaves entries 16 to 255 black.
                int colorsUsed = colorTable == null ? 0 : colorTable.length;
                rgbPalette = new int[256];
                for (int i = 0; i < colorsUsed; i++) {
                    rgbPalette[i] = colorTable[i].getRGB();
                }
                for (int i = colorsUsed; i < rgbPalette.length; i++) {
                    rgbPalette[i] = 0xff << 24;
                }
 
                boolean canUseRgbMaskToEliminateSomeColors = low >= 0 && hi >= 0;
 
                boolean canHaveSoftMask = softMask != null || imageMask != null || (maskMinColour != null && maskMaxColour != null);
 
                if (canUseRgbMaskToEliminateSomeColors) {
                    for (int i = low; i <= hi; i++) {
                        rgbPalette[i] = 0;
                    }
                    DataBuffer dataBuffer = new DataBufferByte(rawData, rawData.length);
                    WritableRaster wr = Raster.createWritableRaster(new PixelInterleavedSampleModel(dataBuffer.getDataType(), width, height, 1, width, new int[]{0}),
                            dataBuffer, new Point(0,0));
                    ColorModel colorModel = new IndexColorModel(bpc, rgbPalette.length, rgbPalette, 0, true, -1, dataBuffer.getDataType());
                    src = new BufferedImage(colorModel, wr, false, null);
                } else if (canHaveSoftMask) {
                    //处理掩模
                    int[] pixels = new int[width * height];
                    for (int i = 0; i < pixels.length; i++) {
                        int color = rgbPalette[(int) (rawData[i] & 0xff)];
                        pixels[i] = color;
                    }
                    DataBuffer dataBuffer = new DataBufferInt(pixels, pixels.length);
                    WritableRaster raster = Raster.createPackedRaster(dataBuffer, width, height, width, new int[]{0xff0000, 0xff00, 0xff, 0xff000000}, new Point(0,0));
                    ColorSpace rgb = ColorSpace.getInstance(ColorSpace.CS_sRGB);
                    ColorModel colorModel = new DirectColorModel(rgb,
                            32,
                            0xff0000, //Red
                            0xff00, //Green
                            0xff, //Blue
                            0xff000000, //Alpha
                            false,
                            dataBuffer.getDataType());
                    src = new BufferedImage(colorModel, raster, false, null);
 
                } else {
                    // Standard case
                    DataBuffer dataBuffer = new DataBufferByte(rawData, rawData.length);
                    // One byte per pixel with a scanline stride of width, so rawData must hold
                    // width*height bytes.
                    WritableRaster wr = Raster.createWritableRaster(new PixelInterleavedSampleModel(dataBuffer.getDataType(), width, height, 1, width, new int[]{0}),
                            dataBuffer, new Point(0,0));
                    ColorModel colorModel = new IndexColorModel(bpc, rgbPalette.length, rgbPalette, 0, false, -1, dataBuffer.getDataType());
                    src = new BufferedImage(colorModel, wr, false, null);
                }
                break;
            }
        }
        // src is still null for depths other than 1, 2, 4 or 8; null then sends the caller to the
        // general decoder.
        if(src != null) {
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
	       		ImageIO.write(src, "png", baos);
	       		return baos.toByteArray();
        }else  {
        	// 处理不了的图片
            return null;
        }
    }
    /**
     * The lookup is either an inline string or a stream that is decoded through its filters; any
     * other type gives null, which the caller rejects.
     */
    private static byte[] getIndexedLookupBytes(PdfArray indexedColorSpaceArray) throws IOException {
        byte[] lookup = null;
        PdfObject lookupObj = indexedColorSpaceArray.getDirectObject(3);
        if (lookupObj instanceof PdfString) {
            lookup = ((PdfString) lookupObj).getBytes();
        }
        else if (lookupObj instanceof PRStream) {
            PRStream lookupStream = (PRStream) lookupObj;
			lookup = PdfReader.getStreamBytes(lookupStream);
        }
        return lookup;
    }
	/**
	 * 
	 * 专门给PDF转化为图片使用
	 * 功能 将面板和掩模图片 合成一个图片并且返回
	 * 
	 */
    public static BufferedImage combineImage(byte[] imageA,byte[] imageB){
    	 // Both arguments are encoded image bytes. A mask of a different size is redrawn at the
    	 // image size, and decoding failures are rethrown unchecked.
    	 ByteArrayInputStream buffimg = new ByteArrayInputStream(imageA);
     	ByteArrayInputStream  bufmask=new ByteArrayInputStream(imageB);
    	BufferedImage _img=null;
    	BufferedImage _mask=null;
    	BufferedImage _combine=null;
    	try{
        	_img=ImageIO.read(buffimg);
         	_mask=ImageIO.read(bufmask);
         	
        	int w= _img.getWidth();
        	int h= _img.getHeight();
        	if (_mask.getWidth() != w || _mask.getHeight() != h) {
        		BufferedImage scaledMask = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        		Graphics2D g2D = scaledMask.createGraphics();
        		g2D.drawImage(_mask, 0, 0, w, h, null);
        		g2D.dispose();
        		_mask = scaledMask;
        	}
        	int minx=_img.getMinX();
        	int miny=_img.getMinY();
        	
    		_combine=new BufferedImage(w, h, BufferedImage.TYPE_4BYTE_ABGR);
      		for(int x = minx; x <w; ++x) {
    			for(int y =miny; y <h; ++y) {
    				int pixelC = _mask.getRGB(x, y);
    				int pixel = _img.getRGB(x, y);
    				int r = (pixelC & 0x00ff0000) >> 16;
    				int gr = (pixelC & 0x0000ff00) >> 8;
    				int b = (pixelC & 0x000000ff);
    				int al = (pixelC & 0xff000000) >>> 24;
    				// The mask is thresholded on its red channel: 0 gives opaque white, and any
    				// other value keeps the image pixel as it is, so partial mask values are not
    				// blended.
    				if(r==0){
    					_combine.setRGB( x, y,0xFFFFFFFF);
    				}else{
    					_combine.setRGB( x, y,pixel);
    				}
    			}
    		}
    	}catch(Exception ex){
    		throw new RuntimeException(ex);
    	}
     	return _combine;
    }
    /**
     * 将图片转为灰度后，把较暗的像素替换为指定颜色，输出PNG数据
     * @param bimg 
     * @param forecolor
     * @return byte[]
     * @throws IOException 
     * 
     */
	public static byte[] imageToGray(BufferedImage bimg,java.awt.Color forecolor) throws IOException{
		byte[] grayimgarray=null;
		BufferedImage  grayimg=null;
		// First converts to grayscale through ColorConvertOp, then stores the result in a buffer
		// without alpha.
		grayimg = new BufferedImage(bimg.getWidth(), bimg.getHeight(), BufferedImage.TYPE_INT_BGR);   
		ColorConvertOp op = new ColorConvertOp(ColorSpace.getInstance(ColorSpace.CS_GRAY), null);   
		op.filter(bimg, grayimg); 
		int w= grayimg.getWidth();
       	int h= grayimg.getHeight();
		BufferedImage  combine=new BufferedImage(w,h, grayimg.getType());
   		for(int x = 0; x <w; ++x) {
   			for(int y =0; y <h; ++y) {
   				int pixel = grayimg.getRGB(x, y);
   				int r = (pixel & 0xff0000) >> 16;
   				int gr = (pixel & 0xff00) >> 8;
   				int b = pixel & 0xff;
   				int al = (pixel & 0xff000000) >>> 24;
   				 
   				 
   				 // After the gray step r, g and b are equal and the weights sum to 1, so gre is
   				 // about the gray level. Levels up to 128 take forecolor (which must be non-null
   				 // then), and brighter pixels stay gray. Example: 100 becomes forecolor, 200 stays
   				 // 0xC8C8C8.
   				 int gre = (int)(r*0.3 + gr*0.59 + b*0.11);    //各个分量分别转换                           
   				 //判断是否是黑色
   				 if( gre<=128 ){
      	 				Color c=null;
       				c=forecolor;
   					combine.setRGB( x, y,c.getRGB());
   				 }else{
   					 combine.setRGB( x, y,pixel);
   				 }
   			}
   		}
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
   		ImageIO.write(combine,"png", baos);
   		grayimgarray=baos.toByteArray();
		 
		return grayimgarray;
	}
    
	public static byte[] getImageDataFromPdfImageObject(PdfImageObject pdfImageObject) throws IOException {  
		byte[] imgData=null;
		PdfObject filter = pdfImageObject.get(PdfName.FILTER);  
	    // DCT and JPX data are already complete JPEG or JPEG 2000 files, so they are returned as
	    // is. Only a single filter name matches here; an array of filters takes the decode-and-PNG
	    // path.
	    if (PdfName.DCTDECODE.equals(filter)) { 
	        imgData=pdfImageObject.getImageAsBytes();
	    }  
	    else if (PdfName.JPXDECODE.equals(filter)) {
	         imgData=pdfImageObject.getImageAsBytes(); 
	    }  
	    else {  
	    	// Other filters are decoded to pixels and re-encoded as PNG.
	    	BufferedImage _img=pdfImageObject.getBufferedImage();
			 ByteArrayOutputStream baos = new ByteArrayOutputStream();
			 ImageIO.write(_img, "png", baos);
			 imgData=baos.toByteArray();
	    }
	    return imgData;
	}
 

	/**
	 * Divides exactly three components by maxVal, e.g. 128/255 gives about 0.502.
	 */
	public static void normaliseComponentsToFloats(int[] colorComps, float[] normals, float maxVal) {
        for (int i = 0; i < 3; i++) {
            normals[i] = colorComps[i] / maxVal;
        }
    }
 
    /**
     * Reads the components in reverse order and clamps each to [0,1] before building the colour.
     */
    public static java.awt.Color getColor(float[] comps, boolean srgb) {
 
        return new Color(clampUnit(comps[2]), clampUnit(comps[1]), clampUnit(comps[0]));
    }
    private static float clampUnit(float f) {
        return (f < 0) ? 0 : (f > 1) ? 1 : f;
    }
    
    /**
     * @param src
     * @param primaryColour
     * @param allColour
     * @return 
     */
    protected static BufferedImage alterBufferedImageAlpha(BufferedImage src, int[] primaryColour, int allColour[]) {
        // Images without alpha are first copied into ARGB. A pixel becomes fully transparent when
        // each channel lies within the inclusive range from primaryColour to allColour. Example:
        // range 250 to 255 clears (252,253,255).
        if (!hasAlpha(src)) {
            src = createBufferedImage(src);
        }
        int width = src.getWidth();
        int height = src.getHeight();
        int alpha = 255;
        int defaultR = 255;
        int defaultG = 255;
        int defaultB = 255;
        int allR = 0;
        int allG = 0;
        int allB = 0;
        // With no range given, min 255 and max 0 form an empty range, so no pixel changes.
        if (primaryColour == null || allColour == null) {
            defaultB = 255;
            defaultG = 255;
            defaultR = 255;
            allB = 0;
            allG = 0;
            allR = 0;
        } else {
            defaultR = primaryColour[0];
            defaultG = primaryColour[1];
            defaultB = primaryColour[2];
            allR = allColour[0];
            allG = allColour[1];
            allB = allColour[2];
        }
        for (int i = 0; i < height; i++) {
            for (int j = 0; j < width; j++) {
                alpha = 255;
                int rgb = src.getRGB(j, i);
                int R = (rgb >> 16) & 0xff;
                int G = (rgb >> 8) & 0xff;
                int B = rgb & 0xff;
                if (B >= defaultB && B <= allB) {
                    if (G >= defaultG && G <= allG) {
                        if (R >= defaultR && R <= allR) {
                            alpha = 0;
                        }
                    }
                }
                if (alpha != 255) {
                    rgb = (alpha << 24) | (rgb & 0x00ffffff);
                    src.setRGB(j, i, rgb);
                }
            }
        }
        return src;
    }

    /**
     * 判断图片是否带透明通道
     */
    public static boolean hasAlpha(Image image) {
        // A BufferedImage answers from its colour model; other images are sampled through a
        // grabber.
        if (image instanceof BufferedImage) {
            return ((BufferedImage) image).getColorModel().hasAlpha();
        }
        // Grabs just one pixel to obtain the colour model. An interrupt is ignored, and a missing
        // model counts as having alpha.
        PixelGrabber pixelGrabber = new PixelGrabber(image, 0, 0, 1, 1, false);
        try {
            pixelGrabber.grabPixels();
        } catch (InterruptedException e) {
            
        }
        ColorModel colorModel = pixelGrabber.getColorModel();
        return colorModel == null || colorModel.hasAlpha();
    }

    /**
     * @param image
     * @return BufferedImage Image
     */
    public static BufferedImage createBufferedImage(Image image) {
        // Defaults to ARGB so that transparency survives the copy.
        return createBufferedImage(image, BufferedImage.TYPE_INT_ARGB);
    }

    /**
     * 
     * Image
     * 
     * @param image
     * @param imageType
     * @return BufferedImage Image
     */
    public static BufferedImage createBufferedImage(Image image, int imageType) {
        BufferedImage bufferedImage = new BufferedImage(image.getWidth(null), image.getHeight(null), imageType);

        Graphics g = bufferedImage.getGraphics();
        g.drawImage(image, 0, 0, null);
        // flush releases the source image's cached resources after it has been copied.
        image.flush();
 
        return bufferedImage;
    }
    
 
}
