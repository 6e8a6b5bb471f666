/*
 * Renders an XML layout string into a PDF written to a caller's stream. The XML comes from
 * loadObject or loadObjectFromFile. export parses it, reads the version and fontName attributes
 * from the root, and sizes the page from root attributes in getPage. It then pulls the header and
 * footer elements out for a HeaderFooter page event and hands the remaining children to
 * addElements. addElements draws tables, paragraphs and rules in document order, building cells
 * and chunks through KGPdfPCell and KGChunk (which receive this exporter) and copying XML
 * attributes onto objects through the reflective setterObj. Each export stores its document,
 * writer and header/footer in fields, so an instance serves one export at a time.
 */
package com.almetix.pdf.exporter;

import com.BriviLin.text.Chunk;
import com.BriviLin.text.Document;
import com.BriviLin.text.PageSize;
import com.BriviLin.text.Paragraph;
import com.BriviLin.text.Rectangle;
import com.BriviLin.text.pdf.PdfContentByte;
import com.BriviLin.text.pdf.PdfGState;
import com.BriviLin.text.pdf.PdfPTable;
import com.BriviLin.text.pdf.PdfTemplate;
import com.BriviLin.text.pdf.PdfWriter;
import com.almetix.authorization.Authorization;
import com.almetix.authorization.KGFacadeCglib;

import java.io.Closeable;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.StringReader;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.List;

import org.dom4j.DocumentException;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;
import org.xml.sax.SAXException;

public class KGPdfExporter {
	
	/**
	 * Set by export and handed to helpers through getPdfWriter while the export runs.
	 */
	private PdfWriter pdfWriter = null;
	private Document document = null;
	private String version;
	private String fontName;
	private HeaderFooter headerFooter;
	private Element header,footer;
	private PdfTemplate totalPage;
	/**
	 * Four margins parsed from the root margin attribute, kept in the order passed to setMargins;
	 * null until a root with exactly four values has been read.
	 */
	private float[] pagemargin;
	private String content;
	
	protected KGPdfExporter(){
	}
	
	/**
	 * Instances are obtained through KGFacadeCglib, the constructor being protected.
	 */
	public static KGPdfExporter getInstance(){
		return (KGPdfExporter) KGFacadeCglib.getInstance(KGPdfExporter.class);
	}
	
	public void loadObject(String content){
		this.content = content;
	}
	
	/**
	 * Replaces content with the file's bytes decoded as UTF-8; the stream is closed in finally
	 * whether or not reading succeeds.
	 */
	public void loadObjectFromFile(String fileName) throws IOException{
		FileInputStream fileInputStream = null;
		try{
			fileInputStream = new FileInputStream(fileName);
			byte[] bytes = new byte[fileInputStream.available()];
			fileInputStream.read(bytes);
			this.content = new String(bytes, "UTF-8");
		}finally{
			close(fileInputStream);
		}
	}

	/**
	 * Parses content, so loadObject or loadObjectFromFile must run first; with content still null
	 * the StringReader cannot be built and export fails.
	 */
	@Authorization(authEx=true)
	public void export(OutputStream os) throws DocumentException, com.BriviLin.text.DocumentException, IOException {
		org.dom4j.Document document4j= parseContent(this.content);
		Element root = document4j.getRootElement();
		this.version = root.attributeValue("version");//获取版本属性值		
		this.fontName = root.attributeValue("fontName");//获取fontName属性值
		try {		
			document = getPage(root);//获取Document
			pdfWriter = PdfWriter.getInstance(document,os);
			
			List elements = root.elements();//获取根元素下所有的子元素
			// Version 4.0 marks the header and footer by element name; any other version,
			// including a missing attribute, marks them with a flag attribute on a table. A later
			// match replaces an earlier one.
			for(int i = 0 ; i < elements.size(); i++){
				Element element = (Element)elements.get(i);
				String elementName = element.getName();
				if("4.0".equals(version)){//若是4.0版本
					if("header".equalsIgnoreCase(elementName)){
						this.header = element;
						// remove(i--) drops the element from the list so addElements never renders
						// it in the body, and stepping i back keeps the element that shifts into
						// slot i from being skipped; removing index 2 leaves i at 2 again after
						// the loop increment.
						elements.remove(i--);
					}else if("footer".equalsIgnoreCase(elementName)){
						this.footer = element;
						elements.remove(i--);
					}
				}else{//其他版本：页头页尾由table的flag属性标记
					if("table".equalsIgnoreCase(elementName)){
						String flag = element.attributeValue("flag");
						if("header".equalsIgnoreCase(flag)){
							this.header = element;
							elements.remove(i--);
						}else if("footer".equalsIgnoreCase(flag)){
							this.footer = element;
							elements.remove(i--);
						}
					}
				}
			}
			// Header and footer may still be null here when the XML has none.
			headerFooter = new HeaderFooter(header,footer,this);//页头页尾
			// Registered before document.open so the page event is in place when the first page
			// starts.
			pdfWriter.setPageEvent(headerFooter);
			document.open();
			addElements(document,pdfWriter,elements);
		} finally {
			// Runs even when rendering the body throws, so the document and writer are closed
			// either way.
			document.close();
			pdfWriter.close();
		}
	}
	
	//解析XML内容，禁止加载外部实体
	private static org.dom4j.Document parseContent(String text) throws DocumentException {
		SAXReader reader = new SAXReader();
		try {
			reader.setFeature("http://xml.org/sax/features/external-general-entities", false);
			reader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			reader.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
		} catch (SAXException e) {
			throw new DocumentException(e);
		}
		return reader.read(new StringReader(text));
	}
	
	private Document getPage(Element root) {
		Document document = null;
		// Any value other than "true" (case-insensitive), including a missing one, gives portrait.
		boolean landscape = "true".equalsIgnoreCase(root.attributeValue("landscape"));
		String margin = root.attributeValue("margin");
		
		String width = root.attributeValue("width");
		String height = root.attributeValue("height");
		// Both width and height are needed to size the page, and each must parse as a float. If
		// either is missing or empty, A4 is used and landscape swaps its sides, so a w by h page
		// becomes h by w. With both present, landscape is ignored.
		if(width==null || width.length()==0 || height==null || height.length()==0){
		Rectangle pageSize = PageSize.A4;
		if(!landscape){
			document = new Document(PageSize.A4);
		}else{
			document = new Document(new Rectangle(pageSize.getHeight(),pageSize.getWidth()));
		}
		}else{
			document = new Document(new Rectangle(Float.valueOf(width),Float.valueOf(height)));
		}
		
		if(margin != null && margin.length() > 0){
			// Splits on runs of spaces or tabs, so "36  36 54 54" yields four values; any other
			// count leaves the document's default margins and the previous pagemargin unchanged.
			String[] marginArray = margin.split("[\\p{Blank}]+");//匹配空白字符
			if(marginArray.length == 4){
				pagemargin = new float[4];
				for(int i = 0 ; i < pagemargin.length ; i ++){//遍历数据设置页面边距
					pagemargin[i] = Float.valueOf(marginArray[i]);
				}
				document.setMargins(pagemargin[0], pagemargin[1], pagemargin[2], pagemargin[3]);
			}
		}
		
		return document;
	}	

	/**
	 * Each child is dispatched by name, case-insensitively; names other than table, paragraph and
	 * line are skipped.
	 */
	protected void addElements(Document document,PdfWriter writer,List elements) throws DocumentException, com.BriviLin.text.DocumentException, IOException {			
		for(int i = 0 ; i < elements.size() ; i++){
			Element element = (Element)elements.get(i);
			String elementName = element.getName();
			
			if("table".equalsIgnoreCase(elementName)){
				
				String absolute = element.attributeValue("absolute");
				String percent = element.attributeValue("percent");
				String tableWidth = element.attributeValue("tableWidth");
				PdfPTable table = null;
				// Column widths come from one of three sources. An absolute list such as "100,200"
				// gives two columns fixed at 100 and 200 units, whatever the version.
				if(isNotBlank(absolute)){
					float[] percentFloats = string2Float(absolute.split(","));
					table = new PdfPTable(percentFloats.length);
					table.setTotalWidth(percentFloats);
					table.setLockedWidth(true);
				}else if("4.0".equals(version)){
					int[] percentInts = string2Int(percent.split(","));
					table = new PdfPTable(percentInts.length);
			        table.setWidths(percentInts);
					if(isNotBlank(tableWidth)){
						table.setTotalWidth(Float.valueOf(tableWidth));
					}else{
			        	float pageWidth = document.getPageSize().getWidth() - document.leftMargin() - document.rightMargin();//获取文档宽度
			        	table.setTotalWidth(pageWidth);
					}
			        table.setLockedWidth(true);
				}else{
					// Otherwise the column count is the number of td elements in the first tr, so
					// the table needs at least one tr; percent, when present, sets relative
					// widths.
					List trs = element.selectNodes("tr");
					Element tr = (Element)trs.get(0);
					table = new PdfPTable(tr.selectNodes("td").size());
					table.setTotalWidth(document.getPageSize().getWidth()-(document.leftMargin()+document.rightMargin()));
					if(percent!=null){
				        table.setWidths(string2Int(percent.split(",")));
					}
					table.setLockedWidth(true);
				}
				
				String spacingBefore = element.attributeValue("spacingBefore");
				if(isNotBlank(spacingBefore)){
					table.setSpacingBefore(Float.valueOf(spacingBefore));
				}
				String spacingAfter = element.attributeValue("spacingAfter");
				if(isNotBlank(spacingAfter)){
					table.setSpacingAfter(Float.valueOf(spacingAfter));
				}
				String align = element.attributeValue("align");
				if("left".equalsIgnoreCase(align)){
					table.setHorizontalAlignment(PdfPTable.ALIGN_LEFT);
				}else if("right".equalsIgnoreCase(align)){
					table.setHorizontalAlignment(PdfPTable.ALIGN_RIGHT);
				}else{
					table.setHorizontalAlignment(PdfPTable.ALIGN_CENTER);
				}
				
				
				// Cells are added row by row in XML order and the table starts a new row after
				// each column count, so the number of td per tr is not checked here.
				List trs = element.selectNodes("tr");

				for(int k = 0 ; k < trs.size() ; k++){
					Element tr = (Element)trs.get(k);	
					List tds = tr.selectNodes("td");
					for(int j = 0 ; j < tds.size() ; j++){
						Element td = (Element)tds.get(j);
						// Each cell gets the td's text and its chunk children, then any attributes
						// matching KGPdfPCell's own declared fields, before build yields the cell.
						KGPdfPCell kgCell = new KGPdfPCell(this,version);
						kgCell.setText(td.getText());
						List chunks = td.selectNodes("chunk");
						kgCell.setChunks(chunks);
						setterObj(kgCell,td);
						table.addCell(kgCell.build());
					}
				}
				document.add(table);
				
			}else if("paragraph".equalsIgnoreCase(elementName)){
				Paragraph paragraph = new Paragraph();
				// Attributes are matched only against fields declared directly on Paragraph, so
				// inherited properties cannot be set from the XML.
				setterObj(paragraph,element);
				String lineHeight = element.attributeValue("lineHeight");
				List list = element.selectNodes("chunk");
				for(int j = 0 ;j < list.size() ; j++){
					Element chunk = (Element)list.get(j);
					KGChunk kgChunk = new KGChunk(this);
					kgChunk.setText(chunk.getText());
					setterObj(kgChunk,chunk);					
					Chunk chunkElment = kgChunk.build2();
					// The paragraph's lineHeight is applied to every chunk in it.
					if(isNotBlank(lineHeight)){
						chunkElment.setLineHeight(Float.parseFloat(lineHeight));
					}
					paragraph.add(chunkElment);
				}
				document.add(paragraph);//添加一个段落
			}else if("line".equalsIgnoreCase(elementName)){
				// Draws a horizontal rule across the text area straight onto the page, 4 units
				// below the height reported by getCurrentHeight. It takes no space in the flow, so
				// content added next is not pushed down.
				float currentHeight = document.getCurrentHeight();
				String val = element.attributeValue("value");
				PdfContentByte contentByte = writer.getDirectContent();
				PdfGState pdfGState=new PdfGState();
				pdfGState.setFillOpacity(0.8f);
				contentByte.setLineWidth(0.5f);
				contentByte.setGState(pdfGState);
				currentHeight = currentHeight-4;
				contentByte.saveState();
				// The value "0" gives a dash of 3 units on and 3 off; any other value, or none,
				// gives a solid line.
				if("0".equals(val)){
					contentByte.setLineDash(3.0f,3.0f,0.0f);
				}
				contentByte.moveTo(document.leftMargin(), currentHeight);
				contentByte.lineTo(document.getPageSize().getWidth()-document.rightMargin(), currentHeight);
				contentByte.stroke();
				contentByte.closePathEoFillStroke();
				contentByte.restoreState();
			}
		}
	}

	public float[] getPagemargin() {
		return pagemargin;
	}

	public void setPagemargin(float[] pagemargin) {
		this.pagemargin = pagemargin;
	}

	/**
	 * Close failures are swallowed so they cannot mask an exception thrown in the try block.
	 */
	private void close(Closeable able){
		try {
			if(able != null) able.close();
		} catch (IOException e) { }
	}
	
	/**
	 * True for any non-null, non-empty string; a string of spaces counts as not blank.
	 */
	private boolean isNotBlank(String val){
		boolean ret = false;
		if(val!=null && val.length() > 0){
			ret = true;
		}
		return ret;
	}
	
	/**
	 * Each entry must parse as a float; an empty entry, as in "1,,2", throws
	 * NumberFormatException.
	 */
	private float[] string2Float(String[] vals){
		float[] floats = new float[vals.length];
		for(int i = 0 ; i < vals.length ; i++){
			floats[i] = Float.valueOf(vals[i]);
		}
		return floats;
	}
	
	/**
	 * Integer.valueOf does not accept surrounding spaces, so "1, 2" throws NumberFormatException.
	 */
	private int[] string2Int(String[] vals){
		int[] ints = new int[vals.length];
		for(int i = 0 ; i < vals.length ; i++){
			ints[i] = Integer.valueOf(vals[i]);
		}
		return ints;
	}
		
	/**
	 * Copies XML attributes onto obj. For each field declared directly on obj's runtime class, an
	 * attribute with the same name, if present and non-empty, is passed to the matching setter.
	 */
	protected static void setterObj(Object obj,Element element){
		Class<?> clazz = obj.getClass();
		Field[] fields = clazz.getDeclaredFields();
		for(Field field : fields){
			String name = field.getName();
			String val = element.attributeValue(name);
			setter(obj, name, val);
		}
	}
	
	/**
	 * Converts val by the field's type and calls the public setter named set plus the capitalised
	 * name, taking exactly that type: a float field size with size="12" calls setSize(12.0f). Only
	 * primitive boolean gets Boolean conversion, where any text but "true" gives false; other
	 * types receive the raw string. A missing setter or unparsable number becomes a
	 * RuntimeException that aborts the export.
	 */
	private static void setter(Object obj,String name,String val){
		if(val==null || val.length()==0) return;
		try {
			Field field = obj.getClass().getDeclaredField(name);
			Class<?> clazz =  field.getType();
			Object args = null;
			if(clazz==int.class || clazz==Integer.class){
				args = Integer.valueOf(val);
			}else if(clazz==float.class || clazz==Float.class){
				args = Float.valueOf(val);
			}else if(clazz==boolean.class){
				args = Boolean.valueOf(val);
			}else{
				args = val;
			}
			
			String methodName = new StringBuilder("set").append(String.valueOf(name.charAt(0)).toUpperCase()).append(name.substring(1)).toString();
			Method method = obj.getClass().getMethod(methodName, clazz);
			method.invoke(obj, args);
			
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}
	
	protected PdfWriter getPdfWriter() {
		return pdfWriter;
	}

	protected void setPdfWriter(PdfWriter pdfWriter) {
		this.pdfWriter = pdfWriter;
	}

	protected HeaderFooter getHeaderFooter() {
		return headerFooter;
	}

	protected void setHeaderFooter(HeaderFooter headerFooter) {
		this.headerFooter = headerFooter;
	}

	/**
	 * totalPage is assigned in this class only through setTotalPage.
	 */
	protected PdfTemplate getTotalPage() {
		return totalPage;
	}

	protected void setTotalPage(PdfTemplate totalPage) {
		this.totalPage = totalPage;
	}

	/**
	 * Holds the root's fontName attribute from the last export, or null if it had none.
	 */
	protected String getFontName() {
		return fontName;
	}

	protected void setFontName(String fontName) {
		this.fontName = fontName;
	}
}
