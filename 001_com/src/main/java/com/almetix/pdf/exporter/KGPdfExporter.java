/*
 * Turns an XML layout string into a PDF written to an output stream. The markup is loaded first
 * with loadObject or loadObjectFromFile. export then parses it with dom4j, reads the root's
 * version and fontName, and builds the page from its size and margin attributes. It also pulls out
 * the header and footer elements before rendering the remaining children in order. addElements
 * renders table, paragraph and line elements, using cell and chunk builders that are given this
 * exporter, and setterObj copies matching XML attributes onto their fields through setters. The
 * writer, document, margins, font name and total-page template are kept in fields with accessors,
 * and the HeaderFooter page event is also given this exporter.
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

public class KGPdfExporter {

    /**
     * Created in export for the stream passed there; it stays null until export runs.
     */
    private PdfWriter pdfWriter = null;
    private Document document = null;
    private String version;
    private String fontName;
    private HeaderFooter headerFooter;

    /**
     * The header and footer XML elements picked out in export; either one stays null when the
     * markup has none, and both are handed to HeaderFooter.
     */
    private Element header;
    private Element footer;
    /**
     * Only assigned and read through the protected accessors below; export itself never sets it.
     */
    private PdfTemplate totalPage;
    // 页面边距
    private float[] pagemargin;

    /**
     * The raw XML markup that export parses; one of the load methods must set it before export
     * runs.
     */
    private String content;

    /**
     * Protected, so code outside this package and its subclasses obtains instances through
     * getInstance.
     */
    protected KGPdfExporter() {
    }

    /**
     * Delegates creation to KGFacadeCglib and casts the result back to this class.
     */
    public static KGPdfExporter getInstance() {
        return (KGPdfExporter) KGFacadeCglib.getInstance(KGPdfExporter.class);
    }

    /**
     * Stores the markup as given; nothing is parsed until export.
     */
    public void loadObject(String content) {
        this.content = content;
    }

    /**
     * Sizes the buffer from available() and decodes the bytes as UTF-8 into content; the stream is
     * closed in finally even when reading throws.
     */
    public void loadObjectFromFile(String fileName) throws IOException {
        FileInputStream fileInputStream = null;
        try {
            fileInputStream = new FileInputStream(fileName);
            byte[] bytes = new byte[fileInputStream.available()];
            fileInputStream.read(bytes);
            this.content = new String(bytes, "UTF-8");
        } finally {
            close(fileInputStream);
        }

    }

    /**
     * Runs one full export: it parses content, sets up the page and writer, and then separates the
     * header and footer from the body. With version "4.0", the header and footer are elements
     * named header and footer. Otherwise they are table elements whose flag attribute says header
     * or footer. Both page events are registered before document.open, so the first page already
     * receives them.
     */
    @AuthorizationMethod(authEx = true)
    public void export(OutputStream os) throws DocumentException, com.BriviLin.text.DocumentException, IOException {
        org.dom4j.Document document4j = DocumentHelper.parseText(content);
        Element root = document4j.getRootElement();

        // version selects between the two markup dialects here and in addElements; fontName is
        // only stored and exposed through getFontName.
        version = root.attributeValue("version");
        fontName = root.attributeValue("fontName");

        document = getPage(root);
        pdfWriter = PdfWriter.getInstance(document, os);

        // A non-empty backgroundImage attribute adds a page event that paints that image at the
        // start of each page.
        if (isNotBlank(root.attributeValue("backgroundImage"))) {
            pdfWriter.setPageEvent(new PageBackgroundImage(root.attributeValue("backgroundImage")));
        }

        List elements = root.elements();
        // 处理页眉页脚
        for (int i = 0; i < elements.size(); i++) {
            Element element = (Element) elements.get(i);
            String elementName = element.getName();

            if ("4.0".equals(version)) {
                if ("header".equalsIgnoreCase(elementName)) {
                    header = element;
                    // Removing an element shifts the later ones down by one, so i-- makes the loop
                    // check the same index again. For example, removing the header at index 0
                    // moves the next element to 0, and that element is checked next.
                    elements.remove(i--);
                } else if ("footer".equalsIgnoreCase(elementName)) {
                    footer = element;
                    elements.remove(i--);
                }
            } else {
                if ("table".equalsIgnoreCase(elementName)) {
                    String flag = element.attributeValue("flag");
                    if ("header".equalsIgnoreCase(flag)) {
                        header = element;
                        elements.remove(i--);
                    } else if ("footer".equalsIgnoreCase(flag)) {
                        footer = element;
                        elements.remove(i--);
                    }
                }
            }
        }

        // header or footer may still be null here when the markup contains neither.
        headerFooter = new HeaderFooter(header, footer, this);
        pdfWriter.setPageEvent(headerFooter);
        document.open();
        // Only the elements left in the list after the removals above are rendered as body
        // content.
        addElements(document, pdfWriter, elements);
        document.close();

    }

    /**
     * Both width and height must be non-empty for a custom size; an explicit size is used as given
     * and landscape is then ignored. Without it the page is A4, with its sides swapped when
     * landscape is "true" in any case. margin must be exactly four numbers, which are passed to
     * setMargins as left, right, top, bottom and also saved in pagemargin; any other count leaves
     * the margins and pagemargin untouched.
     */
    private Document getPage(Element root) {
        Document document = null;
        boolean landscape = "true".equalsIgnoreCase(root.attributeValue("landscape"));
        String margin = root.attributeValue("margin");

        // 页面大小
        String width = root.attributeValue("width");
        String height = root.attributeValue("height");
        if (width == null || width.length() == 0 || height == null || height.length() == 0) {
            Rectangle pageSize = PageSize.A4;

            if (!landscape) {// 纵
                document = new Document(PageSize.A4);
            } else {// 横
                document = new Document(new Rectangle(pageSize.getHeight(), pageSize.getWidth()));
            }
        } else {
            document = new Document(new Rectangle(Float.valueOf(width), Float.valueOf(height)));
        }
        // 页面边距
        if (margin != null && margin.length() > 0) {
            // Splits on runs of spaces or tabs, so "36 36 54 54" yields four values.
            String[] marginArray = margin.split("[\\p{Blank}]+");
            if (marginArray.length == 4) {
                pagemargin = new float[4];
                for (int i = 0; i < pagemargin.length; i++) {
                    pagemargin[i] = Float.valueOf(marginArray[i]);
                }
                document.setMargins(pagemargin[0], pagemargin[1], pagemargin[2], pagemargin[3]);
            }
        }

        return document;
    }

    /**
     * Renders each body element in order onto the open document. table builds a PdfPTable from its
     * tr/td children, paragraph collects its chunk children, and line strokes a rule across the
     * text width just below the current position. Element names match in any case, and any other
     * name is skipped.
     */
    protected void addElements(Document document, PdfWriter pdfWriter, List elements)
            throws DocumentException, com.BriviLin.text.DocumentException, IOException {

        for (int i = 0; i < elements.size(); i++) {
            Element element = (Element) elements.get(i);
            String elementName = element.getName();

            if ("table".equalsIgnoreCase(elementName)) {
                String absolute = element.attributeValue("absolute");
                String percent = element.attributeValue("percent");
                String tableWidth = element.attributeValue("tableWidth");
                String tableBoderWidth = element.attributeValue("borderWidth");
                String borderWidthType = element.attributeValue("borderWidthType");
                PdfPTable table = null;

                // absolute gives fixed column widths in points, one per column. For example,
                // "100,200" makes two columns 100 and 200 wide, and the width is locked to that
                // layout.
                if (isNotBlank(absolute)) {
                    float[] percentF = string2Float(absolute.split(","));
                    table = new PdfPTable(percentF.length);
                    table.setTotalWidth(percentF);
                    table.setLockedWidth(true);
                } else {

                    // In version 4.0 percent is required here and holds relative column weights.
                    // The total width is tableWidth when given, otherwise the page width between
                    // the left and right margins.
                    if ("4.0".equals(version)) {
                        int[] percenti = string2Int(percent.split(","));
                        table = new PdfPTable(percenti.length);
                        table.setWidths(percenti);
                        if (isNotBlank(tableWidth)) {
                            table.setTotalWidth(Float.valueOf(tableWidth));
                        } else {
                            // For example, an A4 page 595 wide with 36-point left and right
                            // margins gives 523.
                            float pageWidth = document.getPageSize().getWidth() - (document.leftMargin() + document.rightMargin());
                            table.setTotalWidth(pageWidth);
                        }
                        table.setLockedWidth(true);
                    } else {
                        // 列数取自第一行
                        List trs = element.selectNodes("tr");
                        // The column count comes from the first tr's td children, so the table
                        // needs at least one tr; percent is optional in this dialect.
                        Element tr = (Element) trs.get(0);
                        table = new PdfPTable(tr.selectNodes("td").size());
                        table.setTotalWidth(document.getPageSize().getWidth() - (document.leftMargin() + document.rightMargin()));
                        if (percent != null) {
                            table.setWidths(string2Int(percent.split(",")));
                        }
                        table.setLockedWidth(true);
                    }
                }

                String spacingBefore = element.attributeValue("spacingBefore");
                // spacingBefore and spacingAfter are optional point values; when blank, nothing is
                // set.
                if (isNotBlank(spacingBefore)) {
                    table.setSpacingBefore(Float.valueOf(spacingBefore));
                }
                String spacingAfter = element.attributeValue("spacingAfter");
                if (isNotBlank(spacingAfter)) {
                    table.setSpacingAfter(Float.valueOf(spacingAfter));
                }
                String align = element.attributeValue("align");
                // Anything other than left or right, including a missing align, centers the table.
                if ("left".equalsIgnoreCase(align)) {
                    table.setHorizontalAlignment(PdfPTable.ALIGN_LEFT);
                } else if ("right".equalsIgnoreCase(align)) {
                    table.setHorizontalAlignment(PdfPTable.ALIGN_RIGHT);
                } else {
                    table.setHorizontalAlignment(PdfPTable.ALIGN_CENTER);
                }
                List trs = element.selectNodes("tr");
                for (int k = 0; k < trs.size(); k++) {
                    Element tr = (Element) trs.get(k);
                    List tds = tr.selectNodes("td");
                    for (int j = 0; j < tds.size(); j++) {
                        Element td = (Element) tds.get(j);
                        // Border attributes are written onto the td before setterObj runs below,
                        // so they reach the cell like any attribute given in the markup.
                        if (isNotBlank(tableBoderWidth)) {
                            setTableBorderWidth(td, k, j, trs.size(), tds.size(), tableBoderWidth, borderWidthType);
                        }
                        // Each cell gets the td's own text plus its chunk and paragraph children,
                        // and setterObj then copies any td attribute whose name matches a
                        // KGPdfPCell field.
                        KGPdfPCell kgCell = new KGPdfPCell(this, version);
                        kgCell.setText(td.getText());

                        List chunks = td.selectNodes("chunk");
                        kgCell.setChunks(chunks);

                        List paragraphs = td.selectNodes("paragraph");
                        kgCell.setParagraphs(paragraphs);

                        setterObj(kgCell, td);

                        // Cells fill the table row by row, left to right, in the order the td
                        // elements appear.
                        table.addCell(kgCell.build());
                    }
                }

                document.add(table);
            }
            // 渲染文本
            else if ("paragraph".equalsIgnoreCase(elementName)) {
                Paragraph paragraph = new Paragraph();
                setterObj(paragraph, element);
                String align = element.attributeValue("align");
                // center matches in any case, but right only in lower case; anything else, or no
                // align at all, left-aligns.
                if ("center".equalsIgnoreCase(align)) {
                    paragraph.setAlignment(Paragraph.ALIGN_CENTER);
                } else if ("right".equals(align)) {
                    paragraph.setAlignment(Paragraph.ALIGN_RIGHT);
                } else {
                    paragraph.setAlignment(Paragraph.ALIGN_LEFT);
                }

                // A paragraph-level lineHeight is applied to each chunk after the chunk is built.
                String lineHeight = element.attributeValue("lineHeight");
                List list = element.selectNodes("chunk");
                for (int j = 0; j < list.size(); j++) {
                    Element chunk = (Element) list.get(j);
                    KGChunk kgChunk = new KGChunk(this);
                    kgChunk.setText(chunk.getText());
                    setterObj(kgChunk, chunk);

                    Chunk chunkElment = kgChunk.build2();
                    // 行高
                    if (isNotBlank(lineHeight)) {
                        chunkElment.setLineHeight(Float.parseFloat(lineHeight));
                    }

                    paragraph.add(chunkElment);
                }

                document.add(paragraph);
            }// 渲染分栏线
            else if ("line".equalsIgnoreCase(elementName)) {
                // The rule is drawn on the writer's direct content 4 points below
                // getCurrentHeight(), from the left margin to the page width minus the right
                // margin. A value of "0" makes it dashed, 3 on and 3 off.
                float currentHeight = document.getCurrentHeight();
                String val = element.attributeValue("value");

                PdfContentByte contentByte = pdfWriter.getDirectContent();
                PdfGState pdfGState = new PdfGState();
                pdfGState.setFillOpacity(0.8f);// 设置透明度为0.8

                contentByte.setLineWidth(0.5f);// 线宽
                contentByte.setGState(pdfGState);

                currentHeight = currentHeight - 4.0f;
                // saveState and restoreState confine the dash pattern to this rule. Line width and
                // opacity are set before saveState, so they remain in effect afterwards.
                contentByte.saveState();
                if ("0".equals(val)) {
                    contentByte.setLineDash(3.0f, 3.0f, 0.0f);
                }

                contentByte.moveTo(document.leftMargin(), currentHeight);
                contentByte.lineTo(document.getPageSize().getWidth() - document.rightMargin(), currentHeight);
                contentByte.stroke();

                contentByte.closePathEoFillStroke();
                contentByte.restoreState();
            }
        }

    }

    /**
     * Writes border attributes onto the td so each shared edge is drawn once. borderWidth is
     * zeroed, and then each cell gets a top and left border, or for "outer" only the first row
     * gets a top and the first column a left. The last column adds a right border and the last row
     * a bottom one. For example, in a 2x2 "outer" table, cell (0,0) gets top and left and (1,1)
     * gets right and bottom, so only the frame is drawn.
     */
    private void setTableBorderWidth(Element td, int k, int j, int trsSize, int tdsSize, String tableBoderWidth, String borderWidthType) {
        td.addAttribute("borderWidth", "0");

        if ("outer".equals(borderWidthType)) {
            if (k == 0) {
                td.addAttribute("borderWidthTop", tableBoderWidth);
            }

            if (j == 0) {
                td.addAttribute("borderWidthLeft", tableBoderWidth);
            }
        } else {
            td.addAttribute("borderWidthTop", tableBoderWidth);
            td.addAttribute("borderWidthLeft", tableBoderWidth);
        }

        if (j == tdsSize - 1) {
            td.addAttribute("borderWidthRight", tableBoderWidth);
        }

        if (k == trsSize - 1) {
            td.addAttribute("borderWidthBottom", tableBoderWidth);
        }

    }

    public float[] getPagemargin() {
        return pagemargin;
    }

    public void setPagemargin(float[] pagemargin) {
        this.pagemargin = pagemargin;
    }

    /**
     * Closes quietly: a null argument is ignored and an IOException from close is dropped.
     */
    private void close(Closeable able) {

        try {
            if (able != null) {
                able.close();
            }
        } catch (IOException e) {

        }

    }

    /**
     * True for any non-null, non-empty string, so a string of only spaces counts as not blank.
     */
    private boolean isNotBlank(String val) {
        boolean ret = false;
        if (val != null && val.length() > 0) {
            ret = true;
        }
        return ret;
    }

    /**
     * Each piece is parsed with Float.valueOf; a non-numeric piece throws NumberFormatException.
     */
    private float[] string2Float(String[] vals) {
        float[] floats = new float[vals.length];
        for (int i = 0; i < vals.length; i++) {
            floats[i] = Float.valueOf(vals[i]);
        }
        return floats;
    }

    /**
     * Integer.valueOf does not trim, so a padded list such as "1, 2" throws NumberFormatException.
     */
    private int[] string2Int(String[] vals) {
        int[] floats = new int[vals.length];
        for (int i = 0; i < vals.length; i++) {
            floats[i] = Integer.valueOf(vals[i]);
        }
        return floats;
    }

    /**
     * For each field declared directly on the object's class, excluding inherited ones, it looks
     * up an attribute of the same name and passes it to setter; absent or empty attributes leave
     * the field alone. For example, fontSize="12" on an object whose class declares float fontSize
     * ends in setFontSize(12.0f).
     */
    protected static void setterObj(Object obj, Element element) {
        Field[] fields = obj.getClass().getDeclaredFields();
        Field[] fields1 = fields;
        int length = fields.length;
        for (int i = 0; i < length; i++) {
            Field field = fields1[i];
            String name = field.getName();
            // 动态set相关的属性
            String val = element.attributeValue(name);
            setter(obj, name, val);
        }
    }

    /**
     * val is converted by the field's declared type: int or Integer, float or Float, primitive
     * boolean, and otherwise the string itself. The method is found as "set" plus the name with
     * its first letter capitalized, taking exactly that type. Any failure, such as a bad number or
     * no public setter, is rethrown wrapped in a RuntimeException.
     */
    private static void setter(Object obj, String name, String val) {
        if (val == null || val.length() == 0) {
            return;
        }
        try {
            Field field = obj.getClass().getDeclaredField(name);
            Class<?> clazz = field.getType();
            Object args = null;
            if (clazz == int.class || clazz == Integer.class) {
                args = Integer.valueOf(val);
            } else if (clazz == float.class || clazz == Float.class) {
                args = Float.valueOf(val);
            } else if (clazz == boolean.class) {
                args = Boolean.valueOf(val);
            } else {
                args = val;
            }

            String methodName = new StringBuilder("set").append(String.valueOf(name.charAt(0)).toUpperCase())
                    .append(name.substring(1)).toString();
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
