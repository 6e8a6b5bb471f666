/*
 * Turns annotations described in JSON into PDF annotations on a stamped document. before parses
 * every JSON string in postilArray into KGPostil objects and groups them by page number in
 * pagePostils. execute is then called for each page and reads only that map, so before must run
 * first or no page gets annotations. For each entry on the page, the styleId picks one of three
 * builders: a text note with a fixed appearance and a popup, a stamp whose appearance is an image
 * or raw content-stream text, or a sound annotation with an embedded audio stream. createStream,
 * createSoundStream and rotationApp are helpers that these builders call.
 */
package com.almetix.pdf.executes.postil;

import com.BriviLin.awt.geom.AffineTransform;
import com.BriviLin.text.DocumentException;
import com.BriviLin.text.Image;
import com.BriviLin.text.Rectangle;
import com.BriviLin.text.pdf.PdfAnnotation;
import com.BriviLin.text.pdf.PdfArray;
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

import org.kg.bouncycastle.util.encoders.Hex;

/**
 * Overrides the before and execute hooks of KGExecute; the per-page map is the only state the two
 * share.
 */
public class PdfPostil extends KGExecute {
	/**
	 * Each string is one JSON array, and each element of that array maps to one KGPostil; when the
	 * list is null, before does nothing.
	 */
	private List<String> postilArray = null;//批注数组，每个元素都是一个批注的详细信息
	/**
	 * Only before fills this map, and it is never cleared here, so entries accumulate if before
	 * runs more than once; execute skips any page that is absent from the map.
	 */
	private Map<Integer, List<KGPostil>> pagePostils = new HashMap<Integer, List<KGPostil>>();//按页存放控件的信息，key=页码（从1开始），value=这一页需要展示的控件集合

	public void setPostilArray(List<String> postilArray) {
		this.postilArray = postilArray;
	}

	public List<String> getPostilArray() {
		return postilArray;
	}

	/**
	 * For every element of every array, it builds a KGPostil by re-serialising the element and
	 * binding it, then appends it to the list for its pageNo, creating that list on first use.
	 * Order within a page follows input order, which is also the order in which execute adds the
	 * annotations. A string that parses to something other than a JSON array fails the cast with
	 * ClassCastException.
	 */
	@Override
	protected void before(PdfReader pdfReader, PdfStamper pdfStamper)
			throws DocumentException, IOException {
		if(postilArray == null) {
			return;
		}
		for(String postilJson : postilArray) {
			JSONArray postils = (JSONArray)JSON.parse(postilJson);//得到JSONObject格式的批注信息
			for(int i = 0; i < postils.size(); i++) {
				JSONObject object = postils.getJSONObject(i);
				//根据JSONObject创建出KGPostil对象
				KGPostil kgPostil = JSON.parseObject(object.toJSONString(), KGPostil.class);
				int pageNo = kgPostil.getPageNo();//此批注所属的页码
				List<KGPostil> list = pagePostils.get(pageNo); //从打包好的集合中取出属于此页的批注信息
				if(list == null) {
					list = new ArrayList<KGPostil>();
					pagePostils.put(pageNo, list);
				}
				list.add(kgPostil);//放进集合中
			}
		}
	}

	/**
	 * Dispatches on styleId for page pagen (1-based, like the map keys). Any styleId other than 0,
	 * 12, 17 or 99 throws RuntimeException, which stops processing of the rest of the page.
	 */
	@Override
	protected void execute(PdfReader pdfReader, PdfStamper pdfStamper, int pagen)
			throws DocumentException, IOException {
		List<KGPostil> postils = pagePostils.get(pagen);//取出页码等于参数的集合
		if(postils == null) return;//若为null则直接返回不做处理。
			// The original rotation is saved because /Rotate is forced to 0 while annotations are
			// added and is written back after the loop; the image stamp also uses it to rotate its
			// appearance.
			int rotation = pdfReader.getPageRotation(pagen);
			PdfDictionary page = pdfReader.getPageN(pagen);
			page.put(PdfName.ROTATE,new PdfNumber(0));
			Rectangle pageSize = pdfReader.getPageSize(pagen);
			for(KGPostil kgPostil : postils) {
				PdfAnnotation pdfAnnotation = null;
				// Strips dashes, colons and spaces, so a createTime shaped "YYYY-MM-DD hh:mm:ss"
				// becomes "YYYYMMDDhhmmss" and then "D:YYYYMMDDhhmmss+08'00'"; the offset is fixed
				// whatever the input is.
				String date=kgPostil.getCreateTime().replaceAll("-", "").replaceAll(":", "").replaceAll(" ", "");
				date = "D:"+date+"+08'00'";//PDF日期格式
				if(kgPostil.getStyleId() == 0) {//文本注释
					Rectangle rect = kgPostil.getRect();//批注的显示位置
					String title = kgPostil.getAuthorName();//批注作者的名字
					String contents = kgPostil.getAnnotContent();//批注的内容
					// createText builds a closed note (open is false) at rect; the lines after it
					// add the creation date, a fresh random NM on every run, the Comment icon name
					// and a UnicodeBig title.
					pdfAnnotation = PdfAnnotation.createText(pdfStamper.getWriter(), rect, title, contents, false, null);
					pdfAnnotation.setFlags(PdfAnnotation.FLAGS_PRINT); //printed
					pdfAnnotation.put(PdfName.TYPE, PdfName.ANNOT);///Type Annot > 注释的类型  ==》 注释词典
					pdfAnnotation.put(PdfName.CREATIONDATE, new PdfString(date));//批注的创建时间
					pdfAnnotation.put(PdfName.CREATIONDATE, new PdfString(date));
					pdfAnnotation.put(PdfName.NM, new PdfString(UUID.randomUUID().toString()));//注释的名字 可以是任意值(UUID)
					pdfAnnotation.put(PdfName.NAME, new PdfName("Comment"));//批注的图标样式
					pdfAnnotation.put(PdfName.T, new PdfString(kgPostil.getAuthorName(), "UnicodeBig"));//批注作者的名字
					// A three-number /C array is an RGB colour, here red and green at full and
					// blue at zero.
					PdfArray colorArray = new PdfArray();//批注背景颜色
					colorArray.add(new int[]{1,1,0});
					pdfAnnotation.put(PdfName.C,colorArray);
					//设置批注的样式(写入外观流)
					PdfDictionary ap=new PdfDictionary();//设置到外观字典里面
					KGBase64 base64 = new KGBase64();
					// createStream wraps these fixed bytes in a form XObject with a 20 by 18
					// bounding box, which becomes the normal (/N) appearance.
					byte[] apData=base64.decode("MCBHIDEgMSAwIHJnIDAgaSAwLjYwIHcgNCBNIDEgaiAwIEogW10wIGQgIDE5LjYyIDcuNTIgbSAxOS42MiA1LjcyIDE4LjEyIDQuMjYgMTYuMjggNC4yNiBjIDkuMDcgNC4yNSBsIDQuOTMgMC4zMiBsIDYuMDMgNC4yNiBsIDMuNzAgNC4yNiBsIDEuODYgNC4yNiAwLjM2IDUuNzIgMC4zNiA3LjUyIGMgMC4zNiAxNC4zNyBsIDAuMzYgMTYuMTcgMS44NiAxNy42MyAzLjcwIDE3LjYzIGMgMTYuMjggMTcuNjMgbCAxOC4xMiAxNy42MyAxOS42MiAxNi4xNyAxOS42MiAxNC4zNyBjIDE5LjYyIDcuNTIgbCBoIEIgMCBnIDMuODcgMTQuNDEgbSAzLjcwIDE0LjQxIDMuNTcgMTQuMjggMy41NyAxNC4xMSBjIDMuNTcgMTMuOTUgMy43MCAxMy44MSAzLjg3IDEzLjgxIGMgMTYuMTAgMTMuODEgbCAxNi4yNyAxMy44MSAxNi40MSAxMy45NSAxNi40MSAxNC4xMSBjIDE2LjQxIDE0LjI4IDE2LjI3IDE0LjQxIDE2LjEwIDE0LjQxIGMgMy44NyAxNC40MSBsIGggZiAzLjg3IDExLjIzIG0gMy43MCAxMS4yMyAzLjU3IDExLjEwIDMuNTcgMTAuOTMgYyAzLjU3IDEwLjc2IDMuNzAgMTAuNjMgMy44NyAxMC42MyBjIDE2LjEwIDEwLjYzIGwgMTYuMjcgMTAuNjMgMTYuNDEgMTAuNzYgMTYuNDEgMTAuOTMgYyAxNi40MSAxMS4xMCAxNi4yNyAxMS4yMyAxNi4xMCAxMS4yMyBjIDMuODcgMTEuMjMgbCBoIGYgMy44NyA4LjA1IG0gMy43MCA4LjA1IDMuNTcgNy45MSAzLjU3IDcuNzUgYyAzLjU3IDcuNTggMy43MCA3LjQ1IDMuODcgNy40NSBjIDEyLjg0IDcuNDUgbCAxMy4wMSA3LjQ1IDEzLjE1IDcuNTggMTMuMTUgNy43NSBjIDEzLjE1IDcuOTEgMTMuMDEgOC4wNSAxMi44NCA4LjA1IGMgMy44NyA4LjA1IGwgaCBm");
					ap.put(PdfName.N, createStream(pdfStamper, apData, 20, 18).getIndirectReference());// 批注的外观流
					pdfAnnotation.put(PdfName.AP, ap);//外观流
					//设置弹出窗口
					Rectangle popupRect = new Rectangle(pageSize.getWidth()-180, rect.getBottom()-120, pageSize.getWidth(), rect.getBottom());
					PdfAnnotation popup = PdfAnnotation.createPopup(pdfStamper.getWriter(), popupRect,null, false);
					// The Parent and Popup entries point at each other, and both annotations are
					// added to the same page.
					popup.put(PdfName.PARENT , pdfAnnotation.getIndirectReference());
					pdfAnnotation.put(PdfName.POPUP , popup.getIndirectReference());///Popup 与之相关联的弹出注释词典。（可选；不能用于链接注释）
					pdfStamper.addAnnotation(pdfAnnotation, pagen);
					pdfStamper.addAnnotation(popup, pagen);
				} else if(kgPostil.getStyleId() == 12 || kgPostil.getStyleId() == 99) {//插入注释和插入印章都是盖印章，可以将二者归到一起
					Rectangle rect = kgPostil.getRect();//批注的显示位置
					// createStamp makes a Stamp annotation, but /Subtype is overwritten below with
					// styleName; the template, sized to rect, is the normal appearance and is
					// drawn into by one of the two branches below.
					pdfAnnotation = PdfAnnotation.createStamp(pdfStamper.getWriter(), rect , "", "");
					PdfTemplate template  = PdfTemplate.createTemplate(pdfStamper.getWriter(), rect.getWidth(), rect.getHeight());
					pdfAnnotation.setAppearance(PdfName.N, template);
					pdfAnnotation.put(PdfName.TYPE, PdfName.ANNOT);///Type Annot > 注释的类型  ==》 注释词典
					pdfAnnotation.put(PdfName.SUBTYPE, new PdfName(kgPostil.getStyleName()));//批注类型 如StrikeOut Square Circle Stamp
					pdfAnnotation.put(PdfName.T, new PdfString(kgPostil.getAuthorName(), "UnicodeBig"));//批注作者的名字
					pdfAnnotation.put(PdfName.CREATIONDATE, new PdfString(date));//批注的创建时间
					// /NM is written only when uniqueName is non-null and non-empty.
					if(kgPostil.getUniqueName() != null && !"".equals(kgPostil.getUniqueName())) {
						pdfAnnotation.put(PdfName.NM, new PdfString(kgPostil.getUniqueName()));//注释的名字 可以是任意值(UUID)
					}
					if(kgPostil.getAnnotSignature() != null && !"".equals(kgPostil.getAnnotSignature())) { //盖印章  -----》 图片盖印
						// annotSignature is hex text of image bytes; the matrix (width, 0, 0,
						// height, 0, 0) scales the image to fill the template from its origin,
						// after the multiply blend mode is set on the template.
						byte[] imgBytes = Hex.decode(kgPostil.getAnnotSignature());
						PdfGState gstate=new PdfGState();
						gstate.setBlendMode(PdfGState.BM_MULTIPLY);
						template.setGState(gstate);
						template.addImage(Image.getInstance(imgBytes), rect.getWidth(), 0, 0, rect.getHeight(), 0, 0);
						// Only this image branch rotates its appearance to match the saved page
						// rotation.
						rotationApp(template, rotation);
					}else{
						//手写批注
						PdfGState gstate=new PdfGState();
						gstate.setBlendMode(PdfGState.BM_MULTIPLY);
						template.setGState(gstate);
						PdfTemplate textForm = PdfTemplate.createTemplate(pdfStamper.getWriter(), rect.getWidth(), rect.getHeight());
						// annotContent is used as raw content-stream operators and is turned into
						// bytes with the platform default charset. It is drawn in textForm, which
						// sits inside form with its transparency group, and form is drawn into the
						// template at the origin.
						String annotContent = kgPostil.getAnnotContent();
						textForm.add(annotContent.getBytes());
						PdfTemplate form = PdfTemplate.createTemplate(pdfStamper.getWriter(), rect.getWidth(), rect.getHeight());
						form.addTemplate(textForm, 0, 0);
						PdfTransparencyGroup group=new PdfTransparencyGroup();//透明度 透明
						form.setGroup(group);
						//把手写内容绘制到外观模板里面
						template.addTemplate(form, 0, 0);
					}
					// Sets /F to the print flag directly rather than through setFlags.
					pdfAnnotation.put(PdfName.F, new PdfNumber(PdfAnnotation.FLAGS_PRINT));
					pdfStamper.addAnnotation(pdfAnnotation, pagen);
				}else if(kgPostil.getStyleId() == 17){//声音盖章
					Rectangle rect = kgPostil.getRect();
					// Builds the annotation from a plain dictionary at rect, then fills in the
					// Sound subtype, an NM taken from unType, the author, the date, the print flag
					// and the same /C colour as the text note.
					pdfAnnotation = new PdfAnnotation(pdfStamper.getWriter(), rect); //盖章的位置
					
					pdfAnnotation.put(PdfName.TYPE, PdfName.ANNOT);///Type Annot > 注释的类型  ==》 注释词典
					pdfAnnotation.put(PdfName.SUBTYPE, new PdfName("Sound"));
					pdfAnnotation.put(PdfName.NM, new PdfString(kgPostil.getUnType()));//注释的名字
					pdfAnnotation.put(PdfName.T, new PdfString(kgPostil.getAuthorName(), "UnicodeBig"));//批注作者的名字
					pdfAnnotation.put(PdfName.CREATIONDATE, new PdfString(date));//批注的创建时间
					pdfAnnotation.put(PdfName.F, new PdfNumber(PdfAnnotation.FLAGS_PRINT));//注释的标志：可打印
					PdfArray colorArray = new PdfArray();
					colorArray.add(new int[]{1,1,0});
					pdfAnnotation.put(PdfName.C,colorArray);
					//设置批注的样式(写入外观流)
					PdfDictionary ap = new PdfDictionary();//创建外观流
					KGBase64 base64 = new KGBase64();
					byte[] aps = base64.decode("MCBHIDAgaSAwLjU5IHcgNCBNIDAgaiAxIEogW10wIGQgIDEyLjA4IDkuNjggbSAxNC42MSA3LjkwIDEyLjA4IDUuMzcgdiBTIDEzLjc3IDExLjk5IG0gMTkuMDUgOC4yOSAxMy43NyAzLjAxIHYgUyAxNS43NCAxNC41NiBtIDI0LjEwIDguNzAgMTUuNzQgMC4zNSB2IFMgMS4wMDAwIDEuMDAwMCAwLjAwMDAgcmcgMSBqIDAgSiAgOS42OCAxNC4zOCBtIDUuNDMgMTAuMDUgbCA1LjQzIDEwLjA1IGwgMC4zOCAxMC4wNSBsIDAuMzggNS4wMSBsIDUuNDMgNS4wMSBsIDUuNDMgNS4wMyBsIDkuNjggMC43MCBsIDkuNjggMTQuMzggbCBoIEIgMC4yIHcgMCBqICA1LjE5IDEwLjA3IG0gNS4xOSA1LjA5IGwgUw==");
					// Same wrapping as the text note, but with a 20 by 15 bounding box.
					ap.put(PdfName.N, createStream(pdfStamper, aps, 20, 15).getIndirectReference());
					pdfAnnotation.put(PdfName.AP, ap);
					//声音盖章，声音流
					byte[] data = Hex.decode(kgPostil.getSoundData());
					for (int i = 0; i < data.length; i += 2) {//2个字节为一组，高低字节对调
						byte tmp = data[i];
						data[i] = data[i + 1];
						data[i + 1] = tmp;
					}
					// The sound stream is written as its own indirect object and is referenced
					// from the annotation's /Sound key.
					PdfIndirectObject indirectObject = createSoundStream(pdfStamper, data, kgPostil);
					pdfAnnotation.put(new PdfName("Sound") , indirectObject.getIndirectReference());
					pdfStamper.addAnnotation(pdfAnnotation, pagen);
				}else {
					throw new RuntimeException("目前不支持该类型："
							+ "styleId=" + kgPostil.getStyleId()
							+ "  styleName=" + kgPostil.getStyleName());
				}
			}
		// Restores the page's original /Rotate once every annotation on the page has been added.
		page.put(PdfName.ROTATE,new PdfNumber(rotation));
	}

	/**
	 * Wraps ready-made content-stream bytes as a form XObject with BBox 0 0 width height, an
	 * identity Matrix, FormType 1 and a resource dictionary holding only a ProcSet. /Length is the
	 * raw byte count because nothing is compressed here. It returns the indirect object added to
	 * the writer's body, and callers use its reference.
	 */
	private PdfIndirectObject createStream(PdfStamper pdfStamper, byte[] data, int width,
			int height) throws IOException {
		PdfStream stream = new PdfStream(data);
		stream.put(PdfName.SUBTYPE, PdfName.FORM);
		stream.put(PdfName.TYPE, PdfName.XOBJECT);
		stream.put(PdfName.BBOX, new PdfArray(new int[]{0,0,width,height}));
		stream.put(PdfName.MATRIX, new PdfArray(new int[]{1,0,0,1,0,0}));
		stream.put(PdfName.FORMTYPE, new PdfNumber(1));
		PdfDictionary resources = new PdfDictionary();
		PdfArray ProcSet = new PdfArray();
		ProcSet.add(new PdfName("PDF"));
		ProcSet.add(new PdfName("Text"));
		ProcSet.add(new PdfName("ImageB"));
		ProcSet.add(new PdfName("ImageC"));
		ProcSet.add(new PdfName("ImageI"));
		resources.put(PdfName.PROCSET, ProcSet);
		stream.put(PdfName.RESOURCES, resources);
		stream.put(PdfName.LENGTH, new PdfNumber(data.length));
		return pdfStamper.getWriter().addToBody(stream);
	}
	/**
	 * Puts the audio parameters on the stream: /R for sample rate, /B for bits per sample, /C for
	 * channel count and /E Signed for encoding, with /Type taken from styleName. It compresses
	 * with Flate at level 1, the fastest setting, before adding the stream to the body.
	 */
	private PdfIndirectObject createSoundStream(PdfStamper pdfStamper, byte[] data, KGPostil kgPostil) throws IOException {
		PdfStream stream = new PdfStream(data);
		//声音流：采样率、采样位数、声道数、编码方式
		stream.put(PdfName.R, new PdfNumber(kgPostil.getAnnotRate()));
		stream.put(PdfName.B, new PdfNumber(kgPostil.getAnnotBitspersample()));
		stream.put(PdfName.C, new PdfNumber(kgPostil.getAnnotChannels()));
		stream.put(PdfName.TYPE, new PdfName(kgPostil.getStyleName()));
		stream.put(PdfName.E, new PdfName("Signed"));
		stream.flateCompress(1);
		return pdfStamper.getWriter().addToBody(stream);
	}
	/**
	 * Sets the template's matrix to a pure rotation about its origin: 90 maps (x, y) to (-y, x),
	 * 180 maps it to (-x, -y) and 270 maps it to (y, -x), with no translation. The rotation is
	 * reduced mod 360 first, so 450 acts as 90. A value that is not a multiple of 90 throws
	 * IllegalArgumentException, and so does a negative one such as -90, whose remainder stays
	 * negative.
	 */
	protected void rotationApp(PdfTemplate app, int rotation)
	{
		if (rotation == 0) { // 页面未旋转，不需要变换
			return;
		}
		AffineTransform transform = null;
		switch (rotation % 360) {
		case 90:
			transform = new AffineTransform(0.0f , 1.0f , -1.0f , 0.0f, 0.0f, 0.0f);
			break;
		case 180:
			transform = new AffineTransform(-1.0f , 0.0f , 0.0f , -1.0f, 0.0f, 0.0f);
			break;
		case 270:
			transform = new AffineTransform(0.0f , -1.0f , 1.0f , 0.0f, 0.0f, 0.0f);
			break;
		case 0:
			break;
		default:
			throw new IllegalArgumentException("not suport the rotation : "+rotation);
		}
		if (transform != null) {
			double[] matrix = new double[6];
			transform.getMatrix(matrix);
			app.setMatrix((float)matrix[0],(float)matrix[1],(float)matrix[2],(float)matrix[3],(float)matrix[4],(float)matrix[5]);
		}
	}
}
