/*
 * Wraps a PdfReader and the PdfStamper writing its changes, both handed in by the protected
 * constructor, so instance methods can locate text, add signature, button and text fields, vector
 * seal annotations, attachments and bookmarks, read signature field rectangles and copy out
 * selected pages. Content lookups go through the reader, and new objects go through the stamper
 * and its writer. Static helpers need no instance: they merge PDFs, turn images or a TIFF into PDF
 * pages and render a PDF417 barcode as PNG. The page extraction methods call selectPages on the
 * shared reader, which narrows the pages every later call on this instance sees.
 */
package com.almetix.pdf;

import com.BriviLin.text.DocumentException;
import com.BriviLin.text.Image;
import com.BriviLin.text.PageSize;
import com.BriviLin.text.Rectangle;
import com.BriviLin.text.io.FileChannelRandomAccessSource;
import com.BriviLin.text.pdf.BarcodePDF417;
import com.BriviLin.text.pdf.PdfAnnotation;
import com.BriviLin.text.pdf.PdfAppearance;
import com.BriviLin.text.pdf.PdfArray;
import com.BriviLin.text.pdf.PdfCopy;
import com.BriviLin.text.pdf.PdfCopyFields;
import com.BriviLin.text.pdf.PdfDictionary;
import com.BriviLin.text.pdf.PdfFormField;
import com.BriviLin.text.pdf.PdfImportedPage;
import com.BriviLin.text.pdf.PdfIndirectObject;
import com.BriviLin.text.pdf.PdfLiteral;
import com.BriviLin.text.pdf.PdfName;
import com.BriviLin.text.pdf.PdfNumber;
import com.BriviLin.text.pdf.PdfObject;
import com.BriviLin.text.pdf.PdfReader;
import com.BriviLin.text.pdf.PdfRectangle;
import com.BriviLin.text.pdf.PdfStamper;
import com.BriviLin.text.pdf.PdfStream;
import com.BriviLin.text.pdf.PdfWriter;
import com.BriviLin.text.pdf.RandomAccessFileOrArray;
import com.BriviLin.text.pdf.SimpleBookmark;
import com.BriviLin.text.pdf.TextField;
import com.BriviLin.text.pdf.codec.TiffImage;
import com.BriviLin.text.pdf.parser.PdfReaderContentParser;
import com.almetix.authorization.AuthorizationMethod;
import com.almetix.authorization.KGLicense;
import com.almetix.encrypt.KGBase64;
import com.almetix.pdf.core.KGTextMarginFinder;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.image.BufferedImage;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.nio.channels.FileChannel;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.imageio.ImageIO;

import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;

public class KGPdfHummerUtils {

	/**
	 * Source document; read by text search, font lookup, bookmark search and page extraction.
	 */
	private PdfReader pdfReader;
	/**
	 * Receives every field, annotation, attachment and outline added here; its writer builds the
	 * new PDF objects.
	 */
	private PdfStamper pdfStamper;

	/**
	 * Being protected, only classes in this package or subclasses can build an instance, and they
	 * supply a reader and stamper for the same document.
	 */
	protected KGPdfHummerUtils(PdfReader pdfReader, PdfStamper pdfStamper) {
		this.pdfReader = pdfReader;
		this.pdfStamper = pdfStamper;
	}
	
	/**
	 * 根据文本返回一组文本的位置
	 * @param pageNumber 页码
	 * @param text 文本
	 * @param once 是否只查找一次
	 * @return 文本的位置
	 * @throws IOException
	 */
	public List<Rectangle> getPositionByText(int pageNumber, String text, boolean once) throws IOException {
		// A fresh parser and finder per call, so matches from one page or text never leak into
		// another call.
		PdfReaderContentParser pdfReaderContentParser = new PdfReaderContentParser(pdfReader);
		KGTextMarginFinder textMarginFinder = new KGTextMarginFinder();
		
		// The flag only picks which setter configures the finder; the result comes from whatever
		// rectangles the finder collected during processContent.
		if (once) {
			textMarginFinder.setTextsOnceFind(text);
		} else {
			textMarginFinder.setTexts(text);
		}
		
		pdfReaderContentParser.processContent(pageNumber, textMarginFinder);
		
		return textMarginFinder.getRectangles();
	}
	
	/**
	 * 获取日期的位置(自动解析日期关键字)
	 * 
	 * @param pageNumber 页码
	 * @return 日期的位置
	 * @throws IOException
	 */
	public List<Rectangle> getPositionByDateAuto(int pageNumber) throws IOException{
		// Same parse as getPositionByText, but the finder is told to detect date keywords itself
		// instead of being given a text.
		PdfReaderContentParser pdfReaderContentParser = new PdfReaderContentParser(pdfReader);
		
		KGTextMarginFinder textMarginFinder = new KGTextMarginFinder();
		textMarginFinder.setAutoDate();
		
		pdfReaderContentParser.processContent(pageNumber, textMarginFinder);
		
		return textMarginFinder.getRectangles();
	}

	/**
	 * 添加空白的表单域(电子签章)
	 * @param fieldName 域名称
	 * @param rectangle 域的位置
	 * @param page 页码
	 * @throws IOException
	 */
	public void addFieldWithoutSignature(String fieldName, Rectangle rectangle, int page) throws IOException {
		
		// The field is created against the stamper's writer so its objects land in the stamped
		// output.
		PdfWriter writer = pdfStamper.getWriter();
		PdfFormField field = PdfFormField.createSignature(writer);
		field.setWidget(rectangle, null);
		field.setFieldName(fieldName);
		field.setFlags(PdfAnnotation.FLAGS_PRINT);
		field.setPage(page); // 非常重要
		// The appearance is as large as the field, and stroking the rectangle gives an empty
		// signature box a visible outline.
		PdfAppearance pdfAppearance = PdfAppearance.createAppearance(writer, rectangle.getWidth(), rectangle.getHeight());
		pdfAppearance.rectangle(rectangle);
		pdfAppearance.stroke();
		field.setAppearance(PdfAnnotation.APPEARANCE_NORMAL, pdfAppearance);
		pdfStamper.addAnnotation(field, page);
	}

	/**
	 * 添加空白的按钮域
	 * @param fieldName
	 * @param rectangle
	 * @param page
	 * @throws IOException
	 */
	public void addBtnField(String fieldName, Rectangle rectangle, int page) throws IOException {
		
		// The push button gets no appearance here; only name, widget rectangle and push
		// highlighting are set before it is placed on the page.
		PdfFormField btn = PdfFormField.createPushButton(pdfStamper.getWriter());
		
		btn.setFieldName(fieldName);
		btn.setWidget(rectangle, PdfAnnotation.HIGHLIGHT_PUSH);
		
		pdfStamper.addAnnotation(btn, page);
	}

	/**
	 * Builds a text field tied to the stamper's writer with a thin border; it is not added to any
	 * page until one of the addTextField overloads is called.
	 */
	public TextField createTextField(String fieldName, Rectangle rectangle, String text) {
		TextField textField = new TextField(pdfStamper.getWriter(), rectangle, fieldName);
		textField.setBorderWidth(0.5f);
		textField.setBorderStyle(3);
		textField.setText(text);
		return textField;
	}
	
	/**
	 * Option bits are set on the TextField first, then FF is rewritten on the generated field, so
	 * the dictionary ends up holding exactly the multiline and password bits chosen here.
	 */
	public void addTextField(TextField textField, int page, boolean multiline, boolean password, int maxlen) throws IOException, DocumentException {
		if (multiline) {
			textField.setOptions(TextField.MULTILINE);
		}
		if (password) {
			textField.setOptions(textField.getOptions() | TextField.PASSWORD);
		}
		PdfFormField formField = textField.getTextField();
		int fie = 0;
		// Adding the flags works like OR because each constant is a distinct bit; both true gives
		// FF_MULTILINE plus FF_PASSWORD.
		fie += multiline ? PdfFormField.FF_MULTILINE : 0;
		fie += password ? PdfFormField.FF_PASSWORD : 0;
		formField.put(PdfName.FF, new PdfNumber(fie));
		// Zero or a negative maxlen leaves MaxLen out, so the length is not limited.
		if(maxlen>0){
			formField.put(PdfName.MAXLEN, new PdfNumber(maxlen));
		}
		pdfStamper.addAnnotation(formField, page);
	}
	
	/**
	 * Unlike the other overload, setOptions receives the combined bits at once, so readonly is
	 * also written into both the TextField options and FF.
	 */
	public void addTextField(TextField textField, int page, boolean multiline, boolean readonly, boolean password, int maxlen) throws IOException, DocumentException {
		int ff = 0;
		ff += multiline ? PdfFormField.FF_MULTILINE : 0;
		ff += password ? PdfFormField.FF_PASSWORD : 0;
		ff += readonly ? PdfFormField.FF_READ_ONLY : 0;
		textField.setOptions(ff);
		PdfFormField formField = textField.getTextField();
		formField.put(PdfName.FF, new PdfNumber(ff));
		if (maxlen > 0) {
			formField.put(PdfName.MAXLEN, new PdfNumber(maxlen));
		}
		pdfStamper.addAnnotation(formField, page);
	}

	
	
	/**
	 * Expects XML shaped like Signature/Item elements, each with page, left, top, right, bottom
	 * and ap children; every item becomes one annotation whose normal appearance is the
	 * Base64-decoded ap content.
	 */
	public void sealVector(String sealPara) throws IOException, org.dom4j.DocumentException {
		
		Document document = DocumentHelper.parseText(sealPara);
		List<?> list = document.selectNodes("/Signature/Item");
		KGBase64 kgBase64 = new KGBase64();

		Iterator<?> it = list.iterator();

		while (it.hasNext()) {

			Element suffElement = (Element) it.next();

			// A missing child makes dom4j's selectSingleNode return null, so getText fails; text
			// that is not a number makes Float.valueOf throw.
			String pageStr = suffElement.selectSingleNode("page").getText();
			float left = Float.valueOf(suffElement.selectSingleNode("left")
					.getText());
			float top = Float.valueOf(suffElement.selectSingleNode("top")
					.getText());
			float right = Float.valueOf(suffElement.selectSingleNode("right")
					.getText());
			float bottom = Float.valueOf(suffElement.selectSingleNode("bottom")
					.getText());
			String apStr = suffElement.selectSingleNode("ap").getText();
			byte[] vectorData = kgBase64.decode(apStr);

			// Rectangle takes lower-left then upper-right, so top is used as the lower y and
			// bottom as the upper y.
			PdfAnnotation annot = new PdfAnnotation(pdfStamper.getWriter(), new Rectangle(left, top, right, bottom));
			annot.put(PdfName.SUBTYPE, new PdfName("almetix"));
			annot.put(PdfName.F, new PdfNumber(4));
			annot.put(PdfName.TYPE, PdfName.ANNOT);
			PdfStream N = new PdfStream(vectorData);
			N.put(PdfName.TYPE, PdfName.XOBJECT);
			N.put(PdfName.SUBTYPE, PdfName.FORM);
			// The box size comes from the item edges: left 100, right 250, top 200, bottom 260
			// gives a 150 by 60 form space.
			N.put(PdfName.BBOX, new PdfRectangle(0, 0, right - left, bottom
					- top));
			N.put(PdfName.FORMTYPE, new PdfNumber(1));
			N.put(PdfName.MATRIX, new PdfLiteral("[1 0 0 1 0 0]"));
			PdfDictionary resources = new PdfDictionary();
			PdfArray procset = new PdfArray();

			procset.add(PdfName.PDF);
			procset.add(PdfName.TEXT);
			procset.add(PdfName.IMAGEB);
			procset.add(PdfName.IMAGEC);
			procset.add(PdfName.IMAGEI);

			resources.put(PdfName.PROCSET, procset);
			PdfDictionary xobject = new PdfDictionary();
			resources.put(PdfName.XOBJECT, xobject);

			N.put(PdfName.RESOURCES, resources);

			// The stream becomes an indirect object in the output body because the appearance
			// dictionary has to refer to it by reference.
			PdfIndirectObject pdfIndirectObject = pdfStamper.getWriter()
					.addToBody(N);

			PdfDictionary AP = new PdfDictionary();
			AP.put(PdfName.N, pdfIndirectObject.getIndirectReference());
			annot.put(PdfName.AP, AP);
			// The page text is parsed only here, so a non-numeric page fails when this item is
			// placed.
			pdfStamper.addAnnotation(annot, Integer.valueOf(pageStr));

		}

	}
	
	/**
	 * Walks every object number in the cross-reference table and returns true on the first font
	 * whose base font name contains fontName as a substring.
	 */
	public boolean isExistFont(String fontName){
		int total = pdfReader.getXrefSize();
		// Starting at 1 skips object 0, which the PDF format reserves as the head of the free
		// list.
		for (int k = 1; k < total; k++) {
			PdfObject obj = pdfReader.getPdfObjectRelease(k);
			if (!(obj instanceof PdfDictionary)) {
				continue;
			}
			PdfDictionary tdic = (PdfDictionary) obj;
			PdfName pdfsubtype = (PdfName) tdic.get(PdfName.TYPE);
			if (pdfsubtype == null){
				continue;
			}
			
			String fontProperty=pdfsubtype.toString();
			
			if("/Font".equals(fontProperty)){
				
				PdfName fontNameObject = (PdfName)tdic.get(PdfName.BASEFONT);
				// Type3 fonts carry no BaseFont entry
				if (fontNameObject == null) {
					continue;
				}
				String fontType ="";
				try {
					// The decoded name is taken back to its raw bytes through ISO8859_1 and read
					// again as GBK, so Chinese font names stored as byte sequences in the name
					// compare as readable text.
					fontType = new String(PdfName.decodeName(fontNameObject.toString()).getBytes("ISO8859_1"),"GBK");
				} catch (UnsupportedEncodingException e) {
					throw new RuntimeException(e);
				}		
				if(fontType.indexOf(fontName)!=-1){
					return true;
				}
			}
		}
		return false;
	}
	 /**
		 * 添加文件附件
		 * 
		 * @param in 附件内容的输入流
		 * @param attachName 附件文件名
		 * @param fileDesc 附件描述
		 * @throws IOException
		 */
		@AuthorizationMethod(authEx = true)
		public void addFileAttachment(InputStream in, String attachName, String fileDesc)
				throws IOException, org.dom4j.DocumentException {
			// Reads the whole stream into memory in 1 KB chunks before attaching; the stream is
			// not closed here, so the caller keeps it.
			ByteArrayOutputStream bos = new ByteArrayOutputStream();	
			int len=-1;
			byte[] buff = new byte[1024];

			while((len=in.read(buff))!=-1 ) {
				bos.write(buff, 0, len);				
			}
			
			pdfStamper.addFileAttachment(fileDesc, bos.toByteArray(), null, attachName);
		}
		
		/**
		 * 添加文件附件
		 * 
		 * @param filePath 附件文件路径
		 * @param attachName 附件文件名
		 * @param fileDesc 附件描述
		 * @throws IOException
		 */
		@AuthorizationMethod(authEx = true)
		public void addFileAttachment(String filePath, String attachName, String fileDesc)
				throws IOException {
			// Passing null bytes with a path lets the stamper read the attachment from the file
			// itself.
			pdfStamper.addFileAttachment(fileDesc, null, filePath, attachName);
		}
		
		/**
		 * 添加书签功能(从书签XML输入流导入)
		 * 
		 * @throws IOException
		 */
		@AuthorizationMethod(authEx = true)
		@SuppressWarnings("unchecked")
		public void addBookMarks(InputStream bookMarkXmlStream) throws IOException, org.dom4j.DocumentException, org.dom4j.DocumentException{
			// The XML is turned into the outline map list and set as the document outline, taking
			// the place of any outline set earlier.
			ArrayList<HashMap<String, Object>> bookmakes = (ArrayList<HashMap<String, Object>>) SimpleBookmark.importFromXML(bookMarkXmlStream);
			pdfStamper.setOutlines(bookmakes);
		}
		
		/**
		 * 添加书签功能 
		 * <pre>
		 * 
		 * 每条书签的格式为“级别 书签文本”，级别之间以"."表示层次
		 * </pre>
		 * @throws IOException
		 * @throws org.dom4j.DocumentException
		 */
		@SuppressWarnings("unchecked")
		public void addBookMarks(List<String> bookmarkList) throws IOException, org.dom4j.DocumentException {
			// Each entry is "level title", e.g. "1 Intro", "1.1 Scope", "2 Terms"; titles are
			// searched page by page and each bookmark points at the first spot its title is found.
			List<HashMap<String,Object>> bookmarks = new ArrayList<HashMap<String,Object>>();
			Map<String,HashMap<String,Object>> bookmarkMap = new LinkedHashMap<String, HashMap<String,Object>>();
			// page carries over between entries, so each search starts at the page of the previous
			// bookmark, and titles have to appear in document order.
			int page=1; 
			float x=0; 
			float y=0;
			for(String bookmark : bookmarkList) {
				int dot = bookmark.indexOf(" ");
				if (dot == -1) {
					throw new RuntimeException("书签格式不正确。("+bookmark+")");
				}
				String level = bookmark.substring(0, dot);
				String title = bookmark.substring(dot + 1).trim();
				HashMap<String,Object> aBookmark = new HashMap<String,Object>();
				aBookmark.put("Action", "GoTo");
				aBookmark.put("Title", title);
				List<Rectangle> rectangleList = null;
				int totalPages = pdfReader.getNumberOfPages();
				for(int i=page;i<=totalPages;i++) {
					// A title found only before the current start page is not seen and ends in the
					// exception below.
					List<Rectangle> tmpRectangleList = getPositionByText(i, title, true);
					if(tmpRectangleList!=null && tmpRectangleList.size()>0) {
						page = i;
						rectangleList = tmpRectangleList;
						break;
					}
				}
				if(rectangleList == null || rectangleList.size()==0 ) {//如果在PDF文档中没有找到关键词，抛出异常
					throw new RuntimeException("没有在文档中找到书签文本("+bookmark+")");
				}else {//否则处理书签信息
					Rectangle firstRectangle = rectangleList.get(0); 
					x = firstRectangle.getLeft();
					y = firstRectangle.getTop();
				}
				// Builds a destination such as "3 XYZ 72.0 700.0 null": the page, then the left
				// and top of the first match, keeping the current zoom.
				String pageAndPosition = page+" XYZ "+x+" "+y+" null";
				
				aBookmark.put("Page", pageAndPosition);
				
				Set<String> keys = bookmarkMap.keySet();
				boolean hasParent = false;
				for(String key : keys) {
					// A level without a dot is its own parent level, so a repeated top-level label
					// such as a second "1" becomes a child of the earlier "1"; "1.1" looks for
					// "1".
					int index = level.lastIndexOf(".");
					String parentLevel = (index==-1) ? level : level.substring(0, index);
					if(parentLevel.equals(key)) {
						List<HashMap<String,Object>> kids = (List<HashMap<String, Object>>) bookmarkMap.get(key).get("Kids");
						if(kids==null) kids = new ArrayList<HashMap<String,Object>>();
						kids.add(aBookmark);
						bookmarkMap.get(key).put("Kids", kids);
						hasParent = true;
					}
				}
				// Storing under the level replaces any earlier bookmark with the same level, so
				// later children attach to the most recent one.
				bookmarkMap.put(level, aBookmark);
				// Only entries with no parent found go into the top-level list; children reach the
				// outline through their parent's Kids.
				if(!hasParent) bookmarks.add(aBookmark);
			}
			
			pdfStamper.setOutlines(bookmarks);
			
		}
		
		/**
		 * 分离PDF页面 pagesToKeep <br/>
		 * @param pagesToKeep 需要保留的页码
		 * @param os 输出流
		 * 
		 * @throws IOException
		 * @throws DocumentException
		 */
		@AuthorizationMethod(authEx = true)
		public void extractPages(List<Integer> pagesToKeep,OutputStream os) throws DocumentException, IOException {
			// selectPages changes the shared reader, so afterwards page numbers on this instance
			// follow the kept pages.
			pdfReader.selectPages(pagesToKeep);
			extractPages(os);
		}
		
		
		/** 分离PDF页面
		 * 分离的页面范围,例如:"1-3,5"
		 * 
		 * @param ranges
		 * @throws IOException
		 * @throws DocumentException
		 */
		@AuthorizationMethod(authEx = true)		
		public void extractPages(String ranges, OutputStream os) throws DocumentException, IOException {
			// Takes a range string such as "1-3,5"; on a ten-page file that keeps four pages.
			pdfReader.selectPages(ranges);
			extractPages(os);
		}
		
		/**
		 * Copies every page the reader still exposes into a new document on os; after selection,
		 * getNumberOfPages counts only the kept pages.
		 */
		private void extractPages(OutputStream os) throws DocumentException, IOException {
			com.BriviLin.text.Document document = new com.BriviLin.text.Document();
			PdfCopy copy = new PdfCopy(document, os);
			document.open();
			for (int i=1;i<=pdfReader.getNumberOfPages();i++) {
				PdfImportedPage page = copy.getImportedPage(pdfReader, i);
				copy.addPage(page);
			}
			// The copy is closed before the document so all pages are written out to os.
			copy.close();
			document.close();
		}
		
		
		/**
		 * 获取当前页码的签章域的位置信息 getSigFieldsRectOfPageNum <br/>
		 * 
		 * @param pageNum
		 * @return
		 */
		public List<Rectangle> getSigFieldsRectOfPageNum(int pageNum) {
			// Rect entries are in unrotated page space; they are mapped to the page as it is shown
			// for Rotate 90, 180 or 270, and any other value keeps them as stored.
			PdfDictionary pageDic = pdfReader.getPageNRelease(pageNum);
			PdfNumber pdfNumber = pageDic.getAsNumber(PdfName.ROTATE);
			int rotate = pdfNumber == null ? 0 : pdfNumber.intValue();
			Rectangle pageRect = pdfReader.getPageSize(pageNum);

			PdfArray annots = pageDic.getAsArray(PdfName.ANNOTS);
			List<Rectangle> rects = new ArrayList<Rectangle>();
			if (annots != null) {
				for (int i = 0; i < annots.size(); i++) {
					PdfDictionary annot = annots.getAsDict(i);
					// Only annotations that carry FT /Sig themselves are counted, i.e. signature
					// fields merged with their widget.
					PdfName ft = annot.getAsName(PdfName.FT);
					if (ft != null && "/Sig".equals(ft.toString())) {
						PdfArray array = annot.getAsArray(PdfName.RECT);
						Rectangle rect = null;
						if (rotate == 90) {
							// For Rotate 90 on a 595 by 842 page, Rect [100 200 300 260] becomes
							// 200, 295, 260, 495: x comes from the old y, and y is the page width
							// minus the old x.
							rect = new Rectangle(array.getAsNumber(1)
									.floatValue(), (pageRect.getWidth()
									- array.getAsNumber(2).floatValue()), array
									.getAsNumber(3).floatValue(), (pageRect
									.getWidth() - array.getAsNumber(0)
									.floatValue()));
						} else if (rotate == 180) {
							// For 180 both axes are mirrored, so each edge is the page width or
							// height minus the opposite edge.
							rect = new Rectangle((pageRect.getWidth() - array
									.getAsNumber(2).floatValue()), (pageRect
									.getHeight() - array.getAsNumber(3)
									.floatValue()), (pageRect.getWidth() - array
									.getAsNumber(0).floatValue()), (pageRect
									.getHeight() - array.getAsNumber(1)
									.floatValue()));
						} else if (rotate == 270) {
							// For 270, x is the page height minus the old y, and y takes the old x
							// values.
							rect = new Rectangle((pageRect.getHeight() - array
									.getAsNumber(3).floatValue()), array
									.getAsNumber(0).floatValue(),
									(pageRect.getHeight() - array.getAsNumber(1)
											.floatValue()), array.getAsNumber(2)
											.floatValue());
						} else {
							rect = new Rectangle(array.getAsNumber(0)
									.floatValue(), array.getAsNumber(1)
									.floatValue(), array.getAsNumber(2)
									.floatValue(), array.getAsNumber(3)
									.floatValue());
						}
						rects.add(rect);
					}
				}
				// Both branches return the same list, which is empty when the page has no Annots
				// array.
				return rects;
			} else {
				return rects;
			}
		}
		
		/**
		 * 按文件的顺序对List<InputStream> srcs对应的PDF文件进行合并操作
		 * @param srcs 需要合并的PDF的文件输入流
		 * @param os 合并后文件输出流
		 * @throws DocumentException
		 * @throws IOException
		 */
		public static void mergeMultiPdf(List<InputStream> srcs,OutputStream os) throws DocumentException, IOException {
			
			// The license check runs before any output is written.
			KGLicense.authorization(KGPdfHummerUtils.class.getName(), "mergeMultiPdf");
			
			// Documents are appended in list order, and each input gets its own reader; form
			// fields are carried over with the pages.
			PdfCopyFields copyFields = new PdfCopyFields(os);
			copyFields.open();
			for (int i = 0; i < srcs.size(); i++) {
				PdfReader pdfReader = new PdfReader(srcs.get(i));
				copyFields.addDocument(pdfReader);
			}
			copyFields.close();
		}
		
		/**
		 * 根据图片列表创建PDF
		 * @param images 图片列表
		 * @param os 创建PDF文件的输出流
		 * @throws DocumentException
		 */
		public static void CreatePDF4ImageList(List<Image> images,OutputStream os) throws DocumentException {
			// An empty list is refused up front.
			if (images != null && images.size() < 1) {
				throw new RuntimeException("images.Count不能为0.");
			}
			// With no size given the document takes the library's default page size; the layout
			// below uses A4 dimensions for each image.
			com.BriviLin.text.Document document = new com.BriviLin.text.Document();
			PdfWriter pdfWriter = PdfWriter.getInstance(document, os);
			document.open();
			for (int i = 0; i < images.size(); i++) {
				Image img = images.get(i);
				document.newPage();
				// Images are only scaled down, never up: an 800 by 600 image on a 595 by 842 page
				// becomes 595 by 446.25.
				if (com.BriviLin.text.PageSize.A4.getWidth() < img.getWidth()
						|| com.BriviLin.text.PageSize.A4.getHeight() < img.getHeight()) {
					img.scaleToFit(com.BriviLin.text.PageSize.A4.getWidth(),
							com.BriviLin.text.PageSize.A4.getHeight());
				}
				// Centers the scaled image; for the example above x is 0 and y is (842 - 446.25) /
				// 2 = 197.875.
				float x = (com.BriviLin.text.PageSize.A4.getWidth() - img.getScaledWidth()) / 2;
				float y = (com.BriviLin.text.PageSize.A4.getHeight() - img.getScaledHeight()) / 2;
				img.setAbsolutePosition(x, y);
				document.add(img);
			}
			document.close();
			pdfWriter.close();
		}
	
		/**
		 * 将一个tiff文件转成pdf文件
		 * @param fileName tiff文件名称
		 * @param os 转换为pdf的顺序输出流
		 * @throws IOException
		 * @throws DocumentException
		 */
		public static void tiff2Pdf(String fileName, OutputStream os) throws IOException, DocumentException{
			// Kept outside the try so the finally block can close the file and the document even
			// when reading a page fails.
			FileChannel channel = null;
			RandomAccessFile raf = null;
			com.BriviLin.text.Document document = null;
			try {
				raf = new RandomAccessFile(fileName, "r");
				channel = raf.getChannel();
				FileChannelRandomAccessSource fileChannelRandomAccessSource = new FileChannelRandomAccessSource(channel);
				RandomAccessFileOrArray ra = new RandomAccessFileOrArray(fileChannelRandomAccessSource);
				int pageNumber = TiffImage.getNumberOfPages(ra);

				// Zero margins let each image fill its page; LETTER is replaced per page below.
				document = new com.BriviLin.text.Document(PageSize.LETTER, 0, 0, 0, 0);
				PdfWriter.getInstance(document, os);
				document.open();

				for (int i = 1; i <= pageNumber; ++i) {
					Image image = TiffImage.getTiffImage(ra, i);
					// scalePercent takes percent, and 72 points per inch times 100 gives 7200 /
					// dpi: a 300 dpi page is scaled to 24 percent, so 2400 pixels become 576
					// points, 8 inches. A zero DPI leaves pixels as points.
					if (image.getDpiX() != 0 && image.getDpiY() != 0) {
						image.scalePercent(7200f / image.getDpiX(), 7200f / image.getDpiY());
					}
					// The size is set before newPage so that the new page takes the size of this
					// image.
					document.setPageSize(new Rectangle(image.getScaledWidth(), image.getScaledHeight()));
					document.newPage();
					image.setAbsolutePosition(0, 0);
					document.add(image);
				}
			} finally {
				try {
					if (raf != null) {
						raf.close();
					}
				} catch (IOException e) {
				}
				if (document != null) {
					document.close();
				}
			}
		}
		
		/**
		 * 将多张图片转成PDF文件
		 * @param fileNames 图片文件名称列表
		 * @param os 转换为pdf的图片的输出流
		 * @throws DocumentException
		 * @throws MalformedURLException
		 * @throws IOException
		 */
		public static void multiImage2Pdf(List<String> fileNames, OutputStream os) throws DocumentException, MalformedURLException, IOException{
			com.BriviLin.text.Document document = null;
			try {
				document = new com.BriviLin.text.Document(com.BriviLin.text.PageSize.A4, 0, 0, 0, 0);
				PdfWriter.getInstance(document, os);
				document.open();
				for (int i = 0; i < fileNames.size(); i++) {
					Image image = Image.getInstance(fileNames.get(i));
					// getImageRect also rescales the image, so the page size and the drawn image
					// match.
					Rectangle rect=getImageRect(image);
					// Changing the page size before newPage gives every image a page of its own
					// size.
					document.setPageSize(rect);
					document.newPage();
					document.add(image);
				}
			} finally {
				if (document != null) document.close();
			}
		}
		
		/**
		 * Shared by multiImage2Pdf; scales the image by DPI as a side effect, so callers must use
		 * the same Image for drawing, and returns its size in points, or the raw pixel size when
		 * the horizontal DPI is zero.
		 */
		private static Rectangle getImageRect(Image image ){
			Rectangle rect =null;
			if(image.getDpiX()!=0){
				image.scalePercent(7200f/image.getDpiX(), 7200f/image.getDpiY());
				rect= new com.BriviLin.text.Rectangle(image.getScaledWidth(), image.getScaledHeight());		
			}else{
				rect= new com.BriviLin.text.Rectangle(image.getWidth(), image.getHeight());
			}	
			return rect;
		}
		
		/**
		 * 将一张图片转为PDF文件
		 * @param fileName 图片名称
		 * @param os PDF的顺序输出流
		 * @throws IOException
		 * @throws DocumentException
		 */
		public static void image2Pdf(String fileName, OutputStream os) throws IOException, DocumentException{
			com.BriviLin.text.Document document = null;
			try {
				Image image = Image.getInstance(fileName);
				Rectangle rect =null;
				if(image.getDpiX()!=0){
					//解决图片分比率的时候出现整数除法
					image.scalePercent(7200f/image.getDpiX(), 7200f/image.getDpiY());
					 rect= new com.BriviLin.text.Rectangle(image.getScaledWidth(), image.getScaledHeight());		
				}else{
					rect= new com.BriviLin.text.Rectangle(image.getWidth(), image.getHeight());
				}	
				// The page is made exactly as large as the image with zero margins, so the image
				// at 0, 0 covers the page.
				document = new com.BriviLin.text.Document(rect, 0, 0, 0, 0);
				
				PdfWriter.getInstance(document, os);
				
				document.open();
				image.setAbsolutePosition(0, 0);
				document.add(image);
			} finally {
				if (document != null) {
					document.close();
				}
			}
		}
	
		
		/**
		 * 创建一个PDF417的二维文本编码图片
		 * @param text 创建编码的文本内容
		 * @param os 创建PDF417编码的二维图片的顺序输出流
		 * @param CodeColumns 设置条码的列数
		 * @param YHeight 设置条码的行高
		 * @throws IOException
		 */
		public static void createPdf417(String text, OutputStream os,int CodeColumns, int YHeight) throws IOException {

			// The text is encoded as UTF-8 bytes; CodeColumns and YHeight set the symbol's column
			// count and row height.
			BarcodePDF417 pdf = new BarcodePDF417();
			pdf.setText(text.getBytes("UTF8"));
			pdf.setOptions(2);
			pdf.setCodeColumns(CodeColumns);
			pdf.setYHeight(YHeight);
			java.awt.Image pdfImg = pdf.createAwtImage(Color.BLACK, Color.WHITE);

			// Drawing the AWT image onto an RGB BufferedImage with a white background gives
			// ImageIO an image it can encode as PNG.
			BufferedImage img = new BufferedImage(pdfImg.getWidth(null), pdfImg.getHeight(null),BufferedImage.TYPE_INT_RGB);

			Graphics g = img.getGraphics();
			g.drawImage(pdfImg, 0, 0, Color.white, null);
			// The PNG goes through a buffering wrapper around os, which the caller keeps and
			// closes.
			OutputStream outputStream = new BufferedOutputStream(os);
			ImageIO.write(img, "PNG", outputStream);

		}

}
