/*
 * Paints the KX2 true-color frame buffer, and on Windows with a 1.4 JVM swaps the inherited
 * VolatileImage path for a plain component image. The paint, createVImg and toString methods use
 * the parent's behaviour when useVolatileImage holds, and otherwise their own. paintContent
 * centres or scrolls the image like the byte-color renderer but splits the area so the OSD strip
 * and the frame each get their own clipped region.
 */
package nn.pp.rc;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Shape;
import java.awt.image.ImagingOpException;
import java.io.IOException;

public class KX2TrueColorRFBRenderer extends J14TrueColorRFBRenderer {
  // VolatileImage is not used with JRE 1.4 under Windows
  private boolean initialPaint = true;
  /**
   * Decided once per class load by the static block below. It stays true if the version check
   * throws.
   */
  private static boolean useVolatileImage = true;

  static {
    try {
      if (Util.isWindows()) {
	JVMVersionInfo info = JVMVersionInfo.getJVMVersionInfo();
	// Only major 1, minor 4 turns it off, for example 1.4.x on Windows; 1.5 or any non-Windows
	// system keeps it on.
	useVolatileImage = ! (info.getMajorVersion() == 1 && info.getMinorVersion() == 4);
      }
    } catch (Exception e) {
    }
  }

  public KX2TrueColorRFBRenderer(Component comp) {
    super(comp);
  }

  protected void paintContent(Graphics g, boolean scale, Dimension origSize) {
    int paint_width   = 0;
    int paint_height  = 0;
    int shift_width   = 0;
    int shift_height  = 0;
    int visible_x     = 0;
    int visible_y     = 0;
    Dimension dim = mysize;

    if (scale) {
        dim = getScaledDimension(dim);
        if (dim != null)
            dim = new Dimension(dim.width, dim.height);
        else
            dim = mysize; // scale change invalid
    }

    // The 20-pixel strip is rescaled by origSize/dim, so with scaling it tracks the displayed
    // size. For example, 768 over 384 gives 40.
    int OSDLINE_HEIGH = ((origSize.height * 20) / dim.height);

    paint_width = Math.min(getViewPortSize().width, dim.width);
    paint_height = Math.min(getViewPortSize().height, dim.height);

    if (getVisibleRect() != null) {
	if (getViewPortSize().width > dim.width) {
	    shift_width = Math.abs((getViewPortSize().width - dim.width)) / 2;
	    visible_x = shift_width;
	} else {
	    shift_width = 0;
	    visible_x = getVisibleRect().x;
	}

	if (getViewPortSize().height > dim.height) {
	    shift_height = Math.abs((getViewPortSize().height - dim.height)) / 2;
	    visible_y = shift_height;
	} else {
	    shift_height = 0;
	    visible_y = getVisibleRect().y;
	}
    } else {
	paint_width =  dim.width;
	paint_height = dim.height;
    }

    if (osd_show) {
      Shape clip = g.getClip();

      // clipRect intersects with the caller's clip, so the OSD cannot spill outside it. The saved
      // clip is restored before the next region.
      g.clipRect(visible_x, visible_y, paint_width, OSDLINE_HEIGH);
      g.drawImage(osd_image, visible_x, visible_y, paint_width, OSDLINE_HEIGH, null);
      g.setClip(clip);

      // The frame is clipped to the rows below the strip, so the OSD and the frame never overlap
      // even though vimg is drawn at full size.
      g.clipRect(visible_x, visible_y + OSDLINE_HEIGH, paint_width, paint_height - OSDLINE_HEIGH);
      if (!osd_blank && !screen_blank)
	  g.drawImage(vimg, shift_width, shift_height, dim.width, dim.height, null);
	else {
	    g.setColor(Color.black);
	    g.fillRect(visible_x, visible_y, paint_width, paint_height);
	}
      g.setClip(clip);
    } else {
	if (!osd_blank && !screen_blank)
	    g.drawImage(vimg, shift_width, shift_height, dim.width, dim.height, null);
      else {
	  g.setColor(Color.black);
	  g.fillRect(shift_width, shift_height, paint_width, paint_height);
      }
    }

    paintPopupMessage(g);
 } 

  public void paint(Graphics g, boolean scale, Dimension origSize) {

    if (useVolatileImage) {
      super.paint(g, scale, origSize);
      return;
    }

    // Without a backing image there is nothing to paint; this can happen when createVImg could not
    // create one.
    if (vimg == null) return;

    // fill complete screen area for initial paint
    if (initialPaint) {
      // On first paint the off-screen image is cleared to black, and a full frame-buffer update is
      // requested so the whole screen is sent rather than only later changes. A failed request is
      // ignored and not retried.
      gvimg.setColor(Color.black);
      gvimg.fillRect(0, 0, mysize.width, mysize.height);

      try {
          rfb.writeFullFramebufferUpdateRequest();
      } catch (IOException e) {        
      }
      initialPaint = false;
    }

    if (scale) {
      // Smoothing hints are applied only while interpolation has not failed before; a failure
      // below clears interpolationCapable for all later paints.
      if (interpolationCapable && interpol)
	((Graphics2D)g).setRenderingHints(smoothHints);

      try {
	paintContent(g, scale, origSize);
      } catch (ImagingOpException e) {
	// interpolated drawing failed, disable it from now on
	interpolationCapable = false;
      }
    } else
      paintContent(g, scale, origSize);
  }

  protected void createVImg(Dimension dim) {

    if (useVolatileImage) {
      super.createVImg(dim);
      return;
    }

    // The old image and its graphics are released before the replacement is created at the new
    // size.
    if (vimg != null)
        vimg.flush();
    if (gvimg != null)
        gvimg.dispose();

    // createImage may return null, for example before the component can display; gvimg then keeps
    // its disposed value.
    vimg = comp.createImage(dim.width, dim.height);
    if (vimg != null)
        gvimg = vimg.getGraphics();
    
  }

  public String toString() {
    if (useVolatileImage)
      return super.toString();
    else
      return this.getClass().toString() + "Console: TrueVolatile=false isAccelerated=false";
  }

} // class KX2TrueColorRFBRenderer
