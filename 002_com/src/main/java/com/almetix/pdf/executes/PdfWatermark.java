/*
 * Stamps a text or image watermark onto one PDF page per call, through the stamper's over-content
 * layer, inside a marked-content sequence and a shared transparency state. Text can be a single
 * stamp or a grid of stamps laid out either by fixed x/y spacing or by a density factor derived
 * from the rotated text's extents. In cross-page mode, stamps that would run past the top or
 * bottom edge are repeated on the neighbouring page. That mode keeps the previous page's width,
 * last row and column count in instance fields, so one instance must be called page by page in
 * order.
 */
package com.almetix.pdf.executes;

import com.BriviLin.text.BaseColor;
import com.BriviLin.text.DocumentException;
import com.BriviLin.text.Element;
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
 * Holds both the settings and the running layout state between calls, so an instance should not be
 * shared between documents or reused after a run without resetting its state.
 */
public class PdfWatermark extends KGExecute {

    /**
     * <pre>
     * 水印名字
     * </pre>
     */
    private String watermarkName = "ALMETIX";
    /**
     * <pre>
     * 水印文本内容
     * </pre>
     */
    private String text = "示例水印文字";
    /**
     * Drawn at (x, y) by execute when the type is "2"; it is not null-checked there, so setImage
     * must be called first.
     */
    private Image image;
    /**
     * <pre>
     * 字体
     * 默认STSongStd-Light
     * </pre>
     */
    private BaseFont baseFont;
    /**
     * <pre>
     * 字号大小
     * 默认40F
     * </pre>
     */
    private float fontSize = 40f;
    /**
     * <pre>
     * 旋转角度
     * 默认45F
     * </pre>
     */
    private float rotation = 45f;
    /**
     * <pre>
     * 颜色
     * 默认红色
     * </pre>
     */
    private BaseColor color = BaseColor.RED;
    /**
     * <pre>
     * 对齐方式
     * 默认居中
     * </pre>
     */
    private int alignment = Element.ALIGN_CENTER;
    /**
     * <pre>
     * 水印位置
     * </pre>
     */
    private float x;
    /**
     * Also overwritten by the batch layouts with each stamp point in turn, so after a batch run x
     * and y hold the last point drawn.
     */
    private float y;
    /**
     * <pre>
     * 透明度
     * 默认0.5F
     * </pre>
     */
    private float fillOpacity = 0.5f;
    /**
     * One graphics state is reused for every page; execute writes the current fillOpacity into it
     * before each use.
     */
    private PdfGState gstate = new PdfGState();
    /**
     * <pre>
     * 1:文本水印
     * 2:图片水印
     * </pre>
     */
    private String type;
    /**
     * <pre>
     * 跨页
     * </pre>
     */
    private boolean crossPage = false;
    /**
     * <pre>
     * 缺省首末页
     * </pre>
     */
    private boolean hideFirstAndLast = true;
    /**
     * <pre>
     * 上一页的宽度
     * </pre>
     */
    private float prePageWidth = -1;
    /**
     * Filled per page with the rotated page width in multiTextWatermark.
     */
    private Map<Integer, Float> pageWidthMap = new HashMap<Integer, Float>();
    /**
     * <pre>
     * 根据x、y轴距离批量添加水印
     * </pre>
     */
    private boolean byXYDistance = false;
    /**
     * Spacing between grid columns and rows; set by setXYDistance or computed by the density
     * layouts.
     */
    private float xDistance;
    private float yDistance;
    /**
     * <pre>
     * 上边距
     * </pre>
     */
    private float marginTop = 0f;
    /**
     * <pre>
     * 左边距
     * </pre>
     */
    private float marginLeft = 0f;
    /**
     * y of the last row on the previous page; the next page's first row is placed yDistance -
     * prePageLastRowY below its top edge so the vertical rhythm continues.
     */
    private float prePageLastRowY;
    /**
     * Lowest row of the current page; multiTextWatermark compares it with == against this.y, so it
     * must be the same float value that is assigned to y.
     */
    private float pageLastRowY;
    /**
     * Column count of the previous page; later cross-page pages reuse it to keep the same columns.
     */
    private int prePageColumnNum;
    /**
     * Zero means no cross-page batch page has been laid out yet; the first page sets it to a
     * nonzero value, which switches the later calls to continuation mode.
     */
    private float pageFirstX;
    private float pageFirstY;
    /**
     * Reused across pages and emptied at the end of each cross-page distance layout, so each page
     * starts from an empty list.
     */
    private List<Float> xAxisInRow = new ArrayList<Float>();
    /**
     * Vertical extent of the rotated text above and below its anchor; only the oblique-angle
     * branch of checkCrossPage sets these, so other angles keep the last values.
     */
    private double toUp;
    private double toBottom;
    /**
     * <pre>
     * 根据水印疏密批量添加水印
     * </pre>
     */
    private boolean byDensity = false;
    /**
     * Valid range is (0, 1]; anything else is replaced with DEFAULT_DENSITY before use. Smaller
     * values spread stamps further apart, since the spacing is divided by the density.
     */
    private float density = 0.5f;
    private static final float DEFAULT_DENSITY = 0.5f;
    /**
     * Topmost row of the current page, compared with == in multiTextWatermark to detect the first
     * row.
     */
    private float pageFirstRowY;
    /**
     * True when getXYCoordinateList should fill the full width instead of reusing the previous
     * page's column count.
     */
    private boolean startPage = true;
    /**
     * <pre>
     * key：页码
     * value：3位数组
     * 下标0   水印点是否跨页
     * 下标1   水印点从下往上是否跨页
     * 下标2   水印点从上往下是否跨页
     * 0：否
     * 1：是
     * </pre>
     */
    private Map<Integer, int[]> pageCrossPageMap = new HashMap<Integer, int[]>();

    /**
     * <pre>
     * 获取水印名字
     * </pre>
     *
     * @return
     */
    public String getWatermarkName() {
        return watermarkName;
    }

    /**
     * <pre>
     * 设置水印名字
     * </pre>
     *
     * @param watermarkName
     */
    public void setWatermarkName(String watermarkName) {
        this.watermarkName = watermarkName;
    }

    /**
     * <pre>
     * 获取文本水印
     * </pre>
     *
     * @return
     */
    public String getText() {
        return text;
    }

    /**
     * <pre>
     * 设置文本水印
     * </pre>
     *
     * @param text
     */
    public void setText(String text) {
        this.type = "1";
        this.text = text;
    }

    /**
     * <pre>
     * 获取Image图片水印
     * </pre>
     *
     * @return
     */
    public Image getImage() {
        return image;
    }

    /**
     * <pre>
     * 设置Image图片水印
     * </pre>
     *
     * @param image
     */
    public void setImage(Image image) {
        this.type = "2";
        this.image = image;
    }

    /**
     * <pre>
     * 获取baseFont字体
     * </pre>
     *
     * @return
     */
    public BaseFont getBaseFont() {
        return baseFont;
    }

    /**
     * <pre>
     * 设置baseFont字体
     * </pre>
     *
     * @param baseFont
     */
    public void setBaseFont(BaseFont baseFont) {
        this.baseFont = baseFont;
    }

    /**
     * <pre>
     * 获取字体大小
     * </pre>
     *
     * @return
     */
    public float getFontSize() {
        return fontSize;
    }

    /**
     * <pre>
     * 设置字体大小
     * </pre>
     *
     * @param fontSize
     */
    public void setFontSize(float fontSize) {
        this.fontSize = fontSize;
    }

    /**
     * <pre>
     * 获取水印旋转角度
     * </pre>
     *
     * @return
     */
    public float getRotation() {
        return rotation;
    }

    /**
     * <pre>
     * 设置水印旋转角度
     * </pre>
     *
     * @param rotation
     */
    public void setRotation(float rotation) {
        this.rotation = rotation;
    }

    /**
     * <pre>
     * 获取颜色
     * </pre>
     *
     * @return
     */
    public BaseColor getColor() {
        return color;
    }

    /**
     * <pre>
     * 设置颜色
     * </pre>
     *
     * @param color
     */
    public void setColor(BaseColor color) {
        this.color = color;
    }

    /**
     * <pre>
     * 获取对齐方式
     * </pre>
     *
     * @return
     */
    public int getAlignment() {
        return alignment;
    }

    /**
     * <pre>
     * 设置对齐方式
     * </pre>
     *
     * @param alignment
     */
    public void setAlignment(int alignment) {
        this.alignment = alignment;
    }

    /**
     * <pre>
     * 获取水印x轴坐标
     * </pre>
     *
     * @return
     */
    public float getX() {
        return x;
    }

    /**
     * <pre>
     * 设置水印x轴坐标
     * </pre>
     *
     * @param x
     */
    public void setX(float x) {
        this.x = x;
    }

    /**
     * <pre>
     * 获取水印y轴坐标
     * </pre>
     *
     * @return
     */
    public float getY() {
        return y;
    }

    /**
     * <pre>
     * 设置水印y轴坐标
     * </pre>
     *
     * @param y
     */
    public void setY(float y) {
        this.y = y;
    }

    /**
     * <pre>
     * 设置水印坐标
     * </pre>
     *
     * @param x
     * @param y
     */
    public void setPosition(float x, float y) {
        this.x = x;
        this.y = y;
    }

    /**
     * <pre>
     * 获取透明度
     * </pre>
     *
     * @return
     */
    public float getFillOpacity() {
        return fillOpacity;
    }

    /**
     * <pre>
     * 设置透明度
     * </pre>
     *
     * @param fillOpacity
     */
    public void setFillOpacity(float fillOpacity) {
        this.fillOpacity = fillOpacity;
    }

    /**
     * <pre>
     * 获取跨页
     * </pre>
     *
     * @return
     */
    public boolean isCrossPage() {
        return crossPage;
    }

    /**
     * <pre>
     * 设置跨页
     * </pre>
     *
     * @param crossPage
     */
    public void setCrossPage(boolean crossPage) {
        this.crossPage = crossPage;
    }

    /**
     * <pre>
     * 是否缺省首末页
     * </pre>
     *
     * @return
     */
    public boolean isHideFirstAndLast() {
        return hideFirstAndLast;
    }

    /**
     * <pre>
     * 设置缺省首末页
     * </pre>
     *
     * @param hideFirstAndLast
     */
    public void setHideFirstAndLast(boolean hideFirstAndLast) {
        this.hideFirstAndLast = hideFirstAndLast;
    }

    /**
     * <pre>
     * 根据x、y轴距离批量添加水印
     * </pre>
     *
     * @param xDistance x轴距离
     * @param yDistance y轴距离
     * @param marginLeft 左边距
     * @param marginTop 上边距
     */
    public void setXYDistance(float xDistance, float yDistance, float marginLeft, float marginTop) {
        this.byXYDistance = true;
        this.xDistance = xDistance;
        this.yDistance = yDistance;
        this.marginLeft = marginLeft;
        this.marginTop = marginTop;
    }

    /**
     * <pre>
     * 根据水印疏密批量添加水印
     * </pre>
     *
     * @param density 水印疏密
     */
    public void setDensity(float density) {
        this.byDensity = true;
        this.density = density;
    }

    /**
     * Chooses the layout from the flags: the distance grid wins over density, which wins over a
     * single stamp. An unset type draws nothing but still writes the empty marked sequence.
     */
    @Override
    public void execute(PdfReader pdfReader, PdfStamper pdfStamper, int pagen) throws DocumentException, IOException {
        // The opacity setter only stores the value, so it takes effect here on the next page
        // stamped.
        gstate.setFillOpacity(fillOpacity);
        if (null == baseFont) {
            // Created lazily once and then kept, so a font set afterwards still replaces it; the
            // font is not embedded in the output.
            baseFont = BaseFont.createFont("STSongStd-Light", "UniGB-UCS2-H", BaseFont.NOT_EMBEDDED);
        }
        PdfContentByte pdfContentByte = pdfStamper.getOverContent(pagen);
        // Must be paired with endMarkedContentSequence at the end of this method; every branch
        // below falls through to that call.
        pdfContentByte.beginMarkedContentSequence(new PdfName(watermarkName));
        pdfContentByte.setGState(gstate);
        // The type is "1" after setText and "2" after setImage; the last setter called wins.
        if ("1".equals(type)) {
        	// 根据x、y轴距离批量添加水印
            if (byXYDistance) {
                if (crossPage) {
                    textWatermarkByXYDistanceWithCrossPage(pdfReader, pdfContentByte, pagen);
                } else {
                    textWatermarkByXYDistanceWithoutCrossPage(pdfReader, pdfContentByte, pagen);
                }
            } else if (byDensity) {
            	// 根据水印疏密批量添加水印
                if (crossPage) {
                    equidistanceWatermarkWithCrossPage(pdfReader, pdfContentByte, pagen);
                } else {
                    equidistanceWatermarkWithoutCrossPage(pdfReader, pdfContentByte, pagen);
                }
            } else {
                textWatermark(pdfReader, pdfContentByte, pagen);
            }
        } else if ("2".equals(type)) {
            image.setAbsolutePosition(x, y);
            pdfContentByte.addImage(image);
        }
        pdfContentByte.endMarkedContentSequence();
    }

    /**
     * Draws one stamp at (x, y). In cross-page mode it may also draw a second copy shifted up by
     * one page height, and it may suppress the stamp on the last page.
     */
    private void textWatermark(PdfReader pdfReader, PdfContentByte pdfContentByte, int pagen) {
        boolean upCross = false;
        // Local copy, so the mirroring below does not change the configured y for later pages.
        float y = this.y;
        if (crossPage) {
            int[] crossPage = checkCrossPage(pdfReader, pagen);
            Rectangle rect = pdfReader.getPageSize(pagen);
            float pageHeight = rect.getHeight();
            float pageWidth = rect.getWidth();
            // For pages rotated a quarter turn, the width and height are swapped so the offsets
            // use the page as it is displayed.
            int pageRotation = pdfReader.getPageRotation(pagen) % 360;
            if (pageRotation == 90 || pageRotation == 270) {
                pageHeight = rect.getWidth();
                pageWidth = rect.getHeight();
            }
            float xOffset = 0f;
            if (crossPage[0] == 1) {
                // Overflow at the top is handled by mirroring y (for example 780 on an 800-high
                // page becomes 20) and treating it like a bottom overflow, so the extra copy lands
                // above this page's top edge.
                if (crossPage[1] == 1) {
                    crossPage[2] = 1;
                    y = pageHeight - y;
                    upCross = true;
                }
                if (crossPage[2] == 1) {
                    // When the previous page had a different width, the copy is shifted by half
                    // the difference: 612 after 595 gives an offset of 8.5.
                    if (prePageWidth != -1) {
                        xOffset = (pageWidth - prePageWidth) / 2;
                    }
                    // With hideFirstAndLast, the first page gets no copy from a nonexistent
                    // earlier page.
                    if (pagen == 1) {
                        if (!hideFirstAndLast) {
                            watermarkWithText(pdfContentByte, x + xOffset, pageHeight + Math.abs(y));
                        }
                    } else {
                        watermarkWithText(pdfContentByte, x + xOffset, pageHeight + Math.abs(y));
                    }
                }
                if (hideFirstAndLast) {
                    // With hideFirstAndLast, an overflowing stamp on the last page is dropped
                    // unless its copy came from a top overflow.
                    if (!upCross && pagen == pdfReader.getNumberOfPages()) {
                        return;
                    }
                }
            }
            // Remembered only in cross-page mode, for the offset on the next page.
            prePageWidth = pageWidth;
        }
        watermarkWithText(pdfContentByte, x, y);
    }

    /**
     * Draws one text stamp at (x, y), anchored by alignment and rotated by rotation in degrees,
     * using the current font, size and colour.
     */
    private void watermarkWithText(PdfContentByte pdfContentByte, float x, float y) {
        pdfContentByte.beginText();
        pdfContentByte.setFontAndSize(baseFont, fontSize);
        pdfContentByte.setColorFill(color);
        pdfContentByte.showTextAligned(alignment, text, x, y, rotation);
        pdfContentByte.endText();
    }

    /**
     * Lays out a grid at fixed spacing that continues from the previous page. The first page
     * starts just inside the top-left corner; each later page starts so the column pattern and row
     * spacing carry over.
     */
    private void textWatermarkByXYDistanceWithCrossPage(PdfReader pdfReader, PdfContentByte pdfContentByte, int pagen) {
        Rectangle rectangle = pdfReader.getPageSizeWithRotation(pagen);
        float pageWidth = rectangle.getWidth();
        float pageHeight = rectangle.getHeight();
        // Width estimate that treats every character as fontSize wide: 6 characters at size 40
        // give 240.
        float textWidth = text.length() * fontSize;
        float textHeight = fontSize;
        // Normalises the shared rotation field in place; Java's % keeps the sign, so -30 stays
        // -30.
        rotation = rotation % 360;
        double radianRotation = Math.toRadians(rotation);
        if (pageFirstX == 0) {
            // Places the first stamp so the rotated text box clears the left and top margins. At
            // 45° with width 240 and height 40, x = 84.9 + 28.3 + marginLeft ≈ 113.1 + marginLeft.
            pageFirstX = (float) (textWidth * absCos(radianRotation) / 2 + textHeight * absSin(radianRotation) + marginLeft);
            pageFirstY = (float) (pageHeight - (textWidth * absSin(radianRotation) / 2 + textHeight * absCos(radianRotation)) - marginTop);
            float xInRow = pageFirstX;
            xAxisInRow.add(xInRow);
            // Adds columns every xDistance while x stays within the page width, so xDistance must
            // be positive or the loop never ends.
            while (true) {
                xInRow += xDistance;
                if (xInRow <= pageWidth) {
                    xAxisInRow.add(xInRow);
                } else {
                    break;
                }
            }
        } else {
            // Shifts the first column by half the width change, to keep the columns aligned with
            // the previous page.
            float xOffset = pageWidth - prePageWidth;
            pageFirstX += (xOffset / 2);
            // Continues the row spacing: with yDistance 200 and a previous last row at 50, the
            // first row sits 150 below the top.
            pageFirstY = pageHeight - (yDistance - prePageLastRowY);
            float xInRow = pageFirstX;
            xAxisInRow.add(xInRow);
            // Reuses the previous column count but drops columns that would pass the right edge.
            for (int i = 0; i < prePageColumnNum - 1; i++) {
                xInRow += xDistance;
                if (xInRow <= pageWidth) {
                    xAxisInRow.add(xInRow);
                }
            }
        }
        List<Float> yAxisInColumn = new ArrayList<Float>();
        float yInColumn = pageFirstY;
        yAxisInColumn.add(yInColumn);
        // Rows go down every yDistance while y ≥ 0, so yDistance must be positive.
        while (true) {
            yInColumn -= yDistance;
            if (yInColumn >= 0) {
                yAxisInColumn.add(yInColumn);
            } else {
                break;
            }
        }
        // Recorded before drawing because multiTextWatermark uses these values to recognise the
        // first and last rows.
        pageFirstRowY = pageFirstY;
        pageLastRowY = yAxisInColumn.get(yAxisInColumn.size() - 1);
        for (float yTemp : yAxisInColumn) {
            for (float xTemp : xAxisInRow) {
                this.x = xTemp;
                this.y = yTemp;
                multiTextWatermark(pdfReader, pdfContentByte, pagen);
            }
        }
        // Saved for the next page's start row and column count.
        prePageLastRowY = yAxisInColumn.get(yAxisInColumn.size() - 1);
        prePageColumnNum = xAxisInRow.size();
        prePageWidth = pageWidth;
        // Empties the shared column list so the next page rebuilds it.
        xAxisInRow.removeAll(xAxisInRow);
        yAxisInColumn.retainAll(yAxisInColumn);
    }

    /**
     * Same fixed-spacing grid, computed fresh for each page from the top-left corner with no
     * carry-over between pages.
     */
    private void textWatermarkByXYDistanceWithoutCrossPage(PdfReader pdfReader, PdfContentByte pdfContentByte, int pagen) {
        Rectangle rectangle = pdfReader.getPageSizeWithRotation(pagen);
        float pageWidth = rectangle.getWidth();
        float pageHeight = rectangle.getHeight();
        float textWidth = text.length() * fontSize;
        float textHeight = fontSize;
        rotation = rotation % 360;
        double radianRotation = Math.toRadians(rotation);
        float xStartPoint = (float) (textWidth * absCos(radianRotation) / 2 + textHeight * absSin(radianRotation) + marginLeft);
        float yStartPoint = (float) (pageHeight - (textWidth * absSin(radianRotation) / 2 + textHeight * absCos(radianRotation)) - marginTop);
        // Stores the first grid point as the configured position.
        this.x = xStartPoint;
        this.y = yStartPoint;
        List<Float> xAxisInRow = new ArrayList<Float>();
        List<Float> yAxisInColumn = new ArrayList<Float>();
        float xInRow = xStartPoint;
        float yInColumn = yStartPoint;
        xAxisInRow.add(xInRow);
        yAxisInColumn.add(yInColumn);
        while (true) {
            xInRow += xDistance;
            if (xInRow <= pageWidth) {
                xAxisInRow.add(xInRow);
            } else {
                break;
            }
        }
        while (true) {
            yInColumn -= yDistance;
            if (yInColumn >= 0) {
                yAxisInColumn.add(yInColumn);
            } else {
                break;
            }
        }
        for (float yTemp : yAxisInColumn) {
            for (float xTemp : xAxisInRow) {
                watermarkWithText(pdfContentByte, xTemp, yTemp);
            }
        }
        // Saved even though this mode does not read it back, so it is available if cross-page mode
        // is switched on.
        prePageLastRowY = yAxisInColumn.get(yAxisInColumn.size() - 1);
        prePageColumnNum = xAxisInRow.size();
    }

    /**
     * <pre>
     * 根据水印疏密批量添加水印（有跨页）
     * </pre>
     *
     * @param pdfReader
     * @param pdfContentByte
     * @param pagen
     */
    private void equidistanceWatermarkWithCrossPage(PdfReader pdfReader, PdfContentByte pdfContentByte, int pagen) {
        // Density grid that continues across pages: spacing is computed once, on the first page,
        // and later pages reuse it and the previous page's last row and column count.
        Rectangle rectangle = pdfReader.getPageSizeWithRotation(pagen);
        float pageWidth = rectangle.getWidth();
        float pageHeight = rectangle.getHeight();
        float textHeight = fontSize;
        if (pageFirstX == 0) {
            // Spacing candidates come from the text height over the sine term and from the rotated
            // text's vertical extent; both are divided by density so lower density spreads the
            // stamps out.
            double minXDistance = textHeight / absSin(rotation);
            double minYDistance = getHorizontalAndVerticalLength(pdfReader, pdfContentByte, pagen)[1];
            if (density <= 0 || density > 1) {
                density = DEFAULT_DENSITY;
            }
            this.xDistance = (float) (minXDistance / density);
            this.yDistance = (float) (minYDistance / density);
            // Uses the larger candidate for both axes so the grid is square; for example 198 / 0.5
            // = 396 on each axis.
            this.xDistance = this.yDistance = xDistance > yDistance ? xDistance : yDistance;
            float maxDistance = Math.min(pageWidth, pageHeight);
            // Caps the spacing at the shorter page side so at least the centre row and column fit.
            if (xDistance > maxDistance) {
                this.xDistance = this.yDistance = maxDistance;
            }
        }
        // The first page starts its rows at the vertical centre; later pages continue from the
        // previous page's last row.
        if (pageFirstX == 0) {
            startPage = true;
            pageFirstY = (pageHeight / 2f);
        } else {
            startPage = false;
            pageFirstY = (pageHeight - (yDistance - prePageLastRowY));
        }
        // The centre column anchors every page; it also leaves pageFirstX nonzero, which marks
        // later pages as continuations.
        this.pageFirstX = pageWidth / 2f;
        Map<Character, List<Float>> xYCoordinateMap = getXYCoordinateList(pageFirstX, pageFirstY, xDistance, xDistance, pageWidth, pageHeight);
        List<Float> xList = xYCoordinateMap.get('x');
        List<Float> yList = xYCoordinateMap.get('y');
        // Saved before drawing so the next page can keep the same number of columns.
        prePageColumnNum = xList.size();
        for (float x : xList) {
            for (float y : yList) {
                this.x = x;
                this.y = y;
                multiTextWatermark(pdfReader, pdfContentByte, pagen);
            }
        }
        // pageLastRowY was set by getXYCoordinateList for this page.
        prePageLastRowY = pageLastRowY;
    }

    /**
     * <pre>
     * 根据水印疏密批量添加水印（无跨页）
     * </pre>
     *
     * @param pdfReader
     * @param pdfContentByte
     * @param pagen
     */
    private void equidistanceWatermarkWithoutCrossPage(PdfReader pdfReader, PdfContentByte pdfContentByte, int pagen) {
        // Density grid for a single page, centred on the page midpoint, with spacing recomputed on
        // every call.
        Rectangle rectangle = pdfReader.getPageSizeWithRotation(pagen);
        float pageWidth = rectangle.getWidth();
        float pageHeight = rectangle.getHeight();
        float textHeight = fontSize;
        double minXDistance = textHeight / absSin(rotation);
        double minYDistance = getHorizontalAndVerticalLength(pdfReader, pdfContentByte, pagen)[1];
        if (density <= 0 || density > 1) {
            density = DEFAULT_DENSITY;
        }
        this.xDistance = (float) (minXDistance / density);
        this.yDistance = (float) (minYDistance / density);
        // Square spacing from the larger of the two candidates, with no cap at the page size here.
        this.xDistance = this.yDistance = xDistance > yDistance ? xDistance : yDistance;
        float pageMidPointX = pageWidth / 2f;
        float pageMidPointY = pageHeight / 2f;
        Map<Character, List<Float>> xYCoordinateMap = getXYCoordinateList(pageMidPointX, pageMidPointY, xDistance, xDistance, pageWidth, pageHeight);
        List<Float> xList = xYCoordinateMap.get('x');
        List<Float> yList = xYCoordinateMap.get('y');
        for (float x : xList) {
            for (float y : yList) {
                this.x = x;
                this.y = y;
                watermarkWithText(pdfContentByte, x, y);
            }
        }
    }

    /**
     * <pre>
     * 计算水印是否跨页
     * </pre>
     *
     * @param pdfReader  解析的范本
     * @param pageNum  页码
     * @return 3位数组，含义同pageCrossPageMap的value
     */
    private int[] checkCrossPage(PdfReader pdfReader, int pageNum) {
        // Tests whether the rotated text at this.y runs past the top or bottom of the page, and
        // returns flags for overflow, top and bottom in that order (1 means yes).
        int[] crossPage = new int[3];
        float textWidth = text.length() * fontSize;
        float textHeight = fontSize;
        float pageHeight = pdfReader.getPageSizeWithRotation(pageNum).getHeight(); // 考虑页面的旋转角度
        // The diagonal and its angle give the rotated box's vertical extent: at 45° with width 240
        // and height 40, the diagonal is ≈243.3, the angle ≈9.5°, and the height is
        // 243.3·sin(54.5°) ≈ 198.
        float diagonal = (float) Math.sqrt(Math.pow(textWidth, 2) + Math.pow(textHeight, 2));
        double diagonalAngle = Math.atan(textHeight / textWidth);
        double textVerticalHeight = 0;
        float quadrant = rotation % 360;
        double rotationInRadians = Math.toRadians(quadrant);
        // Horizontal text is flagged only when its height exceeds the page height, whatever y is.
        if (quadrant == 0) {
            if (textHeight > pageHeight) {
                crossPage[0] = 1;
                crossPage[1] = 1;
            }
        } else if (quadrant == 180) {
            // Upside-down text hangs below its anchor, so only a bottom overflow is possible.
            if (y < textHeight) {
                crossPage[0] = 1;
                crossPage[2] = 1;
            }
        } else if (quadrant == 90 || quadrant == 270) {
            // Vertical text extends half its width each way: with width 160 and y = 50, 50 < 80
            // flags a bottom overflow.
            if ((pageHeight - y) < (textWidth / 2f)) {
                crossPage[0] = 1;
                crossPage[1] = 1;
            }
            if (y < (textWidth / 2f)) {
                crossPage[0] = 1;
                crossPage[2] = 1;
            }
        } else {
            // The gap adjusts the split of the extent above and below the anchor for the quadrant.
            // A negative angle matches none of the cases below, so it leaves textVerticalHeight at
            // 0 and toUp unchanged.
            double gap = ((textHeight / 2f) * absCos(rotationInRadians));
            if (0f < quadrant && quadrant < 90f) {
                textVerticalHeight = diagonal * absSin(rotationInRadians + diagonalAngle);
                toUp = (textVerticalHeight / 2) + gap;
            } else if (90f < quadrant && quadrant < 180f) {
                textVerticalHeight = diagonal * absSin(rotationInRadians - diagonalAngle);
                toUp = (textVerticalHeight / 2) - gap;
            } else if (180f < quadrant && quadrant < 270f) {
                textVerticalHeight = diagonal * absSin(rotationInRadians + diagonalAngle);
                toUp = (textVerticalHeight / 2) - gap;
            } else if (270f < quadrant && quadrant < 360f) {
                textVerticalHeight = diagonal * absSin(rotationInRadians - diagonalAngle);
                toUp = (textVerticalHeight / 2) + gap;
            }
            // Whatever part of the extent is not above the anchor lies below it.
            toBottom = textVerticalHeight - toUp;
            if (((y + toUp) > pageHeight)) {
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
     * <pre>
     * Math.abs(sin(radian))
     * </pre>
     *
     * @param radian
     * @return
     */
    private double absSin(double radian) {
        return Math.abs(Math.sin(radian));
    }

    /**
     * <pre>
     * Math.abs(cos(radian))
     * </pre>
     *
     * @param radian
     * @return
     */
    private double absCos(double radian) {
        return Math.abs(Math.cos(radian));
    }

    /**
     * Draws one grid stamp at this.x and this.y. In cross-page mode it first adds copies for rows
     * that spill over from the previous page or onto the next one, based on the overflow flags.
     */
    private void multiTextWatermark(PdfReader pdfReader, PdfContentByte pdfContentByte, int pagen) {
        if (crossPage) {
            int[] crossPageArray = checkCrossPage(pdfReader, pagen);
            // Each point overwrites the entry for this page, so the entry ends up holding the
            // result for the last point drawn on the page.
            pageCrossPageMap.put(pagen, crossPageArray);
            Rectangle rectangle = pdfReader.getPageSizeWithRotation(pagen);
            float pageWidth = rectangle.getWidth();
            float pageHeight = rectangle.getHeight();
            int totalNumberOfPages = pdfReader.getNumberOfPages();
            // On the first row of a later page, if the previous page's recorded status shows a
            // bottom overflow, a copy is drawn at the previous last row's y plus this page's
            // height.
            if (pagen != 1 && y == pageFirstRowY && pageCrossPageMap.size() > 0 && pageCrossPageMap.containsKey(pagen - 1)) {
                int[] prePageCrossPageInfo = pageCrossPageMap.get(pagen - 1);
                if (prePageCrossPageInfo[0] == 1 && prePageCrossPageInfo[2] == 1) {
                    watermarkWithText(pdfContentByte, x, (pageHeight + prePageLastRowY));
                }
            }
            // The last page gets no copy for a following page.
            if (pagen != totalNumberOfPages) {
                // On the bottom row, when yDistance - y is less than the text's upward extent, a
                // copy is drawn one spacing lower, below the bottom edge.
                if (y == pageLastRowY && (yDistance - y) < toUp) {
                    watermarkWithText(pdfContentByte, x, y - yDistance);
                }
            }
            pageWidthMap.put(pagen, pageWidth);
        }
        watermarkWithText(pdfContentByte, x, y);
    }

    /**
     * Returns the rotated text's horizontal extent (index 0) and vertical extent (index 1).
     * Oblique angles are folded into the first quadrant and use the diagonal, so at 45° with width
     * 240 and height 40 the result is ≈141.4 and ≈198.
     */
    private double[] getHorizontalAndVerticalLength(PdfReader pdfReader, PdfContentByte pdfContentByte, int pagen) {
        double[] horizontalAndVerticalLength = new double[2];
        float textWidth = text.length() * fontSize;
        float textHeight = fontSize;
        // Repeats the callers' density normalisation.
        if (density <= 0 || density > 1) {
            density = DEFAULT_DENSITY;
        }
        float quadrant = rotation % 360;
        double rotationInRadians = Math.toRadians(quadrant);
        double textDiagonal = Math.sqrt(Math.pow(textWidth, 2) + Math.pow(textHeight, 2));
        double diagonalAngle = Math.atan(textHeight / textWidth);
        double textHorizontalLength = 0.0;
        double textVerticalHeight = 0.0;
        // At right angles the extents are the plain width and height, swapped for vertical text.
        if (quadrant == 0 || quadrant == 180) {
            textVerticalHeight = textHeight;
            textHorizontalLength = textWidth;
        } else if (quadrant == 90 || quadrant == 270) {
            textVerticalHeight = textWidth;
            textHorizontalLength = textHeight;
        } else {
            if (0f < quadrant && quadrant < 90f) {
                textVerticalHeight = textDiagonal * absSin(rotationInRadians + diagonalAngle);
                textHorizontalLength = textDiagonal * absCos(rotationInRadians + diagonalAngle);
            } else if (90f < quadrant && quadrant < 180f) {
                double inRadians_180 = Math.toRadians(180);
                textVerticalHeight = textDiagonal * absSin((inRadians_180 - rotationInRadians) + diagonalAngle);
                textHorizontalLength = textDiagonal * absCos((inRadians_180 - rotationInRadians) + diagonalAngle);
            } else if (180f < quadrant && quadrant < 270f) {
                double inRadians_180 = Math.toRadians(180);
                textVerticalHeight = textDiagonal * absSin((rotationInRadians - inRadians_180) + diagonalAngle);
                textHorizontalLength = textDiagonal * absCos((rotationInRadians - inRadians_180) + diagonalAngle);
            } else if (270f < quadrant && quadrant < 360f) {
                double inRadians_360 = Math.toRadians(360);
                textVerticalHeight = textDiagonal * absSin((inRadians_360 - rotationInRadians) + diagonalAngle);
                textHorizontalLength = textDiagonal * absCos((inRadians_360 - rotationInRadians) + diagonalAngle);
            }
        }
        horizontalAndVerticalLength[0] = textHorizontalLength;
        horizontalAndVerticalLength[1] = textVerticalHeight;
        return horizontalAndVerticalLength;
    }

    /**
     * Builds column and row coordinates outward from the midpoint in both directions. With a
     * midpoint of 300, a spacing of 120 and width 600, x becomes [180, 60, 300, 420, 540]; the
     * lists are not sorted.
     */
    private Map<Character, List<Float>> getXYCoordinateList(float pageMidPointX, float pageMidPointY, float xDistance, float yDistance, float pageWidth, float pageHeight) {
        Map<Character, List<Float>> xYCoordinateMap = new HashMap<Character, List<Float>>();
        List<Float> xList = new ArrayList<Float>();
        List<Float> yList = new ArrayList<Float>();
        float leftXCoordinate = pageMidPointX;
        float rightXCoordinate = pageMidPointX;
        // A fresh page fills the full width; a continuation page adds at most prePageColumnNum / 2
        // columns on each side, with strict bounds at the edges.
        if (!crossPage || startPage) {
            while (true) {
                leftXCoordinate -= xDistance;
                if (leftXCoordinate >= 0) {
                    xList.add(leftXCoordinate);
                } else {
                    break;
                }
            }
            xList.add(pageMidPointX);
            while (true) {
                rightXCoordinate += xDistance;
                if (rightXCoordinate <= pageWidth) {
                    xList.add(rightXCoordinate);
                } else {
                    break;
                }
            }
        } else {
            for (int i = 0; i < prePageColumnNum / 2; i++) {
                leftXCoordinate -= (xDistance);
                if (leftXCoordinate > 0) {
                    xList.add(leftXCoordinate);
                }
            }
            xList.add(pageMidPointX);
            for (int i = 0; i < prePageColumnNum / 2; i++) {
                rightXCoordinate += (xDistance);
                if (rightXCoordinate < pageWidth) {
                    xList.add(rightXCoordinate);
                }
            }
        }
        float upYCoordinate = pageMidPointY;
        float bottomYCoordinate = pageMidPointY;
        // Rows above the midpoint come first, so the last one added before the midpoint is the top
        // row.
        while (true) {
            upYCoordinate += yDistance;
            if (upYCoordinate <= pageHeight) {
                yList.add(upYCoordinate);
            } else {
                break;
            }
        }
        int upYListSize = yList.size();
        // Falls back to the midpoint when no row fits above it.
        pageFirstRowY = upYListSize >= 1 ? yList.get(yList.size() - 1) : pageMidPointY;
        yList.add(pageMidPointY);
        while (true) {
            bottomYCoordinate -= yDistance;
            if (bottomYCoordinate >= 0) {
                yList.add(bottomYCoordinate);
            } else {
                break;
            }
        }
        int yListSize = yList.size();
        // The last row is the lowest one added below the midpoint, or the midpoint itself when
        // none fit below.
        pageLastRowY = yListSize > upYListSize ? yList.get(yList.size() - 1) : pageMidPointY;
        xYCoordinateMap.put('x', xList);
        xYCoordinateMap.put('y', yList);
        return xYCoordinateMap;
    }
}
