/*
 * Base renderer that turns RFB framebuffer updates into an offscreen image (vimg) and paints it
 * onto an AWT component, with an on-screen-display banner, an optional popup message and scaling.
 * Subclasses supply the encoding-specific decoders. They get bytes either through the small
 * read-ahead buffer here (readBufferedByte, then finishBufferedReading) or straight from rfb.is.
 * JPEG rectangles are decoded asynchronously by the AWT toolkit: drawJpegRect blocks on jpegRect
 * while imageUpdate, acting as the image observer, draws the decoded pixels into jimg and wakes
 * it. The banner is prebuilt into osd_image by generateOSDImage and hidden again when
 * actionPerformed fires, which setOSDState arranges through a timer.
 */
package nn.pp.rc;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.image.ImageObserver;
import java.awt.image.MemoryImageSource;
import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;

public abstract class RFBRenderer implements RCRenderer, ActionListener, ImageObserver {

    protected RFBproto        rfb;
    protected Component       comp;
    protected Dimension       mysize;
    protected Image           vimg;
    protected Graphics        gvimg;
    protected Image           jimg;
    protected Graphics        gjimg;

    /**
     * Read-ahead buffer for readBufferedByte: pos indexes the next unread byte and count the
     * number of valid bytes, so count - pos bytes are pending; finishBufferedReading resets both
     * to 0.
     */
    private   int             bufsize = 65536;
    private   byte []         buf     = new byte[bufsize];
    private   int             count   = 0;
    private   int             pos     = 0;

    /**
     * Banner height in pixels, also used as the OSD font size; paintContent scales it to the
     * viewport, e.g. viewport height 600 over framebuffer height 768 gives 600*20/768 = 15 rows.
     */
    protected final int       osd_height  = 20;
    protected GenericTimer    osd_timer   = null;
    protected Color           osd_bgcolor = new Color(0x20,0x20,0x80);
    protected Color           osd_fgcolor = new Color(0x60,0x60,0xf0);
    protected Font            osd_font;
    protected FontMetrics     osd_metrics;
    protected String          osd_message;
    protected boolean         osd_blank   = false;
    protected boolean         screen_blank= false;
    protected Image           osd_image   = null;
    protected boolean         osd_show    = false;

    /**
     * Compared against 100 in paintContent: 100 keeps the aspect ratio via getScaledDimension,
     * while any other value, the default 200 included, stretches to the full viewport.
     */
    protected int             scalingStrategy = 200;
    protected boolean         enableSmoothing = false;
    protected int             smoothingLevel  = 0;

    /**
     * Non-null only while drawJpegRect waits for a decode; it is both the monitor the decoder
     * waits on and the sign that tells imageUpdate a decode is pending.
     */
    private   Rectangle       jpegRect;
    protected MemoryImageSource jimgsrc;


    /**
     * Returns the next byte as an unsigned value 0..255, refilling the whole buffer with one read
     * only when no pending bytes remain; end of stream empties the buffer and throws EOFException.
     */
    protected final int readBufferedByte(MonitoringDataInputStream is) throws IOException {
        if (count - pos<=0) {
            count = is.read(buf);
            pos   = 0;
            if (count < 0) {
                count = 0;
                throw new EOFException();
            }
        }
        return buf[pos++] & 0xff;
    }

    /**
     * Hands the read-ahead bytes not yet consumed (pos up to count) to is.stall, then empties the
     * buffer so the next readBufferedByte starts with a fresh read from the stream.
     */
    protected final void finishBufferedReading(MonitoringDataInputStream is) {
        is.stall(buf,pos,count-pos);
        count = 0;
        pos   = 0;
    }

    abstract void sendPixelMsg()         throws IOException;
    abstract void sendUpdateMsg()        throws IOException;
    abstract void drawRawRect(int x, int y, int w, int h, boolean nativePixelOrder) throws IOException;
    abstract void drawRawVSCRect(int x, int y, int w, int h, boolean nativePixelOrder) throws IOException;
    abstract void drawHextileRect(int x, int y, int w, int h, boolean nativePixelOrder) throws IOException;
    abstract void drawTightRect(int x, int y, int w, int h) throws IOException;
    abstract void drawTightCachedRect(int x, int y, int w, int h) throws IOException;
    abstract void drawCopyRect(int srcX, int srcY, int x, int y, int w, int h) throws IOException;
    abstract void drawLRLERect(long length, int x, int y, int w, int h) throws IOException;

    abstract void setNewTightCacheSize();
    abstract void enableTightCache(boolean cacheOn);

    public  abstract void repaint();
    public  abstract void setInterpol(boolean state);
    public  abstract void dispose();

    public RFBRenderer(Component comp) {
        this.comp      = comp;
        // The font's point size equals the banner height; metrics come from the default toolkit up
        // front so generateOSDImage can measure text without a Graphics.
        this.osd_font  = new Font("Monospaced",Font.BOLD,osd_height);
        this.osd_metrics = Toolkit.getDefaultToolkit().getFontMetrics(osd_font);
    }

    public void setRFBProto(RFBproto rfb) {
        this.rfb = rfb;
    }

    public Dimension getRenderSize() {
        return mysize;
    }
    
	/**
	 * Rebuilds the banner for the new size and replaces the JPEG scratch image only if one already
	 * exists; otherwise drawJpegRect creates it on first use.
	 */
	public void setRenderSize(Dimension mysize) {
		this.mysize=mysize;
		generateOSDImage();
		if (jimg!=null)
			createJImg(mysize);
	}

    /**
     * Flushes the previous scratch image before allocating one of the given size; gjimg must
     * follow jimg because imageUpdate draws through it.
     */
    private void createJImg(Dimension mysize) {
		if (jimg!=null) jimg.flush();
		jimg  = comp.createImage(mysize.width, mysize.height);
		gjimg = jimg.getGraphics();
	}

	/**
	 * Timer callback: hides the banner and repaints, leaving osd_message in place.
	 */
	public void actionPerformed(ActionEvent evt) {
        osd_show = false;
        repaint();
    }

    /**
     * Stores the message, rebuilds the banner (which sets osd_show) and stops any running timer; a
     * new timer starts only when secs > 0 and a banner was actually shown, and then comp must be
     * an IRCCanvas or the cast throws ClassCastException.
     */
    public void setOSDState(boolean bkstate, String message, int secs) {
        this.osd_blank   = bkstate;
        this.osd_message = message;
        generateOSDImage();
        if (osd_timer != null) osd_timer.stop();
        if (secs > 0 && osd_show) {
            osd_timer = new GenericTimer(secs,this,((IRCCanvas)comp).getServerConsoleComponent());
            osd_timer.start();
        }
        repaint();
    }

    void setBlank(boolean blank) {
        screen_blank = blank;
        repaint();
    }

    protected Dimension getViewPortSize(){
    	if(comp instanceof IRCCanvas)
    		return ((IRCCanvas)comp).getViewportSize();
    	else
    		return mysize;
    }
    
    protected Rectangle getVisibleRect(){
    	if(comp instanceof IRCCanvas)
    		return ((IRCCanvas)comp).getVisibleRect();
    	else
    		return comp.getBounds();
    }
    
    /**
     * Returns null when no visible rectangle is available; otherwise the largest size with
     * imgSize's proportions that fits inside it.
     */
    protected Dimension getScaledDimension(Dimension imgSize){
    	Dimension boundary = null;
    	if(getVisibleRect()!=null){
	    	boundary = new Dimension();
	        int original_width = getVisibleRect().width;
	        int original_height = getVisibleRect().height;
	        
	        int new_width;
	        int new_height;
	                        
	        // fit the image into the visible area keeping its aspect ratio
	        double dheight = (double)imgSize.height / imgSize.width;
	        
	        // The side with the larger ratio is the limiting one; e.g. 1024x768 into 800x700
	        // compares 1.28 with about 1.10, so width stays 800 and height becomes
	        // (int)(800*0.75+0.5) = 600.
	        if ((double)imgSize.width / original_width >= (double)imgSize.height / original_height) {
	            // Reduces to the rounded height for the full width; the other branch mirrors this
	            // for width.
	            new_height = original_height - (original_height - (int)(original_width * dheight + 0.5));
	            new_width = original_width;
	        } else {
	            new_width = original_width - (original_width - (int)(original_height / dheight + 0.5));
	            new_height = original_height;
	        }
	        boundary.height=new_height;
	        boundary.width=new_width;
    	}
        return boundary;
    	
    }

    protected String getPopupMessage(){
    	if(comp instanceof IRCCanvas)
    		return ((IRCCanvas)comp).getPopupMessage();
    	else
    		return null;
    }
    /**
     * Draws the popup on a black box, centred within the narrower of framebuffer and viewport
     * widths, with its baseline 10 pixels above the shorter height; e.g. width 1024 and text 200
     * wide puts it at x = (1024-200)/2 = 412.
     */
    protected void paintPopupMessage(Graphics g){
    	if(getPopupMessage()!=null){
    		// Determine where the popup message will be positioned on the client    
    		Font f = new Font("Verdana", Font.BOLD,15);
    		FontMetrics msgFontMetric = g.getFontMetrics(f);
	    	int startW = msgFontMetric.stringWidth(getPopupMessage());
	    	Dimension boundary = getViewPortSize();
	    	int startPosition = mysize.width-startW;
	    	int vertical = mysize.height;
	    	if(boundary!=null){
	    		startPosition = Math.min(mysize.width, boundary.width)-startW;
	    		vertical = Math.min(boundary.height, mysize.height);
	    	}
		               
	        // Renders the popup message to the client
	        g.setColor(Color.BLACK);
	        // The box top sits at vertical minus the text height minus 5, so it reaches 5 pixels
	        // below the baseline.
	        g.drawRect(startPosition/2, vertical-msgFontMetric.getHeight()-10 +5, startW+5, msgFontMetric.getHeight());
	        g.setColor(Color.BLACK);
	        g.fillRect(startPosition/2, vertical-msgFontMetric.getHeight()-10 +5, startW+5, msgFontMetric.getHeight());
	        g.setColor(Color.GREEN);
	        g.setFont(f);
	        g.drawString(getPopupMessage(), startPosition/2, vertical-10);
    	}
    }
    
    /**
     * Draws the banner into a volatile image as wide as the viewport, text centred horizontally,
     * with the baseline chosen so the ascent-plus-descent box is centred in osd_height rows.
     * osd_show turns true only after drawing and false for a null or empty message; if the image
     * can't be created it keeps its old value.
     */
    private void generateOSDImage() {
        if (this.osd_message != null && this.osd_message.length() > 0) {
            osd_image = comp.createVolatileImage(getViewPortSize().width,osd_height);
            if (osd_image != null) {
                Graphics  g    = osd_image.getGraphics();
                g.setColor(osd_bgcolor);
                g.fillRect(0,0,getViewPortSize().width,osd_height);
                g.setColor(osd_fgcolor);
                g.setFont(osd_font);
                int width  = osd_metrics.stringWidth(this.osd_message);
                int height = osd_metrics.getMaxDescent()+osd_metrics.getMaxAscent();
                g.drawString(osd_message, (getViewPortSize().width-width)/2, osd_height - (osd_height-height)/2 - osd_metrics.getMaxDescent());
                osd_show = true;
            }
        } else {
            osd_show = false;
        }
    }

    /**
     * Paints vimg, or black when blanked, scaled to the viewport when scale is set and at native
     * size otherwise. With the banner shown, the frame is clipped to the rows below the banner
     * band and the banner is squeezed into that top band. mysize must be set, with a nonzero
     * height, before painting.
     */
    protected void paintContent(Graphics g, boolean scale, Dimension ViewportSize) {
    	Dimension boundary=scale?ViewportSize:mysize;
    	
    	// Scaling strategy 100 keeps the aspect ratio of the image
    	if(scale && getScalingStrategy()==100)
    		boundary=getScaledDimension(mysize);
    	
      int osd_size = (ViewportSize.height * osd_height)/mysize.height;
        if (osd_show) {
            // The frame is still drawn at full size; the clip only hides its top band so the
            // banner can cover it.
            g.setClip(0, osd_size, boundary.width, boundary.height - osd_size);
            if (osd_blank || screen_blank) {
                g.setColor(Color.black);
                g.fillRect(0,0,boundary.width,boundary.height);
            } else
                g.drawImage(vimg, 0, 0, boundary.width, boundary.height, null);

            g.setClip(0,0,boundary.width,osd_size);
            g.drawImage(osd_image, 0, 0, boundary.width, osd_size, null);
            g.setClip(0, 0, boundary.width, boundary.height);
        } else {
            g.setClip(0, 0, boundary.width, boundary.height);
            if (osd_blank || screen_blank) {
                g.setColor(Color.black);
                g.fillRect(0,0,boundary.width,boundary.height);
            } else
                g.drawImage(vimg, 0, 0, boundary.width, boundary.height, null);
        }

        paintPopupMessage(g);
    }

    /**
     * Returning true keeps updates coming until ALLBITS or ABORT arrives. On ALLBITS with a
     * pending rect the pixels go into jimg and the waiting drawJpegRect is woken; on ABORT nothing
     * is notified, so the waiter resumes only when its 3-second wait runs out. Returning false
     * ends further updates.
     */
    public boolean imageUpdate(Image img, int infoflags, int x,  int y,  int width,  int height) {

        if ( (infoflags & (ImageObserver.ALLBITS | ImageObserver.ABORT) )==0) {
            // we haven't got whole image so return
            return true;
        }

        // Read once into a local because drawJpegRect clears jpegRect after its wait.
        Rectangle rect = jpegRect;
        if ( (infoflags & ImageObserver.ALLBITS) !=0 && rect != null) {
            // we have pixel data loaded here

            // draw the image to the offscreen buffer and wake up the waiting decoder
            synchronized (rect) {
                gjimg.drawImage(img,0,0,null);
                rect.notify();
            }
        }

        return false;
    }

    /**
     * Reads a length-prefixed JPEG, decodes it through the toolkit into jimg, then copies the w by
     * h result onto vimg at (x,y).
     */
    public void drawJpegRect(int x, int y, int w, int h) throws IOException {

        // get data
        long len = rfb.is.readUnsignedInt();
        if (len < 0 || len > Integer.MAX_VALUE) {
            throw new IOException("Invalid JPEG data length " + len);
        }
        int pad = (int) len;
        // read in chunks so memory grows only with the data actually received
        ByteArrayOutputStream jpegData = new ByteArrayOutputStream(Math.min(pad, bufsize));
        byte [] chunk = new byte[Math.min(pad, bufsize)];
        int remaining = pad;
        while (remaining > 0) {
            int n = Math.min(remaining, chunk.length);
            if (n != chunk.length) chunk = new byte[n];
            rfb.is.readFully(chunk);
            jpegData.write(chunk, 0, n);
            remaining -= n;
        }
        byte [] buf = jpegData.toByteArray();

        // convert to image
        Image img = Toolkit.getDefaultToolkit().createImage(buf);

        // Set before prepareImage so imageUpdate finds a pending rect when decoding completes.
        jpegRect   = new Rectangle(x,y,w,h);

        if (jimg==null) {
            createJImg(mysize);
        }

        // wait for offscreen buffer to build
        synchronized (jpegRect) {
            // The monitor is held before prepareImage, so imageUpdate's notify can't run until
            // wait releases it and a fast decode is not missed.
            Toolkit.getDefaultToolkit().prepareImage(img,-1,-1, this);
            try {
                // Returns after notify or after 3 seconds, whichever comes first, and goes on with
                // whatever jimg then holds.
                jpegRect.wait(3000);
            } catch (InterruptedException e) {
                throw new IOException("Interrupted while decoding JPEG image");
            }
        }

        // Cleared so later observer callbacks for this image are ignored.
        jpegRect = null;

        // save result to main buffer
        jimgsrc.newPixels(x,y,w,h);
        
        // The clip limits the copy to the rectangle, so jimg's top-left w by h region, where the
        // decode was drawn, lands at (x,y); the clip is then reset to the full framebuffer.
        gvimg.setClip(x,y,w,h);
        gvimg.drawImage(jimg, x, y, null);
        gvimg.setClip(0, 0, mysize.width, mysize.height);
    }

    /**
     * Wraps vimg in an ImageSelection and puts it on the system clipboard.
     */
    public void createScreenshot() {
        System.out.println("Creating screenshot");
        ImageSelection imgSel = new ImageSelection(vimg);
        Toolkit.getDefaultToolkit().getSystemClipboard().setContents(imgSel,null);
    }

	public void setScalingStrategy(int scalingStrategy) {
		this.scalingStrategy=scalingStrategy;
	}

	public int getScalingStrategy() {
		return this.scalingStrategy;
	}

	public boolean isEnableSmoothing() {
		return enableSmoothing;
	}
    
    public void setSmoothingLevel(int level){
    	this.smoothingLevel=level;
    }
    
    public int getSmoothingLevel(){
    	return this.smoothingLevel;
    }
    
    /**
     * Returns the same image object the decoders draw into.
     */
    public Image getImage(){
    	return vimg;
    }
}
