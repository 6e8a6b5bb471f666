/*
 * Three locale constants named in language_COUNTRY form, with no behaviour attached.
 */
package com.almetix.kgcore.enmu;

/**
 * 客户端语言切换
 *
 */
public enum LanguageEnum {

	ZH_CN,ZH_TW,EN_US;
}
