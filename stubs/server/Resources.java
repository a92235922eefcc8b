// Part of the replacement of the app's HTTP server (stubs/server, not the app): images for stored files (thumbnails)
// and for the seed (solid PNGs).
package server;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;

import javax.imageio.ImageIO;

final class Resources {

	static final int THUMB = 160;

	/** The image scaled to at most THUMB pixels; anything else (or a small image) as stored. */
	static byte[] thumb(byte[] data) {
		try {
			BufferedImage img = ImageIO.read(new ByteArrayInputStream(data));
			if (img == null || Math.max(img.getWidth(), img.getHeight()) <= THUMB) return data;
			int max = Math.max(img.getWidth(), img.getHeight());
			int w = Math.max(1, img.getWidth() * THUMB / max), h = Math.max(1, img.getHeight() * THUMB / max);
			BufferedImage t = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
			Graphics2D g = t.createGraphics();
			g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
			g.drawImage(img, 0, 0, w, h, Color.WHITE, null);
			g.dispose();
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			ImageIO.write(t, "jpg", out);
			return out.toByteArray();
		} catch (IOException e) {
			return data;
		}
	}

	/** A solid PNG (the seed's banner, category and avatar images). */
	static byte[] png(String rgb, int w, int h) {
		BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = img.createGraphics();
		g.setColor(new Color(Integer.parseInt(rgb, 16)));
		g.fillRect(0, 0, w, h);
		g.dispose();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		try {
			ImageIO.write(img, "png", out);
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
		return out.toByteArray();
	}
}
