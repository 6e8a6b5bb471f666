/*
 * Enumerates stamp placements, each carrying a pos and a seq number, and maps those numbers back
 * to a constant. XY and XYPERCENT use the no-argument constructor, so both keep 0 for each number.
 * Both lookups scan in declaration order, return the first match, and fall back to SOUTH_RIGHT
 * when nothing matches.
 */
package com.almetix.img;

/**
 * 图章位置类型枚举
 */
public enum TextInfoPosType{
	/**x坐标,y坐标模式*/
	XY, 
	/**百分比x,百分比y坐标模式*/
	XYPERCENT, 
	
	/**内部-左中位置*/
	@KGImgAnnotation(desc = "内部-左中位置")
	WEST_MIDDLE(-1,1), 
    /**内部-右中位置*/
	@KGImgAnnotation(desc = "内部-右中位置")
    EAST_MIDDLE(-1,2), 
    /**内部-左上角坐标*/
	@KGImgAnnotation(desc = "内部-右中位置")
    NORTH_LEFT(7,3), 
    /**内部-右上角坐标*/
	@KGImgAnnotation(desc = "内部-右上角位置")
    NORTH_RIGHT(-1,4), 
    /**内部-顶部坐标*/
	@KGImgAnnotation(desc = "内部-顶部居中位置")
    NORTH_CENTER(-1,5), 
    /**内部-左下角坐标*/
	@KGImgAnnotation(desc = "内部-左下角位置")
    SOUTH_LEFT(-1,6), 
    /**内部-右下角坐标*/
	@KGImgAnnotation(desc = "内部-右下角位置")
    SOUTH_RIGHT(3,7), 
    /**内部-底部坐标*/
	@KGImgAnnotation(desc = "内部-底部居中位置")
    SOUTH_CENTER(-1,8), 
    /**内部-垂直居中位置*/
	@KGImgAnnotation(desc = "内部-垂直居中位置")
    CENTER_MIDDLE(0,9), 
    
    /**外部-东南位置*/
	@KGImgAnnotation(desc = "外部-东南位置")
    OUT_SOUTH_EAST(6,100), 
    /**外部-南右位置*/
	@KGImgAnnotation(desc = "外部-南右位置")
    OUT_SOUTH_RIGHT(5,101), 
    /**外部-南中位置*/
	@KGImgAnnotation(desc = "外部-南中位置")
    OUT_SOUTH_MIDDLE(2,101), 
    /**外部-南左位置*/
	@KGImgAnnotation(desc = "外部-南左位置")
    OUT_SOUTH_LEFT(10,101), 
    /**外部-东上位置*/
	@KGImgAnnotation(desc = "外部-东上位置")
    OUT_EAST_TOP(25,102), 
    /**外部-东中位置*/
	@KGImgAnnotation(desc = "外部-东中位置")
    OUT_EAST_MIDDLE(8,102), 
    /**外部-东下位置*/
	@KGImgAnnotation(desc = "外部-东下位置")
    OUT_EAST_BUTTOM(5,102), 
    /**外部-东北位置*/
	@KGImgAnnotation(desc = "外部-东北位置")
    OUT_EAST_NORTH(24,108), 
    /**外部-北左位置*/
	@KGImgAnnotation(desc = "外部-北左位置")
    OUT_NORTH_LEFT(21,109), 
    /**外部-北中位置*/
	@KGImgAnnotation(desc = "外部-北中位置")
    OUT_NORTH_CENTER(22,109), 
    /**外部-北右位置*/
	@KGImgAnnotation(desc = "外部-北右位置")
    OUT_NORTH_RIGHT(23,109), 
    /**外部-西南位置*/
	@KGImgAnnotation(desc = "外部-西南位置")
    OUT_SOUTH_WEST(26,112), 
    /**外部-西下位置*/
	@KGImgAnnotation(desc = "外部-西下位置")
    OUT_WEST_BUTTOM(27,113), 
    /**外部-西中位置*/
	@KGImgAnnotation(desc = "外部-西中位置")
    OUT_WEST_MIDDLE(28,113), 
    /**外部-西上位置*/
	@KGImgAnnotation(desc = "外部-西上位置")
    OUT_WEST_TOP(29,113), 
    /**外部-西北位置*/
	@KGImgAnnotation(desc = "外部-西北位置")
    OUT_NORTH_WEST(20,116); 

    TextInfoPosType() {
    }

    TextInfoPosType(int pos,int seq) {
    	this.pos = pos;
    	this.seq = seq;
    }

    /**
     * Field initializers run before the constructor body, so the values from the two-argument
     * constructor stand.
     */
    private int pos = 0;
    private int seq = 0;

    public int getPos() {
        return pos;
    }
    
    public int getSeq() {
        return seq;
    }
    
    public static TextInfoPosType valueByPos(int pos){
    	TextInfoPosType[] textInfoPosTypes = TextInfoPosType.values();
    	for (int i = 0; i < textInfoPosTypes.length; i++) {
			TextInfoPosType textInfoPosType = textInfoPosTypes[i];
			// XY and XYPERCENT are skipped so that pos 0 finds CENTER_MIDDLE rather than XY.
			// Shared values resolve to the first one declared: pos -1 gives WEST_MIDDLE, and pos 5
			// gives OUT_SOUTH_RIGHT.
			if(textInfoPosType.getPos() == pos && textInfoPosType != XY && textInfoPosType != XYPERCENT){
				return textInfoPosType;
			}
		}
    	// An unknown pos such as 99 also lands here, on the same default that KGTextInfo starts
    	// with.
    	return SOUTH_RIGHT;
    }
    
    public static TextInfoPosType valueBySeq(int seq){
    	TextInfoPosType[] textInfoPosTypes = TextInfoPosType.values();
    	for (int i = 0; i < textInfoPosTypes.length; i++) {
    		TextInfoPosType textInfoPosType = textInfoPosTypes[i];
    		// Nothing is skipped here, so seq 0 returns XY. seq 101, shared by three OUT_SOUTH_*
    		// entries, returns OUT_SOUTH_RIGHT.
    		if(textInfoPosType.getSeq() == seq){
    			return textInfoPosType;
    		}
    	}
    	return SOUTH_RIGHT;
    }

}
