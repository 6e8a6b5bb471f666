/*
 * Builds KGPdfElectronicSig instances set up for SM2 signing through a DigitalSignature. The GB
 * variant also sets the ESType "GB". Each call makes a new instance and stores it in the public
 * field, replacing the previous one.
 */
package com.almetix.pdf.executes.electronicseal;

import com.almetix.pdf.signinter.DigitalSignature;

public class KGPdfElectronicExecuteFactory {
    public KGPdfElectronicSig kgPdfElectronicSig;

    /**
     * 创建SM2算法的电子签名
     */
    public KGPdfElectronicSig getKGPdfElectronicSigSM2(DigitalSignature digitalSignature) {
        kgPdfElectronicSig = new KGPdfElectronicSig();
        kgPdfElectronicSig.setSignatureAlgorithm("SM2");
        kgPdfElectronicSig.setCertMsg(digitalSignature);
        return kgPdfElectronicSig;
    }

    /**
     * 创建SM2算法，国标
     */
    public KGPdfElectronicSig getKGPdfElectronicSigGB(DigitalSignature digitalSignature) {
        kgPdfElectronicSig = new KGPdfElectronicSig();
        kgPdfElectronicSig.setSignatureAlgorithm("SM2");
        // The GB type can later be replaced by "GMV4" when signWithSm2 finds a version 4 seal.
        kgPdfElectronicSig.setEsType("GB");
        kgPdfElectronicSig.setCertMsg(digitalSignature);
        return kgPdfElectronicSig;
    }
}
