/*
 * Places a seal image onto PDF pages through a stamper, choosing the target rectangle by one of
 * several positioning modes and leaving the drawing itself to the subclass's sign method. execute
 * dispatches each page by the mode chosen last through setRect, setXY, setXYPercent,
 * setLeftTopPercent, setText or qfz. The point-based and keyword modes build a centred rectangle
 * in xySign. The qfz mode cuts the image into strips spread over consecutive pages and tracks its
 * progress in nextPage, sealIndex and cutOffset, which this code never resets, so pages must
 * arrive in increasing order. after runs once the pages are done: it fails in keyword mode when
 * nothing matched, then passes the pending log entry to listeners or to the seal server.
 */
package com.almetix.pdf.executes;

import com.BriviLin.awt.geom.AffineTransform;
import com.BriviLin.text.DocumentException;
import com.BriviLin.text.Image;
import com.BriviLin.text.Rectangle;
import com.BriviLin.text.pdf.PdfArray;
import com.BriviLin.text.pdf.PdfGState;
import com.BriviLin.text.pdf.PdfName;
import com.BriviLin.text.pdf.PdfReader;
import com.BriviLin.text.pdf.PdfStamper;
import com.BriviLin.text.pdf.PdfTemplate;
import com.BriviLin.text.pdf.parser.PdfReaderContentParser;
import com.almetix.img.CutImage;
import com.almetix.img.ImageUtils;
import com.almetix.img.KGTextInfo;
import com.almetix.kgcore.KGElectronicSeal;
import com.almetix.kgcore.KGHttpUtils;
import com.almetix.kgcore.LogEntity;
import com.almetix.kgcore.SaveLogListener;
import com.almetix.kgcore.enmu.KGQueryByEnum;
import com.almetix.kgcore.enmu.KGSealTypeEnum;
import com.almetix.kgcore.enmu.LanguageEnum;
import com.almetix.pdf.KGExecute;
import com.almetix.pdf.core.Coordinate;
import com.almetix.pdf.core.KGTextMarginFinder;
import com.almetix.pdf.enmu.KGPoistionEnum;
import com.almetix.pdf.enmu.KGQfzModeEnum;
import com.almetix.pdf.enmu.XYType;
import com.almetix.pdf.executes.entity.QfzSealData;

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
 * Subclasses supply sign. Every mode except fixed qfz data reads the image's size, so setImage
 * must run before execute; in RECT mode the stored image and rect are passed through unchanged.
 */
public abstract class AbstractSign extends KGExecute {

	/**
	 * setAuthOrizeCode, the query-by, language and seal-type accessors call this without a null
	 * check; only forceValidatePwd and saveLog test it for null.
	 */
	protected KGElectronicSeal kgElectronicSeal;

	/**
	 * Every positioning setter overwrites this, so the last one called decides how execute places
	 * the seal.
	 */
	protected KGPoistionEnum position = KGPoistionEnum.RECT; // 默认就是rect方式

	/**
	 * xySign and the strip branches of qfzSign overwrite this on each placement, so a value from
	 * setRect only survives in RECT mode.
	 */
	private Rectangle rect;

	private Image image;

	private PdfName blendMode = PdfGState.BM_MULTIPLY;

	protected String text; // 定位关键字

	/**
	 * Added to every keyword match after it has been mapped into displayed page space; positive
	 * values move the seal right or up.
	 */
	private float textOffsetX;

	private float textOffsetY;

	/**
	 * Set after the first keyword placement. With onceFindReturn it makes execute skip later
	 * pages, and after throws in TEXT mode while it is still false.
	 */
	private boolean textFound; // 文本找到过

	protected boolean onceFindReturn; // 匹配一个关键字，找到过就返回，多个关键字：首先匹配第一个关键字，如果没有找到，在匹配后续关键字

	/**
	 * When true, xySign uses the page's own rotation to decide whether to swap the image width and
	 * height; when false, rotationAngle decides.
	 */
	private boolean rotation;

	private int rotationAngle = 0;

	/**
	 * Centre of the seal. In keyword mode signText overwrites x and y with each match, so
	 * afterwards they hold the last match rather than the setXY values.
	 */
	protected float x;

	protected float y;

	/**
	 * Fractions of the displayed page size rather than 0 to 100; 0.5 means the middle.
	 */
	protected float xPercent;

	protected float yPercent;

	/**
	 * Origin that x and y are measured from. Only LOWER_LEFT gets the crop box correction in
	 * xySign; the other origins mirror against the displayed page size.
	 */
	private XYType xyType = XYType.LOWER_LEFT;
	/**
	 * 在图片上面添加文本
	 */
	private List<KGTextInfo> imgTexts;

	private String batchID;

	private String sealSource;
	/**
	 * 骑缝章：多少页平均分一枚印章.
	 */
	private int number;

	/**
	 * ALLPAGE stamps every page from startPage onward. Any other value makes qfzSign stamp every
	 * second page, and only ODDPAGE starts on startPage itself.
	 */
	private KGQfzModeEnum qfzMode ;

	/**
	 * Bottom edge, in page units, of every strip drawn by qfzSign; strips reach up to this value
	 * plus qfzHeight.
	 */
	private int yDistanceOrigin;


	/**
	 * 每页印章宽度占比<key,value> key为第几页，value为该页骑缝章印章的宽度.从0开始编号，与qfzWidthPercents中的数据是一一对应
	 */
	private Map<Integer, Integer> widthPercents = null;
	/**
	 * 实际宽度
	 */
	private Map<Integer, Integer> qfzWidthPercents = null;
	/**
	 * 每隔几页盖章：1表示每页都盖章，2表示每隔一页盖一次章，依次类推
	 */
	private int pageStep = 1;
	/**
	 * 设置骑缝章的开始页：1表示第一页，依次类推
	 */
	private int startPage = 1;
	/**
	 * 设置骑缝章的截止页:0表示不设置截止页，依次类推
	 */
	private int endPage = 0;
	/**
	 * 下一个需要盖骑缝章的页.
	 */
	private int nextPage = 1;
	/**
	 * 骑缝章裁剪到了哪一个章.
	 */
	private int sealIndex = 0;
	/**
	 * 骑缝章裁剪偏移量.
	 */
	private int cutOffset = 0;
	/**
	 * 印章图片类型.
	 */
	private String imageFormat = "GIF";
	/**
	 * 签章宽度.
	 */
	private int qfzWidth;
	/**
	 * 签章高度.
	 */
	private int qfzHeight;
	/**
	 * 第一页印章占比.
	 */
	private double firstPageRatio = 0.5;
	/**
	 * 分配页数的方式: 1代表平均，2代表按占比，其他值会报错
	 */
	private int percentMode = 1;
	/**
	 * 是否是两边盖
	 */
	private boolean bilateralOff = false;
	/**
	 * 左半部分图片数据.
	 */
	private byte[] leftHalfData;
	/**
	 * 右半部分图片数据.
	 */
	private byte[] rightHalfData;

	private boolean qfzData = false;
	/**
	 * 骑缝章页码及骑缝章数据.
	 */
	private Map<Integer, List<QfzSealData>> qfzSealMap;
	/**
	 * KGSaveLogListener的集合
	 */
	private List<SaveLogListener> saveLogListeners = new ArrayList<SaveLogListener>();
	/**
	 * 跨页印章的类型：1 默认，2 左半部分的印章，3 右半部分的印章
	 */
	private String straddleType = "1";
	/**
	 * 桥接的结束位置
	 */
	private String straddleEnd;
	/**
	 * 信息生成的日志
	 */
	protected LogEntity logEntity;
	

	public Rectangle getRect() {
		return rect;
	}
	
	public KGQfzModeEnum getQfzMode(){
		return this.qfzMode;
	}
	
	public void setQfzMode(KGQfzModeEnum qfzMode){
		this.qfzMode = qfzMode;
	}

	public KGPoistionEnum getPosition() {
		return position;
	}

	/**
	 * 设置图片矩形区域
	 * 
	 * @param rect
	 * 
	 */
	public void setRect(Rectangle rect) {
		this.rect = rect;
	}

	/**
	 * @return the image
	 */
	public Image getImage() {
		return image;
	}

	/**
	 * @param image
	 *            the image to set
	 */
	public void setImage(Image image) {
		this.image = image;
	}



	public PdfName getBlendMode() {
		return blendMode;
	}

	public void setBlendMode(PdfName blendMode) {
		this.blendMode = blendMode;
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
	
	public int getyDistanceOrigin() {
		return yDistanceOrigin;
	}
	
	public int getQfzHeight() {
		return qfzHeight;
	}
	public int getQfzWidth() {
		return qfzWidth;
	}
	

	public int getNumber() {
		return number;
	}

	
	/**
	 * 印章旋转角度；未设置绘制时旋转且角度为90或270时，计算签章区域时交换印章的宽度和高度
	 * @param rotationAngle
	 */
	public void setRotationAngle(int rotationAngle) {
		this.rotationAngle = rotationAngle;
	}
	public int getStartPage() {
		return startPage;
	}
	/**
	 * 骑缝章起始页, 1表示从第一页开始 , 依次类推
	 * @param startPage 
	 */
	public void setStartPage(int startPage) {
		// Zero and negative pages are rejected. The qfz cursor nextPage is reset here too, so this
		// must be called before stamping begins.
		if (startPage < 1) {
			throw new IllegalArgumentException("startPage 不能小于1.");
		}
		this.startPage = startPage;
		this.nextPage = this.startPage;
	}
	public int getEndPage() {
		return endPage;
	}

	/**
	 * 骑缝章截止页. 0表示不截止， 为默认不截止
	 * @param endPage
	 */
	public void setEndPage(int endPage) {
		// Not checked here; qfzSign rejects a value larger than the document's page count. 0 means
		// the range runs to the last page.
		this.endPage = endPage;
	}
	public int getNextPage() {
		return nextPage;
	}
	/**
	 * 下一骑缝章签章页码
	 * @param nextPage
	 */
	public void setNextPage(int nextPage) {
		// qfzSign draws only on the page equal to this cursor, so moving it changes which pages
		// receive strips.
		this.nextPage = nextPage;
	}

	public String getBatchID() {
		return batchID;
	}

	/**
	 * 设置批次标识
	 * @param batchID
	 */
	public void setBatchID(String batchID) {
		this.batchID = batchID;
	}

	public String getStraddleType() {
		return straddleType;
	}

	public void setStraddleType(String straddleType) {
		this.straddleType = straddleType;
	}

	public String getStraddleEnd() {
		return straddleEnd;
	}

	public void setStraddleEnd(String straddleEnd) {
		this.straddleEnd = straddleEnd;
	}
	/**
	 * 固定位置
	 * 
	 * （x,y） 印章中心位置
	 * 
	 * 
	 */
	public void setXY(float x, float y) {
		// Switches to XY mode; the point is the seal's centre in page units, measured from the
		// lower-left origin unless the other overload has set xyType.
		position = KGPoistionEnum.XY;
		this.x = x;
		this.y = y;
	}

	/**
	 *  固定位置
	 * @param xyType  参照原点
	 * @param x
	 * @param y
	 */
	public void setXY(XYType xyType,float x, float y) {
		// xyType is stored before delegating so that both the origin and the point are in place
		// when xySign runs.
		this.xyType = xyType;
		setXY(x, y);
	}

	/**
	 * The centre becomes a fraction of the displayed page size: 0.5 and 0.5 on a 595 by 842 page
	 * give (297.5, 421), and xyType may then mirror it.
	 */
	public void setXYPercent(XYType xyType,float xPercent, float yPercent) {
		this.xyType = xyType;
		position = KGPoistionEnum.XYPERCENT;
		this.xPercent = xPercent;
		this.yPercent = yPercent;
	}
	
	/**
	 * The fractional point marks the seal's corner nearest the origin; xySign adds half the scaled
	 * width and height to turn it into a centre.
	 */
	public void setLeftTopPercent(XYType xyType,float xPercent, float yPercent) {
		this.xyType = xyType;
		position = KGPoistionEnum.LEFTTOPPERCENT;
		this.xPercent = xPercent;
		this.yPercent = yPercent;
	}

	/**
	 * 关键字定位（扫描所有页面，匹配所有出现该关键字的地方）
	 * 
	 * @param text
	 *            定位关键字
	 */
	public void setText(String text) {
		// onceFindReturn is false here, so every match on every page receives a seal.
		this.setText(text, false);
	}

	/**
	 * 关键字定位
	 * 
	 * @param text
	 *            定位关键字
	 * @param onceFindReturn
	 *            true 按关键字顺序，匹配到最靠前的关键字即返回，如 setText("关键字A|关键字B", true),
	 *            如果有关键字A,则只要关键字A; 如果没关键字A，才关注关键字B
	 */
	public void setText(String text, boolean onceFindReturn) {
		// With onceFindReturn true, execute skips every page after the first successful match,
		// because textFound stays true.
		position = KGPoistionEnum.TEXT;
		this.text = text;
		this.onceFindReturn = onceFindReturn;
	}

	/**
	 * 文本定位基础上的偏移量
	 * 
	 * @param textOffsetX
	 *            demo 右偏移3 为3，左偏　为-3
	 * @param textOffsetY
	 *            demo 上偏移3 为3，下偏　为-3
	 */
	public void setTextOffset(float textOffsetX, float textOffsetY) {
		// Offsets are in page units and apply to every match, not only the first.
		this.textOffsetX = textOffsetX;
		this.textOffsetY = textOffsetY;
	}

	/**
	 * 骑缝章的定位
	 * @param number 多少页平均分一枚印章（2到32）
	 * @param qfzMode 表示每页骑缝章盖法
	 * @param yDistanceOrigin 印章底边的纵坐标
	 */
	public void qfz(int number,KGQfzModeEnum qfzMode,int yDistanceOrigin) {
		// number must lie between 2 and 32, but that is enforced later in getPerPagePercent.
		// percentMode is left as it is: 1, an even split, unless the ratio overload ran earlier.
		position = KGPoistionEnum.QFZ;
		this.number = number;
		this.qfzMode = qfzMode;
		this.yDistanceOrigin = yDistanceOrigin;
	}
	
	/**
	 * Switches to ratio mode, in which the first strip of each seal takes firstPageRatio of the
	 * width and the remaining strips share the rest. qfzSign rejects ratios outside 0.04 to 0.97.
	 */
	public void qfz(int number,KGQfzModeEnum qfzMode,int yDistanceOrigin,double firstPageRatio) {
		position = KGPoistionEnum.QFZ;
		this.number = number;
		this.qfzMode = qfzMode;
		this.yDistanceOrigin = yDistanceOrigin;
		this.firstPageRatio = firstPageRatio;
		this.percentMode = 2;
	}
	
	/**
	 * 骑缝章的位置数据
	 * @param qfzSealMap
	 */
	@Deprecated
	public void qfz(Map<Integer, List<QfzSealData>> qfzSealMap) {
		// While this map is non-null, qfzSign draws only these given rectangles and ignores
		// number, startPage and the strip cursor.
		position = KGPoistionEnum.QFZ;
		this.qfzSealMap = qfzSealMap;
	}
	
	/**
	 * 两边盖的骑缝章定位
	 * @param yDistanceOrigin
	 * @throws IOException 
	 * @throws DocumentException 
	 */
	public void qfzBilateralOff (int yDistanceOrigin) throws DocumentException, IOException {
		// number is -1 because qfzSign never builds the per-page width tables when bilateralOff is
		// set; each seal is simply split into two halves.
		this.bilateralOff = true;
		this.qfz(-1, KGQfzModeEnum.ALLPAGE, yDistanceOrigin);
	}
	
	/**
	 * 设置印章图片数据，并按给定宽高缩放
	 */
	public void setImage(byte[] bytes, String fomart,int imgWidth, int imgHeight) throws DocumentException, IOException {
		// A parse failure is rethrown as IllegalArgumentException. The given size becomes both the
		// scaled display size and the qfz strip size, and the format is later passed to CutImage
		// when the image is sliced.
		try {
			this.image = Image.getInstance(bytes);
		} catch (IOException e) {
			throw new IllegalArgumentException("印章图片信息解析出错，原因：对接签章服务器版本错误【NET、CA0、CA2、CA3、GA】\r\n" + e.toString());
		}
		this.image.scaleAbsolute(imgWidth, imgHeight);
		this.imageFormat = fomart;	
		this.qfzWidth = imgWidth;
		this.qfzHeight = imgHeight;
	}



	/**
	 * XY, XYPERCENT and LEFTTOPPERCENT all go through xySign, which checks position again to pick
	 * its own calculation.
	 */
	@Override
	public void execute(PdfReader reader, PdfStamper stamper, int pageNumber) throws DocumentException, IOException {
		if (position == KGPoistionEnum.TEXT) {
			// Once a match has been found with onceFindReturn set, later pages are not searched.
			if (onceFindReturn && textFound) { // 找到直接返回，否则继续找
				return;
			}
			signText(reader, stamper, pageNumber);
		}  else if (position == KGPoistionEnum.QFZ) {
			qfzSign(reader,stamper,pageNumber);
		} else if (position == KGPoistionEnum.XY) {
			xySign(reader, stamper,pageNumber);
		} else if (position == KGPoistionEnum.XYPERCENT) {
			xySign(reader, stamper,pageNumber);
		}  else if (position == KGPoistionEnum.LEFTTOPPERCENT) {
			xySign(reader, stamper,pageNumber);
		} else if (position == KGPoistionEnum.RECT) {
			this.sign(reader, stamper, pageNumber, image, rect);
		} else {
			throw new RuntimeException("not suport this positon: " + position.name());
		}
	}
	
	/**
	 * The missing-text check runs before saveLog, so a failed keyword search throws and no log is
	 * sent.
	 */
	@Override
	public void after(PdfReader reader, PdfStamper stamper) throws DocumentException, IOException {
		if (this.position == KGPoistionEnum.TEXT && !this.textFound ) {
			throw new DocumentException("Not find the text ：" + text);
		}
		saveLog();
	}

	/**
	 * 固定位置
	 * 
	 * @param reader
	 * @param stamper
	 * @param pageNumber
	 * @throws DocumentException
	 */
	public void xySign(PdfReader reader, PdfStamper stamper, int pageNumber) throws DocumentException {
		// The page rotation is read once and used both for the crop box shift and as the rotation
		// of the resulting rectangle.
		int rotation = reader.getPageRotation(pageNumber);
		// The CropBox entry may be absent, in which case no correction is applied.
		PdfArray arr = reader.getPageNRelease(pageNumber).getAsArray(PdfName.CROPBOX);
		float x = this.x;
		float y = this.y;
		// For pages rotated by 90 or 270 degrees, width and height are swapped here, so
		// percentages and mirroring refer to the page as displayed.
		Rectangle pageRect = reader.getPageSizeWithRotation(pageNumber);
		if (position == KGPoistionEnum.XYPERCENT) {
			x = pageRect.getWidth() * xPercent;
			y = pageRect.getHeight() * yPercent;
		}
		if (position == KGPoistionEnum.LEFTTOPPERCENT) {
			// For example, xPercent 0.1 on a 600-wide page with a 100-wide image gives 60 + 50 =
			// 110 as the centre x.
			x = pageRect.getWidth() * xPercent + image.getScaledWidth()/2;
			y = pageRect.getHeight() * yPercent + image.getScaledHeight()/2;
		}
		if (position == KGPoistionEnum.XY || position == KGPoistionEnum.XYPERCENT || position == KGPoistionEnum.LEFTTOPPERCENT) {
			// Lower-left coordinates are taken relative to the visible crop box. When it differs
			// from the page box, the margin between them is added; which margin feeds x and which
			// feeds y depends on rotation, because the displayed lower-left corner sits at a
			// different corner of the unrotated page.
			if (this.xyType == XYType.LOWER_LEFT) {
				Rectangle r = reader.getPageSize(pageNumber);
				if (arr != null) {
					// The array holds the two corner coordinates; normalize orders them so that
					// left is below right and bottom is below top before the margins are
					// subtracted.
					Rectangle cropBox = new Rectangle(arr.getAsNumber(0).floatValue(), arr.getAsNumber(1).floatValue(), arr.getAsNumber(2)
							.floatValue(), arr.getAsNumber(3).floatValue());
					cropBox.normalize();
					if (r.getWidth() != cropBox.getWidth() || r.getHeight() != cropBox.getHeight()) {
						float diff0 = cropBox.getLeft() - r.getLeft(); 
						float diff1 = r.getRight() - cropBox.getRight(); 
						float diff2 = cropBox.getBottom() - r.getBottom(); 
						float diff3 = r.getTop() - cropBox.getTop(); 
						// For example, with no rotation and a crop box starting 20 units right of
						// the page box, x 100 becomes 120.
						if (rotation == 0) {
							x += diff0;
							y += diff2;
						} else if (rotation == 90) {
							x += diff2;
							y += diff1;
						} else if (rotation == 180) {
							x += diff1;
							y += diff3;
						} else if (rotation == 270) {
							x += diff3;
							y += diff0;
						}
					}
				} 
			} else if (this.xyType == XYType.LOWER_RIGHT) {
				// Measured from the right edge: width 595 and x 100 give a centre at 495.
				x = pageRect.getWidth() - x;
			} else if (this.xyType == XYType.TOP_LEFT) {
				y = pageRect.getHeight() - y;
			} else if (this.xyType == XYType.UPPER_RIGHT) {
				x = pageRect.getWidth() - x;
				y = pageRect.getHeight() - y;
			}
		}
		// For 90 and 270 the width and height are swapped, so the rectangle's height is the
		// image's width. The centre stays fixed: a 100 by 60 image centred at (200, 300) without a
		// swap gives (150, 270) to (250, 330).
		if (isRotation()) { // rotation 绘制印章的时候旋转
			if (rotation == 90 || rotation == 270) {
				this.rect = new Rectangle(x - image.getScaledHeight() / 2, y - image.getScaledWidth() / 2, x + image.getScaledHeight() / 2,
						y + image.getScaledWidth() / 2, rotation);
			} else {
				this.rect = new Rectangle(x - image.getScaledWidth() / 2, y
						- image.getScaledHeight() / 2, x + image.getScaledWidth() / 2, y + image.getScaledHeight() / 2, rotation);
			}
		} else { //绘制印章的时候不旋转，相关参数根据制定的旋转角度自动调整
			// The same swap is driven by the requested rotationAngle instead of the page rotation;
			// the page rotation is still passed to the rectangle.
			if (getRotationAngle() == 90 || getRotationAngle() == 270) {
				this.rect = new Rectangle(x - image.getScaledHeight() / 2, y - image.getScaledWidth() / 2, x + image.getScaledHeight() / 2,
						y + image.getScaledWidth() / 2, rotation);
			} else {
				this.rect = new Rectangle(x - image.getScaledWidth() / 2, y
						- image.getScaledHeight() / 2, x + image.getScaledWidth() / 2, y + image.getScaledHeight() / 2, rotation);
			}
		}
		this.sign(reader, stamper, pageNumber, image, rect);
	}

	/**
	 * A new parser and finder are made for each page. Each match is mapped from unrotated page
	 * space into displayed space using the unrotated page width and height, then shifted and
	 * placed through xySign.
	 */
	private void signText(PdfReader reader, PdfStamper stamper, int pageNumber) throws IOException, DocumentException {
		int rotation = reader.getPageRotation(pageNumber);
		Rectangle pageSize = reader.getPageSize(pageNumber);
		float width = pageSize.getWidth();
		float height = pageSize.getHeight();
		PdfReaderContentParser parser = new PdfReaderContentParser(reader);
		KGTextMarginFinder finder = new KGTextMarginFinder();
		// With onceFindReturn the finder gets the texts in its once-find form; otherwise all
		// occurrences are collected.
		if (onceFindReturn) {
			finder.setTextsOnceFind(text);
		} else {
			finder.setTexts(text);
		}
		parser.processContent(pageNumber, finder);
		List<Coordinate> positions = finder.getPositions();
		// An empty list draws nothing and leaves textFound unchanged.
		for (Coordinate textPosition : positions) {
			x = textPosition.getX();
			y = textPosition.getY();
			float cx = x;
			float cy = y;
			// For example, with rotation 90, an unrotated width of 595 and a match at (100, 200):
			// x becomes 200 and y becomes 595 - 100 = 495.
			if (rotation == 90) {
				x = cy;
				y = width - cx;
			} else if (rotation == 180) {
				x = width - x;
				y = height - y;
			} else if (rotation == 270) {
				x = height - y;
				y = cx;
			}
			x += textOffsetX; // 文本偏移差值调整
			y += textOffsetY; // 文本偏移差值调整
			// position is TEXT, so xySign applies no percentage, origin or crop box adjustment and
			// simply centres the image on x and y.
			xySign(reader, stamper, pageNumber);
			textFound = true;
		}
	}

	/**
	 * 骑缝章
	 * 
	 * @param reader
	 * @param stamper
	 * @param pageNumber
	 * @throws IOException
	 * @throws DocumentException
	 */
	public void qfzSign(PdfReader reader, PdfStamper stamper, int pageNumber) throws IOException, DocumentException {
		//使用骑缝章固定数据的情形
		if(this.qfzSealMap != null) {
			// Only the list for this page is drawn; a missing or empty list leaves the page
			// untouched.
			List<QfzSealData> qfzSealList = this.qfzSealMap.get(pageNumber);
			if(qfzSealList==null || qfzSealList.size()==0) {
				return;
			}
			for(QfzSealData qfzSeal :qfzSealList) {
				Rectangle r1 = qfzSeal.getRect();//给定的矩阵以左上角为坐标原点，PDF中的矩阵以左下角为坐标原点
				// 即使骑缝章为纯横向的情形，画在PDF中也无需再加旋转
				float topY =reader.getPageSizeWithRotation(pageNumber).getTop();
				int rotationDegree = reader.getPageRotation(pageNumber);
				// The given rectangle uses a top-left origin and is flipped against the displayed
				// page top: with top 842, a given top of 100 and height 50, the rectangle spans y
				// 692 to 742.
				Rectangle rect = new Rectangle(r1.getLeft(),topY-r1.getTop()-r1.getHeight(),r1.getRight(), topY-r1.getTop(),rotationDegree);
				this.sign(reader, stamper, pageNumber, qfzSeal.getImage(), rect);
			}
		} else {
			// Validated even in even-split mode, where the default 0.5 always passes.
			if(this.firstPageRatio < 0.04 || this.firstPageRatio > 0.97) {
				throw new IllegalArgumentException("请调整设置的印章首页占比范围在0.04到0.97之间！");
			}
			if(this.endPage > reader.getNumberOfPages()) {
				throw new IllegalArgumentException("设置的截止页超出文档的总页数，文档的总页数为：" + reader.getNumberOfPages());
			}
			int totalPage;
			// totalPage counts the pages in the stamped range: start 2, no end page and 10 pages
			// give 9.
			if(this.endPage != 0) {
				int start = this.startPage;
				int end = this.endPage;
				totalPage = end - start + 1;
			} else {
				totalPage = reader.getNumberOfPages() - this.startPage + 1;
			}
			if(totalPage < 2) {
				throw new IllegalArgumentException("骑缝章，PDF文档至少需要两页盖章页。当前盖章页数：" + totalPage);
			}
			// The tables are built only on the first call, while widthPercents is still null.
			// Bilateral mode never needs them.
			if(this.widthPercents == null && !bilateralOff) {
				// Only every second page is stamped. ODDPAGE rounds up: 9 pages give 5, starting
				// on startPage. Other modes round down to 4 and shift the cursor one page later;
				// the shift happens only once because this block runs only once.
				if(this.qfzMode != KGQfzModeEnum.ALLPAGE) {
					this.pageStep = 2;
					if(this.qfzMode == KGQfzModeEnum.ODDPAGE) {
						if(totalPage % 2 == 1) {
						totalPage = totalPage / 2 + 1;
						} else {
							totalPage = totalPage / 2;
						}
					} else {
							totalPage = totalPage / 2;
							this.nextPage = this.nextPage + 1;
					}
				}
				// Both tables use the same split, so index i pairs a strip's width in source
				// pixels with its display width in page units.
				this.widthPercents = this.getPerPagePercent(totalPage, (int) this.image.getWidth(), this.number, this.firstPageRatio, this.percentMode);
				this.qfzWidthPercents = this.getPerPagePercent(totalPage, this.qfzWidth, this.number, this.firstPageRatio, this.percentMode);
			}
			int rotationDegree = reader.getPageRotation(pageNumber);
			Image contImg = null;
			// Pages other than the cursor page are left untouched.
			if(pageNumber == this.nextPage) {
				if(this.endPage != 0 && pageNumber > this.endPage) {
					return;
				}
				if(!bilateralOff) {
					// sealIndex counts the strips drawn so far and indexes both width tables from
					// 0.
					int tempWidthPercent = this.widthPercents.get(this.sealIndex);
					int tempQfzDispWidthPercent = this.qfzWidthPercents.get(this.sealIndex);
					CutImage cutImage = new CutImage(this.image.getOriginalData(), this.imageFormat);
					// cutOffset walks across the source image. When the next strip would pass its
					// right edge, it wraps to 0 to start a new copy of the seal: a 100 px image
					// split into 34, 33 and 33 is cut at 0, 34 and 67, then at 0 again.
					if(this.cutOffset + tempWidthPercent > this.image.getWidth()) {
						this.cutOffset = 0;
						contImg = Image.getInstance(cutImage.cut(this.cutOffset, 0, tempWidthPercent, (int) this.image.getHeight()));
					} else {
						contImg = Image.getInstance(cutImage.cut(this.cutOffset, 0, tempWidthPercent, (int) this.image.getHeight()));
					}
					// scaleToFit keeps the aspect ratio within the strip's display width and
					// qfzHeight.
					contImg.scaleToFit(tempQfzDispWidthPercent, this.qfzHeight);
					Rectangle pageSize = reader.getPageSize(pageNumber);
					// The strip is placed against the right edge. For 90 and 270 degrees the
					// unrotated height is the displayed width, so it supplies that edge.
					if(rotationDegree == 90 || rotationDegree == 270) {
						rect = new Rectangle(pageSize.getHeight() - tempQfzDispWidthPercent, this.yDistanceOrigin, pageSize.getHeight(), this.yDistanceOrigin + this.qfzHeight, rotationDegree);
					} else {
						rect = new Rectangle(pageSize.getWidth() - tempQfzDispWidthPercent, this.yDistanceOrigin, pageSize.getWidth(), this.yDistanceOrigin + this.qfzHeight, rotationDegree);
					}
					this.sign(reader, stamper, pageNumber, contImg, rect);
					this.cutOffset += tempWidthPercent;
					this.sealIndex++;
				} else {
					// The two halves are cut on first use and reused on every later page.
					if(this.leftHalfData == null) {
						int w = (int) this.image.getWidth()/2;
						CutImage cutImage = new CutImage(this.image.getOriginalData(), this.imageFormat);
						byte[] leftHalf = cutImage.cut(0, 0, w, (int) this.image.getHeight());
						byte[] rightHalf = cutImage.cut(w, 0, (int) this.image.getWidth(), (int) this.image.getHeight());
						this.leftHalfData = leftHalf;
						this.rightHalfData = rightHalf;
					}
					int offset1;
					int offset2;
					// Odd widths give the extra unit to the right half: qfzWidth 101 gives 50 and
					// 51.
					offset1 = this.qfzWidth / 2;
					offset2 = this.qfzWidth - offset1;
					// Page 1 carries only the left half of the first seal, at its right edge.
					// straddleType is set before each sign call so that the subclass sees which
					// half it is drawing.
					if(pageNumber == 1) {
						contImg = Image.getInstance(leftHalfData);
						contImg.scaleToFit(offset1, this.qfzHeight);
						Rectangle pageSize = reader.getPageSize(pageNumber);
						if(rotationDegree == 90 || rotationDegree == 270) {
							rect = new Rectangle(pageSize.getHeight() - offset1, this.yDistanceOrigin, pageSize.getHeight(), this.yDistanceOrigin + this.qfzHeight, rotationDegree);
						} else {
							rect = new Rectangle(pageSize.getWidth() - offset1, this.yDistanceOrigin, pageSize.getWidth(), this.yDistanceOrigin + this.qfzHeight, rotationDegree);
						}
						this.straddleType = "2";
						this.sign(reader, stamper, pageNumber, contImg, rect);
					} else if((this.endPage == 0 && pageNumber == reader.getNumberOfPages()) || this.endPage != 0 && pageNumber == this.endPage) {
						contImg = Image.getInstance(rightHalfData);
						contImg.scaleToFit(offset2, this.qfzHeight);
						rect = new Rectangle(0, this.yDistanceOrigin, offset2, this.yDistanceOrigin + this.qfzHeight, rotationDegree);
						this.straddleType = "3";
						this.sign(reader, stamper, pageNumber, contImg, rect);
					} else {
						// A middle page completes the previous seal with its right half at the
						// left edge, except on startPage, where no seal precedes it. It then
						// always begins a new seal with the left half at the right edge, so the
						// page receives two sign calls.
						if(pageNumber != this.startPage) {
							contImg = Image.getInstance(rightHalfData);
							contImg.scaleToFit(offset2, this.qfzHeight);
							rect = new Rectangle(0, this.yDistanceOrigin, offset2, this.yDistanceOrigin + this.qfzHeight, rotationDegree);
							this.straddleType = "3";
							this.sign(reader, stamper, pageNumber, contImg, rect);
						} 
						contImg = Image.getInstance(leftHalfData);
						contImg.scaleToFit(offset1, this.qfzHeight);
						Rectangle pageSize = reader.getPageSize(pageNumber);
						if(rotationDegree == 90 || rotationDegree == 270) {
							rect = new Rectangle(pageSize.getHeight() - offset1, this.yDistanceOrigin, pageSize.getHeight(), this.yDistanceOrigin + this.qfzHeight, rotationDegree);
						} else {
							rect = new Rectangle(pageSize.getWidth() - offset1, this.yDistanceOrigin, pageSize.getWidth(), this.yDistanceOrigin + this.qfzHeight, rotationDegree);
						}
						this.straddleType = "2";
						this.sign(reader, stamper, pageNumber, contImg, rect);
					}
				}
				// pageStep is 1, or 2 for the alternating-page modes.
				this.nextPage = this.nextPage + this.pageStep;
			}
		}
	}

	/**
	 * Sets the template matrix to a rotation about its origin with no translation, so the caller
	 * must shift the content back into view. Values above 360 wrap, for example 450 becomes 90,
	 * and a multiple of 360 sets no matrix. Negative values fall to the default case and throw.
	 */
	protected void rotationApp(PdfTemplate template, int rotation) {
		if (rotation != 0) {
			AffineTransform transform = null;
			switch (rotation % 360) {
				case 0:
					break;
				case 90:
					transform = new AffineTransform(0.0F, 1.0F, -1.0F, 0.0F, 0.0F, 0.0F);
					break;
				case 180:
					transform = new AffineTransform(-1.0F, 0.0F, 0.0F, -1.0F, 0.0F, 0.0F);
					break;
				case 270:
					transform = new AffineTransform(0.0F, -1.0F, 1.0F, 0.0F, 0.0F, 0.0F);
					break;
				default:
					throw new IllegalArgumentException("not suport the rotation : " + rotation);
			}
			if (transform != null) {
				double[] matrix = new double[6];
				transform.getMatrix(matrix);
				template.setMatrix((float) matrix[0], (float) matrix[1], (float) matrix[2], (float) matrix[3], (float) matrix[4],
						(float) matrix[5]);
			}
		}
	}

	/**
	 * @param reader pdf reader
	 * @param stamper
	 * @param pageNumber
	 * @param image
	 *            可见印章图片
	 * @param rect
	 * @throws DocumentException
	 */
	protected abstract void sign(PdfReader reader, PdfStamper stamper, int pageNumber, Image image, Rectangle rect) throws DocumentException;

	/**
	 * 添加要绘制在印章图片上的文字，可多次调用
	 * 
	 * @param text
	 */
	public void addImgText(KGTextInfo text) {
		// The list is created on first use; texts collect here until addText2Img draws them all.
		if (imgTexts == null) {
			imgTexts = new ArrayList<KGTextInfo>();
		}
		imgTexts.add(text);
	}

	/**
	 * 在图片上面添加文本
	 * @throws DocumentException 
	 * @throws IOException 
	 */
	protected void addText2Img() throws IOException, DocumentException {
		// The image is flattened onto a white RGB canvas, so transparency is lost, and the texts
		// are drawn using the ratio of pixel width to display width. For example, 400 px shown at
		// 100 gives 4. The result is re-encoded as PNG through setImage, which also resets
		// imageFormat, qfzWidth and qfzHeight. The list is then cleared, so a second call does
		// nothing.
		if (imgTexts != null) {
			byte[] markB = getImage().getOriginalData();
			ImageIcon imgMark = new ImageIcon(markB);
			BufferedImage bufferedImage = new BufferedImage(imgMark.getIconWidth(), imgMark.getIconHeight(), BufferedImage.TYPE_INT_RGB);
			Graphics2D g2 = (Graphics2D) bufferedImage.getGraphics();
			g2.setBackground(Color.WHITE);
			g2.fillRect(0, 0, imgMark.getIconWidth(), imgMark.getIconHeight());
			g2.drawImage(imgMark.getImage(), 0, 0, imgMark.getImageObserver()); // 绘制原始图片
			g2.dispose();
			// 图像保存在bufferedImage对象当中
			float bWidth = bufferedImage.getWidth();
			float bHeight = bufferedImage.getHeight();
			float rectW = getImage().getScaledWidth();
			bufferedImage = ImageUtils.addText(bufferedImage, imgTexts, bWidth / rectW);
			 //返回原始图片时缩放的相对比例
			float ratioW = bufferedImage.getWidth() / bWidth;
			float ratioH = bufferedImage.getHeight() / bHeight;
			rectW = rectW * ratioW;
			float rectH = getImage().getScaledHeight() * ratioH;
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			ImageIO.write(bufferedImage, "PNG", out);
			setImage(out.toByteArray(), "PNG", (int) rectW, (int) rectH);
			imgTexts = null;
		}
	}

	/**
	 * kgElectronicSeal must be set first; this and the other seal delegates below have no null
	 * check.
	 */
	public void setAuthOrizeCode(String authOrizeCode) {
		kgElectronicSeal.setAuthOrizeCode(authOrizeCode);
	}

	/**
	 * 刷新授权码
	 */
	public void forceValidatePwd() {
		if(kgElectronicSeal != null) {
			kgElectronicSeal.forceValidatePwd();
		}
	}
	
	public KGQueryByEnum getQueryBy() {
		return kgElectronicSeal.getQueryBy();
	}

	public void setQueryBy(KGQueryByEnum queryBy) {
		kgElectronicSeal.setQueryBy(queryBy);
	}

	/**
	 * 每页百分比
	 * @param total
	 * @param originalWidth
	 * @param yz
	 * @param firstPageRatio
	 * @return
	 */
	protected Map<Integer, Integer> getPerPagePercent(int total,int originalWidth,int yz,double firstPageRatio,int mode){
		// total is the number of stamped pages and yz the pages per seal. The result maps each
		// strip index to its width. Full seals repeat the split. One leftover page is merged into
		// the last seal, split into yz + 1 strips: 7 pages with 3 per seal give strips 0 to 2,
		// then 3 to 6. Two or more leftover pages form a final seal split into that many strips: 8
		// pages give 0 to 5, then 6 and 7.
		if(total < 2) {
			throw new IllegalArgumentException("骑缝章，PDF文档至少需要有两个盖章页。当前盖章页数：" + total);
		}
		if(yz < 2 || yz > 32) {
			throw new IllegalArgumentException("至少2页、最多32页平均分一个章.");
		}
		int totalPerPage = total / yz;
		int remainder = total % yz;
		Map<Integer,Integer> percents = new HashMap<Integer,Integer>(total);
		int[] pagesPerSeal = null;
		int seq = 0;
		if (mode == 2) {
			pagesPerSeal  = distributePagesByRatio(originalWidth, yz, firstPageRatio);
		} else if (mode == 1) {
			pagesPerSeal  = distributePagesEvenly(originalWidth, yz);
		}
		if(remainder == 0) {
			for(int i = 0; i < total;i++) {
				percents.put(i, pagesPerSeal[i%yz]);
			}
		} else if(remainder == 1) {
			for(int i = 0; i < totalPerPage - 1;i++) {
				for(int j = 0; j < yz; j++) {
					percents.put(seq, pagesPerSeal[j]);
					seq++;
				}
			}
			if (mode == 2) {
				pagesPerSeal  = distributePagesByRatio(originalWidth, yz + 1, firstPageRatio);
			} else if (mode == 1) {
				pagesPerSeal  = distributePagesEvenly(originalWidth, yz + 1);
			}
			for(int i = 0; i < pagesPerSeal.length && seq <= total;i++) {
				percents.put(seq, pagesPerSeal[i%pagesPerSeal.length]);
				seq++;
			}
		} else {
			for(int i = 0; i < totalPerPage;i++) {
				for(int j = 0; j < yz; j++) {
					percents.put(seq, pagesPerSeal[j]);
					seq++;
				}
			}
			if (mode == 2) {
				pagesPerSeal  = distributePagesByRatio(originalWidth, remainder, firstPageRatio);
			} else if (mode == 1) {
				pagesPerSeal  = distributePagesEvenly(originalWidth, remainder);
			}
			
			for(int i = 0; i < pagesPerSeal.length && seq <= total;i++) {
				percents.put(seq, pagesPerSeal[i%pagesPerSeal.length]);
				seq++;
			}
		}
		return percents;
	}
	
	/**
	 * 按首份所占比例将总宽度分成若干份并返回
	 * @param pageNums		需要分配的总宽度
	 * @param seals			份数
	 * @param firstPageRatio	首份占比
	 * @return	包含每份宽度的数组
	 */
	private int[] distributePagesByRatio(int pageNums, int seals, double firstPageRatio) {
		// Splits a width, despite the parameter names. seals must be at least 2 because the rest
		// is divided by seals - 1, which every call from getPerPagePercent ensures. For 100 in 4
		// parts at 0.5: the first gets 50 and the remaining 50 becomes 16 each with 2 left over,
		// giving 50, 17, 17 and 16.
		int firstPageNums = (int) Math.round(pageNums * firstPageRatio);//四舍五入取整
		int restPages = pageNums - firstPageNums;
		int pagesPerSeal = restPages / (seals - 1);
		int remainder = restPages % (seals - 1);
		int[] pagesPerCover = new int[seals];
		Arrays.fill(pagesPerCover, 0, 1, firstPageNums);//首份填充首份数值
		Arrays.fill(pagesPerCover, 1, pagesPerCover.length, pagesPerSeal);//除余数外，其他剩下的均分
		//处理余数
		if(remainder != 0) {
			pagesPerCover[1]++;
			int position = 2;
			for(; remainder - 1 > 0; remainder--) {
				pagesPerCover[position]++;
				position++;
			}
		}
		return pagesPerCover;
	}
	
	/**
	 * 	将总宽度平均分成若干份并返回
	 * @param pageNums		需要分配的总宽度
	 * @param seals			份数
	 * @return	包含每份宽度的数组
	 */
	private int[] distributePagesEvenly(int pageNums, int seals) {
		// Leftover units go one each to the first parts, so the widths differ by at most one and
		// sum to the total: 101 in 3 gives 34, 34 and 33.
		int pagesPerSeal = pageNums / seals;
		int remainder = pageNums % seals;
		int[] pagesPerCover = new int[seals];
		Arrays.fill(pagesPerCover, pagesPerSeal);//均分填充
		//处理余数
		if(remainder != 0) {
			pagesPerCover[0]++;
			int position = 1;
			for(; remainder - 1 > 0; remainder--) {
				pagesPerCover[position]++;
				position++;
			}
		}
		return pagesPerCover;
	}
	
	/**
	 * 72 points per inch divided by 2.54 centimetres per inch.
	 */
	protected float cm2px(){
		return 28.346457f; // dpi  72 
	}
	
	/**
	 * 保存印章使用日志
	 */
	protected void saveLog() {
		// Registered listeners take priority: each receives the entry, and the entry is then
		// cleared. Otherwise a server-sourced seal posts the entry to the seal's URL, but it is
		// cleared only in QFZ mode, so other modes keep it for later calls. Without an entry
		// nothing is sent.
		if(saveLogListeners.size() > 0 && logEntity != null) {
			for(SaveLogListener listener : saveLogListeners) {
				listener.saveLog(logEntity);
			}
			logEntity = null;
		} else if(kgElectronicSeal != null && kgElectronicSeal.isSealFromServer() && logEntity != null) {
			KGHttpUtils utils = new KGHttpUtils();
			utils.setLanguage(this.getLanguage());
			utils.saveLog(kgElectronicSeal.getUrl(), logEntity);
			if(this.position == KGPoistionEnum.QFZ) {
				logEntity = null;
			}
		}
	}
	
	/**
	 * 设置要保存的日志信息
	 * @param documentID
	 * @param documentName
	 * @param logMemo
	 * @param extparam1
	 * @param extparam2
	 */
	public void saveLog(String documentID,String documentName,String logMemo,String extparam1,String extparam2) {
		// Replaces any earlier entry. It is sent when after calls saveLog().
		logEntity = new LogEntity();
		logEntity.setDocumentID(documentID);
		logEntity.setDocumentName(documentName);
		logEntity.setLogMemo(logMemo);
		logEntity.setExtparam1(extparam1);
		logEntity.setExtparam2(extparam2);
	}
	
	/**
	 * 添加指定的SaveLogListener
	 * @param listener
	 */
	public void addSaveLogListener(SaveLogListener listener) {
		// The list allows duplicates, so a listener added twice receives each entry twice; removal
		// takes out one occurrence.
		saveLogListeners.add(listener);
	}
	
	/**
	 *  移除指定的SaveLogListener
	 * @param listener
	 */
	public void removeSaveLogListener(SaveLogListener listener) {
		saveLogListeners.remove(listener);
	}

	public boolean isQfzData() {
		return qfzData;
	}

	public void setQfzData(boolean qfzData) {
		this.qfzData = qfzData;
	}

	public LanguageEnum getLanguage() {
		return kgElectronicSeal.getLanguage();
	}

	public void setLanguage(LanguageEnum language) {
		kgElectronicSeal.setLanguage(language);
	}

	public String getSealSource() {
		return sealSource;
	}

	/**
	 * 设置印章来源
	 * @param sealSource
	 */
	public void setSealSource(String sealSource) {
		this.sealSource = sealSource;
	}

	public KGSealTypeEnum getSealType() {
		return kgElectronicSeal.getSealType();
	}

	public void setSealType(KGSealTypeEnum sealType) {
		kgElectronicSeal.setSealType(sealType);
	}

	/**
	 * 获取骑缝章固定的位置数据
	 */
	@Deprecated
	public Map<Integer, List<QfzSealData>> getQfzSealMap() {
		return qfzSealMap;
	}

	/**
	 * 设置骑缝章固定的位置数据
	 */
	@Deprecated
	public void setQfzSealMap(Map<Integer, List<QfzSealData>> qfzSealMap) {
		this.qfzSealMap = qfzSealMap;
	}


	
}
