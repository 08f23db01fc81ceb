/*
 * A resizable help window showing a fixed, read-only block of text about USB configuration
 * profiles, with a centered OK button below it. The constructor sets the title and builds the
 * layout through initialize, which gets the button lazily from getOkButton. Both the OK button and
 * the window's close box end in dispose, so the dialog is discarded rather than hidden, and a new
 * instance is built each time help is shown.
 */
package nn.pp.rc;

import java.awt.BorderLayout;
import java.awt.Button;
import java.awt.Dialog;
import java.awt.Frame;
import java.awt.Panel;
import java.awt.TextArea;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

public class UsbProfileHelpDialog extends Dialog 
	implements ActionListener {

	/**
	 * Created on the first call to getOkButton; actionPerformed compares the event source with
	 * this reference, so it must be the same instance that was placed in the layout.
	 */
	private Button okButton = null;
	
	protected ServerConsolePanelBase sc;
	
	public UsbProfileHelpDialog(Frame owner, ServerConsolePanelBase sc) {
		// Dialog(Frame) creates a modeless dialog, so the owner frame stays usable while help is
		// open.
		super(owner);
		this.sc = sc;
		setTitle(T.__("Usb Profile Help"));
		initialize();
		setResizable(true);
		// Closing from the title bar disposes the window just as the OK button does.
		addWindowListener(new WindowAdapter(){
			public void windowClosing(WindowEvent e) {
				dispose();
			}
		});
	}
	
	private void initialize() {
		// With vertical-only scrollbars an AWT text area wraps long lines, which the
		// single-paragraph strings below depend on; 25 rows by 135 columns give pack its preferred
		// size.
		TextArea text = new TextArea("", 25, 135, TextArea.SCROLLBARS_VERTICAL_ONLY);
		text.setEditable(false);
		text.append(T.__("Cydavik provides a standard selection of USB configuration profiles for a wide range of operating system and BIOS level server implementations. These are intended to provide an optimal match between remote USB device and target server configurations.\n\nThe 'Generic' profile meets the needs of most commonly deployed target server configurations.\n\nAdditional profiles are made available to meet the specific needs of other commonly deployed server configurations (e.g. Linux, MAC OS-X).\n\nThere are also a number of profiles (designated by platform name and BIOS revision) that have been tailored to enhance Virtual Media function compatibility with the target server, for example, when operating at the BIOS level.\n\n'Add Other Profiles' provides access to other profiles available on the system.  Profiles selected from this list will be added to the USB Profile Menu.  This includes a set of 'trouble-shooting' profiles intended to help identify configuration limitations.\n\nThe USB Profile Menu selections are configurable via the Console Device Settings > Port Configuration page.  Please refer to the 'User Guide' for a description of the USB profiles available on your system and configuration guidelines.\n\nShould none of the standard USB profiles provided by Cydavik meet your target server requirements, Cydavik Technical Support can work with you to arrive at a solution tailored for that target.  Cydavik recommends that you do the following:\n\n\t1.\tcheck the most recent release notes on http://www.cydavik.com/support/ firmwareupgrades/ to see if a solution is already available for your configuration \n\t2.\tif not, please provide the following information when contacting Cydavik Technical Support:\n\t\ta.\ttarget server information, manufacturer, model, BIOS \n\t\tb.\tthe intended use (e.g. redirecting an image to reload a server's operating system from CD)"));
		
		// Dialog's default layout is BorderLayout, so the text fills the center and the button
		// panel takes the bottom strip.
		add(text, BorderLayout.CENTER);
		
		Panel panel = new Panel();
		panel.add(getOkButton());
		add(panel, BorderLayout.SOUTH);
		pack();
	}
	
	private Button getOkButton() {
		if (okButton == null) {
			okButton = new Button();
			okButton.setLabel("OK ");
			okButton.addActionListener(this);
		}
		return okButton;
	}
	
	public void actionPerformed(ActionEvent e) {
		if (e.getSource() == okButton) {
			this.dispose();
		}
	}
}
