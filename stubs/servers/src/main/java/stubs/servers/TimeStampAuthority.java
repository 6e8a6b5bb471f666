/*
 * Stand-in for an RFC 3161 time-stamp authority (KGPdfHummer.setTSAClient): it answers DER TimeStampReq posts with
 * real time-stamp tokens from BouncyCastle's TimeStampTokenGenerator, signed with its own RSA key and certificate.
 *
 * From the command line: TimeStampAuthority [port]
 */
package stubs.servers;

import java.math.BigInteger;
import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.security.cert.X509Certificate;
import java.util.Collections;
import java.util.Date;
import java.util.concurrent.atomic.AtomicLong;

import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.oiw.OIWObjectIdentifiers;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.cert.jcajce.JcaCertStore;
import org.bouncycastle.cms.jcajce.JcaSimpleSignerInfoGeneratorBuilder;
import org.bouncycastle.operator.DigestCalculator;
import org.bouncycastle.operator.jcajce.JcaDigestCalculatorProviderBuilder;
import org.bouncycastle.tsp.TSPAlgorithms;
import org.bouncycastle.tsp.TimeStampRequest;
import org.bouncycastle.tsp.TimeStampResponseGenerator;
import org.bouncycastle.tsp.TimeStampTokenGenerator;

import com.sun.net.httpserver.HttpExchange;

public class TimeStampAuthority extends StandInServer {

    public final KeyPair keys;

    public final X509Certificate certificate;

    private final AtomicLong serial = new AtomicLong();

    public TimeStampAuthority() throws GeneralSecurityException {
        keys = Crypto.rsaKeyPair();
        certificate = Crypto.certificate(keys, "stand-in TSA", true);
    }

    @Override
    protected byte[] answer(HttpExchange exchange, byte[] body) throws Exception {
        TimeStampRequest request = new TimeStampRequest(body);
        DigestCalculator sha1 = new JcaDigestCalculatorProviderBuilder().build().get(new AlgorithmIdentifier(OIWObjectIdentifiers.idSHA1));
        TimeStampTokenGenerator generator = new TimeStampTokenGenerator(
                new JcaSimpleSignerInfoGeneratorBuilder().build("SHA256withRSA", keys.getPrivate(), certificate), sha1,
                new ASN1ObjectIdentifier("1.3.6.1.4.1.99999.1"));
        generator.addCertificates(new JcaCertStore(Collections.singletonList(certificate)));
        exchange.getResponseHeaders().set("Content-Type", "application/timestamp-reply");
        return new TimeStampResponseGenerator(generator, TSPAlgorithms.ALLOWED)
                .generate(request, BigInteger.valueOf(serial.incrementAndGet()), new Date()).getEncoded();
    }

    public static void main(String[] args) throws Exception {
        serve(new TimeStampAuthority(), args);
    }
}
