/*
 * Builds one-bit anti-copy bitmaps that hide text inside a fine black pattern.
 * createCopyBitmapByTextEx draws the text on a rotated canvas, places it over a grid of black
 * cells, randomly thins and cuts the text pixels, and stamps a tiled nested-square pattern. It
 * then rotates the result back, encodes it as BMP and patches the resolution bytes in the header.
 * createPrintBitmapByText draws two texts over a dashed stripe pattern and shifts the stripes
 * vertically under the first text and horizontally under the second. Both methods size the canvas
 * with rotatePoint, place the text with computeRotatedOrigin and drawRotatedText, and end with
 * rotateImage.
 */
package com.almetix.pdf.utils;

import com.almetix.commons.KGCommonUtils;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.geom.AffineTransform;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.math.BigDecimal;

import javax.imageio.ImageIO;

public class NewAntiCopyImage {

	/**
	 * When true, every stage writes a BMP snapshot into debugDir; the flag is static, so it
	 * applies to all instances and to both public methods.
	 */
	private static boolean debugDump = false;
	private static String debugDir = "d:/tmp/";

	/**
	 * Returns BMP bytes; xSize is the period of the background grid and ySize the dark length
	 * inside each period, alpha is roughly the percent of text pixels kept, and thickness with
	 * segLength cut long horizontal runs.
	 */
	public byte[] createCopyBitmapByTextEx(java.lang.Integer angle,
			java.lang.String text, int alpha, int thickness, int segLength,
			java.lang.String fontName, java.awt.Color fontColor, double dpiRatioW,
			double dpiRatioH, int height, int xSize, int ySize)
			throws java.io.IOException {
		// Java's remainder keeps the sign, so -90 stays -90; only exactly 90 and 270 take the
		// axis-swap branch in rotatePoint.
		int ieAngle = (angle % 360);

		Point imgDimensionInch = new Point();
		// Both sides come from the same height, so the box is square only when the two ratios
		// match; height 600 with ratio 1.0 gives (int)(600 / 2.54) = 236 pixels.
		imgDimensionInch.setLocation((int) (((double) height * dpiRatioW) / 2.54),
				(int) (((double) height * dpiRatioH) / 2.54));
		Point imgDimensionInchRotated = new Point();
		imgDimensionInchRotated = rotatePoint(imgDimensionInch, ieAngle);

		// TYPE_BYTE_BINARY stores one bit per pixel, so every colour written later snaps to black
		// or white.
		BufferedImage signTextImg = new BufferedImage(
				(int) imgDimensionInchRotated.getX(),
				(int) imgDimensionInchRotated.getY(), BufferedImage.TYPE_BYTE_BINARY);
		java.awt.Graphics2D signTextGraphics = (java.awt.Graphics2D) signTextImg
				.getGraphics();
		signTextGraphics.setColor(Color.WHITE);
		signTextGraphics.fill(new Rectangle(0, 0, signTextImg.getWidth(),
				signTextImg.getHeight()));
		Point imageSourcePoint = new Point(); //origin point of signature text
		imageSourcePoint.setLocation(4, 4);
		// Passing 360 - ieAngle maps the 4-pixel inset into the rotated canvas; the width and
		// height given to drawRotatedText shrink by the same 4.
		Point imageSourcePointRotated = computeRotatedOrigin(imageSourcePoint,
				360 - ieAngle, imgDimensionInch, imgDimensionInchRotated);

		signTextGraphics.setColor(fontColor);
		// draw text
		drawRotatedText(signTextGraphics, imageSourcePointRotated.x,
				imageSourcePointRotated.y, imgDimensionInch.x - 4,
				imgDimensionInch.y - 4, ieAngle, text, fontName,
				imgDimensionInchRotated);
		if (debugDump) {
			ImageIO.write(signTextImg, "BMP", new File(debugDir + "1.bmp"));
		}
		BufferedImage oopsielayer = new BufferedImage(
				(int) imgDimensionInchRotated.getX(),
				(int) imgDimensionInchRotated.getY(), BufferedImage.TYPE_BYTE_BINARY);
		java.awt.Graphics2D layer2Graphics = (java.awt.Graphics2D) oopsielayer
				.getGraphics();
		layer2Graphics.setColor(Color.WHITE);
		layer2Graphics.fill(new Rectangle(0, 0, oopsielayer.getWidth(), oopsielayer
				.getHeight()));

		// A pixel turns black only when both its x and its y fall in the first ySize of each xSize
		// period; with xSize 6 and ySize 2, rows and columns 0, 1, 6, 7 and so on form 2x2 blocks
		// every 6 pixels.
		int ySegLength = xSize, yGapLength = ySize;
		int xSegLength = xSize, xGapLength = ySize;

		for (int y = 0; y < oopsielayer.getHeight(); y++) {
			if ((y % ySegLength) < yGapLength) {
				for (int x = 0; x < oopsielayer.getWidth(); x++) {
					if ((x % xSegLength) < xGapLength) {
						oopsielayer.setRGB(x, y, 0);
					}
				}
			}
		}
		if (debugDump) {
			ImageIO.write(oopsielayer, "BMP", new File(debugDir + "2.bmp"));
		}

		// paint signTextImg in oopsielayer
		for (int y = 0; y < signTextImg.getHeight(); y++) {
			// Counts text pixels kept white in a row since the last forced black one; it restarts
			// on each row.
			int xpixRunCounter = 0;
			for (int x = 0; x < signTextImg.getWidth(); x++) {
				// On a binary image white reads as -1 (0xFFFFFFFF) and black as a lower value, so
				// this selects the drawn text pixels.
				if (signTextImg.getRGB(x, y) < -1) {
					oopsielayer.setRGB(x, y, 16777215);
					boolean purgedSomePixel = false;
					// Turns the pixel back to black at random, with a chance of about (100 -
					// alpha) percent, or when the white run exceeds thickness on a row that is a
					// multiple of segLength; with alpha 100 only the second case can fire.
					if (Math.random() * 100 > (double) alpha
							|| (xpixRunCounter > thickness && y % segLength == 0)) {
						oopsielayer.setRGB(x, y, 0);
						// The run restarts at 1, not 0, so the next pixel kept white makes it 2.
						xpixRunCounter = 1;
						purgedSomePixel = true;
					}
					if (!purgedSomePixel)
						xpixRunCounter++;
				}
			}
		}
		if (debugDump) {
			ImageIO.write(oopsielayer, "BMP", new File(debugDir + "3.bmp"));
		}

		/***** 四角 begin ***/
		final BufferedImage quadSq = new BufferedImage(
				(int) imgDimensionInchRotated.getX(),
				(int) imgDimensionInchRotated.getY(), BufferedImage.TYPE_BYTE_BINARY);
		java.awt.Graphics2D quadSqGraphics = (java.awt.Graphics2D) quadSq
				.getGraphics();
		quadSqGraphics.setColor(Color.BLACK);
		quadSqGraphics.fill(new Rectangle(0, 0, quadSq.getWidth(), quadSq
				.getHeight()));
		quadSqGraphics.setColor(Color.WHITE);
		// All sizes scale by quadScale: outer square 160, trims 32 and 64, stroke 8, and a step of
		// 160 + 32 = 192 between square origins.
		final int quadScale = 4;
		final int quadSqLength = 40 * quadScale;
		final int quadTrim = 8 * quadScale;
		final int smallQuadTrim = 16 * quadScale;

		int xQuadOrigin = 1;
		int yQuadOrigin = 1;
		quadSqGraphics.setStroke(new BasicStroke(2 * quadScale));
		// Tiles the squares column by column from (1, 1); yQuadOrigin is reset after each column
		// so every column starts at the top.
		while (xQuadOrigin < quadSq.getWidth()) {
			while (yQuadOrigin < quadSq.getHeight()) {
				quadSqGraphics.drawRect(xQuadOrigin, yQuadOrigin, quadSqLength,
						quadSqLength);
				quadSqGraphics.drawRect(xQuadOrigin + quadTrim, yQuadOrigin + quadTrim,
						quadSqLength - 2 * quadTrim, quadSqLength - 2 * quadTrim);
				// Innermost square: its origin is offset 64 - 4 = 60 and its side is 160 - 128 + 4
				// = 36.
				quadSqGraphics.drawRect(xQuadOrigin + smallQuadTrim - quadScale, yQuadOrigin + smallQuadTrim - quadScale, quadSqLength - 2 * smallQuadTrim + quadScale, quadSqLength - 2 * smallQuadTrim + quadScale);
				yQuadOrigin = yQuadOrigin + quadSqLength + quadScale * 2 * 4;
			}
			xQuadOrigin = xQuadOrigin + quadSqLength + quadScale * 2 * 4;
			yQuadOrigin = 1;
		}
		// paint quadrangle layer on anti fake layer
		for (int y = 0; y < quadSq.getHeight(); y++) {
			for (int x = 0; x < quadSq.getWidth(); x++) {
				// Only the white strokes of the square pattern are copied, forcing those pixels
				// white; the black area leaves oopsielayer as it is.
				if (quadSq.getRGB(x, y) == Color.WHITE.getRGB()) {
					oopsielayer.setRGB(x, y, 16777215);
				}
			}
		}
		if (debugDump) {
			ImageIO.write(oopsielayer, "BMP", new File(debugDir + "4.bmp"));
		}
		/***** 四角 end ***/

		ByteArrayOutputStream cbimgBytes = new ByteArrayOutputStream();
		// Rotates back by ieAngle into a canvas the size of the unrotated box before BMP encoding.
		ImageIO.write(rotateImage(oopsielayer, ieAngle, imgDimensionInch), "bmp", cbimgBytes);
		byte[] cbimgByte = cbimgBytes.toByteArray();

		// DPI setting: 600 dpi as pixels per metre in the BMP header
		byte[] dpiSetting = KGCommonUtils
				.reverseByteArray(KGCommonUtils
						.intToByteArray((Math.round(10000 * 100 * ((float) 3 / 127)))));

		// Offsets 38 and 42 are the horizontal and vertical resolution fields of the BMP info
		// header; 1,000,000 x 3 / 127 ≈ 23622.05 rounds to 23622, and only the first two bytes of
		// the reversed array are written into each field.
		cbimgByte[38] = dpiSetting[0];
		cbimgByte[39] = dpiSetting[1];
		cbimgByte[42] = dpiSetting[0];
		cbimgByte[43] = dpiSetting[1];

		if (debugDump) {
			FileOutputStream outputStream = new FileOutputStream(new File(debugDir
					+ "5.bmp"));
			outputStream.write(cbimgByte);
			outputStream.close();
		}
		return cbimgByte;
	}

	/**
	 * Returns the image rather than bytes; the box is a fixed 600 times each ratio divided by
	 * 2.54, and type sets how many of every 6 rows carry dashes.
	 */
	public BufferedImage createPrintBitmapByText(java.lang.Integer angle,
			java.lang.String text1, java.lang.String text2, java.lang.String remark,
			java.lang.String fontName,java.awt.Color fontColor, double dpiRatioW,
			double dpiRatioH, int height, int type) throws IOException {
		int dpi = 600;
		int ieAngle = (angle % 360);

		Point imgDimensionInch = new Point();
		Point imgDimensionInchRotated = new Point();
		// For example, dpiRatioW 2.0 gives (int)(1200 / 2.54) = 472 pixels across.
		imgDimensionInch.setLocation(((int) (((double) dpi * dpiRatioW) / 2.54)),
				(int) (((double) dpi * dpiRatioH) / 2.54));
		imgDimensionInchRotated = rotatePoint(imgDimensionInch, ieAngle);

		BufferedImage cimg = new BufferedImage((int) imgDimensionInchRotated.getX(),
				(int) imgDimensionInchRotated.getY(), BufferedImage.TYPE_3BYTE_BGR);
		BufferedImage bitimg = new BufferedImage((int) imgDimensionInchRotated
				.getX(), (int) imgDimensionInchRotated.getY(),
				BufferedImage.TYPE_3BYTE_BGR);
		java.awt.Graphics2D bitgraphics = (java.awt.Graphics2D) bitimg
				.getGraphics();
		bitgraphics.setColor(Color.WHITE);
		bitgraphics.fill(new Rectangle(0, 0, bitimg.getWidth(), bitimg.getHeight()));
		java.awt.Graphics2D graphics = (java.awt.Graphics2D) cimg.getGraphics();
		graphics.setColor(Color.WHITE);
		graphics.fill(new Rectangle(0, 0, cimg.getWidth(), cimg.getHeight()));

		// Dashes are 3 pixels long in every 6 columns, on rows where y % 6 < type; type 3 marks
		// half the rows, type 0 marks none, and 6 or more marks every row.
		int bitXSegLength = 6, ySegLength = 6;
		int bitXGapLength = bitXSegLength / 2;
		int bitYGapLength = ySegLength / 2;

		for (int y = 0; y < bitimg.getHeight(); y++) {
			if ((y % ySegLength) < type) {
				for (int x = 0; x < bitimg.getWidth(); x++) {
					if ((x % bitXSegLength) < bitXGapLength) {
						bitimg.setRGB(x, y, 0);
					}
				}
			}
		}

		if (debugDump) {
			ImageIO.write(bitimg, "BMP", new File(debugDir + "optic1.bmp"));
		}
		// paint text1
		Point imageSourcePoint = new Point(); //origin point of sign text image
		imageSourcePoint.setLocation(4, 4);
		Point imageTargetPointRotated = new Point();
		imageTargetPointRotated = computeRotatedOrigin(imageSourcePoint, 360
				- ieAngle, imgDimensionInch, imgDimensionInchRotated);
		graphics.setClip(0, 0, cimg.getWidth(), cimg.getHeight());
		graphics.setColor(fontColor);
		drawRotatedText(graphics, imageTargetPointRotated.x,
				imageTargetPointRotated.y, imgDimensionInch.x - 4,
				imgDimensionInch.y - 4, ieAngle, text1, fontName,
				imgDimensionInchRotated);
		if (debugDump) {
			ImageIO.write(cimg, "BMP", new File(debugDir + "optic2.bmp"));
		}
		// Under the first text each pixel copies the one 3 rows below, shifting the stripe phase
		// by half a period so the text shows only as a phase change; the loop stops 3 rows early
		// to keep y + 3 in range.
		for (int y = 0; y < (cimg.getHeight() - bitYGapLength); y++) {
			for (int x = 0; x < cimg.getWidth(); x++) {
				if (cimg.getRGB(x, y) < -1) {
					bitimg.setRGB(x, y, bitimg.getRGB(x, y + bitYGapLength));
				}
			}
		}
		if (debugDump) {
			ImageIO.write(bitimg, "BMP", new File(debugDir + "optic3.bmp"));
		}

		// paint text2
		imageSourcePoint.setLocation(6, 6);
		imageTargetPointRotated = computeRotatedOrigin(imageSourcePoint, 360
				- ieAngle, imgDimensionInch, imgDimensionInchRotated);

		// A new canvas and graphics are needed because drawRotatedText disposes the graphics it
		// was given, and the first text must not stay under the second.
		cimg = new BufferedImage((int) imgDimensionInchRotated.getX(),
				(int) imgDimensionInchRotated.getY(), BufferedImage.TYPE_3BYTE_BGR);
		graphics = (java.awt.Graphics2D) cimg.getGraphics();
		graphics.setColor(Color.WHITE);
		graphics.fill(new Rectangle(0, 0, bitimg.getWidth(), bitimg.getHeight()));
		graphics.setColor(fontColor);
		drawRotatedText(graphics, imageTargetPointRotated.x,
				imageTargetPointRotated.y, imgDimensionInch.x - 6,
				imgDimensionInch.y - 6, ieAngle, text2, fontName,
				imgDimensionInchRotated);
		if (debugDump) {
			ImageIO.write(cimg, "BMP", new File(debugDir + "optic4.bmp"));
		}

		// paint text2
		for (int y = 0; y < cimg.getHeight(); y++) {
			// Same phase trick horizontally: copy from 3 columns to the right, stopping 3 columns
			// early.
			for (int x = 0; x < (cimg.getWidth() - bitXGapLength); x++) {
				if (cimg.getRGB(x, y) < -1) {
					bitimg.setRGB(x, y, bitimg.getRGB(x + bitXGapLength, y));
				}
			}
		}
		if (debugDump) {
			ImageIO.write(bitimg, "BMP", new File(debugDir + "optic5.bmp"));
		}

		// rotateImage returns a TYPE_BYTE_BINARY image, so the colour image becomes one bit per
		// pixel here.
		bitimg = rotateImage(bitimg, ieAngle, imgDimensionInch);
		if (debugDump) {
			ImageIO.write(bitimg, "BMP", new File(debugDir + "optic6.bmp"));
		}
		return bitimg;
	}


	/**
	 * Returns the bounding box of the rotated rectangle, |cos|·w + |sin|·h by |sin|·w + |cos|·h,
	 * truncated; at 45 degrees a 100 by 50 box gives 0.7071 · 150 ≈ 106 for both sides. For 90 and
	 * 270 it swaps exactly, avoiding a cosine that is only near zero.
	 */
	private Point rotatePoint(Point source, int angle) {
		Point des = new Point();
		if (angle == 90 || angle == 270) {
			des.setLocation(source.getY(), source.getX());
		} else {
			double dbX = (Math.abs(Math.cos((Math.PI * angle) / 180)) * (source
					.getX()))
					+ (Math.abs(Math.sin((Math.PI * angle) / 180)) * source.getY());
			double dbY = (Math.abs(Math.sin((Math.PI * angle) / 180)) * (source
					.getX()))
					+ (Math.abs(Math.cos((Math.PI * angle) / 180)) * source.getY());
			des.setLocation((int) dbX, (int) dbY);
		}
		return des;
	}

	/**
	 * Takes the point relative to the source centre, rotates it by -targetAngle, rounds it, and
	 * re-centres it on the rotated canvas.
	 */
	private Point computeRotatedOrigin(Point sourceOrigin, int targetAngle,
			Point sourceImgDim, Point rotatedImgDim) {
		int rotatedCenterX = (int) ((rotatedImgDim.getX()) / 2.0);
		int rotatedCenterY = (int) ((rotatedImgDim.getY()) / 2.0);
		// For angles other than 0 and 90, an even width and an even height each move the X centre
		// back by one pixel.
		if (targetAngle != 90 && targetAngle != 0) {
			if (((int) rotatedImgDim.getX() % 2 == 0))
				rotatedCenterX--;
			if ((int) rotatedImgDim.getY() % 2 == 0)
				rotatedCenterX--;
		}

		double deltaX = sourceOrigin.x - sourceImgDim.getX() / 2;
		double deltaY = sourceOrigin.y - sourceImgDim.getY() / 2;
		double sinAngle = Math.sin((Math.PI * -targetAngle) / 180);
		double cosAngle = Math.cos((Math.PI * -targetAngle) / 180);
		// Adds 0.5 and then rounds half-up through a decimal string; for example, a delta of 2.3
		// becomes 2.8 and then 3.
		int deltaRotatedX = new BigDecimal(String.valueOf(deltaX * cosAngle
				- deltaY * sinAngle + 0.5)).setScale(0, BigDecimal.ROUND_HALF_UP)
				.intValue();
		int deltaRotatedY = new BigDecimal(String.valueOf(deltaX * sinAngle + deltaY
				* cosAngle + 0.5)).setScale(0, BigDecimal.ROUND_HALF_UP).intValue();
		deltaRotatedX = deltaRotatedX + rotatedCenterX;
		deltaRotatedY = deltaRotatedY + rotatedCenterY;

		Point rotatedOrigin = new Point();
		rotatedOrigin.setLocation(deltaRotatedX, deltaRotatedY);
		return rotatedOrigin;
	}
	/**
	 * The horizontal size is chosen so the characters plus 10% spacing fill the width: xFontSize =
	 * width / (1.1 · n), so 232 pixels and 4 characters give 52. A size-10 bold font is scaled by
	 * xFontSize/10 across and height/10 down.
	 */
	private void drawRotatedText(Graphics2D g, int x, int y, int width, int height,
			int angle, String text, String fontName, Point rotatedImgDim) {

		float sizeSeed = 10;

		Font fontTemplate = new Font(fontName, Font.BOLD, (int) sizeSeed);
		int xFontSize = (int) ((float) width / ((float) text.length() * (float) 0.1f + (float) text.length()));
		Font font = fontTemplate.deriveFont(AffineTransform.getScaleInstance(
				xFontSize / sizeSeed, height / sizeSeed));
		FontMetrics fontPre = g.getFontMetrics(font);
		int pixelLen = 0;
		// Estimates the run width: non-CJK characters count twice their width minus 5, matching
		// the doubled-width font they are drawn with, and CJK characters count at their width.
		for (int k = 0; k < text.length(); k++) {
			if (!isCJK(text.charAt(k)))
				pixelLen += fontPre.charWidth(text.charAt(k)) * 2 - 5;
			else
				pixelLen += fontPre.charWidth(text.charAt(k));
		}

		Font font2Bit = fontTemplate.deriveFont(AffineTransform.getScaleInstance(
				xFontSize / sizeSeed * 2, height / sizeSeed));
		FontMetrics fontAf = g.getFontMetrics(font2Bit);
		// Centres the estimated run inside width + 4.
		int fontSpan = (width + 4 - pixelLen) / 2;
		// Sum of the advances of the characters already drawn, added before each new character.
		int x_jump = 0;
		for (int i = 0; i < text.length(); i++) {
			Font curFont;
			if (i == 0) {
				if (isCJK(text.charAt(i))) {
					curFont = font;
				} else {
					curFont = font2Bit;
				}
			} else {
				if (!isCJK(text.charAt(i))) {
					if (!isCJK(text.charAt(i - 1))) {
						curFont = font2Bit;
						x_jump = x_jump + fontAf.charWidth(text.charAt(i - 1)) - 5;
					} else {
						curFont = font;
						// fontPre here holds the metrics of the font set for the previous
						// character, so CJK advances use that font's width.
						x_jump = x_jump + fontPre.charWidth(text.charAt(i - 1));
					}
				} else {
					if (!isCJK(text.charAt(i - 1))) {
						curFont = font2Bit;
						x_jump = x_jump + fontAf.charWidth(text.charAt(i - 1)) - 5;
					} else {
						curFont = font;
						x_jump = x_jump + fontPre.charWidth(text.charAt(i - 1));
					}
				}
			}
			g.setPaintMode();
			AffineTransform transform = new AffineTransform();
			// Each glyph gets a fresh rotation about (0, 0), replacing any earlier transform on g.
			transform.setToRotation(Math.toRadians(angle));
			g.setTransform(transform);
			g.setFont(curFont);
			// metrics of the font just set, also used for the next character's advance
			fontPre = g.getFontMetrics();
			g.setRenderingHint(RenderingHints.KEY_ANTIALIASING,
					RenderingHints.VALUE_ANTIALIAS_ON);
			// The baseline sits at ascent - descent - height/2 in rotated space, and the x offset
			// also includes height/2.
			g.drawString(text.substring(i, i + 1), fontSpan + x_jump + height / 2, fontPre
					.getAscent()
					- fontPre.getDescent() - height / 2);
		}
		// Disposing ends the caller's Graphics2D, so the caller must not draw with it again.
		g.dispose();
	}

	/**
	 * Counts as CJK the ideograph blocks plus general punctuation, CJK punctuation and
	 * halfwidth/fullwidth forms; these are drawn with the normal-width font, and everything else
	 * is drawn doubled.
	 */
	private boolean isCJK(char curChar) {
		Character.UnicodeBlock unicodeBlock = Character.UnicodeBlock.of(curChar);
		if ((unicodeBlock == Character.UnicodeBlock.CJK_UNIFIED_IDEOGRAPHS)
				|| (unicodeBlock == Character.UnicodeBlock.CJK_COMPATIBILITY_IDEOGRAPHS)
				|| (unicodeBlock == Character.UnicodeBlock.CJK_UNIFIED_IDEOGRAPHS_EXTENSION_A)
				|| (unicodeBlock == Character.UnicodeBlock.GENERAL_PUNCTUATION)
				|| (unicodeBlock == Character.UnicodeBlock.CJK_SYMBOLS_AND_PUNCTUATION)
				|| (unicodeBlock == Character.UnicodeBlock.HALFWIDTH_AND_FULLWIDTH_FORMS)) {
			return true;
		}
		return false;
	}

	/**
	 * 图像旋转
	 * 
	 * @param sourceImage
	 *            图像解码源
	 * @param angle
	 *            旋转角度(角度不是弧度)
	 * @param source
	 *            输出图片的宽高
	 * @return 返回旋转后的图片
	 */
	private BufferedImage rotateImage(BufferedImage sourceImage, int angle,
			Point source) {
		// The output has the unrotated size given by source, while sourceImage is the larger
		// rotated canvas.
		int width = (int) source.getX();
		int height = (int) source.getY();

		// 旋转后的图片
		Graphics2D rotateImage = null;
		BufferedImage destImg = new BufferedImage(width, height,
				BufferedImage.TYPE_BYTE_BINARY);
		rotateImage = (Graphics2D) destImg.getGraphics();
		rotateImage.setColor(Color.WHITE);
		rotateImage.fill(new Rectangle(0, 0, destImg.getWidth(),
				destImg.getHeight()));
		rotateImage.dispose();

		// Uses the negated angle, stored in 16.16 fixed point, so cos 0 becomes 65536.
		float sinTheta = (float) Math.sin((Math.PI * -angle) / 180);
		float cosTheta = (float) Math.cos((Math.PI * -angle) / 180);

		// 16位定点数表示的正弦、余弦
		final int before_precision = 16;
		int sinf = (int) (sinTheta * (1 << before_precision));
		int cosf = (int) (cosTheta * (1 << before_precision));

		int sourceW = width;
		int sourceH = height;

		int centreX = width / 2;
		int centreY = height / 2;

		// The loops walk this dwidth by dheight box as (j, i) in sourceImage, so sourceImage must
		// cover it or getRGB throws.
		int dwidth = (width * Math.abs(cosf) + height * Math.abs(sinf)) >>> before_precision;
		int dheight = (width * Math.abs(sinf) + height * Math.abs(cosf)) >>> before_precision;

		int halfDWidth = dwidth >>> 1;
		int srcy = dheight >>> 1;

		// For even sizes at these angles the centre moves one pixel toward the origin.
		if ((dwidth % 2 == 0) && (angle == 0 || angle == -90)) {
			halfDWidth--;
		}

		if ((dheight % 2 == 0) && (angle == 0 || angle == 90)) {
			srcy--;
		}

		int srcx = halfDWidth;
		for (int i = dheight - 1; i >= 0; i--) {

			int sinTmp = srcy * sinf;
			int cosTmp = srcy * cosf;

			for (int j = dwidth - 1; j >= 0; j--, srcx--) {

				// >>> on a negative product leaves a large positive value, and the short cast
				// restores the sign; -65536 >>> 16 is 65535, which casts to -1, the same as an
				// arithmetic shift.
				int x = (short) ((srcx * cosf - sinTmp) >>> before_precision) + centreX;
				int y = (short) ((srcx * sinf + cosTmp) >>> before_precision) + centreY;

				if (y >= 0 && y < sourceH) {
					if (x >= 0 && x < sourceW) {
						// Maps each source pixel forward onto the destination; destination pixels
						// that nothing maps to stay white.
						destImg.setRGB(x, y, sourceImage.getRGB(j, i));
					}
				}

			}

			srcx = halfDWidth;
			srcy--;
		}
		return destImg;
	}
}
