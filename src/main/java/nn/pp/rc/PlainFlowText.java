/*
 * Turns plain text into FlowText tokens: spaces end a word, a newline ends a word and adds a
 * line-break token, and a tab ends a word and adds a horizontal-rule token. For example, "a b\nc"
 * gives words a and b, a newline token, then word c.
 */
package nn.pp.rc;

public class PlainFlowText extends FlowText {
    public PlainFlowText() {
        super();
    }

    public PlainFlowText(final int flags) {
        super(flags);
    }

    public PlainFlowText(final String text) {
        setText(text);
    }

    public PlainFlowText(final String text, final int flags) {
        super(flags);
        setText(text);
    }

    public void setText(final String text) {
        StringBuffer sb = new StringBuffer();
        // Clears earlier tokens so each call replaces the text rather than appending.
        tokens.setSize(0);

        for (int i = 0; i < text.length(); i++) {
            char ch = text.charAt(i);

            if (ch == ' ')
                maybeAddToken(sb);
            else if (ch == '\n') {
                maybeAddToken(sb);
                tokens.addElement(T_NEWLINE);
            } else if (ch == '\t') {
                maybeAddToken(sb);
                tokens.addElement(T_HRULE);
            } else
                sb.append(ch);
        }
        // Flushes the last word, since the text need not end with a separator.
        maybeAddToken(sb);
        layoutDirty = true;

        if (isVisible())
            repaint();
    }
}
