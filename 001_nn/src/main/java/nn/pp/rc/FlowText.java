package nn.pp.rc;

import java.awt.Canvas;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.util.Vector;

/**
 * A component that shows a text as a flow of tokens. Subclasses split the
 * text into tokens in setText(): words (Strings), T_NEWLINE and T_HRULE.
 * Words are separated by one space and wrapped at the component width;
 * T_NEWLINE starts a new line and T_HRULE draws a horizontal rule on a line
 * of its own.
 */
public abstract class FlowText extends Canvas {

    /** Token that starts a new line */
    protected static final Object T_NEWLINE = new Object();
    /** Token that draws a horizontal rule */
    protected static final Object T_HRULE   = new Object();

    /** The tokens of the current text */
    protected Vector  tokens      = new Vector();
    /** Set when the tokens changed; the next paint lays them out again */
    protected boolean layoutDirty = true;
    /** Flags given to the constructor; this plain form does not use them */
    protected int     flags;

    private Vector    lines       = new Vector(); // Strings and T_HRULE
    private int       layoutWidth = -1;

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

    private FontMetrics getMetrics() {
        Font f = getFont();
        if (f == null)
            f = new Font("Dialog", Font.PLAIN, 12);
        return getFontMetrics(f);
    }

    /**
     * Breaks the tokens into lines no wider than width, except for single
     * words that are wider.
     */
    private Vector layoutLines(FontMetrics fm, int width) {
        Vector result = new Vector();
        StringBuffer line = new StringBuffer();

        for (int i = 0; i < tokens.size(); i++) {
            Object token = tokens.elementAt(i);

            if (token == T_NEWLINE) {
                result.addElement(line.toString());
                line.setLength(0);
            } else if (token == T_HRULE) {
                if (line.length() > 0) {
                    result.addElement(line.toString());
                    line.setLength(0);
                }
                result.addElement(T_HRULE);
            } else {
                String word = token.toString();
                if (line.length() > 0
                        && fm.stringWidth(line + " " + word) > width) {
                    result.addElement(line.toString());
                    line.setLength(0);
                }
                if (line.length() > 0)
                    line.append(' ');
                line.append(word);
            }
        }
        if (line.length() > 0)
            result.addElement(line.toString());
        return result;
    }

    /**
     * The size of the text with line breaks only at T_NEWLINE and T_HRULE.
     */
    public Dimension getPreferredSize() {
        FontMetrics fm = getMetrics();
        Vector l = layoutLines(fm, Integer.MAX_VALUE);
        int width = 0;
        for (int i = 0; i < l.size(); i++) {
            Object line = l.elementAt(i);
            if (line != T_HRULE)
                width = Math.max(width, fm.stringWidth((String) line));
        }
        return new Dimension(width, l.size() * fm.getHeight());
    }

    public void paint(Graphics g) {
        FontMetrics fm = getMetrics();
        int width = getSize().width;

        if (layoutDirty || width != layoutWidth) {
            lines = layoutLines(fm, width);
            layoutWidth = width;
            layoutDirty = false;
        }

        g.setFont(fm.getFont());
        if (getForeground() != null)
            g.setColor(getForeground());
        int y = 0;
        for (int i = 0; i < lines.size(); i++) {
            Object line = lines.elementAt(i);
            if (line == T_HRULE)
                g.drawLine(0, y + fm.getHeight() / 2, width - 1, y + fm.getHeight() / 2);
            else
                g.drawString((String) line, 0, y + fm.getAscent());
            y += fm.getHeight();
        }
    }
}
