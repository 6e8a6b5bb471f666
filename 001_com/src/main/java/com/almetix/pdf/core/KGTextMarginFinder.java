/*
 * Finds keywords, or a date line, in a PDF page's text as the parser streams text pieces to
 * renderText. Pieces are buffered as one line until a piece lands more than a gap threshold away
 * across the line direction. At that point findText sorts the buffered pieces, joins their text,
 * searches it, and maps each hit back to page coordinates using the pieces' descent and ascent
 * lines. Hits accumulate in positions and rectangles, and reading either one runs findText again
 * on the line still buffered. Image transforms can also be gathered so that repeated placements
 * are reported.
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

/**
 * 关键字定位自定义实现
 */
public class KGTextMarginFinder implements RenderListener {
  /**
   * Descent-line box of the piece being handled in renderText; the getLlx to getHeight getters
   * read it, so they reflect only the latest piece.
   */
  private Rectangle2D.Float textRectangle = null;
  /**
   * Pieces of the current line, in arrival order until findText sorts them.
   */
  private List<TextRenderInfo> renderInfos = new ArrayList<TextRenderInfo>();;
  /**
   * Previous piece's position across the line direction: ly for horizontal text, lx for vertical
   * text; the unused one is set back to -1.
   */
  private float lx = -1; // left
  private float ly = -1;

  private StringBuilder text = new StringBuilder(); // 按行记录分割线文字

  // 记录上个字符，用来比较
  private String ptext;

  private List<String> texts = null;
  /**
   * Per-keyword offset into the joined line text where the next search begins; zeroed when a new
   * line starts.
   */
  private int[] indexOfTexts = null;
  // 单个关键字就返回
  private boolean onceFindReturn = false;
  // 已经找到
  private boolean onceFined = false;
  private boolean landscape;
  /**
   * Filled in matching order, so entry n of positions and entry n of rectangles describe the same
   * hit.
   */
  private List<Coordinate> positions = null;
  private List<Rectangle> rectangles = null;

  /**
   * matrixs collects image transforms while findByImageN is set; dblIocnMatrixs caches the repeats
   * found among them.
   */
  private List<Matrix> matrixs = null, dblIocnMatrixs = null;
  private boolean findByImageN = false;
  private boolean autoDate = false;

  public void setTexts(String text) {
    List<String> list = new ArrayList<String>();
    list.add(text);
    setTexts(list);
  }

  /**
   * In single-hit mode, the first match sets onceFined, and renderText and findText then do
   * nothing until a setter runs again.
   */
  public void setTextsOnceFind(String text) {
    this.texts = new ArrayList<String>();
    this.texts.add(text);
    onceFindReturn = true;
    onceFined = false;
    indexOfTexts = new int[this.texts.size()];
    Arrays.fill(indexOfTexts, 0);
    positions = new ArrayList<Coordinate>();
    rectangles = new ArrayList<Rectangle>();
  }

  /**
   * The list is kept by reference and must not be null, since its size sets the length of
   * indexOfTexts.
   */
  public void setTexts(List<String> texts) {
    onceFindReturn = false;
    onceFined = false;
    this.texts = texts;
    indexOfTexts = new int[texts.size()];
    Arrays.fill(indexOfTexts, 0);
    positions = new ArrayList<Coordinate>();
    rectangles = new ArrayList<Rectangle>();
  }


  /**
   * In date mode findText tests whole lines instead of keywords; texts is left unchanged.
   */
  public void setAutoDate() {
    onceFined = false;
    autoDate = true;
    positions = new ArrayList<Coordinate>();
    rectangles = new ArrayList<Rectangle>();
  }

  /**
   * Call after parsing, because renderText flushes a line only when the next line starts; without
   * this call the last line would never be searched.
   */
  public List<Coordinate> getPositions() {
    // 按行查找文本
    finallyLineFindText();
    return positions;
  }

  public List<Rectangle> getRectangles() {
    // 按行查找文本
    finallyLineFindText();
    return rectangles;
  }

  public void renderText(TextRenderInfo renderInfo) {
    if (onceFined) {
      return;
    }
    if ((texts == null || texts.size() == 0) && !autoDate) {
      return;
    }
    // For horizontal text this box has height 0, which sets landscape below.
    textRectangle = ((Rectangle2D.Float) renderInfo.getDescentLine().getBoundingRectange());
    if (Float.isNaN(textRectangle.x) && Float.isNaN(textRectangle.y) && Float.isNaN(textRectangle.width) && Float.isNaN(textRectangle.height))
      return;
    String currentText = renderInfo.getText().trim();
    if (currentText.length() == 0) {
      return;
    }
    boolean isNewLine = false;
    float number = 3f;
    // The gap threshold is 3 or 6, depending on the Han and punctuation content of this piece and
    // the previous one.
    number = checkChinafont(renderInfo.getText());

    // Example: for horizontal text at y=700, a piece at y=686 differs by 14, which is more than 3,
    // so a new line starts; a piece at y=699 stays on the same line.
    landscape = (getHeight() == 0);
    if (landscape) {
      if ((Math.abs(getLly() - ly) > number && renderInfos.size() > 0))
        isNewLine = true;
      lx = -1; // left
      ly = getLly();
    } else {
      if (Math.abs(getLlx() - lx) > number && renderInfos.size() > 0)
        isNewLine = true;
      lx = getLlx(); // left
      ly = -1;
    }
    // Inner spaces are removed before buffering, so character offsets in the joined line text
    // match the trimmed piece texts.
    renderInfo.setText(dealBlank(renderInfo.getText()));
    if (!isNewLine) {
      renderInfos.add(renderInfo);
    } else {
      /* 按行查找文本 */
      this.findText();
      // The finished line is matched before the buffers are cleared; the current piece then opens
      // the next line.
      text = new StringBuilder();
      if (indexOfTexts != null)
        Arrays.fill(indexOfTexts, 0);
      renderInfos.clear();
      renderInfos.add(renderInfo);
    }
  }

  /**
   * The first pattern matches Han characters and the second matches a punctuation set. Each call
   * also stores text in ptext for the next call, so it must run once per piece, in order. Example:
   * a current piece with a Han character after a piece with neither Han nor punctuation gives 6;
   * two Han pieces give 3; the first piece gives 3.
   */
  private float checkChinafont(String text) {
    float number = 3f;
    float standardmin = 3f;
    float standardmax = 6.000f;
    if (ptext != null) {

      Pattern p = Pattern.compile("[\u4e00-\u9fa5]");
      Matcher fm = p.matcher(String.valueOf(text));
      Matcher pfm = p.matcher(ptext);
      p = Pattern.compile("[\uff01]|[\uff0c-\uff0e]|[\uff1a-\uff1b]|[\uff1f]|[\uff08-\uff09]|[\u3001-\u3002]|[\u3010-\u3011]|[\u201c-\u201d]|[\u2013-\u2014]|[\u2018-\u2019]|[\u2026]|[\u3008-\u300f]|[\u3014-\u3015]");
      Matcher pbm = p.matcher(ptext);
      if (fm.find()) {
        if (pfm.find()) {
          number = (standardmin);
        } else {
          if (!pfm.find()) {
            if (pbm.find()) {
              number = (standardmin);
            } else {
              number = (standardmax);
            }
          }
        }
      } else if (!fm.find()) {
        if (pbm.find()) {
          if (pfm.find()) {
            number = (standardmin);
          } else if (pbm.find()) {
            number = (standardmin);
          } else {
            number = (standardmax);
          }
        } else if (!pbm.find()) {
          if (pfm.find()) {
            number = (standardmax);
          } else if (pbm.find()) {
            number = (standardmax);
          } else {
            number = (standardmin);
          }
        }
      }
    }

    ptext = text;
    return number;
  }

  /**
   * Collapses spaces between the first and last non-space characters but keeps the outer ones, so
   * " a b " becomes " ab ".
   */
  private String dealBlank(String text) {
    ArrayList<Integer> list = new ArrayList<Integer>();
    for (int i = 0; i < text.length(); i++) {
      String firstText = text.substring(i, i + 1);
      if (!firstText.equals(" ")) {
        list.add(i);
      }
    }
    // With one non-space character or none, there is nothing inside to collapse.
    if (list.size() > 1) {
      String newtext = text.substring(list.get(0), list.get(list.size() - 1) + 1);
      text = text.replace(newtext, newtext.replace(" ", ""));
    }
    return text;
  }

  /* 按行查找文本 */
  private void findText() {
    // Once the single hit has been found, later flushes are ignored.
    if (onceFindReturn && onceFined)
      return;
    // Horizontal lines are ordered by x and vertical lines by y, so the joined text reads along
    // the line.
    if (landscape) // 横向排版
    {
      Collections.sort(renderInfos, new Comparator<TextRenderInfo>() {
        @Override
        public int compare(TextRenderInfo o1, TextRenderInfo o2) {
          float f1 = o1.getDescentLine().getBoundingRectange().x;
          float f2 = o2.getDescentLine().getBoundingRectange().x;
          return Float.compare(f1, f2);
        }
      });
    } else // 纵向排版
    {
      Collections.sort(renderInfos, new Comparator<TextRenderInfo>() {
        @Override
        public int compare(TextRenderInfo o1, TextRenderInfo o2) {
          float f1 = o1.getDescentLine().getBoundingRectange().y;
          float f2 = o2.getDescentLine().getBoundingRectange().y;
          return Float.compare(f1, f2);
        }
      });
    }
    TextRenderInfo textRenderInfo, bTextRenderInfo;
    for (int i = 0; i < renderInfos.size(); i++) {
      textRenderInfo = renderInfos.get(i);
      if (i >= 1) {
        bTextRenderInfo = renderInfos.get(i - 1);
        if ((bTextRenderInfo.getText().trim()).equals(textRenderInfo.getText().trim())) {
          // A repeat of the same text less than 2 units to the right of the previous piece is
          // treated as an overprinted copy and left out; the matching loop below skips the same
          // pieces, so the offsets agree.
          if ((textRenderInfo.getDescentLine().getBoundingRectange().x - bTextRenderInfo.getDescentLine().getBoundingRectange().x) < 2) {
            continue;
          }
        }
      }
      text.append(textRenderInfo.getText().trim());
    }
    String line_text = text.toString();
    if (!autoDate) {
      for (int k = 0; k < texts.size(); k++) {
        String text_position = texts.get(k);
        final int len = text_position.length();
        int i = indexOfTexts[k];
        // Every occurrence on the line is handled, starting from the saved offset.
        while ((i = line_text.indexOf(text_position, i)) != -1) {
          // 查找匹配关键字
          int length = 0; // 目前长度指针
          boolean hasStart = false; // 是否处理了开头的关键字
          float startX = 0, startY = 0, endX = 0, endY = 0;
          for (int j = 0; j < renderInfos.size(); j++) {
            textRenderInfo = renderInfos.get(j);
            boolean flag = dealSpace(textRenderInfo.getText());
            String ltext = textRenderInfo.getText().trim();
            // 去除复写重复文本
            if (j >= 1) {
              bTextRenderInfo = renderInfos.get(j - 1);
              if ((bTextRenderInfo.getText().trim()).equals(ltext)) {
                if ((textRenderInfo.getDescentLine().getBoundingRectange().x - bTextRenderInfo.getDescentLine().getBoundingRectange().x) < 2) {
                  continue;
                }
              }
            }
            final int ltext_length = ltext.length();
            // length counts the characters of earlier kept pieces, so the piece holding match
            // index i is the first one where length plus its own length reaches i+1.
            if (!hasStart && (length + ltext_length) >= (i + 1)) {
              // 开头关键字
              hasStart = true;
              // start is the match's offset inside this piece.
              int start = i - length;
              Rectangle2D.Float rectangle = (Rectangle2D.Float) textRenderInfo.getDescentLine().getBoundingRectange();
              // 获取字符宽度
              CMapAwareDocumentFont font = (CMapAwareDocumentFont) textRenderInfo.getFont();
              float textWidth = font.getWidth(ltext);
              // 调整xy值
              float width = 0, Width = 0;
              if (rectangle.getHeight() == 0) {
                Width = (float) (rectangle.getWidth());
              } else {
                Width = (float) (rectangle.getHeight());
              }
              if (flag) {
                float fontsize = textRenderInfo.getFontSize();
                // For an all-space piece, the box is measured back from the piece's right edge by
                // font size times keyword length, because no glyph widths are available.
                startX = (float) ((rectangle.x + rectangle.width) - (fontsize * len));
                startY = (float) (rectangle.y - fontsize);
                endX = (float) (rectangle.x + rectangle.width);
                endY = (float) (rectangle.y);
              } else {

                if (textWidth != 0) {
                  // Offset is scaled by glyph widths. Example: in a 4-glyph piece at x=100 with
                  // extent 40 and equal widths, start=2 gives width 20, so startX=120.
                  width = font.getWidth(ltext.substring(0, start)) / textWidth * Width;
                } else {
                  width = Width / ltext_length * start;
                }
                if (rectangle.getHeight() == 0) {
                  startX = (float) (rectangle.x + (width));
                  startY = (float) (rectangle.y);
                } else {
                  startX = (float) (rectangle.x);
                  startY = (float) (rectangle.y + (width));
                }
              }


            }
            // The same piece can satisfy both the start and end tests when the keyword lies inside
            // it.
            if (hasStart && (length + ltext_length) >= (i + len)) {
              // 获取尾部关键字
              int end = i + len - length;
              // The ascent line gives the top edge, so the box spans from the baseline-descent
              // corner to the top corner.
              Rectangle2D.Float rectangle = (Rectangle2D.Float) textRenderInfo.getAscentLine().getBoundingRectange();
              // 获取字符宽度
              CMapAwareDocumentFont font = (CMapAwareDocumentFont) textRenderInfo.getFont();
              float textWidth = font.getWidth(ltext);
              // 调整xy值
              float width = 0, Width = 0;
              if (rectangle.getHeight() == 0) {
                Width = (float) (rectangle.getWidth());
              } else {
                Width = (float) (rectangle.getHeight());
              }
              if (textWidth != 0) {
                width = font.getWidth(ltext.substring(0, end)) / textWidth * Width;
              } else if (Width != 0) {
                width = Width / ltext_length * end;
              } else
                width = textRenderInfo.getFontSize() * end;
              if (flag) {
                float fontsize = textRenderInfo.getFontSize();
                startX = (float) ((rectangle.x + rectangle.width) - (fontsize * len));
                startY = (float) (rectangle.y - fontsize);
                endX = (float) (rectangle.x + rectangle.width);
                endY = (float) (rectangle.y);
              } else {
                if (rectangle.getHeight() == 0) {
                  endX = (float) (rectangle.x + (width));
                  endY = (float) (rectangle.y);
                } else {
                  endX = (float) (rectangle.x);
                  endY = (float) (rectangle.y + (width));
                }
              }
              Coordinate coordinate = new Coordinate();
              // The reported point is the centre of the keyword box.
              coordinate.setX(((float) (endX + startX) / 2));
              coordinate.setY(((float) (endY + startY) / 2));
              coordinate.setText(text_position);
              positions.add(coordinate);
              // The arguments are lower-left x and y, then upper-right x and y.
              Rectangle rect = new Rectangle(startX, startY, (float) endX, (float) endY);
              rectangles.add(rect);
              hasStart = false;
              if (onceFindReturn) {
                onceFined = true;
                return;
              }
              // Leaves the piece walk; the next occurrence is searched from past this match.
              break;
            }
            length += ltext_length;
          }
          // Advances past this match and stores the offset for later flushes of the same line.
          indexOfTexts[k] = i += len; // 置为已查找，标记下一个起点
        }
      }
    } else {
      // A date line is one starting with "二", ending with "日", and containing "年" and "月".
      if (line_text.indexOf("二") == 0 && line_text.indexOf("日") == line_text.length() - 1 && line_text.indexOf("年") != -1 && line_text.indexOf("月") != -1) {
        Rectangle2D.Float startRectangle = renderInfos.get(0).getDescentLine().getBoundingRectange();
        // The first piece's descent box and the last piece's ascent box bound the whole line.
        Rectangle2D.Float endRectangle = renderInfos.get(renderInfos.size() - 1).getAscentLine().getBoundingRectange();
        Coordinate coordinate = new Coordinate();
        coordinate.setX((float) (endRectangle.getX() + startRectangle.getX() + endRectangle.width) / 2);
        coordinate.setY((float) (endRectangle.getY() + startRectangle.getY()) / 2);
        coordinate.setText(line_text);
        positions.add(coordinate);
        Rectangle rect = new Rectangle((float) startRectangle.getX(), (float) startRectangle.getY(), (float) endRectangle.getX() + endRectangle.width, (float) endRectangle.getY());
        rectangles.add(rect);
        if (onceFindReturn) {
          onceFined = true;
          return;
        }
      }
    }
  }

  /* 按行查找文本 */
  private void finallyLineFindText() {
    this.findText();
  }

  public float getLlx() {
    return (float) textRectangle.x;
  }

  public float getLly() {
    return (float) textRectangle.y;
  }

  public float getUrx() {
    return (float) (textRectangle.x + textRectangle.width);
  }

  public float getUry() {
    return (float) (textRectangle.y + textRectangle.height);
  }

  public float getWidth() {
    return (float) textRectangle.width;
  }

  public float getHeight() {
    return (float) textRectangle.height;
  }

  @Override
  public void beginTextBlock() {
  }

  @Override
  public void endTextBlock() {
  }

  @Override
  public void renderImage(ImageRenderInfo renderInfo) {

    // Transforms are collected only while enabled; the list is created on the first image.
    if (findByImageN) {
      if (matrixs == null)
        matrixs = new ArrayList<Matrix>();
      matrixs.add(renderInfo.getImageCTM());
    }
  }

  /**
   * 根据图片位置判断是否有重复图标情况
   * 
   * @param findByImageN
   *          findByImageN
   */
  public void setFindByImageN(boolean findByImageN) {
    this.findByImageN = findByImageN;
  }

  /**
   * 根据图片位置判断是否有重复图标情况
   * 
   * @return findByImageN
   */
  public boolean getFindByImageN() {
    return findByImageN;
  }

  public List<Matrix> getDblMarixIndex() {
    // Computed once and cached, so images recorded later are not included; returns null if no
    // image was recorded.
    if (dblIocnMatrixs == null && matrixs != null) {
      dblIocnMatrixs = new ArrayList<Matrix>();
      Map<String, Matrix> maps = new HashMap<String, Matrix>();
      Matrix matrix;
      String key;
      for (int i = 0; i < matrixs.size(); i++) {
        matrix = matrixs.get(i);
        if (matrix != null) {
          // Two images with equal entries 0, 4, 6 and 7 count as the same placement.
          key = matrix.get(0) + " " + matrix.get(4) + " " + matrix.get(6) + " " + matrix.get(7);
          if (!maps.containsKey(key)) {
            maps.put(key, matrix);
          } else {
            // The first placement is kept in the map, and each later one with the same key is
            // reported.
            dblIocnMatrixs.add(matrix);
          }
        }
      }
    }
    return dblIocnMatrixs;
  }

  /**
   * Returns true when text holds only spaces, and also for the empty string.
   */
  public boolean dealSpace(String text) {
    boolean flag = true;
    for (int i = 0; i < text.length(); i++) {
      String firstText = text.substring(i, i + 1);
      if (!firstText.equals(" ")) {
        flag = false;
        break;
      }
    }
    return flag;
  }
}
