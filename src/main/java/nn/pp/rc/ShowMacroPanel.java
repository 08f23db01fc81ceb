/*
 * Shows the stored keyboard macros in a dialog and lets the user run, add, modify or remove them.
 * macrolist shows the names and macroArrayList holds the IMacro objects at matching indexes, and
 * every change updates both at the same position. Add and Modify open a MacroConfigPanel, which
 * calls back into rePopulateMacroList. Remove deletes from the macro parser and unregisters
 * hotkeys through sc. Close saves the macros and disposes the dialog.
 */
package nn.pp.rc;

import java.awt.Button;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Label;
import java.awt.List;
import java.awt.Panel;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.util.ArrayList;

import nn.pp.ext.macro.IMacro;
import nn.pp.ext.macro.MacroException;
import nn.pp.ext.macro.MacroFactory;

public class ShowMacroPanel extends Panel implements ActionListener, ItemListener{

	private List macrolist = null;
	private Button editMacro = null;
	private Button AddMacro = null;
	private Button remove = null;
	private Button closebutton = null;
	protected MacroConfigPanel mp;
	private Button runButton = null;
	private ServerConsolePanelBase sc;
	/**
	 * Parallel to macrolist: entry i is the macro whose name is item i, and the action handlers
	 * depend on that pairing.
	 */
	protected ArrayList macroArrayList;
	private int modifyindex;
	private OptionDialog showDialog;
	private Label selectlabel = null;
	
	/**
	 * macroArrayList must exist before initialize runs, because building the list fills it.
	 * Constructing the panel also opens its dialog.
	 */
	public ShowMacroPanel(ServerConsolePanelBase sc){

		this.sc = sc;		
		macroArrayList = new ArrayList();
		initialize();
		
	}
	private void initialize() {
		java.awt.GridBagConstraints gridBagConstraints14 = new java.awt.GridBagConstraints();
		gridBagConstraints14.gridx = 0;
		gridBagConstraints14.insets = new java.awt.Insets(0, 20, 20, 0);
		gridBagConstraints14.anchor = java.awt.GridBagConstraints.WEST;
		gridBagConstraints14.gridy = 6;
		selectlabel= new Label();
		selectlabel.setText("Select a macro from the above list.");
		selectlabel.setFont(new Font("", Font.PLAIN, 12));
		java.awt.GridBagConstraints gridBagConstraints10 = new java.awt.GridBagConstraints();
		gridBagConstraints10.gridx = 1;
		gridBagConstraints10.anchor = java.awt.GridBagConstraints.NORTHWEST;
		gridBagConstraints10.ipadx = 32;
		gridBagConstraints10.insets = new java.awt.Insets(10, 0, 0, 0);
		gridBagConstraints10.gridy = 5;
		java.awt.GridBagConstraints gridBagConstraints12 = new java.awt.GridBagConstraints();
		gridBagConstraints12.gridx = 1;
		gridBagConstraints12.insets = new java.awt.Insets(10, 2, 0, 0);
		gridBagConstraints12.anchor = java.awt.GridBagConstraints.WEST;
		gridBagConstraints12.ipadx = 30;
		gridBagConstraints12.insets = new java.awt.Insets(10, 2, 30, 0);
		gridBagConstraints12.gridy = 4;
		java.awt.GridBagConstraints gridBagConstraints8 = new java.awt.GridBagConstraints();
		gridBagConstraints8.gridx = 1;
		gridBagConstraints8.anchor = java.awt.GridBagConstraints.WEST;
		gridBagConstraints8.insets = new java.awt.Insets(10, 0, 0, 20);
		gridBagConstraints8.ipadx = 32;
		gridBagConstraints8.gridy = 3;
		java.awt.GridBagConstraints gridBagConstraints6 = new java.awt.GridBagConstraints();
		gridBagConstraints6.gridx = 1;
		gridBagConstraints6.insets = new java.awt.Insets(10, 0, 0, 10);
		gridBagConstraints6.anchor = java.awt.GridBagConstraints.WEST;
		gridBagConstraints6.ipadx = 20;
		gridBagConstraints6.gridy = 2;
		java.awt.GridBagConstraints gridBagConstraints7 = new java.awt.GridBagConstraints();
		gridBagConstraints7.gridx = 1;
		gridBagConstraints7.insets = new java.awt.Insets(10, 0, 0, 10);
		gridBagConstraints7.ipadx = 45;
		gridBagConstraints7.anchor = java.awt.GridBagConstraints.WEST;
		gridBagConstraints7.gridy = 1;
		java.awt.GridBagConstraints gridBagConstraints5 = new java.awt.GridBagConstraints();
		gridBagConstraints5.gridx = 1;
		gridBagConstraints5.insets = new java.awt.Insets(30, 0, 0, 10);
		gridBagConstraints5.anchor = java.awt.GridBagConstraints.WEST;
		gridBagConstraints5.ipadx = 8;
		gridBagConstraints5.gridy = 0;
		java.awt.GridBagConstraints gridBagConstraints1 = new java.awt.GridBagConstraints();
		gridBagConstraints1.fill = java.awt.GridBagConstraints.BOTH;
		gridBagConstraints1.gridy = 0;
		gridBagConstraints1.weightx = 1.0 ;
		gridBagConstraints1.weighty = 1.0 ;
		gridBagConstraints1.insets = new java.awt.Insets(20, 20, 20, 20);
		gridBagConstraints1.gridheight = 6;
		gridBagConstraints1.anchor = java.awt.GridBagConstraints.CENTER;
		gridBagConstraints1.gridx = 0;
		// This first size is overwritten below; the dialog's own size of 400x300 is the one that
		// finally applies.
		this.setSize(464, 428);
		this.setLayout(new java.awt.GridBagLayout());
		this.add(getMacrolist(), gridBagConstraints1);
		this.add(getRunbutton(), gridBagConstraints5);
		this.add(getAddMacro(), gridBagConstraints7);
		this.add(getRemove(), gridBagConstraints6);
		this.add(getEditMacro(), gridBagConstraints8);
		this.add(getClosebutton(), gridBagConstraints10);
		this.add(selectlabel, gridBagConstraints14);
		this.setSize(new Dimension(400,300));
		// These three buttons need a selected macro, so they stay disabled until itemStateChanged
		// reports a selection.
		editMacro.setEnabled(false);
		remove.setEnabled(false);
		runButton.setEnabled(false);
	    showDialog = new OptionDialog(sc.getScframe(), T.__("Keyboard Macros"));
	    showDialog.add(this);
	    // setSize after pack replaces the packed size with a fixed 400x300, and
	    // setResizable(false) keeps it there.
	    showDialog.pack();
	    showDialog.setSize(400,300);
	    showDialog.setResizable(false);
	    showDialog.setLocationRelativeTo(sc.getScframe());
        showDialog.setVisible(true);
        
	}
	
	/**
	 * Loads the macros once, adding each one to macroArrayList and its name to macrolist in the
	 * same order, so the indexes line up. A MacroException is only logged, leaving whatever was
	 * added before it. The listeners are attached in every case.
	 */
	private List getMacrolist() {
		if (macrolist == null) {
			macrolist = new List();
			try {
				java.util.List ar = MacroFactory.getInstance().getMacroParser().getKeyboardMacros();
				if(ar!=null && ar.size()>0){
					for (int i=0; i<ar.size(); i++){
						IMacro macro = (IMacro)ar.get(i);
						macroArrayList.add(macro);
						macrolist.add(macro.getName());
					}
				}
			} catch (MacroException e) {
				LoggerMediator.DEFAULT_STREAM.println(e.getMessage());
			}
			macrolist.addItemListener(this);
			macrolist.addActionListener(this);
		}
		return macrolist;
	}

	private Button getEditMacro() {
		if (editMacro == null) {
			editMacro = new Button();
			editMacro.setLabel(T.__("Modify"));
			editMacro.addActionListener(this);
			
		}
		return editMacro;
	

	}
	/**
	 * This method initializes the Add button
	 * 
	 * @return java.awt.Button
	 */
	private Button getAddMacro() {
		if (AddMacro == null) {
			AddMacro = new Button();
			AddMacro.setLabel("Add");
			AddMacro.addActionListener(this);
		}
		return AddMacro;
	}

	/**
	 * This method initializes the Remove button
	 * 
	 * @return java.awt.Button
	 */

	private Button getRemove() {
		if (remove == null) {
			remove = new Button();
			remove.setLabel(T.__("Remove"));
			remove.addActionListener(this);
		}
		return remove;
	}

	/**
	 * This method initializes the Close button
	 * 
	 * @return java.awt.Button
	 */
	private Button getClosebutton() {
		if (closebutton == null) {
			closebutton = new Button();
			closebutton.setLabel(T.__("Close"));
			closebutton.addActionListener(this);
		}
		return closebutton;
	}



	/**
	 * Action events from macrolist itself, such as a double-click, match no branch and are
	 * ignored.
	 */
	public void actionPerformed(ActionEvent e) {
		if ( e.getSource() == AddMacro) {
			// The static flag must be set before the config panel is built, because
			// rePopulateMacroList reads it later to choose between appending and replacing.
			MacroConfigPanel.fromAdd = true;
			mp = new MacroConfigPanel(macroArrayList,this);
			mp.refreshHotKeys();
			mp.getMacroDialog().setVisible(true);
		} 
		else if (e.getSource() == closebutton) {
			try {
				//saving the macro
				MacroFactory.getInstance().getMacroParser().saveKeyboardMacro();
					
			} catch (MacroException ex) {
				LoggerMediator.DEFAULT_STREAM.println("Unable to Save Macro "+ex.getMessage());
			}
			showDialog.dispose();
		}
		else if (e.getSource() == editMacro) {
			MacroConfigPanel.fromAdd = false;
			mp = new MacroConfigPanel(macroArrayList,this);
			// The selected name and the object at the same index in macroArrayList are handed over
			// together, which relies on the two lists staying parallel.
			mp.populateMacroPanel(macrolist.getSelectedItem(), (IMacro) macroArrayList.get(macrolist.getSelectedIndex()));
			mp.getMacroDialog().setVisible(true);
		} else if (e.getSource() == remove){
			// The index is read before the confirmation dialog is shown, and it is the position
			// used for all three removals below.
			int index = macrolist.getSelectedIndex();
			ConfirmDialog diag = new ConfirmDialog("You have chosen to delete macro \""+ macrolist.getSelectedItem() +"\"." +
					"\n" +"Are you sure you would like to permanently remove this macro?","Confirm Macro Deletion", 2,true);
			diag.setLocationRelativeTo(this);
			diag.pack();
			diag.show();
			if(diag.yes){
				try {
					// A failed file delete is only logged, and the macro is still removed from the
					// hotkeys and both lists in memory.
					MacroFactory.getInstance().getMacroParser().deleteKeyboardMacro((IMacro)macroArrayList.get(index));
					LoggerMediator.logDebug("Deleting Keyboard Macro from File");
				} catch (MacroException e1) {
					LoggerMediator.DEFAULT_STREAM.println("Unable to Delete Macro from File "+e1.getMessage());
					LoggerMediator.logDebug("Unable to Delete Keyboard Macro from File");
				}
				// Hotkeys are removed before the list entries, while the macro object can still be
				// read at index. For example, with A, B and C and index 1, both lists become A and
				// C.
				sc.removeKeys((IMacro)macroArrayList.get(index));
				macroArrayList.remove(index);
				macrolist.remove(index);
				macrolist.repaint();
				// The selected macro is gone, so the buttons wait for the next selection.
				runButton.setEnabled(false);
				editMacro.setEnabled(false);
				remove.setEnabled(false);
			}
		}else if (e.getSource() == runButton){
			// Sends the selected macro's sequence to the console, which relies on the button being
			// enabled only after a selection.
			IMacro macro = (IMacro)macroArrayList.get(macrolist.getSelectedIndex());
			sc.console.macroMenuActionPerformed(macro.getSequence());
			LoggerMediator.logDebug("Running Macro: "+"Macro Name= "+macro.getName()+"Sequence = " +macro.getSequence());
		} 
	}
	/**
	 * Only SELECTED events enable the buttons; a deselection leaves them as they are.
	 */
	public void itemStateChanged(ItemEvent e) {
		if ((e.getSource() == macrolist)&&(e.getStateChange()==ItemEvent.SELECTED)) {
			editMacro.setEnabled(true);
			remove.setEnabled(true);
			runButton.setEnabled(true);
			
		}}

	/**
	 * This method initializes the Run Macro button
	 * 
	 * @return java.awt.Button
	 */
	private Button getRunbutton() {
		if (runButton == null) {
			runButton = new Button();
			runButton.setLabel(T.__("Run Macro"));
			runButton.addActionListener(this);
		}
		return runButton;
	}
	/**
	 * Adds a new macro or replaces the one named oldName, then registers its hotkeys.
	 */
	public void rePopulateMacroList(IMacro newMacro, String oldName){
		// When adding, the macro is appended to both lists. When modifying, every entry whose name
		// equals oldName is replaced in both lists and selected, so duplicate names are all
		// replaced. A null oldName in modify mode changes neither list.
		if(MacroConfigPanel.fromAdd){
			macroArrayList.add(newMacro);
			macrolist.add(newMacro.getName());
			
			
		}else if(oldName!=null){
			for(int i=0; i<macrolist.getItemCount(); i++){
				String name = macrolist.getItem(i);
				if(name.equals(oldName)){
					macrolist.replaceItem(newMacro.getName(), i);
					macrolist.select(i);
					macroArrayList.set(i, newMacro);
				}
			}
		}
		
		// The hotkeys of the new macro are registered in both modes, even when no list entry
		// matched.
		sc.addHotKeys(newMacro);
	}
	
	/**
	 * Reloads only macroArrayList from the parser; macrolist is not changed here. A MacroException
	 * is logged and leaves the array list empty or partly filled.
	 */
	protected void inititializeList() {
		macroArrayList.clear();

		try{
			MacroFactory.getInstance().getMacroParser();
			java.util.List ar = MacroFactory.getInstance().getMacroParser()
					.getKeyboardMacros();

			if (ar != null && ar.size() > 0) {
				for (int i = 0; i < ar.size(); i++) {
					IMacro macro = (IMacro) ar.get(i);
					macroArrayList.add(macro);
				}
			}
		} catch (MacroException e) {
			LoggerMediator.DEFAULT_STREAM.println(e.getMessage());
		}
	}
	
	public ServerConsolePanelBase getSc(){
		return this.sc;
	}
}
