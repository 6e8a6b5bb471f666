/*
 * Loads the version.properties resource once when the class is first used and exposes its values;
 * a built-in version string is used if the resource cannot be loaded.
 */
package com.almetix.pdf;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

public final class Version {
	private static final String propertiesPath = "/com/almetix/pdf/version.properties";
	private static final Properties properties = new Properties();
	private static String apiVersion;
	
	static {
	    try {
            InputStream inputStream = Version.class.getResourceAsStream(propertiesPath);
            if (inputStream == null) {
                throw new IOException("Resource not found: " + propertiesPath);
            }
            properties.load(inputStream);
            // The result has the form "name(version)".
            apiVersion = properties.getProperty("name") + "(" + properties.getProperty("version") + ")";
	    } catch (IOException e) {
	        // If loading fails, properties stays empty, so getProperty returns null for every key.
	        apiVersion = "iSignature_PDF_API (V6.0)";
	    }
	}
	public static String getApiVersion() {
		return apiVersion;
	}
	
	public static String getProperty(String key) {
	    return properties.getProperty(key);
	}
	
}
