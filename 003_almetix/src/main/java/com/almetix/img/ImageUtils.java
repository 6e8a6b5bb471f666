/*
 * Static helpers for reading, marking, resizing, recoloring, annotating, rotating and padding
 * BufferedImage objects, with no shared state between calls. Some methods draw into the image they
 * are given and return that same object: both invalidImg variants, decrypt, and addText for text
 * placed inside the picture. The others build and return a new image: _arrange, alpha, the margin
 * path of addText, rotate when the angle is nonzero, and filler. Of these, arrange is the only one
 * that starts from raw bytes, so its result is the usual input for the rest.
 */
package com.almetix.img;

import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.geom.AffineTransform;
import java.awt.image.AffineTransformOp;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;
import javax.swing.ImageIcon;

/**
 * 图片处理工具类
 */
public class ImageUtils {
    /**
     * 排列图片
     *
     * @param bi 需要排列的image
     * @return 排列后的image
     * @throws IOException 加载图片失败
     */
    private static BufferedImage _arrange(BufferedImage bi) throws IOException {
        // 获得缓冲区
        BufferedImage bufferedImage = new BufferedImage(bi.getWidth(),
                bi.getHeight(), java.awt.image.BufferedImage.TYPE_USHORT_555_RGB);
        // 创建一个Graphics2dD对象，用于在bufferedImage对象上绘图
        java.awt.Graphics2D g2D = (java.awt.Graphics2D) bufferedImage
                .getGraphics();
        // 在指定位置绘制原始图片
        g2D.drawImage(bi, 0, 0, null);
        // 释放对象
        g2D.dispose();
        // 返回新图片
        return bufferedImage;
    }

    /**
     * 是否需要排列图片
     *
     * @param bi 需要检查的图片
     * @return 是否需要排列
     */
    private static boolean isNeedArrange(BufferedImage bi) {

        //获取图片 1,1点 颜色值
        int rgb, red, green, blue;
        // Samples the pixel at (1, 1), so the image must be at least 2x2 or getRGB throws
        // ArrayIndexOutOfBoundsException.
        rgb = bi.getRGB(1, 1);
        red = (rgb & 0xff0000) >> 16;
        green = (rgb & 0xff00) >> 8;
        blue = (rgb & 0xff);
        //白色且为索引色图片即为需要排列
        if (rgb == -1 && red == 255 && green == 255 && blue == 255 && 13 == bi.getType()) {
            // rgb == -1 is opaque white 0xFFFFFFFF, which already implies the three channel tests,
            // and type 13 is BufferedImage.TYPE_BYTE_INDEXED; only such images are redrawn into a
            // 5-5-5 RGB copy by _arrange.
            return true;
        }
        return false;
    }

    /**
     * 排列图片
     *
     * @param imgdata 需要排列的图片数据
     * @return 排列后的图片
     * @throws IOException 加载图片失败
     */
    public static BufferedImage arrange(byte[] imgdata) throws IOException {
        // 获取图片原始数据
        BufferedImage bi = ImageIO.read(new ByteArrayInputStream(imgdata));
        // The bytes must be in a format ImageIO can decode; otherwise the decoded image is
        // returned unchanged whenever the (1, 1) test fails.
        if (isNeedArrange(bi))// 判断是否需要排列
            bi = _arrange(bi);
        return bi;
    }

    /**
     * 图片失效
     *
     * @param bi      需要失效化的image
     * @param percent 变化百分比
     * @return 失效化的image
     */
    public static BufferedImage invalidImg(BufferedImage bi, double percent) {
        // Draws onto bi itself, so the caller's image is changed and the same object is returned.
        Graphics2D g = bi.createGraphics();
        // 设置颜色灰色
        g.setColor(new Color(128, 128, 128));
        // The band pattern is Y pixels tall: a band of Y/3, a gap of Y/3 and a band of Y/3,
        // centered vertically. For example, percent 1 on a 100-pixel-high image gives Y = 30,
        // start = 50 - 15 = 35, a band at rows 35 to 44 and a band at rows 55 to 64.
        double Y = (float) (30 * percent);
        // 从图片高度的一半减一下
        int start = (int) (bi.getHeight() / 2 - (Y / 2));
        // 画线
        g.fillRect(0, start, bi.getWidth(), (int) (Y / 3));
        // The second band starts two thirds of Y below start, which leaves a gap exactly as tall
        // as one band.
        g.fillRect(0, (int) (start + (Y / 3 * 2)), bi.getWidth(),
                (int) (Y / 3));
        // 释放对象
        g.dispose();
        // Returns the input object, not a copy.
        return bi;
    }

    /**
     * 图片失效
     *
     * @param bi          需要失效化的image
     * @param Xpercent    横向变化百分比
     * @param Ypercent    纵向变化百分比
     * @return            失效化的image
     */
    public static BufferedImage invalidImg(BufferedImage bi,
                                           double Xpercent, double Ypercent) {
        // 在图片状态绘制的Graphics对象
        Graphics2D g = bi.createGraphics();
        // 设置颜色灰色
        g.setColor(new Color(128, 128, 128));
        // The vertical layout comes from Y only, while X sets the thickness of the first band
        // alone. For example, Xpercent 0.5 and Ypercent 1 on a 100-pixel-high image give X = 15, Y
        // = 30, start = 35, a first band 5 rows tall at row 35 and a second band 10 rows tall at
        // row 55.
        double Y = (float) (30 * Ypercent);
        double X = (float) (30 * Xpercent);
        // 从图片高度的一半减一下
        int start = (int) (bi.getHeight() / 2 - (Y / 2));
        // 画线
        g.fillRect(0, start, bi.getWidth(), (int) (X / 3));
        // Same position and thickness as the second band of the single-percent variant, both taken
        // from Ypercent.
        g.fillRect(0, (int) (start + (Y / 3 * 2)), bi.getWidth(),
                (int) (Y / 3));
        // 释放对象
        g.dispose();
        return bi;
    }

    /**
     * 调整图片大小
     *
     * @param image         图片image
     * @param scaleX        横向变化百分比
     * @param scaleY        纵向变化百分比
     * @return 调整后的image
     */
    public static BufferedImage resize(final BufferedImage image,
                                       final double scaleX, final double scaleY) {
        // Scale factors multiply the size. For example, 0.5 and 0.5 on a 200x100 image give
        // 100x50. A zero factor makes the transform non-invertible, which the AffineTransformOp
        // constructor rejects with ImagingOpException.
        final AffineTransform transform = AffineTransform.getScaleInstance(
                scaleX, scaleY);
        // Nearest-neighbour sampling copies whole pixels without blending, so no new colors
        // appear; this keeps edges hard.
        final AffineTransformOp op = new AffineTransformOp(transform,
                AffineTransformOp.TYPE_NEAREST_NEIGHBOR);
        // With a null destination, filter allocates a new image sized to the transformed bounds,
        // leaving the source untouched.
        return op.filter(image, null);
    }

    /**
     * 调整图片大小
     *
     * @param image   图片image
     * @param scale   横纵向变化百分比
     * @return 调整后的image
     */
    public static BufferedImage resize(final BufferedImage image,
                                       final double scale) {
        // Uniform scaling: both axes get the same factor.
        return resize(image, scale, scale);
    }

    /**
     * 消除图片杂色
     *
     * @param bi    图片image
     * @return      消除后的image
     */
    public static BufferedImage decrypt(BufferedImage bi) {
        // Reduces the image in place to two colors: near-white or fully zero pixels become light
        // gray 0xFFD3D3D3, and everything else becomes dark gray 0xFF424242.
        int rgb, red, green, blue;
        // 去除杂色
        for (int y = bi.getMinY(); y < bi.getHeight(); y++) {
            for (int x = bi.getMinX(); x < bi.getWidth(); x++) {
                rgb = bi.getRGB(x, y);
                red = (rgb & 0xff0000) >> 16;
                green = (rgb & 0xff00) >> 8;
                blue = (rgb & 0xff);
                // A channel passes when 255 - c < 30, that is c >= 226. For example, (230, 240,
                // 250) turns light, while (200, 255, 255) turns dark because red fails. rgb == 0,
                // transparent black, is also sent to light.
                if ((((255 - red) < 30) && ((255 - green) < 30) && ((255 - blue) < 30))
                        || (rgb == 0))
                    rgb = 0xFFD3D3D3;
                else
                    rgb = 0xFF424242;
                // Overwrites the pixel in bi, so the caller's image holds the two-tone result
                // afterwards.
                bi.setRGB(x, y, rgb);
            }
        }
        // Returns the same, now modified, image.
        return bi;
    }

    /**
     * 去掉图片杂色
     *
     * @param bi    图片image
     * @return      消除后的image
     */
    public static BufferedImage alpha(BufferedImage bi) {
        // 从image中获取icon
        ImageIcon imageIcon = new ImageIcon(bi);
        // 建立一个AHGB图形，这个图形有透明通道
        BufferedImage _bi = new BufferedImage(imageIcon.getIconWidth(),
                imageIcon.getIconHeight(), BufferedImage.TYPE_4BYTE_ABGR_PRE);
        // 创建一个Graphics2D对象，用于在bufferedImage图形上绘图
        Graphics2D g2D = (Graphics2D) _bi.getGraphics();
        // 绘制原始图形
        g2D.drawImage(imageIcon.getImage(), 0, 0, imageIcon.getImageObserver());
        // Stays 0, so near-white pixels below get an alpha of exactly 1 out of 255: almost
        // invisible but not fully transparent.
        int alpha = 0;
        // 对图形上每个像素进行扫描
        for (int y = _bi.getMinY(); y < _bi.getHeight(); y++) {
            for (int x = _bi.getMinX(); x < _bi.getWidth(); x++) {
                // 获得当前像素的RGB值
                int rgb = _bi.getRGB(x, y);
                int red = (rgb & 0xff0000) >> 16;
                int green = (rgb & 0xff00) >> 8;
                int blue = (rgb & 0xff);
                // Uses the same near-white threshold as decrypt, each channel at least 226. Pixels
                // that fail keep their copied color and alpha.
                if (((255 - red) < 30) && ((255 - green) < 30)
                        && ((255 - blue) < 30)) // 判断RGB值是否在阀值范围内
                    // 重新设置RGB值，使其接近透明
                    rgb = ((alpha + 1) << 24) | (rgb & 0x00ffffff);
                // Writes into the new premultiplied ABGR copy, not into bi, so the input stays
                // unchanged.
                _bi.setRGB(x, y, rgb);
            }
        }
        // The result always has an alpha channel, whatever the type of the input.
        return _bi;
    }

    /**
     * Works in two passes. The first pass draws every text whose position lies inside the picture
     * straight onto bi, and collects texts whose position type name starts with OUT_ while growing
     * four margins to the largest text height (top or bottom) or width (left or right). If any
     * OUT_ text exists, a second pass builds a larger canvas, copies bi into it at (left, top),
     * and draws those texts into the margins.
     */
    public static BufferedImage addText(BufferedImage bi, List<KGTextInfo> textInfoList) {
        // A null or empty list returns the input untouched.
        if (textInfoList == null || textInfoList.size() == 0)
            return bi;
        // oldbi is the same object as bi, so all inside texts drawn below change the caller's
        // image.
        BufferedImage oldbi = bi;
        // 获取整个图片大小
        int oriWidth = oldbi.getWidth(null);
        int oriHeight = oldbi.getHeight(null);
        // 是否需要空白区域
        int left = 0;
        int right = 0;
        int top = 0;
        int bottom = 0;
        // Holds texts to be drawn after the canvas is enlarged, because their coordinates depend
        // on the final margins.
        List<KGTextInfo> outText = new ArrayList<KGTextInfo>();
        // One Graphics2D serves every inside text; font and color are reset for each entry before
        // measuring, so measurement uses that entry's font.
        Graphics2D g2D = (Graphics2D) oldbi.getGraphics();
        for (int i = 0; i < textInfoList.size(); i++) {
            KGTextInfo textInfo = textInfoList.get(i);
            Font font = new Font(textInfo.getFontName(), textInfo.getFontStyle(), textInfo.getFontSize());
            g2D.setFont(font);
            g2D.setColor(new Color(textInfo.getFontColor()));
            FontMetrics fontMetrics = g2D.getFontMetrics();
            // 获取字符串的宽
            int width = fontMetrics.stringWidth(textInfo.getSignText());
            // 获取字符串的高
            int height = fontMetrics.getHeight();

            // XY coordinates are measured from the bottom-left corner. For example, on a
            // 400-pixel-high image getY() = 100 puts the baseline at y = 300.
            if (textInfo.getPosType() == TextInfoPosType.XY) {
                float x = textInfo.getX();
                float y = oriHeight - textInfo.getY();
                // Centering moves the text left by half its width and down by half its line
                // height, so the given point falls roughly at the middle of the text rather than
                // at the start of its baseline.
                if (textInfo.isCenter()) {
                    x = x - width / 2F;
                    y = y + height / 2F;
                }
                g2D.drawString(textInfo.getSignText(), x, y);
            } else if (textInfo.getPosType() == TextInfoPosType.XYPERCENT) {
                // Percentages are fractions of the size. For example, getXPercent() 0.25 on an
                // 800-pixel-wide image gives x = 200, and y is again measured from the bottom.
                float x = oriWidth * textInfo.getXPercent();
                float y = oriHeight - (oriHeight * textInfo.getYPercent());
                if (textInfo.isCenter()) {
                    x = x - width / 2F;
                    y = y + height / 2F;
                }
                g2D.drawString(textInfo.getSignText(), x, y);
            } else if (!textInfo.getPosType().toString().startsWith("OUT_")) {
                // 边的间隔
                int dis = height - font.getSize();
                int x = 0, y = 0;
                // dis is the line height minus the font's point size, and is used as the baseline
                // gap from the bottom edge. For example, a height of 19 with size 16 puts SOUTH
                // baselines at oriHeight - 3. NORTH positions use the line height itself as the
                // baseline, so the text sits just inside the top edge.
                switch (textInfo.getPosType()) {
                    case WEST_MIDDLE:
                        y = oriHeight / 2;
                        g2D.drawString(textInfo.getSignText(), x, y + height / 2);
                        break;
                    case EAST_MIDDLE:
                        y = oriHeight / 2;
                        g2D.drawString(textInfo.getSignText(), oriWidth - width, y + height / 2);
                        break;
                    case NORTH_LEFT:
                        g2D.drawString(textInfo.getSignText(), x, height);
                        break;
                    case NORTH_RIGHT:
                        g2D.drawString(textInfo.getSignText(), oriWidth - width, height);
                        break;
                    case NORTH_CENTER:
                        x = oriWidth / 2;
                        g2D.drawString(textInfo.getSignText(), x - width / 2, height);
                        break;
                    case SOUTH_LEFT:
                        g2D.drawString(textInfo.getSignText(), x, oriHeight - dis);
                        break;
                    case SOUTH_RIGHT:
                        g2D.drawString(textInfo.getSignText(), oriWidth - width, oriHeight - dis);
                        break;
                    case SOUTH_CENTER:
                        x = oriWidth / 2;
                        g2D.drawString(textInfo.getSignText(), x - width / 2, oriHeight - dis);
                        break;
                    case CENTER_MIDDLE:
                        x = oriWidth / 2;
                        y = oriHeight / 2;
                        g2D.drawString(textInfo.getSignText(), x - width / 2, y + height / 2);
                        break;
                    // Any other non-OUT_ position type draws nothing.
                    default:
                        break;
                }
            } else {
                // Only margins are recorded here; nothing is drawn yet. For example, two OUT_SOUTH
                // texts of heights 18 and 24 give bottom = 24.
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
                    if (left < width) {
                        left = width;
                    }
                } else if (textInfo.getPosType() == TextInfoPosType.OUT_EAST_TOP
                        || textInfo.getPosType() == TextInfoPosType.OUT_EAST_MIDDLE
                        || textInfo.getPosType() == TextInfoPosType.OUT_EAST_BUTTOM) {
                    if (right < width) {
                        right = width;
                    }
                } else if (textInfo.getPosType() == TextInfoPosType.OUT_NORTH_WEST) {
                    if (top < height) {
                        top = height;
                    }
                    if (left < width) {
                        left = width;
                    }
                } else if (textInfo.getPosType() == TextInfoPosType.OUT_SOUTH_WEST) {
                    if (bottom < height) {
                        bottom = height;
                    }
                    if (left < width) {
                        left = width;
                    }
                } else if (textInfo.getPosType() == TextInfoPosType.OUT_EAST_NORTH) {
                    if (top < height) {
                        top = height;
                    }
                    if (right < width) {
                        right = width;
                    }
                } else if (textInfo.getPosType() == TextInfoPosType.OUT_SOUTH_EAST) {
                    if (bottom < height) {
                        bottom = height;
                    }
                    if (right < width) {
                        right = width;
                    }
                }
                // Every OUT_ entry is queued, including one that matches none of the tests above.
                // Such an entry adds no margin and later keeps x = 0 and y = 0.
                outText.add(textInfo);
            }
        }
        // Releases the graphics of the original image before the enlarged one is created.
        g2D.dispose();

        // With no outside text the first pass has done all the work, and the same image object is
        // returned.
        if (outText.size() <= 0) {
            return oldbi;
        }
        // For example, a 200x100 image with bottom = 24 and the other margins at 0 becomes
        // 200x124.
        BufferedImage newbuffimg = new BufferedImage(oriWidth + left + right,
                oriHeight + top + bottom, BufferedImage.TYPE_4BYTE_ABGR);
        g2D = (Graphics2D) newbuffimg.createGraphics();
        // 填充白色背景
        g2D.setBackground(Color.WHITE);
        // The original is painted over this filled rectangle, so the fill shows only in the
        // margins.
        g2D.fillRect(0, 0, oriWidth + left + right, oriHeight + top + bottom);
        // Offsetting by (left, top) keeps the picture clear of the west and north margins.
        g2D.drawImage(oldbi, left, top, null);
        for (KGTextInfo textInfo : outText) {
            Font font = new Font(textInfo.getFontName(), textInfo.getFontStyle(), textInfo.getFontSize());
            g2D.setFont(font);
            g2D.setColor(new Color(textInfo.getFontColor()));
            FontMetrics fontMetrics = g2D.getFontMetrics();
            // 获取字符串的宽
            int width = fontMetrics.stringWidth(textInfo.getSignText());
            // 获取字符串的高
            int height = fontMetrics.getHeight();
            // 边的间隔
            int dis = height - font.getSize();
            int x = 0, y = 0;
            // SOUTH and NORTH texts are centered horizontally on one sixth, one half or five
            // sixths of the original width, shifted by left. For example, with oriWidth 200 the
            // LEFT and RIGHT centers are at left + 33 and left + 167.
            if (textInfo.getPosType() == TextInfoPosType.OUT_SOUTH_LEFT) {
                x = left + oriWidth / 6 - width / 2;
                // The baseline sits dis above the bottom edge of the whole canvas, inside the
                // bottom margin.
                y = top + oriHeight + bottom - dis;
            } else if (textInfo.getPosType() == TextInfoPosType.OUT_SOUTH_MIDDLE) {
                x = left + oriWidth / 2 - width / 2;
                y = top + oriHeight + bottom - dis;
            } else if (textInfo.getPosType() == TextInfoPosType.OUT_SOUTH_RIGHT) {
                x = left + (oriWidth - oriWidth / 6) - width / 2;
                y = top + oriHeight + bottom - dis;
            } else if (textInfo.getPosType() == TextInfoPosType.OUT_NORTH_LEFT) {
                x = left + oriWidth / 6 - width / 2;
                // The baseline at the line height places the text inside the top margin.
                y = height;
            } else if (textInfo.getPosType() == TextInfoPosType.OUT_NORTH_CENTER) {
                x = left + oriWidth / 2 - width / 2;
                y = height;
            } else if (textInfo.getPosType() == TextInfoPosType.OUT_NORTH_RIGHT) {
                x = left + (oriWidth - oriWidth / 6) - width / 2;
                y = height;
            } else if (textInfo.getPosType() == TextInfoPosType.OUT_WEST_TOP) {
                // WEST texts keep x = 0, inside the left margin, which is at least as wide as the
                // widest west text.
                y = top + height;
            } else if (textInfo.getPosType() == TextInfoPosType.OUT_WEST_MIDDLE) {
                y = top + oriHeight / 2 + height / 2;
            } else if (textInfo.getPosType() == TextInfoPosType.OUT_WEST_BUTTOM) {
                y = top + oriHeight - dis;
            } else if (textInfo.getPosType() == TextInfoPosType.OUT_EAST_TOP) {
                // EAST texts start right after the original picture, inside the right margin.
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

            // Each queued text is drawn with its own font and color, set just above, on the new
            // canvas.
            g2D.drawString(textInfo.getSignText(), x, y);
        }

        g2D.dispose();
        // When any OUT_ text exists the result is a new TYPE_4BYTE_ABGR image, while bi already
        // carries the inside texts.
        return newbuffimg;
    }


    /**
     * 图片旋转，只支持90度旋转
     *
     * @param buffimg 源图片缓存数据
     * @param angle   旋转角度(旋转90度的倍数)
     * @return 生成的图片缓存数据
     */
    public static BufferedImage rotate(java.awt.image.BufferedImage buffimg, int angle) {
        // angle counts quarter turns, not degrees. An angle of 0 returns the same object, and any
        // other value returns a new image.
        if (angle == 0)
            return buffimg;
        // For example, angle 1 gives 90, angle 2 gives 180 and angle -1 gives -90. Every result is
        // a multiple of 90, so one of the two branches below always runs.
        final int _angle = angle * 90;
        final int w = buffimg.getWidth();
        final int h = buffimg.getHeight();
        BufferedImage tempimg = null;
        Graphics2D graphics2d = null;
        // The Transparency constants OPAQUE, BITMASK and TRANSLUCENT (1, 2, 3) are used as image
        // types, which correspond to TYPE_INT_RGB, TYPE_INT_ARGB and TYPE_INT_ARGB_PRE.
        int type = buffimg.getColorModel().getTransparency();// 以透明度值作为新图片类型
        // Half turns keep the w by h size and pivot around the center, so a 180-degree turn maps
        // (x, y) to (w - x, h - y).
        if (_angle % 180 == 0) {
            tempimg = new BufferedImage(w, h, type);
            graphics2d = tempimg.createGraphics();
            graphics2d.rotate(Math.toRadians(_angle), w / 2, h / 2);
        } else if (_angle % 90 == 0) {
            // Quarter turns swap width and height.
            tempimg = new BufferedImage(h, w, type);
            graphics2d = tempimg.createGraphics();
            // The pivots are chosen so the turned picture lands in the h by w frame. A turn of 90
            // about (h/2, h/2) maps (x, y) to (h - y, x), and a turn of 270 or -90 about (w/2,
            // w/2) maps (x, y) to (y, w - x).
            if (_angle < 0)
                graphics2d.rotate(Math.toRadians(_angle), _angle % 360 == -90 ? w / 2 : h / 2,
                        _angle % 360 == -90 ? w / 2 : h / 2);
            else if (_angle == 90)
                graphics2d.rotate(Math.toRadians(_angle), h / 2, h / 2);
            else
                graphics2d.rotate(Math.toRadians(_angle), w / 2, w / 2);
        }
        // The source is drawn through the rotated transform set on graphics2d.
        graphics2d.drawImage(buffimg, 0, 0, null);
        graphics2d.dispose();
        return tempimg;
    }


    /**
     * 图片填充
     *
     * @param bi        需要填充的image
     * @param newwidth  填充后的新图片的宽度
     * @param newheight 填充后的新图片的高度
     * @param x         填充后的新图片原图片x坐标
     * @param y         填充后的新图片原图片y坐标
     * @return image
     */
    public static BufferedImage filler(BufferedImage bi, int newwidth,
                                       int newheight, int x, int y) {
        // Pixels in a new TYPE_4BYTE_ABGR_PRE image start fully transparent, so every area not
        // covered by bi stays clear.
        BufferedImage new_bi = new BufferedImage(newwidth, newheight,
                BufferedImage.TYPE_4BYTE_ABGR_PRE);
        Graphics2D g2D = (Graphics2D) new_bi.getGraphics();
        // Parts of bi beyond the new bounds are clipped. For example, a 100x50 image drawn at (10,
        // 10) on a 120x70 canvas gets a 10-pixel transparent border on all sides.
        g2D.drawImage(bi, x, y, null);
        g2D.dispose();
        // Returns a new image; bi is not changed.
        return new_bi;
    }
}
