package com.almetix.pdf.executes.signature.sm2;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.math.BigInteger;
import java.security.SecureRandom;

import org.bouncycastle.asn1.ASN1Integer;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.gm.GMNamedCurves;
import org.bouncycastle.asn1.x9.X9ECParameters;
import org.bouncycastle.crypto.params.ECDomainParameters;
import org.bouncycastle.crypto.params.ECPrivateKeyParameters;
import org.bouncycastle.crypto.params.ParametersWithRandom;
import org.bouncycastle.crypto.signers.SM2Signer;
import org.bouncycastle.math.ec.ECPoint;
import org.junit.Test;

public class SM2Test {

	@Test
	public void verifiesBouncyCastleSignatureAndRejectsChangedMessageOrSignature() throws Exception {
		X9ECParameters sm2p256v1 = GMNamedCurves.getByName("sm2p256v1");
		ECDomainParameters domain = new ECDomainParameters(sm2p256v1.getCurve(), sm2p256v1.getG(), sm2p256v1.getN());
		BigInteger d = new BigInteger(255, new SecureRandom()).add(BigInteger.ONE);
		ECPoint q = domain.getG().multiply(d).normalize();
		byte[] publicKey = new byte[64];
		System.arraycopy(SM2CurveParams.toBytes32(q.getAffineXCoord().toBigInteger()), 0, publicKey, 0, 32);
		System.arraycopy(SM2CurveParams.toBytes32(q.getAffineYCoord().toBigInteger()), 0, publicKey, 32, 32);

		// longer than one SM3 block with the Z value in front
		byte[] message = new byte[150];
		new SecureRandom().nextBytes(message);
		SM2Signer signer = new SM2Signer();
		signer.init(true, new ParametersWithRandom(new ECPrivateKeyParameters(d, domain), new SecureRandom()));
		signer.update(message, 0, message.length);
		ASN1Sequence der = ASN1Sequence.getInstance(signer.generateSignature());
		byte[] signature = new byte[64];
		System.arraycopy(SM2CurveParams.toBytes32(ASN1Integer.getInstance(der.getObjectAt(0)).getValue()), 0, signature, 0, 32);
		System.arraycopy(SM2CurveParams.toBytes32(ASN1Integer.getInstance(der.getObjectAt(1)).getValue()), 0, signature, 32, 32);

		SM2 sm2 = new com.almetix.kgcore.gm.SM2(true);
		assertTrue(sm2.Verify(message, signature, publicKey));

		message[100] ^= 1;
		assertFalse(sm2.Verify(message, signature, publicKey));
		message[100] ^= 1;
		signature[40] ^= 1;
		assertFalse(sm2.Verify(message, signature, publicKey));
	}
}
