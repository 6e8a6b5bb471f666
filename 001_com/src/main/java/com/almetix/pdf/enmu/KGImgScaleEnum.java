/*
 * Declares the two seal image scaling modes as plain constants with no behavior.
 */
package com.almetix.pdf.enmu;

/**
 * 印章缩放枚举
 *
 */
public enum KGImgScaleEnum {

    SCALE_TO_FIT,
    SCALE_ABSOLUTE;

}
