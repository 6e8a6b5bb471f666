package com.almetix.img;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;

import javax.imageio.ImageIO;

/**
 * 图片剪切，用于骑缝章按页切分印章图片
 */
public class CutImage {

	private final byte[] imageData;

	private final String format;

	/**
	 * @param imageData 图片数据
	 * @param format 剪切结果的图片格式，如PNG、GIF、JPG、BMP
	 */
	public CutImage(byte[] imageData, String format) {
		this.imageData = imageData;
		this.format = format;
	}

	/**
	 * 剪切图片的一个区域，超出图片的部分不取
	 * @return 按格式编码的区域图片
	 */
	public byte[] cut(int x, int y, int width, int height) throws IOException {
		BufferedImage image = ImageIO.read(new ByteArrayInputStream(imageData));
		if (image == null) {
			throw new IOException("无法识别的图片数据");
		}
		int left = Math.max(0, x);
		int top = Math.max(0, y);
		int right = Math.min(image.getWidth(), x + width);
		int bottom = Math.min(image.getHeight(), y + height);
		if (right <= left || bottom <= top) {
			throw new IllegalArgumentException("剪切区域不在图片内：x=" + x + ",y=" + y + ",width=" + width + ",height=" + height);
		}
		BufferedImage part = image.getSubimage(left, top, right - left, bottom - top);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		if (!ImageIO.write(part, format, out)) {
			throw new IOException("不支持的图片格式：" + format);
		}
		return out.toByteArray();
	}
}
