package nn.pp.rc;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Graphics;
import java.io.IOException;

/**
 * Byte color model RFBRender with double buffering.
 */
public class J11ByteColorRFBRenderer 
	extends ByteColorRFBRenderer {

      /**
       * Cleared by repaint() and set by paint(). repaint() blocks its caller until paint() has
       * run.
       */
      private boolean repaint_done;

    /**
     * Constructor just calls the super class one.
     */
    public J11ByteColorRFBRenderer(Component comp) {
	super(comp);

        
    }

    /**
     * Requests a full framebuffer update from the RFB server.
     */
    public void sendUpdateMsg() throws IOException {

	    rfb.writeFullFramebufferUpdateRequest(); 
    }

    /**
     * Set renderer. Flushes the renderer data.
     */
    public void setRenderSize(Dimension mysize) {
	super.setRenderSize(mysize);
	
	// Image has the render size
	if (vimg != null) {
	    // The old image and its graphics are released before being replaced by ones of the new
	    // size.
	    vimg.flush();
	}
	
	if (gvimg != null) {
	    gvimg.dispose();
	}
	
	vimg = comp.createImage( mysize.width, mysize.height );
	gvimg = vimg.getGraphics();
    }

    /**
     * Paints out to the given graphics context the cached 
     * Image data.
     * @param gr graphics context to paint to
     * @param sim state of scaled image mode
     * @param sd the scale factor
     */
    public void paint(Graphics gr, boolean sim, Dimension sd) {
      
	if (vimg != null) {
	    paintContent(gr, sim, sd);
	}

        // Set even when there is no image, so a thread waiting in repaint() is always released.
        synchronized (this) {
            repaint_done = true;
            this.notifyAll();
        }
    }

    /**
     * This is a special repaint used to synchonize the
     * repaing of the component with the updating of the image
     * of it when FB updates arrived from the server.
     */
     public void repaint() {
        // Blocks until paint() runs on the event thread. It must not be called from that thread,
        // or it waits forever. Interrupts are swallowed and waiting continues.
        synchronized (this) {
            comp.repaint();
            repaint_done = false;
            while (repaint_done != true) {
                try {
                    this.wait();
                } catch (InterruptedException e) { }
            }
        }
    }
    /**
     * Interpolation cannot be requested. The call is ignored.
     * @param b state of interpoaltion
     */
    public void setInterpol(boolean b) {
    }

   
        public String toString() {
            return this.getClass().toString();
        }
}
