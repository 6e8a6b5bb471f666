/*
 * Renders text into a rotated raster mark. Each public method converts a width and height in
 * centimetres to pixels and sizes a canvas to the bounding box of that rectangle turned by the
 * angle. It then fills a mask with a dot grid and draws the text with drawRotatedText, and the
 * text pixels decide how the mask changes. createPrintBitmapByTextEx shifts the grid phase inside
 * two drawn lines, while createCopyBitmapByTextEx randomly blanks text pixels and whites out a
 * tiled nested-square pattern. rotateImage then maps the mask onto a canvas of the unrotated pixel
 * size, and the copy variant encodes it as BMP bytes with patched resolution fields;
 * rotatePointByAngle, computeRotatedTextOrigin and rotateImage share the same fixed-point
 * trigonometry and even-size centre rule.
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
import java.io.IOException;
import java.math.BigDecimal;

import javax.imageio.ImageIO;

public class PrintMarkUtil
{

	public static void main(String[] args) throws IOException
	{
		PrintMarkUtil pm = new PrintMarkUtil();
		pm.createCopyBitmapByTextEx(45, "SAMPLE TEXT", 5 + 51, 4, 3, "黑体", Color.red,4.5,3,600);
	}
	
	
	/**
	 *
	 * @param angle 旋转角度
	 * @param text1 第一个文本
	 * @param text2 第二个文本
	 * @param text3 未使用
	 * @param fontname 字体
	 * @param color 颜色
	 * @param twidth 宽度
	 * @param theight 高度
	 * @param bSign 未使用
	 * @param keyThick 网格横线的粗细
	 * @return 旋转后的图像
	 * @throws IOException
	 */
	public BufferedImage createPrintBitmapByTextEx(Integer angle, String text1, String text2, String text3, String fontname, Color color, double twidth, double theight, int bSign, int keyThick) throws IOException {
		// Resolution is fixed here, so b and c take 6 and 3 below; b is the grid row period and c
		// the column period in pixels.
		int dpi = 600;
		int x,y,a;
		Point center = new Point();
		Point p1 = new Point();
		Point p2 = new Point();
		int w1, h2;

		// Centimetres to pixels: 4.5 cm at 600 dpi gives 2700 / 2.54 = 1062.99, truncated to 1062.
		w1 = (int) (dpi * twidth / 2.54);
		h2 = (int) (dpi * theight / 2.54);
		// The remainder keeps the sign of angle, so -90 stays -90 and 405 becomes 45.
		a = angle % 360;
		int b = 0;
		int c = 0;
		if(dpi==600){
			b=6;
			c=3;
		}else{
			b=12;
			c=6;
		}

		// With c = 3 this is 1, so in each grid row only every third pixel turns black.
		int bDrawTile = c / 2;
		// 计算旋转后画布的大小
		center.setLocation(w1, h2);
		// center holds the unrotated pixel size, not a midpoint; newSize is the bounding box after
		// turning, so 1062 by 708 at 45 degrees becomes 1251 by 1251.
		Point newSize = rotatePointByAngle(center, a);

		BufferedImage maskImage = new BufferedImage((int) newSize.getX(), (int) newSize.getY(), BufferedImage.TYPE_3BYTE_BGR);
		BufferedImage textImage = new BufferedImage((int) newSize.getX(), (int) newSize.getY(), BufferedImage.TYPE_3BYTE_BGR);

		Graphics2D midg = (Graphics2D) maskImage.getGraphics();
		midg.setColor(Color.WHITE);
		midg.fill(new Rectangle(0, 0, maskImage.getWidth(), maskImage.getHeight()));

		// 文字先画在白色背景的画板上
		Graphics2D g2 = (Graphics2D) textImage.getGraphics();
		g2.setColor(Color.WHITE);
		g2.fill(new Rectangle(0, 0, textImage.getWidth(), textImage.getHeight()));

		// 绘制网格
	    for (y = 0; y < maskImage.getHeight(); y++)
	    {
	        // A row belongs to a grid line when its offset in the 6-pixel period is below
	        // keyThick: keyThick 2 marks rows 0, 1, 6, 7 and so on, and 6 or more marks every row.
	        if(y % b < keyThick)
	        {
	        	for (x = 0; x < maskImage.getWidth(); x++)
	        	{
					if(x % c < bDrawTile)
					{
						// setRGB with 0 on an image without alpha stores black.
						maskImage.setRGB(x, y, 0);
					}
	        	}
	        }
	    }

		//处理第一行字
		p1.setLocation(4, 4);// 调整该处，可以使图片的位置上下移动
		// Rotates (4,4) by -a about the centre of the unrotated rectangle and moves it into the
		// centre of the enlarged canvas.
		p1 = computeRotatedTextOrigin(p1, 360 - a, center);
		// 设置字色
		g2.setClip(0, 0, textImage.getWidth(), textImage.getHeight());
		g2.setColor(color);
		// drawRotatedText paints in black whatever colour was set above, and disposes g2, so g2
		// must not be used after this call.
		drawRotatedText(g2, p1.x, p1.y, center.x - 4, center.y - 4, a, text1, fontname, newSize);

		// 文字区域取纵向偏移后的网格像素
		int shiftY = b / 2;
		// Stopping shiftY rows early keeps y + shiftY inside the image.
		for(y=0; y < textImage.getHeight() - shiftY; y++)
		{
			for(x = 0; x < textImage.getWidth(); x++)
			{
				// getRGB returns opaque ARGB where white is -1, so anything below -1 is a drawn or
				// antialiased glyph pixel.
				if(textImage.getRGB(x, y) < -1)
				{
					// Copying the grid value from 3 rows lower offsets the grid inside the first
					// text by half a row period relative to the grid around it.
					maskImage.setRGB(x, y, maskImage.getRGB(x, y + shiftY));
				}

			}
		}

		//处理第二行字
		p2.setLocation(6, 6);// 调整该处，可以使图片的位置上下移动
		p2 = computeRotatedTextOrigin(p2, 360 - a, center);

		// A separate white canvas is needed because maskImage already holds black grid pixels that
		// would pass the < -1 test.
		BufferedImage maskImage2 = new BufferedImage((int)newSize.getX(), (int)newSize.getY(), BufferedImage.TYPE_3BYTE_BGR);

		Graphics2D midg2 = (Graphics2D) maskImage2.getGraphics();
		midg2.setColor(Color.WHITE);
		midg2.fill(new Rectangle(0, 0, maskImage.getWidth(), maskImage.getHeight()));

		drawRotatedText(midg2, p2.x, p2.y, center.x - 6, center.y - 6, a, text2, fontname, newSize);

		// 文字区域取横向偏移后的网格像素
		int shiftX = c / 2;

		for(y=0; y < maskImage2.getHeight(); y++)
		{
			for(x=0; x < maskImage2.getWidth() - shiftX; x++)
			{
				if(maskImage2.getRGB(x, y) < -1)
				{
					// shiftX is 1, so the second text takes the grid one pixel to the right; where
					// both texts overlap, the values already shifted for the first text are read
					// again.
					maskImage.setRGB(x, y, maskImage.getRGB(x + shiftX, y));
				}
			}
		}

		//处理旋转
		BufferedImage newImage = rotateImage(maskImage, angle, center);
		// rotateImage turns the canvas back by angle into a binary image of the unrotated size
		// held in center.
		return newImage;
	}
	
	/**
	 *
	 * @param anglobj 旋转角度
	 * @param text 文本内容
	 * @param threshold 阈值
	 * @param line 间距行
	 * @param col 间距列
	 * @param fontname 字体
	 * @param color 颜色
	 * @param twidth 宽度
	 * @param theight 高度
	 * @param dpi dpi
	 * @return BMP 图像数据
	 * @throws IOException
	 */
    public byte[] createCopyBitmapByTextEx(Integer anglobj, String text, int threshold, int line, int col, String fontname, Color color, double twidth, double theight, int dpi) throws IOException
    {
        int x,y,a,b;
        Point center = new Point();
        Point p1 = new Point();
        int  w1,h2;
        
        a = anglobj % 360;
        
        // Grid rows are those with y % 9 below bDrawTile, 2 rows in every 9; in those rows,
        // columns with x % 9 below 3 are black.
        b = 9;//调整该数可以改变布点的大小
        int bDrawTile = 2;//调整该数可以改变布点的线宽
        int colStep = 9;//网格列间距
        int colTile = 3;//网格列宽
        
        w1 = (int) (dpi * twidth/2.54);
        h2 = (int) (dpi * theight/2.54);

        // 计算旋转后画布的大小
        center.setLocation(w1, h2);
        Point newSize = rotatePointByAngle(center, a);
        
        // Binary images hold only black and white, so the later tests against -1 split pixels
        // exactly in two.
        BufferedImage newImage = new BufferedImage((int)newSize.getX(), (int)newSize.getY(), BufferedImage.TYPE_BYTE_BINARY);
        Graphics2D	 midg = (Graphics2D) newImage.getGraphics();
        midg.setColor(Color.WHITE);

        midg.fill(new Rectangle(0, 0, newImage.getWidth(), newImage.getHeight()));

        BufferedImage maskImage = new BufferedImage((int)newSize.getX(),(int)newSize.getY(), BufferedImage.TYPE_BYTE_BINARY);
        
        Graphics2D	  g2 = (Graphics2D) maskImage.getGraphics();
        g2.setColor(Color.WHITE);
        g2.fill(new Rectangle(0, 0, maskImage.getWidth(), maskImage.getHeight()));
        
        // 绘制网格
        for (y = 0; y < maskImage.getHeight(); y++)
            if(y % b < bDrawTile)
              for (x = 0; x < maskImage.getWidth(); x++)
              {
                  if (x % colStep < colTile)
                  {
                      maskImage.setRGB (x, y, 0);
                  }
              }
        
		//处理第一行字
		p1.setLocation(4, 4);// 调整该处，可以使图片的右上角的起始位置
		p1 = computeRotatedTextOrigin(p1, 360 - a, center);
		// 设置字色
		midg.setClip(0, 0, newImage.getWidth(), newImage.getHeight());
		midg.setColor(color);//颜色
		// Text goes onto newImage, which serves only as the test source for the loop below.
		drawRotatedText(midg, p1.x, p1.y, center.x - 4, center.y - 4, a, text, fontname, newSize);
		
        //把文字区域在 maskImage 上分为镂空与不镂空
        for (y = 0; y < newImage.getHeight(); y++)
        {
            // k counts white text pixels since the last black one in this row, adjacent or not,
            // and restarts on each row.
            int k = 0;//累计象素点的个数
            
            for (x = 0; x < newImage.getWidth(); x++)
            {
            	//只处理文字像素
                if (newImage.getRGB(x, y) < -1)
                {
                	//文字像素先置为白色
               	 	maskImage.setRGB(x, y, 0x00FFFFFF);
                    if ((int) (Math.random() * 100) <= (threshold + 40) && (k <= line || y % col != 0))
                    {
                        k ++;
                    }
                    else
                    {
                        //否则该点置为黑色
                        maskImage.setRGB(x,y,0x00000000);
                        k = 1;//更新镂空的字符象素点数
                    }
                }
            }
        }

        // 绘制嵌套方框图案，图案所在处在 maskImage 上置为白色
        BufferedImage frameImage = new BufferedImage((int)newSize.getX(), (int)newSize.getY(), BufferedImage.TYPE_BYTE_BINARY);
        Graphics2D frameG = (Graphics2D) frameImage.getGraphics();
        frameG.setColor(Color.BLACK);
        frameG.fill(new Rectangle(0, 0, frameImage.getWidth(), frameImage.getHeight()));
        frameG.setColor(Color.WHITE);
        int unit = 4;
        // With unit 4 each tile is a 160-pixel square stepped every 192 pixels, holding squares
        // 160, 96 and 36 pixels wide drawn with an 8-pixel stroke.
        int outerSize = 40 * unit;
        int middleInset = 8 * unit;
        int innerInset = 16 * unit;
        int strokeWidth = 2 * unit;
        frameG.setStroke(new BasicStroke(strokeWidth));
        // Both loops start at 1 and continue while the tile origin is inside the image, so tiles
        // at the right and bottom edges are clipped.
        for (int outerPos = 1; outerPos < frameImage.getWidth(); outerPos += outerSize + unit * 2 * 4)
        {
            for (int innerPos = 1; innerPos < frameImage.getHeight(); innerPos += outerSize + unit * 2 * 4)
            {
                frameG.drawRect(outerPos, innerPos, outerSize, outerSize);
                frameG.drawRect(outerPos + middleInset, innerPos + middleInset, outerSize - 2 * middleInset, outerSize - 2 * middleInset);
                frameG.drawRect(outerPos + innerInset - unit, innerPos + innerInset - unit, outerSize - 2 * innerInset + unit, outerSize - 2 * innerInset + unit);
            }
        }
        for (y = 0; y < frameImage.getHeight(); y++)
        {
            for (x = 0; x < frameImage.getWidth(); x++)
            {
                // White reads back as exactly -1 in a binary image, so only stroked square pixels
                // force the mask white, over both grid and text.
                if (frameImage.getRGB(x, y) == -1)
                {
                    maskImage.setRGB(x, y, 0x00FFFFFF);
                }
            }
        }
		
        //处理旋转
        BufferedImage rotateImage1 = rotateImage(maskImage, anglobj, center);
        ByteArrayOutputStream out=new ByteArrayOutputStream();  
        ImageIO.write(rotateImage1, "bmp", out);
        byte[] buf=out.toByteArray();

        // BMP 文件头中的横向与纵向分辨率（每米像素数，约 600 dpi）
        byte[] lengthBytes = KGCommonUtils.reverseByteArray(KGCommonUtils.intToByteArray(Math.round(23622.547F)));
        // Offsets 38 and 42 start the horizontal and vertical resolution fields, 14 bytes of file
        // header plus 24 and 28 into the info header; only the first two bytes of the converted
        // value go into each field.
        buf[38] = lengthBytes[0];
        buf[39] = lengthBytes[1];

        buf[42] = lengthBytes[0];
        buf[43] = lengthBytes[1];

        return buf;
    }
    
    /**
     * 按照 angle 指定的角度逐字绘制字符串，使其在宽度 width 内水平居中，绘制完成后释放绘图设备
     * @param g2
     *            绘图设备
     * @param x
     *            未使用
     * @param y
     *            未使用
     * @param width
     *            矩形框的宽度
     * @param height
     *            矩形框的高度
     * @param angle
     *            字符串的倾斜的角度值
     * @param text
     *            要显示的字符串
     * @param fontname
     *            字型名字
     * @param newCenter
     *            未使用
     * @return 始终返回 false
     */
    private boolean drawRotatedText(Graphics2D g2, int x, int y, int width, int height, int angle,
            String text, String fontname,Point newCenter) {
    	boolean ret = false;
    	// Glyphs are built at 10 points, so scale factors of size / 10 turn them into pixel sizes.
    	Font font = new Font(fontname, Font.BOLD, 10); 
    	
    	int coefficient = 5;//增量系数
    	
    	// Null text throws NullPointerException here.
    	int length = text.length();//文字长度
    	int drawWidth = width;//绘制宽度

    	int marginLeft = 0;//左边留白

    	// Each character's share of the width, with a tenth extra per character: width 1058 and 11
    	// characters give 1058 / 12.1 = 87, so scale1 is 8.7.
    	int cjk = (int)(drawWidth/(length*0.1 + length));//每个汉字等宽 + 标点符号计算量*0.1
    	double scale1 = cjk/10.0;//以点阵字来缩放汉字
    	double scale2 = height/10.0;//以点阵字来缩放汉字高度
 
    	
    	FontMetrics metrics = g2.getFontMetrics(font.deriveFont(AffineTransform.getScaleInstance(scale1, scale2))); 

    	//计算数字、字母/符号总宽度
    	int temp = 0;
    	for(int k = 0;k < length;k++){
			int size;

    		// Non-CJK characters are drawn below at twice the horizontal scale, so their width is
    		// estimated as twice the base width less coefficient.
    		if(!isCjkChar(text.charAt(k))){//非中文字符按双倍宽度估算
    			size = metrics.charWidth(text.charAt(k))*2 - coefficient;
			}else{
				size = metrics.charWidth(text.charAt(k));
    		}
    		
    		temp += size;
    	}
    	// Half the leftover of width + 4 becomes the left margin; a run wider than that gives a
    	// negative margin.
    	marginLeft = (width + 4 - temp)/2;

    	int xpos = 0;
    	// xpos grows by the previous character's width at the scale that character was drawn with,
    	// so the first character sits at xpos 0.
    	for (int i = 0; i < length;i++) {
			Font newfont;
    		//按前一个字符的宽度累加绘制位置
    		if(!isCjkChar(text.charAt(i))){//非中文字符
    			if(i != 0){
    				if(!isCjkChar(text.charAt(i - 1))){
    					xpos += g2.getFontMetrics(font.deriveFont(AffineTransform.getScaleInstance(scale1*2, scale2))).charWidth(text.charAt(i - 1)) - coefficient;
    				}else{
    					xpos += g2.getFontMetrics(font.deriveFont(AffineTransform.getScaleInstance(scale1, scale2))).charWidth(text.charAt(i - 1));
    				}
    			}
    			newfont = font.deriveFont(AffineTransform.getScaleInstance(scale1*2, scale2));
			}else{//中文字符
				if(i != 0){
    				if(!isCjkChar(text.charAt(i - 1))){
    					xpos += g2.getFontMetrics(font.deriveFont(AffineTransform.getScaleInstance(scale1*2, scale2))).charWidth(text.charAt(i - 1)) - coefficient;
        			}else{
        				xpos += g2.getFontMetrics(font.deriveFont(AffineTransform.getScaleInstance(scale1, scale2))).charWidth(text.charAt(i - 1));
        			}
    			}
				newfont = font.deriveFont(AffineTransform.getScaleInstance(scale1, scale2));
			}

    		g2.setPaintMode();

    		double angle2 = Math.toRadians(angle);
    		AffineTransform localAffineTransform = new AffineTransform();  
    		localAffineTransform.setToRotation(angle2);  
    		// setTransform replaces the whole transform with a rotation about the canvas origin,
    		// discarding any translation or scale set earlier on g2.
    		g2.setTransform(localAffineTransform);
    		g2.setFont(newfont);
    		metrics = g2.getFontMetrics();
    		// Black overrides the colour the caller set.
    		g2.setColor(Color.black);
    		g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);  
            g2.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON); 

    		// The x offset of height / 2 and the baseline ascent - descent - height / 2 lie in the
    		// rotated frame, so they move along the rotated axes.
    		g2.drawString(text.substring(i, i + 1), marginLeft + xpos + height / 2, metrics.getAscent()
    				- metrics.getDescent() - height / 2);
    	} 

    	// Disposes the caller's Graphics2D, so callers must finish with it first.
    	g2.dispose();
    	return ret;
    }

    /**
     * 计算要显示字符串的位置坐标，保证字符串在 width, height 框起来的矩形中心
     * @param p
     *            字符串位置点
     * @param angle
     *            角度
     * @param size
     *            字符串占的大小 (width,height)
     * @return 显示字符串所需的点坐标位置
     */
    private  Point computeRotatedTextOrigin(Point   p,
                                                float   angle,
                                                Point   size)
    {
        Point center=new Point();
        Point p_tar=new Point(); //待求点
        Point tarCenter = new Point();

        //角度换算
        float normAngle = (angle / 360 - (int) (angle / 360)) * 360;
        float angleSin = (float) java.lang.Math.sin(Math.PI * -normAngle / 180);
        float angleCos = (float) java.lang.Math.cos(Math.PI * -normAngle / 180);

		//新中心，要分奇数和偶数来分别对待！
        Point newCenter = rotatePointByAngle(size, angle);
        int centerx = (int)(newCenter.getX()/2);
        if ( ((int)newCenter.getX()%2 == 0) && ( normAngle == 0.0 || normAngle == -90 ) ) {
        	centerx--;
        }
        
        int centery = (int)(newCenter.getY()/2);
        if ( ((int)newCenter.getY()%2 == 0) && ( normAngle == 0.0 || normAngle == 90 ) ) {
        	centery--;
        }

        tarCenter.setLocation(centerx, centery);

        //中心点移动到 原始点为中点的坐标
        center.setLocation((int)(size.getX()/2), (int)(size.getY()/2));
        // Example at angle 0 with size 1062 by 708: (4,4) becomes (-527,-350), adding 0.5 gives
        // -526.5 and -349.5, which HALF_UP rounds away from zero back to -527 and -350, and adding
        // centre (530,353) lands at (3,3).
        p_tar.setLocation( p.x - center.x, p.y - center.y);

        //四舍五入
        Point resu=new Point(new BigDecimal(String.valueOf(p_tar.x * angleCos - p_tar.y * angleSin + 0.5)).setScale(0,
                BigDecimal.ROUND_HALF_UP).intValue(), new BigDecimal(String.valueOf(p_tar.x * angleSin + p_tar.y
                * angleCos + 0.5)).setScale(0, BigDecimal.ROUND_HALF_UP).intValue());

        //加上新的偏移量
        return new Point(resu.x + tarCenter.x, resu.y  + tarCenter.y);
    }

    /**
     * 计算宽高为 p 的矩形按角度 angle 旋转后的外接矩形大小
     * @param p
     *            原始宽高
     * @param angle
     *            角度
     * @return 旋转后的宽高
     */
    private Point rotatePointByAngle(Point p, float angle) {
    	Point newp = new Point();
			double x = p.x;
			double y = p.y;

			// 角度
			angle = (angle / 360 - (int) (angle / 360)) * 360;

			float angleSin = (float) java.lang.Math.sin(Math.PI * -angle / 180);
			float angleCos = (float) java.lang.Math.cos(Math.PI * -angle / 180);

			// Scaling by 65536 and truncating gives 16.16 fixed-point values, 46340 for 45
			// degrees.
			angleSin =(int)(angleSin * 65536);
			angleCos =(int)(angleCos * 65536);

			// Width is w |cos| + h |sin|: 1062 and 708 at 45 degrees give 1770 * 46340 >>> 16 =
			// 1251.
			int temp_x = (int) (x * Math.abs(angleCos) + y * Math.abs(angleSin)) >>> 16;
			int temp_y = (int) (x * Math.abs(angleSin) + y * Math.abs(angleCos)) >>> 16;

			newp.setLocation(temp_x, temp_y);

        return newp;
    }
    
    /**
     * General punctuation and halfwidth and fullwidth forms also count here, so fullwidth letters
     * get single-scale width in drawRotatedText.
     */
    private boolean isCjkChar(char c)
    {
        Character.UnicodeBlock cub = Character.UnicodeBlock.of(c);
        if (cub == Character.UnicodeBlock.CJK_UNIFIED_IDEOGRAPHS
                || cub == Character.UnicodeBlock.CJK_COMPATIBILITY_IDEOGRAPHS
                || cub == Character.UnicodeBlock.CJK_UNIFIED_IDEOGRAPHS_EXTENSION_A
                || cub == Character.UnicodeBlock.GENERAL_PUNCTUATION
                || cub == Character.UnicodeBlock.CJK_SYMBOLS_AND_PUNCTUATION
                || cub == Character.UnicodeBlock.HALFWIDTH_AND_FULLWIDTH_FORMS)
        {
            return true;
        }
        return false;
    }

    /**
     * 将输入的图像 sourceImage 按照角度 angle 反方向旋转
     * @param sourceImage
     *            图像
     * @param angle
     *            角度
     * @param newCenter
     *            输出图像的宽高
     * @return 转换后的图像
     */
    private BufferedImage rotateImage( BufferedImage sourceImage, int angle, Point newCenter) {
        BufferedImage   bufferedImage = null;

        // The output is binary, so grey values from a TYPE_3BYTE_BGR mask are mapped to black or
        // white by setRGB.
        bufferedImage = new BufferedImage( (int) newCenter.getX(), (int) newCenter.getY(), BufferedImage.TYPE_BYTE_BINARY);
        
        Graphics2D g = (Graphics2D) bufferedImage.getGraphics();
        g.setColor(Color.WHITE);
        g.fill(new Rectangle(0, 0, bufferedImage.getWidth(), bufferedImage.getHeight()));
        g.dispose();
        
        // 角度
        angle = (int) ((angle / 360.0 - (int) (angle / 360.0)) * 360.0);

        float angleSin = (float) java.lang.Math.sin(Math.PI * -angle / 180);
        float angleCos = (float) java.lang.Math.cos(Math.PI * -angle / 180);

        // 16 位定点数表示的正弦与余弦
        int sin16 = (int)(angleSin * 65536);
        int cos16 = (int)(angleCos * 65536);
        
        int w1 = (int) newCenter.getX();
        int h1 = (int) newCenter.getY();

        int w20 = w1 >>> 1;
        int h20 = h1 >>> 1;

        // w0 by h0 is the output size turned by angle, which equals the size of the mask built by
        // the callers, so every source pixel is visited.
        int w0 = w1 * Math.abs(cos16) + h1 * Math.abs(sin16) >>> 16;
        int h0 = w1 * Math.abs(sin16) + h1 * Math.abs(cos16) >>> 16;
        int w01 = w0 >>> 1;
        int h01 = h0 >>> 1;

        // 尺寸为偶数时中心点向前缩减一个像素
        if ((w0%2 == 0) && (angle == 0.0 || angle == -90 ) ) {
			// Same even-size rule as computeRotatedTextOrigin, so the source centre matches where
			// the text was placed.
			w01--;
		}

        if ((h0%2 == 0) && (angle == 0.0 || angle == 90 ) ) {
			h01--;
		}

        int hRow = h01;
        // Walks every source pixel from the bottom-right, with hRow and wCol its offsets from the
        // source centre, and forward-maps it onto the output; destinations outside w1 by h1 are
        // dropped.
        for (int i = h0 - 1; i >= 0; i--) {
            int l1 = -hRow * sin16;
            int l2 = hRow * cos16;
            int wCol = w01;
            for (int r = w0 - 1; r >= 0; r--) {
                // The unsigned shift leaves the 16-bit result in the low bits and the short cast
                // restores its sign: -3 * 65536 shifted gives 65533, which becomes -3.
                int x = (short) (wCol * cos16 + l1 >>> 16) + w20;
                int y = (short) (wCol * sin16 + l2 >>> 16) + h20;
                if (y >= 0 && y < h1 && x >= 0 && x < w1)
                    bufferedImage.setRGB(x, y, sourceImage.getRGB(r, i));
                wCol--;
            }
            hRow--;
        }

        return bufferedImage;
    }

}
