package com.BriviLin.xmp.properties;

import com.BriviLin.xmp.options.AliasOptions;

/**
 * Provides access to the data about a XMPAlias.
 */
public interface XMPAliasInfo
{	
	/**
	 * @return Returns the namespace URI of the aliased property. 
	 */	
	public String getNamespace();
	
	/**
	 * @return Returns the property name of the aliased property.
	 */
	public String getPropName();
	
	/**
	 * @return Returns the namespace prefix of the aliased property. 
	 */		
	public String getPrefix();
	
	/**
	 * @return Returns the alias form of the alias.
	 */
	public AliasOptions getAliasForm();
}
