/*
 * Part of the stand-in servers (see the README): keys, certificates, seal images, GB/T 38540 electronic seals
 * (SESeal V4) and seal signatures (SES_Signature V4), made with BouncyCastle for the stand-ins.
 */
package stubs.servers;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.math.BigInteger;
import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.Provider;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.cert.X509Certificate;
import java.security.spec.ECGenParameterSpec;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

import javax.imageio.ImageIO;

import org.bouncycastle.asn1.ASN1EncodableVector;
import org.bouncycastle.asn1.ASN1Integer;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.ASN1Primitive;
import org.bouncycastle.asn1.DERBitString;
import org.bouncycastle.asn1.DERGeneralizedTime;
import org.bouncycastle.asn1.DERIA5String;
import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.DERSequence;
import org.bouncycastle.asn1.DERUTF8String;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.ExtendedKeyUsage;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.KeyPurposeId;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;

public final class Crypto {

    public static final String SM3_WITH_SM2 = "1.2.156.10197.1.501";

    private static final SecureRandom RANDOM = new SecureRandom();

    /** its own BouncyCastle, not installed: the name "BC" belongs to the library's */
    private static final Provider PROVIDER = new BouncyCastleProvider();

    private Crypto() {
    }

    /** a key pair on the SM2 curve */
    public static KeyPair sm2KeyPair() throws GeneralSecurityException {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("EC", PROVIDER);
        generator.initialize(new ECGenParameterSpec("sm2p256v1"), RANDOM);
        return generator.generateKeyPair();
    }

    public static KeyPair rsaKeyPair() throws GeneralSecurityException {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(2048, RANDOM);
        return generator.generateKeyPair();
    }

    /**
     * a self-signed certificate (SM3withSM2 for SM2 keys, SHA256withRSA for RSA keys), valid from a day ago for a
     * year; for a time-stamp authority with the critical extended key usage timeStamping
     */
    public static X509Certificate certificate(KeyPair keyPair, String commonName, boolean timeStamping) throws GeneralSecurityException {
        return certificate(keyPair, commonName, timeStamping, new Date(System.currentTimeMillis() - 86400000L));
    }

    /** the same, valid from notBefore for a year */
    public static X509Certificate certificate(KeyPair keyPair, String commonName, boolean timeStamping, Date notBefore)
            throws GeneralSecurityException {
        try {
            X500Name name = new X500Name("CN=" + commonName + ",O=Stand-in,C=CN");
            JcaX509v3CertificateBuilder builder = new JcaX509v3CertificateBuilder(name, new BigInteger(63, RANDOM), notBefore,
                    new Date(notBefore.getTime() + 366 * 86400000L), name, keyPair.getPublic());
            if (timeStamping) {
                builder.addExtension(Extension.extendedKeyUsage, true, new ExtendedKeyUsage(KeyPurposeId.id_kp_timeStamping));
            }
            String algorithm = "RSA".equals(keyPair.getPublic().getAlgorithm()) ? "SHA256withRSA" : "SM3withSM2";
            return new JcaX509CertificateConverter().setProvider(PROVIDER).getCertificate(
                    builder.build(new JcaContentSignerBuilder(algorithm).setProvider(PROVIDER).build(keyPair.getPrivate())));
        } catch (IOException e) {
            throw new GeneralSecurityException(e);
        } catch (org.bouncycastle.operator.OperatorCreationException e) {
            throw new GeneralSecurityException(e);
        }
    }

    /** SM2 signature (SM3, default user id 1234567812345678), DER SEQUENCE{r, s} */
    public static byte[] sm2Sign(PrivateKey key, byte[] data) throws GeneralSecurityException {
        return sign("SM3withSM2", key, data);
    }

    public static byte[] sign(String algorithm, PrivateKey key, byte[] data) throws GeneralSecurityException {
        Signature signature = Signature.getInstance(algorithm, PROVIDER);
        signature.initSign(key);
        signature.update(data);
        return signature.sign();
    }

    public static byte[] sm3(byte[] data) throws GeneralSecurityException {
        return MessageDigest.getInstance("SM3", PROVIDER).digest(data);
    }

    /** a round red seal with the text in it, as PNG with a transparent background */
    public static byte[] sealImage(String text) {
        BufferedImage image = new BufferedImage(200, 200, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = image.createGraphics();
        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        g.setColor(Color.RED);
        g.setStroke(new BasicStroke(8));
        g.drawOval(10, 10, 180, 180);
        g.setFont(new Font(Font.SANS_SERIF, Font.BOLD, 28));
        g.drawString(text, 100 - g.getFontMetrics().stringWidth(text) / 2, 110);
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            ImageIO.write(image, "png", out);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        return out.toByteArray();
    }

    /** GeneralizedTime text yyyyMMddHHmmssZ in UTC */
    public static String generalizedTime(Date date) {
        SimpleDateFormat format = new SimpleDateFormat("yyyyMMddHHmmss'Z'");
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format.format(date);
    }

    /**
     * an electronic seal, SESeal V4: the seal's information with the signers' certificates and the picture,
     * signed by the maker's SM2 key
     */
    public static byte[] seal(String esID, String name, byte[][] signerCerts, byte[] png, int widthMm, int heightMm,
            KeyPair maker, X509Certificate makerCert) throws GeneralSecurityException, IOException {
        ASN1EncodableVector certList = new ASN1EncodableVector();
        for (byte[] cert : signerCerts) {
            certList.add(new DEROctetString(cert));
        }
        long now = System.currentTimeMillis();
        DERSequence property = sequence(new ASN1Integer(1), new DERUTF8String(name), new ASN1Integer(1), new DERSequence(certList),
                new DERGeneralizedTime(generalizedTime(new Date(now))), new DERGeneralizedTime(generalizedTime(new Date(now - 86400000L))),
                new DERGeneralizedTime(generalizedTime(new Date(now + 365 * 86400000L))));
        DERSequence sealInfo = sequence(sequence(new DERIA5String("ES"), new ASN1Integer(4), new DERIA5String("stand-in")),
                new DERIA5String(esID), property,
                sequence(new DERIA5String("png"), new DEROctetString(png), new ASN1Integer(widthMm), new ASN1Integer(heightMm)));
        return sequence(sealInfo, new DEROctetString(makerCert.getEncoded()), new ASN1ObjectIdentifier(SM3_WITH_SM2),
                new DERBitString(sm2Sign(maker.getPrivate(), sealInfo.getEncoded()))).getEncoded();
    }

    /** a seal signature, SES_Signature V4, over the data hash, signed by the signer's SM2 key */
    public static byte[] sesSignature(byte[] seal, byte[] dataHash, KeyPair signer, X509Certificate signerCert)
            throws GeneralSecurityException, IOException {
        DERSequence toSign = sequence(new ASN1Integer(4), ASN1Primitive.fromByteArray(seal), new DERGeneralizedTime(generalizedTime(new Date())),
                new DERBitString(dataHash), new DERIA5String("hash"));
        return sequence(toSign, new DEROctetString(signerCert.getEncoded()), new ASN1ObjectIdentifier(SM3_WITH_SM2),
                new DERBitString(sm2Sign(signer.getPrivate(), toSign.getEncoded()))).getEncoded();
    }

    private static DERSequence sequence(org.bouncycastle.asn1.ASN1Encodable... items) {
        return new DERSequence(items);
    }
}
