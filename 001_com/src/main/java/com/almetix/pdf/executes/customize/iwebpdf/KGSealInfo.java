/*
 * Holds the data of one seal entry: where it goes, its image, its certificate and timestamp data,
 * and its straddle settings. KGiWebPdfParser.loadSignData fills it from one Item element, and
 * PdfElecSeal4SaveSignDataToLocal.execute reads it back. When the source element is absent,
 * numeric fields keep 0 and strings stay null, and the consumers use those defaults to decide
 * which branches run.
 */
package com.almetix.pdf.executes.customize.iwebpdf;

public class KGSealInfo {
    /**
     * The page this seal belongs to. execute only places the entry on the page whose number equals
     * this value, so the default 0 is matched only if the caller passes page 0.
     */
    private int page = 0;
    /**
     * Pixel size of the seal image, used for both the raw XObject and the PNG placement. It is
     * parsed as an int, so a decimal value in the XML throws NumberFormatException.
     */
    private int width = 0;
    private int height = 0;
    /**
     * 0 means not set, because the sealing class only calls setProversion when this value is
     * non-zero.
     */
    private int proVersion = 0;
    /**
     * Seal box edges, passed to Rectangle as left, bottom, right, top. For example, 100, 200, 220,
     * 320 gives a 120 by 120 box.
     */
    private float left = 0;
    private float top = 0;
    private float right = 0;
    private float bottom = 0;
    /**
     * With re-calculated hashing, this is decoded from Base64 with its own alphabet into UTF-16LE
     * key/value text. Otherwise it is passed on unchanged.
     */
    private String baseInfo;
    /**
     * Base64 of deflate-compressed RGB pixels, decoded with the default KGBase64 alphabet. When
     * set, it takes precedence over icon2018.
     */
    private String icon;
    /**
     * PNG data in the custom Base64 alphabet, used only when icon is null.
     */
    private String icon2018;
    /**
     * The signature message and the certificate are used only as a pair, and each is
     * Base64-decoded to UTF-16LE text.
     */
    private String certSignMsg;
    private String certContext;
    /**
     * Caret-separated page IDs. Only the first seal's value is applied, with the k-th ID going to
     * page k+1.
     */
    private String pageID;
    /**
     * When non-null, this keeps straddle data switched on for the sealing run.
     */
    private String batchID;
    private String SealSource;
    /**
     * The timestamp time and certificate are used only when both are present.
     */
    private String tsTime;
    private String tsCert;

    private int subVersion;//子版本号
    private String newHash;
    private String straddleType;//公章跨页类型
    private String straddleEnd;//骑缝章骑缝参数
    public int getPage() {
        return page;
    }
    public void setPage(int page) {
        this.page = page;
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
    public int getProVersion() {
        return proVersion;
    }
    public void setProVersion(int proVersion) {
        this.proVersion = proVersion;
    }
    public float getLeft() {
        return left;
    }
    public void setLeft(float left) {
        this.left = left;
    }
    public float getTop() {
        return top;
    }
    public void setTop(float top) {
        this.top = top;
    }
    public float getRight() {
        return right;
    }
    public void setRight(float right) {
        this.right = right;
    }
    public float getBottom() {
        return bottom;
    }
    public void setBottom(float bottom) {
        this.bottom = bottom;
    }
    public String getBaseInfo() {
        return baseInfo;
    }
    public void setBaseInfo(String baseInfo) {
        this.baseInfo = baseInfo;
    }
    public String getIcon() {
        return icon;
    }
    public void setIcon(String icon) {
        this.icon = icon;
    }
    public String getIcon2018() {
        return icon2018;
    }
    public void setIcon2018(String icon2018) {
        this.icon2018 = icon2018;
    }
    public String getCertSignMsg() {
        return certSignMsg;
    }
    public void setCertSignMsg(String certSignMsg) {
        this.certSignMsg = certSignMsg;
    }
    public String getCertContext() {
        return certContext;
    }
    public void setCertContext(String certContext) {
        this.certContext = certContext;
    }
    public String getPageID() {
        return pageID;
    }
    public void setPageID(String pageID) {
        this.pageID = pageID;
    }
    public String getBatchID() {
        return batchID;
    }
    public void setBatchID(String batchID) {
        this.batchID = batchID;
    }
    public String getTsTime() {
        return tsTime;
    }
    public void setTsTime(String tsTime) {
        this.tsTime = tsTime;
    }
    public String getTsCert() {
        return tsCert;
    }
    public void setTsCert(String tsCert) {
        this.tsCert = tsCert;
    }
    public String getStraddleType() {
        return straddleType;
    }
    public void setStraddleType(String straddleType) {
        this.straddleType = straddleType;
    }
    public String getStraddleEnd() {
        return straddleEnd;
    }
    public void setStraddleEnd(String straddleEnd) {
        this.straddleEnd = straddleEnd;
    }
    public String getSealSource() {
        return SealSource;
    }
    public void setSealSource(String sealSource) {
        SealSource = sealSource;
    }
    public int getSubVersion() {
        return subVersion;
    }
    public void setSubVersion(int subVersion) {
        this.subVersion = subVersion;
    }
    public String getNewHash() {
        return newHash;
    }
    public void setNewHash(String newHash) {
        this.newHash = newHash;
    }

}
