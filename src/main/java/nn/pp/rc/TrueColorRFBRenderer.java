package nn.pp.rc;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.image.ColorModel;
import java.awt.image.DirectColorModel;
import java.awt.image.MemoryImageSource;
import java.io.IOException;
import java.util.Arrays;

/**
 * True color RFB renderer.
 *
 */

public abstract class TrueColorRFBRenderer extends RFBRenderer {

	/** Tile size the drawing space is padded to */
	final static int sh = 16;
	final static int sw = 16;

	protected Dimension mysize;	// Real size of drawing space
	protected Dimension padsize;// Real size of region actually allocated

	protected Image simg;
	private MemoryImageSource simgsrc;
	private int[] simgmem;		// Real drawing space imagebuffer
	private int transx = 0;
	private int transy = 0;

	/**
	 * Color conversion table from 16 bit values to RGB888 values
	 */
	private int[] intcolors;

	/* LRLE decoding state */
	private boolean lrle_debug = false; /* enable debug message */
	private LRLEColorDecoder lrle_dec;
	private int lrle_subenc = -1;

	public abstract void setInterpol(boolean bv);
	public abstract void paint(Graphics g, boolean render, Dimension drawsize);
	public abstract void repaint();
	public abstract void sendUpdateMsg() throws IOException;

	// Remember raw data size/buffer for next raw operation
	private byte[] rimgmemb = null;

	// Remember raw data size/buffer for temporary room
	private byte[] rimgtempb = null;

	private int[] prevLine = new int[1600];

	/* Smoothing: block size in pixels and pixels per block */
	private static final int BLKSIZE = 4;
	private static final int PIXPERBLK = 16;

	/* Smoothing: maximum number of block columns and rows */
	private final int MAXBLKCOLS = 400;
	private final int MAXBLKROWS = 300;

	/* Smoothing: weights for averaging a block with its neighbours */
	private final int CENTER_WEIGHT = 2;
	private final int ADJACENT_WEIGHT = 1;

	/* Smoothing: luminance coefficients */
	private final int R_LUM_COEFF = 3;
	private final int G_LUM_COEFF = 6;
	private final int B_LUM_COEFF = 1;

	/* Smoothing: block averages, three rows of MAXBLKCOLS blocks */
	private int[] blk_ravg = new int[1200];
	private int[] blk_gavg = new int[1200];
	private int[] blk_bavg = new int[1200];
	private int[] blk_rnew = new int[1200];
	private int[] blk_gnew = new int[1200];
	private int[] blk_bnew = new int[1200];
	private boolean[][] blk_smoothFlag = new boolean[300][400];

	/**
	 * Constructor.
	 */
	public TrueColorRFBRenderer(Component c) {
		super(c);

		DirectColorModel dcm_16;
		ColorModel icm_8;
		ColorModel icm_6;

		/*
		 * Pre-convert all possible 16 bit palette colors into RGB888
		 */
		dcm_16 = new DirectColorModel(16, 0xF800, 0x07E0, 0x001F);
		intcolors = new int[65536];
		for (int i = 0; i < 65536; i++)
			intcolors[i] = dcm_16.getRGB(i);

		icm_8 = new DirectColorModel(15, 0x7C00, 0x03E0, 0x001F);
		icm_6 = new DirectColorModel(6, 0x3F, 0x3F, 0x3F);
	}

	/**
	 * Set pixel format to RGB565.
	 */
	public void sendPixelMsg() throws IOException {

		synchronized (this) {
			// Assumes 16 bit per pixel in the RFB connection
			rfb.writeSetPixelFormat(16, 16, true, true, 0x1F, 0x3F, 0x1F,
					11, 5, 0);
		}
	}

	public void setRenderSize(Dimension rsize) {
		System.runFinalization();
		System.gc();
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

		mysize = newsize;
		padsize = new Dimension(mysize);

		// Pad mysize to next multiple of sw & sh
		if (padsize.width % sw != 0)
			padsize.width = (padsize.width/sw + 1) * sw;
		if (padsize.height % sh != 0)
			padsize.height = (padsize.height/sh + 1) * sh;

		if (simgmem != null && padsize.width * padsize.height <= simgmem.length) {
			for (int i = 0; i < simgmem.length; i++) {
				simgmem[i] = 0;
			}
		} else {
			simgmem = new int[padsize.width * padsize.height];
		}
		
		simgsrc = null;
		simgsrc = new MemoryImageSource(newsize.width, newsize.height, simgmem,
						0,padsize.width);
		jimgsrc = simgsrc;
		simgsrc.setAnimated(true);
		simg = null;
		simg = comp.createImage(simgsrc);
	}

	/**
	 * Check and increase the size of the buffer used to hold raw data.
	 */

	void checkRawBufSize(int num_bytes) {
		if ((rimgmemb == null) || (rimgmemb.length < num_bytes)) {
			rimgmemb = new byte[num_bytes];
		}
	}

	void checkRawTmpBufSize(int num_bytes) {
		if ((rimgtempb == null) || (rimgtempb.length < num_bytes)) {
			rimgtempb = new byte[num_bytes];
		}
	}

	/**
	 * Make sure the given rectangle lies within the given bounds.
	 */
	private void checkRect(int x, int y, int w, int h, Dimension bounds)
			throws IOException {
		if (x < 0 || y < 0 || w < 0 || h < 0
				|| x > bounds.width - w || y > bounds.height - h)
			throw new IOException(T.__("Rectangle outside of framebuffer"));
	}

	/**
	 * Fill a hextile subrect, limited to the current tile.
	 */
	private void fillSubrect(int pix, int xy, int wh, int tw, int th) {
		int rx = xy >> 4;
		int ry = xy & 0xF;
		int rw = Math.min((wh >> 4) + 1, tw - rx);
		int rh = Math.min((wh & 0xF) + 1, th - ry);
		if (rw > 0 && rh > 0)
			fillRect(pix, rx, ry, rw, rh);
	}

	/**
	 * Converts 16 bit pixels to RGB888 integers. Converts num_pixels pixels
	 * from byte_buf, starting at buf_off, into int_buf at int_off.
	 */

	private void byteToIntBuffer(byte[] byte_buf, int buf_off, int[] int_buf,
			int int_off, int num_pixels, boolean big_endian) {
		int i;

		for (i = 0; i < num_pixels; i++) {
			int color;

			if (big_endian)
				color = ((byte_buf[buf_off + i * 2 + 0] & 0xFF) << 8)
						| (byte_buf[buf_off + i * 2 + 1] & 0xFF);
			else
				color = ((byte_buf[buf_off + i * 2 + 1] & 0xFF) << 8)
						| (byte_buf[buf_off + i * 2 + 0] & 0xFF);
			int_buf[int_off + i] = intcolors[color];
		}
	}

	/**
	 * Handle a raw rectangle, read line by line.
	 */

	public void drawRawRect(int x, int y, int w, int h, boolean big_endian)
			throws IOException {
		int j;
		int cw;

		if (x < 0 || y < 0 || w < 0 || h < 0 || w > Integer.MAX_VALUE / 2)
			throw new IOException(T.__("Rectangle outside of framebuffer"));
		cw = Math.max(0, Math.min(w, mysize.width - x));

		checkRawBufSize(2 * w);

		finishBufferedReading(rfb.is_rect);

		for (j = y; j < y + h; j++) {
			rfb.is_rect.readFully(rimgmemb, 0, 2 * w);
			if (j < mysize.height)
				byteToIntBuffer(rimgmemb, 0, simgmem, j * padsize.width + x, cw,
						big_endian);
		}
		simgsrc.newPixels(x,y,w,h);

		gvimg.setClip(x,y,w,h);
		gvimg.drawImage(simg,0,0,null);
		gvimg.setClip(0,0,mysize.width,mysize.height);
	}

	/**
	 * Handle a variable Size Cell Raw Rectangle.
	 */
	public void drawRawVSCRect(int x, int y, int w, int h, boolean big_endian)
			throws IOException {

		int j;

		//flags byte
		byte flags = rfb.is_rect.readByte();

		boolean isVsc = (flags & RFBproto.RawVscIsVsc) != 0;

		if (!isVsc) {
			drawRawRect(x, y, w, h, big_endian);
			return;
		}

		if (x < 0 || y < 0 || w < 0 || h < 0 || x > mysize.width
				|| y > mysize.height || 2L * w * h > Integer.MAX_VALUE)
			throw new IOException(T.__("Rectangle outside of framebuffer"));

		checkRawTmpBufSize(2 * w * h);
		rfb.is_rect.readFully(rimgtempb, 0, 2 * w * h);
		int x1 = Math.min(w, mysize.width - x);
		int y1 = Math.min(h, mysize.height - y);
		checkRawBufSize(2 * x1 * y1);

		int dst = 0;
		int src = 0;
		int cellRowStart = 0;
		int cellLine = 0;
		int cellRow = 0;

		// Pixel data arrives in 16x16 cells; reorder it into lines
		for (int row = 0; row < y1; row++) {

			int cellColumn = 0;
			for (int column = 0; column < x1; column++) {
				if (src + 1 >= 2 * w * h)
					throw new IOException(T.__("Rectangle outside of framebuffer"));
				rimgmemb[dst++] = rimgtempb[src++];
				rimgmemb[dst++] = rimgtempb[src++];
				if (++cellColumn == 16) {
					src += (16 - 1) * 16 * 2;
					cellColumn = 0;
				}
			}

			cellLine++;
			src = cellRowStart + cellLine * 16 * 2;
			if (cellLine == 16) {
				cellRow++;
				src = cellRowStart = cellRow * 16 * x1 * 2;
				cellLine = 0;
			}
		}

		for (j = y; j < y + y1; j++) {
			byteToIntBuffer(rimgmemb, (j - y) * x1 * 2, simgmem, j * padsize.width + x, x1,
					(flags & RFBproto.RawVscBigEndian) == RFBproto.RawVscBigEndian);
		}

		simgsrc.newPixels(x, y, x1, y1);
		gvimg.setClip(x, y, x1, y1);
		gvimg.drawImage(simg, 0, 0, null);
		gvimg.setClip(0, 0, mysize.width, mysize.height);
	}

	/**
	 * Handle CopyRect encoding (not supported by this renderer).
	 */

	public void drawCopyRect(int x, int y, int w, int h, int srcx, int srcy)
			throws IOException {

		throw new IOException(T.__("True color CopyRect encoding not implemented"));
	}

	/**
	 * Handle a hextile encoded rectangle. Each tile within the rectangle starts
	 * with a mask byte. Raw or Runlength encoding is indicated here. Each
	 * nibble in the mask then represents one subtile.
	 */

	public void drawHextileRect(int x, int y, int w, int h, boolean big_endian)
			throws IOException {
		int tx, ty, tw, th;
		int cf = 0; // Color foreground
		int cb = 0; // Color background
		int slen;
		int estimatedTransfer = 0;

		checkRect(x, y, w, h, mysize);

		for (ty = y; ty < y + h; ty += 16) {
			for (tx = x; tx < x + w; tx += 16) {
				tw = 16;
				th = 16;

				if (x + w - tx < 16)
					tw = x + w - tx;
				if (y + h - ty < 16)
					th = y + h - ty;

				// Read in sub-encoding mode for this tile
				int subencoding = readBufferedByte(rfb.is_rect);
				estimatedTransfer++;

				if ((subencoding & 1) != 0) {
					drawRawRect(tx, ty, tw, th, big_endian);
					continue;
				}

				// Background Specified.
				if ((subencoding & 2) != 0) {
					if (big_endian)
						cb = intcolors[((readBufferedByte(rfb.is_rect) & 0xFF) << 8) | (readBufferedByte(rfb.is_rect) & 0xFF)];
					else
						cb = intcolors[(readBufferedByte(rfb.is_rect) & 0xFF) | ((readBufferedByte(rfb.is_rect) & 0xFF) << 8)];
				}
				// Fill BG for this tile.
				fillRect(cb, tx, ty, tw, th);

				// Foreground Specified.
				if ((subencoding & 4) != 0) {
					if (big_endian)
						cf = intcolors[((readBufferedByte(rfb.is_rect) & 0xFF) << 8) | (readBufferedByte(rfb.is_rect) & 0xFF)];
					else
						cf = intcolors[(readBufferedByte(rfb.is_rect) & 0xFF) | ((readBufferedByte(rfb.is_rect) & 0xFF) << 8)];

				}

				slen = 0;

				/*
				 * AnySubrects mask: If not set, there are no subrects in
				 * this tile. If set, there is a subrect count following.
				 * If SubrectsColored is set too, each subrect is preceded
				 * by a color.
				 */
				if ((subencoding & 8) != 0) {
					slen = readBufferedByte(rfb.is_rect);
					estimatedTransfer++;

					// Subrect coordinates are relative to the tile
					translate(tx, ty);

					// Draw each Colored SubRect
					if ((subencoding & 16) != 0) {
						for (int j = 0; j < slen; j++) {
							if (big_endian)
								cf = intcolors[((readBufferedByte(rfb.is_rect) & 0xFF) << 8)
										| (readBufferedByte(rfb.is_rect) & 0xFF)];
							else
								cf = intcolors[(readBufferedByte(rfb.is_rect) & 0xFF)
										| ((readBufferedByte(rfb.is_rect) & 0xFF) << 8)];
							int xy = readBufferedByte(rfb.is_rect);
							int wh = readBufferedByte(rfb.is_rect);
							fillSubrect(cf, xy, wh, tw, th);
						}
						estimatedTransfer += slen * 2;
					}
					/*
					 * Otherwise the foreground color is used for each
					 * subrect
					 */
					else {
						for (int j = 0; j < slen; j++) {
							int xy = readBufferedByte(rfb.is_rect);
							int wh = readBufferedByte(rfb.is_rect);
							fillSubrect(cf, xy, wh, tw, th);
						}
						// Account for bytes used in the above loop
						estimatedTransfer += slen * 2;
					}

					translate(-tx, -ty);
				}
			}
		}

		// Update transfer statistics
		finishBufferedReading(rfb.is_rect);
		rfb.min.increaseCounters(estimatedTransfer);
		simgsrc.newPixels(x,y,w,h);
		gvimg.setClip(x,y,w,h);
		gvimg.drawImage(simg,0,0,null);
		gvimg.setClip(0,0,mysize.width,mysize.height);
	}

	/**
	 * Handle a Tight encoded rectangle (not supported by this renderer).
	 */

	public void drawTightRect(int x, int y, int w, int h) throws IOException {
		throw new IOException(T.__("True color tight encoding not implemented"));
	}

	/**
	 * Handle a TightCached encoded rectangle (not supported by this renderer).
	 */

	public void drawTightCachedRect(int x, int y, int w, int h)
			throws IOException {
		throw new IOException(T.__("True color tight encoding not implemented"));
	}

	/**
	 * Dispose imagebuffer memory upon stopping renderer
	 */

	public void dispose() {
		if (simg != null)
			simg.flush();
	}

	/**
	 * Fill a rectangle in the image buffer, relative to the current
	 * translation.
	 */
	public void fillRect(int pix, int rx, int ry, int rw, int rh) {
		int y;

		int off = (transy + ry) * padsize.width + transx;
		for (y = ry; y < (ry + rh); y++) {
			for (int x = rx; x < (rx + rw); x++) {
				simgmem[off + x] = pix;
			}
			off += padsize.width;
		}
	}

	/**
	 * Set transx and transy for local scanspace.
	 *
	 * @param ntx Translate x value
	 * @param nty Translate y value
	 */

	public void translate(int ntx, int nty) {

		transx += ntx;
		transy += nty;
	}


	// Tight caching is not supported; nothing to do.

	public void setNewTightCacheSize() {
	}


	// Tight caching is not supported; nothing to do.

	public void enableTightCache(boolean bv) {
	}


	// LRLE code

	/**
	 * Draw a LRLE Map encoded rectangle on the virtual screen.
	 *
	 * @param dest	destination offset in the image buffer
	 * @param x		X coordinate of the top left corner of the current tile
	 * @param y		Y coordinate of the top left corner of the current tile
	 * @param w		rectangle width (<=16)
	 * @param h		rectangle height (<=16)
	 * @throws IOException	if a read problem occurs
	 */
	private void drawLRLEMap(int dest, int x, int y, int w, int h) throws IOException {
		int i;
		int n,n1,on,nn,row_len;
		int mask;
		int subctrl;

		/* pixels per encoded byte */
		on = n = (8/lrle_dec.conf.grey_depth);

		mask = (1 << lrle_dec.conf.grey_depth) - 1;

		row_len = w/n;
		n1 = w % n;
		for (i = 0; i < h; i++) {
			/* On each line */

			/* read bytes */
			for (n = 0; n < row_len; n++) {
				subctrl = readBufferedByte(rfb.is_rect);
				for (nn = n*on + on - 1; nn >= n*on; nn--) {
					simgmem[dest+i*padsize.width+nn] = lrle_dec.greys[subctrl & mask];
					subctrl >>= lrle_dec.conf.grey_depth;
				}
			}

			if (n1 != 0) {
				/* n1 pixels left in a last byte */
				subctrl = readBufferedByte(rfb.is_rect);
				for (nn = n1 - 1; nn >= 0; nn--) {
					simgmem[dest+i*padsize.width+n*on+nn] = lrle_dec.greys[subctrl & mask];
					subctrl >>= lrle_dec.conf.grey_depth;
				}
			}
		}
	}

	/**
	 * Gets the smoothing sensitivity margin.
	 * It depends on the current color depth and LRLE smoothing setting.
	 * @param depth		color depth
	 * @param level		smoothing sensitivity setting
	 * @return	sensitivity margin
	 */
	private int getSmoothingMargin(int depth, int level) {
		int margin = 0;

		switch (depth) {
		case 15:
			switch (level) {
			case 0:	margin = 18; break;
			case 1: margin = 27; break;
			case 2:	margin =  0; break;
			}
		break;
		case 16: break;
		}
		return margin;
	}

	/**
	 * Gets the merging sensitivity margin.
	 * It depends on the current color depth and LRLE smoothing setting
	 * @param	depth		color depth
	 * @param	level	smoothing sensitivity setting
	 * @return	merging sensitivity margin
	 */
	private int getMergeMargin(int depth, int level) {
		int margin = 0;

		switch (depth) {
		case 15:
			switch (level) {
			case 0: margin =  7; break;
			case 1: margin =  9; break;
			case 2: margin =  0; break;
			}
			break;
		case 16: break;
		}
		return margin;
	}

	/**
	 * Draw LRLE encoded rectangle.
	 *
	 * @param le			Encoding used for this rectangle (subencoding in bits 15-12)
	 * @param x_orig,y_orig	Top left coordinates of the rectangle
	 * @param w_orig,h_orig	rectangle width and height
	 * @throws IOException	if a read problem occurs
	 */
	public void drawLRLERect(long le, int x_orig, int y_orig, int w_orig,
			int h_orig) throws IOException {

		checkRect(x_orig, y_orig, w_orig, h_orig, padsize);
		Arrays.fill(prevLine, 0);
		int k, l;
		int dest;
		int n;
		int subenc;
		int w, h;
		int rep = 0;	/* run length - 1 */
		int pt = 0;		/* 0: draw pix, 1: copy the pixel of the previous line */
		int pix = 0xff000000;
		Graphics g = gvimg;	/* get graphic context for the live image */
		int smoothmargin;
		int mergemargin;
		int shres;

		subenc = (int) (le & 0xF000) >> 12;

		/* See if we need to create a new decoder for this encoding */
		if (lrle_subenc == -1 || lrle_subenc != subenc) {
			lrle_subenc = subenc;
			lrle_dec = new LRLEColorDecoder(lrle_subenc);
		}

		smoothmargin = getSmoothingMargin(lrle_dec.conf.depth, getSmoothingLevel());
		mergemargin = getMergeMargin(lrle_dec.conf.depth, getSmoothingLevel());
		shres = smoothmargin;

		for (l = y_orig; l < y_orig + h_orig; l +=16) {
			for (k = x_orig; k < x_orig + w_orig; k += 16) {
				dest = l*padsize.width+k ;
				w = 16;
				h = 16;
				/* If last tile of line/column */
				if (x_orig + w_orig - k < 16)
					w = x_orig + w_orig - k;
				if (y_orig + h_orig - l < 16)
					h = y_orig + h_orig - l;


				if (!lrle_dec.conf.is_map) {
					/* j0: column, j1: line, j2/k0: line/column offset */
					int j0 = 0, j1 = 0,j2=0;
					int k0 = 0;

					if (lrle_debug)
						System.out.println("Tile (" + k + "," + l + ")");
					for (;;) {
						/* Finished ? */
						if (lrle_debug)
							System.out.print("(" + j0 + "," + j1 + ")");
						if (j0 == 0 && j2+j1==h) {
							if (lrle_debug)
								System.out.println(" >>END OF TILE");
							break;
						}
						subenc = readBufferedByte(rfb.is_rect);
						if (lrle_debug)
							System.out.print(" Code=0x"
								+ Integer.toHexString(subenc) + " -> ");

						if ((subenc & 0xE0) == 224) {
							/* COPY task */
							pt = 1;
							rep = (subenc == 255) ? readBufferedByte(rfb.is_rect) : subenc & 0x1F;
							if (lrle_debug) {
								System.out.println("COPY " + (rep+1));
							}
						} else if (lrle_dec.conf.is_compact) {
							pt = 0;
							/* (color <= 8) */
							if (lrle_dec.conf.depth <= 3) {
								pix = lrle_dec.colors[(subenc & 0x07)];
								rep = subenc >> 3;
								if (lrle_debug)
									System.out.println("PIXEL=0x" + Integer.toHexString(subenc & 0x07)
										+ " (RUN=" + (rep+1) + ")"
										+ " -> 0x" + Integer.toHexString(pix));
							} else {
								pix = lrle_dec.colors[(subenc & 0x0F)];
								rep = subenc >> 4;
								if (lrle_debug)
									System.out.println("PIXEL=0x" + Integer.toHexString(subenc & 0x0F)
										+ " (RUN=" + (rep+1) + ")"
										+ " -> 0x" + Integer.toHexString(pix));
							}
						} else {
							switch ((subenc & 0xC0) >> 6) {
							case 0:
							case 1:
								if (lrle_dec.conf.depth > 7)
									subenc = (subenc << 8) | readBufferedByte(rfb.is_rect);
								pix = lrle_dec.colors[subenc];
								if (lrle_debug)
									System.out.println("PIXEL=0x"+Integer.toHexString(subenc)+" -> 0x"+Integer.toHexString(pix));
								rep = 0;
								pt = 0;
								break;
							case 2:
								if ((subenc & 0x3F) >= lrle_dec.greys.length)
									throw new IOException(T.__("Invalid grey level"));
								pix = lrle_dec.greys[subenc & 0x3F];
								if (lrle_debug)
									System.out.println("GREY=0x"+Integer.toHexString(subenc)+" -> 0x"+Integer.toHexString(pix));
								rep = 0;
								pt = 0;
								break;
							case 3:
								/* repeat the last operation */
								rep = (subenc & 0x1F);
								break;
							default:
								break;
							}
						}
						for (n = 0; n <= rep && j2 + j1 < h; n++) {
							if (pt == 0)
								prevLine[j0] = pix;
							simgmem[dest + (j2 + j1) * padsize.width + k0 + j0] = prevLine[j0];
							j0++;
							if (k0 + j0 == w) {
								j0 = 0;
								j1++;
							}
						}
					}	/* for (;;) */
				} else
					drawLRLEMap(dest,k,l,w,h);
			}	/* x */
		} /* y */

		if (smoothmargin > 0) {
			smooth(x_orig, y_orig, w_orig, h_orig,smoothmargin,mergemargin,shres);
			int h1=h_orig;
			int w1=w_orig;
			int x1 = x_orig;
			int y1 = y_orig;
			if (x_orig >= 4) {
				x1 -=4;
				w1 +=4;
			}
			if (x1 + w1 < padsize.width-4) {
				w1 += 4;
			}
			if (y_orig >= 4) {
				y1 -=4;
				h1 +=4;
			}
			if (y1 + h1 < padsize.height - 4) {
				h1 += 4;
			}

			simgsrc.newPixels(x1, y1, w1, h1);
			g.setClip(x1, y1, w1, h1);
		}	else {
			simgsrc.newPixels(x_orig, y_orig, w_orig, h_orig);
			g.setClip(x_orig, y_orig, w_orig, h_orig);
		}

		g.drawImage(simg, 0, 0, null);
		g.setClip(0, 0, mysize.width, mysize.height);
		finishBufferedReading(rfb.is_rect);
	}

	/**
	 * Smooth the given rectangle: uniform 4x4 blocks are replaced by the
	 * weighted average of themselves and similar neighbour blocks, and the
	 * edges between similar blocks are dithered.
	 *
	 * @param xs,ys,ws,hs	rectangle to smooth
	 * @param dd			maximum color spread inside a block to treat it as uniform
	 * @param smthshres		maximum color difference for merging neighbour blocks
	 * @param shres			maximum color difference for dithering block edges
	 */
	public void smooth(int xs,int ys,int ws,int hs,int dd,int smthshres,int shres) {

		int lumshres = shres * 6;

		/* block rows/columns of the rectangle, extended by one block where possible */
		int firstRow, minRow;
		firstRow = minRow = ys / BLKSIZE;
		if (minRow > 0)
			minRow--;
		int lastRow, maxRow;
		lastRow = maxRow = (ys + hs - BLKSIZE) / BLKSIZE;
		if (maxRow < (padsize.height - BLKSIZE) / BLKSIZE)
			maxRow++;
		int firstCol, minCol;
		firstCol = minCol = xs / BLKSIZE;
		if (minCol > 0)
			minCol--;
		int lastCol, maxCol;
		lastCol = maxCol = (xs + ws - BLKSIZE) / BLKSIZE;
		if (maxCol < (padsize.width - BLKSIZE) / BLKSIZE)
			maxCol++;

		/* offsets of the current, previous and next block rows in the blk_ arrays */
		int curBase = -1;
		int prevBase = -1;
		int nextBase = 0;

		int r = 0, g = 0, b = 0;

		for (int iy = minRow - 1; iy <= maxRow; iy++) {
			if (iy + 1 <= maxRow) {
				/* Compute the averages of the next block row */
				int ny = iy + 1;
				boolean above = ny < firstRow;
				boolean below = ny > lastRow;
				for (int ix = minCol; ix <= maxCol; ix++) {
					int blkInd = nextBase + ix;
					boolean left = ix < firstCol;
					boolean right = ix > lastCol;
					int p1 = ny * BLKSIZE * padsize.width + ix * BLKSIZE;

					if (!above && !below && !left && !right) {
						boolean uniform = true;
						int sumb = 0, sumg = 0, sumr = 0;
						int minb = 255, ming = 255, minr = 255;
						int maxb = 0, maxg = 0, maxr = 0;
						int last = 0;
						for (int line = 0, p0 = p1; uniform && line < BLKSIZE; line++, p0 += padsize.width) {
							for (int px = 0, p = p0; px < BLKSIZE; px++, p++) {
								int pix = simgmem[p];
								if (pix != last) {
									last = pix;
									g = (pix >> 8) & 0xFF;
									if (g < ming || g > maxg) {
										if (g < ming)
											ming = g;
										if (g > maxg)
											maxg = g;
										uniform = maxg - ming <= dd;
										if (!uniform)
											break;
									}
									b = pix & 0xFF;
									if (b < minb || b > maxb) {
										if (b < minb)
											minb = b;
										if (b > maxb)
											maxb = b;
										uniform = maxb - minb <= dd;
										if (!uniform)
											break;
									}
									r = (pix >> 16) & 0xFF;
									if (r < minr || r > maxr) {
										if (r < minr)
											minr = r;
										if (r > maxr)
											maxr = r;
										uniform = maxr - minr <= dd;
										if (!uniform)
											break;
									}
								}
								sumr += r;
								sumg += g;
								sumb += b;
							}
						}

						blk_smoothFlag[ny][ix] = uniform;

						if (uniform) {
							blk_ravg[blkInd] = (sumr + PIXPERBLK / 2) / PIXPERBLK;
							blk_gavg[blkInd] = (sumg + PIXPERBLK / 2) / PIXPERBLK;
							blk_bavg[blkInd] = (sumb + PIXPERBLK / 2) / PIXPERBLK;
						}
					} else if (blk_smoothFlag[ny][ix]
							&& ((!above && !below) || (!left && !right))) {
						/* Border block outside the rectangle: take its color as average */
						int pix = simgmem[p1 + 1 + padsize.width];
						blk_rnew[blkInd] = blk_ravg[blkInd] = (pix >> 16) & 0xFF;
						blk_gnew[blkInd] = blk_gavg[blkInd] = (pix >> 8) & 0xFF;
						blk_bnew[blkInd] = blk_bavg[blkInd] = pix & 0xFF;
						int p2;
						if (below) {
							p2 = p1 + (ny & 0x01);
							simgmem[p2] = simgmem[p2 + 2] = pix;
						} else if (right) {
							p2 = p1 + (ix & 0x01) * padsize.width;
							simgmem[p2] = simgmem[p2 + 2 * padsize.width] = pix;
						} else if (above) {
							p2 = p1 + 3 * padsize.width + (iy & 0x01);
							simgmem[p2] = simgmem[p2 + 2] = pix;
						} else if (left) {
							p2 = p1 + 3 + ((ix + 1) & 0x01) * padsize.width;
							simgmem[p2] = simgmem[p2 + 2 * padsize.width] = pix;
						}
					}
				}
			}
			if (iy >= firstRow) {
				/* Smooth the current block row */
				boolean below = iy > lastRow;
				for (int ix = firstCol; ix <= maxCol; ix++) {
					int blkInd = curBase + ix;
					if (blk_smoothFlag[iy][ix]) {
						int p1 = iy * BLKSIZE * padsize.width + ix * BLKSIZE;
						boolean right = ix > lastCol;
						int color;

						if (!below && !right) {
							int weight = CENTER_WEIGHT;
							int sumr = CENTER_WEIGHT * blk_ravg[blkInd];
							int sumg = CENTER_WEIGHT * blk_gavg[blkInd];
							int sumb = CENTER_WEIGHT * blk_bavg[blkInd];

							/* neighbours above and below */
							for (int ay = iy - 1; ay <= iy + 1; ay += 2) {
								if (ay >= minRow && ay <= maxRow && blk_smoothFlag[ay][ix]) {
									int adjInd = (ay < iy ? prevBase : nextBase) + ix;
									if (Math.abs(blk_ravg[blkInd] - blk_ravg[adjInd]) <= smthshres
											&& Math.abs(blk_gavg[blkInd] - blk_gavg[adjInd]) <= smthshres
											&& Math.abs(blk_bavg[blkInd] - blk_bavg[adjInd]) <= smthshres) {
										weight += ADJACENT_WEIGHT;
										sumr += blk_ravg[adjInd] * ADJACENT_WEIGHT;
										sumg += blk_gavg[adjInd] * ADJACENT_WEIGHT;
										sumb += blk_bavg[adjInd] * ADJACENT_WEIGHT;
									}
								}
							}
							/* neighbours left and right */
							for (int ax = ix - 1; ax <= ix + 1; ax += 2) {
								if (ax >= minCol && ax <= maxCol && blk_smoothFlag[iy][ax]) {
									int adjInd = curBase + ax;
									if (Math.abs(blk_ravg[blkInd] - blk_ravg[adjInd]) <= smthshres
											&& Math.abs(blk_gavg[blkInd] - blk_gavg[adjInd]) <= smthshres
											&& Math.abs(blk_bavg[blkInd] - blk_bavg[adjInd]) <= smthshres) {
										weight += ADJACENT_WEIGHT;
										sumr += blk_ravg[adjInd] * ADJACENT_WEIGHT;
										sumg += blk_gavg[adjInd] * ADJACENT_WEIGHT;
										sumb += blk_bavg[adjInd] * ADJACENT_WEIGHT;
									}
								}
							}
							r = blk_rnew[blkInd] = (sumr + weight / 2) / weight;
							g = blk_gnew[blkInd] = (sumg + weight / 2) / weight;
							b = blk_bnew[blkInd] = (sumb + weight / 2) / weight;
							color = 0xff000000 | r << 16 | g << 8 | b;
							for (int line = 0, p = p1; line < BLKSIZE; line++, p += padsize.width) {
								simgmem[p] = simgmem[p + 1] = simgmem[p + 2] = simgmem[p + 3] = color;
							}
						} else {
							color = simgmem[p1 + 1 + padsize.width];
							r = blk_rnew[blkInd];
							g = blk_gnew[blkInd];
							b = blk_bnew[blkInd];
						}

						if (shres > 0) {
							/* dither the edge to the left block */
							if (ix > minCol && !below) {
								int adjInd = blkInd - 1;
								int dr = blk_rnew[adjInd] - r;
								int dg = blk_gnew[adjInd] - g;
								int db = blk_bnew[adjInd] - b;
								if (blk_smoothFlag[iy][ix - 1] && Math.abs(dr) <= shres && Math.abs(dg) <= shres
										&& Math.abs(db) <= shres
										&& Math.abs(dr * R_LUM_COEFF + dg * G_LUM_COEFF + db * B_LUM_COEFF) <= lumshres) {
									int pix = simgmem[p1 - 2 + padsize.width];
									if (pix != color) {
										int p2 = p1 + (ix & 0x01) * padsize.width;
										simgmem[p2 - 1] = simgmem[p2 - 1 + 2 * padsize.width] = color;
										simgmem[p2] = simgmem[p2 + 2 * padsize.width] = pix;
									}
								}
							}
							/* dither the edge to the block above */
							if (iy > minRow && !right) {
								int adjInd = prevBase + ix;
								int dr = blk_rnew[adjInd] - r;
								int dg = blk_gnew[adjInd] - g;
								int db = blk_bnew[adjInd] - b;
								if (blk_smoothFlag[iy - 1][ix] && Math.abs(dr) <= shres && Math.abs(dg) <= shres
										&& Math.abs(db) <= shres
										&& Math.abs(dr * R_LUM_COEFF + dg * G_LUM_COEFF + db * B_LUM_COEFF) <= lumshres) {
									int pix = simgmem[p1 + 1 - 2 * padsize.width];
									if (pix != color) {
										int p2 = p1 + (iy & 0x01);
										simgmem[p2 - padsize.width] = simgmem[p2 + 2 - padsize.width] = color;
										simgmem[p2] = simgmem[p2 + 2] = pix;
									}
								}
							}
						}
					}
				}
			}
			/* rotate the block row buffers */
			prevBase = curBase;
			curBase = nextBase;
			nextBase += MAXBLKCOLS;
			if (nextBase >= 3 * MAXBLKCOLS)
				nextBase = 0;
		}
	}

	private class LRLEColorDecoderConf {
		/** packed grey level bitmap format */
		public boolean is_map;
		/** compact format, pixel value & run length in one byte */
		public boolean is_compact;
		/** grey levels only */
		public boolean is_grey;
		/** depth of the raw data */
		public int depth;
		/** depth of a grey level (may be different from the input data) */
		public int grey_depth;

		public LRLEColorDecoderConf(boolean is_map, boolean is_compact,
				boolean is_grey, int depth, int grey_depth) {
			this.is_map = is_map;
			this.is_compact = is_compact;
			this.is_grey = is_grey;
			this.depth = depth;
			this.grey_depth = grey_depth;
		}

		public String toString() {
				return new String("Compact=" + is_compact
						+ ",Grey=" + is_grey
						+ ",Depth=" + depth
						+ ",GreyDepth=" + grey_depth);
		}
	}

	private class LRLEColorDecoder {
		/** LRLE subencoding number */
		public int subenc;

		/** color palette */
		public int[] colors;

		/** grey levels palette */
		public int[] greys;

		/** encoding configurations for this particular LRLE subencoding */
		public LRLEColorDecoderConf conf;

		/** array of configurations for the 14 different LRLE subencodings */
		private LRLEColorDecoderConf[] configs = {
			new LRLEColorDecoderConf(false, false, false, 15, 6),
			new LRLEColorDecoderConf(false, false, false, 15, 6),
			new LRLEColorDecoderConf(false, false, false,  7, 4),
			new LRLEColorDecoderConf(false, false, false,  7, 4),
			new LRLEColorDecoderConf(false,  true, false,  4, 4),
			new LRLEColorDecoderConf(false,  true, false,  4, 4),
			new LRLEColorDecoderConf(false,  true,  true,  4, 4),
			new LRLEColorDecoderConf(false,  true,  true,  4, 4),
			new LRLEColorDecoderConf(false,  true,  true,  3, 3),
			new LRLEColorDecoderConf(false,  true,  true,  3, 3),
			new LRLEColorDecoderConf(true,  false,  true,  2, 2),
			new LRLEColorDecoderConf(true,  false,  true,  2, 2),
			new LRLEColorDecoderConf(true,  false,  true,  1, 1),
			new LRLEColorDecoderConf(true,  false,  true,  1, 1),
		};

		public LRLEColorDecoder(int subenc) {
			this.subenc = subenc;
			LoggerMediator.log("new LRLE color decoder type " + this.subenc);
			createLRLEData();
			createLRLEColorTables();
		}

		/**
		 * Select the configuration for this LRLE subencoding
		 */
		private void createLRLEData() {
			if (subenc < configs.length) {
				conf = configs[subenc];
				LoggerMediator.log(conf.toString());
			} else {
				LoggerMediator.log("ERROR: unsupported color decoder type");
			}
		}

		/**
		 * Create the color tables
		 */
		private void createLRLEColorTables() {
			int a = 0;

			/* Create grey table */
			greys = new int[1<<conf.grey_depth];

			/* Create colors table */
			if (conf.is_grey)
				colors = new int[1<<conf.grey_depth];

			for (int i = 0; i < (1 << conf.grey_depth); i++) {
				greys[i] = 0xff000000;
				switch (conf.grey_depth) {
				case 1:
					greys[i] |= (0xff * i) << 16 | (0xff * i) << 8 | (0xff * i);
					break;
				case 2:
					greys[i] |= (0x55 * i) << 16 | (0x55 * i) << 8 | (0x55 * i);
					break;
				case 3:
					greys[i] |= (73 * i / 2) << 16 | (73 * i / 2) << 8 | (73 * i / 2);
					break;
				case 4:
					greys[i] |= (0x11 * i) << 16 | (0x11 * i) << 8 | (0x11 * i);
					break;
				case 5:
					greys[i] |= (33 * i / 4) << 16 | (33 * i / 4) << 8 | (33 * i / 4);
					break;
				case 6:
					greys[i] |= (65 * i / 16) << 16 | (65 * i / 16) << 8 | (65 * i / 16);
					break;
				default:
					greys[i] |= 0x00FF00FF;
					break;
				}
				if (conf.is_grey)
					colors[i] = greys[i];
			}

			if (conf.is_grey)
				return;

			colors = new int[1<<conf.depth];
			switch (conf.depth) {
			case 7:
				a = 0;
				int[] c = {0x00, 0x40, 0x80, 0xC0, 0xFF};
				for (int r = 0; r < 5; r++) {
					for (int g = 0; g < 5; g++) {
						for (int b = 0; b < 5; b++) {
							colors[a++] = 0xff000000 | c[r]<<16 | c[g]<<8 | c[b];
						}
					}
				}
				for (int i = 125; i < 125+3; i++)
					colors[i] = -65536;
				break;
			case 4:
				colors[0] = 0xFF000000;
				colors[1] = 0xFF7F0000;
				colors[2] = 0xFF007F00;
				colors[3] = 0xFF7F7F00;
				colors[4] = 0xFF00007F;
				colors[5] = 0xFF7F007F;
				colors[6] = 0xFF007F7F;
				colors[7] = 0xFF7F7F7F;
				colors[8] = 0xFFC0C0C0;
				colors[9] = 0xFFFF0000;
				colors[10] = 0xFF00FF00;
				colors[11] = 0xFFFFFF00;
				colors[12] = 0xFF0000FF;
				colors[13] = 0xFFFF00FF;
				colors[14] = 0xFF00FFFF;
				colors[15] = 0xFFFFFFFF;
				break;
			case 15:
				for (int i = 0; i < (1<<conf.depth); i++) {
					colors[i] = 0xff000000
						| ((i>>10 & 0x1f)*33/4)<<16
						| ((i>>5  & 0x1f)*33/4)<<8
						| ((i	& 0x1f)*33/4);
				}
				break;
			default:
				break;
			}
		}
	} // END: class LRLEColorDecoder

}
