/*
 * Draws a text or image watermark onto one page of a PDF through a stamper's over-content layer.
 * The mark can be a single mark at a set point, a grid spaced by given x/y distances, or a grid
 * centred on the page whose spacing comes from a density. execute is called once per page and
 * picks the kind from whichever of setText or setImage ran last, and the layout from the flags,
 * with setXYDistance winning over setDensity. In cross-page mode the instance keeps state between
 * calls (previous page width, last row y, column count and per-page crossing flags), so pages are
 * expected in ascending order. Helpers estimate the rotated mark's extent to decide when a mark
 * spills over a page edge, and then add a partial copy on the neighbouring side.
 */
package com.almetix.pdf.executes;

import com.BriviLin.text.BaseColor;
import com.BriviLin.text.DocumentException;
import com.BriviLin.text.Image;
import com.BriviLin.text.Rectangle;
import com.BriviLin.text.pdf.BaseFont;
import com.BriviLin.text.pdf.PdfContentByte;
import com.BriviLin.text.pdf.PdfGState;
import com.BriviLin.text.pdf.PdfName;
import com.BriviLin.text.pdf.PdfReader;
import com.BriviLin.text.pdf.PdfStamper;
import com.almetix.pdf.KGExecute;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * PDF水印对象
 */

public class PdfWatermark extends KGExecute implements Cloneable {

	/**
	 * 水印名称前缀
	 */
	public static final String WATERMARKNAME_PREFIX = "KIng@GRid-";
	/**
	 * 是否使用水印名称前缀,默认没有
	 */
	private boolean watermarknamePrefix = false;
	/**
	 * 水印名称
	 */
	private String watermarkName = "ALMETIX";
	/**
	 * 水印文字
	 */
	private String text = "示例单位";
	/**
	 * 水印图片
	 */
	private Image image;
	/**
	 * 水印字体
	 */
	private BaseFont baseFont;
	/**
	 * 水印字号
	 */
	private float fontSize = 40f;
	/**
	 * 水印的旋转度数
	 */
	private float rotation = 45f;
	/**
	 * 水印字体颜色 默认红色
	 */
	private BaseColor color = BaseColor.RED;
	/**
	 * 水印对齐方式 默认居中
	 */
	private int alignment = 1;
	/**
	 * 水印某一点的x坐标
	 */
	private float x;
	/**
	 * 水印某一点的y坐标
	 */
	private float y;
	/**
	 * 是否基于图片中点添加图片水印
	 */
	private boolean imageCenter = false;

	/**
	 * Applied to the graphics state only when imageTransparent is off; otherwise the multiply
	 * blend mode is used and this value is not set.
	 */
	private float fillOpacity = 0.5f;

	/**
	 * One graphics state per instance, configured and applied again on every execute call; clone
	 * gives the copy its own instance.
	 */
	private PdfGState gstate = new PdfGState();

	/**
	 * 水印类型
	 */
	private String type;
	/**
	 * 是否跨页
	 */
	private boolean crossPage = false;
	/**
	 * 是否放弃首页和尾页
	 */
	private boolean hideFirstAndLast = true;
	/**
	 * 前一页的PDF文档的宽
	 */
	private float prePageWidth = -1f;

	/**
	 * Page width per page number, filled in cross-page mode by multiTextWatermark.
	 */
	private Map<Integer,Float> pageWidthMap = new HashMap<Integer,Float>();

	/**
	 * Set by setXYDistance; when true the grid spaced by xDistance/yDistance is used, and execute
	 * checks it before byDensity.
	 */
	private boolean byXYDistance = false;
	/**
	 * 横向间距
	 */
	private float xDistance;
	/**
	 * 竖向间距
	 */
	private float yDistance;

	/**
	 * Offsets of the first grid point from the top and left page edges, used only by the two
	 * XY-distance layouts.
	 */
	private float marginTop = 0;
	private float marginLeft = 0;
	/**
	 * 前一页最后行的y坐标
	 */
	private float prePageLastRowY;
	/**
	 * y of the lowest grid row on the current page; multiTextWatermark compares each point's y to
	 * it by exact equality, which holds because it is copied from the same list the points come
	 * from.
	 */
	private float pageLastRowY;

	/**
	 * 前一页水印列数
	 */
	private int prePageColumnNum;
	/**
	 * 某一页起始X坐标
	 */
	private float pageFirstX;
	/**
	 * 某一页起始Y坐标
	 */
	private float pageFirstY;
	/**
	 * 某一行的x坐标集合
	 */
	private List<Float> xAxisInRow = new ArrayList<Float>();
	/**
	 * Vertical distances from the anchor point up to the top and down to the bottom of the rotated
	 * text, left by the latest checkCrossPage call in its angled branch and read by
	 * multiTextWatermark.
	 */
	private double toUp;
	private double toBottom;

	/**
	 * Set by setDensity; selects the page-centred grid whose spacing is derived from density,
	 * unless byXYDistance is also set.
	 */
	private boolean byDensity = false;
	/**
	 * 密度，0-1之间
	 */
	private float density = 0.5f;
	/**
	 * 密度默认值
	 */
	private static final float DEFAULT_DENSITY = 0.5f;

	/**
	 * 某一页第一行的y坐标
	 */
	private float pageFirstRowY;
	/**
	 * 是否是首页
	 */
	private boolean startPage = true;
	/**
	 * 某一页是否跨页
	 */
	private Map<Integer,int[]> pageCrossPageMap = new HashMap<Integer,int[]>();
	
	/**
	 * When set, execute uses a multiply blend instead of fill opacity, so white image areas leave
	 * the page colours unchanged.
	 */
	private boolean imageTransparent;


	public String getWatermarkName() {
		return watermarkName;
	}

	public void setWatermarkName(String watermarkName) {
		this.watermarkName = watermarkName;
	}

	public boolean isWatermarknamePrefix() {
		return watermarknamePrefix;
	}

	public void setWatermarknamePrefix(boolean watermarknamePrefix) {
		this.watermarknamePrefix = watermarknamePrefix;
	}

	public String getText() {
		return text;
	}

	public void setText(String text) {
		// The kind follows the last of setText and setImage called: "1" is text, "2" is image;
		// until either runs, type is null and execute draws nothing.
		this.type = "1";
		this.text = text;
	}

	public Image getImage() {
		return image;
	}

	public void setImage(Image image) {
		this.type = "2";
		this.image = image;
	}

	public BaseFont getBaseFont() {
		return baseFont;
	}

	public void setBaseFont(BaseFont baseFont) {
		this.baseFont = baseFont;
	}

	public float getFontSize() {
		return fontSize;
	}

	public void setFontSize(float fontSize) {
		this.fontSize = fontSize;
	}

	public float getRotation() {
		return rotation;
	}

	public void setRotation(float rotation) {
		this.rotation = rotation;
	}

	public BaseColor getColor() {
		return color;
	}

	public void setColor(BaseColor color) {
		this.color = color;
	}

	public int getAlignment() {
		return alignment;
	}

	public void setAlignment(int alignment) {
		this.alignment = alignment;
	}

	public float getX() {
		return x;
	}

	public void setX(float x) {
		this.x = x;
	}

	public float getY() {
		return y;
	}

	public void setY(float y) {
		this.y = y;
	}

	public void setPosition(float x, float y) {
		this.x = x;
		this.y = y;
	}

	public float getFillOpacity() {
		return fillOpacity;
	}

	public void setFillOpacity(float fillOpacity) {
		this.fillOpacity = fillOpacity;
	}

	public boolean isCrossPage() {
		return crossPage;
	}

	/**
	 * 设置是否跨页铺水印<br>
	 * <b>注意:仅页面宽度一致的PDF文档适用</b>
	 * @param crossPage 是否跨页
	 */
	public void setCrossPage(boolean crossPage) {
		this.crossPage = crossPage;
	}

	public boolean isHideFirstAndLast() {
		return hideFirstAndLast;
	}

	public void setHideFirstAndLast(boolean hideFirstAndLast) {
		this.hideFirstAndLast = hideFirstAndLast;
	}

	public void setXYDistance(float xDistance, float yDistance, float marginLeft, float marginTop) {
		// xDistance and yDistance are the spacing between anchors and must be positive for the row
		// and column loops to end.
		this.byXYDistance = true;
		this.xDistance = xDistance;
		this.yDistance = yDistance;
		this.marginLeft = marginLeft;
		this.marginTop = marginTop;
	}

	public void setDensity(float density) {
		// Density is not range-checked here; values outside (0, 1] are replaced by 0.5 when the
		// grid is built, and a lower density gives wider spacing because spacing = rotated extent
		// / density.
		this.byDensity = true;
		this.density = density;
	}

	/**
	 * 设置透明图片，需结合图片PNG透明图片
	 */
	public void setImageTransparent(){
		this.imageTransparent = true;
	}

	public boolean isImageTransparent() {
		return imageTransparent;
	}

	/**
	 * Writes the same field as setAlignment; the value goes straight to showTextAligned.
	 */
	public void setTextAlignment(int alignment) {
		this.alignment = alignment;
	}

	public void setImageCenter(boolean imageCenter) {
		this.imageCenter = imageCenter;
	}

	@Override
	public void execute(PdfReader pdfReader, PdfStamper pdfStamper, int pagen) throws DocumentException, IOException {
		// Transparency comes either from a multiply blend or from fill opacity, chosen here on
		// every call.
		if(isImageTransparent()){
			gstate.setBlendMode(PdfGState.BM_MULTIPLY);
		}else {
			gstate.setFillOpacity(fillOpacity);
		}
		// 匹配默认水印字体
		if (baseFont == null) {
			// The font is created on the first call and kept in the field, so later pages reuse
			// it.
			baseFont = BaseFont.createFont("STSongStd-Light", "UniGB-UCS2-H", BaseFont.NOT_EMBEDDED);
		}
		// Drawing goes on the over-content layer, above the page's existing content.
		PdfContentByte pdfContentByte = pdfStamper.getOverContent(pagen);
		String wn= null;
		// The marked-content tag is the watermark name, optionally prefixed with
		// WATERMARKNAME_PREFIX, and it wraps all drawing done by this call.
		if(this.isWatermarknamePrefix()) {
			wn = WATERMARKNAME_PREFIX + watermarkName;
		}else {
			wn = watermarkName;
		}
		pdfContentByte.beginMarkedContentSequence(new PdfName(wn));
		// Set inside the sequence so the opacity or blend applies to every mark drawn below.
		pdfContentByte.setGState(gstate);

		// Text has XY-distance, density or single-mark layouts, each with a cross-page variant;
		// images use the same three layouts but never the cross-page ones.
		if ("1".equals(type)) {
			if (byXYDistance) {
				if (crossPage) {
					textWatermarkByXYDistanceWithCrossPage(pdfReader, pdfContentByte, pagen);
				} else {
					textWatermarkByXYDistanceWithoutCrossPage(pdfReader, pdfContentByte, pagen);
				}
			} else if (byDensity) {
				if (crossPage) {
					equidistanceWatermarkWithCrossPage(pdfReader, pdfContentByte, pagen);
				} else {
					equidistanceWatermarkWithoutCrossPage(pdfReader, pdfContentByte, pagen);
				}
			} else {
				textWatermark(pdfReader, pdfContentByte, pagen);
			}
		} else if ("2".equals(type)){
			if (byXYDistance) {
				textWatermarkByXYDistanceWithoutCrossPage(pdfReader, pdfContentByte, pagen);
			} else if (byDensity) {
				equidistanceWatermarkWithoutCrossPage(pdfReader, pdfContentByte, pagen);
			} else {
				// With imageCenter the point (x, y) is the image centre, e.g. a 100x60 image at
				// (300, 400) is placed from (250, 370); otherwise (x, y) is the lower-left corner.
				image.setRotationDegrees(rotation);
				if (imageCenter) {
					image.setAbsolutePosition(x - (image.getScaledWidth() / 2), y - (image.getScaledHeight() / 2));
				} else {
					image.setAbsolutePosition(x,y);
				}
				pdfContentByte.addImage(image);
			}
		}
		// The sequence is closed even when type is null and nothing was drawn.
		pdfContentByte.endMarkedContentSequence();
	}
	
	private void textWatermark(PdfReader pdfReader, PdfContentByte pdfContentByte, int pagen) {

		// Set when the mark sticks out above the top; it keeps the last-page early return below
		// from firing.
		boolean upCross = false;
		if (crossPage) {
			// Flags: [0] crosses any edge, [1] crosses the top, [2] crosses the bottom.
			int[] crossPageArray = checkCrossPage(pdfReader, pagen);
			Rectangle rect = pdfReader.getPageSize(pagen);
			float pageHeight = rect.getHeight();
			float pageWidth = rect.getWidth();
			// 页面旋转度数
			int pageRotation = (pdfReader.getPageRotation(pagen) % 360);
			// For pages rotated 90 or 270 degrees the visible width and height swap.
			if (pageRotation == 90 || pageRotation == 270) {
				pageHeight = rect.getWidth();
				pageWidth = rect.getHeight();
			}
			// 设置X轴偏移量默认值
			float X = 0;
			float crossY = y;
			if (crossPageArray[0] == 1) {
				// A mark cut off at the top is also treated as crossing the bottom, and crossY
				// becomes the page height minus y, which places the extra copy.
				if (crossPageArray[1] == 1) {
					crossPageArray[2] = 1;
					// y坐标取反
					crossY = rect.getHeight() - this.y;
					upCross = true;
				}
				if (crossPageArray[2] == 1) {
					// The copy is shifted by half the width change, e.g. previous width 595 and
					// current 842 give X = 123.5; on the first call prePageWidth is still -1 and
					// no shift is applied.
					if (this.prePageWidth != -1f) {
						// X轴偏移量=(当前页宽-前一页宽)/2
						X = (pageWidth - this.prePageWidth) / 2;
					}
					// 首页
					if (pagen == 1) {
						// The first page gets this extra copy only when hideFirstAndLast is off.
						if (!hideFirstAndLast) {
							watermarkWithText(pdfContentByte, x + X, pageHeight + Math.abs(crossY));
						}
					} else {
						// The copy sits above the page top at pageHeight + |crossY|, so only its
						// lower part can show.
						watermarkWithText(pdfContentByte, x + X, pageHeight + Math.abs(crossY));
					}
				}
				// On the last page with hideFirstAndLast, a crossing mark that does not cross the
				// top is skipped entirely, including the main mark and the prePageWidth update.
				if (hideFirstAndLast) {
					if (upCross) {
					} else if (pagen == pdfReader.getNumberOfPages()) {
						// 尾页
						return;
					}
				}
			}
			// 未隐藏首尾两页,或者隐藏首尾两页且是非首页非尾页
			this.prePageWidth = pageWidth;
		}
		// The main mark is drawn at (x, y) in every path that does not return early.
		watermarkWithText(pdfContentByte, x, y);
	}

	/**
	 * 设置文字水印
	 * @param pdfContentByte
	 * @param x
	 * @param y
	 */
	private void watermarkWithText(PdfContentByte pdfContentByte, float x, float y) {
		// Each mark is its own text object; x and y are the anchor for showTextAligned, and
		// rotation is in degrees.
		pdfContentByte.beginText();
		pdfContentByte.setFontAndSize(baseFont, fontSize);
		pdfContentByte.setColorFill(color);
		pdfContentByte.showTextAligned(alignment, text, x, y, rotation);
		pdfContentByte.endText();
	}

	/**
	 * 跨页通过指定文字水印间距添加水印
	 * @param pdfReader
	 * @param pdfContentByte
	 * @param pagen
	 */
	private void textWatermarkByXYDistanceWithCrossPage(PdfReader pdfReader, PdfContentByte pdfContentByte, int pagen) {

		// 获取PDF原始数据获取宽、高和旋转度数
		Rectangle rectangle = pdfReader.getPageSizeWithRotation(pagen);
		float pageWidth = rectangle.getWidth();
		float pageHeight = rectangle.getHeight();
		// Text width is estimated as character count times font size, e.g. 4 characters at 40 give
		// a 160 by 40 box, whatever the glyphs.
		float textWidth = text.length() * fontSize;
		float textHeight = fontSize;

		// rotation is reduced in place, so the field itself changes.
		rotation = rotation % 360;
		double radianRotation = Math.toRadians(rotation);
		// pageFirstX still 0 marks the first call on this instance; later pages derive their start
		// from the previous page.
		if (pageFirstX == 0) {
			// 首页起始水印x坐标
			pageFirstX = (float) ((textWidth * absCos(radianRotation) / 2) + textHeight * absSin(radianRotation) + marginLeft);
			// 首页起点Y坐标
			pageFirstY = (float) (pageHeight - ((textWidth * absSin(radianRotation) / 2) + textHeight * absCos(radianRotation)) - this.marginTop);
			// For 160x40 text at 45 degrees with no margins the first anchor is 160*0.707/2 +
			// 40*0.707 = 84.85 in from the left and 84.85 below the top; columns then follow every
			// xDistance while within the page width.
			float xInRow = pageFirstX;
			xAxisInRow.add(xInRow);
			while (true) {
				xInRow += xDistance;
				if (xInRow > pageWidth) {
					break;
				}
				xAxisInRow.add(xInRow);
			}
		} else {
			// 非首页 x、y坐标跟前一页相关
			float xOffset = pageWidth - prePageWidth;
			// Columns keep their position relative to the page centre when page widths differ.
			pageFirstX += (xOffset / 2);
			// The gap below the previous page's last row plus the gap above this first row equals
			// yDistance, e.g. yDistance 200 and a last row at 57 give a first row 143 below the
			// top.
			pageFirstY = pageHeight - (yDistance - prePageLastRowY);
			float xInRow = pageFirstX;
			xAxisInRow.add(xInRow);
			// At most as many columns as the previous page had; ones past the page width are
			// dropped.
			for (int i = 0; i < prePageColumnNum - 1; i++) {
				xInRow += xDistance;
				if (xInRow <= pageWidth) {
					xAxisInRow.add(xInRow);
				}
			}
		}

		// Rows go down by yDistance until they would fall below 0, so the list always holds at
		// least the first row.
		List<Float> yAxisInColumn = new ArrayList<Float>();
		float yInColumn = pageFirstY;
		yAxisInColumn.add(yInColumn);
		while (true) {
			yInColumn -= yDistance;
			if (yInColumn < 0) {
				break;
			}
			yAxisInColumn.add(yInColumn);
		}

		// multiTextWatermark identifies the first and last rows by comparing against these two
		// values.
		pageFirstRowY = pageFirstY;
		pageLastRowY = yAxisInColumn.get(yAxisInColumn.size() - 1);

		// x and y are passed through the fields because multiTextWatermark and checkCrossPage read
		// them from there.
		for (float yTemp : yAxisInColumn) {
			for (float xTemp : xAxisInRow) {
				this.x = xTemp;
				this.y = yTemp;
				multiTextWatermark(pdfReader, pdfContentByte, pagen);
			}
		}

		// 储存前一页最后一行y坐标
		prePageLastRowY = yAxisInColumn.get(yAxisInColumn.size() - 1);
		// The last row, column count and width recorded here are what the next page's call reads.
		prePageColumnNum = xAxisInRow.size();
		// 设置前一页宽
		prePageWidth = pageWidth;
		// Removing the list from itself empties it, so the next page builds its columns afresh.
		xAxisInRow.removeAll(xAxisInRow);
		yAxisInColumn.retainAll(yAxisInColumn);
	}

	/**
	 * 通过指定文字水印间距，每页独立添加
	 * @param pdfReader
	 * @param pdfContentByte
	 * @param pagen
	 * @throws DocumentException
	 */
	private void textWatermarkByXYDistanceWithoutCrossPage(PdfReader pdfReader, PdfContentByte pdfContentByte, int pagen) throws DocumentException {

		Rectangle rectangle = pdfReader.getPageSizeWithRotation(pagen);
		float pageWidth = rectangle.getWidth();
		float pageHeight = rectangle.getHeight();
		float width = 0,height = 0;
		// Image marks use the image's plain size instead of the text estimate.
		if("1".equals(type)) {
			width = text.length() * fontSize;
			height = fontSize;
		}else {
			width = image.getPlainWidth();
			height = image.getPlainHeight();
		}
		rotation = rotation % 360;
		double radianRotation = Math.toRadians(rotation);
		// 获取某一点的x、y坐标
		float xStartPoint = (float) ((width * absCos(radianRotation)/2) + (height * absSin(radianRotation)) + marginLeft);
		// Same start formula as the cross-page variant, but the grid is rebuilt from it on every
		// page without reading state from earlier pages.
		float yStartPoint = (float) (pageHeight - ((width * absSin(radianRotation)/2) + (height * absCos(radianRotation))) - this.marginTop);

		// The x and y fields are overwritten with the start point.
		x = xStartPoint;
		y = yStartPoint;

		List<Float> xAxisInRow = new ArrayList<Float>();
		List<Float> yAxisInColumn = new ArrayList<Float>();
		float xInRow = xStartPoint;
		float yInColumn = yStartPoint;

		xAxisInRow.add(xInRow);
		yAxisInColumn.add(yInColumn);

		while (true) {
			xInRow += xDistance;
			if (xInRow > pageWidth) {
				break;
			}
			xAxisInRow.add(xInRow);
		}
		while (true) {
			yInColumn -= yDistance;
			if (yInColumn < 0) {
				break;
			}
			yAxisInColumn.add(yInColumn);
		}

		for (float yTemp : yAxisInColumn) {
			for (float xTemp : xAxisInRow) {
				if("1".equals(type)) {
					watermarkWithText(pdfContentByte, xTemp, yTemp);
				}else {
					// Images here are anchored by their lower-left corner; imageCenter is not
					// applied in this layout.
					image.setRotationDegrees(rotation);
					image.setAbsolutePosition(xTemp,yTemp);
					pdfContentByte.addImage(image);
				}
			}
		}
		// 储存前一页最后一行y坐标
		this.prePageLastRowY = yAxisInColumn.get(yAxisInColumn.size() - 1);
		this.prePageColumnNum = xAxisInRow.size();
	}

	/**
	 * 铺满页，跨页铺，每页独立铺满。如果是旋转类型，请在设置setDensity后调用本方法，横纵间隔距离相等为宽高之较大值。
	 * 
	 * @param pdfReader
	 * @param pdfContentByte
	 * @param pagen
	 */
	private void equidistanceWatermarkWithCrossPage(PdfReader pdfReader, PdfContentByte pdfContentByte, int pagen) {

		// 获取PDF原始数据获取宽、高和旋转度数
		Rectangle rectangle = pdfReader.getPageSizeWithRotation(pagen);
		float pageWidth = rectangle.getWidth();
		float pageHeight = rectangle.getHeight();
		float textHeight = fontSize;

		// 求水印横纵向间距
		if (pageFirstX == 0) {
			// Spacing is worked out only on the first page and reused unchanged for later pages.
			double[] length = getHorizontalAndVerticalLength(pdfReader, pdfContentByte, pagen);
			double minXDistance = length[0];
			double minYDistance = length[1];
			if(density <= 0 || density > 1) {
				density = DEFAULT_DENSITY;
			}
			// Spacing is the rotated extent divided by density, then both take the larger value,
			// e.g. extents 84.85 and 141.42 at density 0.5 give 169.7 and 282.84, so both become
			// 282.84.
			xDistance = (float) (minXDistance / density);
			yDistance = (float) (minYDistance / density);
			//默认为xy之较大值
			xDistance = yDistance = xDistance > yDistance ? xDistance : yDistance;
			//防止首页横纵间隔距离过大
			float maxDistance = Math.min(pageWidth, pageHeight);
			// Capped at the shorter page side, e.g. 595 on a 595x842 page.
			if(xDistance > maxDistance) {
				xDistance = yDistance = maxDistance;
			}
		}

		if (pageFirstX == 0) {
			startPage = true;
			pageFirstY = pageHeight / 2;
		} else {
			// startPage must be set before getXYCoordinateList, which on later pages limits
			// columns to the previous page's count.
			startPage = false;
			// e.g. yDistance 200 and a previous last row of 21 on an 842-high page give 663; with
			// no room for a row above it, 663 becomes both the centre and the first row.
			pageFirstY = pageHeight - (yDistance - prePageLastRowY);
		}
		// This also makes pageFirstX non-zero, which sends later calls into the follow-on branches
		// above.
		pageFirstX = pageWidth / 2;
		// 获取XY坐标集合
		Map<Character, List<Float>> xYCoordinateMap = getXYCoordinateList(pageFirstX,
				pageFirstY, xDistance, yDistance, pageWidth, pageHeight);
		List<Float> xList = xYCoordinateMap.get('x');
		List<Float> yList = xYCoordinateMap.get('y');

		// 更新前一页水印列数，作为下页首行水印参照
		prePageColumnNum = xList.size();
		// Each point goes through multiTextWatermark via the x and y fields, which adds the
		// spill-over copies at page edges.
		for (float x : xList) {
			for (float y : yList) {

				this.x = x;
				this.y = y;
				multiTextWatermark(pdfReader, pdfContentByte, pagen);
			}
		}
		// 储存前一页最后一行y坐标
		prePageLastRowY = pageLastRowY;
	}

	/**
	 * 每页独立铺满，页面左右两端间隔应平均最美观
	 * 
	 * @param pdfReader
	 * @param pdfContentByte
	 * @param pagen
	 * @throws DocumentException
	 */
	private void equidistanceWatermarkWithoutCrossPage(PdfReader pdfReader, PdfContentByte pdfContentByte, int pagen) throws DocumentException {

		// 获取PDF原始数据获取宽、高和旋转度数
		Rectangle rectangle = pdfReader.getPageSizeWithRotation(pagen);
		float pageWidth = rectangle.getWidth();
		float pageHeight = rectangle.getHeight();

		// Unlike the cross-page variant, spacing is recomputed on every page and not capped at the
		// page size.
		double[] length = getHorizontalAndVerticalLength(pdfReader, pdfContentByte, pagen);
		double minXDistance = length[0];
		double minYDistance = length[1];
		if(density <= 0 || density > 1) {
			density = DEFAULT_DENSITY;
		}
		xDistance = (float) (minXDistance / density);
		yDistance = (float) (minYDistance / density);
		//默认为xy之较大值
		xDistance = yDistance = xDistance > yDistance ? xDistance : yDistance;
		// 页面中点坐标
		float pageMidPointX = pageWidth / 2;
		float pageMidPointY = pageHeight / 2;

		// 获取水印XY坐标集合
		Map<Character, List<Float>> xYCoordinateMap = getXYCoordinateList(pageMidPointX, pageMidPointY, xDistance, yDistance, pageWidth, pageHeight);

		// The grid is centred on the page midpoint and spreads out by the spacing in all four
		// directions.
		List<Float> xList = xYCoordinateMap.get('x');
		List<Float> yList = xYCoordinateMap.get('y');

		for (float x : xList) {
			for (float y : yList) {
				this.x = x;
				this.y = y;
				if("1".equals(type)) {
					watermarkWithText(pdfContentByte, x, y);
				}else {//图片水印
					image.setRotationDegrees(rotation);
					// imageCenter makes each grid point the image centre; otherwise the point is
					// the lower-left corner.
					if (imageCenter) {
						image.setAbsolutePosition(x - image.getScaledWidth() / 2, y - image.getScaledHeight() / 2);
					} else {
						image.setAbsolutePosition(x, y);
					}
					pdfContentByte.addImage(image);
				}
			}
		}
	}

	/**
	 * 判断水印是否跨页
	 * 
	 * @param pdfReader
	 * @param pageNum
	 * @return
	 */
	private int[] checkCrossPage(PdfReader pdfReader, int pageNum) {
		// int[0] 跨页标志位
		// int[1] 上跨页标志位
		// int[2] 下跨页标志位
		int[] crossPage = new int[3];

		// 文字宽
		float textWidth = text.length() * fontSize;
		// 文字高度
		float textHeight = fontSize;

		// 获取PDF页面高度
		float pageHeight = pdfReader.getPageSizeWithRotation(pageNum).getHeight();

		// The diagonal and its angle describe the text box for rotation, e.g. 160x40 gives 164.92
		// and about 14.04 degrees.
		float diagonal = (float) Math.sqrt(Math.pow(textWidth, 2) + Math.pow(textHeight, 2));

		double diagonalAngle = Math.atan(textHeight / textWidth);

		double textVerticalHeight = 0;

		// 水印旋转角度
		float quadrant = rotation % 360;
		double rotationInRadians = Math.toRadians(quadrant);
		// At 0 degrees only text taller than the page counts, and it is flagged as crossing the
		// top.
		if (quadrant == 0) {
			if (textHeight > pageHeight) {
				crossPage[0] = 1;
				crossPage[1] = 1;
			}
		} else if (quadrant == 180) {
			// At 180 degrees the text is flagged as crossing the bottom when y is less than its
			// height.
			if (y < textHeight) {
				crossPage[0] = 1;
				crossPage[2] = 1;
			}
		} else if (quadrant == 90 || quadrant == 270) {
			// At 90 or 270 degrees the text stands upright around y, reaching half its width up
			// and half down.
			if (pageHeight - y < textWidth / 2) {
				crossPage[0] = 1;
				crossPage[1] = 1;
			}
			if (y < textWidth / 2) {
				crossPage[0] = 1;
				crossPage[2] = 1;
			}
		} else {
			// 文字中点至上端或者下端距离
			double gap = textHeight / 2 * absCos(rotationInRadians);

			// toUp is half the rotated vertical extent plus or minus the half-height offset,
			// depending on the quadrant; toBottom is the rest of the extent.
			if (0 < quadrant && quadrant < 90) {
				textVerticalHeight = diagonal * absSin(rotationInRadians + diagonalAngle);
				toUp = textVerticalHeight / 2 + gap;
			} else if (90 < quadrant && quadrant < 180) {
				textVerticalHeight = diagonal * absSin(rotationInRadians - diagonalAngle);
				toUp = textVerticalHeight / 2 - gap;
			} else if (180 < quadrant && quadrant < 270) {
				textVerticalHeight = diagonal * absSin(rotationInRadians + diagonalAngle);
				toUp = textVerticalHeight / 2 - gap;
			} else if (270 < quadrant && quadrant < 360) {
				textVerticalHeight = diagonal * absSin(rotationInRadians - diagonalAngle);
				toUp = textVerticalHeight / 2 + gap;
			}

			// e.g. 160x40 at 45 degrees: extent 141.42, gap 14.14, toUp 84.85, toBottom 56.57.
			toBottom = textVerticalHeight - toUp;

			if (y + toUp > pageHeight) {
				crossPage[0] = 1;
				crossPage[1] = 1;
			}
			if (y < toBottom) {
				crossPage[0] = 1;
				crossPage[2] = 1;
			}
		}
		return crossPage;
	}

	/**
	 * 求绝对值|sin()|
	 * 
	 * @param radian
	 * @return
	 */
	private double absSin(double radian) {
		// Absolute values keep the projected lengths non-negative in every quadrant.
		return Math.abs(Math.sin(radian));
	}

	/**
	 * 求绝对值|cos()|
	 * 
	 * @param radian
	 * @return
	 */
	private double absCos(double radian) {
		return Math.abs(Math.cos(radian));
	}

	/**
	 * 支持跨页
	 * 
	 * @param pdfReader
	 * @param pdfContentByte
	 * @param pagen
	 */
	private void multiTextWatermark(PdfReader pdfReader, PdfContentByte pdfContentByte, int pagen) {

		if (crossPage) {
			// Flags are stored under the page number; each point overwrites them, so a page's
			// entry ends up holding the flags of its last point.
			int[] crossPageArray = checkCrossPage(pdfReader, pagen);

			pageCrossPageMap.put(pagen, crossPageArray);

			Rectangle rectangle = pdfReader.getPageSizeWithRotation(pagen);
			float pageWidth = rectangle.getWidth();
			float pageHeight = rectangle.getHeight();
			int totalNumberOfPages = pdfReader.getNumberOfPages();
			// 判断是否是首行、首列，且非首页(不需要添加首页下端的水印)
			if (pagen != 1) {
				// On pages after the first, first-row marks get a partner at pageHeight +
				// prePageLastRowY when the previous page's stored flags show a bottom crossing, so
				// the lower part of the previous page's last row shows at this page's top.
				if (y == pageFirstRowY) {
					if (pageCrossPageMap.size() > 0 && pageCrossPageMap.containsKey(pagen - 1)) {
						// 同时跨上下页则需添加与前一页中上部对应的水印(首行x坐标都一致)，否则不需添加
						int[] prePageCrossPageInfo = pageCrossPageMap.get(pagen - 1);
						if (prePageCrossPageInfo[0] == 1 && prePageCrossPageInfo[2] == 1) {
							watermarkWithText(pdfContentByte, x, pageHeight + prePageLastRowY);
						}
					}
				}
			}
			// 判断是否是末行，且非末页(不需要添加末页下端的水印)
			if (pagen != totalNumberOfPages) {
				// On pages before the last, a last-row mark gets a copy one yDistance lower when
				// that copy's top (y - yDistance + toUp) reaches above 0; e.g. y 21, yDistance
				// 200, toUp 84.85 give -94.15, so no copy.
				if (y == pageLastRowY) {
					// 上下间距小于跨上页距离，则需添加与下一页中下部对应的水印(注意末行x坐标都一致，下页水印对齐)
					if (yDistance - y < toUp) {
						watermarkWithText(pdfContentByte, x, y - yDistance);
					}
				}
			}
			pageWidthMap.put(pagen, pageWidth);
		}
		// The mark itself is always drawn at (x, y).
		watermarkWithText(pdfContentByte, x, y);
	}

	/**
	 * 获取文字旋转后的长宽，获取文字旋转后对应的坐标点
	 * @param pdfReader
	 * @param pdfContentByte
	 * @param pagen
	 * @return 长宽
	 */
	private double[] getHorizontalAndVerticalLength(PdfReader pdfReader, PdfContentByte pdfContentByte, int pagen) {

		double[] horizontalAndVerticalLength = new double[2];
		float width = 0,height = 0;
		if("1".equals(type)) {
			width = text.length() * fontSize;
			height = fontSize;
		}else {
			width = image.getPlainWidth();
			height = image.getPlainHeight();
		}

		if(density <= 0 || density > 1) {
			density = DEFAULT_DENSITY;
		}
		// 以下参数都是默认逆时针适用，其他顺时针参照逆时针特长角分割
		float quadrant = ((rotation % 360) + 360) % 360;
		// The angle was normalised into 0-360 just above, e.g. -30 becomes 330.
		double rotationInRadians = Math.toRadians(quadrant);

		// 文字的对角线长度
		double textDiagonal = Math.sqrt(Math.pow(width, 2) + Math.pow(height, 2));
		// 文字宽、高对角线倾斜角
		double diagonalAngle = Math.atan(height / width);
		// 文字旋转后的垂直长度
		double textVerticalHeight = 0;
		// 文字旋转后的水平长度
		double textHorizontalLength = 0;
		// 取特长角进行分割
		if (quadrant == 0 || quadrant == 180) {
			// Right angles use the plain width and height, swapped at 90 and 270.
			textVerticalHeight = height;
			textHorizontalLength = width;
		} else if (quadrant == 90 || quadrant == 270) {
			textVerticalHeight = width;
			textHorizontalLength = height;
		} else if (0 < quadrant && quadrant < 90) {
			// Otherwise both lengths are projections of the diagonal at its angle plus the
			// rotation folded into the first quadrant, e.g. 160x40 at 45 degrees: 59.04 degrees in
			// total, vertical 141.42, horizontal 84.84.
			textVerticalHeight = textDiagonal * absSin(rotationInRadians + diagonalAngle);
			textHorizontalLength = textDiagonal * absCos(rotationInRadians + diagonalAngle);
		} else if (90 < quadrant && quadrant < 180) {
			double inRadians_180 = Math.toRadians(180);
			textVerticalHeight = textDiagonal * absSin(inRadians_180 - rotationInRadians + diagonalAngle);
			textHorizontalLength = textDiagonal * absCos(inRadians_180 - rotationInRadians + diagonalAngle);
		} else if (180 < quadrant && quadrant < 270) {
			double inRadians_180 = Math.toRadians(180);
			textVerticalHeight = textDiagonal * absSin(rotationInRadians - inRadians_180 + diagonalAngle);
			textHorizontalLength = textDiagonal * absCos(rotationInRadians - inRadians_180 + diagonalAngle);
		} else if (270 < quadrant && quadrant < 360) {
			double inRadians_360 = Math.toRadians(360);
			textVerticalHeight = textDiagonal * absSin(inRadians_360 - rotationInRadians + diagonalAngle);
			textHorizontalLength = textDiagonal * absCos(inRadians_360 - rotationInRadians + diagonalAngle);
		}
		// Index 0 is horizontal and 1 vertical; callers divide both by density.
		horizontalAndVerticalLength[0] = textHorizontalLength;
		horizontalAndVerticalLength[1] = textVerticalHeight;

		return horizontalAndVerticalLength;
	}

	/**
	 * 获取XY坐标集合
	 * 
	 * @param pageMidPointX
	 * @param pageMidPointY
	 * @param xDistance
	 * @param yDistance
	 * @param pageWidth
	 * @param pageHeight
	 * @return
	 */
	private Map<Character, List<Float>> getXYCoordinateList(float pageMidPointX, float pageMidPointY,
															float xDistance, float yDistance, float pageWidth, float pageHeight) {

		// X、Y坐标集合
		Map<Character, List<Float>> xYCoordinateMap = new HashMap<Character, List<Float>>();

		List<Float> xList = new ArrayList<Float>();
		List<Float> yList = new ArrayList<Float>();

		// 中点左右两侧
		float leftXCoordinate = pageMidPointX;
		float rightXCoordinate = pageMidPointX;
		// When not crossing pages, or on the first page, columns fill outward from the centre
		// until past an edge, e.g. centre 297.5, spacing 200 and width 595 give 97.5, 297.5,
		// 497.5.
		if (!(crossPage && !startPage)) {
			while (true) {
				leftXCoordinate -= xDistance;
				if (leftXCoordinate < 0) {
					break;
				}
				xList.add(leftXCoordinate);
			}
			xList.add(pageMidPointX);
			while (true) {
				rightXCoordinate += xDistance;
				if (rightXCoordinate > pageWidth) {
					break;
				}
				xList.add(rightXCoordinate);
			}
		} else {
			// 每行水印数量跟前一页第一行列数相同
			for (int i = 0; i < prePageColumnNum / 2; i++) {
				leftXCoordinate -= xDistance;
				if (leftXCoordinate > 0) {
					xList.add(leftXCoordinate);
				}
			}
			xList.add(pageMidPointX);
			for (int i = 0; i < prePageColumnNum / 2; i++) {
				rightXCoordinate += xDistance;
				if (rightXCoordinate < pageWidth) {
					xList.add(rightXCoordinate);
				}
			}
		}
		// 中点上下方
		float upYCoordinate = pageMidPointY;
		float bottomYCoordinate = pageMidPointY;

		// Rows above the centre are added bottom to top, so the last one added is the top row.
		while (true) {
			upYCoordinate += yDistance;
			if (upYCoordinate > pageHeight) {
				break;
			}
			yList.add(upYCoordinate);
		}
		int upYListSize = yList.size();
		// With no row above the centre, the centre is the first row; e.g. centre 421, spacing 200
		// and height 842 give rows 621 and 821, so the first row is 821.
		pageFirstRowY = upYListSize >= 1 ? yList.get(yList.size() - 1) : pageMidPointY;
		yList.add(pageMidPointY);

		while (true) {
			bottomYCoordinate -= yDistance;
			if (bottomYCoordinate < 0) {
				break;
			}
			yList.add(bottomYCoordinate);
		}
		int yListSize = yList.size();
		// Likewise the lowest row below the centre, or the centre if there is none; the example
		// continues with 221 and 21, so the last row is 21.
		pageLastRowY = yListSize > upYListSize ? yList.get(yList.size() - 1) : pageMidPointY;

		xYCoordinateMap.put('x', xList);
		xYCoordinateMap.put('y', yList);
		return xYCoordinateMap;
	}

	@Override
	public Object clone() throws CloneNotSupportedException {
		// After super.clone the graphics state is replaced and the list and both maps are copied,
		// so the clone's page state stays separate; the int arrays inside pageCrossPageMap are
		// still shared.
		PdfWatermark pdfWatermark =  (PdfWatermark)super.clone();
		pdfWatermark.gstate = new PdfGState();
		pdfWatermark.xAxisInRow = new ArrayList<Float>(this.xAxisInRow);
		pdfWatermark.pageWidthMap = new HashMap<Integer,Float>(this.pageWidthMap);
		pdfWatermark.pageCrossPageMap = new HashMap<Integer,int[]>(this.pageCrossPageMap);
		return pdfWatermark;
	}
}
