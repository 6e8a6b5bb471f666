/*
 * Adds annotations to a PDF from JSON records. before() parses every JSON array string in
 * postilArray into KGPostil objects and groups them by page number in pagePostils. execute() reads
 * that map for one page, so before() must have run for anything to be added. For each record on
 * the page it builds a PDF annotation chosen by styleId: a text note with popup (0), a stamp (12
 * or 99), a sound annotation (17) or typewriter free text (2). The page's Rotate entry is forced
 * to 0 while annotations are added and written back afterwards. The private helpers build icon
 * form streams, sound streams and template rotation matrices.
 */
package com.almetix.pdf.executes.postil;

import com.BriviLin.awt.geom.AffineTransform;
import com.BriviLin.text.BaseColor;
import com.BriviLin.text.DocumentException;
import com.BriviLin.text.Image;
import com.BriviLin.text.Rectangle;
import com.BriviLin.text.pdf.BaseFont;
import com.BriviLin.text.pdf.PdfAnnotation;
import com.BriviLin.text.pdf.PdfAppearance;
import com.BriviLin.text.pdf.PdfArray;
import com.BriviLin.text.pdf.PdfBorderDictionary;
import com.BriviLin.text.pdf.PdfDictionary;
import com.BriviLin.text.pdf.PdfGState;
import com.BriviLin.text.pdf.PdfIndirectObject;
import com.BriviLin.text.pdf.PdfName;
import com.BriviLin.text.pdf.PdfNumber;
import com.BriviLin.text.pdf.PdfReader;
import com.BriviLin.text.pdf.PdfStamper;
import com.BriviLin.text.pdf.PdfStream;
import com.BriviLin.text.pdf.PdfString;
import com.BriviLin.text.pdf.PdfTemplate;
import com.BriviLin.text.pdf.PdfTransparencyGroup;
import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.almetix.encrypt.KGBase64;
import com.almetix.pdf.KGExecute;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.zip.Deflater;

import org.kg.bouncycastle.util.encoders.Hex;

public class PdfPostil extends KGExecute {

	/**
	 * Each element is the text of one JSON array of annotation objects; when null, before()
	 * returns at once and pagePostils stays empty.
	 */
	private List<String> postilArray = null;

	public void setPostilArray(List<String> postilArray) {
		this.postilArray = postilArray;
	}

	public List<String> getPostilArray() {
		return postilArray;
	}

	/**
	 * Page number to the annotation records for that page, in parse order; nothing in this class
	 * clears it, so each call to before() appends more records.
	 */
	private Map<Integer, List<KGPostil>> pagePostils = new HashMap<Integer, List<KGPostil>>();

	/**
	 * 在每页开始处理之前
	 * 
	 * @param reader 待处理的pdf内容
	 * 
	 * @param stamper 处理后的pdf内容
	 * 
	 */
	@Override
	protected void before(PdfReader reader, PdfStamper stamper) throws DocumentException, IOException {
		if (this.postilArray == null)
			return;
		for (String postil : this.postilArray) {
			// 解析json格式
			JSONArray objectArray = (JSONArray) JSON.parse(postil);
			for (int i = 0; i < objectArray.size(); i++) {
				JSONObject jsonObject = objectArray.getJSONObject(i);
				// 解析批注
				KGPostil kgPostil = JSON.parseObject(jsonObject.toJSONString(), KGPostil.class);
				int pageIndex = kgPostil.getPageNo();
				// The list for a page is created on first use, so records for one page may come
				// from several strings in postilArray and keep their order.
				List<KGPostil> pagePostil = this.pagePostils.get(pageIndex);
				if (pagePostil == null) {
					pagePostil = new ArrayList<KGPostil>();
					this.pagePostils.put(pageIndex, pagePostil);
				}
				pagePostil.add(kgPostil);
			}
		}
	}

	/**
	 * 在每一页具体的处理过程
	 * 
	 * @param reader 待处理的pdf内容
	 * 
	 * @param stamper 处理后的pdf内容
	 * 
	 * @param pageIndex
	 *            当前处理的页码序号
	 */
	@Override
	protected void execute(PdfReader reader, PdfStamper stamper, int pageIndex) throws DocumentException, IOException {
		// Pages without records are left unchanged, including their rotation.
		List<KGPostil> postils = this.pagePostils.get(pageIndex);
		if (postils == null)
			return;
		int rotation = reader.getPageRotation(pageIndex);
		PdfDictionary pdfDictionary = reader.getPageN(pageIndex);
		// The original value stays in rotation and is restored after the loop, so the rects and
		// page size are used while the page reports no rotation.
		if (rotation != 0) {
			pdfDictionary.put(PdfName.ROTATE, new PdfNumber(0));
		}
		Rectangle pageSize = reader.getPageSize(pageIndex);
		// 添加批注
		for (KGPostil postil : postils) {
			Rectangle rect = postil.getRect();
			String time = postil.getCreateTime();
			// Removes separators, so an input shaped like yyyy-MM-dd HH:mm:ss becomes
			// yyyyMMddHHmmss; the +08'00' offset is fixed whatever the input holds.
			time = time.replaceAll("-", "");
			time = time.replaceAll(":", "");
			time = time.replaceAll(" ", "");
			String theTime = "D:" + time + "+08'00'";
			Rectangle rectangle = null;
			// 普通文本
			if (postil.getStyleId() == 0) {
				String authorName = postil.getAuthorName();
				String annotContent = postil.getAnnotContent();
				// 添加注释
				PdfAnnotation pdfAnnotation = PdfAnnotation.createText(stamper.getWriter(), rect, authorName,
						annotContent, false, null);
				// 设置注释的标志位
				pdfAnnotation.setFlags(PdfAnnotation.FLAGS_PRINT);
				pdfAnnotation.put(PdfName.TYPE, PdfName.ANNOT);// 注释
				pdfAnnotation.put(PdfName.CREATIONDATE, new PdfString(theTime));
				// A fresh random UUID is used, so every run gives the note a new unique name.
				pdfAnnotation.put(PdfName.NM, new PdfString(UUID.randomUUID().toString()));
				pdfAnnotation.put(PdfName.NAME, new PdfName("Comment"));
				// UnicodeBig writes the author as UTF-16, so non-Latin names are kept.
				pdfAnnotation.put(PdfName.T, new PdfString(authorName, "UnicodeBig"));
				// Colour components are in the range 0 to 1, so 1 1 0 is yellow.
				int[] RGB = new int[] { 1, 1, 0 };// 设置背景颜色
				PdfArray color = new PdfArray();
				color.add(RGB);
				pdfAnnotation.put(PdfName.C, color);
				PdfDictionary dictionary = new PdfDictionary();
				KGBase64 base64 = new KGBase64();
				String normal = "MCBHIDEgMSAwIHJnIDAgaSAwLjYwIHcgNCBNIDEgaiAwIEogW10wIGQgIDE5LjYyIDcuNTIgbSAxOS42MiA1LjcyIDE4LjEyIDQuMjYgMTYuMjggNC4yNiBjIDkuMDcgNC4yNSBsIDQuOTMgMC4zMiBsIDYuMDMgNC4yNiBsIDMuNzAgNC4yNiBsIDEuODYgNC4yNiAwLjM2IDUuNzIgMC4zNiA3LjUyIGMgMC4zNiAxNC4zNyBsIDAuMzYgMTYuMTcgMS44NiAxNy42MyAzLjcwIDE3LjYzIGMgMTYuMjggMTcuNjMgbCAxOC4xMiAxNy42MyAxOS42MiAxNi4xNyAxOS42MiAxNC4zNyBjIDE5LjYyIDcuNTIgbCBoIEIgMCBnIDMuODcgMTQuNDEgbSAzLjcwIDE0LjQxIDMuNTcgMTQuMjggMy41NyAxNC4xMSBjIDMuNTcgMTMuOTUgMy43MCAxMy44MSAzLjg3IDEzLjgxIGMgMTYuMTAgMTMuODEgbCAxNi4yNyAxMy44MSAxNi40MSAxMy45NSAxNi40MSAxNC4xMSBjIDE2LjQxIDE0LjI4IDE2LjI3IDE0LjQxIDE2LjEwIDE0LjQxIGMgMy44NyAxNC40MSBsIGggZiAzLjg3IDExLjIzIG0gMy43MCAxMS4yMyAzLjU3IDExLjEwIDMuNTcgMTAuOTMgYyAzLjU3IDEwLjc2IDMuNzAgMTAuNjMgMy44NyAxMC42MyBjIDE2LjEwIDEwLjYzIGwgMTYuMjcgMTAuNjMgMTYuNDEgMTAuNzYgMTYuNDEgMTAuOTMgYyAxNi40MSAxMS4xMCAxNi4yNyAxMS4yMyAxNi4xMCAxMS4yMyBjIDMuODcgMTEuMjMgbCBoIGYgMy44NyA4LjA1IG0gMy43MCA4LjA1IDMuNTcgNy45MSAzLjU3IDcuNzUgYyAzLjU3IDcuNTggMy43MCA3LjQ1IDMuODcgNy40NSBjIDEyLjg0IDcuNDUgbCAxMy4wMSA3LjQ1IDEzLjE1IDcuNTggMTMuMTUgNy43NSBjIDEzLjE1IDcuOTEgMTMuMDEgOC4wNSAxMi44NCA4LjA1IGMgMy44NyA4LjA1IGwgaCBm";
				// The decoded bytes become the body of the icon's form stream, drawn inside a 20
				// by 18 box as the normal appearance.
				byte[] normalData = base64.decode(normal);
				PdfIndirectObject indirectObject = createIconForm(stamper, normalData, 20, 18);
				dictionary.put(PdfName.N, indirectObject.getIndirectReference());
				pdfAnnotation.put(PdfName.AP, dictionary);
				// 弹出情况
				rectangle = new Rectangle(pageSize.getWidth() - 180, rect.getBottom() - 120, pageSize.getWidth(),
						rect.getBottom());
				PdfAnnotation pdfAnnotationPopup = PdfAnnotation.createPopup(stamper.getWriter(), rectangle, null,
						false);
				// Parent and Popup point at each other, and both annotations must be added to the
				// page.
				pdfAnnotationPopup.put(PdfName.PARENT, pdfAnnotation.getIndirectReference());
				pdfAnnotation.put(PdfName.POPUP, pdfAnnotationPopup.getIndirectReference());
				stamper.addAnnotation(pdfAnnotation, pageIndex);
				stamper.addAnnotation(pdfAnnotationPopup, pageIndex);
			} else if (postil.getStyleId() == 12 || postil.getStyleId() == 99) {// 印章与签章
				PdfAnnotation pdfAnnotation = PdfAnnotation.createStamp(stamper.getWriter(), rect, "", "");
				pdfAnnotation.put(PdfName.TYPE, PdfName.ANNOT);// 注释
				// Overwrites the subtype set by createStamp with the record's style name.
				pdfAnnotation.put(PdfName.SUBTYPE, new PdfName(postil.getStyleName()));// 名称
				pdfAnnotation.put(PdfName.T, new PdfString(postil.getAuthorName(), "UnicodeBig"));// 标题、作者
				pdfAnnotation.put(PdfName.CREATIONDATE, new PdfString(theTime));// 注释创建日期和时间.
				// Optional entries are written only when the record's value is non-empty.
				if (postil.getUniqueName() != null && !"".equals(postil.getUniqueName().toString()))
					pdfAnnotation.put(PdfName.NM, new PdfString(postil.getUniqueName()));// 唯一名称
				if (postil.getAnnotInfo() != null && !"".equals(postil.getAnnotInfo().toString()))
					pdfAnnotation.put(new PdfName("AnnotInfo"), new PdfString(postil.getAnnotInfo()));// 电子印章预留串
				// The template has the rect's size and is the stamp's normal appearance in both
				// branches below.
				PdfTemplate pdfTemplate = PdfTemplate.createTemplate(stamper.getWriter(), rect.getWidth(),
						rect.getHeight());
				if (postil.getAnnotSignature() != null && !"".equals(postil.getAnnotSignature().toString())) {// 如果是特殊印章
					// For quarter-turn pages the template is rebuilt with width and height
					// swapped, to match the matrix set later by rotationApp.
					if (rotation == 90 || rotation == 270) {// 如果是以90旋转角
						pdfTemplate = PdfTemplate.createTemplate(stamper.getWriter(), rect.getHeight(), rect.getWidth());
					}
					pdfAnnotation.setAppearance(PdfName.N, pdfTemplate);// 直接替换
					PdfGState pdfGState = new PdfGState();
					// Multiply blending lets the underlying page show through the white parts of
					// the stamp.
					pdfGState.setBlendMode(PdfGState.BM_MULTIPLY);
					pdfTemplate.setGState(pdfGState);
					// annotSignature holds hex-encoded image bytes.
					Image image = Image.getInstance(Hex.decode(postil.getAnnotSignature()));
					if (postil.getSmaskData() != null && postil.getSmaskData().length() > 0) {
						// An optional hex image is made into a mask and attached to the main
						// image.
						Image imageMask = Image.getInstance(Hex.decode(postil.getSmaskData()));
						imageMask.makeMask();
						image.setImageMask(imageMask);
					}
					/*******************************************************************
					 * 缩放
					 */
					// 算比例
					float beishu = min(rect.getWidth() / image.getWidth(), rect.getHeight() / image.getHeight());// 高宽，取最小值
					if (rotation == 90 || rotation == 270) {// 如果是以90旋转角
						beishu = min(rect.getHeight() / image.getWidth(), rect.getWidth() / image.getHeight());
					}
					// 居中
					float marginLeft1 = (rect.getWidth() - image.getWidth() * beishu) / 2;
					// Centering margins; in the example above marginLeft is (100 - 50) / 2 = 25
					// and marginTop is 0.
					float marginTop1 = (rect.getHeight() - image.getHeight() * beishu) / 2;
					// 避免负数
					marginLeft1 = max(marginLeft1, 0);
					marginTop1 = max(marginTop1, 0);
					if (rotation == 90 || rotation == 270) {// 交换xy
						// For quarter-turn pages the margins are measured against the swapped
						// dimensions.
						marginLeft1 = max((rect.getHeight() - image.getWidth() * beishu) / 2, 0);
						marginTop1 = max((rect.getWidth() - image.getHeight() * beishu) / 2, 0);
					}
					// The matrix scales the image to its drawn size; marginTop is the offset from
					// the template's bottom edge.
					pdfTemplate.addImage(image, image.getWidth() * beishu, 0, 0, image.getHeight() * beishu, marginLeft1,
							marginTop1);
					rotationApp(pdfTemplate, rotation);
				} else {
					// Without a signature image, annotContent is taken as raw content-stream
					// operators.
					pdfAnnotation.setAppearance(PdfName.N, pdfTemplate);
					// 常规模式
					PdfGState pdfGState = new PdfGState();
					pdfGState.setBlendMode(PdfGState.BM_MULTIPLY);
					pdfTemplate.setGState(pdfGState);
					PdfTemplate pdfTemplateApp = PdfTemplate.createTemplate(stamper.getWriter(), rect.getWidth(),
							rect.getHeight());
					// getBytes uses the platform's default charset.
					pdfTemplateApp.add(postil.getAnnotContent().getBytes());// 显示内容
					PdfTemplate pdfTemplateApp1 = PdfTemplate.createTemplate(stamper.getWriter(), rect.getWidth(),
							rect.getHeight());
					pdfTemplateApp1.addTemplate(pdfTemplateApp, 0, 0);
					// The content is wrapped in a template that is a transparency group, then
					// drawn into the multiply-blended appearance.
					pdfTemplateApp1.setGroup(new PdfTransparencyGroup());
					pdfTemplate.addTemplate(pdfTemplateApp1, 0, 0);
				}
				// Sets only the print flag as the annotation's flags.
				pdfAnnotation.put(PdfName.F, new PdfNumber(PdfAnnotation.FLAGS_PRINT));
				stamper.addAnnotation(pdfAnnotation, pageIndex);
			} else if (postil.getStyleId() == 17) {// 语音批注
				PdfAnnotation pdfAnnotation = new PdfAnnotation(stamper.getWriter(), rect);
				pdfAnnotation.put(PdfName.TYPE, PdfName.ANNOT);// 注释
				pdfAnnotation.put(PdfName.SUBTYPE, new PdfName("Sound"));// 名称
				// The unique name comes from the record's unType value.
				pdfAnnotation.put(PdfName.NM, new PdfString(postil.getUnType()));// 唯一名称
				pdfAnnotation.put(PdfName.T, new PdfString(postil.getAuthorName(), "UnicodeBig"));// 标题、作者
				pdfAnnotation.put(PdfName.CREATIONDATE, new PdfString(theTime));// 注释创建日期和时间.
				pdfAnnotation.put(PdfName.F, new PdfNumber(PdfAnnotation.FLAGS_PRINT));
				int[] RGB = new int[] { 1, 1, 0 };// 设置背景颜色
				PdfArray color = new PdfArray();
				color.add(RGB);
				pdfAnnotation.put(PdfName.C, color);
				PdfDictionary ent = new PdfDictionary();
				KGBase64 base64 = new KGBase64();
				String normal = "MCBHIDAgaSAwLjU5IHcgNCBNIDAgaiAxIEogW10wIGQgIDEyLjA4IDkuNjggbSAxNC42MSA3LjkwIDEyLjA4IDUuMzcgdiBTIDEzLjc3IDExLjk5IG0gMTkuMDUgOC4yOSAxMy43NyAzLjAxIHYgUyAxNS43NCAxNC41NiBtIDI0LjEwIDguNzAgMTUuNzQgMC4zNSB2IFMgMS4wMDAwIDEuMDAwMCAwLjAwMDAgcmcgMSBqIDAgSiAgOS42OCAxNC4zOCBtIDUuNDMgMTAuMDUgbCA1LjQzIDEwLjA1IGwgMC4zOCAxMC4wNSBsIDAuMzggNS4wMSBsIDUuNDMgNS4wMSBsIDUuNDMgNS4wMyBsIDkuNjggMC43MCBsIDkuNjggMTQuMzggbCBoIEIgMC4yIHcgMCBqICA1LjE5IDEwLjA3IG0gNS4xOSA1LjA5IGwgUw==";
				// Decoded bytes form the speaker icon's appearance stream in a 20 by 15 box.
				byte[] normalData = base64.decode(normal);
				PdfIndirectObject indirectObject = createIconForm(stamper, normalData, 20, 15);
				ent.put(PdfName.N, indirectObject.getIndirectReference());
				pdfAnnotation.put(PdfName.AP, ent);
				// 1. 将原来的字符(两个字符代表一个字节，所以hex的数据长度应该是数据长度的二倍) 数据做一个顺序调整
				byte[] soundData = Hex.decode(postil.getSoundData());
				// Swaps each adjacent byte pair, so 01 02 03 04 becomes 02 01 04 03; a trailing
				// odd byte stays in place.
				for (int i = 0; i + 1 < soundData.length; i += 2) {
					byte temp = soundData[i];
					soundData[i] = soundData[i + 1];
					soundData[i + 1] = temp;
				}
				// 2.声音流
				PdfIndirectObject[] fileRef = { null };
				PdfIndirectObject soundIndirectObj = createSoundStream(stamper, soundData, postil);
				fileRef[0] = soundIndirectObj;
				// The Sound entry refers to the compressed sound stream added to the document
				// body.
				pdfAnnotation.put(new PdfName("Sound"), fileRef[0].getIndirectReference());
				stamper.addAnnotation(pdfAnnotation, pageIndex);
			} else if (postil.getStyleId() == 2) {// 打字批注
				// The colour is parsed as a decimal integer and passed to BaseColor as one packed
				// value; the size is also parsed from text.
				int fontColor = Integer.parseInt(postil.getFontColor());
				float fontSize = Float.parseFloat(postil.getFontSize());
				String content = postil.getAnnotContent();
				// A CJK font that is not embedded (third argument false).
				BaseFont font = BaseFont.createFont("STSongStd-Light", "UniGB-UCS2-H", false);
				PdfAnnotation pdfAnnotation = new PdfAnnotation(stamper.getWriter(), rect);
				pdfAnnotation.put(PdfName.SUBTYPE, PdfName.FREETEXT);
				pdfAnnotation.put(PdfName.CONTENTS, new PdfString(content, "UnicodeBig"));
				String regex = "\\n";
				// The content is split on newline characters; each piece is drawn as its own line.
				String[] split = content.split(regex);
				PdfAppearance tp = PdfAppearance.createAppearance(stamper.getWriter(), rect.getWidth(),
						rect.getHeight());
				tp.setColorFill(new BaseColor(fontColor));
				tp.setFontAndSize(font, fontSize);
				// This rectangle is built from font descriptor values 5 to 8 for the chosen size,
				// and its height is the step between lines.
				Rectangle rectTofd = new Rectangle(font.getFontDescriptor(5, fontSize),
						font.getFontDescriptor(6, fontSize), font.getFontDescriptor(7, fontSize),
						font.getFontDescriptor(8, fontSize));
				// The starting baseline is taken from this rectangle's bottom and descriptor value
				// 3.
				float size = -rectTofd.getBottom() - font.getFontDescriptor(3, fontSize);
				// 从最后一行开始自下而上绘制
				for (int i = split.length - 1; i >= 0; i--) {
					tp.beginText();
					tp.moveText(0, size);
					tp.showText(split[i]);
					tp.endText();
					size += rectTofd.getHeight();
				}
				pdfAnnotation.setAppearance(PdfAnnotation.APPEARANCE_NORMAL, tp);
				// Width 0 means no border is drawn.
				pdfAnnotation.setBorderStyle(new PdfBorderDictionary(0, PdfBorderDictionary.STYLE_SOLID));
				pdfAnnotation.put(new PdfName("IT"), new PdfName("FreeTextTypewriter"));
				pdfAnnotation.put(PdfName.T, new PdfString(postil.getAuthorName(), "UnicodeBig"));
				pdfAnnotation.put(PdfName.CREATIONDATE, new PdfString(theTime));
				stamper.addAnnotation(pdfAnnotation, pageIndex);
			} else {
				// Any other styleId stops processing of the page with an exception; annotations
				// already added for earlier records stay.
				throw new RuntimeException("目前不支持该类型：styleId=" + postil.getStyleId() + "  styleName=" + postil.getStyleName());
			}
		}
		// Restores the rotation value that was read before the loop.
		if (rotation != 0) {
			pdfDictionary.put(PdfName.ROTATE, new PdfNumber(rotation));
		}
	}

	private float min(float a, float b) {
		return a < b ? a : b;
	}

	private float max(float a, float b) {
		return a > b ? a : b;
	}
	/**
	 * 图标外观表单创建
	 * 
	 * @throws IOException
	 */
	private PdfIndirectObject createIconForm(PdfStamper stamper, byte[] data, int bBoxWidth, int bBoxHeight)
			throws IOException {
		PdfStream s;
		PdfIndirectObject obj;
		// Wraps the content bytes as a form XObject. Its BBox runs from 0,0 to the given size, it
		// has an identity matrix and a ProcSet resource dictionary, and Length is set to the data
		// size. It is written to the document body, and callers place the returned object's
		// reference under the annotation's AP N entry.
		s = new PdfStream(data);
		s.put(PdfName.SUBTYPE, PdfName.FORM);
		s.put(PdfName.TYPE, PdfName.XOBJECT);
		s.put(PdfName.BBOX, new PdfArray(new int[] { 0, 0, bBoxWidth, bBoxHeight }));
		s.put(PdfName.MATRIX, new PdfArray(new int[] { 1, 0, 0, 1, 0, 0 }));
		s.put(PdfName.FORMTYPE, new PdfNumber(1));
		PdfDictionary resources = new PdfDictionary();
		PdfArray procset = new PdfArray();
		procset.add(new PdfName("PDF"));
		procset.add(new PdfName("Text"));
		procset.add(new PdfName("ImageB"));
		procset.add(new PdfName("ImageC"));
		procset.add(new PdfName("ImageI"));
		resources.put(PdfName.PROCSET, procset);
		s.put(PdfName.RESOURCES, resources);
		s.put(PdfName.LENGTH, new PdfNumber(data.length));
		obj = stamper.getWriter().addToBody(s);
		return obj;
	}

	/**
	 * 声音流创建
	 * 
	 * @throws IOException
	 */
	private PdfIndirectObject createSoundStream(final PdfStamper stamper, byte[] data, KGPostil postil)
			throws IOException {
		PdfStream s;
		PdfIndirectObject obj;
		// Builds a sound stream whose R, B and C entries come from the record's rate, bits per
		// sample and channels, with E set to Signed and Type set to the style name. The data is
		// flate-compressed at best speed before being written to the body.
		s = new PdfStream(data);
		s.put(PdfName.R, new PdfNumber(postil.getAnnotRate()));
		s.put(PdfName.B, new PdfNumber(postil.getAnnotBitspersample()));
		s.put(PdfName.C, new PdfNumber(postil.getAnnotChannels()));
		s.put(PdfName.TYPE, new PdfName(postil.getStyleName()));
		s.put(PdfName.E, new PdfName("Signed"));
		s.flateCompress(Deflater.BEST_SPEED);
		obj = stamper.getWriter().addToBody(s);
		return obj;
	}
	/**
	 * 功能: 页面旋转
	 */
	protected void rotationApp(PdfTemplate pdfTemplate, int rotation) {
		if (rotation != 0) {
			AffineTransform aft = null;
			// The remainder keeps the sign, so 450 maps to 90 but -90 stays -90 and reaches the
			// default branch, which throws.
			switch (rotation % 360) { // 坑1 小于0的情况
			case 0:
				break;
			case 90:
				// The matrix 0 1 -1 0 maps x,y to -y,x, a quarter turn counterclockwise with no
				// translation; 180 and 270 follow the same pattern.
				aft = new AffineTransform(0, 1, -1, 0, 0, 0);
				break;
			case 180:
				aft = new AffineTransform(-1, 0, 0, -1, 0, 0);
				break;
			case 270:
				aft = new AffineTransform(0, -1, 1, 0, 0, 0);
				break;
			default:
				throw new IllegalArgumentException("not suport the rotation : " + rotation);
			}
			if (aft != null) {
				double[] aftDouble = new double[6];
				// getMatrix fills m00, m10, m01, m11, m02 and m12, which is the a b c d e f order
				// setMatrix expects.
				aft.getMatrix(aftDouble);
				pdfTemplate.setMatrix((float) aftDouble[0], (float) aftDouble[1], (float) aftDouble[2],
						(float) aftDouble[3], (float) aftDouble[4], (float) aftDouble[5]);
			}
		}
	}
}
