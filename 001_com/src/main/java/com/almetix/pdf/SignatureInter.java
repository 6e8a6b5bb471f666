/*
 * Gives the library's external signing interface a name in this package, adding no methods.
 */
package com.almetix.pdf;

import com.BriviLin.text.pdf.security.ExternalSignature;

public interface SignatureInter extends ExternalSignature{
	
}
