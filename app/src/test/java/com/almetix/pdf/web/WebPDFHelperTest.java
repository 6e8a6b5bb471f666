package com.almetix.pdf.web;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.KeyPair;
import java.security.cert.X509Certificate;
import java.util.concurrent.ConcurrentHashMap;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.io.IOUtils;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;
import org.junit.Test;

import com.BriviLin.text.pdf.PdfReader;
import com.BriviLin.text.pdf.security.PrivateKeySignature;
import com.alibaba.fastjson.JSONObject;
import com.almetix.TestFiles;
import com.almetix.pdf.KGPdfHummer;
import com.almetix.pdf.Plugins;

import stubs.servers.Crypto;

public class WebPDFHelperTest {

	/** the documents the web application serves, by ID */
	private static final ConcurrentHashMap<String, byte[]> DOCUMENTS = new ConcurrentHashMap<String, byte[]>();

	/** a servlet of the web application: each request goes through WebPDFHelper */
	public static class PdfServlet extends HttpServlet {
		private static final long serialVersionUID = 1L;

		@Override
		protected void doGet(HttpServletRequest request, HttpServletResponse response) throws java.io.IOException {
			WebPDFHelper helper = new WebPDFHelper();
			helper.init(request, response);
			helper.setPdfResource(id -> new ByteArrayInputStream(DOCUMENTS.get(id)));
			helper.exec();
		}
	}

	private static byte[] get(String url) throws Exception {
		HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
		assertEquals(200, connection.getResponseCode());
		try (InputStream in = connection.getInputStream()) {
			return IOUtils.toByteArray(in);
		}
	}

	/** WebPDFHelper in its host: download and a signature's verification */
	@Test
	public void optionsAnswerOverHttp() throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		KGPdfHummer hummer = KGPdfHummer.createSignature(new ByteArrayInputStream(TestFiles.pdf(1, "contract")), null, out, null, false);
		KeyPair keys = Crypto.rsaKeyPair();
		X509Certificate certificate = Crypto.certificate(keys, "signer", false);
		Plugins.signDetached(hummer, new PrivateKeySignature(keys.getPrivate(), "SHA1", "KGBC"), new X509Certificate[] { certificate }, null);
		DOCUMENTS.put("doc1", out.toByteArray());
		String signature = new PdfReader(out.toByteArray()).getAcroFields().getSignatureNames().get(0);

		Server server = new Server(new java.net.InetSocketAddress("127.0.0.1", 0));
		ServletContextHandler context = new ServletContextHandler();
		context.addServlet(new ServletHolder(new PdfServlet()), "/pdf");
		server.setHandler(context);
		server.start();
		String url = "http://127.0.0.1:" + ((org.eclipse.jetty.server.ServerConnector) server.getConnectors()[0]).getLocalPort() + "/pdf?ID=doc1";
		try {
			assertArrayEquals(out.toByteArray(), get(url + "&option=download"));
			JSONObject verified = JSONObject.parseObject(new String(get(url + "&option=verifySingleSignature&signid=" + signature), "UTF-8"));
			assertEquals(Boolean.TRUE, verified.getBoolean("VerifyResult"));
		} finally {
			server.stop();
		}
	}
}
