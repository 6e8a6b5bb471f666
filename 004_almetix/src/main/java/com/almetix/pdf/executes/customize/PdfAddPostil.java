/*
 * Adds or updates text annotations on PDF pages from JSON; all the work happens in before(), and
 * the per-page execute does nothing. Each string in jsonArrays is a JSON array whose objects name
 * a page by PageNo and an annotation by a custom TextID key. If that page already has an
 * annotation with the same TextID, only its modification time and contents are replaced. Otherwise
 * a new Text annotation, with its own normal and down appearance streams and a linked Popup, is
 * added through the stamper. The parent class's before() runs only after every object has been
 * handled.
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
 * PDF添加批注
 */
public class PdfAddPostil extends KGExecute {

    /**
     * Each entry is the text of a JSON array of annotation objects, and null means nothing is
     * added. Besides PageNo and TextID, each object supplies annotContent and curTime. New
     * annotations also need authorName, authorId, createTime, the icon box X, Y, Width, Height and
     * the popup box PX, PY, PWidth, PHeight, all read as strings.
     */
    private List<String> jsonArrays;

    public List<String> getJsonArrays() {
        return jsonArrays;
    }

    public void setJsonArrays(List<String> jsonArrays) {
        this.jsonArrays = jsonArrays;
    }

    /**
     * Left empty because the annotations are written once in before(), not page by page.
     */
    @Override
    protected void execute(PdfReader reader, PdfStamper stamper, int i) throws DocumentException, IOException {

    }

    @Override
    protected void before(PdfReader reader, PdfStamper stamper) throws DocumentException, IOException {
        if (jsonArrays != null) {
            for (String jsonStr : jsonArrays) {
                JSONArray arrays = (JSONArray) JSON.parse(jsonStr);
                for (int index = 0; index < arrays.size(); index++) {
                    JSONObject object = arrays.getJSONObject(index);
                    // PageNo is 1-based, as PdfReader expects, and a non-numeric value throws
                    // NumberFormatException.
                    int pageNum = Integer.valueOf(object.getString("PageNo"));
                    PdfDictionary pdfDict = reader.getPageNRelease(pageNum);
                    PdfArray annotArr = pdfDict.getAsArray(PdfName.ANNOTS);
                    PdfDictionary pdfDictionary = null;
                    if (annotArr != null) {
                        // Only dictionary entries of /Annots are checked, and the first one whose
                        // TextID equals the JSON TextID is reused.
                        for (int i = 0; i < annotArr.size(); i++) {
                            PdfDictionary tDict = annotArr.getAsDict(i);
                            if (tDict != null) {
                                PdfString textID = tDict.getAsString(new PdfName("TextID"));
                                if (textID != null && textID.toUnicodeString().equals(object.get("TextID"))) {
                                    pdfDictionary = tDict;
                                    break;
                                }
                            }
                        }
                    }

                    String annotContent = object.getString("annotContent");
                    String curTime = object.getString("curTime");
                    if (pdfDictionary != null) {
                        pdfDictionary.put(PdfName.M, new PdfString(curTime));
                        // Contents are written as UTF-16BE ("UnicodeBig") so non-Latin text is
                        // kept. markUsed makes the stamper write back this existing object, which
                        // was changed in place.
                        pdfDictionary.put(PdfName.CONTENTS, new PdfString((annotContent), "UnicodeBig"));
                        stamper.markUsed(pdfDictionary);
                    } else {

                        // Saves the page's rotation and forces it to 0 while the annotation and
                        // popup are added, then restores it at the end of this branch. This way
                        // addAnnotation sees an unrotated page and the given coordinates are kept
                        // as they are.
                        int rotate = reader.getPageRotation(pageNum);
                        pdfDict.put(PdfName.ROTATE, new PdfNumber(0));

                        String authorName = object.getString("authorName");
                        // The box runs from (X, Y) to (X+Width, Y+Height); for X=100, Y=200,
                        // Width=20, Height=18 it spans 100,200 to 120,218.
                        Rectangle rect = new Rectangle(Float.valueOf(object.getString("X")), Float.valueOf(object.getString("Y")),
                                Float.valueOf(object.getString("X")) + Float.valueOf(object.getString("Width")),
                                Float.valueOf(object.getString("Y")) + Float.valueOf(object.getString("Height")));
                        PdfAnnotation annotation = PdfAnnotation.createText(stamper.getWriter(), rect, authorName, annotContent, false, "Comment");
                        // Flag value 1 is the PDF Invisible bit.
                        annotation.setFlags(1);
                        // TextID is the key the lookup above matches on, so sending the same
                        // TextID again updates this annotation instead of adding another.
                        annotation.put(new PdfName("TextID"), new PdfString(object.getString("TextID")));
                        annotation.put(new PdfName("UserID"), new PdfString(object.getString("authorId")));
                        annotation.put(PdfName.CREATIONDATE, new PdfString(object.getString("createTime")));

                        annotation.put(PdfName.M, new PdfString(curTime));
                        PdfArray pa = new PdfArray();
                        // Three components make /C a DeviceRGB colour, here red 1, green 1, blue
                        // 0.
                        pa.add(new int[]{1, 1, 0});

                        annotation.put(PdfName.C, pa);
                        PdfDictionary APS = new PdfDictionary();

                        KGBase64 decoder = new KGBase64();
                        // Fixed content streams for the down (D) and normal (N) appearances, both
                        // drawn in a 20 by 18 box.
                        byte[] downAP = decoder.decode("MSAxIDAgUkcgMCBnIDAgaSAwLjYwIHcgNCBNIDEgaiAwIEogW10wIGQgIDE5LjYyIDcuNTIgbSAxOS42MiA1LjcyIDE4LjEyIDQuMjYgMTYuMjggNC4yNiBjIDkuMDcgNC4yNSBsIDQuOTMgMC4zMiBsIDYuMDMgNC4yNiBsIDMuNzAgNC4yNiBsIDEuODYgNC4yNiAwLjM2IDUuNzIgMC4zNiA3LjUyIGMgMC4zNiAxNC4zNyBsIDAuMzYgMTYuMTcgMS44NiAxNy42MyAzLjcwIDE3LjYzIGMgMTYuMjggMTcuNjMgbCAxOC4xMiAxNy42MyAxOS42MiAxNi4xNyAxOS42MiAxNC4zNyBjIDE5LjYyIDcuNTIgbCBoIEIgMSAxIDAgcmcgMy44NyAxNC40MSBtIDMuNzAgMTQuNDEgMy41NyAxNC4yOCAzLjU3IDE0LjExIGMgMy41NyAxMy45NSAzLjcwIDEzLjgxIDMuODcgMTMuODEgYyAxNi4xMCAxMy44MSBsIDE2LjI3IDEzLjgxIDE2LjQxIDEzLjk1IDE2LjQxIDE0LjExIGMgMTYuNDEgMTQuMjggMTYuMjcgMTQuNDEgMTYuMTAgMTQuNDEgYyAzLjg3IDE0LjQxIGwgaCBmIDMuODcgMTEuMjMgbSAzLjcwIDExLjIzIDMuNTcgMTEuMTAgMy41NyAxMC45MyBjIDMuNTcgMTAuNzYgMy43MCAxMC42MyAzLjg3IDEwLjYzIGMgMTYuMTAgMTAuNjMgbCAxNi4yNyAxMC42MyAxNi40MSAxMC43NiAxNi40MSAxMC45MyBjIDE2LjQxIDExLjEwIDE2LjI3IDExLjIzIDE2LjEwIDExLjIzIGMgMy44NyAxMS4yMyBsIGggZiAzLjg3IDguMDUgbSAzLjcwIDguMDUgMy41NyA3LjkxIDMuNTcgNy43NSBjIDMuNTcgNy41OCAzLjcwIDcuNDUgMy44NyA3LjQ1IGMgMTIuODQgNy40NSBsIDEzLjAxIDcuNDUgMTMuMTUgNy41OCAxMy4xNSA3Ljc1IGMgMTMuMTUgNy45MSAxMy4wMSA4LjA1IDEyLjg0IDguMDUgYyAzLjg3IDguMDUgbCBoIGYg");
                        byte[] normalAP = decoder.decode("MCBHIDEgMSAwIHJnIDAgaSAwLjYwIHcgNCBNIDEgaiAwIEogW10wIGQgIDE5LjYyIDcuNTIgbSAxOS42MiA1LjcyIDE4LjEyIDQuMjYgMTYuMjggNC4yNiBjIDkuMDcgNC4yNSBsIDQuOTMgMC4zMiBsIDYuMDMgNC4yNiBsIDMuNzAgNC4yNiBsIDEuODYgNC4yNiAwLjM2IDUuNzIgMC4zNiA3LjUyIGMgMC4zNiAxNC4zNyBsIDAuMzYgMTYuMTcgMS44NiAxNy42MyAzLjcwIDE3LjYzIGMgMTYuMjggMTcuNjMgbCAxOC4xMiAxNy42MyAxOS42MiAxNi4xNyAxOS42MiAxNC4zNyBjIDE5LjYyIDcuNTIgbCBoIEIgMCBnIDMuODcgMTQuNDEgbSAzLjcwIDE0LjQxIDMuNTcgMTQuMjggMy41NyAxNC4xMSBjIDMuNTcgMTMuOTUgMy43MCAxMy44MSAzLjg3IDEzLjgxIGMgMTYuMTAgMTMuODEgbCAxNi4yNyAxMy44MSAxNi40MSAxMy45NSAxNi40MSAxNC4xMSBjIDE2LjQxIDE0LjI4IDE2LjI3IDE0LjQxIDE2LjEwIDE0LjQxIGMgMy44NyAxNC40MSBsIGggZiAzLjg3IDExLjIzIG0gMy43MCAxMS4yMyAzLjU3IDExLjEwIDMuNTcgMTAuOTMgYyAzLjU3IDEwLjc2IDMuNzAgMTAuNjMgMy44NyAxMC42MyBjIDE2LjEwIDEwLjYzIGwgMTYuMjcgMTAuNjMgMTYuNDEgMTAuNzYgMTYuNDEgMTAuOTMgYyAxNi40MSAxMS4xMCAxNi4yNyAxMS4yMyAxNi4xMCAxMS4yMyBjIDMuODcgMTEuMjMgbCBoIGYgMy44NyA4LjA1IG0gMy43MCA4LjA1IDMuNTcgNy45MSAzLjU3IDcuNzUgYyAzLjU3IDcuNTggMy43MCA3LjQ1IDMuODcgNy40NSBjIDEyLjg0IDcuNDUgbCAxMy4wMSA3LjQ1IDEzLjE1IDcuNTggMTMuMTUgNy43NSBjIDEzLjE1IDcuOTEgMTMuMDEgOC4wNSAxMi44NCA4LjA1IGMgMy44NyA4LjA1IGwgaCBm");
                        // Writes each appearance to the file body as its own object and references
                        // it from /AP.
                        APS.put(PdfName.N, createAppearanceStream(stamper, normalAP, 20, 18).getIndirectReference());
                        APS.put(PdfName.D, createAppearanceStream(stamper, downAP, 20, 18).getIndirectReference());
                        annotation.put(PdfName.AP, APS);
                        // 弹出窗口
                        Rectangle rectPopup = new Rectangle(Float.valueOf(object.getString("PX")), Float.valueOf(object.getString("PY")),
                                Float.valueOf(object.getString("PX")) + Float.valueOf(object.getString("PWidth")),
                                Float.valueOf(object.getString("PY")) + Float.valueOf(object.getString("PHeight")));
                        // The popup and the annotation refer to each other through /Parent and
                        // /Popup, and both are added to the same page.
                        PdfAnnotation popupAnnot = PdfAnnotation.createPopup(stamper.getWriter(), rectPopup, null, false);
                        popupAnnot.put(PdfName.PARENT, annotation.getIndirectReference());
                        annotation.put(PdfName.POPUP, popupAnnot.getIndirectReference());
                        stamper.addAnnotation(annotation, pageNum);
                        stamper.addAnnotation(popupAnnot, pageNum);
                        pdfDict.put(PdfName.ROTATE, new PdfNumber(rotate));
                    }
                }
            }
        }

        super.before(reader, stamper);
    }

    /**
     * Wraps raw content bytes in a Form XObject with box 0,0,width,height, an identity matrix and
     * a ProcSet resource list. It writes the stream to the document body and returns the indirect
     * object so callers can reference it.
     */
    private PdfIndirectObject createAppearanceStream(PdfStamper stamper, byte[] ap, int width, int height) throws IOException {
        PdfStream stream = new PdfStream(ap);
        stream.put(PdfName.SUBTYPE, PdfName.FORM);
        stream.put(PdfName.TYPE, PdfName.XOBJECT);
        stream.put(PdfName.BBOX, new PdfArray(new int[]{0, 0, width, height}));
        stream.put(PdfName.MATRIX, new PdfArray(new int[]{1, 0, 0, 1, 0, 0}));
        stream.put(PdfName.FORMTYPE, new PdfNumber(1));
        PdfDictionary SIZE = new PdfDictionary();
        PdfArray PROCSET = new PdfArray();
        PROCSET.add(new PdfName("PDF"));
        PROCSET.add(new PdfName("Text"));
        PROCSET.add(new PdfName("ImageB"));
        PROCSET.add(new PdfName("ImageC"));
        PROCSET.add(new PdfName("ImageI"));
        SIZE.put(PdfName.PROCSET, PROCSET);
        stream.put(PdfName.RESOURCES, SIZE);
        // Length is the byte count of the content as passed in.
        stream.put(PdfName.LENGTH, new PdfNumber(ap.length));
        return stamper.getWriter().addToBody(stream);
    }
}
