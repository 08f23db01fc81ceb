/*
 * Shows a message as one centered label per newline-separated line, above a row of one or two
 * buttons chosen by the type argument. Pressing a button sets the matching public flag, then
 * disposes the dialog and the hidden Frame that owns it. Closing the window disposes both and sets
 * no flag. Callers read ok, cancel, yes or no afterwards to learn the choice.
 */
package nn.pp.rc;

import java.awt.AWTEvent;
import java.awt.Button;
import java.awt.Color;
import java.awt.Cursor;
import java.awt.Dialog;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Label;
import java.awt.Panel;
import java.awt.SystemColor;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowEvent;
import java.util.StringTokenizer;

public class ConfirmDialog extends Dialog implements ActionListener {
	
	/**
	 * Values for the constructor's type argument. The switch tests the same literals 0, 1 and 2,
	 * and any other number falls back to a single OK button.
	 */
	public static final int OK = 0;
	public static final int OK_CANCEL = 1;
	public static final int YES_NO = 2;
	
	GridBagLayout gbLayout;
	GridBagConstraints gbc;
	
	Color frameColor =  SystemColor.control; 		// Default color 
	Color buttonColor = SystemColor.controlText;
	
	Font textFont = new Font("Helvetica", Font.BOLD, 12); 
	Font buttonFont = new Font("Helvetica", Font.BOLD, 12);
	
	/**
	 * All four stay false until a button press sets one of them. A window close leaves every flag
	 * false.
	 */
	public boolean ok=false;
	public boolean cancel=false;
	public boolean yes=false;
	public boolean no=false;

	protected String[] lines;
	protected int num_lines;

	/**
	 * StringTokenizer drops empty tokens, so "A\n\nB" gives two lines and an empty message gives
	 * zero lines and no labels.
	 */
	protected void createLines(String message){

		StringTokenizer st = new StringTokenizer(message, "\n");

		num_lines = st.countTokens();
		lines = new String[num_lines];
		for(int n=0; n<num_lines; n++){
			lines[n] = st.nextToken();
		}
	}
	
	public ConfirmDialog(String message, String title, int type, boolean modal) {
		
		// The owner is a fresh invisible Frame, which actionPerformed and processWindowEvent
		// dispose through getOwner() together with the dialog.
		super(new Frame(), title, modal);
		
		enableEvents(AWTEvent.WINDOW_EVENT_MASK | AWTEvent.ACTION_EVENT_MASK
				| AWTEvent.KEY_EVENT_MASK | AWTEvent.CONTAINER_EVENT_MASK);
		
	    int row;
	    String Button1; 
	    String Button2 = "";
	    int numButtons;
	    row = 0;
		    
	    gbLayout = new GridBagLayout();
        gbc = new GridBagConstraints();
      
        setBackground(frameColor);
        setForeground(Color.black);
        setLayout(gbLayout);
        setFont(textFont);
        
	    // Start putting text 
        gbc.weightx = 1.0;
        gbc.weighty = 1.0;
        gbc.fill = GridBagConstraints.NONE;
		gbc.anchor = GridBagConstraints.WEST;
		gbc.insets = new Insets(0, 20, 0, 0);
		gbc.anchor = GridBagConstraints.CENTER;
		gbc.gridx=0;
		gbc.gridwidth=num_lines ;
	    
		// break into lines separated by "\n".
	    createLines(message);
	    
	    // Each line gets its own grid row. Afterwards row holds the next free row, where the
	    // button panel goes.
	    for(int i=0;i < num_lines ;i++){
	    	    	
	    	Label label = new Label(lines[i]);
	    	label.setBackground(frameColor);
	    	label.setForeground(Color.black);
	    	
	    	gbc.gridy = row++;
	    	add( label, gbc );
	    }
	    
	    switch(type){
	    	case 0:
	    		numButtons = 1;
	    		Button1 = T.__("OK");
	    		break;
	    	case 1:
	    		numButtons = 2;
	    		Button1 = T.__("OK");
	    		Button2 = T.__("Cancel");
	    		break;
	    	case 2:
	    		numButtons = 2;
	    		Button1 = T.__("Yes");
	    		Button2 = T.__("No");
	    		break;
	    	default:
	    		numButtons = 1;
	    		Button1 = T.__("OK");
	    	}
	    
	    // The colors are inverted relative to the dialog. The action command is the translated
	    // label, so actionPerformed must compare against the same translations.
	    Button okButton = new Button(Button1);
		okButton.setBackground(buttonColor);
		okButton.setForeground(frameColor);
		okButton.setFont(buttonFont);
		okButton.setActionCommand(Button1);
		okButton.addActionListener(this);
		okButton.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR)); 	
		
		Panel buttonPanel = new Panel();
		buttonPanel.setLayout( new FlowLayout());
		buttonPanel.add(okButton);
	    
		gbc.insets = new Insets(10, 20, 20, 20);
		gbc.gridwidth=1;
		gbc.gridx=0;
    	gbc.gridy = row++;
    	
    	// A second button shares the FlowLayout panel, so both sit side by side in one grid cell.
    	if (numButtons ==2)	{
    		Button cancelButton = new Button(Button2);
    		cancelButton.setBackground(buttonColor);
    		cancelButton.setForeground(frameColor);
    		cancelButton.setFont(buttonFont);
    		cancelButton.setActionCommand(Button2);
    		cancelButton.addActionListener(this);
    		cancelButton.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR)); 	
    		
    		gbc.gridx=0;
    		buttonPanel.add(cancelButton);
    	}
	    
    	//Setting to not Resizable
    	setResizable(false);
    	
    	add( buttonPanel, gbc);
    	
    	pack();
	}

	public void actionPerformed (ActionEvent e) {
		String cmd = e.getActionCommand();
		// Example: on a YES_NO dialog, pressing the button labelled with T.__("No") sets only no.
		if (cmd.equals( T.__("OK"))) {ok=true;}
		else if (cmd.equals( T.__("Cancel"))) {cancel=true;}
		else if (cmd.equals( T.__("Yes"))) {yes=true;}
		else if (cmd.equals( T.__("No"))) {no=true;}
		dispose();
		getOwner().dispose();
	}
	
	//Allows closing
	public void processWindowEvent(WindowEvent e) {
	// Only WINDOW_CLOSING is handled. It disposes the dialog and its owner, so the caller sees all
	// flags false.
	if (e.getID() == WindowEvent.WINDOW_CLOSING) {
	    dispose();
	    getOwner().dispose();
		}
	}
} //end ConfirmDialog
