/*
 * Draws an AWT button showing a text label, one frame cut from a horizontal image strip, or both,
 * with a one-pixel bevelled border. Each constructor registers the button as its own mouse
 * listener. Mouse events move a state value between normal, highlight and pressed, which picks the
 * border colours. A release fires an ActionEvent to the registered action listeners.
 * setDefaultValues sizes the button from the font metrics and the frame size, and update paints
 * through an offscreen buffer. While inactive, the label uses the shadow colour and the image is
 * swapped for a cached, lightened gray copy.
 */
package nn.pp.rc;

import java.awt.Canvas;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.SystemColor;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.image.FilteredImageSource;
import java.awt.image.ImageObserver;
import java.awt.image.RGBImageFilter;
import java.util.Enumeration;
import java.util.Vector;

/**
 *********************************************************************
 * ImageButton: Implementation of Image buttons.
 */
public class ImageButton
	    extends Canvas
	    implements MouseListener, ImageObserver
{
    
    /**
     * dimSize is the size computed by setDefaultValues and handed out as both preferred and
     * minimum size; dimRealSize is the size the offscreen buffer was last created for.
     */
    private Dimension dimSize, dimRealSize;

	private Image image = null;
	private Image grayImage = null;
    /**
     * Size of one frame in the image strip; frame n starts at x = n * imageSize.width, and
     * imageIndex picks the frame.
     */
    private Dimension imageSize;

    private String label = null;
    private int imageIndex;
    /**
     * state holds one of the State constants below; paint reads it to choose the border colours.
     */
    private byte state, oldstate;

    /**
     * Left/top edge takes colHlNorm, colHlHl or colHlShd by state; right/bottom edge takes colShd,
     * colHlShd or colHlHl.
     */
    private Color colHlNorm, colHlHl;
    private Color colShd, colHlShd;
    private Color colFg, colBg;

    private Font fontLabel;
    private FontMetrics fontMetrics;

    /**
     * Offscreen image.
     */
    private Image offscreenImage = null;

    /**
     * When false, the mouse handlers ignore events, so the state freezes, and paint greys the
     * content unless alwaysInactive is set.
     */
    private boolean active = true;

    /**
     * alisteners is created on the first addActionListener call; mouseClicked forwards clicks to
     * mlisteners only when it is non-null and non-empty.
     */
    private transient Vector alisteners = null;
    private transient Vector mlisteners = null;

    /**
     * If set to 'true' the button is always drawn in its enabled look.
     * Default: 'false', i.e. the button is drawn active/inactive based on the
     * active variable.
     */
    private boolean alwaysInactive = false;

    static final byte StateNormal    = 0;
    static final byte StateHighlight = 1;
    static final byte StatePressed   = 2;

    /**
     * Added to both dimensions of the image-only size; only the five-argument constructor sets it.
     */
    private int offset = 0;

	/**
	 * Passed to the GrayFilter constructor when the gray image is first built.
	 */
	private  int darkness = -5263441;
	
    /**
     * Constructor.
     */
    public ImageButton(String str)
    {
        label = str;
        state = StateNormal;
        // setDefaultValues reads label, image and imageSize, so those must be assigned before this
        // call or dimSize comes out wrong or null.
        setDefaultValues();
        addMouseListener(this);
        
        // A 0x0 record makes the first update see a size change and create the offscreen buffer.
        dimRealSize = new Dimension(0,0);
	// The button never takes keyboard focus, so clicking it leaves focus where it was.
	setFocusable(false);
        
    }
    /**
     * state is not assigned here; it keeps the default 0, which equals StateNormal.
     */
    public ImageButton(Image im, Dimension imSize, int index)
    {
        image = im;
        imageSize = imSize;
        imageIndex = index;
        setDefaultValues();
        addMouseListener(this);
        
        
        dimRealSize = new Dimension(0,0);
	setFocusable(false);
    }

    /**
     * The boolean goes to alwaysInactive; true keeps the normal image and text colour even after
     * setEnabled(false).
     */
    public ImageButton(Image im, Dimension imSize, int index, boolean active)
    {
        image = im;
        imageSize = imSize;
        imageIndex = index;
        alwaysInactive = active;
        setDefaultValues();
        addMouseListener(this);
        
        
        dimRealSize = new Dimension(0,0);
	setFocusable(false);
    }
    /**
     * Constructor for text and image displaying
     */
    public ImageButton(String str, Image im, Dimension imSize,  int ind)
    {
        label = str;
        image = im;
        imageSize = imSize;
        imageIndex = ind;
        setDefaultValues();
        addMouseListener(this);
        
        
        dimRealSize = new Dimension(0,0);
	setFocusable(false);
    }

    
    /**
     * offset enlarges the image-only preferred size, e.g. a 20x20 frame with offset 4 gives 24x24.
     */
    public ImageButton(Image im, Dimension imSize, int index, int offset, boolean active)
    {
        image = im;
        imageSize = imSize;
        imageIndex = index;
        alwaysInactive = active;
        this.offset = offset;
        setDefaultValues();
        addMouseListener(this);
        
        
        dimRealSize = new Dimension(0,0);
	setFocusable(false);
    }
    
    /**
     * Gray Image.
     */
    private Image getGrayImage(Image a)
    {
		// Built once and cached: later calls return the first gray image whatever image is passed
		// in.
		if (grayImage == null)  {
			GrayFilter gray = new GrayFilter (darkness);
	        grayImage = createImage(new FilteredImageSource (a.getSource(), gray));
		}
        
		return grayImage;
    }
    /**
     * Add an ActionListener.
     */
    public void addActionListener(ActionListener e) {
        // The vector is created lazily, so a button without listeners holds none.
        if (alisteners == null) {
            alisteners = new Vector();
        }
        alisteners.addElement(e);
    }

    /**
     * Remove an ActionListener.
     */
    public void removeActionListener(ActionListener e) {
        // Removing before any listener was added is a no-op.
        if (alisteners == null) {
            return;
        }
        alisteners.removeElement(e);
    }

    /**
     * Set Imageindex.
     */
    public void setImageIndex(int index)
    {
        // Selects another frame of the same strip; the size is not recomputed.
        imageIndex = index;
        repaint();
    }
    /**
     * Set default values.
     */
    public void setDefaultValues()
    {
        // Standard-Farben
        colBg = SystemColor.control;
        colFg = SystemColor.controlText;
        colHlHl = SystemColor.controlLtHighlight;
        colHlNorm = SystemColor.controlHighlight;
        colShd = SystemColor.controlShadow;
        colHlShd = SystemColor.controlDkShadow;

        // Standard-Font
        fontLabel = new Font("SansSerif", Font.PLAIN, 12);
        fontMetrics = getFontMetrics(fontLabel);

        if ((image != null) && (label != null)) {

            // Width is text width + ascent as spacing + frame width; height is font height +
            // leading, raised to the frame height. Example: text 40, ascent 12, frame 16x16,
            // height 15, leading 0 gives 68x16.
            int width = fontMetrics.stringWidth(label)+
                fontMetrics.getAscent()+
                imageSize.width;

            int height = fontMetrics.getHeight()+
                fontMetrics.getLeading();
            if (height < imageSize.height) {
                height = imageSize.height;
            }
            dimSize = new Dimension(width, height);

        } else if (image != null) {

            dimSize = new Dimension(imageSize.width + offset, imageSize.height + offset);

        } else if (label != null) {

            // Label only: text width plus ascent by font height plus leading. If there is neither
            // label nor image, dimSize stays null.
            dimSize = new Dimension(fontMetrics.stringWidth(label)+
                                    fontMetrics.getAscent(),
                                    fontMetrics.getHeight()+
                                    fontMetrics.getLeading());
        }
    }
    /**
     * Set state enabled/disabled (active/inactive).
     */
    public void setEnabled(boolean state)
    {
        // Only sets active and repaints; the superclass enabled flag is not touched.
        active = state;
        repaint();
    }
    /**
     * The ImageButton is added to a Frame.
     */
    public void addNotify()
    {
        super.addNotify();
    }
    /**
     * Get the preferred size.
     */
    public Dimension getPreferredSize()
    {
        // Returns the dimSize object itself, so a caller that mutates it changes this button's
        // reported size.
        return dimSize;
    }
    /**
     * Get the minimum size.
     */
    public Dimension getMinimumSize() {
        return dimSize;
    }
    /**
     * Update.
     */
    public void update(Graphics g) {
        // Overriding update skips AWT's background clear; the buffer is recreated only when the
        // component size differs from the recorded one.
        if((dimRealSize.width != getSize().width) ||
           (dimRealSize.height != getSize().height))
        {
            offscreenImage = createImage(getSize().width, getSize().height);
            dimRealSize.setSize(getSize().width, getSize().height);
        }
        // Paint into the buffer, release its graphics, then copy the whole buffer in one draw to
        // avoid flicker.
        Graphics og = offscreenImage.getGraphics();
        paint(og);
        og.dispose();
        g.drawImage(offscreenImage, 0, 0, null);
    }
    /**
     * Paint.
     */
    public void paint(Graphics g)
    {
        int imgX = 0, imgY = 0;
        int txtX = 0, txtY = 0;
        int totalWidth = 0, totalHeight = 0;
        g.setFont(fontLabel);

        // background
        g.setColor(colBg);
        // The fill stops one pixel short; the border lines drawn next cover the last row and
        // column.
        g.fillRect(0, 0, getSize().width-1, getSize().height-1);

        // border (left, top)
        switch (state) {

            case StateNormal: {
                g.setColor(colHlNorm);
                break;
            }
            case StateHighlight:
            {
                g.setColor(colHlHl);
                break;
            }
            case StatePressed:
            {
                g.setColor(colHlShd);
                break;
            }
        }
        g.drawLine(0, 0, getSize().width-1, 0);
        g.drawLine(0, 0, 0, getSize().height-1);

        // border (right, bottom)
        switch (state) {

            case StateNormal:
            {
                g.setColor(colShd);
                break;
            }
            case StateHighlight:
            {
                g.setColor(colHlShd);
                break;
            }
            // Pressed swaps dark and light edges compared with highlight, so the bevel looks
            // sunken.
            case StatePressed:
            {
                g.setColor(colHlHl);
                break;
            }

        }
        g.drawLine(getSize().width-1, 0, getSize().width-1, getSize().height-1);
        g.drawLine(0, getSize().height-1, getSize().width-1, getSize().height-1);

        // Text/Schrift
        if ( active || alwaysInactive )
        {
            // Active, or forced normal by alwaysInactive, uses the text colour; otherwise the
            // shadow colour marks the label as disabled.
            g.setColor(colFg);
        }
        else
        {
            g.setColor(colShd);
        }

        if ((label != null) && (image != null)) {
            // The image and text are centred as one block and the text starts right after the
            // frame. Example: width 100, text 40, frame 16 gives totalWidth 56, imgX 22, txtX 38.
            totalWidth = fontMetrics.stringWidth(label)+imageSize.width;
            totalHeight = fontMetrics.getHeight() +
                fontMetrics.getAscent() +
                fontMetrics.getLeading();
            if ((fontMetrics.getHeight()) < imageSize.height) {
                totalHeight = imageSize.height;
            }
            imgX = (getSize().width-totalWidth)/2;
            imgY = (getSize().height-totalHeight)/2+1;

            txtX = ((getSize().width-totalWidth)/2)+imageSize.width;
            txtY = (getSize().height-fontMetrics.getHeight())/2+
                fontMetrics.getAscent()+
                fontMetrics.getLeading()-1;

            // The source rectangle selects frame imageIndex, e.g. index 2 with 16-pixel frames
            // copies x 32 to 47. Passing this as observer routes loading progress to imageUpdate.
            g.drawImage( active || alwaysInactive ? image : getGrayImage(image),
            	imgX, imgY,
            	imgX + imageSize.width-1, imgY + imageSize.height-1,
            	(imageIndex) * imageSize.width,
            	0,
            	(imageIndex + 1) * imageSize.width-1, imageSize.height-1,
            	this);
            
            g.drawString(label, txtX, txtY);

        } else if (label != null) {
            // The text box is centred vertically and the baseline sits ascent + leading below its
            // top, minus one pixel.
            txtX = (getSize().width-fontMetrics.stringWidth(label))/2;
            txtY = (getSize().height-fontMetrics.getHeight())/2+
                fontMetrics.getAscent()+
                fontMetrics.getLeading()-1;
            g.drawString(label, txtX, txtY);

        } else if (image != null) {

            // Image only: the frame is centred in the current component size, not in dimSize.
            imgX = (getSize().width - imageSize.width)/2;
            imgY = (getSize().height - imageSize.height)/2;

            g.drawImage(active || alwaysInactive ? image : getGrayImage(image), imgX, imgY,
                        imgX + imageSize.width - 1, imgY + imageSize.height - 1,
                        (imageIndex) * imageSize.width, 0,
                        (imageIndex + 1) * imageSize.width - 1,
                        imageSize.height - 1, this);
        }
    } // paint

    public  boolean imageUpdate(Image image,
                                 int flags,
                                 int x,
                                 int y,
                                 int width,
                                 int height) {

        // Once the image is fully loaded, one repaint is requested and false stops further
        // notifications; until then true keeps them coming.
        if ((flags & ALLBITS) != 0)  {
            repaint();
            return false;
        } else {
		    return true;
		}
	}

    /**
     * MouseReleased.
     */
    public void mouseReleased(MouseEvent evt)
    {
        if (!active) {
            return;
        }
        // Every release while active sets highlight and calls all action listeners; the pointer
        // position is not checked.
        state = StateHighlight;
        repaint();
        if ((alisteners != null) && !alisteners.isEmpty()) {
            // The event carries id 0 and a null command string.
            ActionEvent e = new ActionEvent(this, 0, null);
            synchronized (alisteners) {

                Enumeration el = alisteners.elements();
                while (el.hasMoreElements()) {

                    ActionListener l = (ActionListener)el.nextElement();
                    l.actionPerformed(e);
                }
            }
        }
    }

    /**
     * MousePressed.
     */
    public void mousePressed(MouseEvent evt)
    {
        if (!active) {
             return;
        }
        state = StatePressed;
        repaint();
    }

    /**
     * MouseEntered.
     */

    public void mouseEntered(MouseEvent evt)
    {
        if (!active) {
            return;
        }
        state = StateHighlight;
        repaint();
    }

    /**
     * MouseExited.
     */
    public void mouseExited(MouseEvent evt)
    {
        if (!active) {
            return;
        }
        state = StateNormal;
        repaint();
    }

    /**
     * Do nothing.
     */
    public void mouseMoved(MouseEvent e)
    {
    }

    /**
     * Do nothing.
     */
    public void mouseDragged(MouseEvent e)
    {
    }
    public void mouseClicked(MouseEvent evt) {

        // Unlike the press and release handlers, forwarding here does not check active.
        if ((mlisteners != null) && !mlisteners.isEmpty()) {
            synchronized (mlisteners) {

                Enumeration el = mlisteners.elements();
                while (el.hasMoreElements()) {
                    MouseListener l = (MouseListener)el.nextElement();
                    l.mouseClicked(evt);
                }
            }
        }
    }
    /**
     * Gibt den Status (active/inactive) an.
     */

    public boolean isActive() {
        return active;
    }
    /**
     * Setzt den Button auf active.
     */
    public void setActive(boolean b) {
        // Unlike setEnabled, this does not repaint, so the new look appears on the next paint.
        active = b;
    }
    /**
     * Gibt den aktuellen Status des Buttons an.
     */
    public byte getState() {
        return state;
    }

    /**
     * Setzt den Status des Buttons.
     */
    public void setState(byte state) {
        // No range check and no repaint; see paint for values outside the three constants.
        this.state = state;
    }
    /**
     * Gibt den Button-Label an.
     */
    public String getLabel() {
        return label;
    }
    /**
     * Setzt den Button-Label.
     */
    public void setLabel(String label) {
        // Neither dimSize nor the display is refreshed, so a longer label can be clipped until
        // something recomputes the size.
        this.label = label;
    }
	
    /**
     * Maps each pixel to a lightened gray with the same alpha. The result depends only on the
     * colour, not the position, so an indexed colour map can be filtered directly.
     */
    class GrayFilter extends RGBImageFilter {
		private int darkness = -5263441;
        public GrayFilter() {
            super();
            // Don't need to filter the color map separately.
            canFilterIndexColorModel = true;
        }
        public GrayFilter (int darkness) {
			this();
			this.darkness = darkness;
		}
        public int filterRGB(int x, int y, int rgb) {
            // Convert to a lightened gray value, keeping the alpha channel.
            int avg = (int)(0.3 * ((rgb >> 16) & 0xff) +
                0.59 * ((rgb >> 8) & 0xff) +
                0.11 * (rgb & 0xff)) / 3;
			// The weighted sum is divided by 3, then moved halfway toward 255: black gives 255 -
			// 127 = 128 and white about 170, so the output stays in a light gray band.
			double tmp = (double)(255 - avg) * (double)(100 - 50) / 100.0;
			avg = 255 - (int)tmp;
					if (avg < 0) {
							avg = 0;
					}
					if (avg > 255) {
							avg = 255;
					}
					// Keeps the source alpha byte and writes the same gray value into red, green
					// and blue.
					return ((rgb & 0xff000000) |
							(avg << 16) | (avg << 8) | (avg << 0));
        }
    }
}
