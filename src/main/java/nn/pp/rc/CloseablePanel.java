/*
 * Panels that open inside a given parent frame and can close.
 */
package nn.pp.rc;

import java.awt.Frame;
import java.awt.Panel;

public abstract class CloseablePanel extends Panel {

    abstract public void open( Frame parent_frame);

    abstract public void close();
}
