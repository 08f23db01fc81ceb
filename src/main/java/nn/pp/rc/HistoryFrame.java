package nn.pp.rc;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Frame;
import java.awt.TextArea;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

/**
 * Window that shows the remote console log.
 */
class HistoryFrame extends Frame {
    public HistoryFrame(String s) {
	super("Remote Console Log");
	addWindowListener(new WindowAdapter() { 
		public void windowClosing(WindowEvent e) { hide(); }
	    });
	myta = new TextArea(s, 25, 80, TextArea.SCROLLBARS_VERTICAL_ONLY);
	myta.setEditable(false);
	myta.setBackground(Color.white);
	setLayout(new BorderLayout());
	add(myta, BorderLayout.CENTER);
	pack();
    }
    /**
     * Append the string to the log
     * @param s the string to append
     */
    public void append(String s) { 
	myta.append(s); 
	if(isDisplayable()) myta.setCaretPosition( myta.getText().length() + 8192 );
    }
    
    public void close() { 
	myta.setText("");
	dispose();
    }
    private TextArea myta;
}
