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
	historyText = new TextArea(s, 25, 80, TextArea.SCROLLBARS_VERTICAL_ONLY);
	historyText.setEditable(false);
	historyText.setBackground(Color.white);
	setLayout(new BorderLayout());
	add(historyText, BorderLayout.CENTER);
	pack();
    }
    /**
     * Append the string to the log
     * @param s the string to append
     */
    public void append(String s) { 
	historyText.append(s); 
	if(isDisplayable()) historyText.setCaretPosition( historyText.getText().length() + 8192 );
    }
    
    public void close() { 
	historyText.setText("");
	dispose();
    }
    private TextArea historyText;
}
