/*
 * Stamps a text or image watermark onto one PDF page per call to execute, with the caller passing
 * the same reader and stamper for each page. execute sets transparency, opens a marked-content
 * sequence named after the watermark, and then picks a drawing mode. It chooses on the source type
 * and on whether setXYDistance or setDensity was called, falling back to one placement at the
 * configured position. Grid modes build lists of column X and row Y values and draw at every
 * crossing. In cross-page mode, fields such as startX, previousRowY, tileCount, lastPageWidth and
 * pageEdgeFlags carry layout from one call to the next, so the output depends on the order in
 * which pages are passed.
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

// 执行PDF水印
public class PdfWatermark extends KGExecute implements Cloneable {
	
	/**
	 * 水印名称前缀
	 */
	public static final String WATERMARKNAME_PREFIX = "KIng@GRid-";// 水印名称前缀
	//是否添加水印名称前缀(默认false)
	private boolean watermarknamePrefix = false;
	
	private String watermarkName = "ALMETIX";// 水印名称
	private String text = "演示水印";// 水印文字
	private Image image; // 水印图片
	private BaseFont baseFont;// 字体
	private float fontSize = 40;// 字体大小
	private float rotation = 45;// 水印旋转角度
	private BaseColor color = BaseColor.RED;// 字体颜色 
	private int alignment = Element.ALIGN_CENTER;// 对齐方式
	private float positionX;// 位置x
	private float positionY;// 位置y
	private boolean imageCenter = false;// 图片是否居中
	private float fillOpacity = 0.5f;// 水印透明度
	/**
	 * One graphics state object is reused and changed on every execute call, so its settings from
	 * earlier pages stay in effect.
	 */
	private PdfGState gState = new PdfGState();// 透明度相关设置
	/**
	 * Only setText sets this to "1" and only setImage sets it to "2", so whichever ran last wins;
	 * if neither ran, execute matches no branch and writes an empty marked sequence.
	 */
	private String sourceType;// 水印资源类型(1-文字，2-图片)
	private boolean crossPage = false;// 水印是否跨页
	private boolean hideFirstAndLast = true;// 隐藏第一页和最后一页
	//上页宽度
	private float lastPageWidth = -1f;
	//存放每页宽度,kvp的形式为pageNum,width(key值pageNum从1开始)  
	private Map<Integer,Float> pageWidths = new HashMap<Integer,Float>();
	//疏密模式标识
	private boolean distanceSet = false;
	//水印横向间距
	private float horizontalSpacing;
	//水印纵向间距
	private float verticalSpacing;
	//水印距上边界距离
	private float marginTop = 0f;
	//水印距左边界距离
	private float marginLeft = 0f;
	//上一行结束时的纵坐标
	private float previousRowY;
	//实际最后1行的纵坐标
	private float lastRowY;
	//当前页水印个数
	private int tileCount;
	//水印初始位置x
	private float startX;
	//水印初始位置y
	private float startY;
	//水印列坐标
	private List<Float> columnXs = new ArrayList<Float>();
	//水印上沿距水印中心点的绝对量(元素为正数)，无需保存
	private double extentAbove;
	//水印下沿距水印中心点的绝对量(元素为正数)，无需保存
	private double extentBelow;
	//密度模式标识  
	private boolean densitySet = false;
	//水印密度(范围0-1) 
	private float density = 0.5f;
	//默认密度
	private final static float DEFAULT_DENSITY = 0.5f;
	//实际第1行的纵坐标(跨页),无需保存
	private float firstRowY;
	//是否使用居中布局(跨页)，无需保存
	private boolean useCenteredLayout = true;
	/**
	 * 缓存每页的靠近边界信息的各个标志位，无需保存
	 * map的key为页码，value表示各个标志位的信息
	 * map的key从1开始，value数组索引值从0开始
	 * 各标志位索引值
	 * 0 水印靠近上或下边界
	 * 1 靠上边界显示
	 * 2 靠下边界显示
	 */
	private Map<Integer,int[]> pageEdgeFlags = new HashMap<Integer,int[]>();
	
	/**
	 * Once set, it stays true for this object, since no method clears it.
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
		// Assigning text also switches the watermark source to text, even if an image was set
		// before.
		this.sourceType = "1";
		this.text = text;
	}
	
	public Image getImage() {
		return image;
	}

	public void setImage(Image image) {
		// Assigning an image switches the source to image mode.
		this.sourceType = "2";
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

	/**
	 * Backed by positionX, which the grid modes overwrite with the coordinates of each tile they
	 * draw.
	 */
	public float getX() {
		return positionX;
	}

	public void setX(float x) {
		this.positionX = x;
	}
	
	public float getY() {
		return positionY;
	}

	public void setY(float y) {
		this.positionY = y;
	}

	public void setPosition(float x, float y) {
		this.positionX = x;
		this.positionY = y;
	}
	// 水印透明度0.0-1.0
	public float getFillOpacity() {
		return fillOpacity;
	}

	public void setFillOpacity(float fillOpacity) {
		this.fillOpacity = fillOpacity;
	}

	public boolean isCrossPage() {
		return crossPage;
	}

	public void setCrossPage(boolean crossPage) {
		this.crossPage = crossPage;
	}
    // 是否隐藏首尾页，默认隐藏
	public boolean isHideFirstAndLast() {
		return hideFirstAndLast;
	}

	public void setHideFirstAndLast(boolean hideFirstAndLast) {
		this.hideFirstAndLast = hideFirstAndLast;
	}
	
	//设置疏密模式参数
	public void setXYDistance(float horizontalSpacing,float verticalSpacing, float marginLeft,float marginTop){
		// execute checks this flag before the density flag, so spacing mode wins if both setters
		// were called. The spacing values are expected to be positive, because the grid loops only
		// stop when a coordinate steps off the page.
		distanceSet = true;
		this.horizontalSpacing = horizontalSpacing;
		this.verticalSpacing = verticalSpacing;
		this.marginLeft = marginLeft;
		this.marginTop = marginTop;
	}

	public void setDensity(float density) {
		// Out-of-range values are not rejected here; the density drawing methods replace anything
		// outside (0,1] with 0.5.
		densitySet = true;
		this.density = density;
	}

	public void setImageTransparent() {
		imageTransparent = true;
	}
	
	public boolean isImageTransparent() {
		return imageTransparent;
	}

	/**
	 * Writes the same field as setAlignment.
	 */
	public void setTextAlignment(int textAlignment) {
		this.alignment = textAlignment;
	}

	public void setImageCenter(boolean imageCenter) {
		this.imageCenter = imageCenter;
	}
	
	/**
	 * Every call sets the graphics state, wraps all drawing for this page in one marked-content
	 * sequence and ends it after drawing. Only text has cross-page variants.
	 */
	@Override
	public void execute(PdfReader reader, PdfStamper stamper, int pageNum)
			throws DocumentException, IOException {	
		
		
		// Multiply blend lets the image darken the page beneath it instead of fading it, so
		// fillOpacity is not applied on this path.
		if(isImageTransparent()) {
			gState.setBlendMode(PdfGState.BM_MULTIPLY);//正片叠底混合模式
		}else {
			gState.setFillOpacity(fillOpacity);// 设置透明度			
		}
		
		// The default CJK font is created on first use and kept, so later pages reuse it.
		if (baseFont == null) {
			// 默认字体			
			baseFont = BaseFont.createFont("STSongStd-Light", "UniGB-UCS2-H", false);
		}
		PdfContentByte overContent = stamper.getOverContent(pageNum);
		// The marked-content tag is the watermark name, with the fixed prefix added in front when
		// the prefix flag is on.
		overContent.beginMarkedContentSequence(new PdfName(isWatermarknamePrefix() ? WATERMARKNAME_PREFIX + watermarkName:watermarkName )	);		
		overContent.setGState(gState);
		if ("1".equals(sourceType)) {// 文字
			if (distanceSet) { // 疏密模式
				if (crossPage) {
					drawTiledText(reader, overContent, pageNum);
				} else {
					drawSpacedWatermark(reader, overContent, pageNum);
				}
			} else if (densitySet) {// 密度模式
				if (crossPage) {
					drawDensityCentered(reader, overContent, pageNum);
				} else {
					drawDensityTiled(reader, overContent, pageNum);
				}

			} else {// 九宫格模式
				drawSingleText(reader, overContent, pageNum);

			}
		} else if ("2".equals(sourceType)) {// 图片
			// Image watermarks ignore crossPage and always use the per-page variants.
			if (distanceSet) { // 疏密模式
				drawSpacedWatermark(reader, overContent, pageNum);
			} else if (densitySet) {// 密度模式
				drawDensityTiled(reader, overContent, pageNum);
			} else {// 九宫格模式
				// Single placement. The image's lower-left corner goes at the position unless
				// imageCenter is set.
				image.setRotationDegrees(rotation);
				
				if(imageCenter) {
					
					// Shifts by half the scaled size so the image's center lands on the position;
					// for example, a 100x40 image at (300,400) gets its corner at (250,380).
					image.setAbsolutePosition(positionX-image.getScaledWidth()/2, positionY-image.getScaledHeight()/2);
				}
				else {
					image.setAbsolutePosition(positionX, positionY);
				}
				overContent.addImage(image);
			}

		}
		overContent.endMarkedContentSequence();
	}	
	
	// 九宫格模式
	private void drawSingleText(final PdfReader reader,final PdfContentByte overContent,final int pageNum){
		// Without crossPage this draws the text once at positionX/positionY. With crossPage it
		// first tests whether the rotated text overflows the top or bottom edge and may draw an
		// extra copy for the part that continues onto the neighbouring page.
		boolean isBottomContent = false;
		if(crossPage){// 水印跨页
			int[] showUpAndDownFlags = checkPageEdges(reader,pageNum);//水印靠近页面边界的标志位
			
			//跨页水印跨页边界校正
			Rectangle rectangle = reader.getPageSize(pageNum);
			float pageHeight = rectangle.getHeight();
			float pageWidth = rectangle.getWidth();
			//是否旋转90度或270度
			int rotation = reader.getPageRotation(pageNum);
			// Normalises the page rotation. For 90 or 270 the visible width and height are
			// swapped.
			rotation %= 360;
			if (rotation == 90 || rotation == 270) {
				pageHeight=rectangle.getWidth();
				pageWidth=rectangle.getHeight();
			}
			float shiftX = 0;//邻页宽度差，用于偏移校正
			if (showUpAndDownFlags[0] == 1) {//上下临近边界则需判断是否跨页不同的宽度	
				if (showUpAndDownFlags[1] == 1) {//靠上边界时按下边界处理
					showUpAndDownFlags[2] = 1;
						
					// Text overflowing the top edge is mirrored into a bottom offset. positionY is
					// overwritten here and stays changed for the pages that follow.
					positionY = rectangle.getHeight()-positionY;
					isBottomContent = true;
				}
				if (showUpAndDownFlags[2] == 1) {				
										
					//计算本页内容左边界距版面左边界的偏差
					if(lastPageWidth!=-1){
						// Centres this page's copy against the previous page's width; for example,
						// 612 now and 595 before gives a shift of 8.5.
						shiftX = (pageWidth-lastPageWidth)/2;						
					}
					if(pageNum == 1 ) {
						//首页时根据设置的首尾页是否显示参数决定是否绘制水印
						if(hideFirstAndLast == false) {
							// Drawing at pageHeight plus the offset puts the anchor above the top
							// edge, so only the continuation shows.
							showText(overContent, positionX+shiftX, pageHeight+Math.abs(positionY));	
						}						
					}else {
						showText(overContent, positionX+shiftX, pageHeight+Math.abs(positionY));	
					}					
				}				
						
				//根据设置的首尾页是否显示参数决定是否绘制水印
				if (hideFirstAndLast && isBottomContent == false && pageNum == reader.getNumberOfPages()) {
					return;
				}
				
			} 

			// Remembered so the next page can compute its horizontal shift.
			lastPageWidth = pageWidth;
			
		}
		showText(overContent, positionX, positionY);
				
	}
	
	//显示水印文字	
	private void showText(PdfContentByte overContent, float x, float y) {
		// Font, size and colour are set inside each text block. showTextAligned anchors the string
		// at (x,y) by the alignment and rotates it by rotation degrees around that point.
		overContent.beginText();
		overContent.setFontAndSize(baseFont, fontSize);
		overContent.setColorFill(color);
		overContent.showTextAligned(alignment, text,
				x, y, rotation);
		overContent.endText();
	}
	
	//疏密模式跨页绘制文字水印
	private void drawTiledText(final PdfReader reader,final PdfContentByte overContent,final int pageNum){
		// Uses the page size after page rotation, so the grid follows the page as displayed.
		Rectangle rectangle = reader.getPageSizeWithRotation(pageNum);		
		float pageWidth = rectangle.getWidth();	
		float pageHeight = rectangle.getHeight();
		//文字宽度
		float wordWidth = text.length() * fontSize;
		//文字高度
		float wordHeight = fontSize;	
		
		// Normalises the rotation field in place for every later use.
		rotation %= 360;
		double theta = Math.toRadians(rotation);
		
		List<Float> rowYs = new ArrayList<Float>();
		// startX is zero only before the first page is laid out; it then gets a start point and a
		// full row of columns stepped by horizontalSpacing across the page.
		if (startX == 0) {
			//首次记录行数据
			startX = (float) (wordWidth * absCos(theta) / 2 + wordHeight * absSin(theta) + marginLeft);
			startY = (float) (pageHeight - (wordWidth * absSin(theta) / 2 + wordHeight * absCos(theta)) - marginTop);
					
			float currentX = startX;
			columnXs.add(currentX);
			while ((currentX += horizontalSpacing) <= pageWidth) {
				columnXs.add(currentX);
			}
			
		}else {
			//计算本页内容左边界距版面左边界的偏差
			float shiftX = (pageWidth-lastPageWidth)/2;
			startX += shiftX;			
			
			// Continues the row pitch across the break. If the previous page's last row was at 50
			// with spacing 200, the next row would be at -150, which is pageHeight-150 here.
			startY = pageHeight - (verticalSpacing - previousRowY);
			
			float currentX = startX;
			columnXs.add(currentX);
			// Reuses the previous page's column count, dropping columns that would fall past the
			// right edge.
			for (int i = 0 ; i < tileCount-1 ; i++ ) {
				if((currentX += horizontalSpacing) <= pageWidth) {
					columnXs.add(currentX);
				}								
			}
			
		}
		
		float currentY = startY;
		rowYs.add(currentY);
		while ((currentY -= verticalSpacing) >= 0) {
			rowYs.add(currentY);
		}
		
		
		
		// drawAtPosition compares each row with these values to find the rows next to the top and
		// bottom edges. After the loops the method stores the last row, column count and page
		// width, and empties columnXs because the field persists between calls.
		firstRowY = startY;
		lastRowY = rowYs.get(rowYs.size()-1);
		
		//行优先水印绘制顺序
		for (float currentY1 : rowYs) {
			
			for (float currentX1 : columnXs) {
				// Writes the fields because drawAtPosition and checkPageEdges read the position
				// from them.
				positionX = currentX1;
				positionY = currentY1;
				drawAtPosition(reader, overContent, pageNum);
			}
		}
		
		//行下沉保存最后一行Y值
		previousRowY = rowYs.get(rowYs.size()-1);
		//保存本页水印个数
		tileCount = columnXs.size();
		
		//保存本页宽度
		lastPageWidth = pageWidth;
		//清空列坐标集合
		columnXs.removeAll(columnXs);
		rowYs.retainAll(rowYs);	
	}
	
	// 疏密模式
	private void drawSpacedWatermark(final PdfReader reader,
			final PdfContentByte overContent,final int pageNum)
			throws DocumentException {
		
		// Lays out one page on its own. The column and row lists are local, but
		// positionX/positionY, previousRowY and tileCount are still written.
		Rectangle rectangle = reader.getPageSizeWithRotation(pageNum);		
		float pageWidth = rectangle.getWidth();	
		float pageHeight = rectangle.getHeight();	
		
		
		float wordWidth = 0;
		float wordHeight = 0;
		if("1".equals(sourceType)) {
			// 文字宽度
			wordWidth = text.length() * fontSize;
			// 文字高度
			wordHeight = fontSize;			
		} else {			
			
			// Image extents come from the unscaled plain size.
			wordWidth = image.getPlainWidth();
			wordHeight = image.getPlainHeight();
		}
		
		rotation %= 360;
		double theta = Math.toRadians(rotation);	
		
		// The same inset formula as the cross-page layout, measured from the left margin and down
		// from the top margin.
		float initHorizontalSpacing = (float) (wordWidth * absCos(theta) / 2 + wordHeight * absSin(theta) + marginLeft);
		float initVerticalSpacing = (float) (pageHeight - (wordWidth * absSin(theta) / 2 + wordHeight * absCos(theta)) - marginTop);
				
		positionX = initHorizontalSpacing;
		positionY = initVerticalSpacing;
		List<Float> columnXs = new ArrayList<Float>();
		List<Float> rowYs = new ArrayList<Float>();
		float currentX = positionX;
		float currentY = positionY;
		
		columnXs.add(currentX);
		rowYs.add(currentY);
		
		while ((currentX += horizontalSpacing ) <= pageWidth) {
			columnXs.add(currentX);
		}
		while ((currentY -= verticalSpacing ) >= 0) {
			rowYs.add(currentY);
		}	
		
		
		for (float y : rowYs) {
			for (float x : columnXs) {
				if("1".equals(sourceType)) {// 文字
					showText(overContent, x, y);
				} else {// 图片
					// Images are anchored at their lower-left corner here; imageCenter is not
					// consulted in this mode.
					image.setRotationDegrees(rotation);
					image.setAbsolutePosition(x, y);
					overContent.addImage(image);
					
				}
			}
		}
		
		//保存最后一行Y值
		previousRowY = rowYs.get(rowYs.size()-1);
		//保存本页水印个数
		tileCount = columnXs.size();
		
		
	}

	
	// 密度模式(跨页)
	private void drawDensityCentered(final PdfReader reader,
			final PdfContentByte overContent,final int pageNum){
		// Cross-page density grid for text. Spacing is computed once on the first call, and rows
		// on later pages continue from the previous page's last row.
		Rectangle rectangle = reader.getPageSizeWithRotation(pageNum);		
		float pageWidth = rectangle.getWidth();	
		float pageHeight = rectangle.getHeight();	
		
		
		if(startX == 0){//首页
			//计算旋转后水印占用的宽高
			double[] tiles = computeTileSize(reader, overContent, pageNum);				
			double wordWidthAfterRotation  = tiles[0]; 
			double wordHeightAfterRotation = tiles[1];			
			
			//密度范围(0,1]，超出该范围的按默认密度0.5处理
			if (density <= 0 || density > 1) {
				density = DEFAULT_DENSITY;
			}
			
			// The rotated size divided by density gives the pitch. For example, 120x80 at density
			// 0.5 gives 240 and 160, and both then take the larger value, 240.
			horizontalSpacing = (float) (wordWidthAfterRotation / density);
			verticalSpacing = (float) (wordHeightAfterRotation / density);
			horizontalSpacing = verticalSpacing = horizontalSpacing > verticalSpacing ? horizontalSpacing : verticalSpacing;
			
			//间距不超过页面较短边
			float minSpacing = Math.min(pageWidth, pageHeight);
			// The pitch is capped at the shorter page side, so at least the centre tile fits on
			// each axis.
			if(horizontalSpacing > minSpacing) {
				verticalSpacing = horizontalSpacing = minSpacing;
			} 
			
		}
		
		//保存初始位置			
		if(startX==0){//首页
			// The first page uses a full symmetric grid around the page centre. Later pages keep
			// the column count of the page before.
			useCenteredLayout = true;
			//首页起始Y定为页面中心
			startY = pageHeight/2;
		}else{
			useCenteredLayout = false;
			startY = pageHeight - (verticalSpacing - previousRowY);
		}
		
		// Setting startX to half the width makes later calls skip the first-page branch.
		startX = pageWidth / 2 ;
		// The same value is passed for both spacings; the code above has already made them equal.
		Map<Character,List<Float>> xyAxisVector = computeGridPositions(startX, startY,  
				horizontalSpacing, horizontalSpacing,
				pageWidth, pageHeight);
		List<Float> columnXs = xyAxisVector.get('x');
		List<Float> rowYs = xyAxisVector.get('y');
		
		//保存本页水印个数
		tileCount = columnXs.size();
		
		//列优先水印绘制顺序
		for (float x : columnXs) {
			for(float y : rowYs){
				positionX = x;
				positionY = y;
				// Each tile goes through drawAtPosition, which may add copies for rows crossing
				// the page break. After the loop, lastRowY from computeGridPositions becomes
				// previousRowY for the next page.
				drawAtPosition(reader,overContent,pageNum);
			}
		}	
			
		
		//下一页面计算开始位置
		previousRowY = lastRowY;
		
		
		
	}

	// 密度模式
	private void drawDensityTiled(final PdfReader reader,
			final PdfContentByte overContent,final int pageNum)
			throws DocumentException {
			
		
		// Per-page density grid centred on the page, recomputed on every call with no state
		// carried to the next page.
		Rectangle rectangle = reader.getPageSizeWithRotation(pageNum);		
		float pageWidth = rectangle.getWidth();	
		float pageHeight = rectangle.getHeight();	
		
		
		//计算旋转后水印占用的宽高
		double[] tiles = computeTileSize(reader, overContent, pageNum);				
		double wordWidthAfterRotation  = tiles[0]; 
		double wordHeightAfterRotation = tiles[1];			
		
		//密度范围(0,1]，超出该范围的按默认密度0.5处理
		if (density <= 0 || density > 1) {
			density = DEFAULT_DENSITY;
		}
		
		horizontalSpacing = (float) (wordWidthAfterRotation / density);
		verticalSpacing = (float) (wordHeightAfterRotation / density);
		// Both pitches take the larger value, so the grid is square.
		horizontalSpacing = verticalSpacing = horizontalSpacing > verticalSpacing ? horizontalSpacing : verticalSpacing;
		
		
		
		//绘制
		
		Map<Character,List<Float>> xyAxisVector = computeGridPositions(pageWidth / 2, pageHeight / 2,  
				horizontalSpacing, horizontalSpacing,
				pageWidth, pageHeight);
		List<Float> columnXs = xyAxisVector.get('x');
		List<Float> rowYs = xyAxisVector.get('y');
		
		//列优先水印绘制顺序
		for (float x : columnXs) {
			for(float y : rowYs){
				positionX = x;
				positionY = y;
				if("1".equals(sourceType)) {// 文字
					showText(overContent, x, y);
				} else {
					image.setRotationDegrees(rotation);
					// Centres the image on the grid point instead of using its lower-left corner.
					if(imageCenter) {						
						image.setAbsolutePosition(x-image.getScaledWidth()/2, y-image.getScaledHeight()/2);
					}
					else {//以图片左下角为原点
						image.setAbsolutePosition(x, y);
					}					
					
					overContent.addImage(image);
				}
			}
		}	
	}	

	//获得页面临近边界的标志位，用于判断上下是否需要绘制
	private int[] checkPageEdges(final PdfReader reader,int pageNum) {
		// Returns three flags: index 0 means the text touches the top or bottom, 1 means it
		// crosses the top, 2 means it crosses the bottom. It also stores the computed extents in
		// extentAbove and extentBelow.
		int[] flags = new int[3]; 
		// 文字宽度
		float wordWidth = text.length() * fontSize;
		// 文字高度
		float wordHeight = fontSize;

		
		Rectangle rectangle = reader.getPageSizeWithRotation(pageNum);
		float pageHeight = rectangle.getHeight();		
		
	
		// The diagonal and its angle to the baseline are used to project the rotated text onto the
		// vertical axis.
		float wordDiagonalDistance  = (float) Math.sqrt( Math.pow(wordWidth, 2) + Math.pow(wordHeight, 2));
		double atg = Math.atan(wordHeight / wordWidth );
		double subVDistance = 0;//角度旋转后文字区域在竖直距离的投影
		
		float angle = rotation % 360;		
		double theta = Math.toRadians(angle);
		
		// Unrotated text is flagged only when its height exceeds the whole page height.
		if(angle==0){
			if (wordHeight > pageHeight){
				flags[0] = 1;
				flags[1] = 1;
			}			
		}else if(angle==180){
			if(positionY < wordHeight){
				flags[0] = 1;
				flags[2] = 1;
			}	
		}else if(angle==90 || angle==270){
			if (pageHeight - positionY < wordWidth/2) {
				flags[0] = 1;flags[1] = 1;
			}
			if (positionY < wordWidth/2) {
				flags[0] = 1;flags[2] = 1;
			}			
		}else{
			// Half the text height projected vertically. It is added to or subtracted from half
			// the diagonal's projection depending on the quadrant.
			double initExtentAboveY = (wordHeight/2) * absCos(theta);			
			
			
			// For 160x40 text at 45°, the diagonal is about 164.9 and atg about 14°, so
			// subVDistance ≈ 141.4, extentAbove ≈ 70.7+14.1 = 84.8 and extentBelow ≈ 56.6.
			if(0 < angle && angle < 90){
				double rotateAtg = theta + atg;
				subVDistance = wordDiagonalDistance * absSin(rotateAtg);
				extentAbove = subVDistance /2 + initExtentAboveY;
			}else if(90 < angle && angle < 180){
				double rotateAtg = theta - atg;
				subVDistance = wordDiagonalDistance * absSin(rotateAtg);
				extentAbove = subVDistance /2 - initExtentAboveY;
			}else if(180 < angle && angle < 270){
				double rotateAtg = theta + atg;
				subVDistance = wordDiagonalDistance * absSin(rotateAtg);
				extentAbove = subVDistance /2 - initExtentAboveY;
			}else if(270 < angle && angle < 360){
				double rotateAtg = theta - atg;
				subVDistance = wordDiagonalDistance * absSin(rotateAtg);
				extentAbove = subVDistance /2 + initExtentAboveY;
			}
			
			extentBelow = subVDistance - extentAbove;
			
			//当水印的上边界超出顶部边界时需要跨页
			if(positionY + extentAbove > pageHeight){
				flags[0] = 1;
				flags[1] = 1;
			}
			
			//当水印距底部边界小于下沿长度时需要跨页
			if(positionY < extentBelow){
				flags[0] = 1;
				flags[2] = 1;
			}
		}
		
		return flags;
	}
	
	private double absSin(double x){
		return Math.abs(Math.sin(x));
	}
	
	private double absCos(double x){
		return Math.abs(Math.cos(x));
	}
	
	//绘制水印，考虑跨页情况
	private void drawAtPosition(final PdfReader reader,final PdfContentByte overContent , final int pageNum){
				
		// With crossPage the flags are cached per page, and the entry for a page ends up holding
		// the flags of the last tile checked there.
		if(crossPage){//跨页		
			
			//计算本页水印靠上靠下情况			
			int[] edgeFlags = checkPageEdges(reader,pageNum);
			pageEdgeFlags.put(pageNum, edgeFlags);
			
			//本页大小信息
			Rectangle rectangle	= reader.getPageSizeWithRotation(pageNum);
			float pageWidth 	= rectangle.getWidth();	
			float pageHeight 	= rectangle.getHeight();
			
			int pageCount = reader.getNumberOfPages();
			
			//判断本页第1行是否属于前1页的下沉行
			if(pageNum!=1 && positionY == firstRowY){		
				
				//前1页信息
				if(pageEdgeFlags.size() >0 && pageEdgeFlags.containsKey(pageNum-1)){				
					int[] preFlags = pageEdgeFlags.get(pageNum-1);
					
					// If the previous page's last check crossed the bottom, its spill-over is
					// drawn above this page's top edge, at pageHeight plus the previous last row.
					if((preFlags[0] & preFlags[2]) == 1 ){//有落到本页的行
						
						showText(overContent, positionX, pageHeight + previousRowY);
					}					
				}			
			}
						
			//判断本页最后1行是否有属于后1页的第1行
			if(pageNum != pageCount && positionY == lastRowY ){
				
				// Draws the next row one pitch below the bottom, so its upper part shows on this
				// page.
				if(verticalSpacing - positionY < extentAbove ){
					//在本页绘制下一行
					showText(overContent, positionX, positionY - verticalSpacing);
				}
			}
			
			pageWidths.put(pageNum, pageWidth);			
		}
		
		showText(overContent, positionX, positionY);
	}
		
	//计算水印旋转后占用的宽高
	private double[] computeTileSize(final PdfReader reader,final PdfContentByte overContent , final int pageNum){
		// Returns {width, height} taken from projections of the watermark's diagonal after
		// rotation. Text size is estimated as fontSize per character by fontSize.
		double[] values = new double[2];
		//宽度
		float wordWidth = 0;
		//高度
		float wordHeight = 0;	
		if("1".equals(sourceType)) {
			// 文字宽度
			wordWidth = text.length() * fontSize;
			// 文字高度
			wordHeight = fontSize;			
		} else {			
			
			wordWidth = image.getPlainWidth();
			wordHeight = image.getPlainHeight();
		}
		
		
		// Density is normalised here as well, so callers that reach this method first also see a
		// valid value.
		if (density <= 0 || density > 1) {
			density = DEFAULT_DENSITY;
		}		
		
		// Maps any rotation into [0,360); for example, -30 becomes 330.
		float angle = (rotation % 360 + 360) % 360;
		double theta = Math.toRadians(angle);
		//文字对角线长
		double wordDiagonalDistance  = Math.sqrt( Math.pow(wordWidth, 2) + Math.pow(wordHeight, 2));
		double atg = Math.atan(wordHeight / wordWidth);
		//水印实际占用宽高相对于原方向
		double wordWidthAfterRotation = 0;
		double wordHeightAfterRotation = 0;
		
		
		if(angle==0||angle==180){
			wordWidthAfterRotation = wordWidth;
			wordHeightAfterRotation = wordHeight;
		} else if (angle == 90 ||angle == 270){
			wordWidthAfterRotation = wordHeight;
			wordHeightAfterRotation = wordWidth;
		} else {			
			// For 160x40 at 45°, diagonal 164.9 and atg 14° give a height of about 141.4 and a
			// width of about 84.8.
			if(0 < angle && angle < 90){
				wordHeightAfterRotation = wordDiagonalDistance * absSin(theta + atg);
				wordWidthAfterRotation = wordDiagonalDistance * absCos(theta + atg);				
			}else if(90 < angle && angle < 180){
				double straightAngle = Math.toRadians(180);
				wordHeightAfterRotation  = wordDiagonalDistance * absSin(straightAngle - theta + atg);
				wordWidthAfterRotation = wordDiagonalDistance * absCos(straightAngle - theta + atg);
			}else if(180 < angle && angle < 270){
				double straightAngle = Math.toRadians(180);
				wordHeightAfterRotation = wordDiagonalDistance * absSin(theta - straightAngle + atg);
				wordWidthAfterRotation = wordDiagonalDistance * absCos(theta - straightAngle + atg);
			}else if(270 < angle && angle < 360){
				double fullAngle = Math.toRadians(360);
				wordHeightAfterRotation = wordDiagonalDistance * absSin(fullAngle - theta + atg);
				wordWidthAfterRotation = wordDiagonalDistance * absCos(fullAngle - theta + atg);
			}
		}
		
		//水印区域宽高			
		values[0] = wordWidthAfterRotation;
		values[1] = wordHeightAfterRotation;
		return values;
	}	
	
	
	/**
	 * 得到格子排列坐标,'x'的值为X轴值集合(从中心点向两边延伸) 'y'的值为Y轴值集合(从中心点向上下延伸)
	 */
	private Map<Character,List<Float>> computeGridPositions(float centerX,float centerY,float horizontalSpacing,
			float verticalSpacing,float pageWidth,float pageHeight){
		// Returns columns stepped left and right from centerX, and rows listed from the topmost
		// row down to the lowest. It also sets firstRowY and lastRowY as a side effect.
		Map<Character,List<Float>> map = new HashMap<Character,List<Float>>();	
		List<Float> columnXs = new ArrayList<Float>();
		List<Float> rowYs = new ArrayList<Float>();
		float leftX = centerX;
		float rightX = centerX;
		// The full layout fills to both page edges. Otherwise at most tileCount/2 columns go on
		// each side, so 5 columns on the previous page allow up to 2 per side.
		if(!crossPage || useCenteredLayout){
			//非跨页以及跨页首页模块x轴整体布局
			while((leftX -= horizontalSpacing) >= 0){
				columnXs.add(leftX);
			}
			columnXs.add(centerX);
			while((rightX += horizontalSpacing) <= pageWidth){
				columnXs.add(rightX);
			}
		}else{//跨页模块，按上页水印个数左右对称布局
			for(int i = 0;i<tileCount/2;i++){
				if((leftX -= horizontalSpacing) > 0){
					columnXs.add(leftX);
				}
			}
			columnXs.add(centerX);
			for(int i = 0;i<tileCount/2;i++){
				if((rightX += horizontalSpacing) < pageWidth){
					columnXs.add(rightX);
				}
			}
		}
		
		float upperY = centerY;
		float lowerY = centerY;
		// Rows above the centre are added bottom-up, so the last one added is the topmost and
		// becomes firstRowY.
		while((upperY += verticalSpacing) <= pageHeight){
			rowYs.add(upperY);
		}
		
		int rowCount = rowYs.size();
		if(rowCount >= 1){//中心行上方存在行
			firstRowY = rowYs.get(rowYs.size()-1);
		}else{
			firstRowY = centerY;
		}
		
		rowYs.add(centerY);
		while((lowerY -= verticalSpacing) >= 0){
			rowYs.add(lowerY);
		}
				
		// If any row lies below the centre, the lowest becomes lastRowY; otherwise the centre row
		// does.
		if(rowYs.size() > rowCount){
			lastRowY = rowYs.get(rowYs.size()-1);
		}else{
			lastRowY = centerY;
		}	
		
			
		
		// Callers read the columns under key 'x' and the rows under key 'y'.
		map.put('x', columnXs);
		map.put('y', rowYs);
		return map;
	}
	
	
	/**
	 * 创建本水印对象的浅拷贝
	 * @return 本水印对象的浅拷贝
	 */
	@Override
	public Object clone() throws CloneNotSupportedException {
		// Object.clone copies fields shallowly, so the copy shares the graphics state, image,
		// lists and maps with this object.
		PdfWatermark wm = (PdfWatermark)super.clone();
		return wm;
	}

		
}
