package com.BriviLin.xmp.properties;

import com.BriviLin.xmp.options.PropertyOptions;

/**
 * This is a common interface of {@link com.BriviLin.xmp.properties.XMPPropertyInfo} and
 * {@link com.BriviLin.xmp.properties.XPathSegment}. 
 * It serves to provide commonly used methods to access a properties information
 * such as value and options.  
 */
public interface XMPProperty
{
	/**
	 * @return Returns the value of the element, {@code null} if not existing
	 */
	public String getValue();

	/**
	 * @return Returns the options of the element
	 */
	public PropertyOptions getOptions();


	/**
	 * @return Returns the language of the element
	 */
	public String getLanguage();

}
