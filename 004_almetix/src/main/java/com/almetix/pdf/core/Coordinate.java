package com.almetix.pdf.core;

/**
 * 文本在页面中的位置（文本的中心点）
 */
public class Coordinate {

    private float x;

    private float y;

    private String text;

    public float getX() {
        return x;
    }

    public void setX(float x) {
        this.x = x;
    }

    public float getY() {
        return y;
    }

    public void setY(float y) {
        this.y = y;
    }

    public void setText(String text) {
        this.text = text;
    }
}
