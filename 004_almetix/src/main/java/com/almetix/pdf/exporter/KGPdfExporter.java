/*
 * Reads an XML layout, as a string or from a UTF-8 file, and writes it as a PDF to an output
 * stream. export parses the root and takes version and fontName from its attributes. It builds the
 * Document from the page size and margin attributes, then pulls the header and footer out of the
 * child list and hands them to a HeaderFooter page event. The remaining children go through
 * addElements, which HeaderFooter also calls back; it turns table, paragraph and line elements
 * into PDF content in order. Attributes reach chunks and cells by reflection through setterObj.
 * loadObject or loadObjectFromFile must run before export.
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
import com.almetix.authorization.AuthorizationMethod;
import com.almetix.authorization.KGFacadeCglib;

import java.io.Closeable;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.List;

import org.dom4j.DocumentException;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;

/**
 * 类名称: KGPdfExporter<br>
 * 类描述: PDF导出控制类<br>
 */

public class KGPdfExporter{
	/**
	 * Set by export and read by addElements and HeaderFooter, together with version and fontName.
	 */
	private PdfWriter pdfWriter = null;
	private Document document = null;
	private String version;
	private String fontName;
	private HeaderFooter headerFooter;
	private Element header, footer;
	private PdfTemplate totalPage;
	private float[] pagemargin;
	private String content;
	
	/**
	 * Instances are meant to come from getInstance, which casts what KGFacadeCglib.getInstance
	 * returns for this class.
	 */
	protected KGPdfExporter(){}
	
	public static KGPdfExporter getInstance(){
		return (KGPdfExporter) KGFacadeCglib.getInstance(KGPdfExporter.class);
	}
	
	/**
	 * 加载xml对象
	 * @param xmlContent
	 */
	public void loadObject(String xmlContent){
		content = xmlContent;
	}

	/**
	 * 加载xml文件
	 * @param path
	 * @throws IOException
	 */
	public void loadObjectFromFile(String path) throws IOException{
		FileInputStream fs = null;
		try {
			fs = new FileInputStream(path);
			// The buffer is sized by available() and filled by one read, then decoded as UTF-8.
			byte[] b = new byte[fs.available()];
			fs.read(b);
			content  = new String(b, "UTF-8");
		} finally {
			// Runs even when reading fails; close errors are ignored.
			closeQuietly(fs);
		}
	}
	
	/**
	 * 导出pdf文档
	 * @param os
	 * @throws org.dom4j.DocumentException
	 * @throws com.BriviLin.text.DocumentException
	 * @throws IOException
	 */
	@AuthorizationMethod(authEx=true)
	public void export(OutputStream os) throws org.dom4j.DocumentException, com.BriviLin.text.DocumentException, IOException{
		Element root = DocumentHelper.parseText(content).getRootElement();
		version = root.attributeValue("version");
		fontName = root.attributeValue("fontName");
		
		document = createDocument(root);
		pdfWriter = PdfWriter.getInstance(document, os);
		

		
				//增加背景图片
				if (hasText(root.attributeValue("backgroundImage"))) {
					// Registered only when the backgroundImage attribute is non-empty.
					pdfWriter.setPageEvent(new PageBackgroundImage(root.attributeValue("backgroundImage")));
				}
		
				List<Element> eles = root.elements();
				for (int i=0; i < eles.size();i++) {
					Element el = eles.get(i);
					String elName = el.getName();
					// Version "4.0" finds header and footer by element name; other versions only
					// by a table's flag attribute. A match is removed and i is decremented so the
					// element shifted into slot i is not skipped, e.g. removing at 0 sets i to -1
					// and the loop brings it back to 0. If several match, the last one wins.
					if ("4.0".equals(version)) {
						if ("header".equalsIgnoreCase(elName)) {
							header = el;
							eles.remove(i--);
						}else if ("footer".equalsIgnoreCase(elName)) {
							footer = el;
							eles.remove(i--);
						}
					}else {
						if ("table".equalsIgnoreCase(elName)) {
							String flag = el.attributeValue("flag");
							if ("header".equalsIgnoreCase(flag)) {
								header = el;
								eles.remove(i--);
							}else if ("footer".equalsIgnoreCase(flag)) {
								footer = el;
								eles.remove(i--);
							}
						}
					}
				}

					// Registered even when both are null, in which case the page hooks draw
					// nothing.
					headerFooter = new HeaderFooter(header, footer,this);
					pdfWriter.setPageEvent(headerFooter);

		document.open();
		addElements(document, pdfWriter, eles);
		document.close();
	
	}

	/**
	 * 创建文档对象
	 * @param root
	 * @return
	 */
	private Document createDocument(Element root) {
		Document back = null;
		// Width and height must both be non-empty for a custom page size; otherwise A4 is used,
		// with landscape swapping its width and height.
		boolean landscape = "true".equalsIgnoreCase(root.attributeValue("landscape"));
		String pageRation = root.attributeValue("margin");
		String witdh = root.attributeValue("width");
		String height = root.attributeValue("height");
		if(witdh == null || witdh.length() == 0 || height == null || height.length() == 0){
			Rectangle pagesize = PageSize.A4;
			if (landscape) {
				back = new Document(new Rectangle(pagesize.getHeight(), pagesize.getWidth()));
			} else {
				back = new Document(PageSize.A4);
			}
		}else{
			back = new Document(new Rectangle(Float.valueOf(witdh),Float.valueOf(height)));
		}
		
		if (pageRation != null && pageRation.length() > 0) {
			// Splits on runs of spaces or tabs; exactly four values are applied as left, right,
			// top, bottom, e.g. "36 36 54 54". Any other count leaves the document's default
			// margins.
			String[] ratios = pageRation.split("[\\p{Blank}]+");
			if (ratios.length == 4) {
				pagemargin = new float[ratios.length];
				for (int i = 0; i < pagemargin.length; i++) {
					pagemargin[i] = Float.valueOf(ratios[i]);
				}
				back.setMargins(pagemargin[0], pagemargin[1], pagemargin[2], pagemargin[3]);
			}
		}
		return back;
	}

	/**
	 *  增加元素
	 * @param doc
	 * @param pw
	 * @param eles
	 * @throws org.dom4j.DocumentException
	 * @throws com.BriviLin.text.DocumentException
	 * @throws IOException
	 */
	protected void addElements(Document doc, PdfWriter pw, List<?> eles) throws org.dom4j.DocumentException, com.BriviLin.text.DocumentException, IOException {
		// Each entry must be a dom4j Element; names other than table, paragraph and line are
		// ignored.
		for (int i=0; i<eles.size(); i++) {
			Element el = (Element) eles.get(i);
			String elName = el.getName();
			if ("table".equalsIgnoreCase(elName)) {
				PdfPTable table = null;
				String absolute = el.attributeValue("absolute");
				String percent = el.attributeValue("percent");
				String tableWidth = el.attributeValue("tableWidth");
				String borderWidth = el.attributeValue("borderWidth");
				String borderWidthType = el.attributeValue("borderWidthType");
				if (hasText(absolute)) {
					// Fixed point widths, one column per value, e.g. "100,200" gives two columns
					// totalling 300.
					float[] widths = toFloatArray(absolute.split(","));
					table = new PdfPTable(widths.length);
					table.setTotalWidth(widths);
					table.setLockedWidth(true);
				}else {
					if("4.0".equals(version)){
						// Relative widths from percent; the total width is tableWidth if given,
						// else the page width minus margins, e.g. 595 − 36 − 36 = 523 on A4.
						int[] widths = toIntArray(percent.split(","));
						table = new PdfPTable(widths.length);
						table.setWidths(widths);
						
						if (hasText(tableWidth)) {
							table.setTotalWidth(Float.valueOf(tableWidth));
						}else {
							table.setTotalWidth(doc.getPageSize().getWidth() - doc.leftMargin() - doc.rightMargin());
						}
						table.setLockedWidth(true);
					}else{
						// Column count comes from the number of td in the first tr.
						Element tr = (Element)el.selectNodes("tr").get(0);
						List<?> tds = tr.selectNodes("td");
						table = new PdfPTable(tds.size());
						table.setTotalWidth(doc.getPageSize().getWidth() - (doc.leftMargin() + doc.rightMargin()));
						// percent is optional here; without it the table keeps its default
						// relative widths.
						if(percent != null){
							int[] widths = toIntArray(percent.split(","));
							table.setWidths(widths);
						}
						table.setLockedWidth(true);
					}
				}
				String spacingBefore = el.attributeValue("spacingBefore");
				if (hasText(spacingBefore)) {
					table.setSpacingBefore(Float.valueOf(spacingBefore));
				}
				String spacingAfter = el.attributeValue("spacingAfter");
				if (hasText(spacingAfter)) {
					table.setSpacingAfter(Float.valueOf(spacingAfter));
				}
				
				String align = el.attributeValue("align");
				if("left".equalsIgnoreCase(align)){
					table.setHorizontalAlignment(com.BriviLin.text.Element.ALIGN_LEFT);
				}else if("right".equalsIgnoreCase(align)){
					table.setHorizontalAlignment(com.BriviLin.text.Element.ALIGN_RIGHT);
				}else{
					table.setHorizontalAlignment(com.BriviLin.text.Element.ALIGN_CENTER);
				}

				List<?> trs = el.selectNodes("tr");
				for (int j = 0; j < trs.size(); j++) {
					Element tr = (Element) trs.get(j);
					List<?> tds = tr.selectNodes("td");
					for (int k = 0; k < tds.size(); k++) {
						Element td = (Element) tds.get(k);
						// Border attributes are written onto the td before setterObj reads them,
						// so this must come first.
						if (hasText(borderWidth)) {
							addCellBorders(td, j, k, trs.size(), tds.size(), borderWidth, borderWidthType);
						}
						// Each cell is built from the td text, its chunk and paragraph children,
						// and its attributes copied by reflection.
						KGPdfPCell pc = new KGPdfPCell(this,version);
						pc.setText(td.getText());
						pc.setChunks(td.selectNodes("chunk"));
						pc.setParagraphs(td.selectNodes("paragraph"));
						//添加设置
						setterObj(pc, td);
						//创建PdfPCell
						table.addCell(pc.build());
					}
				}
				doc.add(table);
			} else if ("paragraph".equalsIgnoreCase(elName)) {
				Paragraph paragraph = new Paragraph();
				// Only attributes named like Paragraph's own declared fields are applied; the
				// align handling below then sets alignment regardless.
				setterObj(paragraph, el);
				String alignName = el.attributeValue("align");
				if ("center".equalsIgnoreCase(alignName)) {
					paragraph.setAlignment(com.BriviLin.text.Element.ALIGN_CENTER);
				} else if ("right".equals(alignName)) {
					paragraph.setAlignment(com.BriviLin.text.Element.ALIGN_RIGHT);
				} else {
					paragraph.setAlignment(com.BriviLin.text.Element.ALIGN_LEFT);
				}
				String lineHeight = el.attributeValue("lineHeight");
				List<?> chunks = el.selectNodes("chunk");
				for (int j=0; j<chunks.size(); j++) {
					Element chunkEl = (Element) chunks.get(j);
					KGChunk chunk = new KGChunk(this);
					chunk.setText(chunkEl.getText());
					setterObj(chunk, chunkEl);
					Chunk chunk2 = chunk.build2();
					// A paragraph-level lineHeight overrides the line height each chunk got in
					// build2.
					if(hasText(lineHeight)){
						chunk2.setLineHeight(Float.parseFloat(lineHeight));
					}
					paragraph.add(chunk2);
				}
				doc.add(paragraph);
			}else if("line".equalsIgnoreCase(elName)){
				// The line is drawn straight onto the page content at the document's current
				// height less a fixed 4. It spans from the left margin to the page width minus the
				// right margin.
				float y = doc.getCurrentHeight();
				String value = el.attributeValue("value");//为0时画虚线
				PdfContentByte cb = pw.getDirectContent();
				PdfGState gs = new PdfGState();
				gs.setFillOpacity(0.8f);
				cb.setLineWidth(0.5f);//线条粗细
				cb.setGState(gs);
				float fix = 4;
				y=y-fix;
				// Line width and graphics state are set before saveState, so they outlast
				// restoreState; only the dash pattern from value "0" (3 on, 3 off) is undone.
				cb.saveState();
				if("0".equals(value)){
					cb.setLineDash(3, 3,0);
				}
				cb.moveTo(doc.leftMargin(), y);
				cb.lineTo(doc.getPageSize().getWidth() - doc.rightMargin(), y);
				cb.stroke();
				cb.closePathEoFillStroke();
				cb.restoreState();
			}
		}
	}
	/**
	 * 增加表格边框宽度
	 * @param cellEl
	 * @param currentRow
	 * @param currentCell
	 * @param totalRow
	 * @param totalCell
	 * @param borderWidth
	 * @param borderWidthType
	 */
	private void addCellBorders(Element cellEl, int currentRow, int currentCell, int totalRow, int totalCell, String borderWidth, String borderWidthType) {
		// Every cell starts at width 0. "outer" gives top only to the first row and left only to
		// the first cell of a row; any other type gives every cell top and left. The last cell of
		// its row gets right and the last row gets bottom, e.g. in a 2×2 "outer" table cell (0,0)
		// gets top+left and (1,1) right+bottom.
		cellEl.addAttribute("borderWidth", "0");
		if ("outer".equals(borderWidthType)) {
			if (currentRow == 0) {
				cellEl.addAttribute("borderWidthTop", borderWidth);
			}
			if (currentCell == 0) {
				cellEl.addAttribute("borderWidthLeft", borderWidth);
			}
		}else {
			cellEl.addAttribute("borderWidthTop", borderWidth);
			cellEl.addAttribute("borderWidthLeft", borderWidth);
		}
		if (currentCell == totalCell - 1) {
			cellEl.addAttribute("borderWidthRight", borderWidth);
		}
		if (currentRow == totalRow - 1) {
			cellEl.addAttribute("borderWidthBottom", borderWidth);
		}
	}
	public float[] getPagemargin() {
		return pagemargin;
	}

	public void setPagemargin(float[] pagemargin) {
		this.pagemargin = pagemargin;
	}
	private void closeQuietly(Closeable c) {
		try {
			if (c != null) {
				c.close();
			}
		} catch (IOException e) {

		}
	}
	private boolean hasText(String str) {
		boolean flag = false;
		if (str != null && str.length() > 0) {
			flag = true;
		}
		return flag;
	}
	private float[] toFloatArray(String[] strs) {
		float[] back = new float[strs.length];
		for (int i = 0; i < strs.length; i++) {
			back[i] = Float.valueOf(strs[i]);
		}
		return back;
	}
	private int[] toIntArray(String[] strs) {
		int[] back = new int[strs.length];
		for (int i = 0; i < strs.length; i++) {
			back[i] = Integer.valueOf(strs[i]);
		}
		return back;
	}
	/**
	 * 设置值
	 * @param obj
	 * @param el
	 */
	protected static void setterObj(Object obj, Element el) {
		// Only fields declared on the object's runtime class are considered, not inherited ones;
		// each looks up the attribute of the same name.
		Field[] fields = obj.getClass().getDeclaredFields();
		String fieldName;
		for (Field field : fields) {
			fieldName = field.getName();
			setFieldValue(obj, fieldName, el.attributeValue(fieldName));
		}
	}
	/**
	 *  反射设置值
	 * @param obj
	 * @param fieldName
	 * @param fieldValue
	 */
	private static void setFieldValue(Object obj, String fieldName, String fieldValue) {
		// An absent or empty attribute leaves the field's current value.
		if (fieldValue == null || fieldValue.length() == 0) {
			return;
		}
		try {
			Class<?> cls = obj.getClass();
			Field field = cls.getDeclaredField(fieldName);
			Class<?> fieldType = field.getType();
			Object value = null;
			// int/Integer and float/Float are parsed, primitive boolean is true only for "true"
			// ignoring case, and any other type is passed as the raw string.
			if (int.class == fieldType || Integer.class == fieldType) {
				value = Integer.valueOf(fieldValue);
			} else if (float.class == fieldType || Float.class == fieldType) {
				value = Float.valueOf(fieldValue);
			} else if (boolean.class == fieldType) {
				value = Boolean.valueOf(fieldValue);
			} else {
				value = fieldValue;
			}
			// e.g. "fontSize" becomes "setFontSize", looked up as a public method taking the
			// field's exact type. Any failure, such as "abc" for an int field, is wrapped in a
			// RuntimeException.
			String setMethod = "set" + String.valueOf(fieldName.charAt(0)).toUpperCase() + fieldName.substring(1);
			Method method = cls.getMethod(setMethod, fieldType);
			method.invoke(obj, value);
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
	protected PdfTemplate getTotalPage() {
		return totalPage;
	}
	protected void setTotalPage(PdfTemplate totalPage) {
		this.totalPage = totalPage;
	}
	protected String getFontName() {
		return fontName;
	}
	protected void setFontName(String fontName) {
		this.fontName = fontName;
	}
	public Document getDocument() {
		return document;
	}
	public void setDocument(Document document) {
		this.document = document;
	}
}
