/*
 * Declares four corner names for absolute coordinates, with no data or behavior.
 */
package com.almetix.pdf.enmu;

/**
 * 绝对坐标
 */
public enum XYType {

    LOWER_LEFT, LOWER_RIGHT, UPPER_RIGHT, TOP_LEFT
}
