/*
 * Stand-in for what the modified iText's MakeSignature did for the two-phase signer DigitalSignatureByKey, which
 * signs nothing in the first phase: it hands the signer the document digest and the signing time that the second
 * phase rebuilds the signature from, signs with a placeholder of the key's length, and records where the second
 * phase writes: the whole /Contents (SIG_P7) or the placeholder's signature value (SIG_P1).
 */
package com.BriviLin.text.pdf.security;

import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.security.interfaces.RSAPublicKey;
import java.util.Calendar;
import java.util.Collection;

import org.kg.bouncycastle.asn1.DEROctetString;

import com.BriviLin.text.ExceptionConverter;
import com.BriviLin.text.pdf.PdfSignatureAppearance;
import com.almetix.pdf.DigitalSignatureByKey;

privileged aspect MakeSignatureFork percflow(signing(PdfSignatureAppearance)) {

    pointcut signing(PdfSignatureAppearance appearance): execution(static void MakeSignature.signDetached(PdfSignatureAppearance,
            ExternalDigest, ExternalSignature, java.security.cert.Certificate[], Collection, OcspClient, TSAClient, int,
            MakeSignature.CryptoStandard)) && args(appearance, ..);

    pointcut inSigning(): withincode(static void MakeSignature.signDetached(PdfSignatureAppearance, ExternalDigest,
            ExternalSignature, java.security.cert.Certificate[], Collection, OcspClient, TSAClient, int, MakeSignature.CryptoStandard));

    private PdfSignatureAppearance appearance;
    private byte[] documentDigest;
    private Calendar signingTime;
    private DigitalSignatureByKey keySigner;
    private byte[] placeholder;

    before(PdfSignatureAppearance appearance): signing(appearance) {
        this.appearance = appearance;
    }

    after() returning(byte[] digest): call(byte[] DigestAlgorithms.digest(InputStream, MessageDigest)) && inSigning() {
        documentDigest = digest;
    }

    after() returning(Calendar time): call(Calendar Calendar.getInstance()) && inSigning() {
        signingTime = time;
    }

    byte[] around(DigitalSignatureByKey signer): call(byte[] ExternalSignature+.sign(byte[])) && inSigning() && target(signer) {
        signer.setPdfHash(documentDigest);
        signer.setTime(signingTime.getTimeInMillis());
        byte[] signature = proceed(signer);
        if (signature == null) {
            keySigner = signer;
            placeholder = new byte[(((RSAPublicKey) appearance.getCertificate().getPublicKey()).getModulus().bitLength() + 7) / 8];
            signature = placeholder;
        }
        return signature;
    }

    after() returning(byte[] encoded): call(byte[] PdfPKCS7.getEncodedPKCS7(byte[], Calendar, TSAClient, byte[], Collection,
            MakeSignature.CryptoStandard)) && inSigning() {
        if (keySigner != null) {
            long contents = appearance.getContentsPostion();
            if (keySigner.getSigType() == DigitalSignatureByKey.SIG_P7) {
                keySigner.setContentsPostion(contents);
            } else {
                keySigner.setContentsPostion(contents + 2L * lastIndexOf(encoded, encode(new DEROctetString(placeholder))));
            }
        }
    }

    private static byte[] encode(DEROctetString octets) {
        try {
            return octets.getEncoded();
        } catch (IOException e) {
            throw new ExceptionConverter(e);
        }
    }

    private static int lastIndexOf(byte[] data, byte[] part) {
        for (int i = data.length - part.length; i >= 0; i--) {
            int k = 0;
            while (k < part.length && data[i + k] == part[k]) {
                k++;
            }
            if (k == part.length) {
                return i;
            }
        }
        throw new IllegalStateException("placeholder signature not found");
    }
}
