/*
 * Places a seal image on PDF pages in one of four modes and hands each placement to the subclass's
 * sign method as an image plus a target rectangle. The setters pick the mode: RECT (the default)
 * uses the stored rect and image, setXY centres the image on a point, setText centres it on each
 * match of a text search, and qfz or qfzBilateralOff cut the image into slices spread across
 * pages. execute runs once per page and dispatches on the mode; after reports a text search that
 * matched nothing. Slice widths, the next page to stamp and the slice cursor are kept in fields
 * across execute calls, so one instance serves one pass over one document.
 */
package com.almetix.pdf.executes;

import com.BriviLin.awt.geom.AffineTransform;
import com.BriviLin.text.DocumentException;
import com.BriviLin.text.Image;
import com.BriviLin.text.Rectangle;
import com.BriviLin.text.pdf.PdfReader;
import com.BriviLin.text.pdf.PdfStamper;
import com.BriviLin.text.pdf.PdfTemplate;
import com.BriviLin.text.pdf.parser.PdfReaderContentParser;
import com.almetix.img.CutImage;
import com.almetix.img.ImageUtils;
import com.almetix.img.KGTextInfo;
import com.almetix.kgcore.KGElectronicSeal;
import com.almetix.kgcore.enmu.KGQueryByEnum;
import com.almetix.pdf.KGExecute;
import com.almetix.pdf.core.Coordinate;
import com.almetix.pdf.core.KGTextMarginFinder;
import com.almetix.pdf.enmu.KGPoistionEnum;
import com.almetix.pdf.enmu.KGQfzModeEnum;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;
import javax.swing.ImageIcon;

/**
 * pdf 类型数据抽象
 *
 */
public abstract class AbstractSign extends KGExecute{

	/**
	 * Optional seal object; forceValidatePwd checks it for null, but getQueryBy and setQueryBy
	 * need it to be set first.
	 */
	protected KGElectronicSeal kgElectronicSeal;
	
	/**
	 * PDF points per centimetre, 72 / 2.54, so 2 cm becomes about 56.69 points.
	 */
	protected float cm2px(){
		return 28.346457f;
	}
	
	/** 印章位置定位类型 */
	protected KGPoistionEnum position = KGPoistionEnum.RECT;
	/**
	 * RECT mode reads this as given; xySign and qfzSign overwrite it on each call, so afterwards
	 * it holds the last rectangle placed.
	 */
	private Rectangle rect;
	private Image image;
	private String text;
	private float offsetX;
	private float offsetY;
	/**
	 * Set once any page yields a text match; in once-find mode it stops later pages from being
	 * searched, and after uses it to detect a search that matched nothing.
	 */
	private boolean hasFindText;
	private boolean onceFindReturn;
	private boolean rotation;
	/**
	 * Used by xySign only when isRotation is false: 90 or 270 swaps the image's width and height
	 * in the rectangle.
	 */
	private int rotationAngle = 0;
	public Rectangle getRect() {
		return rect;
	}
	public void setRect(Rectangle rect) {
		this.rect = rect;
	}
	public Image getImage() {
		return image;
	}
	public void setImage(Image image) {
		this.image = image;
	}
	public boolean isRotation() {
		return rotation;
	}
	public void setRotation(boolean rotation) {
		this.rotation = rotation;
	}
	public int getRotationAngle() {
		return rotationAngle;
	}
	public void setRotationAngle(int rotationAngle) {
		this.rotationAngle = rotationAngle;
	}
	public int getStartPage() {
		return startPage;
	}
	
	public AbstractSign() {
		super();
	}
	/**
	 * Also resets nextPage, so the slice placement in qfzSign begins at this page.
	 */
	public void setStartPage(int startPage) {
		if(startPage < 1) throw new IllegalArgumentException("startPage 不能小于1.");
		this.startPage = startPage;
		this.nextPage = this.startPage;
	}
	
	public String getStraddleType() {
		return straddleType;
	}
	public void setStraddleType(String straddleType) {
		this.straddleType = straddleType;
	}
	/** 横纵坐标 */
	private float x;
	private float y;
	/** 添加文字到图片中 */
	private List<KGTextInfo> textInfoList;
	
	
	/**
	 * Switches to XY mode; the point is the centre of the seal, not a corner.
	 */
	public void setXY(float x, float y){
		position = KGPoistionEnum.XY;
		this.x = x;
		this.y = y;
	}
	
	public void setText(String text) {
		setText(text, false);
	}
	
	/**
	 * Switches to TEXT mode; with onceFindReturn true, only the first match is stamped and later
	 * pages are skipped.
	 */
	public void setText(String text, boolean onceFindReturn) {
		position = KGPoistionEnum.TEXT;
		this.text = text;
		this.onceFindReturn = onceFindReturn;
	}
	
	public void setTextOffset(float offsetX, float offsetY){
		this.offsetX = offsetX;
		this.offsetY = offsetY;
	}
	
	/** 一个章平均分到的页数 */
	private int number;
	/** 骑缝章盖章页模式 */
	private KGQfzModeEnum qfzMode;
	/** 印章距页面原点的纵向距离 */
	private int yDistanceOrigin;
	/**
	 * Lazily built on the first qfzSign call: the key is the 1-based slice number and the value is
	 * the slice width in source-image pixels; rectMap holds the matching widths on the page.
	 */
	private Map<Integer, Integer> orginalMap = null;
	private Map<Integer, Integer> rectMap = null;
	/**
	 * Distance between stamped pages; qfzSign sets it to 2 for odd-only or even-only modes.
	 */
	private int step = 1;
	private int startPage = 1;
	/**
	 * Next page that qfzSign will stamp; other pages pass through unchanged.
	 */
	private int nextPage = 1;
	/** 当前骑缝章页号 */
	private int increment = 1;
	/** 截取图片x坐标 */
	private int startX = 0;
	/** 图片格式 */
	private String imgFormat = "GIF";
	/** 图片宽度 */
	private int qfzWidth;
	/** 图片高度 */
	private int qfzHeight;
	/** 双边骑缝章 */
	private boolean bilateralOff = false;
	/**
	 * Left and right halves of the image for bilateral mode, cut once and reused on every page.
	 */
	private byte[] leftImgb;
	private byte[] rightImgb;
	/**
	 * Set to "2" or "3" just before each bilateral sign call, so getStraddleType reports which
	 * half is being placed during that call.
	 */
	private String straddleType = "1";

	/**
	 * 骑缝章盖章设置
	 * @throws DocumentException
	 * @throws IOException
	 */
	public void qfz(int number, KGQfzModeEnum qfzMode, int yDistanceOrigin) throws DocumentException, IOException{
		// Only stores settings; the slice widths are computed on the first qfzSign call, once the
		// page count is known.
		position = KGPoistionEnum.QFZ;
		this.number = number;
		this.qfzMode = qfzMode;
		this.yDistanceOrigin = yDistanceOrigin;
	}
	public void qfzBilateralOff(int yDistanceOrigin) throws DocumentException, IOException{
		bilateralOff = true;
		// The -1 slice count is never checked, because bilateral mode skips getPerPagePercent.
		qfz(-1, KGQfzModeEnum.ALLPAGE, yDistanceOrigin);
	}
	
	public void setImage(byte[] imgb, String imgFormat, int width, int height) throws DocumentException, IOException{
		if(imgb == null) throw new IllegalArgumentException("imgb图片信息不能为空.");
		try{
			// A parse failure is rethrown as IllegalArgumentException, so callers see a single
			// exception type for bad image bytes.
			this.image = Image.getInstance(imgb);
		}catch(IOException e){
			throw new IllegalArgumentException("印章图片信息解析出错，原因：对接签章服务器版本错误【NET、CA0、CA2、CA3】或图片为BMP格式.\r\n" + e.toString());
		}
		// Width and height also become qfzWidth and qfzHeight, the full on-page size that seal
		// slices are fitted into.
		this.image.scaleAbsolute(width, height);
		this.imgFormat = imgFormat;
		this.qfzWidth = width;
		this.qfzHeight = height;
	}
	
	@Override
	public void execute(PdfReader pdfReader, PdfStamper pdfStamper, int pagen) throws DocumentException, IOException {
		if(position == KGPoistionEnum.TEXT){
			// In once-find mode, every page after the first match returns here without parsing its
			// content.
			if(onceFindReturn && hasFindText) return;
			textSign(pdfReader, pdfStamper, pagen);
		}else if(position == KGPoistionEnum.QFZ){
			qfzSign(pdfReader, pdfStamper, pagen);
		}else if(position == KGPoistionEnum.XY){
			xySign(pdfReader, pdfStamper, pagen);
		}else if(position == KGPoistionEnum.RECT){
			sign(pdfReader, pdfStamper, pagen, image, rect);
		}else{
			throw new RuntimeException("not suport this positon: " + position.name());
		}
	}

	
	@Override
	public void after(PdfReader pdfReader, PdfStamper pdfStamper) throws DocumentException, IOException {
		// Runs after all pages, so a TEXT search is reported as failed only if no page produced a
		// match.
		if(position == KGPoistionEnum.TEXT && !hasFindText) throw new DocumentException("Not find the text ：" + this.text);
	}
	
	public void xySign(PdfReader pdfReader, PdfStamper pdfStamper, int pagen) throws DocumentException{
		int rotation = pdfReader.getPageRotation(pagen);
		// The rectangle is centred on (x, y); for example, a 100x50 image at (200, 300) with no
		// swap gives 150..250 by 275..325, and with a swap gives 175..225 by 250..350.
		if(isRotation()){
			if(rotation == 90 || rotation == 270){
				rect = new Rectangle(x - image.getScaledHeight() / 2 , y - image.getScaledWidth() / 2, x + image.getScaledHeight() / 2, y + image.getScaledWidth() / 2, rotation);
			}else{
				rect = new Rectangle(x - image.getScaledWidth() / 2, y - image.getScaledHeight() / 2, x + image.getScaledWidth() / 2, y + image.getScaledHeight() / 2, rotation);
			}
		}else{
			if(getRotationAngle() == 90 || getRotationAngle() == 270){
				rect = new Rectangle(x - image.getScaledHeight() / 2, y - image.getScaledWidth() / 2, x + image.getScaledHeight() / 2, y + image.getScaledWidth() / 2, rotation);
			}else{
				rect = new Rectangle(x - image.getScaledWidth() / 2, y - image.getScaledHeight() / 2, x + image.getScaledWidth() / 2, y + image.getScaledHeight() / 2, rotation);
			}
		}
		sign(pdfReader, pdfStamper, pagen, image, rect);
	}
	
	/**
	 * 关键字
	 * @throws DocumentException 
	 * @throws IOException 
	 */
	private void textSign(PdfReader pdfReader, PdfStamper pdfStamper, int pagen) throws IOException, DocumentException{
		int rotation = pdfReader.getPageRotation(pagen);
		Rectangle pageRect = pdfReader.getPageSize(pagen);
		float width = pageRect.getWidth();
		float height = pageRect.getHeight();
		// Parses only page pagen; the finder returns every match on it, or only the first in
		// once-find mode.
		PdfReaderContentParser pdfReaderContentParser = new PdfReaderContentParser(pdfReader);
		KGTextMarginFinder textMarginFinder = new KGTextMarginFinder();
		if(onceFindReturn){
			textMarginFinder.setTextsOnceFind(text);
		}else{
			textMarginFinder.setTexts(text);
		}
		pdfReaderContentParser.processContent(pagen, textMarginFinder);
		List<Coordinate> positions = textMarginFinder.getPositions();
		for(Coordinate coordinate: positions){
			this.x = coordinate.getX();
			this.y = coordinate.getY();
			float tmp = this.x;
			// Converts the match point into the rotated page's frame; for example, at 90 degrees
			// on a page 595 wide, (100, 200) becomes (200, 495).
			if(rotation == 90){
				this.x = this.y;
				this.y = width - tmp;
			}else if(rotation == 180){
				this.x = width - this.x;
				this.y = height - this.y;
			}else if(rotation == 270){
				this.x = height - this.y;
				this.y = tmp;
			}
			// The offset is added after rotation, so it moves the seal in the page's visible
			// frame; the result overwrites the x and y fields that xySign reads.
			this.x = x + offsetX;
			this.y = y + offsetY;
			xySign(pdfReader, pdfStamper, pagen);
			this.hasFindText = true;
		}
	}
	
	/**
	 * 骑缝签名
	 * @throws DocumentException 
	 * @throws IOException 
	 */
	private void qfzSign(PdfReader pdfReader, PdfStamper pdfStamper, int pagen) throws IOException, DocumentException{
		/** 计算页数=起始印章页在骑缝章页的基础上开始计算 */
		int pageNumber = pdfReader.getNumberOfPages() - startPage + 1;
		// Page count is measured from startPage; for example, 10 pages starting at page 3 gives 8
		// seal pages.
		if(pageNumber < 2) throw new IllegalArgumentException("骑缝章，PDF文档至少需要两页盖章页。当前盖章页数："+ pageNumber);
		// Runs on the first call only; bilateral mode needs no width maps, so it skips this block.
		if(orginalMap == null){
			if(!bilateralOff){
				if(qfzMode != KGQfzModeEnum.ALLPAGE){
					this.step = 2;
					// Odd mode stamps pages startPage, startPage+2 and so on, ceil(n/2) pages in
					// all, so 7 pages give 4. Even mode uses floor(n/2) and starts one page later.
					if(qfzMode ==KGQfzModeEnum.ODDPAGE ){
						int numb = pageNumber % 2;
						pageNumber = numb == 1 ? (pageNumber/2) + 1: pageNumber/2;
					}else{
						/** 偶数页 */
						pageNumber = pageNumber/2;
						this.nextPage ++;
					}
				}
				// Two maps are built with the same split: one in source pixels for cutting the
				// image, one in output width for sizing each slice on the page.
				int originalWidth = (int)image.getWidth();
				orginalMap = getPerPagePercent(pageNumber, originalWidth, this.number);
				rectMap = getPerPagePercent(pageNumber, this.qfzWidth, this.number);
			}
		}
		int rotation = pdfReader.getPageRotation(pagen);
		// Pages that are not nextPage are skipped; nextPage advances by step only after a stamp.
		if(pagen == nextPage){
			if(!bilateralOff){
				int  cutImgWidth = orginalMap.get(increment);
				int rectWidth = rectMap.get(increment);
				CutImage cutImage = new CutImage(this.image.getOriginalData(), this.imgFormat);
				// Each group's slices add up to the full image width, so when a new group starts
				// the cursor would run past the edge and is reset; for example, width 100 in 3
				// slices gives cuts at 0, 33 and 66, then the next cut restarts at 0.
				if(startX + cutImgWidth > this.image.getWidth()){
					startX = 0;
				}
				byte[] partImageData = cutImage.cut(startX, 0, cutImgWidth, (int)this.image.getHeight());
				Image partImage = Image.getInstance(partImageData);
				partImage.scaleToFit(rectWidth, qfzHeight);
				Rectangle pageRect = pdfReader.getPageSize(pagen);
				// Slices sit flush with the right page edge at yDistanceOrigin; rotated pages use
				// the page height as the visible width.
				if(rotation == 90 || rotation == 270){
					rect = new Rectangle(pageRect.getHeight() - rectWidth, yDistanceOrigin, pageRect.getHeight(), yDistanceOrigin + qfzHeight, rotation);
				}else{
					rect = new Rectangle(pageRect.getWidth() - rectWidth, yDistanceOrigin, pageRect.getWidth(), yDistanceOrigin + qfzHeight, rotation);
				}
				sign(pdfReader, pdfStamper, pagen, partImage, rect);
				startX += cutImgWidth;
				increment ++;
			}else{
				// The image is split at half its pixel width; on the page the two halves are
				// qfzWidth/2 and the rest, so an odd width gives the extra point to the right
				// half.
				if(leftImgb == null){
					int leftImgWidth = (int)this.image.getWidth() / 2;
					CutImage cutImage = new CutImage(this.image.getOriginalData(), this.imgFormat);
					leftImgb = cutImage.cut(0, 0, leftImgWidth, (int)this.image.getHeight());
					rightImgb = cutImage.cut(leftImgWidth, 0, (int)this.image.getWidth(), (int)this.image.getHeight());
				}
				int rectLeftWidth = qfzWidth / 2;
				int rectRightWidth = qfzWidth - rectLeftWidth;
				// The first document page gets only the left half, placed at the right edge; the
				// last page gets only the right half, placed at the left edge.
				if(pagen == 1){
					Image partImage = Image.getInstance(leftImgb);
					partImage.scaleToFit(rectLeftWidth, qfzHeight);
					Rectangle pageRect = pdfReader.getPageSize(pagen);
					if(rotation == 90 || rotation == 270){
						rect = new Rectangle(pageRect.getHeight() - rectLeftWidth, yDistanceOrigin, pageRect.getHeight(), yDistanceOrigin + qfzHeight, rotation);
					}else{
						rect = new Rectangle(pageRect.getWidth() - rectLeftWidth, yDistanceOrigin, pageRect.getWidth(), yDistanceOrigin + qfzHeight, rotation);
					}
					this.straddleType = "2";
					sign(pdfReader, pdfStamper, pagen, partImage, rect);
				}else if( pagen == pdfReader.getNumberOfPages()){
					Image partImage = Image.getInstance(rightImgb);
					partImage.scaleToFit(rectRightWidth, qfzHeight);
					rect = new Rectangle(0, yDistanceOrigin, rectRightWidth, yDistanceOrigin + qfzHeight, rotation);
					this.straddleType = "3";
					sign(pdfReader, pdfStamper, pagen, partImage, rect);
				}else{
					// A middle page receives the right half from the previous page at its left
					// edge, unless it is startPage, and then the left half for the next page at
					// its right edge.
					if(pagen != startPage){
						Image partImage = Image.getInstance(rightImgb);
						partImage.scaleToFit(rectRightWidth, qfzHeight);
						rect = new Rectangle(0, yDistanceOrigin, rectRightWidth, yDistanceOrigin + qfzHeight, rotation);
						this.straddleType = "3";
						sign(pdfReader, pdfStamper, pagen, partImage, rect);
					}
					
					Image partImage = Image.getInstance(leftImgb);
					partImage.scaleToFit(rectLeftWidth, qfzHeight);
					Rectangle pageRect = pdfReader.getPageSize(pagen);
					if(rotation == 90 || rotation == 270){
						rect = new Rectangle(pageRect.getHeight() - rectLeftWidth, yDistanceOrigin, pageRect.getHeight(), yDistanceOrigin + qfzHeight, rotation);
					}else{
						rect = new Rectangle(pageRect.getWidth() - rectLeftWidth, yDistanceOrigin, pageRect.getWidth(), yDistanceOrigin + qfzHeight, rotation);
					}
					this.straddleType = "2";
					sign(pdfReader, pdfStamper, pagen, partImage, rect);
				}
			}
			// With step 2 this moves to the next odd or even page; increment and startX were
			// already advanced for ALLPAGE slices.
			nextPage += step;
		}
	}
	
	protected void rotationApp(PdfTemplate app, int rotation){
		if(rotation != 0){
			AffineTransform transform = null;
			// The angle is taken modulo 360, so 450 acts as 90 and 360 sets no matrix; any value
			// other than a multiple of 90 from 0 to 270 throws, and so does a negative angle such
			// as -90.
			switch(rotation % 360){
				case 0:
					break;
				case 90:
					transform = new AffineTransform(0, 1, -1, 0, 0, 0);
					break;
				case 180:
					transform = new AffineTransform(-1, 0, 0, -1, 0, 0);
					break;
				case 270:
					transform = new AffineTransform(0, -1, 1, 0, 0, 0);
					break;
				default: throw new IllegalArgumentException("not suport the rotation : " + rotation);
			}
			if(transform != null){
				double[] matrix = new double[6];
				transform.getMatrix(matrix);
				app.setMatrix((float) matrix[0], (float) matrix[1], (float) matrix[2], (float)matrix[3], (float)matrix[4], (float)matrix[5]);
			}
		}
	}
	
	/**
	 * 盖章
	 * @param image
	 * @param rect
	 * @throws DocumentException 
	 */
	protected abstract void sign(PdfReader pdfReader, PdfStamper pdfStamper, int pagen, Image image, Rectangle rect) throws DocumentException;
	
	/**
	 * 添加文字到图片中 
	 */
	public void addImgText(KGTextInfo textInfo) {
		if (this.textInfoList == null) {
			this.textInfoList = new ArrayList<KGTextInfo>();
		}
		this.textInfoList.add(textInfo);
	}

	/**
	 * 添加文字到图片 
	 */
	protected void addText2Img() throws IOException, DocumentException {
		// With no text queued, the image is left unchanged.
		if (this.textInfoList == null) {
			return;
		}
		byte[] imgb = this.getImage().getOriginalData();
		ImageIcon imageIcon = new ImageIcon(imgb);
		BufferedImage bufferedImage = new BufferedImage(imageIcon.getIconWidth(), imageIcon.getIconHeight(),
				BufferedImage.TYPE_INT_RGB);
		Graphics2D g2D = (Graphics2D) bufferedImage.getGraphics();
		// The source is drawn onto an opaque white RGB canvas, so any transparent areas turn
		// white.
		g2D.setBackground(Color.WHITE);
		g2D.fillRect(0, 0, imageIcon.getIconWidth(), imageIcon.getIconHeight());
		g2D.drawImage(imageIcon.getImage(), 0, 0, imageIcon.getImageObserver());
		g2D.dispose();
		float imgWidth = bufferedImage.getWidth();
		float imgHeight = bufferedImage.getHeight();
		BufferedImage bi = ImageUtils.addText(bufferedImage, this.textInfoList);
		// The ratio between the new and old pixel sizes scales the display size to match; for
		// example, a 200x200 image shown at 100x100 that grows to 300x200 is shown at 150x100.
		float percentW = bi.getWidth() / imgWidth;
		float percentH = bi.getHeight() / imgHeight;
		float width = this.getImage().getScaledWidth() * percentW;
		float height = this.getImage().getScaledHeight() * percentH;
		ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
		ImageIO.write(bi, "PNG", byteArrayOutputStream);
		this.setImage(byteArrayOutputStream.toByteArray(), "PNG", (int) width, (int) height);
		// The queue is cleared, so a second call does not draw the same text again on the already
		// updated image.
		this.textInfoList = null;
	}

	/**
	 * 强制验证
	 */
	public void forceValidatePwd(){
		if(kgElectronicSeal != null){
			kgElectronicSeal.forceValidatePwd();
		}
	}

	public KGQueryByEnum getQueryBy(){
		return kgElectronicSeal.getQueryBy();
	}
	
	public void setQueryBy(KGQueryByEnum queryBy) {
		kgElectronicSeal.setQueryBy(queryBy);
	}
	
	private Map<Integer, Integer> getPerPagePercent(int pagesOfNumber, int image_width, int numb){
		/** 参数判断 */
		if(pagesOfNumber < 2) throw new IllegalArgumentException("骑缝章，PDF文档至少需要有两个盖章页。当前盖章页数："+ pagesOfNumber);
		// Validates both the page count and the slice count, 2 to 32, before any widths are
		// computed.
		if(numb<2 || numb >32) throw new IllegalArgumentException("至少2页、最多32页平均分一个章.");
		// Full groups of numb pages each split the whole image. A remainder of 1 merges into the
		// last group, which then splits into numb+1; any other remainder forms its own group. For
		// example, 7 pages with numb 3 give 3 slices and then 4; 8 pages give 3, 3 and 2.
		int cow = pagesOfNumber / numb ;//行数
	    int mod = pagesOfNumber % numb; //余数
	    Map<Integer, Integer> map = new HashMap<Integer, Integer>(pagesOfNumber);
	    int i = 1;
	    int[] row_width = getRowWidth(image_width, numb);
	    if(mod == 0){
	    	 for(i = 1; i <= pagesOfNumber; i++){
	    		 // The index i % numb runs 1, 2, …, numb-1, 0 within a group, so the wider slice
	    		 // at index 0 falls on the group's last page.
	    		 map.put(i, row_width[i%numb]);
	    	 }
	    	 return map;
	    }else if(mod == 1){
	    	// Fills every group except the last; the remaining numb+1 pages are filled below from
	    	// a fresh split.
	    	for(i = 1 ; i <= (cow - 1) * numb; i++){
	    		map.put(i, row_width[i%numb]);
	    	}
	    	row_width = getRowWidth(image_width, numb+1);
	    	for(int k = 1; k <= row_width.length && i <= pagesOfNumber; k++){
	    		map.put(i++, row_width[k%row_width.length]);
	    	}
	    	return map;
	    }else{
	    	// Also covers fewer pages than numb: cow is 0, this loop does nothing, and all pages
	    	// share an image split into mod slices.
	    	for(i = 1; i <= cow * numb; i++){
	    		map.put(i, row_width[i%numb]);
	    	}
	    	row_width = getRowWidth(image_width, mod);
	    	for(int k = 1; k <= row_width.length && i <= pagesOfNumber; k++){
	    		map.put(i++, row_width[k%row_width.length]);
	    	}
	    	return map;
	    }
	}
	
	private int[] getRowWidth(int width, int rowNumber){
		// The remainder pixels go to entry 0 and then to entries from the end, so the entries add
		// up to width; for example, 101 over 3 gives [34, 33, 34] and 10 over 4 gives [3, 2, 2,
		// 3].
		int per_page_width = width / rowNumber;
		int mod_width = width % rowNumber;
		int[] row_width = new int[rowNumber];
		Arrays.fill(row_width, per_page_width);
		if(mod_width == 0){
			return row_width;
		}else{
			row_width[0]++;
			int i = rowNumber-1;
			int j = mod_width-1;
			for(;j > 0; j--){
				row_width[i]++;
				i--;
			}
			return row_width;
		}
	}
}
