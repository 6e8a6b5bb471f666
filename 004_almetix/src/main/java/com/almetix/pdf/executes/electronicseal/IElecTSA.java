package com.almetix.pdf.executes.electronicseal;

/**
 * 获取电子印章时间戳的接口，在外部实现
 */
public interface IElecTSA {

    /**
     * 发送时间戳请求
     * @param signParam 要签章的数据
     */
    void sendTsaRequest(String signParam);

    /**
     * @return 时间戳时间，Base64编码
     */
    String getTSTime();

    /**
     * @return 时间戳证书，Base64编码（不含PEM头尾）
     */
    String getTSCert();
}
