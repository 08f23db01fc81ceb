package nn.pp.rc;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Image;
import java.awt.image.DirectColorModel;
import java.awt.image.MemoryImageSource;
import java.io.IOException;
import java.util.Arrays;

/**
 * Byte color RFB renderer. The client asks for 8 bit true colour pixels in
 * BGR233 layout (red bits 0-2, green bits 3-5, blue bits 6-7). Decoded pixels
 * are kept as RGB888 integers in a buffer padded to whole 16x16 tiles; all
 * offsets into it use the padded width as row stride.
 */

public abstract class ByteColorRFBRenderer extends RFBRenderer {

	/** Tile size the drawing space is padded to */
	final static int sh = 16;
	final static int sw = 16;

	private Dimension padsize;	// Real size of region actually allocated

	private Image simg;
	private MemoryImageSource simgsrc;
	private int[] simgmem;		// Real drawing space imagebuffer

	/**
	 * Color conversion table from 8 bit values to RGB888 values, built from
	 * the same layout that sendPixelMsg asks for.
	 */
	private int[] intcolors = new int[256];

	// Remember raw data buffer for the next raw operation
	private byte[] rimgmemb = null;

	/*
	 * LRLE subencodings 0-13 (bits 12-15 of the encoding):
	 * { packed grey map, compact, grey only, depth, grey depth }
	 */
	private static final int[][] lrle_configs = {
		{ 0, 0, 0, 15, 6 }, { 0, 0, 0, 15, 6 },
		{ 0, 0, 0,  7, 4 }, { 0, 0, 0,  7, 4 },
		{ 0, 1, 0,  4, 4 }, { 0, 1, 0,  4, 4 },
		{ 0, 1, 1,  4, 4 }, { 0, 1, 1,  4, 4 },
		{ 0, 1, 1,  3, 3 }, { 0, 1, 1,  3, 3 },
		{ 1, 0, 1,  2, 2 }, { 1, 0, 1,  2, 2 },
		{ 1, 0, 1,  1, 1 }, { 1, 0, 1,  1, 1 },
	};

	/* Grey level i of grey depth d is i * mul / div, {mul, div} indexed by d-1 */
	private static final int[][] lrle_greyscale = {
		{ 0xff, 1 }, { 0x55, 1 }, { 73, 2 }, { 0x11, 1 }, { 33, 4 }, { 65, 16 }
	};

	/* 4 bit palette */
	private static final int[] lrle_palette16 = {
		0xFF000000, 0xFF7F0000, 0xFF007F00, 0xFF7F7F00,
		0xFF00007F, 0xFF7F007F, 0xFF007F7F, 0xFF7F7F7F,
		0xFFC0C0C0, 0xFFFF0000, 0xFF00FF00, 0xFFFFFF00,
		0xFF0000FF, 0xFFFF00FF, 0xFF00FFFF, 0xFFFFFFFF
	};

	/* LRLE decoding state */
	private int lrle_subenc = -1;
	private boolean lrle_map;
	private boolean lrle_compact;
	private int lrle_depth;
	private int lrle_grey_depth;
	private int[] lrle_colors;
	private int[] lrle_greys;
	private int[] lrle_prev = new int[sw];	// pixels of the previous tile line

	/**
	 * Constructor.
	 */
	public ByteColorRFBRenderer(Component c) {
		super(c);

		DirectColorModel dcm_8 = new DirectColorModel(8, 0x07, 0x38, 0xC0);
		for (int i = 0; i < 256; i++)
			intcolors[i] = dcm_8.getRGB(i);
	}

	/**
	 * Set pixel format to 8 bit true colour BGR233. There is no colour map
	 * message in the protocol loop, so the format has to be true colour.
	 */
	public void sendPixelMsg() throws IOException {

		synchronized (this) {
			rfb.writeSetPixelFormat(8, 8, false, true, 7, 7, 3, 0, 3, 6);
		}
	}

	public void setRenderSize(Dimension rsize) {
		super.setRenderSize(rsize);
		createSImg(rsize);
	}

	/**
	 * Create simg with given size. The image buffer is reused if it is
	 * large enough, otherwise it is reallocated.
	 */
	private void createSImg(Dimension newsize) {
		if (simg != null)
			simg.flush();

		padsize = new Dimension(newsize);

		// Pad to next multiple of sw & sh
		if (padsize.width % sw != 0)
			padsize.width = (padsize.width/sw + 1) * sw;
		if (padsize.height % sh != 0)
			padsize.height = (padsize.height/sh + 1) * sh;

		if (simgmem != null && padsize.width * padsize.height <= simgmem.length)
			Arrays.fill(simgmem, 0);
		else
			simgmem = new int[padsize.width * padsize.height];

		simgsrc = new MemoryImageSource(newsize.width, newsize.height, simgmem,
						0, padsize.width);
		jimgsrc = simgsrc;
		simgsrc.setAnimated(true);
		simg = comp.createImage(simgsrc);
	}

	/**
	 * Check and increase the size of the buffer used to hold raw data.
	 */
	private void checkRawBufSize(int num_bytes) {
		if ((rimgmemb == null) || (rimgmemb.length < num_bytes)) {
			rimgmemb = new byte[num_bytes];
		}
	}

	/**
	 * Make sure the given rectangle lies within the padded drawing space.
	 */
	private void checkRect(int x, int y, int w, int h) throws IOException {
		if (padsize == null || x < 0 || y < 0 || w < 0 || h < 0
				|| x > padsize.width - w || y > padsize.height - h)
			throw new IOException(T.__("Rectangle outside of framebuffer"));
	}

	/**
	 * Show the given part of the image buffer in the live image.
	 */
	private void updateImage(int x, int y, int w, int h) {
		simgsrc.newPixels(x, y, w, h);
		gvimg.setClip(x, y, w, h);
		gvimg.drawImage(simg, 0, 0, null);
		gvimg.setClip(0, 0, mysize.width, mysize.height);
	}

	/**
	 * Fill a rectangle of the image buffer.
	 */
	private void fillRect(int pix, int x, int y, int w, int h) {
		int off = y * padsize.width + x;
		for (int j = 0; j < h; j++, off += padsize.width)
			Arrays.fill(simgmem, off, off + w, pix);
	}

	/**
	 * Handle a raw rectangle: h lines of w one byte pixels.
	 * The byte order does not matter with one byte per pixel.
	 */
	public void drawRawRect(int x, int y, int w, int h, boolean big_endian)
			throws IOException {

		checkRect(x, y, w, h);
		checkRawBufSize(w);

		finishBufferedReading(rfb.is_rect);

		for (int j = 0; j < h; j++) {
			rfb.is_rect.readFully(rimgmemb, 0, w);
			int off = (y + j) * padsize.width + x;
			for (int i = 0; i < w; i++)
				simgmem[off + i] = intcolors[rimgmemb[i] & 0xFF];
		}
		updateImage(x, y, w, h);
	}

	/**
	 * Handle a variable Size Cell Raw Rectangle. A flags byte comes first;
	 * without RawVscIsVsc the rest is a plain raw rectangle. Otherwise w*h
	 * pixels follow in cells of 16x16, left to right and top to bottom, each
	 * cell line by line; the cells at the right and bottom edge are as small
	 * as the rectangle leaves them.
	 */
	public void drawRawVSCRect(int x, int y, int w, int h, boolean big_endian)
			throws IOException {

		int flags = rfb.is_rect.readUnsignedByte();

		if ((flags & RFBproto.RawVscIsVsc) == 0) {
			drawRawRect(x, y, w, h, big_endian);
			return;
		}

		checkRect(x, y, w, h);
		checkRawBufSize(w * h);
		rfb.is_rect.readFully(rimgmemb, 0, w * h);

		int src = 0;
		for (int cy = 0; cy < h; cy += sh) {
			int ch = Math.min(sh, h - cy);
			for (int cx = 0; cx < w; cx += sw) {
				int cw = Math.min(sw, w - cx);
				for (int j = 0; j < ch; j++) {
					int off = (y + cy + j) * padsize.width + x + cx;
					for (int i = 0; i < cw; i++)
						simgmem[off + i] = intcolors[rimgmemb[src++] & 0xFF];
				}
			}
		}
		updateImage(x, y, w, h);
	}

	/**
	 * Handle CopyRect encoding: the source position has already been read,
	 * the area is copied within the live image.
	 */
	public void drawCopyRect(int srcX, int srcY, int x, int y, int w, int h)
			throws IOException {

		checkRect(srcX, srcY, w, h);
		checkRect(x, y, w, h);
		gvimg.copyArea(srcX, srcY, w, h, x - srcX, y - srcY);
	}

	/**
	 * Handle a hextile encoded rectangle. Each tile within the rectangle starts
	 * with a mask byte. Raw or Runlength encoding is indicated here. Pixels
	 * are one byte each.
	 */
	public void drawHextileRect(int x, int y, int w, int h, boolean big_endian)
			throws IOException {
		int cf = intcolors[0]; // Color foreground
		int cb = intcolors[0]; // Color background
		int estimatedTransfer = 0;

		checkRect(x, y, w, h);

		for (int ty = y; ty < y + h; ty += sh) {
			for (int tx = x; tx < x + w; tx += sw) {
				int tw = Math.min(sw, x + w - tx);
				int th = Math.min(sh, y + h - ty);

				// Read in sub-encoding mode for this tile
				int subencoding = readBufferedByte(rfb.is_rect);
				estimatedTransfer++;

				if ((subencoding & RFBproto.HextileRaw) != 0) {
					for (int j = 0; j < th; j++) {
						int off = (ty + j) * padsize.width + tx;
						for (int i = 0; i < tw; i++)
							simgmem[off + i] = intcolors[readBufferedByte(rfb.is_rect)];
					}
					continue;
				}

				if ((subencoding & RFBproto.HextileBackgroundSpecified) != 0)
					cb = intcolors[readBufferedByte(rfb.is_rect)];
				fillRect(cb, tx, ty, tw, th);

				if ((subencoding & RFBproto.HextileForegroundSpecified) != 0)
					cf = intcolors[readBufferedByte(rfb.is_rect)];

				if ((subencoding & RFBproto.HextileAnySubrects) != 0) {
					int slen = readBufferedByte(rfb.is_rect);
					estimatedTransfer++;

					for (int j = 0; j < slen; j++) {
						if ((subencoding & RFBproto.HextileSubrectsColoured) != 0)
							cf = intcolors[readBufferedByte(rfb.is_rect)];
						int xy = readBufferedByte(rfb.is_rect);
						int wh = readBufferedByte(rfb.is_rect);
						// Subrect coordinates are relative to the tile
						int rx = xy >> 4;
						int ry = xy & 0xF;
						int rw = Math.min((wh >> 4) + 1, tw - rx);
						int rh = Math.min((wh & 0xF) + 1, th - ry);
						if (rw > 0 && rh > 0)
							fillRect(cf, tx + rx, ty + ry, rw, rh);
					}
					estimatedTransfer += slen * 2;
				}
			}
		}

		// Update transfer statistics
		finishBufferedReading(rfb.is_rect);
		rfb.min.increaseCounters(estimatedTransfer);
		updateImage(x, y, w, h);
	}

	/**
	 * Handle a Tight encoded rectangle (not supported by this renderer).
	 */
	public void drawTightRect(int x, int y, int w, int h) throws IOException {
		throw new IOException(T.__("Byte color tight encoding not implemented"));
	}

	/**
	 * Handle a TightCached encoded rectangle (not supported by this renderer).
	 */
	public void drawTightCachedRect(int x, int y, int w, int h)
			throws IOException {
		throw new IOException(T.__("Byte color tight encoding not implemented"));
	}

	// Tight caching is not supported; nothing to do.

	public void setNewTightCacheSize() {
	}

	// Tight caching is not supported; nothing to do.

	public void enableTightCache(boolean bv) {
	}

	/**
	 * Dispose imagebuffer memory upon stopping renderer
	 */
	public void dispose() {
		if (simg != null)
			simg.flush();
	}

	// LRLE code

	/**
	 * Select the configuration and build the colour tables of an LRLE
	 * subencoding.
	 */
	private void createLRLEDecoder(int subenc) throws IOException {
		if (subenc >= lrle_configs.length)
			throw new IOException(T.__("Unsupported LRLE subencoding") + " " + subenc);

		int[] conf = lrle_configs[subenc];
		lrle_map = conf[0] != 0;
		lrle_compact = conf[1] != 0;
		lrle_depth = conf[3];
		lrle_grey_depth = conf[4];

		int[] scale = lrle_greyscale[lrle_grey_depth - 1];
		lrle_greys = new int[1 << lrle_grey_depth];
		for (int i = 0; i < lrle_greys.length; i++) {
			int v = i * scale[0] / scale[1];
			lrle_greys[i] = 0xff000000 | v << 16 | v << 8 | v;
		}

		if (conf[2] != 0) {
			lrle_colors = lrle_greys;
		} else if (lrle_depth == 4) {
			lrle_colors = lrle_palette16;
		} else if (lrle_depth == 7) {
			// 5 levels per channel, the 3 remaining values are red
			int[] c = { 0x00, 0x40, 0x80, 0xC0, 0xFF };
			lrle_colors = new int[128];
			int a = 0;
			for (int r = 0; r < 5; r++)
				for (int g = 0; g < 5; g++)
					for (int b = 0; b < 5; b++)
						lrle_colors[a++] = 0xff000000 | c[r] << 16 | c[g] << 8 | c[b];
			while (a < 128)
				lrle_colors[a++] = 0xffff0000;
		} else {
			// 15 bit RGB555
			lrle_colors = new int[1 << 15];
			for (int i = 0; i < lrle_colors.length; i++)
				lrle_colors[i] = 0xff000000
					| ((i >> 10 & 0x1f) * 33 / 4) << 16
					| ((i >> 5 & 0x1f) * 33 / 4) << 8
					| ((i & 0x1f) * 33 / 4);
		}
		lrle_subenc = subenc;
	}

	/**
	 * Draw LRLE encoded rectangle: 16x16 tiles, left to right and top to
	 * bottom, each a stream of codes or a packed grey map.
	 *
	 * @param le			Encoding used for this rectangle (subencoding in bits 15-12)
	 * @param x,y			Top left coordinates of the rectangle
	 * @param w,h			rectangle width and height
	 * @throws IOException	if a read problem occurs
	 */
	public void drawLRLERect(long le, int x, int y, int w, int h)
			throws IOException {

		checkRect(x, y, w, h);

		int subenc = (int) (le & RFBproto.EncodingParamSubencMask)
				>> RFBproto.EncodingParamSubencShift;
		if (subenc != lrle_subenc)
			createLRLEDecoder(subenc);

		Arrays.fill(lrle_prev, 0);

		for (int ty = y; ty < y + h; ty += sh) {
			for (int tx = x; tx < x + w; tx += sw) {
				int tw = Math.min(sw, x + w - tx);
				int th = Math.min(sh, y + h - ty);
				int dest = ty * padsize.width + tx;

				if (lrle_map)
					drawLRLEMap(dest, tw, th);
				else
					drawLRLETile(dest, tw, th);
			}
		}

		finishBufferedReading(rfb.is_rect);
		updateImage(x, y, w, h);
	}

	/**
	 * Draw one LRLE code stream tile.
	 *
	 * @param dest	destination offset in the image buffer
	 * @param w		tile width (<=16)
	 * @param h		tile height (<=16)
	 */
	private void drawLRLETile(int dest, int w, int h) throws IOException {
		int col = 0;
		int line = 0;
		int rep = 0;		/* run length - 1 */
		boolean copy = false;	/* copy the pixel of the previous line */
		int pix = 0xff000000;

		while (line < h) {
			int code = readBufferedByte(rfb.is_rect);

			if ((code & 0xE0) == 0xE0) {
				copy = true;
				rep = (code == 0xFF) ? readBufferedByte(rfb.is_rect) : code & 0x1F;
			} else if (lrle_compact) {
				// pixel value and run length in one byte
				copy = false;
				if (lrle_depth <= 3) {
					pix = lrle_colors[code & 0x07];
					rep = code >> 3;
				} else {
					pix = lrle_colors[code & 0x0F];
					rep = code >> 4;
				}
			} else if ((code & 0xC0) == 0xC0) {
				// repeat the last operation
				rep = code & 0x1F;
			} else if ((code & 0x80) != 0) {
				if ((code & 0x3F) >= lrle_greys.length)
					throw new IOException(T.__("Invalid grey level"));
				pix = lrle_greys[code & 0x3F];
				rep = 0;
				copy = false;
			} else {
				if (lrle_depth > 7)
					code = (code << 8) | readBufferedByte(rfb.is_rect);
				pix = lrle_colors[code];
				rep = 0;
				copy = false;
			}

			for (int n = 0; n <= rep && line < h; n++) {
				if (!copy)
					lrle_prev[col] = pix;
				simgmem[dest + line * padsize.width + col] = lrle_prev[col];
				if (++col == w) {
					col = 0;
					line++;
				}
			}
		}
	}

	/**
	 * Draw one LRLE packed grey map tile. Each line holds 8/grey depth pixels
	 * per byte, first pixel in the high bits; a last partial byte holds its
	 * pixels in the low bits.
	 *
	 * @param dest	destination offset in the image buffer
	 * @param w		tile width (<=16)
	 * @param h		tile height (<=16)
	 */
	private void drawLRLEMap(int dest, int w, int h) throws IOException {
		int per_byte = 8 / lrle_grey_depth;
		int mask = (1 << lrle_grey_depth) - 1;

		for (int line = 0; line < h; line++) {
			int off = dest + line * padsize.width;
			for (int col = 0; col < w; col += per_byte) {
				int n = Math.min(per_byte, w - col);
				int bits = readBufferedByte(rfb.is_rect);
				for (int i = n - 1; i >= 0; i--) {
					simgmem[off + col + i] = lrle_greys[bits & mask];
					bits >>= lrle_grey_depth;
				}
			}
		}
	}
}
