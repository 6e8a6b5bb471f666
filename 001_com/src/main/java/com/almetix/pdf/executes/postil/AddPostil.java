/*
 * Stamps seal images onto one PDF page as annotations, from a JSON array whose entries give a
 * page, a box, a type, Base64 image data and seal identifiers. For each entry on the given page
 * with type prepareStamp, it builds a form template as the stamp's appearance, draws the image
 * scaled and centred in it, and rotates it to match the page's former rotation, which is reset to
 * zero.
 */
package com.almetix.pdf.executes.postil;

import com.BriviLin.awt.geom.AffineTransform;
import com.BriviLin.text.DocumentException;
import com.BriviLin.text.Image;
import com.BriviLin.text.Rectangle;
import com.BriviLin.text.pdf.PdfAnnotation;
import com.BriviLin.text.pdf.PdfDictionary;
import com.BriviLin.text.pdf.PdfGState;
import com.BriviLin.text.pdf.PdfName;
import com.BriviLin.text.pdf.PdfNumber;
import com.BriviLin.text.pdf.PdfReader;
import com.BriviLin.text.pdf.PdfStamper;
import com.BriviLin.text.pdf.PdfString;
import com.BriviLin.text.pdf.PdfTemplate;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.almetix.authorization.AuthorizationType;
import com.almetix.commons.KGDateUtils;
import com.almetix.encrypt.KGBase64;
import com.almetix.pdf.KGExecute;

import java.io.IOException;
import java.util.Date;

@AuthorizationType(hasAuth = true)
public class AddPostil extends KGExecute {

	/**
	 * Must be set before execute runs.
	 */
	private JSONArray annotsArray;

	public void setAnnotsArray(JSONArray annotsArray) {
		this.annotsArray = annotsArray;
	}

	@Override
	protected void execute(PdfReader pdfReader, PdfStamper pdfStamper,
			int pagen) throws DocumentException, IOException {
		int pageRotation = pdfReader.getPageRotation(pagen);
		for (int i = 0; i < annotsArray.size(); i++) {
			JSONObject jObject = annotsArray.getJSONObject(i);
			int page = jObject.getIntValue("page");
			if(page == pagen){
				float x = jObject.getFloatValue("x");
				float y = jObject.getFloatValue("y");
				float width = jObject.getFloatValue("width");
				float height = jObject.getFloatValue("height");;
				String sealName = jObject.getString("sealName");
				String imageBase64 = jObject.getString("imgdata");
				String keysn = jObject.getString("keysn");
				String type = jObject.getString("type");
				if(type.equals("prepareStamp")){
					//旋转角度
					int rotation = pageRotation;//旋转角度
					//原始基本的page
					PdfDictionary pageN = pdfReader.getPageN(pagen);
					// The page rotation was read into pageRotation first, then the page's Rotate
					// entry is set to 0; the old value is reapplied to the stamp appearance by
					// rotationApp below.
					if ( rotation!=0 ) pageN.put(PdfName.ROTATE, new PdfNumber(0));//旋转角度为0

					PdfAnnotation pdfAnnotation = null;
					// Removing dashes, colons and spaces leaves only the digits of the formatted
					// time, which are then wrapped as a PDF date string with a fixed +08'00'
					// offset.
					String date = KGDateUtils.dateTime(new Date()).replaceAll("-", "").replaceAll(":", "").replaceAll(" ", "");
					date = "D:"+date+"+08'00'";
					KGBase64 base64 = new KGBase64();
					byte[] bytes = base64.decode(imageBase64);
					Image image = Image.getInstance(bytes);
					Rectangle rect = new Rectangle(x, y, x+width, y+height);
					pdfAnnotation = PdfAnnotation.createStamp(pdfStamper.getWriter(), rect, "", "");
                    PdfTemplate template =
						PdfTemplate.createTemplate(pdfStamper.getWriter(),rect.getWidth(),rect.getHeight());
                    PdfGState gstate = new PdfGState();
                    gstate.setBlendMode(PdfGState.BM_MULTIPLY);
                    template.setGState(gstate);
                    //设置APP外观属性
					pdfAnnotation.setAppearance(PdfName.N,template);
					pdfAnnotation.put(PdfName.TYPE, PdfName.ANNOT);
					//类型
					pdfAnnotation.put(PdfName.SUBTYPE, new PdfName(type));
					//作者
					pdfAnnotation.put(PdfName.T, new PdfString("Almetix"));
					//创建时间
					pdfAnnotation.put(PdfName.CREATIONDATE, new PdfString(date));
					// Seal name and key number are packed as sealName:...;keysn:..., UTF-8 encoded
					// and stored Base64 in a custom AnnotExtParam entry.
					String annotExtParam = "sealName:"+sealName+";keysn:"+keysn;
					//标注扩展参数
					pdfAnnotation.put(new PdfName("AnnotExtParam"),new PdfString(base64.encode(annotExtParam.getBytes("utf-8"))));
					// Fit and centre: for a 100x50 box and a 200x200 image, scale is min(0.5,
					// 0.25) = 0.25, the image is drawn 50x50, x becomes (100-50)/2 = 25 and y
					// becomes 0; getMax keeps the offsets from going negative.
					float scale = getMin(rect.getWidth()/image.getWidth(), rect.getHeight()/image.getHeight());
					x= getMax((rect.getWidth()-image.getWidth()*scale)/2,0);
					y= getMax((rect.getHeight()-image.getHeight()*scale)/2, 0);
					template.addImage(image, image.getWidth()*scale, 0, 0, image.getHeight()*scale,x, y);
					rotationApp(template, rotation);
					// Flag value 4 is the PDF Print flag, so the stamp is printed with the page.
					pdfAnnotation.put(PdfName.F, new PdfNumber(4));
					pdfStamper.addAnnotation(pdfAnnotation, page);
				}
			}
		}
	}

	private float getMin(float a, float b) {
		return a < b ? a : b;
	}
	private float getMax(float a, float b) {
		return a > b ? a : b;
	}
	/**
	 * 区域的旋转
	 */
	protected void rotationApp(PdfTemplate app,int rotation){
		// Uses rotation % 360, so 450 acts as 90; any other result than 0, 90, 180 or 270 throws
		// IllegalArgumentException, and the matrices have no translation, so they rotate about the
		// template origin.
		if (rotation!=0) {
			AffineTransform transform=null;
			switch (rotation%360) {
				case 0:
					break;
				case 90:
					transform = new AffineTransform(0, 1, -1, 0, 0, 0);
					break;
				case 180:
					transform = new AffineTransform(-1, 0, 0, -1, 0, 0);
					break;
				case 270:
					transform = new AffineTransform(0, -1, 1, 0, 0, 0);
					break;
				default:
					throw new IllegalArgumentException("not suport the rotation : "+rotation);
			}
			if (transform!=null) {
				double[] matrix = new double[6];
				transform.getMatrix(matrix);
				app.setMatrix((float)matrix[0], (float)matrix[1], (float)matrix[2], (float)matrix[3], (float)matrix[4], (float)matrix[5]);
			}
		}
	}
}
