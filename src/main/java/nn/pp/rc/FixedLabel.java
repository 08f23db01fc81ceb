package nn.pp.rc;

import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Label;

/**
  * Subclass of label whose minimum and preferred size is fixed to the
  * width of a sizing string (mystring) in the label's font, independent
  * of the text actually shown.
  */
public class FixedLabel extends Label {
    private Dimension mydim=null;
    private String mystring = null;
    private boolean shrink =false;

    /**
     * Make a fixed label sized by mystring
     * @param mystring the string whose width determines the label's size
     * @param label the text of the label
     * @param shrink whether to reduce the height by 4 pixels
     */
    public FixedLabel(String mystring,
		      String label,
		      boolean shrink) {
	super(label);

	this.mystring = mystring;
	this.shrink = shrink;
    }

    /**
     * make a fixed label with empty text
     * @param mystring the string whose width determines the label's size
     * @param shrink whether to reduce the height by 4 pixels
     */
    public FixedLabel(String mystring, boolean shrink) {
	this(mystring, "", shrink);
    }

    /**
     * make a fixed label with two arguments
     * @param mystring the string whose width determines the label's size
     * @param label the label text
     */
    public FixedLabel(String mystring, String label) {
	this(mystring, label, false);
    }

    /**
     * make a fixed label with empty text
     * @param mystring the string whose width determines the label's size
     */
    public FixedLabel(String mystring) {
	this(mystring, "");	
    }
    
    public Dimension getMinimumSize() {
	if(mydim==null) {
	    Font myfont=getFont();
	    FontMetrics fm = getFontMetrics(myfont);
	    mydim = new Dimension(fm.stringWidth(mystring),
					super.getMinimumSize().height - (shrink ? 4 : 0));
	}
	return mydim;
    }

    public Dimension getPreferredSize() {
	return getMinimumSize();
    }
}
