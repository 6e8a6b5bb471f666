/*
 * Builds the version text "name(version)" once at class load from a properties resource on the
 * class path, and exposes it along with the raw properties.
 */
package com.almetix.pdf;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

/**  
 * 版本信息* <br/>  
 */
public final class Version {
	
	private static final String PATH = "/com/almetix/pdf/version.properties";
	private static final Properties properties = new Properties();

	private static String version;

	static {
		try {
			InputStream in = Version.class.getResourceAsStream(PATH);
			properties.load(in);
			version = new StringBuilder(String.valueOf(properties.getProperty("name")))
					.append("(").append(properties.getProperty("version"))
					.append(")").toString();
		} catch (IOException e) {
			// On IOException this fixed text is used and properties may stay empty, so getProperty
			// can then return null.
			version = "iSignature_PDF_API (V6.0)";
		}
	}

	/**  
	 * 获取版本信息* 
	 * 
	 * @return 版本信息  
	 */
	public static String getApiVersion() {
		return version;
	}
	
	public static String getProperty(String strKey) {
		return properties.getProperty(strKey);
	}
}
