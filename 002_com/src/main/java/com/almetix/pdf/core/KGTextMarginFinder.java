/*
 * Finds where given strings appear on a PDF page while acting as a render listener, and can also
 * record where images are drawn. Text chunks arriving through renderText are joined into a buffer
 * for the current line. When a chunk's start does not move forward past the previous one, the
 * buffer, its chunk list and the search offsets are reset. Each target string is searched for in
 * the buffer and mapped back onto the chunks to get a start point and an end point, which are
 * stored as a midpoint Coordinate and a Rectangle. A setTexts method must be called before
 * parsing, because it creates the result lists and offsets.
 */
package com.almetix.pdf.core;

import com.BriviLin.awt.geom.Rectangle2D;
import com.BriviLin.text.Rectangle;
import com.BriviLin.text.pdf.CMapAwareDocumentFont;
import com.BriviLin.text.pdf.parser.ImageRenderInfo;
import com.BriviLin.text.pdf.parser.Matrix;
import com.BriviLin.text.pdf.parser.RenderListener;
import com.BriviLin.text.pdf.parser.TextRenderInfo;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class KGTextMarginFinder implements RenderListener {
    /**
     * Bounding box of the descent line of the chunk being processed; the getLlx family of getters
     * reads it, so they work only after renderText has handled a chunk with targets set.
     */
    private Rectangle2D.Float textRectangle = null;
    /** 找到的文字列表 */
    private List<TextRenderInfo> renderInfos = new ArrayList<TextRenderInfo>();
    /** text最后x坐标 */
    private float lx = -1;
    /** text最后y坐标 */
    private float ly = -1;
    /** text */
    private StringBuilder text = new StringBuilder();
    /** 需要找的文字 */
    private List<String> texts = null;
    /** 匹配找到的文字索引 */
    private int[] indexOfTexts = null;
    /** 如果找到（指定）文字则停止判断，默认不停止 */
    private boolean onceFindReturn = false;
    /** 找到，是否停止判断，默认不停止 */
    private boolean onceFined = false;
    /** 所有找到指定文字的位置 */
    private List<Coordinate> positions = null;
    /** 所有找到指定文字的上下角坐标 */
    private List<Rectangle> rectangles = null;
    /** 查找过程中的骑缝章 */
    private List<Matrix> matrixs = null;
    /** 出现的骑缝章索引 */
    private List<Matrix> dblIocnMatrixs = null;
    /** 是否查找骑缝章 */
    private boolean findByImageN = false;

    /**
     * Wraps one target in a list and reuses the general setter, so every occurrence is collected,
     * not just the first.
     */
    public void setTexts(String text) {
        List<String> list = new ArrayList<String>();
        list.add(text);
        this.setTexts(list);
    }

    /**
     * 通常位置只找第一个使用此方法
     */
    public void setTextsOnceFind(String text) {
        // Same reset as setTexts(List), but with onceFindReturn on, so renderText ignores every
        // chunk after the first complete match until a setter is called again.
        this.texts = new ArrayList<String>();
        this.texts.add(text);
        this.onceFindReturn = true;
        this.onceFined = false;
        indexOfTexts = new int[this.texts.size()];
        Arrays.fill(indexOfTexts, 0);
        // New lists replace the old ones, so lists returned earlier by the getters keep their
        // earlier results.
        positions = new ArrayList<Coordinate>();
        rectangles = new ArrayList<Rectangle>();
    }

    public void setTexts(List<String> texts) {
        this.onceFindReturn = false;
        this.onceFined = false;
        this.texts = texts;
        indexOfTexts = new int[this.texts.size()];
        Arrays.fill(indexOfTexts, 0);
        positions = new ArrayList<Coordinate>();
        rectangles = new ArrayList<Rectangle>();
    }

    public List<Coordinate> getPositions() {
        return positions;
    }

    public List<Rectangle> getRectangles() {
        return rectangles;
    }

    public void beginTextBlock() {
    }

    public void renderText(TextRenderInfo renderInfo) {
        // Once a first-only search has matched, all later chunks are skipped.
        if (onceFined)
            return;
        if (texts == null || texts.size() == 0)
            return;
        textRectangle = renderInfo.getDescentLine().getBoundingRectange();
        // A zero-height descent line means the baseline is horizontal, so positions advance along
        // x; otherwise the text is treated as running along y.
        boolean landscape = textRectangle.getHeight() == 0; // 是否横向的字
        if (landscape) {
            // A chunk whose left x is not past the last recorded x starts a new line. lx goes back
            // to -1 rather than to this chunk's x, so the next chunk only records its own x.
            if (lx >= getLlx()) {// 换行了
                text = new StringBuilder();
                lx = -1;
                Arrays.fill(indexOfTexts, 0);
                renderInfos.clear();
            } else {
                lx = getLlx();
            }
        } else {
            if (ly >= getLly()) { // 换行了
                text = new StringBuilder();
                ly = -1;
                Arrays.fill(indexOfTexts, 0);
                renderInfos.clear();
            } else {
                ly = getLly();
            }
        }
        // The chunk is appended after any reset, so it begins the new line's buffer.
        text.append(renderInfo.getText());
        renderInfos.add(renderInfo);
        for (int k = 0; k < texts.size(); k++) {
            String text_position = texts.get(k);
            int len = text_position.length();
            String lineText = text.toString();
            // Searching resumes after the last match reported for this target, so occurrences
            // already found are not reported again as more chunks arrive.
            int i = indexOfTexts[k];
            while ((i = lineText.indexOf(text_position, i)) != -1) {
                // length counts the buffer characters that come before the chunk being examined
                // while renderInfos is walked.
                int length = 0;
                boolean hasStart = false;
                float startX = 0, startY = 0;
                for (TextRenderInfo textRenderInfo : renderInfos) {
                    String ltext = textRenderInfo.getText();
                    int ltext_length = ltext.length();
                    // 找到开始点
                    if (!hasStart && length + ltext_length >= i + 1) {
                        hasStart = true;
                        // Example: chunks "ab" and "cde" with target "bcd" give i = 1. "ab" meets
                        // 0 + 2 >= 2, so start = 1, the match's offset inside that chunk.
                        int start = i - length;
                        Rectangle2D.Float rectangle = textRenderInfo.getDescentLine().getBoundingRectange();
                        CMapAwareDocumentFont font = (CMapAwareDocumentFont) textRenderInfo.getFont();
                        float textWidth = font.getWidth(ltext);
                        float width = 0;
                        float textRenderInfoWidth = 0;
                        if (landscape) {
                            textRenderInfoWidth = (float) rectangle.getWidth();
                        } else {
                            textRenderInfoWidth = (float) rectangle.getHeight();
                        }
                        if (textWidth != 0) {
                            // The offset is the font width of the characters before start, divided
                            // by the chunk's full font width and scaled to the chunk's extent on
                            // the page; for "ab" this is width("a") / width("ab") times the chunk
                            // width.
                            width = font.getWidth(ltext.substring(0, start)) / textWidth * textRenderInfoWidth;
                        } else {
                            // If the font reports zero width, the extent is split evenly per
                            // character; for example, an extent of 30 over 3 characters with
                            // offset 2 gives 20.
                            width = textRenderInfoWidth / ltext_length * start;
                        }
                        if (landscape) {
                            startX = (float) (rectangle.x + width);
                            startY = (float) rectangle.y;
                        } else {
                            startX = (float) rectangle.x;
                            startY = (float) (rectangle.y + width);
                        }
                    }
                    // 找到结束点
                    if (hasStart && length + ltext_length >= i + len) {
                        // Continuing the example, "cde" has 2 characters before it and 2 + 3 >= 4,
                        // so end = 1 + 3 - 2 = 2, measured over "cd". The end point uses the
                        // ascent line while the start uses the descent line, so for horizontal
                        // text the rectangle runs from the bottom of the glyphs to the top.
                        int end = i + len - length;
                        Rectangle2D.Float rectangle = textRenderInfo.getAscentLine().getBoundingRectange();
                        CMapAwareDocumentFont font = (CMapAwareDocumentFont) textRenderInfo.getFont();
                        float textWidth = font.getWidth(ltext);
                        float width = 0;
                        float textRenderInfoWidth = 0;
                        if (landscape) {
                            textRenderInfoWidth = (float) rectangle.getWidth();
                        } else {
                            textRenderInfoWidth = (float) rectangle.getHeight();
                        }
                        if (textWidth != 0) {
                            width = font.getWidth(ltext.substring(0, end)) / textWidth * textRenderInfoWidth;
                        } else {
                            width = textRenderInfoWidth / ltext_length * end;
                        }
                        float endX = 0, endY = 0;
                        if (landscape) {
                            endX = (float) (rectangle.x + width);
                            endY = (float) rectangle.y;
                        } else {
                            endX = (float) rectangle.x;
                            endY = (float) (rectangle.y + width);
                        }
                        Coordinate coordinate = new Coordinate();
                        // The reported position is the midpoint between the start and end points.
                        coordinate.setX((endX + startX) / 2);
                        coordinate.setY((endY + startY) / 2);
                        coordinate.setText(text_position);
                        positions.add(coordinate); // 添加位置
                        Rectangle rect = new Rectangle(startX, startY, endX, endY);
                        rectangles.add(rect); // 添加矩形框
                        // hasStart is cleared so the rest of the chunk walk cannot produce another
                        // end point for this occurrence.
                        hasStart = false;
                        if (onceFindReturn) {
                            onceFined = true;
                            return;
                        }
                    }
                    length += ltext_length;
                }
                // The next search starts just past this occurrence, so overlapping occurrences are
                // skipped; "aa" in "aaa" is found once.
                indexOfTexts[k] = i += len;
            }
        }
    }

    public float getLlx() {
        return this.textRectangle.x;
    }

    public float getLly() {
        return this.textRectangle.y;
    }

    public float getUrx() {
        return this.textRectangle.x + this.textRectangle.width;
    }

    public float getUry() {
        return this.textRectangle.y + this.textRectangle.height;
    }

    public float getWidth() {
        return this.textRectangle.width;
    }

    public float getHeight() {
        return this.textRectangle.height;
    }

    public void endTextBlock() {
    }

    public void renderImage(ImageRenderInfo renderInfo) {
        // Image transforms are stored in drawing order only while the flag is on. The list is
        // created lazily, so it stays null when no image is recorded.
        if (findByImageN) {
            if (matrixs == null) {
                matrixs = new ArrayList<Matrix>();
            }
            matrixs.add(renderInfo.getImageCTM());
        }
    }

    /**
     * 设置是否查找骑缝章
     */
    public void setFindByImageN(boolean findByImageN) {
        this.findByImageN = findByImageN;
    }

    public boolean getFindByImageN() {
        return this.findByImageN;
    }

    /**
     * 获取找到的骑缝章索引
     */
    public List<Matrix> getDblMarixIndex() {
        // The result is computed once and cached: images recorded after the first call are not
        // counted, and the result is null if no image was recorded.
        if (dblIocnMatrixs == null && matrixs != null) {
            dblIocnMatrixs = new ArrayList<Matrix>();
            Map<String, Matrix> maps = new HashMap<String, Matrix>();
            for (int i = 0; i < matrixs.size(); i++) {
                Matrix matrix = matrixs.get(i);
                if (matrix != null) {
                    // Two transforms count as the same placement when elements 0, 4, 6 and 7 give
                    // the same joined string. The first transform with each key stays in the map
                    // and every later repeat goes into the result, so an image drawn three times
                    // in one place adds two entries.
                    String key = matrix.get(0) + " " + matrix.get(4) + " " + matrix.get(6) + " "
                            + matrix.get(7);
                    if (!maps.containsKey(key)) {
                        maps.put(key, matrix);
                    } else {
                        dblIocnMatrixs.add(matrix);
                    }
                }
            }
        }
        return dblIocnMatrixs;
    }
}
