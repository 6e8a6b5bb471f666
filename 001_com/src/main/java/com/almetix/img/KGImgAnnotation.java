/*
 * A field annotation that keeps a description text visible to reflection at runtime; enum
 * constants are fields, so it can label them.
 */
package com.almetix.img;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/** 
*  java对象与对应描述的注解 
*/ 
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface KGImgAnnotation {
	String desc();
}
