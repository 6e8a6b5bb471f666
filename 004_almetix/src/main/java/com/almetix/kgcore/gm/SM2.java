package com.almetix.kgcore.gm;

/**
 * SM2签名验证，同{@link com.almetix.pdf.executes.signature.sm2.SM2}
 */
public class SM2 extends com.almetix.pdf.executes.signature.sm2.SM2 {

    public SM2(boolean standard) {
        super(standard);
    }
}
