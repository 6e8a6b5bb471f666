/*
 * Declares five constant server types with no fields or methods; only their names and declaration
 * order set them apart.
 */
package com.almetix.kgcore.enmu;

/**
 * 产品服务器类型
 *
 */
public enum KGServerTypeEnum {

	CA0, NET, CA2, CA3, AUTO;

}
