// Part of the replacement of the app's HTTP server (stubs/server, not the app): stored files (uploads and seed images)
// and their thumbnails.
package server;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.URLConnection;

import javax.imageio.ImageIO;

final class Resources {

	static final int THUMB = 160;

	static final class Res {
		final String id, fileType, fileName, owner, type;
		final byte[] data;
		private byte[] thumb;

		Res(String id, byte[] data, String fileType, String fileName, String owner) {
			this.id = id;
			this.data = data;
			this.fileType = fileType;
			this.fileName = fileName;
			this.owner = owner;
			this.type = type(data, fileName);
		}

		/** The image scaled to at most THUMB pixels; anything else (or a small image) as stored. */
		synchronized byte[] thumb() {
			if (thumb == null) thumb = scale(data);
			return thumb;
		}
	}

	static String type(byte[] b, String fileName) {
		String t = null;
		try {
			t = URLConnection.guessContentTypeFromStream(new ByteArrayInputStream(b));
		} catch (IOException e) {
			// not reached for a byte array
		}
		if (t == null) t = URLConnection.guessContentTypeFromName(fileName);
		if (t == null && b.length > 5 && new String(b, 0, 5).equals("#!AMR")) t = "audio/amr";
		if (t == null && b.length > 8 && new String(b, 4, 4).equals("ftyp")) t = "video/mp4";
		return t == null ? "application/octet-stream" : t;
	}

	private static byte[] scale(byte[] data) {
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

	/** A solid PNG (the seed's banner and category images). */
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
