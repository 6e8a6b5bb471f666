/*
 * Places an electronic seal image on pages as an annotation of a custom subtype, and attaches an
 * info object holding base64-encoded seal metadata and a document hash. before reads proversion
 * from configuration and, for version 10, gives every page lacking one an ID. sign builds an
 * annotation whose appearance uses multiply blending. An ordinary seal gets its own info, is added
 * at once, and increments SEALNUM in the catalog. For straddle (QFZ) seals, the first annotation
 * becomes the parent carrying the info, later ones are children pointing back to it, and after
 * attaches the child list and adds the parent. The hash is computed once per object and reused,
 * while sealMsg is cleared after every info object.
 */
package com.almetix.pdf.executes;

import com.BriviLin.text.DocumentException;
import com.BriviLin.text.Image;
import com.BriviLin.text.Rectangle;
import com.BriviLin.text.pdf.PdfAnnotation;
import com.BriviLin.text.pdf.PdfAppearance;
import com.BriviLin.text.pdf.PdfArray;
import com.BriviLin.text.pdf.PdfBoolean;
import com.BriviLin.text.pdf.PdfDictionary;
import com.BriviLin.text.pdf.PdfGState;
import com.BriviLin.text.pdf.PdfIndirectObject;
import com.BriviLin.text.pdf.PdfIndirectReference;
import com.BriviLin.text.pdf.PdfName;
import com.BriviLin.text.pdf.PdfNumber;
import com.BriviLin.text.pdf.PdfReader;
import com.BriviLin.text.pdf.PdfStamper;
import com.BriviLin.text.pdf.PdfStream;
import com.BriviLin.text.pdf.PdfString;
import com.BriviLin.text.pdf.PdfWriter;
import com.almetix.commons.KGDateUtils;
import com.almetix.encrypt.KGBase64;
import com.almetix.pdf.KGElectronicSealName;
import com.almetix.pdf.Version;
import com.almetix.pdf.enmu.KGPoistionEnum;
import com.almetix.pdf.executes.electronicseal.KGDefaultMessageDigest;
import com.almetix.pdf.executes.electronicseal.KGMessageDigest;
import com.almetix.pdf.executes.electronicseal.KGPdfElectronicExecute;
import com.almetix.pdf.utils.HashPDFDoc10;
import com.almetix.pdf.utils.KGPdfUtils;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.bouncycastle.util.encoders.Hex;

public class PdfElectronicSeal extends AbstractSign {
    /**
     * Digest bytes, computed when the first info object is built and reused afterwards. They are
     * also passed to every extra execute.
     */
    private byte[] hash;
    /**
     * Hex text of hash for most versions, base64 for version 10. A non-null value stops the hash
     * being recomputed.
     */
    private String strMd5;
    private String strMd6;
    private String keySN;
    private String keyName;
    private String compName;
    private String userName;
    private String signSN;
    /**
     * Seal counter, re-read from the catalog's SEALNUM at each sign call.
     */
    private int sealNumb = -1;
    /**
     * This field and the three below hold straddle state: the first page, its number, the parent
     * annotation, and the pairs of page and annotation references of the children.
     */
    private PdfDictionary qfzFirstPage;
    private int qfzFirstPageNumb;
    private PdfAnnotation parentAnnot;
    private PdfArray childList;
    private List<KGPdfElectronicExecute> executes;
    private KGMessageDigest messageDigest;
    /**
     * Replaced in before by the configured "proversion" value.
     */
    private int proversion = 6;
    private String protectDoc = "1";//签章是否保护文档，0不保护；1保护
    private String sealMsg;
    /**
     * Pages signed under version 10. Only the keys are used, so that after can mark the remaining
     * pages.
     */
    private Map<Integer, Integer> pageMap = new HashMap<Integer, Integer>();

    @Override
    public void execute(PdfReader pdfReader, PdfStamper pdfStamper, int pagen) throws DocumentException, IOException {
        super.execute(pdfReader, pdfStamper, pagen);

        // Version 10 marks the signed page for rewriting and records it in pageMap.
        if (proversion == 10) {
            PdfDictionary page = pdfReader.getPageN(pagen);
            pdfStamper.markUsed(page);
            pageMap.put(pagen, 1);
        }
    }

    protected void saveLog() {
    }

    @Override
    protected void sign(PdfReader pdfReader, PdfStamper pdfStamper, int pagen, Image image, Rectangle rect) throws DocumentException {
        // The counter is re-read on each call, so seals added by earlier calls are counted.
        sealNumb = getSealNum(pdfReader);
        PdfWriter pdfWriter = pdfStamper.getWriter();
        // normalize puts the corners in order, so the width and height used below are not
        // negative.
        rect.normalize();
        PdfAnnotation annotation = new PdfAnnotation(pdfWriter, rect);
        annotation.put(PdfName.TYPE, PdfName.ANNOT);
        annotation.put(PdfName.SUBTYPE, KGElectronicSealName.SEAL);
        annotation.setFlags(PdfAnnotation.FLAGS_PRINT);
        if (position == KGPoistionEnum.QFZ)
            annotation.put(KGElectronicSealName.STRADDLETYPE, new PdfNumber(getStraddleType()));

        PdfDictionary page = pdfReader.getPageN(pagen);


        PdfAppearance app = PdfAppearance.createAppearance(pdfWriter, rect.getWidth(), rect.getHeight());
        PdfGState gstate = new PdfGState();
        gstate.setBlendMode(PdfGState.BM_MULTIPLY);
        app.setGState(gstate);
        if (position == KGPoistionEnum.QFZ) {
            rotationApp(app, rect.getRotation());
        } else if (!isRotation()) {
            // Non-straddle seals are rotated by the rect rotation plus 360 minus the configured
            // angle, unless isRotation() is true. For example, a rect rotation of 90 and an angle
            // of 90 give 360.
            rotationApp(app, rect.getRotation() + (360 - getRotationAngle()));
        }
        // The image is scaled to fill the whole appearance box.
        app.addImage(image, rect.getWidth(), 0, 0, rect.getHeight(), 0, 0);

        annotation.setAppearance(PdfAnnotation.APPEARANCE_NORMAL, app);
        if (position == KGPoistionEnum.QFZ) {
            if (qfzFirstPage == null) {
                qfzFirstPage = page;
                qfzFirstPageNumb = pagen;
                parentAnnot = annotation;
                childList = new PdfArray();
                // The straddle count is 1 when the catalog has none, and otherwise the stored
                // value plus 1, so a stored 2 becomes 3.
                int straddle = 1;
                PdfNumber straddleNumb = pdfReader.getCatalog().getAsNumber(KGElectronicSealName.STRADDLE);
                if (straddleNumb != null)
                    straddle = straddleNumb.intValue() + 1;
                // straddle 骑缝章个数
                // 新增签章信息字典，记录签章相关信息
                annotation.put(PdfName.INFO, getKGSealInfoRef(pdfReader, pdfStamper, image));
                // Extra executes run after the info is attached, and before the catalog counters
                // are updated.
                doExecute(pdfStamper, annotation, pagen);
                // SEALNUM becomes sealNumb+1 but the field itself is not incremented. Either way,
                // the sealIndex written into the info is the value before the increment.
                pdfReader.getCatalog().put(KGElectronicSealName.SEALNUM, new PdfNumber(sealNumb + 1));
                pdfReader.getCatalog().put(KGElectronicSealName.STRADDLE, new PdfNumber(straddle));
            } else {//非首章
                // A child's P points at the first straddle page rather than at its own page.
                annotation.put(PdfName.P, qfzFirstPage.getIndRef());
                annotation.put(PdfName.PARENT, parentAnnot.getIndirectReference());
                childList.add(page.getIndRef());
                childList.add(annotation.getIndirectReference());
                // Children are added to their pages now, while the parent is added only in after.
                pdfStamper.addAnnotation(annotation, page);
            }
        } else {
            annotation.put(PdfName.INFO, getKGSealInfoRef(pdfReader, pdfStamper, image));
            doExecute(pdfStamper, annotation, pagen);
            // For example, with SEALNUM 3 the info records sealIndex "3", and the catalog is then
            // set to 4.
            pdfReader.getCatalog().put(KGElectronicSealName.SEALNUM, new PdfNumber(++sealNumb));
            pdfStamper.addAnnotation(annotation, page);
        }
    }

    private PdfIndirectReference getKGSealInfoRef(PdfReader pdfReader, PdfStamper pdfStamper, Image image) {
        PdfDictionary dicInfo = new PdfDictionary();
        dicInfo.put(KGElectronicSealName.PROVERSION, new PdfNumber(proversion));
        dicInfo.put(KGElectronicSealName.UNICODE, new PdfBoolean(true));

        // A message preset through setSealMsg(String) is used as it is, which skips hashing and
        // the metadata map.
        if (sealMsg == null) {
            if (messageDigest == null) {
                messageDigest = new KGDefaultMessageDigest();
            }
            if (proversion == 10) {
                if (strMd5 == null) {
                    try {
                        hash = HashPDFDoc10.getHashByte(pdfReader, messageDigest);
                        strMd5 = HashPDFDoc10.base64(hash);
                    } catch (IOException e) {
                        throw new RuntimeException(e);
                    }
                }
            } else {
                if (strMd5 == null) {
                    hash = KGPdfUtils.calculatePdfHash4Elec(pdfReader, messageDigest);
                    strMd5 = Hex.toHexString(hash);
                }
            }
            String typeSign = "1";
            // typeSign is "5" for straddle seals and "1" otherwise.
            if (position == KGPoistionEnum.QFZ) typeSign = "5";
            // HashMap iteration order is unspecified, so the order of lines in the encoded text is
            // not fixed.
            Map<String, String> map = new HashMap<String, String>();
            map.put("sealIndex", String.valueOf(sealNumb));
            map.put("Width", String.valueOf(image.getWidth()));
            map.put("Height", String.valueOf(image.getHeight()));
            map.put("actWidth", String.valueOf(image.getScaledWidth()));
            map.put("actHeight", String.valueOf(image.getScaledHeight()));
            map.put("bProtectDoc", protectDoc);
            map.put("bEffect", "1");
            map.put("bCertSign", "0");
            map.put("AppName", Version.getApiVersion());
            map.put("KeyName", keyName);
            map.put("CompName", compName);
            map.put("UserName", userName);
            map.put("KeySerial", keySN);
            map.put("SealSerial", signSN);
            map.put("CreateTime", KGDateUtils.dateTime(new Date()));
            map.put("strMd5", strMd5);
            map.put("strMd6", strMd6);
            map.put("typeSign", typeSign);
            map.put("doffSign", "0");
            map.put("DateCheck", "0");
            map.put("noConnection", "0");
            KGBase64 base64 = new KGBase64();
            base64.setBase64Table("=ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/");
            try {
                // The key=value text is turned into UTF-16LE bytes and then encoded with KGBase64
                // using the table set just above.
                sealMsg = base64.encode(getBaseInfo(map).getBytes("UTF-16LE"));
            } catch (UnsupportedEncodingException e) {
                throw new RuntimeException(e);
            }
        }

        PdfWriter pdfWriter = pdfStamper.getWriter();
        try {
            PdfStream baseInfo = new PdfStream(sealMsg.getBytes());
            // STRLEN is the character count of the encoded message, stored as its own indirect
            // object.
            PdfNumber pdfNumber = new PdfNumber(sealMsg.length());
            PdfIndirectObject pdfNumberIndObj = pdfWriter.addToBody(pdfNumber);
            baseInfo.put(KGElectronicSealName.STRLEN, pdfNumberIndObj.getIndirectReference());
            PdfIndirectObject baseInfoIndObj = pdfWriter.addToBody(baseInfo);
            dicInfo.put(KGElectronicSealName.BASEINFO, baseInfoIndObj.getIndirectReference());
            PdfIndirectObject dicInfoUndObj = pdfWriter.addToBody(dicInfo);
            // Clearing the message makes the next info object be rebuilt, with a fresh sealIndex
            // and CreateTime.
            sealMsg = null;
            return dicInfoUndObj.getIndirectReference();
        } catch (UnsupportedEncodingException e) {
            throw new RuntimeException(e);
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    @Override
    protected void before(PdfReader pdfReader, PdfStamper pdfStamper) throws DocumentException, IOException {
        super.before(pdfReader, pdfStamper);
        // Integer.valueOf throws NumberFormatException if the property is null or not numeric.
        proversion = Integer.valueOf(Version.getProperty("proversion"));
        if (proversion == 10) {
            if (pageMap == null)
                pageMap = new HashMap<Integer, Integer>();
            for (int i = 1; i <= pdfReader.getNumberOfPages(); i++) {
                PdfDictionary page = pdfReader.getPageN(i);
                PdfString pageID = page.getAsString(PdfName.ID);
                // Only pages without an ID get one: a random UUID with its dashes removed, which
                // is 32 hex chars.
                if (pageID == null) {
                    String id = UUID.randomUUID().toString().replaceAll("-", "");
                    page.put(PdfName.ID, new PdfString(id));
                }
            }
        }
    }

    @Override
    public void after(PdfReader pdfReader, PdfStamper pdfStamper) throws DocumentException, IOException {
        super.after(pdfReader, pdfStamper);
        if (position == KGPoistionEnum.QFZ) {
            parentAnnot.put(KGElectronicSealName.CHILDLIST, childList);
            pdfStamper.addAnnotation(parentAnnot, qfzFirstPageNumb);
        }
        if (proversion == 10) {
            for (int i = 1; i <= pdfReader.getNumberOfPages(); i++) {
                // Version 10 also marks every page that sign did not record, so every page is
                // marked for rewriting.
                if (!pageMap.containsKey(i)) {
                    PdfDictionary page = pdfReader.getPageN(i);
                    pdfStamper.markUsed(page);
                }
            }
        }
        pdfStamper.markUsed(pdfReader.getCatalog());
        saveLog();
    }

    private int getSealNum(PdfReader pdfReader) {
        PdfNumber pdfNumber = pdfReader.getCatalog().getAsNumber(KGElectronicSealName.SEALNUM);
        if (pdfNumber != null)
            return pdfNumber.intValue();
        // A document without SEALNUM starts counting at 0.
        return 0;
    }

    public void addExtraExecute(KGPdfElectronicExecute execute) {
        if (executes == null)
            executes = new ArrayList<KGPdfElectronicExecute>();
        executes.add(execute);
    }

    /**
     * Extra executes run in the order they were added, and nothing happens if none were added.
     */
    private void doExecute(PdfStamper pdfStamper, PdfAnnotation annotation, int pagen) {
        if (executes != null) {
            for (KGPdfElectronicExecute pdfElectronicExecute : executes)
                pdfElectronicExecute.execute(pdfStamper, annotation, pagen, hash);
        }
    }

    private String getBaseInfo(Map<String, String> map) {
        StringBuilder builder = new StringBuilder();
        Set<String> keys = map.keySet();
        for (String key : keys) {
            // Each entry becomes a "key=value" line ending in CRLF.
            builder.append(new StringBuilder(key).append("=").append(map.get(key))
                    .toString()).append("\r\n");
        }
        return builder.toString();
    }

    public int getSealNumb() {
        return sealNumb;
    }

    public void setSealNumb(int sealNumb) {
        this.sealNumb = sealNumb;
    }

    /**
     * 设置印章信息
     *
     * @param keySN    硬件序列号
     * @param unitName 单位名称
     * @param userName 使用者名字
     * @param signSN   印章序列号
     * @param signName 印章名字
     */
    public void setSealMsg(String keySN, String unitName, String userName, String signSN, String signName) {
        this.keySN = keySN;
        this.compName = unitName;
        this.userName = userName;
        this.signSN = signSN;
        // The signName argument is stored as keyName and written out as KeyName in the info.
        this.keyName = signName;
    }

    public void setMessageDigest(KGMessageDigest messageDigest) {
        this.messageDigest = messageDigest;
    }

    /**
     * Returns the hash's text form, not the raw bytes, and null until the first info object has
     * been built.
     */
    public String getHash() {
        return strMd5;
    }

    public String getProtectDoc() {
        return protectDoc;
    }

    public void setProtectDoc(String protectDoc) {
        this.protectDoc = protectDoc;
    }

    public String getSealMsg() {
        return sealMsg;
    }

    /**
     * A message set here is used for the next info object only and is cleared right after.
     */
    public void setSealMsg(String sealMsg) {
        this.sealMsg = sealMsg;
    }

}
