/*
 * Holds the fields decoded from one signed seal structure, filled through its setters by
 * SealUtil.getSealInfo and read back through its getters. No setter checks or transforms its
 * argument, so each getter returns exactly what was last set, including the same array and Date
 * objects rather than copies. The fields form three groups that follow the encoded layout: seal
 * properties, image data, and the issuer's certificate, algorithm and signature.
 */
package com.almetix.kgcore.gm;

import java.util.Date;

import org.kg.bouncycastle.asn1.ASN1Sequence;
import org.kg.bouncycastle.asn1.DLSequence;

public class SealGM {
    
    // 印章具体信息
    private ASN1Sequence sesSealInfo;
    private String id;// 印章唯一识别码
    /**
     * SealUtil uses this value to choose a layout: 4 selects the V4 layout, and any other value is
     * read with the older one.
     */
    private int version;// 印章数据结构(ASN1)版本号
    private String vid;// 版本日期
    private String esID;// 设备ID
    private int type;// 印章类型
    private String name;// 印章名称
    /**
     * Kept as the undecoded sequence; its entries are not unpacked into certificates here.
     */
    private DLSequence certList;// 制章人证书列表
    /**
     * SealUtil parses all three dates as GMT+8 wall-clock times.
     */
    private Date createDate;// 制章日期
    private Date validStart;// 印章有效期开始时间
    private Date validEnd;// 印章有效期结束时间

    // 印章图形数据信息
    private String picType;// 印章图形类型
    /**
     * Raw image octets exactly as encoded; width and height are copied from the same structure and
     * never checked against this data.
     */
    private byte[] picData;// 印章图形数据
    private int width;// 印章图形像素宽度
    private int height;// 印章图形像素高度

    // 印章制章单位签名的信息
    private byte[] cert;// 制章单位证书
    /**
     * Dotted object identifier string, as returned by ASN1ObjectIdentifier.getId.
     */
    private String signatureAlgorithm;// 签名算法
    /**
     * Content octets of the signature bit string.
     */
    private byte[] signData;// 签名数据

    /**
     * Type of the entries in certList. SealUtil sets it only for version 4 seals; otherwise it
     * stays at the int default of 0, so 0 cannot tell an unset type from an encoded zero.
     */
    private int certListType;
    
    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public int getVersion() {
        return version;
    }

    public void setVersion(int version) {
        this.version = version;
    }

    public String getVid() {
        return vid;
    }

    public void setVid(String vid) {
        this.vid = vid;
    }

    public String getEsID() {
        return esID;
    }

    public void setEsID(String esID) {
        this.esID = esID;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public DLSequence getCertList() {
        return certList;
    }

    public void setCertList(DLSequence certList) {
        this.certList = certList;
    }

    public Date getCreateDate() {
        return createDate;
    }

    public void setCreateDate(Date createDate) {
        this.createDate = createDate;
    }

    public Date getValidStart() {
        return validStart;
    }

    public void setValidStart(Date validStart) {
        this.validStart = validStart;
    }

    public Date getValidEnd() {
        return validEnd;
    }

    public void setValidEnd(Date validEnd) {
        this.validEnd = validEnd;
    }

    public String getPicType() {
        return picType;
    }

    public void setPicType(String picType) {
        this.picType = picType;
    }

    /**
     * Returns the stored array itself, so a caller that changes it also changes this object.
     */
    public byte[] getPicData() {
        return picData;
    }

    public void setPicData(byte[] picData) {
        this.picData = picData;
    }

    public int getWidth() {
        return width;
    }

    public void setWidth(int width) {
        this.width = width;
    }

    public int getHeight() {
        return height;
    }

    public void setHeight(int height) {
        this.height = height;
    }

    public byte[] getCert() {
        return cert;
    }

    public void setCert(byte[] cert) {
        this.cert = cert;
    }

    public String getSignatureAlgorithm() {
        return signatureAlgorithm;
    }

    public void setSignatureAlgorithm(String signatureAlgorithm) {
        this.signatureAlgorithm = signatureAlgorithm;
    }

    public byte[] getSignData() {
        return signData;
    }

    public void setSignData(byte[] signData) {
        this.signData = signData;
    }

    public ASN1Sequence getSesSealInfo() {
        return sesSealInfo;
    }

    public void setSesSealInfo(ASN1Sequence sesSealInfo) {
        this.sesSealInfo = sesSealInfo;
    }

    public int getCertListType() {
        return certListType;
    }

    public void setCertListType(int certListType) {
        this.certListType = certListType;
    }
}
