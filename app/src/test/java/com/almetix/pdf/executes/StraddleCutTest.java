package com.almetix.pdf.executes;

import static org.junit.Assert.assertEquals;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.util.Map;

import javax.imageio.ImageIO;

import org.junit.Test;

import com.almetix.TestFiles;
import com.almetix.img.CutImage;

public class StraddleCutTest {

	@Test
	public void stripsHaveThePageSharesAndGiveBackTheSeal() throws Exception {
		byte[] png = TestFiles.sealPng(203, 150);
		BufferedImage seal = ImageIO.read(new ByteArrayInputStream(png));
		Map<Integer, Integer> shares = new PdfSignature().getPerPagePercent(3, 203, 3, 0, 1);
		CutImage cutImage = new CutImage(png, "PNG");
		int offset = 0;
		for (int page = 0; page < 3; page++) {
			BufferedImage strip = ImageIO.read(new ByteArrayInputStream(cutImage.cut(offset, 0, shares.get(page), 150)));
			assertEquals((int) shares.get(page), strip.getWidth());
			assertEquals(150, strip.getHeight());
			for (int x = 0; x < strip.getWidth(); x++) {
				for (int y = 0; y < 150; y++) {
					assertEquals(seal.getRGB(offset + x, y), strip.getRGB(x, y));
				}
			}
			offset += strip.getWidth();
		}
		assertEquals(203, offset);

		// the bilateral cut asks for more than is left: it ends at the seal's edge
		assertEquals(102, ImageIO.read(new ByteArrayInputStream(cutImage.cut(101, 0, 203, 150))).getWidth());
	}
}
