package nn.pp.drvredir;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Panel;

/**
Panel that sets the drawing color to red before painting.
*/
class MyPanel extends Panel {
  public void paint(Graphics g) {
    // Set before super.paint, so drawing done through g by the superclass uses red.
    g.setColor(Color.RED);
    super.paint(g);
  }
}
