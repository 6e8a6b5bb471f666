package com.BriviLin.xmp.properties;

import com.BriviLin.xmp.options.PropertyOptions;

/**
 * Interface for a property together with its namespace, path, value and options.
 * 
 */
public interface XMPPropertyInfo extends XMPProperty
{
	/**
	 * Returns the namespace of the property.
	 * 
	 * @return the namespace of the property, e.g. 
	 * <code>http://ns.adobe.com/xap/1.0/</code> for <code>xmp:CreateDate</code>
	 */
	String getNamespace();
	
	/**
	 * Returns the path of the property.
	 * The path may consist of only the property name.
	 * @return Returns the path of the property. E.g.
	 *   <code>my:Book/dc:Author[2]/my:Name</code> for <code>my:Name</code> in the second <code>dc:Author</code> entry.
	 */
	String getPath();
	
	/**
	 * @return Returns the value of the property.
	 */
	String getValue();
	
	/**
	 * @return Returns the options of the property.
	 */
	PropertyOptions getOptions();
}
