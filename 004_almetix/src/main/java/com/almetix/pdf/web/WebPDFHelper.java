/*
 * Serves PDF requests from a servlet: the caller sets a PdfResource, calls init with the request
 * and response, then calls exec, which picks a public no-argument method from the "option"
 * parameter. The ID parameter is looked up in the resource, which yields either a file path string
 * or an InputStream. download streams that content as an attachment. The verify methods open it as
 * a KGPdfHummer, collect seal details or signature checks, and print the result as JSON or text.
 * exec always ends by closing any hummer that was loaded.
 */
package com.almetix.pdf.web;

import com.BriviLin.text.DocumentException;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.almetix.encrypt.KGBase64;
import com.almetix.pdf.KGPdfHummer;
import com.almetix.pdf.executes.PdfElectronicSealDetails;

import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;
import java.net.URLEncoder;
import java.security.GeneralSecurityException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.io.IOUtils;

public class WebPDFHelper {
	private HttpServletRequest request;
	private HttpServletResponse response;
	/**
	 * Maps an ID to a path String or an InputStream; it must be set before exec, because download
	 * and loadHummer dereference it.
	 */
	private PdfResource resource;
	/**
	 * Only loadHummer sets this, and close releases it, so it lives for a single exec call.
	 */
	private KGPdfHummer hummer;

	/**
	 * The request encoding is set before any parameter is read, so that parameters such as option
	 * and signid decode as UTF-8.
	 */
	public void init(HttpServletRequest request, HttpServletResponse response) throws IOException {
		request.setCharacterEncoding("UTF-8");
		response.setCharacterEncoding("UTF-8");
		this.request = request;
		this.response = response;
	}

	/**
	 * Reflection failures, including an exception thrown inside the invoked method (wrapped in
	 * InvocationTargetException), are printed and swallowed, so a failed option leaves the
	 * response without a body.
	 */
	public void exec() throws IOException {
		String option = request.getParameter("option");
		try {
			// dispatches to the public no-argument method named by the "option" parameter
			this.getClass().getMethod(option).invoke(this);
		} catch (SecurityException e) {
			e.printStackTrace();
		} catch (NoSuchMethodException e) {
			e.printStackTrace();
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		} catch (IllegalAccessException e) {
			e.printStackTrace();
		} catch (InvocationTargetException e) {
			e.printStackTrace();
		} finally {
			close();
		}
	}

	/**
	 * A missing or empty password becomes null. A String resource opens by path and an InputStream
	 * resource by stream; any other value, including null for an unknown ID, throws
	 * IllegalArgumentException.
	 */
	private void loadHummer() throws IOException {
		String id = request.getParameter("ID");
		String password = request.getParameter("password");
		byte[] btPwd = null;
		if (password != null && !"".equals(password))
			btPwd = password.getBytes();
		Object obj = resource.get(id);
		if (obj instanceof String) {
			String pdfPath = (String) obj;
			hummer = KGPdfHummer.createInstance(pdfPath, btPwd, true);
		} else if (obj instanceof InputStream) {
			InputStream in = (InputStream) obj;
			hummer = KGPdfHummer.createInstance(in, btPwd);
		} else {
			throw new IllegalArgumentException("非法参数异常：" + obj);
		}
	}
	
	public void download() throws IOException {
		String id = request.getParameter("ID");
		Object obj = resource.get(id);
		if (obj instanceof String) {
			String pdfPath = (String) obj;
			down(new File(pdfPath));
		} else if (obj instanceof InputStream) {
			InputStream in = (InputStream) obj;
			// Stream resources have no file name of their own, so the name is built from the ID:
			// ID "7" downloads as "7.PDF".
			down(id+".PDF",in);
		} else {
			throw new IllegalArgumentException("非法参数异常：" + obj);
		}
	}
	/**
	 * URLEncoder turns a space into "+", so "+" is replaced with "%20": "a b.PDF" becomes
	 * "a%20b.PDF". Content-Length comes from available(), and the stream is closed even if copying
	 * fails.
	 */
	protected void down(String fileName, InputStream inputStream) throws IOException{
		response.addHeader("Content-Disposition", "attachment;filename=" + URLEncoder.encode(fileName, "UTF-8").replace("+", "%20"));
		try {
			response.addHeader("Content-Length", "" + inputStream.available());
			response.setContentType("application/octet-stream");
			IOUtils.copyLarge(inputStream, response.getOutputStream());
		} finally {
			IOUtils.closeQuietly(inputStream);
		}
	}
	/**
	 * The headers are added before copying starts, because the response body is written only after
	 * them. Both the file stream and the response stream are closed in finally.
	 */
	public void down(File file) throws IOException {
		response.addHeader("Content-Disposition", "attachment;filename=" + URLEncoder.encode(file.getName(), "UTF-8").replace("+", "%20"));
		BufferedOutputStream os = new BufferedOutputStream(response.getOutputStream());
		response.setContentType("application/octet-stream");
		FileInputStream fileInputStream = new FileInputStream(file);
		response.addHeader("Content-Length", "" + fileInputStream.available());
		try {
			IOUtils.copy(fileInputStream, os);
		} finally {
			IOUtils.closeQuietly(fileInputStream);
			IOUtils.closeQuietly(os);
		}
	}

	public void verifySingleSeal() throws DocumentException, IOException, CertificateException {
		loadHummer();
		JSONObject json = new JSONObject();
		String signId = request.getParameter("signid");
		// A missing or non-numeric curpage throws NumberFormatException, which exec catches and
		// prints as a wrapped exception.
		int curpage = Integer.valueOf(request.getParameter("curpage"));

		PdfElectronicSealDetails appendSealInfo = new PdfElectronicSealDetails();
		// Limits seal collection to the requested page before doExecute runs; signInfo is then
		// matched by signid within that page.
		appendSealInfo.setPagen(curpage);
		hummer.addExecute(appendSealInfo);
		hummer.doExecute();
		json.put("signInfo", buildSignInfo(appendSealInfo.getSeals(), signId));
		response.getWriter().print(json.toJSONString());
	}

	public void verifyWholeSeals() throws DocumentException, GeneralSecurityException, IOException {
		loadHummer();
		JSONObject json = new JSONObject();
		// No page is set here, unlike verifySingleSeal, so the seal list is not limited to one
		// page. It is returned together with hummer's signature verification array.
		PdfElectronicSealDetails appendSealInfo = new PdfElectronicSealDetails();
		hummer.addExecute(appendSealInfo);
		hummer.doExecute();
		List<PdfElectronicSealDetails.Signinfo> seals = appendSealInfo.getSeals();
		JSONArray signatures = hummer.getVerifySignatures();
		
		json.put("signinfos", seals);
		json.put("signatures", signatures);
		response.getWriter().print(json.toJSONString());
	}

	public void verifySingleSignature() throws IOException, GeneralSecurityException {
		loadHummer();
		String signId = request.getParameter("signid");
		String string = hummer.verifySignature(signId);
		response.getWriter().print(string);
	}

	/**
	 * Returns the first seal whose getId equals signId, copied into a SignInfo, or null if none
	 * match. When the seal has a certificate, its text is flattened and stripped of PEM markers,
	 * Base64-decoded, parsed as X.509, and summarized into a JSON object.
	 */
	private SignInfo buildSignInfo(List<PdfElectronicSealDetails.Signinfo> list, String signId) throws CertificateException {
		KGBase64 base64 = new KGBase64();
		for (PdfElectronicSealDetails.Signinfo signinfo : list) {
			if (signId.equals(signinfo.getId())) {
				SignInfo signInfo = new SignInfo();
				signInfo.setIndex(signinfo.getIndex());
				signInfo.setSignid(signinfo.getSignid());
				signInfo.setId(signinfo.getId());
				signInfo.setSignName(signinfo.getSignName());
				signInfo.setAppName(signinfo.getAppName());
				signInfo.setCompName(signinfo.getCompName());
				signInfo.setUserName(signinfo.getUserName());
				signInfo.setKeySn(signinfo.getKeySn());
				signInfo.setSignSn(signinfo.getSignSn());
				signInfo.setSignName(signinfo.getSignName());
				signInfo.setHash(signinfo.getHash());
				signInfo.setHashType(signinfo.getHashType());
				signInfo.setSignTime(signinfo.getSignTime());
				signInfo.setTamper(signinfo.isTamper());
				signInfo.setRect(signinfo.getRect());
				signInfo.setNewHash(new String(signinfo.getNewHash()));
				if (signinfo.getSignData() != null)
					signInfo.setSignData(new String(signinfo.getSignData()));
				if (signinfo.getCert() != null) {
					String base64Cert = new String(signinfo.getCert());
					// CRLF pairs are removed before lone LFs, so no stray CR is left behind.
					if (base64Cert.indexOf("\r\n") != -1) {
						base64Cert = base64Cert.replaceAll("\r\n", "");
					}
					if (base64Cert.indexOf("\n") != -1) {
						base64Cert = base64Cert.replaceAll("\n", "");
					}
					// The header is 27 characters long, so the end index is length minus 25, which
					// drops the 25-character "-----END CERTIFICATE-----" footer.
					if (base64Cert.indexOf("-----BEGIN CERTIFICATE-----") != -1) {
						base64Cert = base64Cert
								.substring("-----BEGIN CERTIFICATE-----".length(),
										base64Cert.length() - "-----BEGIN CERTIFICATE-----".length() + 2);
					}
					if (base64Cert == null) {
						// 证书预处理结束
						return signInfo;
					}
					byte[] decode = base64.decode(base64Cert);
					ByteArrayInputStream bais = new ByteArrayInputStream(decode);
					CertificateFactory cf = CertificateFactory.getInstance("X.509");
					X509Certificate cert = (X509Certificate) cf.generateCertificate(bais);
					JSONObject sealInfo = new JSONObject();
					// The serial number is written in hexadecimal, so 255 becomes "ff".
					sealInfo.put("serialNumber", cert.getSerialNumber().toString(16));
					sealInfo.put("subjectDN", cert.getSubjectDN());
					// This stores the certificate re-encoded from the parsed DER bytes, not the
					// input text.
					sealInfo.put("base64Cert", base64.encode(cert.getEncoded()));
					sealInfo.put("issuerDN", cert.getIssuerDN());
					sealInfo.put("sigAlg", cert.getSigAlgName());
					sealInfo.put("version", cert.getVersion());
					sealInfo.put("notBefore", cert.getNotBefore());
					sealInfo.put("notAfter", cert.getNotAfter());
					signInfo.setCert(sealInfo);
				}
				return signInfo;
			}
		}
		return null;
	}

	/**
	 * Does nothing when no hummer was loaded, for example when the option was not a verify method.
	 */
	public void close() {
		if (hummer != null)
			hummer.close();
	}

	public PdfResource getPdfResource() {
		return resource;
	}

	public void setPdfResource(PdfResource resource) {
		this.resource = resource;
	}
}
