/*
 * Uses a JDK SHA-1 MessageDigest for KGMessageDigest: update feeds bytes in, and digest returns
 * the hash and resets the instance for the next use.
 */
package com.almetix.pdf.executes.electronicseal;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * 默认SHA1算法实现
 */
public class KGDefaultMessageDigest extends KGMessageDigest {
    private MessageDigest messageDigest;

    /**
     * 默认构造函数
     */
    public KGDefaultMessageDigest() {
        try {
            this.messageDigest = MessageDigest.getInstance("SHA1");
        } catch (NoSuchAlgorithmException e) {
            // The checked exception is wrapped so the constructor needs no throws clause.
            throw new RuntimeException(e);
        }
    }

    @Override
    public byte[] digest() {
        return this.messageDigest.digest();
    }

    @Override
    public void update(byte[] datas) {
        this.messageDigest.update(datas);
    }
}
