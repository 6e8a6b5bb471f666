package com.almetix;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.Security;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;
import javax.imageio.ImageIO;

import org.kg.bouncycastle.jce.provider.BouncyCastleProvider;

import com.BriviLin.text.Document;
import com.BriviLin.text.Paragraph;
import com.BriviLin.text.pdf.PdfWriter;
import com.almetix.encrypt.KGBase64;

/** Input the tests make: PDFs, PKCS#12 files, seal images (keys and certificates come from stubs.servers.Crypto). */
public final class TestFiles {

	static {
		Security.addProvider(new BouncyCastleProvider());
	}

	private TestFiles() {
	}

	/** a PDF whose page k holds the line "page k" and, on every page, the given text (Chinese in STSong-Light) */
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
			document.add(new Paragraph(text, new com.BriviLin.text.Font(
					com.BriviLin.text.pdf.BaseFont.createFont("STSong-Light", "UniGB-UCS2-H", false), 12)));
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

	/** a PKCS#12 file holding the key and its certificate under the alias, with the password */
	public static byte[] pkcs12(PrivateKey key, X509Certificate certificate, String alias, String password) throws Exception {
		KeyStore store = KeyStore.getInstance("PKCS12", "KGBC");
		store.load(null, null);
		store.setKeyEntry(alias, key, password.toCharArray(), new Certificate[] { certificate });
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		store.store(out, password.toCharArray());
		return out.toByteArray();
	}

	/**
	 * a KingGrid .key file as ParserKeySealData reads it: AES-encrypted GBK lines, the unit, then one line per seal
	 * (position;table;user;name;password;extension;width cm;height cm;image), each value Base64 in the seal's table
	 */
	public static File keyFile(String unitName, String userName, String sealName, String password, byte[] png) throws Exception {
		String table = new StringBuilder("ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/").reverse().append('=').toString();
		KGBase64 base64 = new KGBase64();
		base64.setBase64Table(table);
		StringBuilder text = new StringBuilder("UNITINFO=").append(table).append(base64.encode(unitName.getBytes("GBK"))).append("\r\n");
		text.append("SEAL0=0;").append(table);
		for (String value : new String[] { userName, sealName, password, ".png", "4.00", "4.00" }) {
			text.append(';').append(base64.encode(value.getBytes("GBK")));
		}
		text.append(';').append(base64.encode(png)).append("\r\n");
		Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
		cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec("liukinggridpeng^".getBytes("GBK"), "AES"));
		File file = File.createTempFile("seal", ".key");
		file.deleteOnExit();
		java.nio.file.Files.write(file.toPath(), cipher.doFinal(text.toString().getBytes("GBK")));
		return file;
	}

	/** whether an appearance stream draws an image, directly or through the forms it uses */
	public static boolean drawsImage(com.BriviLin.text.pdf.PdfDictionary xobject) {
		if (com.BriviLin.text.pdf.PdfName.IMAGE.equals(xobject.getAsName(com.BriviLin.text.pdf.PdfName.SUBTYPE))) {
			return true;
		}
		com.BriviLin.text.pdf.PdfDictionary resources = xobject.getAsDict(com.BriviLin.text.pdf.PdfName.RESOURCES);
		com.BriviLin.text.pdf.PdfDictionary xobjects = resources == null ? null : resources.getAsDict(com.BriviLin.text.pdf.PdfName.XOBJECT);
		if (xobjects != null) {
			for (com.BriviLin.text.pdf.PdfName name : xobjects.getKeys()) {
				if (drawsImage(xobjects.getAsStream(name))) {
					return true;
				}
			}
		}
		return false;
	}
}
