/*
 * Plain holder for the parts of a seal signature, with only a getter and a setter per field.
 * Nothing here checks, encodes or copies values, so the byte arrays passed to the setters are the
 * same arrays the getters return.
 */
package com.almetix.pdf.executes.signature.sm2;

public class SesSignatureStructure {
    /**
     * Stays 0 until setVersion is called.
     */
    private int version;
    private byte[] eseal;
    private String timeInfo;
    private byte[] dataHash;
    private String propertyInfo;
    private byte[] cert;
    private String signatureAlgorithm;
    /**
     * Kept as raw bytes, unlike the TbsSign object that SesSignature holds.
     */
    private byte[] toSign;
    private byte[] signature;

    public int getVersion() {
        return version;
    }

    public void setVersion(int version) {
        this.version = version;
    }

    public byte[] getEseal() {
        return eseal;
    }

    public void setEseal(byte[] eseal) {
        this.eseal = eseal;
    }

    public String getTimeInfo() {
        return timeInfo;
    }

    public void setTimeInfo(String timeInfo) {
        this.timeInfo = timeInfo;
    }

    public byte[] getDataHash() {
        return dataHash;
    }

    public void setDataHash(byte[] dataHash) {
        this.dataHash = dataHash;
    }

    public String getPropertyInfo() {
        return propertyInfo;
    }

    public void setPropertyInfo(String propertyInfo) {
        this.propertyInfo = propertyInfo;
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

    public byte[] getToSign() {
        return toSign;
    }

    public void setToSign(byte[] toSign) {
        this.toSign = toSign;
    }

    public byte[] getSignature() {
        return signature;
    }

    public void setSignature(byte[] signature) {
        this.signature = signature;
    }
}
