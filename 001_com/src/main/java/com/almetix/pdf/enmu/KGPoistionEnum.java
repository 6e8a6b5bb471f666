package com.almetix.pdf.enmu;

/**
 * 定位方式枚举
 *
 */
public enum KGPoistionEnum {

    //文字定位
    TEXT,
    //矩形区域定位
    RECT,
    //骑缝章
    QFZ,
    //绝对坐标定位
    XY,
    //百分比坐标定位
    XYPERCENT,
    //基于左上角的百分比坐标定位
    LEFTTOPPERCENT;

}
