package com.almetix.kgcore.enmu;

/**
 * Key签章根据什么来查询
 *
 */
public enum KGQueryByEnum {

	/** key序列号 */
	KEYSN,
	/** 使用者编码 */
	USERCODE,
	
}
