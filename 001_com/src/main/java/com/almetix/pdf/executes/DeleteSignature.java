/*
 * Removes signature form fields (those whose FT is Sig) from the AcroForm field array, together
 * with their annotations on the pages. By default every signature field is removed, and its T
 * string is matched against page annotations through delallsig. After deleteLastOne(keysn), only
 * the last signature field in the array is considered. Its KGPROPERTY or ISP stream is decoded and
 * its keySN must equal keysn, otherwise a KGErrorException is raised; that field and any other
 * field sharing its V dictionary are removed, then the page annotations with those reference
 * numbers. execute does the whole job on its first call and then takes this instance off the list
 * given to setKGHummderExecutes.
 */
package com.almetix.pdf.executes;

import com.BriviLin.text.DocumentException;
import com.BriviLin.text.pdf.PRStream;
import com.BriviLin.text.pdf.PdfArray;
import com.BriviLin.text.pdf.PdfDictionary;
import com.BriviLin.text.pdf.PdfName;
import com.BriviLin.text.pdf.PdfReader;
import com.BriviLin.text.pdf.PdfStamper;
import com.BriviLin.text.pdf.PdfString;
import com.alibaba.fastjson.JSONObject;
import com.almetix.encrypt.KGBase64;
import com.almetix.exception.KGErrorException;
import com.almetix.pdf.KGExecute;

import java.io.IOException;
import java.io.StringReader;
import java.util.HashMap;
import java.util.Map;

import org.dom4j.Document;
import org.dom4j.io.SAXReader;
import org.kg.bouncycastle.crypto.engines.RC4Engine;
import org.kg.bouncycastle.crypto.params.KeyParameter;
import org.xml.sax.SAXException;

public class DeleteSignature extends KGExecute {


    private enum DelSignType{DELALL, DELLASTONE}

    /**
     * The shared execute list; execute removes this instance from it unconditionally, so it must
     * be set before execute runs.
     */
    private java.util.List<KGExecute> exes = null;
    private DelSignType delSignType = DelSignType.DELALL;//默认删除所有签章
    /**
     * Key serial number that the last signature's keySN must equal in DELLASTONE mode.
     */
    private String keysn;

    public DeleteSignature() {
    }

    @Override
    public void execute(PdfReader pdfReader, PdfStamper pdfStamper, int pagen) throws DocumentException, IOException {
        // Without an AcroForm nothing is removed, but the instance still takes itself off the list
        // at the end.
        PdfDictionary acroForm = pdfReader.getAcroForm();
        if (acroForm == null) {
        } else {
            PdfArray fields = acroForm.getAsArray(PdfName.FIELDS);
            // Any failure, including a keySN mismatch, is rethrown wrapped in a RuntimeException,
            // and the markUsed calls below are then skipped.
            try {
                if (delSignType == DelSignType.DELLASTONE) {
                    delLastOne(fields,pdfReader,pdfStamper);
                } else if(delSignType == DelSignType.DELALL){
                    delAll(pdfReader, pdfStamper, fields);
                } else {
                    throw new KGErrorException("\u4e0d\u652f\u6301\u8be5\u5220\u9664\u7c7b\u578b\uff01");
                }
            } catch (Exception e) {
                throw new RuntimeException(e);
            }

            // Marks the edited AcroForm and catalog so the stamper writes them out again.
            pdfStamper.markUsed(acroForm);
            pdfStamper.markUsed(pdfReader.getCatalog());
        }

        // The work above does not depend on pagen, so a single call covers the whole document.
        exes.remove(this);
    }

    /**
     * Walks the field array from the end, removing each Sig field and deleting page annotations
     * whose T string equals that field's T; fields of other types are skipped.
     */
    public void delAll(PdfReader pdfReader, PdfStamper pdfStamper, PdfArray fields){
        int i = fields.size() - 1;
        while(i >= 0) {
            PdfDictionary item = fields.getAsDict(i);
            if(!PdfName.SIG.equals(item.getAsName(PdfName.FT))) {
                --i;
            } else {
                fields.remove(i--);
                //取T属性，T属性为该签章的唯一识别码
                PdfString t= item.getAsString(PdfName.T);
                //简单处理--实际为获取该页面的所有注释数组
                PdfDictionary page = item.getAsDict(PdfName.P);
                // A field with no P page entry is still matched by its T across all pages.
                if(page == null) {
                    if(t!=null){
                        delallsig(pdfReader,pdfStamper,t);
                    }
                    continue;
                }
                PdfArray annots = page.getAsArray(PdfName.ANNOTS);

                if(annots == null) {
                    return;
                }
                for(int k = 0; k < annots.size(); ++k) {
                    if(t!=null){
                        delallsig(pdfReader,pdfStamper,t);
                    }
                }
            }
        }
    }

    /**
     * Visits every page from the first. On each page it removes only the first annotation whose T
     * has the same text as t1, then marks that array and page used, so a name shared across
     * several pages loses one annotation per page.
     */
    public void delallsig(PdfReader pdfReader, PdfStamper pdfStamper, PdfString t1){
        for(int i=1;i<=pdfReader.getNumberOfPages();i++){
            PdfDictionary pageDic = pdfReader.getPageN(i);
            PdfArray annots = pageDic.getAsArray(PdfName.ANNOTS);
            if(annots==null){
                continue;
            }
            for(int j=0;j<annots.size();j++){
                PdfDictionary annot = annots.getAsDict(j);
                PdfString t2 = annot.getAsString(PdfName.T);
                if(t2 ==null){
                    continue;
                }
                if(t1.toString().equals(t2.toString())){
                    annots.remove(j--);
                    pdfStamper.markUsed(annots);
                    pdfStamper.markUsed(pageDic);
                    break;
                }
            }
        }

    }

    /**
     * 删除最后一个符合该规则的签章
     * ：JSONObject 的 keysn属性
     * @param fields
     * @param pdfReader
     * @param pdfStamper
     */
    public void delLastOne(PdfArray fields,PdfReader pdfReader,PdfStamper pdfStamper) throws IOException, org.dom4j.DocumentException, KGErrorException {

        // A missing field array leaves the document unchanged.
        if(fields == null)return;

        int vRefNumber = -1;

        // Used as a set of removed field reference numbers; the -1 values are never read.
        Map<Integer,Integer> map = new HashMap<Integer,Integer>();

        // Walking from the end makes the first Sig field met the last one in the array; only that
        // field is checked against keysn.
        for(int i = fields.size() - 1; i >= 0; --i) {
            PdfDictionary annot = fields.getAsDict(i);
            if(PdfName.SIG.equals(annot.getAsName(PdfName.FT))) {
                int annotRefNumber = annot.getIndRef().getNumber();
                // vRefNumber stays -1 until the first Sig field has passed the keysn check.
                if(vRefNumber == -1){
                    //判断keysn即：JSONObject 的 keysn属性
                    PRStream kgpropertyStream = (PRStream)annot.getAsStream(new PdfName("KGPROPERTY"));
                    PRStream ispStream  = (PRStream)annot.getAsStream(new PdfName("ISP"));
                    // With neither stream the owner cannot be checked, so the call fails before
                    // anything is removed.
                    if(kgpropertyStream==null && ispStream==null){
                        throw new KGErrorException("\u5220\u9664\u5931\u8d25\uff1a\u6587\u6863\u4e2d\u7684\u6700\u540e\u4e00\u4e2a\u5370\u7ae0\u4e0d\u662f\u8be5keysn\u7528\u6237\u52a0\u76d6\uff01");
                    }
                    JSONObject obj = null;
                    // KGPROPERTY is preferred when both streams are present.
                    if(kgpropertyStream!=null){
                        obj = parseKgProperty(kgpropertyStream);
                    }else {
                        obj = parseISP(ispStream);
                    }
                    if(!obj.getString("keySN").equals(keysn)){
                        throw new KGErrorException("\u5220\u9664\u5931\u8d25\uff1a\u6587\u6863\u4e2d\u7684\u6700\u540e\u4e00\u4e2a\u5370\u7ae0\u4e0d\u662f\u8be5keysn\u7528\u6237\u52a0\u76d6\uff01");
                    }

                    // Remembers the reference number of this field's V dictionary; later fields
                    // pointing at the same V are removed as parts of the same signature.
                    PdfDictionary vDic = annot.getAsDict(PdfName.V);
                    vRefNumber = vDic.getIndRef().getNumber();
                    fields.remove(i);//删除ACROFORM中的
                    map.put(annotRefNumber,-1);


                }else{
                    PdfDictionary vDic = annot.getAsDict(PdfName.V);
                    // Fields without a V dictionary are kept.
                    if(vDic!=null){
                        int _vRefNumber = vDic.getIndRef().getNumber();
                        if(vRefNumber == _vRefNumber){
                            fields.remove(i);//删除ACROFORM中的
                            map.put(annotRefNumber,-1);
                        }
                    }
                }




            }
        }

        //删除指定页面的签章
        for(int k = 1;k<=pdfReader.getNumberOfPages();k++){
            PdfDictionary pageDic = pdfReader.getPageN(k);
            PdfArray annots = pageDic.getAsArray(PdfName.ANNOTS);
            if(annots==null){
                continue;
            }

            boolean remove = false;

            for(int l=0;l<annots.size();l++){
                PdfDictionary annot = annots.getAsDict(l);
                int n = annot.getIndRef().getNumber();
                if(map.get(n) !=null ){
                    remove = true;
                    map.remove(n);
                    // Decrementing l re-checks the index that the removal shifted down.
                    annots.remove(l--);
                }
            }
            // Only pages whose annotation array changed are marked used.
            if(remove){
                pdfStamper.markUsed(annots);
                pdfStamper.markUsed(pageDic);
            }
        }


    }

    public JSONObject parseKgProperty(PRStream kgProperty) throws IOException, org.dom4j.DocumentException {
        // Reads the stream bytes, Base64-decodes them with the custom table, RC4-decrypts them
        // with the fixed key, decodes them as UTF-8 and skips the first 39 characters. It then
        // parses the rest as XML and copies six elements under /KGSignaturePDF into the result.
        JSONObject sealObj = new JSONObject();
        byte[] data = PdfReader.getStreamBytes(kgProperty);
        KGBase64 base64 = new KGBase64();
        base64.setBase64Table("ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789@*-");
        byte[] encData = base64.decode(new String(data));
        RC4Engine rc4_engine = new RC4Engine();
        byte[] bScipher;
        KeyParameter params_a;

        params_a = new KeyParameter("RC4_KEY_PLACEHOLDER".getBytes()); //初始化秘钥
        rc4_engine.init(false, params_a); //宣布使用解密模式
        bScipher = new byte[encData.length]; //解码过程
        rc4_engine.processBytes(encData, 0, encData.length, bScipher, 0); //回报信息
        // Clears the engine state after the single decryption pass.
        rc4_engine.reset();
        String keypProperty = new String(bScipher, "UTF-8");
        keypProperty = keypProperty.substring(39);
        //禁止解析外部实体
        SAXReader reader = new SAXReader();
        // External general and parameter entities and external DTD loading are turned off before
        // reading; a parser that rejects one of these features makes the method throw a dom4j
        // DocumentException.
        try {
            reader.setFeature("http://xml.org/sax/features/external-general-entities", false);
            reader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            reader.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
        } catch (SAXException e) {
            throw new org.dom4j.DocumentException(e);
        }
        Document document = reader.read(new StringReader(keypProperty));

        // The selectSingleNode results are used without a null check, so all six elements must be
        // present.
        sealObj.put("appName", document.selectSingleNode("/KGSignaturePDF/SignatureApp").getText());
        sealObj.put("keySN", document.selectSingleNode("/KGSignaturePDF/SignatureKeySN").getText());
        sealObj.put("userName", document.selectSingleNode("/KGSignaturePDF/SignatureUser").getText());
        sealObj.put("unitName", document.selectSingleNode("/KGSignaturePDF/SignatureUnit").getText());
        sealObj.put("signSN", document.selectSingleNode("/KGSignaturePDF/SignatureSN").getText());
        sealObj.put("signName", document.selectSingleNode("/KGSignaturePDF/SignatureName").getText());
        // createTime is always an empty string here.
        sealObj.put("createTime", "");
        return sealObj;
    }
    /**
     * 解析印章信息
     * @param isp
     * @return
     * @throws IOException
     * @throws DocumentException
     */
    public JSONObject parseISP(PRStream isp) throws IOException, org.dom4j.DocumentException{
        // Decodes the stream with the default Base64 table and GBK, splits it on ';', then splits
        // each part at its first ':'; for example, "SignatureKeySN:a:b" maps SignatureKeySN to
        // "a:b".
        JSONObject sealObj = new JSONObject();
        byte[] data = PdfReader.getStreamBytes(isp);
        KGBase64 base64 = new KGBase64();

        String ispstr = new String(base64.decode(new String(data)),"GBK");

        String[] ispArray = ispstr.split(";");
        Map<String, String> map = new HashMap<String,String>();
        for(String kv:ispArray){
            // Every part must contain a ':', because an index of -1 makes substring throw.
            int idx = kv.indexOf(':');
            map.put(kv.substring(0, idx), kv.substring(idx+1));
        }
        // appName carries a fixed label in front of SignatureApp; keys missing from the text give
        // null values.
        sealObj.put("appName", "iWebPDF 2015+ "+map.get("SignatureApp"));
        sealObj.put("keySN", map.get("SignatureKeySN"));
        sealObj.put("userName", map.get("SignatureUser"));
        sealObj.put("unitName", map.get("SignatureUnit"));
        sealObj.put("signSN", map.get("SignatureSN"));
        sealObj.put("signName", map.get("SignatureName"));
        sealObj.put("createTime", "");
        return sealObj;
    }

    @Override
    public void setKGHummderExecutes(java.util.List<KGExecute> exes) {
        this.exes = exes;
    }

    public void deleteLastOne(String keysn){
        // Switches this instance to DELLASTONE and stores the serial number checked by delLastOne.
        this.delSignType = DelSignType.DELLASTONE;
        this.keysn = keysn;
    }




}
