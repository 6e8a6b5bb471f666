package com.almetix.pdf.enmu;

/**
 * Positioning modes; the trailing comment gives each constant's meaning.
 */
public enum KGPoistionEnum {
    TEXT, RECT, QFZ, XY;// TEXT,文字定位;RECT,区域文字定位; QFZ:骑缝章定位, XY:坐标左上角;
}
