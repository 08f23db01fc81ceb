package nn.pp.rc;

import java.awt.Canvas;
import java.util.Vector;

/**
 * A component that holds a text as a flow of tokens. Subclasses split the
 * text into tokens in setText(): words (Strings), T_NEWLINE and T_HRULE.
 */
public abstract class FlowText extends Canvas {

    /** Token for a line break */
    protected static final Object T_NEWLINE = new Object();
    /** Token for a horizontal rule */
    protected static final Object T_HRULE   = new Object();

    /** The tokens of the current text */
    protected Vector  tokens      = new Vector();
    /** Set when the tokens changed */
    protected boolean layoutDirty = true;
    /** Flags given to the constructor; this plain form does not use them */
    protected int     flags;

    public FlowText() {
        this(0);
    }

    public FlowText(int flags) {
        this.flags = flags;
    }

    /**
     * Replaces the text and its tokens.
     */
    public abstract void setText(String text);

    /**
     * Adds the collected word as a token, if there is one, and clears the
     * buffer.
     */
    protected void maybeAddToken(StringBuffer sb) {
        if (sb.length() > 0) {
            tokens.addElement(sb.toString());
            sb.setLength(0);
        }
    }
}
