/*
 * Looks up a document by id; WebPDFHelper accepts a String path or InputStream result.
 */
package com.almetix.pdf.web;

import java.io.IOException;

public interface PdfResource {
	public Object get(String id) throws IOException;
}
