package com.almetix.pdf.executes.electronicseal;

/**
 * 电子印章文档摘要算法，{@link #digest()}后重新开始计算
 */
public abstract class KGMessageDigest {

    public abstract void update(byte[] datas);

    public abstract byte[] digest();
}
