/*
 * Six plain constants with no fields or methods; AUTO sits alongside the rest.
 */
package com.almetix.kgcore.enmu;

/**
 * 签名印模服务器类型
 *
 */
public enum KGServerTypeEnum {

	CA0, NET, CA2, CA3, GA,AUTO;
}
