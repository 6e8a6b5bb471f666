package com.almetix.img.seal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.Color;
import java.awt.Font;
import java.awt.image.BufferedImage;
import java.util.Arrays;

import org.junit.Test;

public class SealImageJobsTest {

	private static int count(BufferedImage image, int x0, int y0, int x1, int y1, boolean red) {
		int count = 0;
		for (int x = x0; x < x1; x++) {
			for (int y = y0; y < y1; y++) {
				Color color = new Color(image.getRGB(x, y), true);
				boolean isRed = color.getAlpha() > 0 && color.getRed() > 150 && color.getGreen() < 100;
				boolean isDark = color.getAlpha() > 0 && color.getRed() < 100;
				count += (red ? isRed : isDark) ? 1 : 0;
			}
		}
		return count;
	}

	/** A round seal with its ring text and centre star on a transparent ground, and a block of text lines */
	@Test
	public void sealAndTextImagesAreDrawn() throws Exception {
		CircleSignCreator creator = new CircleSignCreator();
		creator.load("{\"width\":300,\"height\":300,\"transparent\":true,"
				+ "\"circle\":{\"border\":8,\"fontSize\":30,\"text\":\"测试单位合同专用章\",\"textAngle\":240}}");
		creator.setCenterImage("★");
		BufferedImage seal = creator.create();
		assertEquals(300, seal.getWidth());
		assertEquals(0, new Color(seal.getRGB(2, 2), true).getAlpha());
		assertTrue("the ring", count(seal, 0, 145, 12, 155, true) > 0);
		assertTrue("the ring text", count(seal, 60, 20, 240, 80, true) > 100);
		assertTrue("the star", count(seal, 120, 120, 180, 180, true) > 100);

		TextInfoCreator text = new TextInfoCreator();
		text.setTextInfoList(Arrays.asList(new TextInfo(new Font(Font.SANS_SERIF, Font.PLAIN, 20), "first line", Color.BLACK),
				new TextInfo(null, "second line", null)));
		BufferedImage block = text.create();
		assertTrue(count(block, 0, 0, block.getWidth(), 40, false) > 50);
		assertTrue(count(block, 0, 40, block.getWidth(), 80, false) > 20);
	}
}
