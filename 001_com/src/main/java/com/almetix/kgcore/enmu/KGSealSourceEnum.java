package com.almetix.kgcore.enmu;

/**
 * 印章来源
 *
 */
public enum KGSealSourceEnum {
	
	/** Key签章 */
	KEY,
	
	/** 服务器端生成签章数据 */
	SERVER,

}
