package nn.pp.rc;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.ImageCapabilities;
import java.awt.RenderingHints;
import java.awt.image.ImagingOpException;
import java.awt.image.VolatileImage;
import java.io.IOException;

/**
 * Java 1.4-able byte color model RFBRender. May use
 * bilinear interpolation to visualise the scaled image.
 * Uses a volatile image for double buffering.
 */
public class J14ByteColorRFBRenderer 
	extends ByteColorRFBRenderer {

    /**
     * Applied only in scaled mode, and only while interpolation is requested and has not failed.
     */
    static RenderingHints smoothHints =
        new RenderingHints(RenderingHints.KEY_INTERPOLATION,
                           RenderingHints.VALUE_INTERPOLATION_BILINEAR);
    
    private boolean repaint_done;
    
    private VolatileImage vvimg;
    
    /**
     * Cleared for good after the first ImagingOpException. Later paints then scale without the
     * bilinear hint.
     */
    private boolean interpolationCapable = true;
    private boolean interpol = false;

    /**
     * True until paint() has run once. On the first paint with a
     * valid volatile image a full FB update is requested.
     */
    private boolean initialPaint = true;

    /**
     * Constructor just calls the super class one.
     */
    public J14ByteColorRFBRenderer(Component comp) {
	super(comp);
	// Keeps Tab and similar keys from moving focus, so they reach the component's key listeners.
	comp.setFocusTraversalKeysEnabled(false);
    }
    
    /**
     * Only repaints the component. The double buffering is done
     * in the paint() method which is invoked indirectly by
     * the repaint.
     */
    public void sendUpdateMsg() throws IOException {
	// No update request is sent here. Full updates are requested from paint() when the volatile
	// image is new or restored.
	repaint();
    }
    
    /**
     * Set renderer. Creates volatile image of required size.
     */
    public void setRenderSize(Dimension mysize) {
	super.setRenderSize(mysize);
	// Kept so paint() can recreate the volatile image at the same size.
	this.mysize = mysize;

	createVImg(mysize);
    }
    
    /**
     * Set the interpolation. Used only
     * if the scale mode is set.
     */
    public void setInterpol(boolean b) {
        // Repaints only when the setting actually changes.
        if (interpol != b) {
            interpol = b;
            // Force update
	    repaint();
        }
    }

    /**
     * Paints out to the given graphics context the cached volatile image.
     * The status of the volatile image is checked; if it was restored
     * or became incompatible, the image is recreated or cleared and a
     * full FB update is requested from the RFB server. After that
     * paintContent() paints the volatile image to the graphics gr,
     * possibly considering the scale factor and scale requirement.
     * If interpolated painting fails, this is memorized to use the
     * mode without it.
     * @param gr graphics context to paint to
     * @param sim state of scaled image mode
     * @param sd the scale factor
     */
    public void paint(Graphics gr, boolean sim, Dimension sd) {
        // Nothing is painted before setRenderSize() has created an image.
        if (vimg == null) {
            return;
        }

        // Repeats while the volatile image loses its contents during the paint.
        do {
            switch(vvimg.validate( comp.getGraphicsConfiguration() )) {
                case VolatileImage.IMAGE_OK:
                    // The first valid paint asks for a full update to fill the freshly created
                    // image.
                    if (initialPaint) {
			try {
			    rfb.writeFullFramebufferUpdateRequest();
			} catch (IOException e) { }
                    }
                    break;
                // The graphics configuration changed, so the image is recreated and then handled
                // like a restored one.
                case VolatileImage.IMAGE_INCOMPATIBLE:
                    createVImg(mysize);
                // Fall through
                case VolatileImage.IMAGE_RESTORED:
                    // Renderer graphics context should be invalidated
                    gvimg.dispose();
                    gvimg = vvimg.createGraphics();
                    gvimg.setColor(Color.black);
                    // Fill now with black color only the current
                    // visible area
                    gvimg.fillRect(0,0,Math.min(mysize.width, 
						getViewPortSize().width),
                                   Math.min(mysize.height,
					    getViewPortSize().height));
		    
		    // Request full FB update to restore the image contents.
		    try {
			rfb.writeFullFramebufferUpdateRequest();
		    } catch (IOException e) {
		    }
                    break;
            }
            if (sim) {
                /*
                 * Need this to enable/disable smoothing
                 */
                if (interpolationCapable && interpol) {
                    ((Graphics2D)gr).setRenderingHints(smoothHints);
                }
                /*
                 * Interpolated painting may fail; disable it then
                 */
                try {
                    paintContent(gr, sim, sd);
                } catch (ImagingOpException e) {
                    interpolationCapable = false;
                }
            } else {
		paintContent(gr, sim, sd);
            }
            // Cleared after the first pass, so a later IMAGE_OK needs no full update.
            initialPaint = false;
        } while (vvimg.contentsLost());
    }

    /**
     * Repaint the component.
     */
    public void repaint() {
        // Unlike the Java 1.1 renderers, this does not wait for paint().
        comp.repaint();
        
    }
    
    /**
     * Create volatile image of given size.
     * @param mysize size of the volatile image
     */
    private void createVImg(Dimension mysize) {
	if (vimg != null) {
	    vimg.flush();
	}
	
	if (gvimg != null) {
	    gvimg.dispose();
	}
	
	// vimg and vvimg refer to the same image, so the base class paints the volatile image.
	vimg = vvimg = comp.createVolatileImage(mysize.width, 
							       mysize.height);
	gvimg = vvimg.createGraphics();
    }
    
    /**
     * Return some text describing the type of installed volatile image. 
     * @return image info.
     */
    public String toString() {
        String accel, tv;
        if (null == vvimg) {
            tv = "na";
            accel = "na";
        } else {
            ImageCapabilities ic = vvimg.getCapabilities();
            accel = "" + ic.isAccelerated();
            tv = "" + ic.isTrueVolatile();
        }
        
        return
        this.getClass().toString()
        + "Console: "
        + "TrueVolatile=" + tv
        + " isAccelerated=" + accel;
    }
}
