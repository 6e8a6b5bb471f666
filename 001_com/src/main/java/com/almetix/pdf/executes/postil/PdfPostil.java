/*
 * Converts annotation records given as JSON into PDF annotations added through a PdfStamper.
 * before parses each JSON array string in postilArray into KGPostil objects and groups them by
 * page number in pagePostils. execute, given a page number, reads that page's group and builds one
 * annotation per record according to its styleId: a text note with a popup, a stamp, a sound
 * annotation, or free text. While it adds them, the page's /Rotate entry is set to 0, and
 * afterwards the original value is put back. The helper methods build form XObject and sound
 * streams and set a rotation matrix on stamp appearances.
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
import com.BriviLin.text.pdf.PdfObject;
import com.BriviLin.text.pdf.PdfReader;
import com.BriviLin.text.pdf.PdfStamper;
import com.BriviLin.text.pdf.PdfStream;
import com.BriviLin.text.pdf.PdfString;
import com.BriviLin.text.pdf.PdfTemplate;
import com.BriviLin.text.pdf.PdfTransparencyGroup;
import com.alibaba.fastjson.JSON;
import com.almetix.encrypt.KGBase64;
import com.almetix.pdf.KGExecute;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.kg.bouncycastle.util.encoders.Hex;

/**
 * 手写批注的注释
 */
@SuppressWarnings("static-access")
public class PdfPostil extends KGExecute {

	/**
	 * Each element is a whole JSON array of KGPostil records, not a single record. When this is
	 * null, before does nothing, so execute finds no records for any page.
	 */
	private List<String> postilArray = null;

	public void setPostilArray(List<String> postilArray) {
		this.postilArray = postilArray;
	}

	public List<String> getPostilArray() {
		return postilArray;
	}

	/**
	 * Maps a page number to its records in input order. Only before fills it, so execute adds
	 * nothing until before has run. Records from all strings on the same page go into one shared
	 * list.
	 */
	private Map<Integer,List<KGPostil>> pagePostils = new HashMap<Integer, List<KGPostil>>();

	protected void before(PdfReader pdfReader, PdfStamper pdfStamper) throws DocumentException, IOException {
		if(postilArray == null ){
			return;
		}
		for (String jsonPostil : postilArray) {
			// Records keep their JSON order within a page and, across strings, the order of
			// postilArray. Invalid JSON throws from the parser before any later string is read.
			List<KGPostil> array = JSON.parseArray(jsonPostil, KGPostil.class);
			for (int i = 0; i < array.size(); i++) {
				KGPostil postil = array.get(i);
				int pageNo = postil.getPageNo();
				List<KGPostil> list = pagePostils.get(pageNo);
				if(list == null){
					list = new ArrayList<KGPostil>();
					pagePostils.put(pageNo, list);
				}
				list.add(postil);
			}
		}
	}

	@SuppressWarnings("deprecation")
	protected void execute(PdfReader pdfReader, PdfStamper pdfStamper, int pagen) throws DocumentException, IOException {
		// Returns early for pages with no records, so those pages keep their rotation and content
		// unchanged.
		List<KGPostil> list = pagePostils.get(pagen);
		if (list == null) {
			return;
		}
		int rotation = pdfReader.getPageRotation(pagen);
		PdfDictionary pgDic = pdfReader.getPageN(pagen);
		if(rotation!=0){
			//将旋转角度旋转为0，不然注解对应不上
			pgDic.put(PdfName.ROTATE, new PdfNumber(0));
		}
		Rectangle pageRect = pdfReader.getPageSize(pagen);
		for (KGPostil postil : list) {
			PdfAnnotation annot = null;
			Rectangle rect = postil.getRect();
			String txtDate = postil.getCreateTime();
			// Strips separators and adds a fixed offset. For example, "yyyy-MM-dd HH:mm:ss"
			// becomes "D:yyyyMMddHHmmss+08'00'". The value is assumed to be non-null.
			txtDate = txtDate.replaceAll("-", "").replaceAll(":", "").replaceAll(" ", "");
			txtDate = "D:" + txtDate +"+08'00'";
			// Chooses the style: 0 is a text note, 12 or 99 is a stamp, 17 is sound, and 2 is free
			// text. Any other value throws and stops processing of the page.
			if(postil.getStyleId() == 0){
				//注释
				String title = postil.getAuthorName();
				String contents =  postil.getAnnotContent();
				annot = PdfAnnotation.createText(pdfStamper.getWriter(),  
						rect, 
						title  ,
						contents, // content
						false,
						null);

				annot.setFlags(PdfAnnotation.FLAGS_PRINT);
				annot.put(PdfName.TYPE, PdfName.ANNOT);
				annot.put(PdfName.CREATIONDATE, new PdfString(txtDate));	
				// Each run makes a new random name, so running the same input twice gives
				// different NM values.
				annot.put(PdfName.NM, new PdfString(UUID.randomUUID().toString()));
				annot.put(PdfName.NAME, new PdfName("Comment"));
				annot.put(PdfName.T, new PdfString(postil.getAuthorName(), PdfObject.TEXT_UNICODE) );
				PdfArray array = new PdfArray();
				// The border colour array is 1, 1, 0 in RGB terms.
				array.add(new int[] { 1, 1, 0 });
				annot.put(PdfName.C, array);	

					PdfDictionary ap = new PdfDictionary();
					KGBase64 base64 = new KGBase64();
					
					//增加外观流数据
					byte[] data = base64.decode("MCBHIDEgMSAwIHJnIDAgaSAwLjYwIHcgNCBNIDEgaiAwIEogW10wIGQgIDE5LjYyIDcuNTIgbSAxOS42MiA1LjcyIDE4LjEyIDQuMjYgMTYuMjggNC4yNiBjIDkuMDcgNC4yNSBsIDQuOTMgMC4zMiBsIDYuMDMgNC4yNiBsIDMuNzAgNC4yNiBsIDEuODYgNC4yNiAwLjM2IDUuNzIgMC4zNiA3LjUyIGMgMC4zNiAxNC4zNyBsIDAuMzYgMTYuMTcgMS44NiAxNy42MyAzLjcwIDE3LjYzIGMgMTYuMjggMTcuNjMgbCAxOC4xMiAxNy42MyAxOS42MiAxNi4xNyAxOS42MiAxNC4zNyBjIDE5LjYyIDcuNTIgbCBoIEIgMCBnIDMuODcgMTQuNDEgbSAzLjcwIDE0LjQxIDMuNTcgMTQuMjggMy41NyAxNC4xMSBjIDMuNTcgMTMuOTUgMy43MCAxMy44MSAzLjg3IDEzLjgxIGMgMTYuMTAgMTMuODEgbCAxNi4yNyAxMy44MSAxNi40MSAxMy45NSAxNi40MSAxNC4xMSBjIDE2LjQxIDE0LjI4IDE2LjI3IDE0LjQxIDE2LjEwIDE0LjQxIGMgMy44NyAxNC40MSBsIGggZiAzLjg3IDExLjIzIG0gMy43MCAxMS4yMyAzLjU3IDExLjEwIDMuNTcgMTAuOTMgYyAzLjU3IDEwLjc2IDMuNzAgMTAuNjMgMy44NyAxMC42MyBjIDE2LjEwIDEwLjYzIGwgMTYuMjcgMTAuNjMgMTYuNDEgMTAuNzYgMTYuNDEgMTAuOTMgYyAxNi40MSAxMS4xMCAxNi4yNyAxMS4yMyAxNi4xMCAxMS4yMyBjIDMuODcgMTEuMjMgbCBoIGYgMy44NyA4LjA1IG0gMy43MCA4LjA1IDMuNTcgNy45MSAzLjU3IDcuNzUgYyAzLjU3IDcuNTggMy43MCA3LjQ1IDMuODcgNy40NSBjIDEyLjg0IDcuNDUgbCAxMy4wMSA3LjQ1IDEzLjE1IDcuNTggMTMuMTUgNy43NSBjIDEzLjE1IDcuOTEgMTMuMDEgOC4wNSAxMi44NCA4LjA1IGMgMy44NyA4LjA1IGwgaCBm");
					int width = 20;
					int height = 18;
					ap.put(PdfName.N, createStream(pdfStamper, data, width, height).getIndirectReference());
					annot.put(PdfName.AP, ap);
					
					//增加PopUp注解
					Rectangle popRect = new Rectangle(pageRect.getWidth() - 180f, rect.getBottom() - 120 , pageRect.getWidth(), rect.getBottom());
					PdfAnnotation popAppAnnot = PdfAnnotation.createPopup(pdfStamper.getWriter(), popRect, null, false);
					// Parent and Popup point at each other, so both annotations must be added to
					// the same page, as the two addAnnotation calls do.
					popAppAnnot.put(PdfName.PARENT, annot.getIndirectReference());
					annot.put(PdfName.POPUP, popAppAnnot.getIndirectReference());
					
					//把注解和PopUp注解都添加到文档中
					pdfStamper.addAnnotation(annot, pagen);
					pdfStamper.addAnnotation(popAppAnnot, pagen);
			}else if(postil.getStyleId() == 12 || 
					// 印章批注
					postil.getStyleId() == 99 ){

				annot = PdfAnnotation.createStamp(pdfStamper.getWriter(), rect, "", "");
				// The template has the rect's size, so whatever is drawn below is clipped to the
				// annotation box. Both branches draw through it with Multiply blending.
				PdfTemplate app = PdfTemplate.createTemplate(pdfStamper.getWriter(), rect.getWidth(), rect.getHeight());
				annot.setAppearance(PdfName.N, app);

				annot.put(PdfName.TYPE, PdfName.ANNOT);
				// The subtype comes from the record's styleName, so the stamp's PDF subtype can
				// differ from "Stamp".
				annot.put(PdfName.SUBTYPE, new PdfName(postil.getStyleName()));
				annot.put(PdfName.T, new PdfString(postil.getAuthorName(), PdfObject.TEXT_UNICODE) );//标题
				annot.put(PdfName.CREATIONDATE, new PdfString(txtDate));
				if(postil.getUniqueName() != null && !"".equals(postil.getUniqueName())){
					annot.put(PdfName.NM, new PdfString(postil.getUniqueName()));//唯一标识
				}
				if(postil.getAnnotInfo() != null && !"".equals(postil.getAnnotInfo())){
					annot.put(new PdfName("AnnotInfo"), new PdfString(postil.getAnnotInfo()));
				}
				// A hex-encoded signature image is drawn when present. Otherwise the older text
				// form is used, taking raw content bytes from annotContent.
				if(postil.getAnnotSignature() != null && !"".equals(postil.getAnnotSignature())){
					
					PdfGState gs = new PdfGState();
					gs.setBlendMode(new PdfName("Multiply"));
					app.setGState(gs);
					// 设置图像为 签章图片。
					byte[] hexBytes = Hex.decode(postil.getAnnotSignature());
					Image image = Image.getInstance(hexBytes);
					
					// The optional second hex image becomes a soft mask that gives the stamp image
					// transparency.
					if(postil.getSmaskData() != null && postil.getSmaskData().length() > 0 ){
						//增加透明通道处理
						Image simage = Image.getInstance(Hex.decode(postil.getSmaskData()));
						simage.makeMask();
						image.setImageMask(simage);
					}
					
					// The image is fitted inside rect with its aspect ratio kept and then centred.
					// For example, a 100 by 50 rect and a 200 by 200 image give scale 0.25, a 50
					// by 50 drawing, x = 25 and y = 0.
					float scale = getMin(rect.getWidth() / image.getWidth(), rect.getHeight() / image.getHeight());
					float x = getMax((rect.getWidth() - (image.getWidth() * scale)) / 2f , 0);
					float y = getMax((rect.getHeight() - (image.getHeight() * scale)) / 2f , 0);
					app.addImage(image, image.getWidth() * scale, 
							0, 0, image.getHeight() * scale, 
							x, y);
					// Only image stamps are counter-rotated. The text-form stamp keeps an identity
					// matrix.
					rotationApp(app, rotation);
				}else{
					PdfGState gs = new PdfGState();
					gs.setBlendMode(new PdfName("Multiply"));
					app.setGState(gs);
					//旧的章文字处理、
					PdfTemplate frm0 = PdfTemplate.createTemplate(pdfStamper.getWriter(), rect.getWidth(), rect.getHeight());					
					String text = postil.getAnnotContent();
					// annotContent is written unchanged as content-stream operators, using the
					// platform default charset.
					frm0.add(text.getBytes());
					PdfTemplate frm = PdfTemplate.createTemplate(pdfStamper.getWriter(), rect.getWidth(), rect.getHeight());
					frm.addTemplate(frm0, 0, 0);
					// The inner template is wrapped in a transparency group so that its content
					// blends as a unit.
					frm.setGroup(new PdfTransparencyGroup());
					app.addTemplate(frm, 0, 0);
				}
				annot.put(PdfName.F, new PdfNumber(PdfAnnotation.FLAGS_PRINT));
				pdfStamper.addAnnotation(annot, pagen);
			}else if  (postil.getStyleId() == 17){
				//声音批注
				annot = new PdfAnnotation(pdfStamper.getWriter(),  
						rect);
				annot.put(PdfName.TYPE, PdfName.ANNOT);
				annot.put(PdfName.SUBTYPE, new PdfName("Sound"));
				annot.put(PdfName.NM, new PdfString(postil.getUnType()));
				annot.put(PdfName.T, new PdfString(postil.getAuthorName(), PdfObject.TEXT_UNICODE) );
				annot.put(PdfName.CREATIONDATE, new PdfString(txtDate));
				annot.put(PdfName.F, new PdfNumber(PdfAnnotation.FLAGS_PRINT));
				PdfArray array = new PdfArray();
				array.add(new int[] { 1, 1, 0 });
				annot.put(PdfName.C, array);
				
				PdfDictionary ap = new PdfDictionary();
				KGBase64 base64 = new KGBase64();
				// Base64 content-stream bytes for the speaker icon, placed in a 20 by 15 box.
				byte[] data = base64.decode("MCBHIDAgaSAwLjU5IHcgNCBNIDAgaiAxIEogW10wIGQgIDEyLjA4IDkuNjggbSAxNC42MSA3LjkwIDEyLjA4IDUuMzcgdiBTIDEzLjc3IDExLjk5IG0gMTkuMDUgOC4yOSAxMy43NyAzLjAxIHYgUyAxNS43NCAxNC41NiBtIDI0LjEwIDguNzAgMTUuNzQgMC4zNSB2IFMgMS4wMDAwIDEuMDAwMCAwLjAwMDAgcmcgMSBqIDAgSiAgOS42OCAxNC4zOCBtIDUuNDMgMTAuMDUgbCA1LjQzIDEwLjA1IGwgMC4zOCAxMC4wNSBsIDAuMzggNS4wMSBsIDUuNDMgNS4wMSBsIDUuNDMgNS4wMyBsIDkuNjggMC43MCBsIDkuNjggMTQuMzggbCBoIEIgMC4yIHcgMCBqICA1LjE5IDEwLjA3IG0gNS4xOSA1LjA5IGwgUw==");
				int width = 20;
				int height = 15;
				ap.put(PdfName.N, createStream(pdfStamper, data, width, height).getIndirectReference());
				annot.put(PdfName.AP, ap);
				// The sound samples arrive hex-encoded. The loop expects an even byte count, since
				// it reads i+1.
				byte[] soundData = Hex.decode(postil.getSoundData());
				// 交换每对字节的顺序
				for (int i = 0; i < soundData.length; i+=2) {
					byte bdata = soundData[i];
					soundData[i] = soundData[i+1] ;
					soundData[i+1] = bdata ;
				}
				PdfIndirectObject stream = createSoundStream(pdfStamper, soundData, postil);
				annot.put(new PdfName("Sound"), stream.getIndirectReference());
				pdfStamper.addAnnotation(annot, pagen);
			}else if(postil.getStyleId() == 2) {
				//自由文本批注
				int color = Integer.parseInt(postil.getFontColor());
				float size = Float.parseFloat(postil.getFontSize());
				
				String text = postil.getAnnotContent() ;
				// Uses a CJK CMap font that is not embedded, so text appears only where a viewer
				// can supply that font.
				BaseFont bf = BaseFont.createFont("STSongStd-Light", "UniGB-UCS2-H", false);
				
				annot = new PdfAnnotation(pdfStamper.getWriter(), rect);
				annot.put(PdfName.SUBTYPE, PdfName.FREETEXT);
				annot.put(PdfName.CONTENTS, new PdfString(text, PdfObject.TEXT_UNICODE));
				
				// The text is split on newline characters only. A carriage return stays part of a
				// line.
				String[] lines = text.split("\\n");
				
				PdfAppearance app = PdfAppearance.createAppearance(pdfStamper.getWriter(), rect.getWidth(), rect.getHeight());
				app.setColorFill(new BaseColor(color));
				app.setFontAndSize(bf, size);
				
				// Built from four font descriptor values. The height of this rectangle is used as
				// the distance between lines.
				Rectangle lrect = new Rectangle(bf.getFontDescriptor(5, size),
						bf.getFontDescriptor(6, size),
						bf.getFontDescriptor(7, size),
						bf.getFontDescriptor(8, size));
				float nextLine = - lrect.getBottom() - bf.getFontDescriptor(3, size) ;
				// Lines are drawn from the last one upward: the last line sits at the bottom
				// offset, and each earlier line moves up by one line height.
				for (int i = lines.length-1 ; i>=0; i--) {
					app.beginText();
					app.moveText(0, nextLine);
					app.showText(lines[i]);
					app.endText();
					nextLine +=lrect.getHeight();
				}
				
				annot.setAppearance(PdfAnnotation.APPEARANCE_NORMAL, app);
				annot.setBorderStyle(new PdfBorderDictionary(0 , PdfBorderDictionary.STYLE_SOLID));
				// Marks the annotation with the FreeTextTypewriter intent.
				annot.put(new PdfName("IT"), new PdfName("FreeTextTypewriter"));
				annot.put(PdfName.T, new PdfString(postil.getAuthorName(), PdfObject.TEXT_UNICODE) );
				annot.put(PdfName.CREATIONDATE, new PdfString(txtDate));
				pdfStamper.addAnnotation(annot, pagen);
				
			}else{
				throw new RuntimeException("目前不支持该类型：styleId=" + postil.getStyleId() + "  styleName=" + postil.getStyleName());
			}
		}
		//旋转转回去
		if(rotation != 0){
			// Restores the original rotation so the page looks as before. The annotations keep the
			// coordinates they were given while rotation was 0.
			pgDic.put(PdfName.ROTATE, new PdfNumber(rotation));
		}
	}

	private float getMin(float f1, float f2) {
		return f1 < f2 ? f1 : f2;
	}
	
	private float getMax(float f1, float f2) {
		return f1 > f2 ? f1 : f2;
	}

	/**
	 * Wraps raw content bytes in a form XObject whose bounding box runs from 0, 0 to width,
	 * height, with an identity matrix and a broad ProcSet. The stream is added to the writer body,
	 * and the caller stores its indirect reference under AP /N.
	 */
	private PdfIndirectObject createStream(PdfStamper stamper, byte[] data,  int width, int height) throws IOException {
		PdfStream stream = new PdfStream(data);
		stream.put(PdfName.SUBTYPE, PdfName.FORM);
		stream.put(PdfName.TYPE, PdfName.XOBJECT);
		stream.put(PdfName.BBOX, new PdfArray(new int[] { 0, 0, width, height }));
		stream.put(PdfName.MATRIX, new PdfArray(new int[] { 1, 0, 0, 1, 0, 0 }));
		stream.put(PdfName.FORMTYPE, new PdfNumber(1));
		PdfDictionary resource = new PdfDictionary();
		PdfArray procset = new PdfArray();
		procset.add(new PdfName("PDF"));
		procset.add(new PdfName("Text"));
		procset.add(new PdfName("ImageB"));
		procset.add(new PdfName("ImageC"));
		procset.add(new PdfName("ImageI"));
		resource.put(PdfName.PROCSET, procset);
		stream.put(PdfName.RESOURCES, resource);
		stream.put(PdfName.LENGTH, new PdfNumber(data.length));
		return stamper.getWriter().addToBody(stream);
	}

	/**
	 * Builds the annotation's Sound stream. Rate, bits per sample and channels come from the
	 * record, the type is the record's styleName, the encoding is Signed, and the data is
	 * Flate-compressed before it is added to the body.
	 */
	private PdfIndirectObject createSoundStream(PdfStamper stamper, byte[] data , KGPostil postil) throws IOException {
		PdfStream stream = new PdfStream(data);
		stream.put(PdfName.R, new PdfNumber(postil.getAnnotRate()));
		stream.put(PdfName.B, new PdfNumber(postil.getAnnotBitspersample()));
		stream.put(PdfName.C, new PdfNumber(postil.getAnnotChannels()));
		stream.put(PdfName.TYPE, new PdfName(postil.getStyleName()));
		stream.put(PdfName.E, new PdfName("Signed"));
		stream.flateCompress(1);
		return stamper.getWriter().addToBody(stream);
	}

	/**
	 * 章的旋转
	 * @param app 章的外观模板
	 * @param rot 页面旋转角度
	 */                      
	protected void rotationApp(PdfTemplate app , int rot) {
		// A rotation of 0 leaves the template matrix unchanged.
		if(rot != 0){
			AffineTransform at = null;
			// Values are reduced modulo 360, so 450 acts as 90 and 360 reaches the empty case 0.
			// Negative angles such as -90 keep their sign and throw.
			switch (rot % 360) {
			case 90:
				// This matrix rotates the content 90 degrees about the origin with no translation,
				// so it turns around the template's lower-left corner.
				at = new AffineTransform(0f, 1f, -1f, 0f, 0f, 0f);
				break;
			case 270:
				at = new AffineTransform(0f, -1f, 1f, 0f, 0f, 0f);
				break;
			case 180:
				at = new AffineTransform(-1f, 0f, 0f, -1f, 0f, 0f);
				break;
			case 0:
				break;
			default:
				throw new IllegalArgumentException("not suport the rotation : " + rot);
			}
			if(at != null){
				double[] matrix = new double[6];
				at.getMatrix(matrix);
				// Sets the template's transformation from the six affine coefficients in PDF order
				// a, b, c, d, e, f.
				app.setMatrix((float)matrix[0], (float)matrix[1], (float)matrix[2], 
						(float)matrix[3], (float)matrix[4], (float)matrix[5]);
			}
		}
	}

}
