/*
 * Lists text placements, each with a pos code and a seq code, which the annotation labels group as
 * inner or outer positions. XY and XYPERCENT take no codes, so both have 0 for pos and seq. The
 * two lookups scan values() in declaration order and return the first match, or SOUTH_RIGHT when
 * nothing matches.
 */
package com.almetix.img;

/** 
*  文字位置类型枚举值
*/ 
public enum TextInfoPosType {
	
	/**
	 * These two use the no-argument constructor, so pos and seq stay 0.
	 */
	XY,XYPERCENT,
	@KGImgAnnotation(desc = "内部-左中位置")
	WEST_MIDDLE(-1,1),
	@KGImgAnnotation(desc = "内部-右中位置")
	EAST_MIDDLE(-1,2),
	@KGImgAnnotation(desc = "内部-右中位置")
	NORTH_LEFT(7,3),
	@KGImgAnnotation(desc = "内部-右上角位置")
	NORTH_RIGHT(-1,4),
	@KGImgAnnotation(desc = "内部-顶部居中位置")
	NORTH_CENTER(-1,5),
	@KGImgAnnotation(desc = "内部-左下角位置")
	SOUTH_LEFT(-1,6),
	@KGImgAnnotation(desc = "内部-右下角位置")
	SOUTH_RIGHT(3,7),
	@KGImgAnnotation(desc = "内部-底部居中位置")
	SOUTH_CENTER(-1,8),
	@KGImgAnnotation(desc = "内部-垂直居中位置")
	CENTER_MIDDLE(0,9),
	
	
	@KGImgAnnotation(desc = "外部-东南位置")
	OUT_SOUTH_EAST(6,100),
	/**
	 * Three constants share seq 101, so valueBySeq(101) returns OUT_SOUTH_RIGHT, the first
	 * declared.
	 */
	@KGImgAnnotation(desc = "外部-南右位置")
	OUT_SOUTH_RIGHT(5,101),
	@KGImgAnnotation(desc = "外部-南中位置")
	OUT_SOUTH_MIDDLE(2,101),
	@KGImgAnnotation(desc = "外部-南左位置")
	OUT_SOUTH_LEFT(10,101),
	
	/**
	 * Three constants share seq 102, so valueBySeq(102) returns OUT_EAST_TOP.
	 */
	@KGImgAnnotation(desc = "外部-东上位置")
	OUT_EAST_TOP(25,102),
	@KGImgAnnotation(desc = "外部-东中位置")
	OUT_EAST_MIDDLE(8,102),
	@KGImgAnnotation(desc = "外部-东下位置")
	OUT_EAST_BUTTOM(5,102),
	@KGImgAnnotation(desc = "外部-东北位置")
	OUT_EAST_NORTH(24,108),
	
	/**
	 * Three constants share seq 109, so valueBySeq(109) returns OUT_NORTH_LEFT.
	 */
	@KGImgAnnotation(desc = "外部-北左位置")
	OUT_NORTH_LEFT(21,109),
	@KGImgAnnotation(desc = "外部-北中位置")
	OUT_NORTH_CENTER(22,109),
	@KGImgAnnotation(desc = "外部-北右位置")
	OUT_NORTH_RIGHT(23,109),
	
	
	@KGImgAnnotation(desc = "外部-西南位置")
	OUT_SOUTH_WEST(26,112),
	/**
	 * Three constants share seq 113, so valueBySeq(113) returns OUT_WEST_BUTTOM.
	 */
	@KGImgAnnotation(desc = "外部-西下位置")
	OUT_WEST_BUTTOM(27,113),
	@KGImgAnnotation(desc = "外部-西中位置")
	OUT_WEST_MIDDLE(28,113),	
	
	@KGImgAnnotation(desc = "外部-西上位置")
	OUT_WEST_TOP(29,113),
	@KGImgAnnotation(desc = "外部-西北位置")
	OUT_NORTH_WEST(20,116),
	
	;
	private int pos = 0;
	private int seq = 0;
	private TextInfoPosType() {
	}
	private TextInfoPosType(int pos,int seq) {
		this.pos = pos;
		this.seq = seq;
	}
	public int getPos() {
		return pos;
	}
	public int getSeq() {
		return seq;
	}
	
	public static TextInfoPosType valueByPos(int pos){
		for(TextInfoPosType type : TextInfoPosType.values()){
			// XY and XYPERCENT are skipped because their pos of 0 would otherwise shadow
			// CENTER_MIDDLE. So valueByPos(0) gives CENTER_MIDDLE, valueByPos(5) gives
			// OUT_SOUTH_RIGHT ahead of OUT_EAST_BUTTOM, and valueByPos(-1) gives WEST_MIDDLE.
			if(type.getPos()==pos && type!=XY && type!=XYPERCENT){
				return type;
			}
		}
		// An unknown pos returns the same result as pos 3, SOUTH_RIGHT's own code.
		return TextInfoPosType.SOUTH_RIGHT;
	}
	public static TextInfoPosType valueBySeq(int seq){
		for(TextInfoPosType type : TextInfoPosType.values()){
			// XY is not excluded here, so valueBySeq(0) returns XY.
			if(type.getSeq()==seq){
				return type;
			}
		}
		// An unknown seq returns the same result as seq 7, SOUTH_RIGHT's own code.
		return TextInfoPosType.SOUTH_RIGHT;
	}
	
	
	
}
