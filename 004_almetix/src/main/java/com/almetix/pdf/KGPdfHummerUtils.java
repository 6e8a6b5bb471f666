/*
 * Uses a PdfReader and PdfStamper pair, supplied by the constructor, to find text positions on
 * pages, add signature, button and text form fields, stamp vector seal annotations described in
 * XML, embed attachments, build outlines and report signature field rectangles. Every instance
 * method reads from the reader or writes through the stamper, so the added objects reach the
 * output only when the caller closes the stamper. extractPages narrows the reader's page selection
 * before copying, and later calls on the same instance see only the selected pages. The static
 * helpers stand alone: they merge PDF streams, turn image lists, TIFF files or single images into
 * PDF pages, and draw PDF417 barcodes as PNG. Several methods first run an authorization step,
 * either through the AuthorizationMethod annotation or through a direct KGLicense call.
 */
package com.almetix.pdf;

import com.BriviLin.text.Document;
import com.BriviLin.text.DocumentException;
import com.BriviLin.text.Image;
import com.BriviLin.text.PageSize;
import com.BriviLin.text.Rectangle;
import com.BriviLin.text.io.FileChannelRandomAccessSource;
import com.BriviLin.text.pdf.BarcodePDF417;
import com.BriviLin.text.pdf.PdfAnnotation;
import com.BriviLin.text.pdf.PdfAppearance;
import com.BriviLin.text.pdf.PdfArray;
import com.BriviLin.text.pdf.PdfBorderDictionary;
import com.BriviLin.text.pdf.PdfCopy;
import com.BriviLin.text.pdf.PdfCopyFields;
import com.BriviLin.text.pdf.PdfDictionary;
import com.BriviLin.text.pdf.PdfFormField;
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

import org.dom4j.DocumentHelper;
import org.dom4j.Element;

public class KGPdfHummerUtils {
	
	/**
	 * Source of page content, xref objects and page dictionaries for text search, the font check,
	 * page extraction and the signature rectangle lookup.
	 */
	private PdfReader reader;//读取器
	/**
	 * Receives every annotation, field, attachment and outline added here; its writer also creates
	 * the form fields and the indirect objects.
	 */
	private PdfStamper stamper;//内容签章器

	/**
	 * Stores both references with no checks, so a null only fails when a method first uses it.
	 */
	protected KGPdfHummerUtils(PdfReader reader,PdfStamper stamper){
		this.reader = reader;
		this.stamper = stamper;
	}
	
	/**
	 * @功能     根据关键字查找指定页中的文本区域
	 * @param pageNum 页码
	 * @param text 查找的文本
	 * @param onlyOnce 是否只查找一次
	 * @return java.util.List 找到的文本区域
	 */
	public List<Rectangle> getPositionByText(int pageNum,String text,boolean onlyOnce) throws IOException {
		// The parser runs the page's content through the finder, which collects a rectangle for
		// each match; page numbers are 1-based. In once mode addBookMarks takes the first
		// rectangle as a bookmark target.
		PdfReaderContentParser parser = new PdfReaderContentParser(reader);
		KGTextMarginFinder finder = new KGTextMarginFinder();
		if(onlyOnce){
			finder.setTextsOnceFind(text);
		} else {
			finder.setTexts(text);
		}
		parser.processContent(pageNum, finder);
		return finder.getRectangles();
	}
	
	/**
	 * Same parse as getPositionByText, but the finder is switched to its automatic date mode
	 * instead of being given search text.
	 */
	public List<Rectangle> getPositionByDateAuto(int pageNum) throws IOException {
		PdfReaderContentParser parser = new PdfReaderContentParser(reader);
		KGTextMarginFinder finder = new KGTextMarginFinder();
		finder.setAutoDate();
		parser.processContent(pageNum, finder);
		return finder.getRectangles();
	}
	
	
	public void addFieldWithoutSignature(String name,Rectangle rect,int pageNo)throws IOException{
		PdfWriter writer = stamper.getWriter();
		
		// Builds an unsigned signature field that is printable, placed on pageNo, and given a
		// normal appearance that strokes a rectangle so the empty field is visible.
		PdfFormField formField = PdfFormField.createSignature(writer);
		formField.setWidget(rect, null);//添加矩形框
		formField.setFieldName(name); //添加签名域名称
		formField.setFlags(PdfAnnotation.FLAGS_PRINT);
		formField.setPage(pageNo);
		
		PdfAppearance sp = PdfAppearance.createAppearance(writer, rect.getWidth(), rect.getHeight());
        sp.rectangle(rect);
        sp.stroke();
        formField.setAppearance(PdfAnnotation.APPEARANCE_NORMAL, sp);
		
		stamper.addAnnotation(formField, pageNo);
	}
	
	/**
	 * 添加按钮域
	 * @param btnName
	 * @param location
	 * @param pageNo
	 * @throws IOException 
	 */
	public void addBtnField(String btnName,Rectangle location,int pageNo) throws IOException{
		
		// Only the widget rectangle and the push highlight mode are set; no appearance stream is
		// attached here.
		PdfFormField btnField = PdfFormField.createPushButton(stamper.getWriter());
		btnField.setFieldName(btnName);
		btnField.setWidget(location, PdfAnnotation.HIGHLIGHT_PUSH);
		stamper.addAnnotation(btnField, pageNo);
		
	}
	
	
	/**
	 * 创建文本域
	 * @param name 文本域名称
	 * @param location 位置信息
	 * @param value 内容 
	 * @return
	 */
	public TextField createTextField(String name,Rectangle location,String value){
		// Only builds the field description; nothing reaches a page until it is passed to one of
		// the addTextField methods.
		TextField textField = new TextField(stamper.getWriter(),location,name);
		textField.setBorderWidth(0.5f);
		textField.setBorderStyle(PdfBorderDictionary.STYLE_INSET);
		textField.setText(value);
		return textField;
	}
	
	/**
	 * 添加文本域
	 * @param field  域信息
	 * @param pageNo 指定页面
	 * @param multiline 是否多行
	 * @param password 是否密码
	 * @param maxLength 长度 小于等于0时不作限制
	 * @throws IOException
	 * @throws DocumentException
	 */
	public void addTextField(TextField field,int pageNo,boolean multiline,boolean password,int maxLength) throws IOException, DocumentException{
		// setOptions(MULTILINE) replaces any options the field already held; PASSWORD is then
		// OR-ed onto what remains.
		if(multiline){
			field.setOptions(TextField.MULTILINE);
		}
		if(password){
			field.setOptions(field.getOptions()|TextField.PASSWORD);
		}
		PdfFormField textField =field.getTextField();

		// The Ff flags are written straight into the generated dictionary and replace the value
		// getTextField put there. For example, multiline and password both true give
		// MULTILINE|PASSWORD, and both false give 0.
		int multilineFlag = multiline ? TextField.MULTILINE:0;
		int passwordFlag = password?TextField.PASSWORD:0;
		textField.put(PdfName.FF, new PdfNumber(multilineFlag|passwordFlag));
		
		// MaxLen is written only for a positive length; zero or a negative value leaves the length
		// unlimited.
		if(maxLength > 0) {
			textField.put(PdfName.MAXLEN, new PdfNumber(maxLength));
		}
		stamper.addAnnotation(textField, pageNo);
	}
	
	/**
	 * function: 生成一个文本域 ，指定标题者使用
	 * @param field 域信息
	 * @param pageNo 指定页面
	 * @param multiline 是否多行
	 * @param readOnly 是否只读
	 * @param password 是否密码
	 * @param maxLength 长度 小于等于0时不作限制
	 * @throws IOException
	 * @throws DocumentException
	 */
	public void addTextField(TextField field,int pageNo,boolean multiline,boolean readOnly,boolean password,int maxLength) throws IOException, DocumentException{
		
			
		//设置只读  0：读写 ； 1：只读
		int multilineFlag = multiline ? TextField.MULTILINE:0;
		int passwordFlag = password?TextField.PASSWORD:0;
		// READ_ONLY is the only flag this overload adds over the other one.
		int readOnlyFlag = readOnly?TextField.READ_ONLY:0;
		// All options are set in a single call, so options set on the field earlier are replaced;
		// the same combined value is then forced into Ff below.
		field.setOptions(multilineFlag|passwordFlag|readOnlyFlag);
		PdfFormField textField =field.getTextField();
		textField.put(PdfName.FF, new PdfNumber(multilineFlag|passwordFlag|readOnlyFlag));
		
		if(maxLength > 0) {
			textField.put(PdfName.MAXLEN, new PdfNumber(maxLength));
		}

		stamper.addAnnotation(textField, pageNo);
	}
	
	/**
	 * 根据XML中的位置和外观数据添加矢量印章注释
	 */
	public void sealVector(String sealInfo) throws IOException, org.dom4j.DocumentException{
		 org.dom4j.Document sealInfoDoc;
		 // Each /Signature/Item must hold page, left, top, right, bottom and a Base64 ap child. A
		 // missing child makes selectSingleNode return null, so getText throws a
		 // NullPointerException. A non-numeric coordinate throws a NumberFormatException.
		 sealInfoDoc = DocumentHelper.parseText(sealInfo);
		 List eleList = sealInfoDoc.selectNodes("/Signature/Item");
		 KGBase64 base64 = new KGBase64();
		 for(Iterator it =eleList.iterator();it.hasNext();){
			 Element ele =(Element) it.next();
			 String pageNo = ele.selectSingleNode("page").getText();
			 // left/top and right/bottom are passed as the two corners of the rectangle, so top is
			 // used as the lower y. For example, left 100, top 200, right 250, bottom 260 gives a
			 // 150×60 box.
			 float x = Float.valueOf(ele.selectSingleNode("left").getText());
			 float y = Float.valueOf(ele.selectSingleNode("top").getText());
			 float ax = Float.valueOf(ele.selectSingleNode("right").getText());
			 float ay =  Float.valueOf(ele.selectSingleNode("bottom").getText());
			 String ap = ele.selectSingleNode("ap").getText();
			 // The decoded bytes become the form XObject's content stream unchanged, so they must
			 // be PDF drawing operators rather than an image file.
			 byte[] imageData = base64.decode(ap);
			 
			 final PdfAnnotation annotation = new PdfAnnotation(this.stamper.getWriter(),new Rectangle(x,y, ax,ay));
			 
			 annotation.put(PdfName.SUBTYPE, new PdfName("almetix"));//向注释(Annotation)字典中插入键值对
 			 annotation.put(PdfName.F, new PdfNumber(PdfAnnotation.FLAGS_PRINT));//设置注释(Annotation)为可打印；
 			 annotation.put(PdfName.TYPE, PdfName.ANNOT);
 			 //将印章外观数据转换成form xobject 型态
			 final PdfStream imgStream = new PdfStream(imageData);
			 imgStream.put(PdfName.TYPE, PdfName.XOBJECT);
			 imgStream.put(PdfName.SUBTYPE, PdfName.FORM);
			 // The BBox starts at the origin and spans the box size; with the example above it is
			 // 150×60, matching the annotation rectangle.
			 imgStream.put(PdfName.BBOX, new PdfRectangle(0.0f,0.0f,ax-x,ay-y));
			 imgStream.put(PdfName.FORMTYPE, new PdfNumber(1));
			 // The identity matrix maps the content 1:1 into the BBox.
			 imgStream.put(PdfName.MATRIX, new PdfLiteral("[1 0 0 1 0 0]"));
			 
			 // The resources declare only a ProcSet and an empty XObject dictionary, so the
			 // content has no named fonts or XObjects to refer to.
			 PdfDictionary res = new PdfDictionary();
			 PdfArray procset = new PdfArray();
			 procset.add(PdfName.PDF);
			 procset.add(PdfName.TEXT);
			 procset.add(PdfName.IMAGEB);
			 procset.add(PdfName.IMAGEC);
			 procset.add(PdfName.IMAGEI);
			 res.put(PdfName.PROCSET, procset);
			 PdfDictionary xobjectDict = new PdfDictionary();
			 res.put(PdfName.XOBJECT, xobjectDict);
			 imgStream.put(PdfName.RESOURCES, res);
			 
			 // Writing the stream to the body first yields the indirect reference that the N entry
			 // of the appearance dictionary needs.
			 final PdfIndirectObject indImage = this.stamper.getWriter().addToBody(imgStream);

			 final PdfDictionary appearanceDict = new PdfDictionary();
			 appearanceDict.put(PdfName.N, indImage.getIndirectReference());
			 

			 annotation.put(PdfName.AP, appearanceDict);
			 // The page text is parsed as an integer, so "2" targets page 2; any other text throws
			 // a NumberFormatException.
			 stamper.addAnnotation(annotation, Integer.valueOf(pageNo));
		 }
		 
	}
	/**
	 * 检测文档中是否存在名称包含指定文本的字体
	 * 
	 * @param fontName 字体名称
	 * @return 存在返回true，否则返回false
	 */
	public boolean isExistFont(String fontName) {

		// Scans every xref object from 1 up, not only the fonts used on pages, so a font
		// dictionary anywhere in the file counts.
		int n = reader.getXrefSize();
		for (int i = 1; i < n; ++i) {
			PdfObject object = reader.getPdfObjectRelease(i);
			if (!(object instanceof PdfDictionary))
				continue;
			PdfDictionary dictionary = (PdfDictionary) object;
			PdfName type = (PdfName) dictionary.get(PdfName.TYPE);
			if (type != null) {
				if ("/Font".equals(type.toString())) {
					// A font dictionary without a BaseFont entry gives null here, and the toString
					// call below then throws a NullPointerException.
					PdfName subtype = (PdfName) dictionary.get(PdfName.BASEFONT);
					try {
						String tt = PdfName.decodeName(subtype.toString());
						// The decoded name's bytes are taken as Latin-1 and then read as GBK, so
						// raw GBK bytes become Chinese characters. The match is a substring test;
						// for example "Arial" matches "ABCDEF+Arial-Bold".
						String zz = new String(tt.getBytes("ISO8859_1"), "GBK");// 按GBK解码，以便匹配汉字字体名
						int index = zz.indexOf(fontName);
						if (index != -1) {
							return true;
						}
					} catch (UnsupportedEncodingException e) {
						// Reached only if the runtime lacks one of the two charsets.
						throw new RuntimeException(e);
					}
				}

			}
		}
		return false;
	}
	
	/**
	 * @param fileInputStream 输入流 附件的内容
	 * @param fileDisplay 附件名称
	 * @param description 附件描述
	 * @throws IOException 
	 * @throws org.dom4j.DocumentException 
	 */
	@AuthorizationMethod(authEx=true)
	public void addFileAttachment(InputStream fileInputStream,String fileDisplay,String description) throws IOException, org.dom4j.DocumentException{
      
		// Reads the stream to its end in 1 KB chunks and holds the whole attachment in memory; the
		// stream is not closed here and stays with the caller.
		ByteArrayOutputStream swapStream = new ByteArrayOutputStream();
      int len =-1;
      byte[] bytes = new byte[1024];
     while((len=fileInputStream.read(bytes))!=-1){
    	  swapStream.write(bytes, 0, len);
     }
     byte[] attachBytes = swapStream.toByteArray();
     // Passing bytes with a null path makes the stamper embed these bytes; the path overload does
     // the opposite.
     stamper.addFileAttachment(description, attachBytes, null,fileDisplay);
    
	}
	
	/**
	 * @param filePath 附件路径
	 * @param fileDisplay 附件名称
	 * @param description 附件描述
	 * @throws IOException 
	 */
	@AuthorizationMethod(authEx=true)
	public void addFileAttachment(String filePath,String fileDisplay,String description) throws IOException{
		// With null bytes, the stamper reads the attachment content from filePath.
		stamper.addFileAttachment(description, null, filePath,fileDisplay);
	}
	
	/**
	 * @param fileInputStream 输入流 书签的内容
	 * @throws IOException 
	 * @throws org.dom4j.DocumentException 
	 */
	@AuthorizationMethod(authEx=true)
	public void addBookMarks(InputStream fileInputStream) throws IOException, org.dom4j.DocumentException{
		// The imported list of bookmark maps becomes the stamper's outline.
		List<HashMap<String,Object>> bookmark = SimpleBookmark.importFromXML(fileInputStream);
		stamper.setOutlines(bookmark);
	}

	/**
	 * 根据书签文本在文档中查找位置并添加书签
	 * 
	 * @param lists
	 *            一行一个书签，格式为"层级编号 标题"
	 * @throws IOException
	 * @throws org.dom4j.DocumentException
	 */
	public void addBookMarks(List<String> lists) throws IOException, org.dom4j.DocumentException {
		/** 顶层书签列表 */
		List<HashMap<String, Object>> root = new ArrayList<HashMap<String,Object>>();
		/** 按层级编号保存已添加的书签节点 */
		Map<String, HashMap<String, Object>> kids = new LinkedHashMap<String, HashMap<String, Object>>();
		String str = "";
		float x = 0;
		float y = 0;
		// currentPage carries over between lines, so each title is searched from the page where
		// the previous one was found onward; titles must appear in document order.
		int currentPage = 1;
		boolean isParent = false;
		for (String bookmark : lists) {
			// Each line is "level title", split at the first space; for example "2.1 Scope" gives
			// level "2.1" and title "Scope". A line without a space throws.
			int index = bookmark.indexOf(" ");
			if (index == -1) {
				throw new RuntimeException("书签格式不正确。(" + bookmark + ")");
			}
			String nodelevel = bookmark.substring(0, index);
			String title = bookmark.substring(index + 1).trim();

			HashMap<String, Object> toc = new HashMap();

			toc.put("Action", "GoTo");
			toc.put("Title", title);

			int attachcount = reader.getNumberOfPages();
			List<Rectangle> rects = null;
			// Pages are tried in order and the first hit's left and top become the jump target.
			for (int page = currentPage; page <= attachcount;page++) {
				rects = getPositionByText(page, title, true);
				if (null != rects && rects.size() > 0) {
					currentPage = page;
					Rectangle rect = rects.get(0);
					x = rect.getLeft();
					y = rect.getTop();
					break;
				}
			}
			
			// If the title is missing from currentPage to the last page, the whole outline is
			// abandoned.
			if (null == rects || rects.size() == 0){
				throw new RuntimeException("没有在文档中找到书签文本("+bookmark+")");
			}
			// Produces, for example, "3 XYZ 72.0 700.5 null": page, left, top, and a null zoom
			// that keeps the viewer's zoom.
			toc.put("Page", currentPage + " XYZ " + x + " " + y + " null");

			// 确定主要节点
			Set<String> keys = kids.keySet();
			isParent = false;
			for (String key : keys) {
				// The parent level is the text before the last dot, so "2.1.3" looks for "2.1". A
				// level without a dot looks for itself, so a repeated top-level number nests under
				// the earlier entry with that number.
				int i=nodelevel.lastIndexOf(".");
				if(i==-1){
					str = nodelevel;
				}else{
					str = nodelevel.substring(0,i);
				}
				if (str.equals(key)) {
					// The Kids list is created the first time a parent receives a child.
					List<HashMap<String, Object>> list = (List<HashMap<String, Object>>) kids.get(key).get("Kids");
					if (list == null) {
						list = new ArrayList<HashMap<String,Object>>();
					}
					list.add(toc);
					kids.get(key).put("Kids", list);
					isParent = true;
				}
			}
			
			// Registered after the parent search so that a node cannot become its own parent; a
			// later line with the same level replaces it as the parent for the lines that follow.
			kids.put(nodelevel, toc);
			// Lines whose parent level never appeared go to the top level; for example "3.1" with
			// no "3" becomes a root entry.
			if (!isParent) {
				root.add(toc);
			}
		}
		stamper.setOutlines(root);
	}
	
	/**
	 * @param pages 保留页的页码
	 * @param fileOutputStream 输出流
	 * @throws DocumentException
	 * @throws IOException
	 */
	@AuthorizationMethod(authEx=true)
	public void extractPages(List<Integer> pages,OutputStream fileOutputStream) throws DocumentException, IOException{
		// selectPages narrows the reader itself, so copyPages sees pages 1 to the selected count,
		// and the reader stays narrowed afterwards.
		reader.selectPages(pages);
		copyPages(fileOutputStream);
	}
	
	/**
	 * 页码范围，用逗号隔开(1,2,4-6,8,11-15)
	 * @param pageRange
	 * @param fileOutputStream
	 * @throws DocumentException 
	 * @throws IOException 
	 */
	@AuthorizationMethod(authEx=true)
	public void extractPages(String pageRange,OutputStream fileOutputStream) throws DocumentException, IOException{
		
		// The range is parsed by the reader; for example "1,2,4-6" keeps five pages.
		reader.selectPages(pageRange);
		copyPages(fileOutputStream);
	}
	
	private void copyPages(OutputStream out) throws DocumentException, IOException{
		// Copies every page the reader currently exposes, in order, into a new document written to
		// out.
		Document document = new Document();
		PdfCopy copy = new PdfCopy(document, out);
		document.open();
		for(int i=1; i<=reader.getNumberOfPages(); i++){
			copy.addPage(copy.getImportedPage(reader, i));
		}
		copy.close();
		document.close();
	}
	
	/**
	 * @功能  获取指定页所有签名域的矩形
	 * @return java.util.List<Rectangle>
	 */
	public List<Rectangle> getSigFieldsRectOfPageNum(int pageNum){
		// Keeps the annotations whose own FT entry is /Sig; a widget whose FT sits only on a
		// parent field is not counted.
		PdfDictionary pageDict = reader.getPageNRelease(pageNum);
		PdfNumber rotateValue = pageDict.getAsNumber(PdfName.ROTATE);
		// A missing Rotate entry counts as 0; any value other than 90, 180 or 270 takes the
		// unrotated branch.
		int rotate = rotateValue == null ? 0 : rotateValue.intValue();
		Rectangle mediabox = reader.getPageSize(pageNum);
		PdfArray annotats = pageDict.getAsArray(PdfName.ANNOTS);
		List<Rectangle> result = new ArrayList<Rectangle>();
		if(annotats!=null){
			for(int j=0; j<annotats.size(); j++){
				PdfDictionary curDict = annotats.getAsDict(j);
				PdfName type = curDict.getAsName(PdfName.FT);
				if(type!=null && "/Sig".equals(type.toString())){//是签名域
					PdfArray rectArray = curDict.getAsArray(PdfName.RECT);
					Rectangle rect = null;
					// Rect is [llx lly urx ury]. For 90 with width 595, [100 200 300 250] becomes
					// (200, 295, 250, 495).
					if(rotate == 90){
						rect = new Rectangle(rectArray.getAsNumber(1).floatValue(),
								mediabox.getWidth() - rectArray.getAsNumber(2).floatValue(),
								rectArray.getAsNumber(3).floatValue(),
								mediabox.getWidth() - rectArray.getAsNumber(0).floatValue());
					} else if(rotate == 180){
						// Both axes are mirrored; on a 595×842 page [100 200 300 250] becomes
						// (295, 592, 495, 642).
						rect = new Rectangle(mediabox.getWidth() - rectArray.getAsNumber(2).floatValue(),
								mediabox.getHeight() - rectArray.getAsNumber(3).floatValue(),
								mediabox.getWidth() - rectArray.getAsNumber(0).floatValue(),
								mediabox.getHeight() - rectArray.getAsNumber(1).floatValue());
					} else if(rotate == 270){
						// With height 842, [100 200 300 250] becomes (592, 100, 642, 300).
						rect = new Rectangle(mediabox.getHeight() - rectArray.getAsNumber(3).floatValue(),
								rectArray.getAsNumber(0).floatValue(),
								mediabox.getHeight() - rectArray.getAsNumber(1).floatValue(),
								rectArray.getAsNumber(2).floatValue());
					} else {
						// Unrotated pages take Rect as it stands.
						rect = new Rectangle(rectArray.getAsNumber(0).floatValue(),
								rectArray.getAsNumber(1).floatValue(),
								rectArray.getAsNumber(2).floatValue(),
								rectArray.getAsNumber(3).floatValue());
					}
					result.add(rect);
				}
			}
		}
		return result;
	}

	/**
	 * @param filePaths
	 * @param fileOutputStream
	 * @throws DocumentException
	 * @throws IOException
	 */
	public static void mergeMultiPdf(List<InputStream> filePaths,OutputStream fileOutputStream) throws DocumentException, IOException{
		// The license step runs before any output is opened.
		KGLicense.authorization(KGPdfHummerUtils.class.getName(), "mergeMultiPdf");
		// Appends each input document whole, in list order, to the one output stream.
		PdfCopyFields copy = new PdfCopyFields(fileOutputStream);
		copy.open();
		for(int i=0; i<filePaths.size(); ++i){
			PdfReader read = new PdfReader(filePaths.get(i));
			copy.addDocument(read);
		}
		copy.close();
	}
	
	/**
	 * 图片集合生成A4纸的pdf文件
	 * @param images
	 * @param fileOut
	 * @throws DocumentException
	 */
	public static void CreatePDF4ImageList(List<Image> images,OutputStream fileOut) throws DocumentException {
		// Only an empty list is rejected here; a null list passes and fails at images.size()
		// below.
		if (images != null && images.size() < 1)
			throw new RuntimeException("images.Count不能为0.");

		Document document = new Document();
		PdfWriter writer = PdfWriter.getInstance(document, fileOut);
		document.open();
		for (int i = 0; i < images.size(); i++) {
			com.BriviLin.text.Image img = images.get(i);
			document.newPage();
			// Images larger than A4 in either dimension are shrunk proportionally to fit; smaller
			// images keep their size and are not enlarged.
			if (PageSize.A4.getWidth() < img.getWidth()
					|| PageSize.A4.getHeight() < img.getHeight()) {
				img.scaleToFit(PageSize.A4.getWidth(), PageSize.A4.getHeight());
			}
			// 坐标从左下开始
			img.setAbsolutePosition((PageSize.A4.getWidth() - img.getScaledWidth()) / 2,
					(PageSize.A4.getHeight() - img.getScaledHeight()) / 2);
			// The position set above centres the image on the page; for example a 400×300 image on
			// a 595×842 page sits at (97.5, 271).
			document.add(img);
		}
		document.close();
		writer.close();
	}
	
     /**
      * 转TIF为PDF
      * 
      * @param filePath
      * @param fileOut
      * @throws IOException
      * @throws DocumentException
      */
		public static void tiff2Pdf(String filePath, OutputStream fileOut)
				throws IOException, DocumentException {

			RandomAccessFile tiffFile = null;
			Document document = null;
			try {

			// The file is opened read-only and wrapped so that TiffImage can read pages by random
			// access; it is closed in finally, and a failure to close is ignored.
			tiffFile = new RandomAccessFile(filePath, "r");
			FileChannel fc = tiffFile.getChannel();
			FileChannelRandomAccessSource fcra = new FileChannelRandomAccessSource(fc);
			RandomAccessFileOrArray tiff = new RandomAccessFileOrArray(fcra);
			
			int numberOfPages = TiffImage.getNumberOfPages(tiff);

			// LETTER is only the starting size; each page is resized to its TIFF frame before
			// newPage.
			document = new Document(PageSize.LETTER, 0, 0, 0, 0);

			PdfWriter.getInstance(document, fileOut);

			document.open();
			for (int page = 1; page <= numberOfPages; ++page) {

				com.BriviLin.text.Image img = TiffImage.getTiffImage(tiff, page);
				// A new page size applies from the next newPage on, so it must be set before that
				// call.
				document.setPageSize(toPageRectangle(img));

				document.newPage();
				// 坐标从左下开始
				img.setAbsolutePosition(0, 0);

				// At the origin, the scaled image exactly covers a page of its own scaled size.
				document.add(img);
				}
			
			} finally {
				try{
					if(tiffFile!=null){
						tiffFile.close();
					}
				}catch(IOException e ){
					
				}
				if (document != null) {
					document.close();
				}
			}

		}
	/**
	 * 把多张图片转成PDF文档
	 * @param files 图片集合,内容为图片文件路径
	 * @param fileOut 输出流
	 * @throws DocumentException
	 * @throws MalformedURLException
	 * @throws IOException
	 */
	public static void multiImage2Pdf(List<String> files,
			OutputStream fileOut) throws DocumentException, MalformedURLException, IOException {
		
		Document document = null;
		
		try{

		// A4 is only the starting size; every entry, a file path, sets the page size to its own
		// image before newPage.
		document = new Document(PageSize.A4, 0, 0, 0, 0);
		PdfWriter.getInstance(document, fileOut);

			document.open();
			
			for (int i = 0; i < files.size(); i++) {
				com.BriviLin.text.Image img = com.BriviLin.text.Image
						.getInstance(files.get(i));
				document.setPageSize(toPageRectangle( img ));
				document.newPage();
				// Added in flow rather than at an absolute position; with zero margins it starts
				// at the top-left of its page.
				document.add(img);
			}
		}finally{
			if( document!=null ){
				document.close();
			}
		}
	}
	
	/**
	 * 按图片分辨率缩放图片并返回对应的页面大小
	 * @param img 图片
	 */
	private static Rectangle toPageRectangle(
			com.BriviLin.text.Image img) {
		Rectangle pageRectangle = null;
		// Scales pixels to 72 points per inch; for example at 300 dpi, 7200/300 gives 24 percent,
		// so 2480×3508 pixels become 595.2×841.92 points. With no DPI, pixels are used as points.
		// The scaling is applied to the image the caller then adds.
		if(img.getDpiX()!=0){
			img.scalePercent(7200f/img.getDpiX(), 7200f/img.getDpiY());
			pageRectangle = new Rectangle(img.getScaledWidth(), img.getScaledHeight() );
		}else{
			pageRectangle = new Rectangle(img.getWidth(),img.getHeight());
		}
		return pageRectangle;
	}

	/**
	 * 单张图片转PDF
	 * @param filePath 图片路径
	 * @param fileOut 输出流
	 * @throws IOException 
	 * @throws DocumentException 
	 */
	public static void image2Pdf(String filePath, OutputStream fileOut) throws IOException, DocumentException{
		
		Document document = null;
		try{
			Image img = Image.getInstance(filePath);
			Rectangle pageRectangle = null;
			// Same scaling as toPageRectangle, done before the document exists so that the first
			// page already has the image's size.
			if(img.getDpiX()!=0){
				img.scalePercent(7200f/img.getDpiX(), 7200f/img.getDpiY());
				pageRectangle = new Rectangle(img.getScaledWidth(), img.getScaledHeight() );
			}else{
				pageRectangle = new Rectangle(img.getWidth(),img.getHeight());
			}
			document = new Document(pageRectangle,0,0,0,0);
			PdfWriter.getInstance(document, fileOut);
			document.open();
			img.setAbsolutePosition(0, 0);
			document.add(img);
		}finally{
			if( document!=null ){
				document.close();
			}
		}
	}
	
	  /**
	   * 生成PDF417条形码(PNG)
	   * @param content 文本内容
	   * @param fileOut 输出流
	   * @param col 条码的数据列数
	   * @param row 单个条形的高度(单个条形是一列)
	   * @throws IOException
	   */
	  public static void createPdf417(String content, OutputStream fileOut,int col,int row)
			throws IOException {
		  BarcodePDF417 pdf417 = new BarcodePDF417();
		  // The text is encoded as UTF-8 bytes; fixed-columns mode makes col the number of data
		  // columns, and row becomes the barcode's YHeight setting.
		  pdf417.setText(content.getBytes("UTF8"));
		  pdf417.setOptions(BarcodePDF417.PDF417_FIXED_COLUMNS);
		  pdf417.setCodeColumns(col);
		  pdf417.setYHeight(row);
		  java.awt.Image awtImage = pdf417.createAwtImage(Color.BLACK, Color.WHITE);
		  // ImageIO needs a RenderedImage, so the AWT image is copied into an RGB buffer and drawn
		  // over a white background.
		  BufferedImage bi=new BufferedImage(awtImage.getWidth(null), awtImage.getHeight(null),BufferedImage.TYPE_INT_RGB);
		  Graphics g2 = bi.getGraphics();
		  g2.drawImage(awtImage, 0, 0,Color.WHITE, null);
		  ImageIO.write(bi, "PNG", new BufferedOutputStream(fileOut));
	  }
}
