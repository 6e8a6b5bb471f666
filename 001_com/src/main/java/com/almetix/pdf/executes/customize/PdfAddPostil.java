/*
 * Adds or edits comment annotations in a PDF before the base processing runs. Each string in
 * jsonArrays is parsed as a JSON array of objects, and each object names a page and a TextID. The
 * page's annotation list is searched for an annotation carrying the same TextID. If one is found,
 * only its modified time and contents are replaced. Otherwise a text annotation with fixed normal
 * and down appearances built by createStream, plus a linked popup, is added to that page. The
 * per-page execute step does nothing.
 */
package com.almetix.pdf.executes.customize;

import com.BriviLin.text.DocumentException;
import com.BriviLin.text.Rectangle;
import com.BriviLin.text.pdf.PdfAnnotation;
import com.BriviLin.text.pdf.PdfArray;
import com.BriviLin.text.pdf.PdfDictionary;
import com.BriviLin.text.pdf.PdfIndirectObject;
import com.BriviLin.text.pdf.PdfName;
import com.BriviLin.text.pdf.PdfNumber;
import com.BriviLin.text.pdf.PdfReader;
import com.BriviLin.text.pdf.PdfStamper;
import com.BriviLin.text.pdf.PdfStream;
import com.BriviLin.text.pdf.PdfString;
import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.almetix.encrypt.KGBase64;
import com.almetix.pdf.KGExecute;

import java.io.IOException;
import java.util.List;

/**
 * 批注添加，编辑
 */
public class PdfAddPostil extends KGExecute {
	/**
	 * Each element is one JSON array string of annotation objects. A null list skips all
	 * annotation work, but the base before step still runs.
	 */
	private List<String> jsonArrays;


	public List<String> getJsonArrays() {
		return jsonArrays;
	}

	public void setJsonArrays(List<String> jsonArrays) {
		this.jsonArrays = jsonArrays;
	}
	
	@Override
	protected void before(PdfReader pdfReader, PdfStamper pdfStamper) throws DocumentException, IOException {
		if (jsonArrays != null) {
			for (String jsonArray : jsonArrays) {
				// The cast means each string must hold a JSON array and not a single object.
				JSONArray jarray = (JSONArray) JSON.parse(jsonArray);
				for (int i=0;i<jarray.size();i++) {
					JSONObject object = jarray.getJSONObject(i);
					// PageNo is read as a string and then parsed, so a missing or non-numeric
					// value throws NumberFormatException.
					int pageNo = Integer.valueOf(object.getString("PageNo"));//页码
					PdfDictionary page = pdfReader.getPageNRelease(pageNo);//页
					PdfArray annots = page.getAsArray(PdfName.ANNOTS);
					PdfDictionary currntAnnot = null;//当前Annot
					
					if (annots != null) {
						for (int k=0;k<annots.size();k++) {
							PdfDictionary annot = annots.getAsDict(k);
							if (annot != null) {
								PdfString textid = annot.getAsString(new PdfName("TextID"));
								if (textid != null) {
									// The stored TextID is compared with the raw JSON value, so a
									// TextID given as a JSON number never matches and a new
									// annotation is added instead. The first match ends the
									// search.
									if (textid.toUnicodeString().equals(object.get("TextID"))) {
										currntAnnot = annot;
										break;
									}
								}
							}
						}
					}
					String contents = object.getString("annotContent");//内容
					String curTime = object.getString("curTime");
					if (currntAnnot != null) {
						//编辑
						currntAnnot.put(PdfName.M, new PdfString(curTime));
						currntAnnot.put(PdfName.CONTENTS,new PdfString(contents,"UnicodeBig"));
						// markUsed makes the stamper write this changed, already existing
						// dictionary into the output.
						pdfStamper.markUsed(currntAnnot);
					} else {
						//添加
						int rotation = pdfReader.getPageRotation(pageNo);
						// The page rotation is forced to 0 while the two annotations are added and
						// is restored afterwards. The stamper therefore adds them as on an
						// unrotated page, and the page keeps its rotation.
						page.put(PdfName.ROTATE, new PdfNumber(0));
						
						String title = object.getString("authorName");//标题
						//生成标注
						Rectangle rect = new Rectangle(Float.valueOf(object.getString("X")),Float.valueOf(object.getString("Y")),
								Float.valueOf(object.getString("X"))+ Float.valueOf(object.getString("Width")),
								Float.valueOf(object.getString("Y")) + Float.valueOf(object.getString("Height")));
						// The rectangle runs from (X, Y) to (X+Width, Y+Height): X 100, Y 200,
						// Width 20 and Height 18 give 100,200 to 120,218. The note is created
						// closed with the Comment icon, and the author name becomes its title.
						PdfAnnotation text = PdfAnnotation.createText(pdfStamper.getWriter(),rect,title,contents,false,"Comment");
					    // Flag value 1 is the PDF Invisible bit.
					    text.setFlags(1);
					    text.put(new PdfName("TextID"), new PdfString(object.getString("TextID")));
						text.put(new PdfName("UserID"), new PdfString(object.getString("authorId")));
					    text.put(PdfName.CREATIONDATE, new PdfString(object.getString("createTime")));
						text.put(PdfName.M, new PdfString(curTime));
					    PdfArray colorArray = new PdfArray();
					    // RGB 1,1,0 makes the annotation colour yellow.
					    colorArray.add(new int[]{1,1,0});
					    text.put(PdfName.C, colorArray);
					    
					    PdfDictionary ap = new PdfDictionary();
					    
					    KGBase64 base64 = new KGBase64();
					    // These are fixed content-stream bytes for the down (D) and normal (N)
					    // appearances. Both are wrapped below as 20 by 18 form XObjects.
					    byte[] downAppearance = base64.decode("MSAxIDAgUkcgMCBnIDAgaSAwLjYwIHcgNCBNIDEgaiAwIEogW10wIGQgIDE5LjYyIDcuNTIgbSAxOS42MiA1LjcyIDE4LjEyIDQuMjYgMTYuMjggNC4yNiBjIDkuMDcgNC4yNSBsIDQuOTMgMC4zMiBsIDYuMDMgNC4yNiBsIDMuNzAgNC4yNiBsIDEuODYgNC4yNiAwLjM2IDUuNzIgMC4zNiA3LjUyIGMgMC4zNiAxNC4zNyBsIDAuMzYgMTYuMTcgMS44NiAxNy42MyAzLjcwIDE3LjYzIGMgMTYuMjggMTcuNjMgbCAxOC4xMiAxNy42MyAxOS42MiAxNi4xNyAxOS42MiAxNC4zNyBjIDE5LjYyIDcuNTIgbCBoIEIgMSAxIDAgcmcgMy44NyAxNC40MSBtIDMuNzAgMTQuNDEgMy41NyAxNC4yOCAzLjU3IDE0LjExIGMgMy41NyAxMy45NSAzLjcwIDEzLjgxIDMuODcgMTMuODEgYyAxNi4xMCAxMy44MSBsIDE2LjI3IDEzLjgxIDE2LjQxIDEzLjk1IDE2LjQxIDE0LjExIGMgMTYuNDEgMTQuMjggMTYuMjcgMTQuNDEgMTYuMTAgMTQuNDEgYyAzLjg3IDE0LjQxIGwgaCBmIDMuODcgMTEuMjMgbSAzLjcwIDExLjIzIDMuNTcgMTEuMTAgMy41NyAxMC45MyBjIDMuNTcgMTAuNzYgMy43MCAxMC42MyAzLjg3IDEwLjYzIGMgMTYuMTAgMTAuNjMgbCAxNi4yNyAxMC42MyAxNi40MSAxMC43NiAxNi40MSAxMC45MyBjIDE2LjQxIDExLjEwIDE2LjI3IDExLjIzIDE2LjEwIDExLjIzIGMgMy44NyAxMS4yMyBsIGggZiAzLjg3IDguMDUgbSAzLjcwIDguMDUgMy41NyA3LjkxIDMuNTcgNy43NSBjIDMuNTcgNy41OCAzLjcwIDcuNDUgMy44NyA3LjQ1IGMgMTIuODQgNy40NSBsIDEzLjAxIDcuNDUgMTMuMTUgNy41OCAxMy4xNSA3Ljc1IGMgMTMuMTUgNy45MSAxMy4wMSA4LjA1IDEyLjg0IDguMDUgYyAzLjg3IDguMDUgbCBoIGYg");
					    byte[] normalAppearance = base64.decode("MCBHIDEgMSAwIHJnIDAgaSAwLjYwIHcgNCBNIDEgaiAwIEogW10wIGQgIDE5LjYyIDcuNTIgbSAxOS42MiA1LjcyIDE4LjEyIDQuMjYgMTYuMjggNC4yNiBjIDkuMDcgNC4yNSBsIDQuOTMgMC4zMiBsIDYuMDMgNC4yNiBsIDMuNzAgNC4yNiBsIDEuODYgNC4yNiAwLjM2IDUuNzIgMC4zNiA3LjUyIGMgMC4zNiAxNC4zNyBsIDAuMzYgMTYuMTcgMS44NiAxNy42MyAzLjcwIDE3LjYzIGMgMTYuMjggMTcuNjMgbCAxOC4xMiAxNy42MyAxOS42MiAxNi4xNyAxOS42MiAxNC4zNyBjIDE5LjYyIDcuNTIgbCBoIEIgMCBnIDMuODcgMTQuNDEgbSAzLjcwIDE0LjQxIDMuNTcgMTQuMjggMy41NyAxNC4xMSBjIDMuNTcgMTMuOTUgMy43MCAxMy44MSAzLjg3IDEzLjgxIGMgMTYuMTAgMTMuODEgbCAxNi4yNyAxMy44MSAxNi40MSAxMy45NSAxNi40MSAxNC4xMSBjIDE2LjQxIDE0LjI4IDE2LjI3IDE0LjQxIDE2LjEwIDE0LjQxIGMgMy44NyAxNC40MSBsIGggZiAzLjg3IDExLjIzIG0gMy43MCAxMS4yMyAzLjU3IDExLjEwIDMuNTcgMTAuOTMgYyAzLjU3IDEwLjc2IDMuNzAgMTAuNjMgMy44NyAxMC42MyBjIDE2LjEwIDEwLjYzIGwgMTYuMjcgMTAuNjMgMTYuNDEgMTAuNzYgMTYuNDEgMTAuOTMgYyAxNi40MSAxMS4xMCAxNi4yNyAxMS4yMyAxNi4xMCAxMS4yMyBjIDMuODcgMTEuMjMgbCBoIGYgMy44NyA4LjA1IG0gMy43MCA4LjA1IDMuNTcgNy45MSAzLjU3IDcuNzUgYyAzLjU3IDcuNTggMy43MCA3LjQ1IDMuODcgNy40NSBjIDEyLjg0IDcuNDUgbCAxMy4wMSA3LjQ1IDEzLjE1IDcuNTggMTMuMTUgNy43NSBjIDEzLjE1IDcuOTEgMTMuMDEgOC4wNSAxMi44NCA4LjA1IGMgMy44NyA4LjA1IGwgaCBm");
					    ap.put(PdfName.N, createStream(pdfStamper, normalAppearance, 20, 18).getIndirectReference());
					    ap.put(PdfName.D, createStream(pdfStamper, downAppearance, 20, 18).getIndirectReference());
					    text.put(PdfName.AP, ap);
					    
					    //生成弹出窗口
					    Rectangle popupRect = new Rectangle(Float.valueOf(object.getString("PX")),Float.valueOf(object.getString("PY")),
					    		Float.valueOf(object.getString("PX"))+ Float.valueOf(object.getString("PWidth")),
					    		Float.valueOf(object.getString("PY")) + Float.valueOf(object.getString("PHeight")));
					    PdfAnnotation popup = PdfAnnotation.createPopup(pdfStamper.getWriter(), popupRect, null, false);
					    // Parent and Popup link the two annotations both ways. The note is added
					    // to the page before its popup.
					    popup.put(PdfName.PARENT, text.getIndirectReference());
					    text.put(PdfName.POPUP, popup.getIndirectReference());
					    
					    pdfStamper.addAnnotation(text, pageNo);//添加
					    pdfStamper.addAnnotation(popup, pageNo);
					    page.put(PdfName.ROTATE, new PdfNumber(rotation));
					}
				}
			}
		}
		// The base class's before step runs only after every listed annotation has been handled.
		super.before(pdfReader, pdfStamper);
	}
	
	/**
	 * Builds a form XObject from raw content bytes, with bounding box 0,0,width,height and an
	 * identity matrix. It writes the object into the document body and returns it, so the caller
	 * can store its reference in the appearance dictionary.
	 */
	private PdfIndirectObject createStream(PdfStamper pdfStamper, byte[] data, int width, int height) throws IOException {
		PdfStream stream = new PdfStream(data);
	    stream.put(PdfName.SUBTYPE, PdfName.FORM);
	    stream.put(PdfName.TYPE, PdfName.XOBJECT);
	    stream.put(PdfName.BBOX, new PdfArray(new int[]{0,0,width,height}));
	    stream.put(PdfName.MATRIX, new PdfArray(new int[]{1,0,0,1,0,0}));
	    stream.put(PdfName.FORMTYPE, new PdfNumber(1));
	    
	    PdfDictionary resources = new PdfDictionary();
	    PdfArray pdfArray = new PdfArray();
	    pdfArray.add(new PdfName("PDF"));
	    pdfArray.add(new PdfName("Text"));
	    pdfArray.add(new PdfName("ImageB"));
	    pdfArray.add(new PdfName("ImageC"));
	    pdfArray.add(new PdfName("ImageI"));
	    resources.put(PdfName.PROCSET, pdfArray);
	    stream.put(PdfName.RESOURCES, resources);
	    // Length is set explicitly to the byte count of the given data.
	    stream.put(PdfName.LENGTH, new PdfNumber(data.length));
	    
	    return pdfStamper.getWriter().addToBody(stream);
	}

	/**
	 * All annotation changes happen in before, so there is no per-page work here.
	 */
	@Override
	protected void execute(PdfReader pdfReader, PdfStamper pdfStamper, int pagen) throws DocumentException, IOException {
		
	}
}
