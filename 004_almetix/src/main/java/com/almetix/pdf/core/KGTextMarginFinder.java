/*
 * Listens to PDF text-render events, groups text chunks into lines, and finds configured search
 * strings (or a date-like line) in each line, recording a centre point and a rectangle for each
 * hit. renderText collects chunks in renderInfos until the gap from the previous chunk goes beyond
 * a threshold from measureCharWidth. collectMatches then sorts that line, joins its trimmed text
 * into textBuffer, and maps each match's character offsets back to page coordinates using font
 * widths. setTexts, setTextsOnceFind or setAutoDate must run before parsing because they create
 * the result lists, and getPositions/getRectangles flush the last pending line. Image CTMs are
 * recorded separately when findByImage is set.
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
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class KGTextMarginFinder implements RenderListener {

    /**
     * Descent-line bounds of the chunk being handled; getLlx and the other bound getters read it,
     * so it is null until renderText first reaches it.
     */
    private Rectangle2D.Float currentBounds = null;
    /**
     * Chunks of the current line that have not yet been searched.
     */
    private List<TextRenderInfo> renderInfos = new ArrayList<TextRenderInfo>();
    /**
     * Last chunk's coordinate on the axis used to detect line breaks; -1 marks the axis not in
     * use.
     */
    private float previousX = -1f;
    private float previousY = -1f;
    private StringBuilder textBuffer = new StringBuilder();
    /**
     * Text of the previous non-blank chunk, which measureCharWidth uses to choose the spacing
     * threshold.
     */
    private String previousText;

    //待查找的文字
    private List<String> searchTexts = null;
    /**
     * For each search text, the index in textBuffer where the next search resumes; same length as
     * searchTexts.
     */
    private int searchOffsets[] = null;
    private boolean findOnce = false;
    /**
     * Once set, renderText and collectMatches return at once, so nothing more is recorded.
     */
    private boolean finished = false;

    /**
     * True when the chunk's descent box has zero height; then lines are split on y changes and
     * chunks are sorted by x.
     */
    private boolean verticalText;

    //查找结果
    private List<Coordinate> positions = null;
    /**
     * Filled in step with positions, one rectangle per recorded hit.
     */
    private List<Rectangle> rectangles= null;
    private List<Matrix> imageMatrices= null;
    /**
     * Cached result of getDblMarixIndex.
     */
    private List<Matrix> duplicateImageMatrices = null;
    //是否查找图片
    private boolean findByImage = false;
    //是否找日期
    private boolean autoDate = false;
    public KGTextMarginFinder() {
    }

    /**
     * Wraps the single text in a list and resets state through setTexts(List).
     */
    public void setTexts(String text) {
        List<String> texts = new ArrayList<String>();
        texts.add(text);
        this.setTexts(texts);
    }

    /**
     * Like setTexts but with findOnce set, so the first hit ends the search; autoDate is not
     * cleared, and when set it takes precedence in collectMatches.
     */
    public void setTextsOnceFind(String text){
        searchTexts = new ArrayList<String>();
        searchTexts.add(text);
        this.findOnce = true;
        finished = false;
        searchOffsets = new int[searchTexts.size()];
        Arrays.fill(searchOffsets, 0);
        this.positions = new ArrayList<Coordinate>();
        this.rectangles = new ArrayList<Rectangle>();
    }

    /**
     * The given list is stored as is, and offsets and results are reset, so earlier hits are
     * dropped.
     */
    public void setTexts(List<String> searchTexts) {
        this.findOnce = false;
        this.finished = false;
        this.searchTexts = searchTexts;
        this.searchOffsets = new int[searchTexts.size()];
        Arrays.fill(searchOffsets, 0);
        this.positions = new ArrayList<Coordinate>();
        this.rectangles = new ArrayList<Rectangle>();
    }

    /**
     * Leaves searchTexts and findOnce untouched; in collectMatches the date check replaces text
     * search entirely.
     */
    public void setAutoDate() {
        this.finished = false;
        this.autoDate = true;
        this.positions = new ArrayList<Coordinate>();
        this.rectangles = new ArrayList<Rectangle>();
    }

    /**
     * Flushes the pending last line before returning, so call it only after parsing ends.
     */
    public List<Coordinate> getPositions() {
        ensureCollected();
        return positions;
    }

    public List<Rectangle> getRectangles() {
        ensureCollected();
        return rectangles;
    }

    @Override
    public void beginTextBlock() {
    }

    @Override
    public void renderText(TextRenderInfo renderInfo) {
        //已找到返回
        if (finished) {
            return;
        }
        // With no search texts, only date mode continues.
        if (searchTexts == null || searchTexts.size() == 0) {
            if (!autoDate) {
                return;
            }
        }


        currentBounds = renderInfo.getDescentLine().getBoundingRectange();
        Rectangle2D.Float ascentBounds = renderInfo.getAscentLine().getBoundingRectange();
        // Skips chunks whose box is entirely NaN.
        if(Float.isNaN(currentBounds.x)&&Float.isNaN(currentBounds.y)&&Float.isNaN(currentBounds.width)&&Float.isNaN(currentBounds.height))
        {
            return;
        }
        // Blank chunks are dropped before measureCharWidth, so they never become previousText.
        if(renderInfo.getText().trim().length() == 0){
            return;
        }
        boolean isNewLine = false;
        float currentSize = 3f;
        // measureCharWidth also updates previousText, so it must run exactly once per kept chunk,
        // in order.
        currentSize = measureCharWidth(renderInfo.getText());
        verticalText = currentBounds.getHeight() == 0 ? true : false;
        if (verticalText) {//纵向
            // Example: threshold 3, previous y 700, current y 686 gives a jump of 14 > 3, so a new
            // line starts if chunks are pending.
            if (Math.abs(getLly() - previousY) > currentSize||Math.abs(getLly() - previousY)>ascentBounds.y-currentBounds.y) {
                if (renderInfos.size() > 0) {
                    isNewLine = true;
                }
            }
            // Resets the unused axis so that a switch of orientation always counts as a jump.
            previousX = -1f;
            previousY = getLly();
        } else {
            if (Math.abs(getLlx() - previousX) > currentSize||Math.abs(getLlx() - previousX)>ascentBounds.x-currentBounds.x) {
                if (renderInfos.size() > 0) {
                    isNewLine = true;
                }
            }
            previousX = getLlx();
            previousY = -1f;
        }

        // Only inner spaces are removed; a leading space is kept so isStartWithSpace can still
        // detect it.
        renderInfo.setText(removeInnerSpaces(renderInfo.getText()));

        if (!isNewLine) {
            renderInfos.add(renderInfo);
        } else {
            // Searches the finished line, then starts a fresh buffer and offsets with this chunk
            // as the first of the next line.
            collectMatches();
            textBuffer = new StringBuilder();
            if (searchOffsets != null) {
                Arrays.fill(searchOffsets, 0);
            }
            renderInfos.clear();
            renderInfos.add(renderInfo);
        }
    }

    /**
     * 计算文字之间的距离
     */
    private float measureCharWidth(String text) {
        float dis = 3f;
        float chineseChineseDis = 3f;
        float chineseSignDis = 3f;
        float signSignDis = 3f;
        float chineseNormalDis = 6f;
        float signNormalDis = 6f;
        float normalSignDis = 6f;
        if (previousText != null) {
            // Matches CJK unified ideographs.
            Pattern chinesePattern = Pattern.compile("[\u4e00-\u9fa5]");
            Matcher currentChineseMatcher = chinesePattern.matcher(String.valueOf(text));
            Matcher previousChineseMatcher = chinesePattern.matcher(previousText);
            // 全角标点符号
            String regex = "[！]|[，-．]|[：-；]|[？]|[（-）]|[、-。]|[【-】]|[“-”]|[–-—]|[‘-’]|[…]|[〈-』]|[〔-〕]";
            Pattern signPattern = Pattern.compile(regex);
            Matcher previousSignMatcher = signPattern.matcher(previousText);
            if (currentChineseMatcher.find()) {
                // 中文
                if (previousChineseMatcher.find()) {
                    dis = chineseChineseDis;
                } else if (previousChineseMatcher.find()) {
                } else if (previousSignMatcher.find()) {
                    dis = chineseSignDis;
                } else {
                    dis = chineseNormalDis;
                }
            } else if (currentChineseMatcher.find()) {
            } else if (previousSignMatcher.find()) {
                // 符号
                if (previousChineseMatcher.find()) {
                    dis = chineseSignDis;
                } else if (previousSignMatcher.find()) {
                    dis = signSignDis;
                } else {
                    dis = signNormalDis;
                }
            } else if (!previousSignMatcher.find()) {
                // 普通字符
                if (previousChineseMatcher.find()) {
                    dis = chineseNormalDis;
                } else if (previousSignMatcher.find()) {
                    dis = normalSignDis;
                } else {
                    dis = dis;
                }
            }
        }
        // Remembered for the next call.
        this.previousText = text;
        return dis;
    }

    /**
     * Removes spaces between the first and last non-space characters: " a b " finds non-space
     * indices 1 and 3, replaces "a b" with "ab", and returns " ab ". Text with fewer than two
     * non-space characters is returned unchanged.
     */
    private String removeInnerSpaces(String text) {
        ArrayList<Integer> il = new ArrayList<Integer>();
        for (int i = 0; i < text.length(); i++) {
            String c = text.substring(i, i + 1);
            if (!c.equals(" ")) {
                il.add(i);
            }
        }
        if (il.size() > 1) {
            int s = il.get(0);
            int e = il.get(il.size() - 1);
            String os = text.substring(s, e + 1);
            String ns = os.replace(" ", "");
            text = text.replace(os, ns);
        }
        return text;
    }

    /**
     * Searches the chunks of the pending line and appends a position and rectangle for each hit.
     */
    private void collectMatches() {
        if (findOnce && finished) {
            return;
        }
        //对所有文本块按照坐标进行排序
        if(verticalText){
            Collections.sort(renderInfos, new Comparator<TextRenderInfo>() {
				public int compare(TextRenderInfo o1, TextRenderInfo o2) {
					return Float.compare(o1.getDescentLine().getBoundingRectange().x, o2.getDescentLine().getBoundingRectange().x);
				}
			});
        }
        else{
        	Collections.sort(renderInfos, new Comparator<TextRenderInfo>() {
				public int compare(TextRenderInfo o1, TextRenderInfo o2) {
					return Float.compare(o1.getDescentLine().getBoundingRectange().y, o2.getDescentLine().getBoundingRectange().y);
				}
			});
        }
        //构建现在所有文本块的文本
        TextRenderInfo info_pre, info;
        for (int i = 0; i < renderInfos.size(); i++) {
            info = renderInfos.get(i);
            if (i >= 1) {
                info_pre = renderInfos.get(i - 1);
                // A chunk with the same trimmed text as the one before it, where the earlier one
                // carries marked content and starts less than 2 units to the left, is treated as
                // an overprint and left out; the match loop below applies the same rule so that
                // character offsets stay aligned with textBuffer.
                if (info_pre.getText().trim().equals(info.getText().trim())) {
                    if (info_pre.getMarkedContentInfos().size() > 0) {
                        if(info.getDescentLine().getBoundingRectange().x-info_pre.getDescentLine().getBoundingRectange().x<2){
                            continue;
                        }
                    }
                }
            }
            textBuffer.append(info.getText().trim());
        }
        String textBufferTimp = textBuffer.toString();
        // The line counts as a date when it starts with 二, its first 日 is its last character, and
        // it contains both 年 and 月.
        if (autoDate) {
            //寻找日期
            int indexS = textBufferTimp.indexOf("二");
            int indexE = textBufferTimp.indexOf("日");
            if (indexS == 0 && indexE == textBufferTimp.length() - 1 && textBufferTimp.indexOf("年") != -1 && textBufferTimp.indexOf("月") != -1) {
                TextRenderInfo renderInfo_S = renderInfos.get(0);
                Rectangle2D.Float renderInfo_S_Rect = renderInfo_S.getDescentLine().getBoundingRectange();
                TextRenderInfo renderInfo_E = renderInfos.get(renderInfos.size() - 1);
                Rectangle2D.Float renderInfo_E_Rect = renderInfo_E.getAscentLine().getBoundingRectange();
                Coordinate position = new Coordinate();
                // Centre x is the middle between the first chunk's left edge and the last chunk's
                // right edge; y averages the first descent y and the last ascent y.
                position.setX((float) (renderInfo_E_Rect.getX() + renderInfo_S_Rect.getX() + renderInfo_E_Rect.width) / 2);
                position.setY((float) (renderInfo_E_Rect.getY() + renderInfo_S_Rect.getY()) / 2);
                position.setText(textBufferTimp);
                positions.add(position);
                // Spans from the first chunk's lower left to the last chunk's right edge at ascent
                // height.
                Rectangle rectangle = new Rectangle((float)renderInfo_S_Rect.getX(), (float)renderInfo_S_Rect.getY(), (float)renderInfo_E_Rect.getX()+renderInfo_E_Rect.width, (float)renderInfo_E_Rect.getY());
                rectangles.add(rectangle);
                if(findOnce) {
                    finished = true;
                    return;
                }
            }

        } else {
            //对每个所找文本进行遍历
            String searchText = "";
            for (int k = 0; k < searchTexts.size(); k++) {
                TextRenderInfo renderInfo, renderInfo_pre;
                searchText = searchTexts.get(k);
                int searchTextLen = searchText.length();
                //从上一次查找开始查
                int start = searchOffsets[k];
                int textIndex = -1;
                while ((textIndex = textBufferTimp.indexOf(searchText, start)) != -1) {
                    //已遍历文本块的字符数
                    int offset = 0;
                    //是否已找到起始位置
                    boolean startFound = false;
                    //起始字符串的坐标
                    float offsetX1 = 0;
                    float offsetY1 = 0;
                    //结束字符串的坐标
                    float offsetX2 = 0;
                    float offsetY2 = 0;
                    //遍历所有查出块，判断目标文字的位置以及坐标
                    for (int j = 0; j < renderInfos.size(); j++) {
                        //从前向后遍历
                        renderInfo = renderInfos.get(j);
                        //文本块是否以空格开头
                        boolean isStartWithSpace = isStartWithSpace(renderInfo.getText());
                        String textOfc = renderInfo.getText().trim();
                        // Same overprint skip as when textBuffer was built, so skipped chunks add
                        // nothing to offset.
                        if (j >= 1) {
                            //判断当前文本与前一文本是否一样,即重复文本
                            renderInfo_pre = renderInfos.get(j - 1);
                            if (renderInfo_pre.getText().trim().equals(textOfc)) {
                                //判断前一文本是否带有MarkedContentInfos
                                if (renderInfo_pre.getMarkedContentInfos().size() > 0) {
                                    //判断两个文本块是否重合
                                    if(renderInfo.getDescentLine().getBoundingRectange().x-renderInfo_pre.getDescentLine().getBoundingRectange().x<2){
                                        continue;
                                    }
                                }
                            }
                        }
                        int len = textOfc.length();
                        //判断字符串的起止位置
                        if (!startFound) {
                            // Example: chunks "ab" and "cde" with a match at index 3: the first
                            // gives 0+2 >= 4, which is false; the second gives 2+3 >= 4, so
                            // sOffset = 1.
                            if (offset + len >= textIndex + 1) {
                                startFound = true;
                                int sOffset = textIndex - offset;
                                Rectangle2D.Float descentBoundingRectange = renderInfo.getDescentLine().getBoundingRectange();
                                // Assumes every chunk's font is a CMapAwareDocumentFont; any other
                                // font type fails the cast.
                                CMapAwareDocumentFont font = (CMapAwareDocumentFont) renderInfo.getFont();
                                float textWidth = (float) font.getWidth(textOfc);
                                // Extent of the chunk box along its run, taken from the side that
                                // is not zero.
                                float widthOrHeight = 0;
                                if (descentBoundingRectange.getHeight() == 0) {
                                    widthOrHeight = (float) descentBoundingRectange.getWidth();//描述框的宽度或高度
                                } else {
                                    widthOrHeight = (float) descentBoundingRectange.getHeight();//描述框的宽度或高度
                                }
                                // Leading-space chunks are estimated backwards from the right
                                // edge, assuming one font size per searched character.
                                if (isStartWithSpace) {
                                    float fontSize = renderInfo.getFontSize();
                                    offsetX1 = (descentBoundingRectange.x + descentBoundingRectange.width - fontSize * searchTextLen);
                                    offsetY1 = (descentBoundingRectange.y - fontSize);
                                } else {
                                    //起始字符之前文字的长度
                                    float startLength;
                                    // The prefix's share of the chunk's font width scales the box
                                    // extent: a prefix width of 500 out of 1000 in a 20-unit box
                                    // gives 10. With zero font width, each character gets an equal
                                    // share.
                                    if (textWidth != 0) {
                                        startLength = font.getWidth(textOfc.substring(0, sOffset)) / textWidth * widthOrHeight;
                                    } else {
                                        startLength = widthOrHeight / len * sOffset;
                                    }
                                    if (descentBoundingRectange.getHeight() == 0) {
                                        offsetX1 = descentBoundingRectange.x + startLength;
                                        offsetY1 = descentBoundingRectange.y;
                                    } else {
                                        offsetX1 = descentBoundingRectange.x;
                                        offsetY1 = descentBoundingRectange.y + startLength;
                                    }
                                }
                            }
                        }
                        if (startFound) {
                            // Continuing the example with a 2-character text: 2+3 >= 5, so the
                            // match ends in "cde" with eOffset = 3.
                            if (offset + len >= textIndex + searchTextLen) {
                                int eOffset = textIndex + searchTextLen - offset;
                                Rectangle2D.Float ascentBoundingRectange = renderInfo.getAscentLine().getBoundingRectange();
                                CMapAwareDocumentFont font = (CMapAwareDocumentFont) renderInfo.getFont();
                                float textWidth = (float) font.getWidth(textOfc);
                                float offsetV2 = 0;
                                float offsetH2 = 0;
                                float widthOrHeight = 0;
                                if (ascentBoundingRectange.getHeight() == 0) {
                                    widthOrHeight = (float) ascentBoundingRectange.getWidth();
                                } else {
                                    widthOrHeight = (float) ascentBoundingRectange.getHeight();
                                }
                                //结束字符之前文字的长度
                                float endLength;
                                if (textWidth != 0) {
                                    float ew = font.getWidth(textOfc.substring(0, eOffset));
                                    endLength = ew / textWidth * widthOrHeight;
                                } else {
                                    // If both font width and box extent are zero, it falls back to
                                    // the font size per character.
                                    if (widthOrHeight != 0) {
                                        endLength = widthOrHeight / len * eOffset;
                                    } else {
                                        float fontSize = renderInfo.getFontSize();
                                        endLength = fontSize * eOffset;
                                    }
                                }
                                // The leading-space estimate overrides the start point as well,
                                // since both ends are taken from this chunk.
                                if (isStartWithSpace) {
                                    float fontSize = renderInfo.getFontSize();
                                    offsetX1 = (ascentBoundingRectange.x + ascentBoundingRectange.width - fontSize * searchTextLen);
                                    offsetY1 = (ascentBoundingRectange.y - fontSize);
                                    offsetH2 = (ascentBoundingRectange.x + ascentBoundingRectange.width);
                                    offsetV2 = (ascentBoundingRectange.y);
                                } else {
                                    if (ascentBoundingRectange.getHeight() == 0) {
                                        offsetH2 = ascentBoundingRectange.x + endLength;
                                        offsetV2 = ascentBoundingRectange.y;
                                    } else {
                                        offsetH2 = ascentBoundingRectange.x;
                                        offsetV2 = ascentBoundingRectange.y + endLength;
                                    }
                                }

                                Coordinate position = new Coordinate();
                                position.setX((offsetH2+offsetX1)/2);
                                position.setY((offsetV2+offsetY1)/2);
                                position.setText(searchText);
                                positions.add(position);
                                // Built from the start corner (offsetX1, offsetY1) and the end
                                // corner (offsetH2, offsetV2).
                                Rectangle rectangle = new Rectangle(offsetX1, offsetY1, offsetH2, offsetV2);
                                rectangles.add(rectangle);
                                offset = 0;
                                // Returning here leaves searchOffsets unsaved, but finished blocks
                                // any later search.
                                if(findOnce) {
                                    //结束最外层所有循环
                                    finished = true;
                                    return;
                                }
                                // Stops walking chunks; the while loop then looks for the next
                                // occurrence.
                                break;
                            }
                        }
                        offset += len;
                    }
                    // The next search starts after this match, so overlapping occurrences are not
                    // reported.
                    start = textIndex + searchTextLen;
                }
                // Saves the resume point, so another pass over the same buffer does not report
                // these hits again.
                searchOffsets[k] = start;
            }
        }

    }

    private void ensureCollected() {
        collectMatches();
    }


    /**
     * Reads the current chunk's descent box, which is set only inside renderText.
     */
    public float getLlx() {
        return currentBounds.x;
    }

    public float getLly() {
        return currentBounds.y;
    }

    public float getUrx() {
        return currentBounds.x + currentBounds.width;
    }

    public float getUry() {
        return currentBounds.y + currentBounds.height;
    }

    public float getWidth() {
        return currentBounds.width;
    }

    public float getHeight() {
        return currentBounds.height;
    }

    @Override
    public void endTextBlock() {
    }

    @Override
    public void renderImage(ImageRenderInfo renderInfo) {
        if(findByImage){
            if(imageMatrices==null){
                imageMatrices=new ArrayList<Matrix>();
            }
            imageMatrices.add(renderInfo.getImageCTM());
        }
    }

    public void setFindByImageN(boolean findByImage) {
        this.findByImage = findByImage;
    }

    public boolean getFindByImageN(){
        return this.findByImage;
    }

    /**
     * Computed once and then cached, so images recorded later are not reflected; returns null if
     * no image was recorded. Matrices share a key when elements 0 and 4 (scale) and 6 and 7
     * (translation) are equal. The first one with a key is kept aside and each later one is
     * returned, so three equal images give two entries.
     */
    public List<Matrix> getDblMarixIndex(){
        if(duplicateImageMatrices==null && imageMatrices!=null){
            duplicateImageMatrices = new ArrayList<Matrix>();
            Map<String,Matrix> map = new HashMap<String, Matrix>();
            for(int i=0;i<imageMatrices.size();i++){
                Matrix matrix=imageMatrices.get(i);
                if(matrix!=null){
                    //缩放及 x y 坐标相同时视为重复的
                    String key = matrix.get(0)+" "+matrix.get(4)+" "+matrix.get(6)+" "+matrix.get(7);
                    if(!map.containsKey(key)){
                        map.put(key, matrix);
                    }else{
                        duplicateImageMatrices.add(matrix);
                    }
                }
            }

        }
        return duplicateImageMatrices;
    }

    /**
     * Throws on an empty string; chunk texts reaching it are never empty because renderText drops
     * blank chunks.
     */
    public boolean isStartWithSpace(String text){
        char c=text.charAt(0);
        return ' '==c;
    }
}
