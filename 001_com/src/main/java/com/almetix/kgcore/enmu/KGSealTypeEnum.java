package com.almetix.kgcore.enmu;

/** 印章的格式类型 */
public enum KGSealTypeEnum {
	/** 普通服务器印模key */
	GENERAL,
	/** 国密服务器印模key */
	GM;
}
