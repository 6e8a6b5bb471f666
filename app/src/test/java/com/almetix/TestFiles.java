package com.almetix;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.math.BigInteger;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.Security;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.Date;

import javax.imageio.ImageIO;

import org.kg.bouncycastle.asn1.x500.X500Name;
import org.kg.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.kg.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.kg.bouncycastle.jce.provider.BouncyCastleProvider;
import org.kg.bouncycastle.operator.jcajce.JcaContentSignerBuilder;

import com.BriviLin.text.Document;
import com.BriviLin.text.Paragraph;
import com.BriviLin.text.pdf.PdfWriter;

/** Input the tests make: PDFs, RSA keys and certificates, seal images. */
public final class TestFiles {

	static {
		Security.addProvider(new BouncyCastleProvider());
	}

	private TestFiles() {
	}

	/** a PDF whose page k holds the line "page k" and, on every page, the given text */
	public static byte[] pdf(int pages, String text) throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		Document document = new Document();
		PdfWriter.getInstance(document, out);
		document.open();
		for (int page = 1; page <= pages; page++) {
			if (page > 1) {
				document.newPage();
			}
			document.add(new Paragraph("page " + page));
			document.add(new Paragraph(text));
		}
		document.close();
		return out.toByteArray();
	}

	/** a red round seal with a transparent background, as PNG */
	public static byte[] sealPng(int width, int height) throws Exception {
		BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
		Graphics2D g = image.createGraphics();
		g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
		g.setColor(Color.RED);
		g.setStroke(new BasicStroke(Math.max(2, width / 20)));
		g.drawOval(width / 10, height / 10, width * 8 / 10, height * 8 / 10);
		g.fillRect(width / 3, height / 3, width / 3, height / 3);
		g.dispose();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(image, "png", out);
		return out.toByteArray();
	}

	public static KeyPair rsaKeyPair() throws Exception {
		KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
		generator.initialize(2048);
		return generator.generateKeyPair();
	}

	/** a self-signed certificate valid from an hour ago for the given days */
	public static X509Certificate certificate(KeyPair keyPair, String cn, int days) throws Exception {
		X500Name name = new X500Name("CN=" + cn + ",O=Almetix Test,C=CN");
		Date notBefore = new Date(System.currentTimeMillis() - 3600000L);
		Date notAfter = new Date(notBefore.getTime() + days * 86400000L);
		JcaX509v3CertificateBuilder builder = new JcaX509v3CertificateBuilder(name, BigInteger.valueOf(System.nanoTime()),
				notBefore, notAfter, name, keyPair.getPublic());
		return new JcaX509CertificateConverter().getCertificate(
				builder.build(new JcaContentSignerBuilder("SHA256withRSA").build(keyPair.getPrivate())));
	}

	/** a PKCS#12 file holding the key and its certificate under the alias, with the password */
	public static byte[] pkcs12(PrivateKey key, X509Certificate certificate, String alias, String password) throws Exception {
		KeyStore store = KeyStore.getInstance("PKCS12", "KGBC");
		store.load(null, null);
		store.setKeyEntry(alias, key, password.toCharArray(), new Certificate[] { certificate });
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		store.store(out, password.toCharArray());
		return out.toByteArray();
	}
}
