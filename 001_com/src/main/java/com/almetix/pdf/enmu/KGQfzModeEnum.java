/*
 * Declares three page selections for the straddle seal mode, with no fields or methods.
 */
package com.almetix.pdf.enmu;

/**
 * 骑缝章模式
 *
 */
public enum KGQfzModeEnum {

    ALLPAGE,
    ODDPAGE,
    EVENPAGE;

}
