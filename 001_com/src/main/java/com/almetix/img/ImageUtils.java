/*
 * Image helpers: they decode, recolour, scale, rotate, pad and caption images, and they extract
 * pictures from PDF image streams as PNG bytes. Every member is static and there are no fields, so
 * methods share nothing except the images passed in; several of them (invalidImg, decrypt, addText
 * when it draws inside the image, alterBufferedImageAlpha) change the caller's BufferedImage in
 * place. The PDF path runs getImage, then isIndexed, then either getIndexedImage or
 * getImageDataFromPdfImageObject, then combineImage when a soft mask exists, and finally either
 * plain PNG encoding or imageToGray thresholding. getIndexedImage builds its palette through
 * normaliseComponentsToFloats and getColor, and applies a colour-key mask through
 * alterBufferedImageAlpha.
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
import java.awt.image.SampleModel;
import java.awt.image.WritableRaster;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;
import javax.swing.ImageIcon;

public class ImageUtils {

    /**
     * Redraws the image into a new one of the same size with 5 bits per RGB channel and no alpha.
     * Drawing resolves each indexed pixel through its palette, so later per-pixel code sees direct
     * RGB values; any transparency in the source is lost.
     */
    private static BufferedImage _arrange(BufferedImage bi) throws IOException {

        BufferedImage bufferedImage = new BufferedImage(bi.getWidth(), bi.getHeight(),
                BufferedImage.TYPE_USHORT_555_RGB);
        Graphics2D g2D = (Graphics2D) bufferedImage.getGraphics();
        g2D.drawImage(bi, 0, 0, null);
        g2D.dispose();
        return bufferedImage;
    }

    /**
     * Samples pixel (1,1), so the image must be at least 2 pixels wide and 2 high.
     */
    private static boolean isNeedArrange(BufferedImage bi) {
        int rgb = bi.getRGB(1, 1);//判断第一个是否白色背景
        int R = (rgb & 0xff0000) >> 16;
        int G = (rgb & 0xff00) >> 8;
        int B = (rgb & 0xff);
        // getRGB returns packed ARGB, so -1 is 0xFFFFFFFF, which is opaque white; once that holds,
        // the R, G and B tests are all 255 as well. Only palette-based images that match this test
        // are converted.
        if (rgb == -1 && R == 255 && G == 255 && B == 255 && BufferedImage.TYPE_BYTE_INDEXED == bi.getType()) {
            return true;
        }
        return false;
    }

    /**
     * 根据背景色判断是否需要将索引色图像重新绘制为RGB图像
     *
     * @param imgdata
     * @return
     * @throws IOException
     */
    public static BufferedImage arrange(byte[] imgdata) throws IOException {
        // ImageIO.read returns null when no installed reader accepts the bytes, so the input must
        // be a format ImageIO can decode.
        BufferedImage bi = ImageIO.read(new ByteArrayInputStream(imgdata));
        if (isNeedArrange(bi)) {
            bi = _arrange(bi);
        }
        return bi;
    }

    /**
     * Paints two grey bands across the full width, centred vertically, and returns the same
     * instance it was given. The band block is 30*percent pixels tall and split into thirds: band,
     * gap, band. Example: percent 1 on a 100-pixel-high image gives height 30, start 35, and bands
     * over rows 35-44 and 55-64.
     */
    public static BufferedImage invalidImg(BufferedImage bi, double percent) {
        Graphics2D g = (Graphics2D) bi.createGraphics();
        g.setColor(new Color(128, 128, 128));

        double height = (float) (30 * percent);

        // bi.getHeight() / 2 is integer division, so an odd height is rounded down before the
        // half-block is subtracted.
        int start = (int) (bi.getHeight() / 2 - (height / 2));
        g.fillRect(0, start, bi.getWidth(), (int) (height / 3));
        g.fillRect(0, (int) (start + (height / 3) * 2), bi.getWidth(), (int) (height / 3));

        g.dispose();
        return bi;
    }

    /**
     * Uses the same band layout as the one-factor version, but with separate factors. The first
     * band's thickness comes from Xpercent; the centring offset and the second band come from
     * Ypercent.
     */
    public static BufferedImage invalidImg(BufferedImage bi, double Xpercent, double Ypercent) {
        Graphics2D g = (Graphics2D) bi.createGraphics();
        g.setColor(new Color(128, 128, 128));

        double height = (float) (30 * Ypercent);
        double width = (float) (30 * Xpercent);

        int start = (int) (bi.getHeight() / 2 - (height / 2));

        g.fillRect(0, start, bi.getWidth(), (int) (width / 3));
        g.fillRect(0, (int) (start + (height / 3) * 2), bi.getWidth(), (int) (height / 3));

        g.dispose();
        return bi;
    }

    /**
     * 缩放图像
     *
     * @param scaleX X轴缩放的比例
     * @param scaleY Y轴缩放的比例
     */
    public static BufferedImage resize(BufferedImage image, double scaleX, double scaleY) {
        // Scale factors are multipliers: 0.5 on a 200x100 image gives 100x50. A factor of 0 makes
        // the transform non-invertible, and the AffineTransformOp constructor then throws
        // ImagingOpException.
        AffineTransform transform = AffineTransform.getScaleInstance(scaleX, scaleY);
        // Nearest-neighbour sampling copies existing pixels without blending, so no new in-between
        // colours appear.
        AffineTransformOp op = new AffineTransformOp(transform, AffineTransformOp.TYPE_NEAREST_NEIGHBOR);
        // With a null destination, filter allocates a compatible image sized to the transformed
        // bounds.
        return op.filter(image, null);
    }

    /**
     * 缩放图像(按比例缩放)
     *
     * @param image
     * @param scale 缩放比例
     */
    public static BufferedImage resize(BufferedImage image, double scale) {
        return resize(image, scale, scale);
    }

    /**
     * Maps every pixel in place to one of two opaque greys: (211,211,211) for near-white or fully
     * zero pixels, and (66,66,66) for everything else.
     */
    public static BufferedImage decrypt(BufferedImage bi) {
        for (int y = bi.getMinY(); y < bi.getHeight(); ++y) {
            for (int x = bi.getMinX(); x < bi.getWidth(); ++x) {
                int rgb = bi.getRGB(x, y);
                int R = (rgb & 0xff0000) >> 16;
                int G = (rgb & 0xff00) >> 8;
                int B = (rgb & 0xff);
                // 255 - R < 30 means R >= 226. So (230,240,250) becomes light grey, while
                // (225,255,255) becomes dark grey because its red channel misses the limit. rgb ==
                // 0 is transparent black in ARGB.
                if ((255 - R < 30 && 255 - G < 30 && 255 - B < 30) || rgb == 0) {// 近白色或全透明的置为浅灰色，其余置为深灰色
                    rgb = 255 << 24 | 211 << 16 | 211 << 8 | 211;
                } else {
                    rgb = 255 << 24 | 66 << 16 | 66 << 8 | 66;
                }
                bi.setRGB(x, y, rgb);
            }
        }
        return bi;
    }

    /**
     * Copies the image into a new premultiplied ABGR image and makes near-white pixels almost
     * fully transparent; the input image is not modified.
     */
    public static BufferedImage alpha(BufferedImage bi) {
        ImageIcon imageIcon = new ImageIcon(bi);
        BufferedImage _bi = new BufferedImage(imageIcon.getIconWidth(), imageIcon.getIconHeight(), BufferedImage.TYPE_4BYTE_ABGR_PRE);
        Graphics2D g2D = (Graphics2D) _bi.getGraphics();
        g2D.drawImage(imageIcon.getImage(), 0, 0, imageIcon.getImageObserver());
        // alpha stays 0, so the alpha written for matching pixels is alpha + 1, which is 1 out of
        // 255: nearly invisible, but not zero.
        int alpha = 0;
        for (int y = _bi.getMinY(); y < _bi.getHeight(); ++y) {
            for (int x = _bi.getMinX(); x < _bi.getWidth(); ++x) {
                int rgb = _bi.getRGB(x, y);
                int R = (rgb & 0xff0000) >> 16;
                int G = (rgb & 0xff00) >> 8;
                int B = (rgb & 0xff);
                // Uses the same near-white rule as decrypt, with each channel at least 226. Unlike
                // decrypt, a zero pixel is not treated specially.
                if (255 - R < 30 && 255 - G < 30 && 255 - B < 30) {
                    rgb = (((alpha + 1) << 24) | (rgb & 0x00ffffff));
                }
                _bi.setRGB(x, y, rgb);
            }
        }
        return _bi;
    }

    /**
     * 按设置的输入框宽度在指定长度分段显示签名名称
     *
     * @param text        签名名称
     * @param g2D         Graphics2D 对象
     * @param font        字体对象
     * @param width       输入框宽度
     * @param textWidth   签名名称占用的总宽度(单行包含的总宽度)
     * @param isBreakWord 是否打断英文单词 (是否换行)
     * @return 按输入框宽度换行后的单行的签名名称列表
     */
    private static List<String> paragraphingText(String text,
                                                 Graphics2D g2D, Font font, float width, float textWidth,
                                                 boolean isBreakWord) {
        // Wrapping happens only when breaking is enabled and the text is at least as wide as the
        // box. The first guess for characters per line is ceil(length / (textWidth / width)).
        // Example: 10 characters, textWidth 300 and width 100 give 3.0 lines and 4 characters per
        // line, so the chunks start as 4, 4 and 2.
        List<String> lineList = new ArrayList<String>();
        if (isBreakWord && !(textWidth < width)) {    // 多行显示 Text
            String lineText;
            double lines = textWidth / width;
            int lineCharCount = (int) Math.ceil(text.length() / lines);
            // The index advances by the trimmed chunk length, so characters dropped from the end
            // of one line start the next line and no text is lost.
            for (int beginIndex = 0; beginIndex < text.length(); beginIndex += lineText.length()) {
                int endIndex = beginIndex + lineCharCount;
                if (endIndex >= text.length()) {
                    endIndex = text.length();
                }
                lineText = text.substring(beginIndex, endIndex);

                // Measures with the graphics object's current font rather than the font parameter,
                // so the caller must call setFont before calling this method.
                FontMetrics fontMetrics = g2D.getFontMetrics();
                int lineWidth = fontMetrics.stringWidth(lineText);
                // Trimming stops at one character, so each pass advances by at least one character
                // even when a single glyph is wider than the box.
                while (lineWidth > width && lineText.length() > 1) {// 出现超出输入框区域,逐个字符从后面去除
                    lineText = lineText.substring(0, lineText.length() - 1);
                    lineWidth = fontMetrics.stringWidth(lineText);
                }
                lineList.add(lineText);
            }
        } else {    // 单行显示 Text
            lineList.add(text);
        }
        return lineList;
    }

    /**
     * Works in two passes. Text positioned inside the image is drawn straight onto the caller's
     * image. Text positioned outside it is collected, and the margins on each side grow to fit it.
     * If any outside text exists, a larger canvas is built with the original drawn inset, and the
     * outside text is drawn into the margins.
     */
    public static BufferedImage addText(BufferedImage bi, List<KGTextInfo> textInfoList) {
        // A null or empty list returns the input unchanged.
        if (textInfoList == null || textInfoList.size() == 0) {
            return bi;
        }
        BufferedImage oldbi = bi;
        int oriWidth = oldbi.getWidth(null);
        int oriHeight = oldbi.getHeight(null);

        int left = 0;
        int right = 0;
        int top = 0;
        int bottom = 0;

        List<KGTextInfo> outText = new ArrayList<KGTextInfo>();

        // This Graphics2D draws on the caller's image, so inside text changes it even when a new
        // image is returned later.
        Graphics2D g2D = ((Graphics2D) oldbi.getGraphics());
        for (int i = 0; i < textInfoList.size(); i++) {
            KGTextInfo textInfo = textInfoList.get(i);
            String signText = textInfo.getSignText();
            Font font = new Font(textInfo.getFontName(), textInfo.getFontStyle(),
                    textInfo.getFontSize());
            g2D.setFont(font);
            g2D.setColor(new Color(textInfo.getFontColor()));

            FontMetrics fontMetrics = g2D.getFontMetrics();

            int textWidth = fontMetrics.stringWidth(signText); // 整个输入框签名名称的总宽度
            // The line height covers ascent, descent and leading. dis, the part beyond the point
            // size, lifts baselines off the bottom edge. Example: size 20 with a line height of 23
            // gives dis 3, so SOUTH_LEFT draws at baseline oriHeight - 3.
            int height = fontMetrics.getHeight();
            // 行高与字号的差值
            int dis = height - font.getSize();
            List<String> lines = null;
            // 输入框区域的宽度，经判断后的实际生效的宽度值
            float lineWidth = 0;
            // For XY, Y is measured up from the bottom edge. When not centred, the left edge sits
            // at X, the wrap width is the space to the right edge, and the first baseline is
            // raised so the block ends near Y. Example: oriHeight 200, Y 50, height 20, 3 lines
            // and dis 4 give y = 106, so lines are drawn at 106, 126 and 146.
            if (textInfo.getPosType() == TextInfoPosType.XY) {
                float x = 0f;
                float y = 0f;
                lineWidth = 0;
                if (textInfo.isCenter() == false) {
                    x = textInfo.getX();
                    lineWidth = oriWidth - x;   // 在右允许最大区域
                    lines = paragraphingText(signText, g2D, font, lineWidth, textWidth,
                            textInfo.isBreakWord());
                    y = oriHeight - textInfo.getY() - height * (lines.size() - 1) - dis;
                } else {
                    // For centred text, the width starts as the smaller of the text width and the
                    // image width. It is then capped at twice the distance to the nearer edge.
                    // Example: oriWidth 300, X 60 and textWidth 200 give minWidth 60, which is
                    // below 100, so the text wraps at 120 and x = 0.
                    lineWidth = textWidth < oriWidth ? textWidth : oriWidth;   // 本应该的左/右区域本应该的宽度
                    float minWidth = (textInfo.getX() < oriWidth / 2) ? textInfo.getX() : oriWidth
                            - textInfo.getX();  // 实际允许的最小的要求宽度
                    lineWidth = (minWidth < lineWidth / 2) ? minWidth * 2 : lineWidth;
                    lines = paragraphingText(signText, g2D, font, lineWidth, textWidth,
                            textInfo.isBreakWord());

                    // Without word breaking, the block is centred using the full text width, even
                    // if it then runs past an edge.
                    lineWidth = textInfo.isBreakWord() ? lineWidth : textWidth;// 实际输入框显示的宽度
                    x = textInfo.getX() - (lineWidth / 2);
                    // lines.size() / 2 is integer division. One line gives -1, which moves the
                    // baseline down by one line height. Three lines give 0, so the first baseline
                    // is at oriHeight - Y - dis.
                    y = (oriHeight - textInfo.getY() - height * (lines.size() / 2 - 1)) - dis;
                }

                for (String text : lines) {
                    // A line whose baseline falls outside the range is skipped, but y still
                    // advances, so the remaining lines keep their spacing.
                    if (y <= oriHeight && y >= height) {
                        g2D.drawString(text, x, y);
                    }
                    y += height;
                }
            } else if (textInfo.getPosType() == TextInfoPosType.XYPERCENT) {
                float x = 0f;
                float y = 0f;
                lineWidth = 0;
                if (textInfo.isCenter() == false) {
                    x = oriWidth * textInfo.getXPercent();
                    lineWidth = oriWidth - x;   // 在右允许最大区域
                    lines = paragraphingText(signText, g2D, font, lineWidth, textWidth,
                            textInfo.isBreakWord());
                    y = (oriHeight - oriHeight * textInfo.getYPercent() - height * (lines.size() - 1))
                            - dis;
                } else {
                    lineWidth = textWidth < oriWidth ? textWidth : oriWidth;   // 本应该的左/右区域本应该的宽度
                    // minWidth is the distance from the anchor to the nearer side of the image.
                    float minWidth = (oriWidth * textInfo.getXPercent() < oriWidth / 2) ? oriWidth
                            * textInfo.getXPercent() : oriWidth * (1 - textInfo.getXPercent());  // 实际允许的最小的要求宽度
                    lineWidth = (minWidth < lineWidth / 2) ? minWidth * 2 : lineWidth;
                    lines = paragraphingText(signText, g2D, font, lineWidth, textWidth,
                            textInfo.isBreakWord());

                    lineWidth = textInfo.isBreakWord() ? lineWidth : textWidth;// 实际输入框显示的宽度
                    x = (oriWidth * textInfo.getXPercent()) - (lineWidth / 2);
                    y = (oriHeight - oriHeight * textInfo.getYPercent() - height
                            * (lines.size() / 2 - 1)) - dis;
                }

                for (String text : lines) {
                    // Uses strict bounds, while the XY branch uses inclusive ones, so a baseline
                    // exactly at height or oriHeight is drawn only in the XY case.
                    if (y < oriHeight && y > height) {
                        g2D.drawString(text, x, y);
                    }
                    y += height;
                }
            } else if (!textInfo.getPosType().toString().startsWith("OUT_")) {
                int x = 0;
                int y = 0;
                switch (textInfo.getPosType()) {
                    case WEST_MIDDLE:
                        x = 0;
                        y = oriHeight / 2;
                        // Placing the baseline half a line height below the middle roughly centres
                        // the text vertically.
                        g2D.drawString(textInfo.getSignText(), x, y + height / 2);
                        break;
                    case EAST_MIDDLE:
                        x = 0;
                        y = oriHeight / 2;
                        // Right alignment starts at oriWidth - textWidth; text wider than the
                        // image gets a negative x and is clipped on the left.
                        g2D.drawString(textInfo.getSignText(), oriWidth - textWidth, y + height / 2);
                        break;
                    case NORTH_LEFT:
                        x = 0;
                        y = 0;
                        // NORTH positions put the baseline one line height down, so the text's top
                        // lands near the top edge.
                        g2D.drawString(textInfo.getSignText(), x, y + height);
                        break;
                    case NORTH_RIGHT:
                        x = oriWidth - textWidth;
                        y = 0;
                        g2D.drawString(textInfo.getSignText(), x, y + height);
                        break;
                    case NORTH_CENTER:
                        x = oriWidth / 2;
                        y = 0;
                        g2D.drawString(textInfo.getSignText(), x - (textWidth / 2), y + height);
                        break;
                    case SOUTH_LEFT:
                        x = 0;
                        y = oriHeight;
                        // SOUTH positions lift the baseline by dis so descenders stay inside the
                        // image.
                        g2D.drawString(textInfo.getSignText(), x, y - dis);
                        break;
                    case SOUTH_RIGHT:
                        x = oriWidth - textWidth;
                        y = oriHeight;
                        g2D.drawString(textInfo.getSignText(), x, y - dis);
                        break;
                    case SOUTH_CENTER:
                        x = oriWidth / 2;
                        y = oriHeight;
                        g2D.drawString(textInfo.getSignText(), x - (textWidth / 2), y - dis);
                        break;
                    case CENTER_MIDDLE:
                        x = oriWidth / 2;
                        y = oriHeight / 2;
                        g2D.drawString(textInfo.getSignText(), x - (textWidth / 2), y + height / 2);
                        break;
                    default:
                        break;
                }
            } else {
                // Each margin takes the largest size among its entries rather than a sum. Top and
                // bottom use line height, left and right use text width, and corner positions grow
                // two margins at once.
                if (textInfo.getPosType() == TextInfoPosType.OUT_SOUTH_LEFT
                        || textInfo.getPosType() == TextInfoPosType.OUT_SOUTH_MIDDLE
                        || textInfo.getPosType() == TextInfoPosType.OUT_SOUTH_RIGHT) {
                    if (bottom < height) {
                        bottom = height;
                    }
                } else if (textInfo.getPosType() == TextInfoPosType.OUT_NORTH_LEFT
                        || textInfo.getPosType() == TextInfoPosType.OUT_NORTH_CENTER
                        || textInfo.getPosType() == TextInfoPosType.OUT_NORTH_RIGHT) {
                    if (top < height) {
                        top = height;
                    }
                } else if (textInfo.getPosType() == TextInfoPosType.OUT_WEST_TOP
                        || textInfo.getPosType() == TextInfoPosType.OUT_WEST_MIDDLE
                        || textInfo.getPosType() == TextInfoPosType.OUT_WEST_BUTTOM) {
                    if (left < textWidth) {
                        left = textWidth;
                    }
                } else if (textInfo.getPosType() == TextInfoPosType.OUT_EAST_TOP
                        || textInfo.getPosType() == TextInfoPosType.OUT_EAST_MIDDLE
                        || textInfo.getPosType() == TextInfoPosType.OUT_EAST_BUTTOM) {
                    if (right < textWidth) {
                        right = textWidth;
                    }
                } else if (textInfo.getPosType() == TextInfoPosType.OUT_NORTH_WEST) {
                    if (top < height) {
                        top = height;
                    }
                    if (left < textWidth) {
                        left = textWidth;
                    }
                } else if (textInfo.getPosType() == TextInfoPosType.OUT_SOUTH_WEST) {
                    if (bottom < height) {
                        bottom = height;
                    }
                    if (left < textWidth) {
                        left = textWidth;
                    }
                } else if (textInfo.getPosType() == TextInfoPosType.OUT_EAST_NORTH) {
                    if (top < height) {
                        top = height;
                    }
                    if (right < textWidth) {
                        right = textWidth;
                    }
                } else if (textInfo.getPosType() == TextInfoPosType.OUT_SOUTH_EAST) {
                    if (bottom < height) {
                        bottom = height;
                    }
                    if (right < textWidth) {
                        right = textWidth;
                    }
                }
                // Outside entries are drawn later, because the canvas size is known only after
                // every entry has been measured.
                outText.add(textInfo);
            }
        }
        g2D.dispose();
        // With no outside text, the caller's image is returned, already carrying any inside text.
        if (outText.size() <= 0) {
            return oldbi;
        }
        // The canvas grows by the margins. Example: a 300x200 image with left 80 and bottom 20
        // becomes 380x220, and the original is drawn at (80,0).
        BufferedImage newbuffimg = new BufferedImage(oriWidth + left + right, oriHeight + top
                + bottom, BufferedImage.TYPE_4BYTE_ABGR);
        g2D = newbuffimg.createGraphics();
        g2D.setBackground(Color.WHITE);
        // The whole canvas, margins included, is painted before the original is drawn over it.
        g2D.fillRect(0, 0, oriWidth + left + right, oriHeight + top + bottom);
        g2D.drawImage(oldbi, left, top, null);
        //图片外部附加文字
        for (KGTextInfo textInfo : outText) {
            Font font = new Font(textInfo.getFontName(), textInfo.getFontStyle(),
                    textInfo.getFontSize());
            g2D.setFont(font);
            g2D.setColor(new Color(textInfo.getFontColor()));
            FontMetrics fontMetrics = g2D.getFontMetrics();
            int width = fontMetrics.stringWidth(textInfo.getSignText());
            int height = fontMetrics.getHeight();
            int dis = height - font.getSize();
            int x = 0;
            int y = 0;
            // LEFT, MIDDLE and RIGHT centre the text at one sixth, one half and five sixths of the
            // original width, shifted by left. Example: oriWidth 300, left 0 and a text width of
            // 60 give x = 20 for LEFT and x = 220 for RIGHT.
            if (textInfo.getPosType() == TextInfoPosType.OUT_SOUTH_LEFT) {
                x = left + oriWidth / 6 - width / 2;
                // The bottom band's baseline is the canvas height minus dis.
                y = top + oriHeight + bottom - dis;
            } else if (textInfo.getPosType() == TextInfoPosType.OUT_SOUTH_MIDDLE) {
                x = left + oriWidth / 2 - width / 2;
                y = top + oriHeight + bottom - dis;
            } else if (textInfo.getPosType() == TextInfoPosType.OUT_SOUTH_RIGHT) {
                x = left + (oriWidth - oriWidth / 6) - width / 2;
                y = top + oriHeight + bottom - dis;
            } else if (textInfo.getPosType() == TextInfoPosType.OUT_NORTH_LEFT) {
                x = left + oriWidth / 6 - width / 2;
                // The top band is as tall as its tallest entry, so a baseline at this entry's own
                // height stays inside it.
                y = height;
            } else if (textInfo.getPosType() == TextInfoPosType.OUT_NORTH_CENTER) {
                x = left + oriWidth / 2 - width / 2;
                y = height;
            } else if (textInfo.getPosType() == TextInfoPosType.OUT_NORTH_RIGHT) {
                x = left + (oriWidth - oriWidth / 6) - width / 2;
                y = height;
            } else if (textInfo.getPosType() == TextInfoPosType.OUT_WEST_TOP) {
                // WEST entries keep x = 0 and start at the canvas's left edge, inside a margin as
                // wide as the widest west text.
                y = top + height;
            } else if (textInfo.getPosType() == TextInfoPosType.OUT_WEST_MIDDLE) {
                y = top + oriHeight / 2 + height / 2;
            } else if (textInfo.getPosType() == TextInfoPosType.OUT_WEST_BUTTOM) {
                y = top + oriHeight - dis;
            } else if (textInfo.getPosType() == TextInfoPosType.OUT_EAST_TOP) {
                // EAST entries start right after the original image's right edge.
                x = left + oriWidth;
                y = top + height;
            } else if (textInfo.getPosType() == TextInfoPosType.OUT_EAST_MIDDLE) {
                x = left + oriWidth;
                y = top + oriHeight / 2 + height / 2;
            } else if (textInfo.getPosType() == TextInfoPosType.OUT_EAST_BUTTOM) {
                x = left + oriWidth;
                y = top + oriHeight - dis;
            } else if (textInfo.getPosType() == TextInfoPosType.OUT_NORTH_WEST) {
                y = height;
            } else if (textInfo.getPosType() == TextInfoPosType.OUT_SOUTH_WEST) {
                y = top + oriHeight + bottom - dis;
            } else if (textInfo.getPosType() == TextInfoPosType.OUT_EAST_NORTH) {
                x = left + oriWidth;
                y = height;
            } else if (textInfo.getPosType() == TextInfoPosType.OUT_SOUTH_EAST) {
                x = left + oriWidth;
                y = top + oriHeight + bottom - dis;
            }
            g2D.drawString(textInfo.getSignText(), x, y);
        }
        g2D.dispose();
        return newbuffimg;
    }

    /**
     * angle counts quarter turns: 1 is 90 degrees, 2 is 180 and -1 is -90. A zero angle returns
     * the same instance.
     */
    public static BufferedImage rotate(BufferedImage buffimg, int angle) {
        if (angle == 0) {
            return buffimg;
        }
        int _angle = angle * 90;
        int w = buffimg.getWidth();
        int h = buffimg.getHeight();

        BufferedImage tempimg = null;
        Graphics2D graphics2d = null;

        // getTransparency returns 1, 2 or 3 (OPAQUE, BITMASK, TRANSLUCENT). Used as an image type,
        // these select TYPE_INT_RGB, TYPE_INT_ARGB or TYPE_INT_ARGB_PRE, which carries the
        // source's transparency kind into the result.
        int type = buffimg.getColorModel().getTransparency();
        // Half and whole turns keep the size and rotate about the centre.
        if (_angle % 180 == 0) {
            tempimg = new BufferedImage(w, h, type);
            graphics2d = tempimg.createGraphics();
            graphics2d.rotate(Math.toRadians(_angle), w / 2, h / 2);
        } else if (_angle % 90 == 0) {
            // Quarter turns swap width and height. The pivot is chosen so the rotated pixels land
            // inside the new canvas. For 90 degrees about (h/2,h/2), pixel (x,y) moves to (h-y,
            // x). For 270 degrees, or -90, about (w/2,w/2), it moves to (y, w-x).
            tempimg = new BufferedImage(h, w, type);
            graphics2d = tempimg.createGraphics();
            if (_angle < 0) {
                // 逆时针
                graphics2d.rotate(Math.toRadians(_angle), _angle % 360 == -90 ? w / 2 : h / 2, _angle % 360 == -90 ? w / 2 : h / 2); // 左转逆时针90度
            } else if (_angle == 90) {
                // 顺时针
                graphics2d.rotate(Math.toRadians(_angle), h / 2, h / 2); // 右转顺时针90度
            } else {
                // 顺时针
                graphics2d.rotate(Math.toRadians(_angle), w / 2, w / 2); // 右转顺时针270度
            }
        }
        // The source is drawn at the origin, and the rotation set above places it in the result.
        graphics2d.drawImage(buffimg, 0, 0, null);
        graphics2d.dispose();
        return tempimg;
    }

    /**
     * @param bi        原始图片
     * @param newwidth  变化之后的宽度
     * @param newheight 变化之后的高度
     * @param x         原来的图片需要从(x,y)位置填充,第一,第二象限x传正数,第三,第四象限x传负数
     * @param y         原来的图片需要从(x,y)位置填充,第一,第二象限y传正数,第三,第四象限y传负数
     * @return
     */
    public static BufferedImage filler(BufferedImage bi, int newwidth, int newheight, int x, int y) {
        // Pads or crops onto a new transparent canvas of the given size, with the source's
        // top-left corner at (x,y). Negative offsets shift the source off the canvas and crop it,
        // and uncovered canvas stays fully transparent because a new BufferedImage starts
        // zero-filled.
        BufferedImage new_bi = new BufferedImage(newwidth, newheight, BufferedImage.TYPE_4BYTE_ABGR_PRE);
        Graphics2D g2D = (Graphics2D) new_bi.getGraphics();
        g2D.drawImage(bi, x, y, null);
        g2D.dispose();
        return new_bi;
    }

    /**
     * In PDF an Indexed colour space is an array starting with the name Indexed, so a bare name or
     * anything other than an array is reported as not indexed.
     */
    private static boolean isIndexed(PdfObject colorspace) {
        boolean isIndexed = false;
        if (colorspace instanceof PdfArray) {
            PdfArray cs = (PdfArray) colorspace;
            if (PdfName.INDEXED.equals(cs.getDirectObject(0))) {
                isIndexed = true;
            }
        }
        return isIndexed;
    }

    /**
     * 获取图像
     * @param stream PRStream
     * @param color 样式
     * @param isKeepImage 是否保持原样
     * @return
     * @throws IOException
     */
    public static byte[] getImage(PRStream stream, Color color,boolean isKeepImage) throws IOException {
        // The raw bytes are still filter-encoded; getIndexedImage decodes them itself.
        PdfDictionary imageDictionary = (PdfDictionary) PdfReader.getPdfObject(stream);
        byte[] streamContent = PdfReader.getStreamBytesRaw(stream);
        byte[] imageObjectData = null;
        PdfObject colorspace = imageDictionary.getDirectObject(PdfName.COLORSPACE);
        // The palette path is tried first. It returns null when the sizes, the palette or the bits
        // per component are unusable, and the generic decoder then takes over.
        if (isIndexed(colorspace)) {
            imageObjectData = getIndexedImage(imageDictionary, streamContent);
        }
        if (imageObjectData == null) {
            imageObjectData = getImageDataFromPdfImageObject(new PdfImageObject(stream));
        }
        BufferedImage bufferedImage = null;
        // With a soft mask, the image and the mask are decoded separately and merged by
        // combineImage. The stream is cast to PRStream, so it must come from the PDF reader.
        if (imageDictionary.getAsStream(PdfName.SMASK) != null) {
            PRStream maskStream = (PRStream) imageDictionary.getAsStream(PdfName.SMASK);
            byte[] maskImageData = getImageDataFromPdfImageObject(new PdfImageObject(maskStream));
            bufferedImage = combineImage(imageObjectData, maskImageData);
        } else {
            // If no installed ImageIO reader accepts the bytes, bufferedImage is null, and the
            // encoding or conversion below does not get a usable image.
            bufferedImage = ImageIO.read(new ByteArrayInputStream(imageObjectData));
        }
        // 直接返回提取出的图片
        byte[] image = null;
        // isKeepImage returns the colours unchanged as PNG; otherwise imageToGray recolours dark
        // pixels with the given colour.
        if (isKeepImage) {
            ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
            ImageIO.write(bufferedImage, "png",byteArrayOutputStream);
            image = byteArrayOutputStream.toByteArray();
        } else {
            image = imageToGray(bufferedImage, color); // 对提取的图片进行灰度处理
        }
        return image;
    }

    /**
     * Always takes the recolouring path of getImage.
     */
    public static byte[] getGrayImage(PRStream stream, Color color) throws IOException {
        return getImage(stream,color,false);
    }

    private static byte[] getIndexedImage(PdfDictionary imageDictionary, byte[] streamContent) throws IOException {
        // decodeBytes applies the stream's filters, leaving packed palette indices.
        byte[] decodeImages = PdfReader.decodeBytes(streamContent, imageDictionary);
        int width = imageDictionary.getAsNumber(PdfName.WIDTH).intValue();
        int height = imageDictionary.getAsNumber(PdfName.HEIGHT).intValue();
        int bpc = imageDictionary.getAsNumber(PdfName.BITSPERCOMPONENT).intValue();
        // Checked before any raster is built, so the raster is never given too few bytes for the
        // stated size.
        if (!isImageSizeValid(width, height, bpc, decodeImages.length)) {
            return null;
        }
        PdfObject colorspace = imageDictionary.getDirectObject(PdfName.COLORSPACE);
        PdfArray cs = (PdfArray) colorspace;
        BufferedImage img = null;
        byte[] colorPalette = getPalette(cs);
        // hival is the highest palette index, so the palette needs (hival+1)*3 bytes. The base
        // colour space is always treated as three-component; for example, hival 15 requires at
        // least 48 bytes.
        int hival = cs.getAsNumber(2).intValue();
        int numCSComps = 3;
        if (colorPalette == null || hival < 0 || hival > 255
                || (hival + 1) * numCSComps > colorPalette.length) {
            return null;
        }
        int[] intComponents = new int[numCSComps];
        float[] floatComponents = new float[numCSComps];
        Color[] cols = new Color[hival + 1];
        // Bytes are stored in reverse into intComponents and getColor reverses them back, so entry
        // j becomes Color(palette[3j], palette[3j+1], palette[3j+2]). For example, the bytes 255,
        // 128, 0 give orange (255,128,0).
        for (int j = 0; j <= hival; j++) {
            for (int i = 0; i < numCSComps; ++i) {
                intComponents[numCSComps - 1 - i] = 0xff & colorPalette[j * numCSComps + i];
            }
            normaliseComponentsToFloats(intComponents, floatComponents, 255f);
            cols[j] = getColor(floatComponents, true);
        }
        BufferedImage smaskImage = null;
        BufferedImage maskImage = null;
        int[] maskMinRGB = null;
        int[] maskMaxRGB = null;
        int maskMinIndex = -1;
        int maskMaxIndex = -1;
        PdfObject smaskObj = imageDictionary.get(PdfName.SMASK);
        PdfObject maskObj = imageDictionary.getDirectObject(PdfName.MASK);
        // At 1, 2 or 4 bits, several pixels share a byte and each row is padded to a whole byte,
        // which is why a packed raster is used.
        if ((bpc == 1 || bpc == 2 || bpc == 4)) {
            Color[] colors = cols;
            int[] cmap = new int[colors == null ? 0 : colors.length];
            for (int i = 0; i < cmap.length; i++) {
                cmap[i] = colors[i].getRGB();
            }
            // An index model holds at most 1 << bpc entries, so a larger palette is cut. For
            // example, hival 255 at bpc 2 keeps 4 entries.
            int cmapMaxLength = 1 << bpc;
            if (cmap.length > cmapMaxLength) {
                int[] cmapTruncated = new int[cmapMaxLength];
                System.arraycopy(cmap, 0, cmapTruncated, 0, cmapMaxLength);
                cmap = cmapTruncated;
            }
            // A Mask array here is a colour key of palette indices [min max]. It is used only when
            // there is no SMask, and only the first pair is read because indices have a single
            // component. Missing entries stay 0.
            if (maskObj != null && smaskObj == null && maskObj instanceof PdfArray) {
                PdfArray maskVector = (PdfArray) maskObj;
                int[] maskMinOrigCompsInt = new int[1];
                int[] maskMaxOrigCompsInt = new int[1];
                for (int i = 0; i < 1; i++) {
                    if (i * 2 < maskVector.size()) {
                        maskMinOrigCompsInt[i] = maskVector.getAsNumber(i * 2).intValue();
                    }
                    if (i * 2 + 1 < maskVector.size()) {
                        maskMaxOrigCompsInt[i] = maskVector.getAsNumber(i * 2 + 1).intValue();
                    }
                }
                if (colors != null && maskMinOrigCompsInt.length >= 1 && maskMaxOrigCompsInt.length >= 1) {
                    maskMinIndex = maskMinOrigCompsInt[0];
                    maskMaxIndex = maskMaxOrigCompsInt[0];
                    // If either index is outside the palette, maskMinRGB and maskMaxRGB stay null
                    // and no transparency is applied.
                    if (maskMinIndex >= 0 && maskMinIndex < colors.length && maskMaxIndex >= 0 && maskMaxIndex < colors.length) {
                        Color minColor = colors[maskMinOrigCompsInt[0]];
                        Color maxColor = colors[maskMaxOrigCompsInt[0]];
                        maskMinRGB = new int[]{minColor.getRed(), minColor.getGreen(), minColor.getBlue()};
                        maskMaxRGB = new int[]{maxColor.getRed(), maxColor.getGreen(), maxColor.getBlue()};
                    }
                }
            }
            // When the key produced both colours, the model is built to allow alpha, and
            // alterBufferedImageAlpha then clears alpha for pixels whose colour lies between the
            // two key colours on every channel.
            boolean usingAlpha = smaskImage != null || maskImage != null || (maskMinRGB != null && maskMaxRGB != null);
            if (usingAlpha) {
                DataBuffer db = new DataBufferByte(decodeImages, decodeImages.length);
                WritableRaster wr = Raster.createPackedRaster(db, width, height, bpc, new Point(0, 0));
                ColorModel cm = new IndexColorModel(bpc, cmap.length, cmap, 0, true, -1, db.getDataType());
                img = new BufferedImage(cm, wr, false, null);
                img = alterBufferedImageAlpha(img, maskMinRGB, maskMaxRGB);
            } else {
                DataBuffer db = new DataBufferByte(decodeImages, decodeImages.length);
                WritableRaster wr = Raster.createPackedRaster(db, width, height, bpc, new Point(0, 0));
                ColorModel cm = new IndexColorModel(bpc, cmap.length, cmap, 0, false, -1, db.getDataType());
                img = new BufferedImage(cm, wr, false, null);
            }
        } else if (bpc == 8) {
            Color[] colors = cols;
            int colorsLength = colors == null ? 0 : colors.length;
            // At 8 bits any byte value can appear, so the palette is always 256 entries. Unused
            // slots are filled with opaque black (0xFF000000).
            int[] cmap = new int[256];
            for (int i = 0; i < colorsLength; i++) {
                cmap[i] = colors[i].getRGB();
            }
            for (int i = colorsLength; i < cmap.length; ++i) {
                cmap[i] = (255 << 24) | (0);
            }
            // In the indexed-alpha case, palette entries from min to max inclusive become 0, which
            // is fully transparent, directly in the colour map.
            boolean usingIndexedAlpha = maskMinIndex >= 0 && maskMaxIndex >= 0;
            boolean usingAlpha = smaskImage != null || maskImage != null || (maskMinRGB != null && maskMaxRGB != null);
            if (usingIndexedAlpha) {
                for (int i = maskMinIndex; i <= maskMaxIndex; i++) {
                    cmap[i] = 0;
                }
                DataBuffer db = new DataBufferByte(decodeImages, decodeImages.length);
                // Uses one byte per pixel with a row stride of width and no row padding, which
                // matches the size check at 8 bits, where the row bytes equal the width.
                SampleModel sm = new PixelInterleavedSampleModel(db.getDataType(), width, height, 1, width, new int[1]);
                WritableRaster wr = Raster.createWritableRaster(sm, db, new Point(0, 0));
                ColorModel cm = new IndexColorModel(bpc, cmap.length, cmap, 0, true, -1, db.getDataType());
                img = new BufferedImage(cm, wr, false, null);
            } else if (usingAlpha) {
                // Expands each index byte to its ARGB palette value, one int per pixel.
                int[] rgbaData = new int[width * height];
                int max = rgbaData.length;
                for (int index = 0; index < max; index++) {
                    int cmapIndex = decodeImages[index] & 0xff;   // Will be an index into the colour map
                    rgbaData[index] = cmap[cmapIndex];
                }
                DataBuffer db = new DataBufferInt(rgbaData, rgbaData.length);
                int[] masks = {0x00FF0000, 0x0000FF00, 0x000000FF, (255 << 24)};
                WritableRaster wr = Raster.createPackedRaster(db, width, height, width, masks, new Point(0, 0));
                ColorSpace cs_sRGB = ColorSpace.getInstance(ColorSpace.CS_sRGB);
                ColorModel cm = new DirectColorModel(cs_sRGB, 32, 0x00FF0000, 0x0000FF00, 0x000000FF, (255 << 24), false, db.getDataType());
                img = new BufferedImage(cm, wr, false, null);
            } else {
                DataBuffer db = new DataBufferByte(decodeImages, decodeImages.length);
                SampleModel sm = new PixelInterleavedSampleModel(db.getDataType(), width, height, 1, width, new int[1]);
                WritableRaster wr = Raster.createWritableRaster(sm, db, new Point(0, 0));
                ColorModel cm = new IndexColorModel(bpc, cmap.length, cmap, 0, false, -1, db.getDataType());
                img = new BufferedImage(cm, wr, false, null);
            }
        }
        // img stays null for bit depths of 3, 5, 6 or 7, which pass the size check. The null
        // result sends getImage to the generic decoder.
        if (img != null) {
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            ImageIO.write(img, "png", baos);
            return baos.toByteArray();
        }
        return null;
    }

    /**
     * Rows are padded to whole bytes. Example: width 10 at bpc 4 gives (40+7)/8 = 5 bytes per row,
     * so 20 rows need at least 100 bytes. Extra trailing bytes are allowed, and long arithmetic
     * keeps large sizes from overflowing.
     */
    private static boolean isImageSizeValid(int width, int height, int bpc, int dataLength) {
        if (width <= 0 || height <= 0 || bpc <= 0 || bpc > 8) {
            return false;
        }
        long rowBytes = ((long) width * bpc + 7) / 8;
        return rowBytes * height <= dataLength;
    }

    private static byte[] getPalette(PdfArray cs) throws IOException {
        byte[] colorBytes = null;
        // The fourth element of the Indexed array is the lookup table, either a string or a
        // stream. getStreamBytes decodes the stream's filters. Any other type yields null, which
        // makes getIndexedImage give up.
        PdfObject id2 = cs.getDirectObject(3);
        if (id2 instanceof PdfString) {
            colorBytes = ((PdfString) id2).getBytes();
        } else if (id2 instanceof PRStream) {
            colorBytes = PdfReader.getStreamBytes((PRStream) id2);
        }
        return colorBytes;
    }

    /**
     * Merges the image with its soft mask into an ABGR image with all-or-nothing results. Where
     * the mask's red channel is 0 the pixel becomes opaque white (-1); otherwise the image colour
     * is copied unchanged. For example, a mask value of (0,0,0) gives white, and (1,1,1) keeps the
     * image pixel.
     */
    public static BufferedImage combineImage(byte[] image, byte[] smask) {
        ByteArrayInputStream imageIn = new ByteArrayInputStream(image);
        ByteArrayInputStream smaskIn = new ByteArrayInputStream(smask);
        BufferedImage imageBufferedImage = null;
        BufferedImage smaskBufferedImage = null;
        BufferedImage bufferedImage = null;
        try {
            imageBufferedImage = ImageIO.read(imageIn);
            smaskBufferedImage = ImageIO.read(smaskIn);
            int width = imageBufferedImage.getWidth();
            int height = imageBufferedImage.getHeight();
            // A mask stored at a different resolution is stretched to the image size, so lookups
            // by (i,j) stay in bounds.
            if (smaskBufferedImage.getWidth() != width || smaskBufferedImage.getHeight() != height) {
                BufferedImage scaledSmask = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
                Graphics2D g2D = scaledSmask.createGraphics();
                g2D.drawImage(smaskBufferedImage, 0, 0, width, height, null);
                g2D.dispose();
                smaskBufferedImage = scaledSmask;
            }
            int minx = imageBufferedImage.getMinX();
            int miny = imageBufferedImage.getMinY();
            bufferedImage = new BufferedImage(width, height, BufferedImage.TYPE_4BYTE_ABGR);
            for (int i = minx; i < width; i++) {
                for (int j = miny; j < height; j++) {
                    int smaskRGB = smaskBufferedImage.getRGB(i, j);
                    int imageRGB = imageBufferedImage.getRGB(i, j);
                    int R = (smaskRGB & 0xff0000) >> 16;
                    int G = (smaskRGB & 0xff00) >> 8;
                    int B = (smaskRGB & 0xff);
                    int A = (smaskRGB & 0xFF000000) >>> 24;
                    if (R == 0) {
                        bufferedImage.setRGB(i, j, -1);
                    } else {
                        bufferedImage.setRGB(i, j, imageRGB);
                    }
                }
            }
            return bufferedImage;
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Converts to grey, then replaces every pixel with grey level 128 or below by color and keeps
     * lighter ones as grey. The result is PNG-encoded without alpha, because the working type is
     * INT_BGR.
     */
    public static byte[] imageToGray(BufferedImage imageBufferedImage, Color color) throws IOException {
        BufferedImage destImage = new BufferedImage(imageBufferedImage.getWidth(), imageBufferedImage
                .getHeight(), BufferedImage.TYPE_INT_BGR);
        ColorConvertOp cco = new ColorConvertOp(ColorSpace.getInstance(ColorSpace.CS_GRAY), null);
        cco.filter(imageBufferedImage, destImage);
        int width = destImage.getWidth();
        int height = destImage.getHeight();
        BufferedImage bufferedImage = new BufferedImage(width, height, destImage.getType());
        for (int i = 0; i < width; i++) {
            for (int j = 0; j < height; j++) {
                int imageRGB = destImage.getRGB(i, j);
                int R = (imageRGB & 0xff0000) >> 16;
                int G = (imageRGB & 0xff00) >> 8;
                int B = (imageRGB & 0xff);
                // After the grey conversion R, G and B are equal, and the weights sum to 1.0, so
                // gray is about R. For example, 100 becomes color and 200 stays (200,200,200).
                int gray = (int) (R * 0.3 + G * 0.59 + B * 0.11);
                if (gray <= 128) {
                    bufferedImage.setRGB(i, j, color.getRGB());
                } else {
                    bufferedImage.setRGB(i, j, imageRGB);
                }
            }
        }
        ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
        ImageIO.write(bufferedImage, "png", byteArrayOutputStream);
        return byteArrayOutputStream.toByteArray();
    }

    /**
     * When several filters are chained, the last one decides the output format. DCT (JPEG) and JPX
     * (JPEG 2000) data are returned still encoded; everything else is decoded and re-encoded as
     * PNG.
     */
    public static byte[] getImageDataFromPdfImageObject(PdfImageObject pdfImageObject) throws IOException {
        PdfObject filterObj = pdfImageObject.get(PdfName.FILTER);
        if (filterObj instanceof PdfArray && ((PdfArray) filterObj).size() > 0) {
            filterObj = ((PdfArray) filterObj).getDirectObject(((PdfArray) filterObj).size() - 1);
        }
        PdfName filter = filterObj instanceof PdfName ? (PdfName) filterObj : null;
        byte[] imageData = null;
        if (PdfName.DCTDECODE.equals(filter) || PdfName.JPXDECODE.equals(filter)) {
            imageData = pdfImageObject.getImageAsBytes();
        } else {
            BufferedImage bufferedImage = pdfImageObject.getBufferedImage();
            ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
            ImageIO.write(bufferedImage, "png", byteArrayOutputStream);
            imageData = byteArrayOutputStream.toByteArray();
        }
        return imageData;
    }

    /**
     * Only the first three entries are converted. With maxval 255, a component of 128 becomes
     * about 0.502.
     */
    public static void normaliseComponentsToFloats(int[] in, float[] out, float maxval) {
        for (int i = 0; i < 3; i++) {
            out[i] = ((float) in[i]) / maxval;
        }
    }

    /**
     * Components are read in reverse, so colours[2] is red; this undoes the reversed order used
     * when the palette is read. Each value is first clamped to 0..1.
     */
    public static Color getColor(float[] colours, boolean fillAndStroke) {
        return new Color(validateColorRange(colours[2]), validateColorRange(colours[1]), validateColorRange(colours[0]));
    }

    /**
     * Clamps the value, because the float Color constructor throws IllegalArgumentException
     * outside 0..1.
     */
    private static float validateColorRange(float component) {
        if (component < 0) {
            return 0;
        } else if (component > 1) {
            return 1;
        }
        return component;
    }

    /**
     * Without alpha support the image is first copied into TYPE_INT_ARGB, so the result may be a
     * new instance and callers must use the return value.
     */
    protected static BufferedImage alterBufferedImageAlpha(BufferedImage bi, int[] maskMinRGB, int[] maskMaxRGB) {
        if (!hasAlpha(bi)) {
            bi = createBufferedImage(bi);
        }
        int width = bi.getWidth();
        int height = bi.getHeight();
        // The defaults are min 255 and max 0, so no pixel can match when either array is null and
        // the image keeps full opacity.
        int maskMinRed = 0xFF, maskMinGreen = 0xFF, maskMinBlue = 0xFF; // min mask red, green and blue
        int maskMaxRed = 0, maskMaxGreen = 0, maskMaxBlue = 0; // max mask red, green and blue
        if (maskMinRGB != null && maskMaxRGB != null) {
            maskMinRed = maskMinRGB[0];
            maskMinGreen = maskMinRGB[1];
            maskMinBlue = maskMinRGB[2];
            maskMaxRed = maskMaxRGB[0];
            maskMaxGreen = maskMaxRGB[1];
            maskMaxBlue = maskMaxRGB[2];
        }
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                int alpha = 0xFF;
                int argb = bi.getRGB(x, y);
                int red = (argb >> 16) & 0xFF;
                int green = (argb >> 8) & 0xFF;
                int blue = (argb) & 0xFF;
                // The range is inclusive on every channel. Example: with min (250,250,250) and max
                // (255,255,255), the pixel (252,255,251) matches and its alpha becomes 0.
                if (blue >= maskMinBlue && blue <= maskMaxBlue &&
                        green >= maskMinGreen && green <= maskMaxGreen &&
                        red >= maskMinRed && red <= maskMaxRed
                ) {
                    alpha = 0;
                }
                // Only matched pixels are rewritten; their RGB is kept and just the top alpha byte
                // is replaced.
                if (alpha != 0xFF) {
                    argb = bi.getRGB(x, y);
                    argb &= 0x00FFFFFF;
                    argb |= ((alpha << 24) & 0xFF000000);
                    bi.setRGB(x, y, argb);
                }
            }
        }
        return bi;
    }

    /**
     * Determine if the image has transparent pixels.
     *
     * @param image for determining having alpha
     * @return true if the images has transparent pixels, false otherwise
     */
    public static boolean hasAlpha(Image image) {
        // If buffered image is transparent, return true
        if (image instanceof BufferedImage) {
            BufferedImage bufferedImage = (BufferedImage) image;
            return bufferedImage.getColorModel().hasAlpha();
        }

        // Use a pixel grabber to retrieve the image's color model;
        // grabbing a single pixel is usually sufficient
        PixelGrabber pixelGrabber = new PixelGrabber(image, 0, 0, 1, 1, false);
        // If the grab is interrupted, the colour model may stay null, and the method then falls
        // through to returning true.
        try {
            pixelGrabber.grabPixels();
        } catch (InterruptedException e) {
        }

        // Get the image's color model
        ColorModel cm = pixelGrabber.getColorModel();
        // A result of false is given only when a colour model is known and has no alpha; an
        // unknown model counts as having alpha.
        if (cm != null && !cm.hasAlpha()) {
            return false;
        }

        // unable to instantly determine if image having alpha
        return true;
    }

    /**
     * Convert an Image to a BufferedImage.
     *
     * @param imageIn is the Image to be converted
     * @return the converted BufferedImage
     */
    public static BufferedImage createBufferedImage(Image imageIn) {
        // Defaults to TYPE_INT_ARGB, so any transparency in the source is kept.
        return createBufferedImage(imageIn, BufferedImage.TYPE_INT_ARGB);
    }

    /**
     * Sizes the copy from getWidth(null) and getHeight(null), so the source image must already be
     * loaded.
     */
    public static BufferedImage createBufferedImage(Image imageIn, int imageType) {
        BufferedImage bufferedImageOut = new BufferedImage(imageIn.getWidth(null), imageIn
                .getHeight(null), imageType);
        Graphics g = bufferedImageOut.getGraphics();
        g.drawImage(imageIn, 0, 0, null);
        // The source is flushed after it is drawn, which releases its cached resources; the copy
        // already holds the pixels.
        imageIn.flush();
        return bufferedImageOut;
    }
}
