/*
 * Serves PDF requests by reading the "option" parameter and reflectively calling the public
 * no-argument method of that name, which either streams the document back or reports seal and
 * signature details as JSON. The request, response and PdfResource must be supplied through init
 * and setPdfResource before exec runs. Verification methods open the document through initHummer,
 * which resolves the "ID" parameter via PdfResource into a KGPdfHummer kept in a field. The
 * finally block of exec then releases that KGPdfHummer through close.
 */
package com.almetix.pdf.web;

import com.BriviLin.text.DocumentException;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.almetix.encrypt.KGBase64;
import com.almetix.pdf.KGPdfHummer;
import com.almetix.pdf.executes.PdfElectronicSealDetails;
import com.almetix.pdf.executes.PdfElectronicSealDetails.Signinfo;

import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.URLEncoder;
import java.security.GeneralSecurityException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class WebPDFHelper {
	private HttpServletRequest request;
	private HttpServletResponse response;
	private PdfResource pdfResource;
	private KGPdfHummer hummer;
	/**
	 * Sets both encodings first, since the request encoding only affects parameters that have not
	 * yet been read.
	 */
	public void init(HttpServletRequest request,HttpServletResponse response) throws IOException{
		request.setCharacterEncoding("UTF-8");
        response.setCharacterEncoding("UTF-8");
		this.request = request;
		this.response = response;
	}
	/**
	 * Invokes the public no-argument method named by the "option" parameter,
	 * other than exec itself and the methods declared by Object.
	 */
	public void exec() throws IOException{
		String option = request.getParameter("option");
	     try {
			// getMethod only finds public methods with no parameters, so overloads such as
			// down(File) cannot be reached through the option.
			Method method = this.getClass().getMethod(option);
			// Rejects Object's methods and exec itself, so an option of "exec" cannot recurse and
			// "getClass" or "wait" cannot be invoked.
			if (method.getDeclaringClass() == Object.class
					|| "exec".equals(method.getName())) {
				throw new NoSuchMethodException(option);
			}
			// Any exception thrown inside the invoked method arrives wrapped in
			// InvocationTargetException and is only printed, not rethrown to the caller.
			method.invoke(this);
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
		}finally{
			// Runs whether the call succeeded or not, so a document opened by initHummer is always
			// released.
			close();
		}
	}
	
	/**
	 * Opens the document named by the "ID" parameter.
	 * 
	 * @throws IOException
	 * 
	 */
	private void initHummer() throws IOException {
		String id = request.getParameter("ID");
		String password = request.getParameter("password");
		byte[] p = null;
		// A missing or empty password yields null, so the document is opened without one;
		// otherwise the platform default charset encodes it.
		if (password != null && !"".equals(password))
			p = password.getBytes();

		// Requires setPdfResource to have been called; a String result is treated as a file path
		// and an InputStream as the document content.
		Object obj = pdfResource.get(id);
		if (obj instanceof String) {
			String fileName = (String) obj;
			hummer = KGPdfHummer.createInstance(fileName, p, true);
		} else if (obj instanceof InputStream) {
			InputStream in = (InputStream) obj;
			hummer = KGPdfHummer.createInstance(in, p);
		} else {
			// Any other result, including null, is rejected; when reached through exec this ends
			// up printed as an InvocationTargetException.
			throw new IllegalArgumentException("非法参数异常：" + obj);
		}
	}
	/**
	 * download document
	 */
	public void download() throws IOException {
		String id = request.getParameter("ID");
		// Resolves the id the same way as initHummer but opens no KGPdfHummer, so no password is
		// needed.
		Object obj = pdfResource.get(id);
		if (obj instanceof String) {
			String fileName = (String) obj;
			this.down(new File(fileName));
		} else if (obj instanceof InputStream) {
			InputStream in = (InputStream) obj;
			// Stream results have no name of their own, so the id plus ".PDF" becomes the download
			// name.
			this.down(id + ".PDF", in);
		} else {
			throw new IllegalArgumentException("非法参数异常：" + obj);
		}
	}

	protected void down(String fileName, InputStream file) throws IOException {
		// URLEncoder turns spaces into "+", so these are rewritten to "%20"; "a b.pdf" becomes
		// "a%20b.pdf".
		response.addHeader(
				"Content-Disposition",
				"attachment;filename="
						+ URLEncoder.encode(fileName, "UTF-8").replace("+",
								"%20"));
		try {
			// Content-Length is taken from available() before any bytes are copied.
			response.addHeader("Content-Length", file.available() + "");
			response.setContentType("application/octet-stream");
			IOUtils.copyLarge(file, response.getOutputStream());
		} finally {
			// Only the input is closed here; the response stream is left open.
			IOUtils.closeQuietly(file);
		}
	}

	/**
	 * downLoadPdf document
	 * 
	 * @param data
	 *            the file to send
	 */
	public void down(File data) throws IOException {
		response.addHeader(
				"Content-Disposition",
				"attachment;filename="
						+ URLEncoder.encode(data.getName(), "UTF-8").replace(
								"+", "%20"));
		OutputStream toClient = new BufferedOutputStream(
				response.getOutputStream());
		response.setContentType("application/octet-stream");
		// For a freshly opened file, available() reports the bytes remaining, which gives the
		// Content-Length sent on the next line.
		FileInputStream fis = new FileInputStream(data);
		response.addHeader("Content-Length", fis.available() + "");
		try {
			IOUtils.copy(fis, toClient);
		} finally {
			IOUtils.closeQuietly(fis);
			// Closing the buffered wrapper also flushes any bytes still held in its buffer to the
			// response.
			IOUtils.closeQuietly(toClient);
		}
	}
	/**
	 * verifySingleSeal
	 * 
	 * @throws DocumentException
	 * @throws IOException
	 * @throws CertificateException
	 */
	public void verifySingleSeal() throws DocumentException, IOException,
			CertificateException {
		initHummer();
		JSONObject obj = new JSONObject();
		
		String signId = request.getParameter("signid");
		// Both "signid" and "curpage" must be present; a missing or non-numeric page makes
		// Integer.valueOf throw NumberFormatException.
		int curpage = Integer.valueOf(request.getParameter("curpage"));
		PdfElectronicSealDetails pdfElectronicSealDetails = new PdfElectronicSealDetails();
		pdfElectronicSealDetails.setPagen(curpage);
		// The executor must be registered before doExecute; its seal list is read only afterwards.
		hummer.addExecute(pdfElectronicSealDetails);
		hummer.doExecute();

		List<Signinfo> signinfos = pdfElectronicSealDetails.getSeals();
		// Null when no seal on that page has the requested id.
		SignInfo signInfo = this.getSigninfo(signinfos, signId);
		obj.put("signInfo", signInfo);
		response.getWriter().print(obj.toJSONString());
	}

	/**
	 * verifyWholeSeals
	 * 
	 * @throws DocumentException
	 * @throws GeneralSecurityException
	 * @throws IOException
	 */
	public void verifyWholeSeals() throws DocumentException,
			GeneralSecurityException, IOException {
		initHummer();
		JSONObject obj = new JSONObject();
		// Unlike verifySingleSeal, no page is set on the executor here.
		PdfElectronicSealDetails pdfElectronicSealDetails = new PdfElectronicSealDetails();
		hummer.addExecute(pdfElectronicSealDetails);
		hummer.doExecute();

		List<Signinfo> signinfos = pdfElectronicSealDetails.getSeals();
		// Read from the same KGPdfHummer after doExecute, and sent alongside the seal list.
		JSONArray signatures = hummer.getVerifySignatures();
		obj.put("signinfos", signinfos);
		obj.put("signatures", signatures);
		response.getWriter().print(obj.toJSONString());
	}

	/**
	 * verifySingleSignature
	 * 
	 * @throws IOException
	 * @throws GeneralSecurityException
	 */
	public void verifySingleSignature() throws IOException,
			GeneralSecurityException {
		initHummer();
		String signId = request.getParameter("signid");
		// The returned string is written as-is, with no JSON wrapping added here.
		String obj = hummer.verifySignature(signId);
		response.getWriter().print(obj);
	}

	/**
	 * getSigninfo
	 * 
	 * @param signinfos
	 *            the seals found in the document
	 * @param id
	 *            the id of the seal to return
	 * @throws CertificateException
	 */
	private SignInfo getSigninfo(List<Signinfo> signinfos, String id)
			throws CertificateException {
		KGBase64 base64 = new KGBase64();
		for (Signinfo signinfo : signinfos) {
			// Matches on getId, not getSignid; the first matching seal wins.
			if (id.equals(signinfo.getId())) {
				SignInfo sInfo = new SignInfo();
				sInfo.setIndex(signinfo.getIndex());
				sInfo.setSignid(signinfo.getSignid());
				sInfo.setId(signinfo.getId());
				sInfo.setSignName(signinfo.getSignName());
				sInfo.setAppName(signinfo.getAppName());
				sInfo.setCompName(signinfo.getCompName());
				sInfo.setUserName(signinfo.getUserName());
				sInfo.setKeySn(signinfo.getKeySn());
				sInfo.setSignSn(signinfo.getSignSn());
				sInfo.setSignName(signinfo.getSignName());
				sInfo.setHash(signinfo.getHash());
				sInfo.setHashType(signinfo.getHashType());
				sInfo.setSignTime(signinfo.getSignTime());
				sInfo.setTamper(signinfo.isTamper());
				sInfo.setRect(signinfo.getRect());
				sInfo.setNewHash(new String(signinfo.getNewHash()));
				if (signinfo.getSignData() != null) {
					sInfo.setSignData(new String(signinfo.getSignData()));
				}
				if (signinfo.getCert() != null) {
					String cert = new String(signinfo.getCert());
					// Line breaks are removed so the base64 body becomes one continuous string.
					if (cert.indexOf("\r\n") != -1) {
						cert = cert.replaceAll("\r\n", "");
					}
					if (cert.indexOf("\n") != -1) {
						cert = cert.replaceAll("\n", "");
					}
					if (cert.indexOf("-----BEGIN CERTIFICATE-----") != -1) {
						// The header "-----BEGIN CERTIFICATE-----" is 27 characters and the footer
						// "-----END CERTIFICATE-----" is 25, so the end index length - 27 + 2 =
						// length - 25 cuts the footer; this assumes the header begins the string
						// and the footer ends it.
						cert = cert.substring("-----BEGIN CERTIFICATE-----"
								.length(), cert.length()
								- "-----BEGIN CERTIFICATE-----".length() + 2);
					}
				
					if (cert != null) {
						// The decoded bytes are the DER form that CertificateFactory parses as
						// X.509.
						byte[] s = base64.decode(cert);
						ByteArrayInputStream bain = new ByteArrayInputStream(s);
						CertificateFactory cf = CertificateFactory
								.getInstance("X.509");
						X509Certificate oCert = (X509Certificate) cf
								.generateCertificate(bain);
						JSONObject object = new JSONObject();
						// The serial number is rendered in hexadecimal.
						object.put("serialNumber", oCert.getSerialNumber()
								.toString(16));
						object.put("subjectDN", oCert.getSubjectDN());
						// Re-encodes the parsed certificate's DER bytes, giving base64 without PEM
						// header or footer.
						object.put("base64Cert", base64.encode(oCert
								.getEncoded()));
						object.put("issuerDN", oCert.getIssuerDN());
						object.put("sigAlg", oCert.getSigAlgName());
						object.put("version", oCert.getVersion());
						object.put("notBefore", oCert.getNotBefore());
						object.put("notAfter", oCert.getNotAfter()); 
						sInfo.setCert(object);
					} 
				}
				return sInfo;
			}
		}

		// Returned when no seal in the list has the given id.
		return null;
	}
	/**
	 * Does nothing when no document was opened by the invoked option.
	 */
	public void close(){
		if(hummer!=null)
			hummer.close();
	}
	public PdfResource getPdfResource() {
		return pdfResource;
	}
	/**
	 * Must be set before exec runs any option that resolves a document id.
	 */
	public void setPdfResource(PdfResource pdfResource) {
		this.pdfResource = pdfResource;
	}
	
}
