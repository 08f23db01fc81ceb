/*
 * Paints the KX2 byte-color frame buffer into the viewport, centring it when the viewport is
 * larger and otherwise following the scrolled visible rectangle. When the OSD is shown, the frame
 * (or black if blanked) is drawn first and the OSD strip is then drawn over its top rows. The
 * popup message is painted last so it stays above both.
 */
package nn.pp.rc;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Shape;

/**
 * RFB renderer for KX2 devices (byte color)
 **/
public class KX2ByteColorRFBRenderer extends J14ByteColorRFBRenderer {
  public KX2ByteColorRFBRenderer(Component comp) {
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
        // A null scaled size means the scale change is rejected, so the unscaled mysize is used.
        dim = getScaledDimension(dim);
        if (dim != null)
            dim = new Dimension(dim.width, dim.height);
        else
            dim = mysize; // scale change invalid
    }

    // OSD strip height is 20 pixels at the original resolution, rescaled by origSize/mysize. For
    // example, origSize.height 768 and mysize.height 768 give 20, while 384 over 768 gives 10.
    int OSDLINE_HEIGH = ((origSize.height * 20) / mysize.height);

    paint_width = Math.min(getViewPortSize().width, dim.width);
    paint_height = Math.min(getViewPortSize().height, dim.height);

    // With a visible rectangle, any spare viewport is split in half to centre the image. For
    // example, a viewport 1000 wide and an image 800 wide give a shift and visible_x of 100. When
    // there is no spare space, painting follows the scrolled rectangle instead.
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
	Shape oldClip = g.getClip();
	// Clipping to the visible area keeps the frame and the black fill inside the viewport region.
	g.setClip(visible_x, visible_y, paint_width, paint_height);
	if (!osd_blank && !screen_blank)
	    g.drawImage(vimg, shift_width, shift_height, dim.width, dim.height, null);
	else {
	    g.setColor(Color.black);
	    g.fillRect(visible_x, visible_y, paint_width, paint_height);
	}

	// The clip is narrowed to the strip's height so the OSD image covers only the top of the
	// visible area, over the frame just drawn.
	g.setClip(visible_x, visible_y, paint_width, OSDLINE_HEIGH);
	g.drawImage(osd_image, visible_x, visible_y, paint_width, OSDLINE_HEIGH, null);
	g.setClip(oldClip);
    } else {
	if (!osd_blank && !screen_blank)
	    g.drawImage(vimg, shift_width, shift_height, dim.width, dim.height, null);
	else {
	    g.setColor(Color.black);
	    g.fillRect(shift_width, shift_height, getViewPortSize().width, Math.min(getViewPortSize().height, dim.height));
	}
    }

    paintPopupMessage(g);
 } 
} // class KX2ByteColorRFBRenderer
