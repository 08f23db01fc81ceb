/*
 * Declares the operations a renderer offers: size, interpolation, scaling and smoothing settings,
 * painting to a Graphics, repainting, screenshots and disposal.
 */
package nn.pp.rc;

import java.awt.Dimension;
import java.awt.Graphics;

/**
 * Generic renderer interface to access the renderer component independent of actual implementation used.
 * 
 *
 */
public interface RCRenderer {

  /**
   * Values for setScalingStrategy.
   */
  public static final int INCREMENTAL_SCALING = 100;  
  public static final int FIXED_SCALING = 200;  
  /**
   * Values for setSmoothingLevel.
   */
  public static final int SMOOTHING_HIGH = 17;  
  public static final int SMOOTHING_LOW = 9;  

  public void setInterpol(final boolean interpol);
  
  public void setRenderSize(final Dimension size);
  
  public Dimension getRenderSize();
  
  public void paint(final Graphics g, final boolean useDrawImage, final Dimension screenSize);

  public void repaint();
  
  public void dispose();
  
  public void createScreenshot();
  
  public void setScalingStrategy(final int scalingStrategy);
  
  public void setSmoothingLevel(final int level);

}
