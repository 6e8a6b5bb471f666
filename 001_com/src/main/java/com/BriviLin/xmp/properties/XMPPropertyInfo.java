package com.BriviLin.xmp.properties;

import com.BriviLin.xmp.options.PropertyOptions;

/**
 * A more detailed interface to a {@link com.BriviLin.xmp.properties.XMPProperty}
 */
public interface XMPPropertyInfo extends XMPProperty
{	
	/**
	 * @return Returns the namespace URI for the property, {@code null} if not existing
	 */
	public String getNamespace();
	
	/**
	 * @return Returns the path of the property, {@code null} if not existing
	 */
	public String getPath();
	
	/**
	 * @return Returns the value of the property, {@code null} if not existing
	 */
	public String getValue();
	
	/**
	 * @return Returns the options of the property
	 */
	public PropertyOptions getOptions();
}
