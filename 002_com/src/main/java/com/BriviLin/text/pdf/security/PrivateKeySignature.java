/*
 * Signs bytes with a private key through the standard Signature API, naming the algorithm from the
 * digest and the key's own algorithm, and using the named provider or the default lookup when the
 * provider is null.
 */
package com.BriviLin.text.pdf.security;

import java.security.GeneralSecurityException;
import java.security.PrivateKey;
import java.security.Signature;

/**
 * Implementation of the ExternalSignature interface that signs with a private key,
 * using the given security provider or the default one.
 *
 */
public class PrivateKeySignature implements ExternalSignature {
    private PrivateKey pk;
    private String hashAlgorithm;
    private String encryptionAlgorithm;
    private String provider;

    public PrivateKeySignature(PrivateKey pk, String hashAlgorithm, String provider){
        this.pk = pk;
        this.provider = provider;
        // The digest name is passed through DigestAlgorithms and back to a name before it is
        // stored, so sign builds the algorithm name from the returned form.
        this.hashAlgorithm = DigestAlgorithms.getDigest(DigestAlgorithms.getAllowedDigests(hashAlgorithm));
        this.encryptionAlgorithm = pk.getAlgorithm();
        // Keys whose algorithm starts with EC are mapped to ECDSA, so the sign mode ends in
        // withECDSA rather than withEC.
        if (this.encryptionAlgorithm.startsWith("EC"))
            this.encryptionAlgorithm = "ECDSA";
    }

    public String getHashAlgorithm() {
        return hashAlgorithm;
    }

    public String getEncryptionAlgorithm() {
        return encryptionAlgorithm;
    }

    public byte[] sign(byte[] b) throws GeneralSecurityException {
        Signature sig;
        // For example, a digest name SHA256 and an RSA key give SHA256withRSA.
        String signMode = hashAlgorithm + "with" + encryptionAlgorithm;
        if (provider == null)
            sig = Signature.getInstance(signMode);
        else
            sig = Signature.getInstance(signMode, provider);
        sig.initSign(pk);
        sig.update(b);
        return sig.sign();
    }
}
