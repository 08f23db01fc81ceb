/*
 * Builds the dialog for creating or editing a keyboard macro: a name, an optional CTRL+ALT digit
 * hot-key, and an ordered list of PRESS and RELEASE entries. The category choice fills the key
 * list through getArrayValues, which also records each key name's code in keyMap. Press Key
 * appends an entry and moves the key into the held-keys list, and Release Key appends the matching
 * release and drops the key from that list. On OK, getMacroSequence turns the entries into a "p
 * code&&r code" string through keyMap, and the name is checked against the parser's stored macros.
 * The macro is then created or updated according to the static fromAdd flag, and
 * smp.rePopulateMacroList is told about it. The hot-key choice starts empty and is filled by
 * populateMacroPanel or refreshHotKeys; getSelectedHotKey reads its selection when OK builds the
 * macro.
 */
package nn.pp.rc;

import java.awt.Button;
import java.awt.Choice;
import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Label;
import java.awt.List;
import java.awt.Panel;
import java.awt.TextField;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.StringTokenizer;

import nn.pp.ext.macro.IMacro;
import nn.pp.ext.macro.IMacroHelper;
import nn.pp.ext.macro.IMacroParser;
import nn.pp.ext.macro.MacroException;
import nn.pp.ext.macro.MacroFactory;

/**
 * The panel is its own listener for every button, list and choice, so actionPerformed and
 * itemStateChanged tell controls apart by comparing the event source with the fields.
 */
public class MacroConfigPanel extends Panel implements ActionListener, ItemListener {
	
	private Label lblKeyMacroname = null;
	private TextField macroTextField = null;
	private Label hotkeylabel = null;
	private Choice hotKeychoice = null;
	private Label lblKeyToPress = null;
	private Label lblKeytoRelease = null;
	private Label macroSeqlabel = null;
	private Choice keyPresschoice = null;
	private List keyReleaselist = null;
	private List macroSeqlist = null;
	private Button pressKeybutton = null;
	private Button releaseKeybutton = null;
	private Button removebutton = null;
	private Button okbutton = null;
	private Button cancelbutton = null;
	private Button clearbutton = null;
	private List keyPresslist = null;
	private static final String HOTKEY = "CTRL+ALT+";
	private static final String PRESSKEY = "PRESS ";
	private static final String RELEASEKEY = "RELEASE ";
	private static final String NOHOTKEY = "No Hot-Key";
	private static final int DEFAULT = -1;
	/**
	 * Static, so one value is shared by every instance. When true, OK creates a new macro; when
	 * false, OK updates the macro stored under oldName. It is set outside this class.
	 */
	static boolean fromAdd = false;
	private String oldName = null;  //This is used to store the value of the macros name
	/**
	 * Holds the macro built on the latest OK press; it is passed both to the parser and to
	 * smp.rePopulateMacroList.
	 */
	protected IMacro mSeq;
	protected ArrayList macrolist;
	protected ShowMacroPanel smp;
	protected IMacroHelper helper;
	/**
	 * Maps each key name shown in the lists to its Integer code. It is only ever added to, so
	 * names from earlier categories stay resolvable after the key list is refilled.
	 */
	protected HashMap keyMap = new HashMap();
	protected PrintStream logger;
	/**
	 * True when the counts of PRESS and RELEASE entries differ, as reported by
	 * areAllReleaseKeysPresent.
	 */
	private boolean noRelease=true;
	private OptionDialog macroDialog;
	private boolean itemPresent=false;
	private Button upButton = null;
	private Button downButton = null;
	
	/**
	 * Key codes handed one by one to helper.getKeyName; the category choice decides which array
	 * fills the key list.
	 */
	protected final int[] letters = { 57, 58, 59, 60, 61, 62, 63, 64, 65, 66, 67, 68, 69,
			70, 71, 72, 73, 74, 75, 76, 77, 78, 79, 80, 81, 82 };

	protected final int[] numbers = { 92, 83, 84, 85, 86, 87, 88, 89, 90, 91 };

	protected final int[] nonGraphicKeys = { 9, 10, 11, 12, 13, 14, 15, 16, 17, 18, 19,
			20, 21, 22, 23, 24, 25, 26, 27, 28, 40 }; 

	protected final int[] shiftModifiers = { 0, 1, 2, 3, 4, 5, 6, 7, 8 };

	protected final int[] symbols = { 93, 94, 95, 96, 97, 98, 99, 100, 101, 102, 103 };

	protected final int[] directionKeys = { 19, 20, 21, 22, 23, 24, 25, 26, 27, 28 };

	protected final int[] functionalKeys = { 45, 46, 47, 48, 49, 50, 51, 52, 53, 54, 55, 56 };

	protected final int[] japaneseKeys = { 104, 105, 106, 107, 108, 109, 110, 111, 116 };
	
	protected final int[] keyPadKeys = { 29, 30, 31, 32, 33, 34, 35, 36, 37, 38, 39, 40,
			41, 42, 43, 44 };
	
	protected final int[] specialFunctions  = { 112, 113 };
	
	protected final int[] koreanKeys = { 114, 115 };
		
	
	/**
	 * The logger is taken before initialize runs, and populateAllKeys runs after it, because
	 * populateAllKeys writes into keyPresslist and logs through logger.
	 */
	public MacroConfigPanel(ArrayList macroList, ShowMacroPanel smPanel) {
		super();
		this.smp = smPanel;
		this.macrolist = macroList;
		this.logger = smPanel.getSc().logger;
		initialize();
		populateAllKeys();
	}
	
	/**
	 * Grid rows: 0 holds the name, 1 the hot-key, 2 the three column labels, 3 the category
	 * choice, 4 the key, held-key and sequence lists in columns 0, 2 and 3, 5 the Press/Release
	 * buttons and the Remove/up/down panel, and 6 the OK/Cancel/Clear row spanning four columns.
	 * Column 1 is filled only by the name field and the hot-key choice, which start there and span
	 * two columns.
	 */
	private void initialize() {		
		GridBagConstraints lblKeyMacroname_constraints = new GridBagConstraints();
		lblKeyMacroname_constraints.insets = new Insets(20, 20, 0, 0); 
		lblKeyMacroname_constraints.gridx = 0; 
		lblKeyMacroname_constraints.gridy = 0; 
		lblKeyMacroname_constraints.anchor = GridBagConstraints.WEST; 
		lblKeyMacroname_constraints.gridwidth = 1;
		GridBagConstraints macroTextField_constraints = new GridBagConstraints();
		macroTextField_constraints.fill = GridBagConstraints.BOTH;// fills the remaining space
		macroTextField_constraints.gridwidth = 2;
		macroTextField_constraints.gridx = 1; 
		macroTextField_constraints.gridy = 0;
        macroTextField_constraints.anchor = GridBagConstraints.WEST; // keeps the panel on the left
		macroTextField_constraints.insets = new Insets(20,5,0,0);  
		GridBagConstraints hotkeylabel_constraints = new GridBagConstraints();
		hotkeylabel_constraints.insets = new Insets(15,20,0,0); 
		hotkeylabel_constraints.gridy = 1;
        hotkeylabel_constraints.anchor = GridBagConstraints.WEST; // keeps the panel on the left
		hotkeylabel_constraints.gridwidth = 1;
		hotkeylabel_constraints.gridx = 0;
		GridBagConstraints hotKeychoice_constraints = new GridBagConstraints();
		hotKeychoice_constraints.insets = new Insets(15,5,0,0); 
		hotKeychoice_constraints.gridy = 1;
        hotKeychoice_constraints.anchor = GridBagConstraints.WEST; // keeps the panel on the left
		hotKeychoice_constraints.fill = GridBagConstraints.BOTH;// fills the remaining space
		hotKeychoice_constraints.gridwidth = 2;
		hotKeychoice_constraints.gridx = 1;
		GridBagConstraints keyPresschoice_constraints = new GridBagConstraints();
		keyPresschoice_constraints.gridx = 0; 
		keyPresschoice_constraints.gridwidth = 1;
        keyPresschoice_constraints.anchor = GridBagConstraints.NORTHWEST; // keeps the panel on the left	
		keyPresschoice_constraints.insets = new Insets(15,20,0,0);	
		keyPresschoice_constraints.gridy = 3;
		GridBagConstraints lblKeyToPress_constraints = new GridBagConstraints();
		lblKeyToPress_constraints.insets = new Insets(15,20,0,0); 
		lblKeyToPress_constraints.gridy = 2;
		lblKeyToPress_constraints.anchor = GridBagConstraints.NORTHWEST; // keeps the panel on the left
		lblKeyToPress_constraints.gridwidth = 1;
		lblKeyToPress_constraints.gridx = 0;
		GridBagConstraints lblKeytoRelease_constraints = new GridBagConstraints();
		lblKeytoRelease_constraints.insets = new Insets(15,10,0,0); 
		lblKeytoRelease_constraints.gridx = 2;
		lblKeytoRelease_constraints.gridy = 2;		
		lblKeytoRelease_constraints.anchor = GridBagConstraints.NORTHWEST; // keeps the panel on the left
		lblKeytoRelease_constraints.gridwidth = 1;
		GridBagConstraints macroSeqlabel_constraints = new GridBagConstraints();
		macroSeqlabel_constraints.insets = new Insets(15,10,0,0); 
		macroSeqlabel_constraints.gridy = 2;
		macroSeqlabel_constraints.anchor = GridBagConstraints.NORTHWEST; // keeps the panel on the left
		macroSeqlabel_constraints.gridx = 3;
		GridBagConstraints keyPresslist_constraints = new GridBagConstraints();
		keyPresslist_constraints.fill = GridBagConstraints.BOTH;// fills the remaining space
		keyPresslist_constraints.gridy = 4; 
		keyPresslist_constraints.gridwidth = 1;
        keyPresslist_constraints.ipady = 50;
		keyPresslist_constraints.insets = new Insets(15,20,0,0); 
		keyPresslist_constraints.gridx = 0;
		GridBagConstraints keyReleaselist_constraints = new GridBagConstraints();
		keyReleaselist_constraints.fill = GridBagConstraints.BOTH;// fills the remaining space
		keyReleaselist_constraints.gridy = 4; 
		keyReleaselist_constraints.gridwidth = 1;
        keyReleaselist_constraints.ipady = 50;
		keyReleaselist_constraints.insets = new Insets(15,10,0,0); 
		keyReleaselist_constraints.gridx = 2;
		GridBagConstraints macroSeqlist_constraints = new GridBagConstraints();
		macroSeqlist_constraints.fill = GridBagConstraints.BOTH;// fills the remaining space
		macroSeqlist_constraints.gridy = 4;
		macroSeqlist_constraints.insets = new Insets(15,10,0,15);
        macroSeqlist_constraints.anchor = GridBagConstraints.EAST;
		macroSeqlist_constraints.gridwidth = 1;
        macroSeqlist_constraints.ipady = 50;
		macroSeqlist_constraints.gridx = 3; 
		macroSeqlist_constraints.ipadx = 60;
		GridBagConstraints pressKeybutton_constraints = new GridBagConstraints();
		pressKeybutton_constraints.gridx = 0;
		pressKeybutton_constraints.insets = new Insets(15,20,0,0); 
		pressKeybutton_constraints.anchor = GridBagConstraints.CENTER;
		pressKeybutton_constraints.gridy = 5;
		GridBagConstraints releaseKeybutton_constraints = new GridBagConstraints();
		releaseKeybutton_constraints.gridx = 2;
		releaseKeybutton_constraints.anchor = GridBagConstraints.CENTER;
		releaseKeybutton_constraints.insets = new Insets(15,20,0,0); 
		releaseKeybutton_constraints.gridy = 5;
		GridBagConstraints btnPanel_constraints = new GridBagConstraints();
		btnPanel_constraints.gridx = 3; 
		btnPanel_constraints.fill = GridBagConstraints.BOTH;// fills the remaining space
		btnPanel_constraints.anchor = GridBagConstraints.WEST; // keeps the panel on the left
		btnPanel_constraints.insets = new Insets(15,20,0,0); 
		btnPanel_constraints.gridy = 5;
		GridBagConstraints okbtnPanel_constraints = new GridBagConstraints();
		okbtnPanel_constraints.gridx = 0; 
		okbtnPanel_constraints.gridwidth = 4;
		okbtnPanel_constraints.anchor = GridBagConstraints.CENTER;
		okbtnPanel_constraints.fill = GridBagConstraints.BOTH;// fills the remaining space
		okbtnPanel_constraints.insets = new Insets(20,0,20,0); 
		okbtnPanel_constraints.gridy = 6;
		// Each label text passes through T.__ before display.
		macroSeqlabel = new Label(T.__("Macro Sequence"));
		lblKeytoRelease = new Label(T.__("Keys to Release"));
		lblKeyToPress = new Label(T.__("Keys to Press"));
		hotkeylabel = new Label(T.__("Hot-Key Combination"));		
		lblKeyMacroname = new Label(T.__("Keyboard Macro Name"));
		setLayout(new GridBagLayout());		
		add(lblKeyMacroname, lblKeyMacroname_constraints);
		add(getMacroTextField(), macroTextField_constraints);
		add(hotkeylabel, hotkeylabel_constraints);
		add(getHotKeyChoice(), hotKeychoice_constraints);
		add(lblKeyToPress, lblKeyToPress_constraints);
		add(lblKeytoRelease, lblKeytoRelease_constraints);
		add(macroSeqlabel, macroSeqlabel_constraints);
		add(getKeyPresschoice(), keyPresschoice_constraints);
		add(getKeyPresslist(), keyPresslist_constraints);
		add(getKeyReleaselist(), keyReleaselist_constraints);
		add(getMacroSeqlist(), macroSeqlist_constraints);
		add(getPressKeybutton(), pressKeybutton_constraints);
		add(getReleaseKeybutton(), releaseKeybutton_constraints);
		Panel remPanel = new Panel();
		remPanel.setLayout(new FlowLayout(FlowLayout.CENTER));
		remPanel.add(getRemovebutton());
		remPanel.add(getUpButton());
		remPanel.add(getDownButton());
		add(remPanel, btnPanel_constraints);
		add(getOkCancelBtnPanel(), okbtnPanel_constraints);
		// These buttons start disabled; itemStateChanged enables each one only once its list has a
		// selected item.
		pressKeybutton.setEnabled(false);
		releaseKeybutton.setEnabled(false);
		removebutton.setEnabled(false);         //User can remove only if the cursor is on an item
		upButton.setEnabled(false);						//If the cursor is not on an item or is on an empty list(no items)
		downButton.setEnabled(false);					//user cannot move the items using the buttons.
		// The dialog is created here and holds this panel. It is packed only after all components
		// have been added, so its size fits them.
		macroDialog = new OptionDialog(smp.getSc().getScframe(), T.__("Add Keyboard Macro"));
		macroDialog.add(this); 
		macroDialog.pack();
		macroDialog.setResizable(false);
		macroDialog.setLocationRelativeTo(smp);//Dialog is placed relative to the macro panel.
		macroDialog.toFront();
	}

	/**
	 * Puts OK, Cancel and Clear in a single row. Only OK gets the extra 20 pixels of width
	 * padding.
	 */
	private Panel getOkCancelBtnPanel() {
		Panel okCancelbtnPanel = new Panel();
		okCancelbtnPanel.setLayout(new GridBagLayout());
		GridBagConstraints okbuttonConstraints = new GridBagConstraints();
		okbuttonConstraints.gridx = 0;
		okbuttonConstraints.gridwidth = 1;
		okbuttonConstraints.anchor = GridBagConstraints.CENTER;
		okbuttonConstraints.fill = GridBagConstraints.BOTH;// fills the remaining space
		okbuttonConstraints.insets = new Insets(0, 0, 0, 0); 
		okbuttonConstraints.gridy = 0;//row 0
		okbuttonConstraints.ipadx = 20; //adds some pixels to the button width
		GridBagConstraints cancelbuttonConstraints = new GridBagConstraints();
		cancelbuttonConstraints.gridx = 1;
		cancelbuttonConstraints.gridwidth = 1;
		cancelbuttonConstraints.anchor = GridBagConstraints.CENTER;
		cancelbuttonConstraints.fill = GridBagConstraints.BOTH;// fills the remaining space
		cancelbuttonConstraints.insets = new Insets(0,10,0,0);
		cancelbuttonConstraints.gridy = 0;//row 0
		GridBagConstraints clearbuttonConstraints = new GridBagConstraints();
		clearbuttonConstraints.gridx = 2;
		clearbuttonConstraints.gridwidth = 1;
		clearbuttonConstraints.anchor = GridBagConstraints.CENTER;
		clearbuttonConstraints.fill = GridBagConstraints.BOTH;// fills the remaining space
		clearbuttonConstraints.insets = new Insets(0,10,0,0);
		clearbuttonConstraints.gridy = 0;//row 0
		okCancelbtnPanel.add(getOkbutton(), okbuttonConstraints);
		okCancelbtnPanel.add(getCancelbutton(), cancelbuttonConstraints);
		okCancelbtnPanel.add(getClearbutton(), clearbuttonConstraints);
		return okCancelbtnPanel;
	}

	/**
	 * This method initializes macroTextField	
	 * 	
	 * @return java.awt.TextField	
	 */    
	private TextField getMacroTextField() {
		if (macroTextField == null) {
			macroTextField = new TextField();
		}
		return macroTextField;
	}

	/**
	 * This method initializes keyPresschoice	
	 * 	
	 * @return java.awt.Choice	
	 */    
	private Choice getKeyPresschoice() {
		// Each item label is compared, again through T.__, with the branches in itemStateChanged,
		// so a renamed item needs its branch renamed too.
		if (keyPresschoice == null) {
			keyPresschoice = new Choice();
			keyPresschoice.addItemListener(this);
			keyPresschoice.addItem(T.__("All Keys"));
			keyPresschoice.addItem(T.__("Letters"));
			keyPresschoice.addItem(T.__("Numbers"));
			keyPresschoice.addItem(T.__("Non-Graphic keys"));
			keyPresschoice.addItem(T.__("Shift Modifiers"));
			keyPresschoice.addItem(T.__("Symbols"));
			keyPresschoice.addItem(T.__("Direction Keys"));
			keyPresschoice.addItem(T.__("F1-F12"));
			keyPresschoice.addItem(T.__("Japanese Keys"));
			keyPresschoice.addItem(T.__("Key Pad keys"));
			keyPresschoice.addItem(T.__("Special Functions"));
			keyPresschoice.addItem(T.__("Korean Keys"));
		}
		return keyPresschoice;
	}

	/**
	 * This method initializes hotKeychoice	
	 * 	
	 * @return java.awt.Choice	
	 */    
	private Choice getHotKeyChoice() {
		// Holds nothing until populateMacroPanel or refreshHotKeys adds items. Its item events
		// match no branch in itemStateChanged, so changing the hot-key has no side effect.
		if (hotKeychoice == null) {
			hotKeychoice = new Choice();
			hotKeychoice.addItemListener(this);
		}
		return hotKeychoice;
	}

	/**
	 * This method initializes keyReleaselist	
	 * 	
	 * @return java.awt.List	
	 */    
	private List getKeyReleaselist() {
		// Lists the names of keys that have been pressed but not yet released; it is what the
		// Press Key duplicate check and Release Key work on.
		if (keyReleaselist == null) {
			keyReleaselist = new List();
			keyReleaselist.addActionListener(this);
			keyReleaselist.addItemListener(this);
		}
		return keyReleaselist;
	}

	/**
	 * This method initializes macroSeqlist	
	 * 	
	 * @return java.awt.List	
	 */    
	private List getMacroSeqlist() {
		// Each entry is "PRESS " or "RELEASE " followed by a key name, and getMacroSequence reads
		// the entries in their displayed order.
		if (macroSeqlist == null) {
			macroSeqlist = new List();
			macroSeqlist.addActionListener(this);
			macroSeqlist.addItemListener(this);
		}
		return macroSeqlist;
	}

	/**
	 * This method initializes pressKeybutton	
	 * 	
	 * @return java.awt.Button	
	 */    
	private Button getPressKeybutton() {
		if (pressKeybutton == null) {
			pressKeybutton = new Button();
			pressKeybutton.setLabel(T.__("Press Key"));
			pressKeybutton.addActionListener(this);
		}
		return pressKeybutton;
	}

	/**
	 * This method initializes releaseKeybutton	
	 * 	
	 * @return java.awt.Button	
	 */    
	private Button getReleaseKeybutton() {
		if (releaseKeybutton == null) {
			releaseKeybutton = new Button();
			releaseKeybutton.setLabel(T.__("Release Key"));
			releaseKeybutton.addActionListener(this);
		}
		return releaseKeybutton;
	}

	/**
	 * This method initializes removebutton	
	 * 	
	 * @return java.awt.Button	
	 */    
	private Button getRemovebutton() {
		if (removebutton == null) {
			removebutton = new Button();
			removebutton.setLabel(T.__("Remove"));
			removebutton.addActionListener(this);
		}
		return removebutton;
	}

	/**
	 * This method initializes okbutton	
	 * 	
	 * @return java.awt.Button	
	 */    
	private Button getOkbutton() {
		if (okbutton == null) {
			okbutton = new Button();
			okbutton.setLabel(T.__("OK"));
			okbutton.addActionListener(this);
		}
		return okbutton;
	}

	/**
	 * This method initializes cancelbutton	
	 * 	
	 * @return java.awt.Button	
	 */    
	private Button getCancelbutton() {
		if (cancelbutton == null) {
			cancelbutton = new Button();
			cancelbutton.setLabel(T.__("Cancel"));
			cancelbutton.addActionListener(this);
		}
		return cancelbutton;
	}
	
	/**
	 * This method initializes clearbutton	
	 * 	
	 * @return java.awt.Button	
	 */    
	private Button getClearbutton() {
		if (clearbutton == null) {
			clearbutton = new Button();
			clearbutton.setLabel(T.__("Clear"));
			clearbutton.addActionListener(this);			
		}
		return clearbutton;
	}	
	
	/**
	 * Action Listener
	 */
	public void actionPerformed(ActionEvent xe) {
		// Double-click action events from the lists match none of the branches below, so they are
		// ignored.
		int length=0;
		if(xe.getSource() == okbutton){			
			// An empty field gives length 0, which blocks saving below; a name made only of spaces
			// still counts as non-empty here.
			String stringLen = this.macroTextField.getText();
			if (stringLen.equals(""))
			{
				length=0;
			}
			else
			{
				length = stringLen.length();
			}
			
			// Only the totals are compared, so for example ["PRESS A","PRESS B","RELEASE A"] gives
			// 2 against 1 and saving is refused.
			noRelease=areAllReleaseKeysPresent();//Checks whether each press has a corresponding release
			// The checks run in order (name, then an empty sequence, then unreleased keys), so
			// only the first failing reason is shown, and the dialog stays open.
			if(length == 0 || macroSeqlist.getItemCount() == 0 || noRelease == true)
			{
				if(length == 0)
				{
					displayMessage(T.__("The macro must have a name"));
				}
				else if(macroSeqlist.getItemCount() == 0)
				{
					displayMessage(T.__("Empty keyboard macro cannot be saved"));
				}
				else if(noRelease == true)
				{
					displayMessage(T.__("All keys must be released before the macro can be saved"));				
				}
				return;
			}			
			else
			{			
				try{				
					// Built before the parser is fetched, so the name check below uses the same
					// name, hot-key and sequence that will be stored.
					mSeq = getMacroSequence();
					IMacroParser macroParser = MacroFactory.getInstance().getMacroParser();
					// With no parser, nothing is saved and the dialog stays open without a
					// message.
					if (macroParser == null)
						return ;
				        java.util.List macros = macroParser.getKeyboardMacros();
					// Any match stops the save and leaves the dialog open so the name can be
					// changed.
					for (int k = 0; k < macros.size(); k++)
					{				
					    IMacro existing = (IMacro)macros.get(k);
					    // The trimmed new name is compared with each existing macro's name, except
					    // the name of the macro being modified.
					    if(mSeq.getName()!=null && !mSeq.getName().equals("") && existing.getName()!=null && mSeq.getName().trim().equals(existing.getName().trim()) && (fromAdd || !existing.getName().equals(oldName))) {
						ConfirmDialog alert = new ConfirmDialog("A macro with the same name already exists.\nPlease change the name of the macro.", "Error!", 0, true);
						alert.setLocationRelativeTo(this);
						alert.show();
						return;
					    }
					}
					// Creating or updating happens only after the name check has passed for every
					// stored macro.
					if(fromAdd) {
						macroParser.createKeyboardMacro(mSeq);
						LoggerMediator.logDebug("Creating Keyboard Macro :New MacroName = "+mSeq.getName()+"Macro Sequence :"+mSeq.getSequence());
					}
					else { 
						macroParser.updateKeyboardMacro(mSeq, oldName);
						LoggerMediator.logDebug("Updating Keyboard Macro:oldName = "+oldName+"New Name = "+mSeq.getName());
					}					
					}
					catch (MacroException me){
						// The parser's message goes to the panel's logger.
						logger.println(me.getMessage());
						LoggerMediator.logDebug("Exception Generated While Creating /Updating Macros");
						return;
					}	
				// Reached only when the parser took the macro; after a MacroException the dialog
				// stays open.
				if(fromAdd)
					smp.rePopulateMacroList(mSeq, null);
				else
					smp.rePopulateMacroList(mSeq, oldName);
			
				// Closing the dialog is the last step after a successful save; Cancel closes it
				// without saving.
				macroDialog.dispose();
				return;
			}
		}
		else if (xe.getSource() == pressKeybutton){
			// A key that is still in the held list may not be pressed again. The check compares
			// the selected key name with each held name.
			itemPresent=false;
			for(int i=0; i<keyReleaselist.getItemCount(); i++)
			{
				if(keyReleaselist.getItem(i).equals(keyPresslist.getSelectedItem()))
				{
					displayMessage("The key is already Pressed. The key must be \nreleased before it can be pressed again.");
					itemPresent = true;					
					break;
				}	
			}
			if(itemPresent == false){
				// The key becomes held, and its PRESS entry goes to the end of the sequence.
				keyReleaselist.add(keyPresslist.getSelectedItem());				
				macroSeqlist.add(PRESSKEY+keyPresslist.getSelectedItem());			
			}
			return;
		}
		else if (xe.getSource() == releaseKeybutton){
			// When nothing is held, the button is just turned off.
			if (keyReleaselist.getItemCount()==0) {
				releaseKeybutton.setEnabled(false);
			} else {
				// Releasing moves the selected held key out of the held list and appends its
				// RELEASE entry. The button is then disabled until another held key is selected.
				String temp = keyReleaselist.getSelectedItem();
				if(temp != null && !"".equals(temp))
				{
					macroSeqlist.add(RELEASEKEY+temp);
					keyReleaselist.remove(keyReleaselist.getSelectedItem());
					releaseKeybutton.setEnabled(false);
					
				}
			}
		}
		else if (xe.getSource() == clearbutton){
			// Emptying the sequence also empties the held list, because every held key has its
			// PRESS entry in the sequence. The macro name is left as it is.
			if (macroSeqlist.getItemCount() > 0){
				macroSeqlist.removeAll();	
				keyReleaselist.removeAll();
			} else if (keyReleaselist.getItemCount() > 0){
				keyReleaselist.removeAll();
			} 
			releaseKeybutton.setEnabled(false);
			removebutton.setEnabled(false);
			// Item 0 of the hot-key choice is "No Hot-Key", as populateMacroPanel and
			// refreshHotKeys both add it first.
			hotKeychoice.select(0);					
		}
		else if (xe.getSource() == removebutton){
			// removePressRelease keeps the held list in step with the entry that is removed.
			int index = macroSeqlist.getSelectedIndex();
			if (macroSeqlist.getItemCount() > 0 && macroSeqlist.getSelectedItem() != null){
				removePressRelease(macroSeqlist.getSelectedItem(),index);				
				macroSeqlist.repaint();
				// The selected entry is gone, so up and down wait for the next selection.
				upButton.setEnabled(false);
				downButton.setEnabled(false);
			} else removebutton.setEnabled(false);
		}
		else if (xe.getSource() == cancelbutton){
			macroDialog.dispose();
		}
		else if(xe.getSource() == upButton)
		{
			// Moves the selected entry up one place. At index 0, or with no selection (-1),
			// nothing moves.
			int index = macroSeqlist.getSelectedIndex();
			if(index > 0)
			{
				String str1 = macroSeqlist.getItem(index-1);
				String str2 = macroSeqlist.getItem(index);
				// "RELEASE X".substring(7) and "PRESS X".substring(5) both give " X", so this
				// matches a release whose own press sits directly above it. Such a pair moves up
				// as a unit; at the top of the list (index 1) it stays put.
				if(str2.substring(7).equals(str1.substring(5)) && str2.startsWith(RELEASEKEY) && str1.startsWith(PRESSKEY)){
					if(index>1)
					{
//						A release directly after its own press moves up together with that press
						String str3 = macroSeqlist.getItem(index-2);
						// Example: ["PRESS B","PRESS A","RELEASE A"] with index 2 selected becomes
						// ["PRESS A","RELEASE A","PRESS B"], and index 1 (the release) stays
						// selected.
						macroSeqlist.replaceItem(str1,index-2);
						macroSeqlist.replaceItem(str2,index-1);
						macroSeqlist.replaceItem(str3,index);
						macroSeqlist.select(index-1);
					}
				}
				else
				{
					// For any other entry, it simply swaps with the one above it, and the
					// selection follows it.
					macroSeqlist.replaceItem(str2,index-1);
					macroSeqlist.replaceItem(str1,index);
					macroSeqlist.select(index-1);
				}
			}		
			
		}
		else if(xe.getSource() == downButton)
		{
			// Mirror of the up move: the selected entry goes down one place unless it is already
			// last.
			int index = macroSeqlist.getSelectedIndex();
			if(index < (macroSeqlist.getItemCount()-1))
			{
				String str1 = macroSeqlist.getItem(index);
				String str2 = macroSeqlist.getItem(index+1);
				// Matches a press whose own release comes directly after it, so the pair moves
				// down as a unit; when the pair is already last, nothing moves.
				if(str1.substring(5).equals(str2.substring(7)) && str1.startsWith(PRESSKEY) && str2.startsWith(RELEASEKEY)){
					if(index<(macroSeqlist.getItemCount()-2))
					{
//						A press directly followed by its own release moves down together with that release
						String str3 = macroSeqlist.getItem(index+2);
						// Example: ["PRESS A","RELEASE A","PRESS B"] with index 0 selected becomes
						// ["PRESS B","PRESS A","RELEASE A"], and index 1 (the press) is selected.
						macroSeqlist.replaceItem(str3,index);
						macroSeqlist.replaceItem(str1,index+1);
						macroSeqlist.replaceItem(str2,index+2);
						macroSeqlist.select(index+1);
					}
				}
				else
				{
					// For any other entry, it swaps with the one below it, and the selection
					// follows it.
					macroSeqlist.replaceItem(str1,index+1);
					macroSeqlist.replaceItem(str2,index);
					macroSeqlist.select(index+1);
				}
			}		
			
		}
	}

	/**
	 * 	Item Listener
	 */
	public void itemStateChanged(ItemEvent ie) {
		// A new category clears the key list and refills it from the matching code array through
		// getArrayValues. Selections in the three lists enable the buttons that act on them.
		if(ie.getSource() == keyPresschoice) {
			try {
				helper = MacroFactory.getInstance().getMacroHelper(null);
				// The list is refilled without a selection, so Press Key waits for the next one.
				pressKeybutton.setEnabled(false);
				// The "Letters" case is also handled further down, so letters load whichever of
				// these two labels the choice shows.
				if ((keyPresschoice.getSelectedItem().equals(T.__("letters")))) {
					keyPresslist.removeAll();
					getArrayValues(letters);

				} else if ((keyPresschoice.getSelectedItem().equals(T.__("All Keys")))) {
					// populateAllKeys clears the list itself before loading every array.
					populateAllKeys();

				} else if ((keyPresschoice.getSelectedItem().equals(T.__("Numbers")))) {
					keyPresslist.removeAll();
					getArrayValues(numbers);

				} else if ((keyPresschoice.getSelectedItem().equals(T.__("Non-Graphic keys")))) {
					keyPresslist.removeAll();
					getArrayValues(nonGraphicKeys);

				} else if ((keyPresschoice.getSelectedItem().equals(T.__("Shift Modifiers")))) {
					keyPresslist.removeAll();
					getArrayValues(shiftModifiers);

				} else if ((keyPresschoice.getSelectedItem().equals(T.__("Symbols")))) {
					keyPresslist.removeAll();
					getArrayValues(symbols);

				} else if ((keyPresschoice.getSelectedItem().equals(T.__("Direction Keys")))) {
					keyPresslist.removeAll();
					getArrayValues(directionKeys);

				} else if ((keyPresschoice.getSelectedItem().equals(T.__("F1-F12")))) {
					keyPresslist.removeAll();
					getArrayValues(functionalKeys);

				} else if ((keyPresschoice.getSelectedItem().equals(T.__("Japanese Keys")))) {
					keyPresslist.removeAll();
					getArrayValues(japaneseKeys);

				} else if ((keyPresschoice.getSelectedItem().equals(T.__("Key Pad keys")))) {
					keyPresslist.removeAll();
					getArrayValues(keyPadKeys);

				} else if ((keyPresschoice.getSelectedItem().equals(T.__("Special Functions")))) {
					keyPresslist.removeAll();
					getArrayValues(specialFunctions);

				} else if ((keyPresschoice.getSelectedItem().equals(T.__("Korean Keys")))) {
					keyPresslist.removeAll();
					getArrayValues(koreanKeys);

				} else if ((keyPresschoice.getSelectedItem().equals(T.__("Letters")))) {
					keyPresslist.removeAll();
					getArrayValues(letters);

				} 
				
			} catch (MacroException e) {				
				// A helper failure is only logged; the key list keeps whatever it held before.
				logger.println(e.getMessage());
			}
		} else if (ie.getSource() == keyPresslist){
			// Press Key is enabled by a selection; a new category turns it off again.
			if (ie.getStateChange() == ItemEvent.SELECTED)
				pressKeybutton.setEnabled(true);
		} else if (ie.getSource() == keyReleaselist){
			// Release Key works on the selected held key, so it is enabled only by a selection
			// here.
			if (ie.getStateChange() == ItemEvent.SELECTED)
				releaseKeybutton.setEnabled(true);
		} else if (ie.getSource() == macroSeqlist){
			// Remove, up and down all act on the selected sequence entry, so a selection enables
			// all three.
			if (ie.getStateChange() == ItemEvent.SELECTED)
			{
				removebutton.setEnabled(true);
				upButton.setEnabled(true);
				downButton.setEnabled(true);
			}
		}
	}

	/**
	 * @param name the name shown in the macro name field
	 * @param mSequence the macro whose hot-key and sequence are shown
	 */    
	public void populateMacroPanel(String name, IMacro mSequence) {		
		// oldName lets OK skip the macro being edited in its duplicate-name check and tells the
		// parser which stored macro to replace. The hot-key items are appended, so this expects
		// the choice to hold nothing yet.
		oldName = mSequence.getName();//This is used to store the value of the macros name
		macroTextField.setText(name);
		int sel=0;		
		// Slot i stands for hot-key digit i; slots used by other macros are marked -99. The edited
		// macro itself is left out, so its own digit stays offered.
		int[] hotkeys = { 0, 1, 2, 3, 4, 5, 6, 7, 8, 9 };
		if (macrolist != null && macrolist.size() > 0){
			for (int i=0; i<macrolist.size(); i++){
				IMacro mi = (IMacro)macrolist.get(i);
				// A stored hot-key is used directly as an index here.
				if (mi.getHotKey() >= 0 && mi != mSequence) hotkeys[mi.getHotKey()] = -99;
			}	
		}
		int count = 0;
		// "No Hot-Key" goes first, so index 0 of the choice always means no hot-key.
		hotKeychoice.addItem(NOHOTKEY);
		for (int i=0; i < hotkeys.length; i++){
			if (hotkeys[i] >= 0) {
				count++;
				hotKeychoice.addItem(HOTKEY+"" +  i);
			}
			// sel becomes the choice index of the macro's own digit. Example: other macros hold 1
			// and 3 and this macro holds 4; the items are No Hot-Key, 0, 2, 4, and sel ends at 3.
			// A macro with hot-key -1 matches no slot, so sel stays 0.
			if (hotkeys[i] == mSequence.getHotKey()) sel = count;
		}
		hotKeychoice.select(sel);				
		// Relies on keyMap already holding every code, which populateAllKeys fills in the
		// constructor.
		parseString(mSequence.getSequence());
	}

	/**
	 * Rebuilds the choice with every digit that no macro in macrolist uses, then selects "No
	 * Hot-Key". Unlike populateMacroPanel, no macro is excluded from the check.
	 */
	public void refreshHotKeys() {
		hotKeychoice.removeAll();
		int[] hotkeys = { 0, 1, 2, 3, 4, 5, 6, 7, 8, 9 };
		if (macrolist != null && macrolist.size() > 0){
			for (int i=0; i<macrolist.size(); i++){
				IMacro mi = (IMacro)macrolist.get(i);
				if (mi.getHotKey() >= 0)hotkeys[mi.getHotKey()] = -99;
			}	
		}
		hotKeychoice.addItem(NOHOTKEY);
		for (int i=0; i < hotkeys.length; i++)
			if (hotkeys[i] >= 0) hotKeychoice.addItem(HOTKEY+"" +  i);
		hotKeychoice.select(0);
	}

	/**
	 * This method initializes keyPresslist	
	 * 	
	 * @return java.awt.List	
	 */    
	private List getKeyPresslist() {
		// Its item events enable Press Key; which key names it holds depends on the category
		// choice.
		if (keyPresslist == null) {
			keyPresslist = new List();
			keyPresslist.addActionListener(this);
			keyPresslist.addItemListener(this);
		}
		return keyPresslist;
	}	
	/**
	 * Appends the helper's name for each code to keyPresslist, in array order, and records name to
	 * code in keyMap. A later code with the same name overwrites the earlier code in the map.
	 * Without a helper, nothing is added.
	 */
	public void getArrayValues(int[] keyMNum) {
		try {
			helper = MacroFactory.getInstance().getMacroHelper(null);
			if (helper == null)
				return;
			for (int i = 0; i < keyMNum.length; i++) {
				String keyName = helper.getKeyName(keyMNum[i]);
				keyMap.put(keyName, new Integer(keyMNum[i]));
				keyPresslist.add(keyName);
			}
			
		} catch (MacroException e) {			
			logger.println(e.getMessage());
		}
	}
	/**
	 * Joins the code form of each entry with "&&" in list order. For example, ["PRESS A","RELEASE
	 * A"] with A mapped to code c gives "p c&&r c".
	 */
	public IMacro getMacroSequence() {
		StringBuffer sb = new StringBuffer();
		int i=0;
		Macro mSequence = new Macro();		
		mSequence.setHotKey(getSelectedHotKey());
		mSequence.setName(macroTextField.getText());
		for (int j=0; j<macroSeqlist.getItemCount(); j++){
			if (!getSequence(macroSeqlist.getItem(j)).equals("")) sb.append(getSequence(macroSeqlist.getItem(j)));
			// The separator goes after every entry but the last, even when an entry produced no
			// text.
			if ((++i) != macroSeqlist.getItemCount()) sb.append("&&");
		}
		mSequence.setSequence(sb.toString());
		return mSequence;	
	}

	/**
	 * Strips the prefix, looks the key name up in keyMap, and returns "p code" or "r code". A name
	 * missing from the map keeps code 0, and text with neither prefix gives "".
	 */
	public String getSequence(String str){
		String sequenceStr="";
		int count = 0;
		Integer i = new Integer(0);
		if(str.indexOf("PRESS ")>=0){							
			String temp = str.substring((PRESSKEY.length()),str.length());						
			if(keyMap.containsKey(temp))
				i= (Integer)keyMap.get(temp);				
			sequenceStr = "p "+ i.toString();
			return sequenceStr;
		}
		else if(str.indexOf("RELEASE ")>=0){
			String temp = str.substring((RELEASEKEY.length()),str.length());						
			if(keyMap.containsKey(temp))
				i= (Integer)keyMap.get(temp);				
			sequenceStr = "r "+ i.toString();
			return sequenceStr;
		}
		return sequenceStr;
	}	
	/**
	 * "CTRL+ALT+3" becomes 3 by parsing the text after the last '+', and "No Hot-Key" becomes
	 * DEFAULT (-1).
	 */
	public int getSelectedHotKey() {
		String sHotKey = hotKeychoice.getSelectedItem();
		if (NOHOTKEY.equals(sHotKey)) return DEFAULT;
		return Integer.parseInt(sHotKey.substring(sHotKey.lastIndexOf('+')+1));	
	}

	/**
	 * Clears the key list once, then appends the arrays in this order, so "All Keys" shows the
	 * keys in this grouping.
	 */
	public void populateAllKeys() {
		keyPresslist.removeAll();
		getArrayValues(shiftModifiers);
		getArrayValues(nonGraphicKeys);
		getArrayValues(directionKeys);
		getArrayValues(keyPadKeys);
		getArrayValues(functionalKeys);
		getArrayValues(letters);
		getArrayValues(numbers);
		getArrayValues(symbols);
		getArrayValues(japaneseKeys);
		getArrayValues(specialFunctions);
		getArrayValues(koreanKeys);		
	}	
// Parses a sequence string and adds its press and release entries to macroSeqlist.	
	public void parseString(String seq){
		// StringTokenizer treats each '&' as a delimiter, so "&&" splits tokens and empty tokens
		// are skipped. For "p 12", the text after the last space, "12", is compared with the codes
		// in keyMap.
		StringTokenizer st = new StringTokenizer(seq,"&&");

		while(st.hasMoreTokens()){
			String temp = st.nextToken();
			String result = temp.substring(temp.lastIndexOf(" ")+1);			
			if(temp.startsWith("p")){
				// The first key name whose code matches is used. A token whose code matches no
				// name in keyMap adds no entry.
				for (Iterator it = keyMap.keySet().iterator(); it.hasNext();) {
					String name = it.next().toString();
					if (keyMap.get(name).toString().equals(result)) {
						macroSeqlist.add(PRESSKEY+name);
						break;  
					 }	
				}	
			}else if(temp.startsWith("r")){
				for (Iterator it = keyMap.keySet().iterator(); it.hasNext();) {
					String name = it.next().toString();
					if (keyMap.get(name).toString().equals(result)) {
						macroSeqlist.add(RELEASEKEY+name);
						break;  
					 }	
				}	
			}				
		}
	}

	/**
	 * Lets the caller show the dialog built in initialize.
	 */
	public OptionDialog getMacroDialog() {
		return macroDialog;
	}
	
	/**
	 * This method will check for whether the each press in the macroSeqlist has a 
	 * corresponding release or not.
	 * @return true if the number of presses differs from the number of releases
	 */	
	
	public boolean areAllReleaseKeysPresent()
	{	
		// Returns true when the counts differ, which is the opposite of what the name suggests; OK
		// treats true as a reason to refuse saving.
		int numPresses = 0;
		int numReleases = 0;
		for(int i=0; i<this.macroSeqlist.getItemCount(); i++)
		{			
			if(this.macroSeqlist.getItem(i).startsWith("PRESS "))
				numPresses++;	
			if(this.macroSeqlist.getItem(i).startsWith("RELEASE "))
				numReleases++;
		}		
		
		if(numPresses == numReleases)
			return false;
		else 
			return true;			
		
		
	}
	
	/**
	 * This method will display an alert message.
	 * @param str The message that has to be displayed.
	 */	
	public void displayMessage(String str){
		// The alert always opens at screen position 200,300 under the title "Error!", not relative
		// to the dialog.
		ConfirmDialog alert = new ConfirmDialog(str, "Error!", 0, true);
		alert.setLocation(200,300);
		alert.show();
	}
	/**
	 * Removes one sequence entry and keeps the held list consistent. Removing a press also removes
	 * that key's next release, or, if there is none, takes the key out of the held list. Removing
	 * a release puts the key back into the held list.
	 */
	public void removePressRelease(String item, int index)
	{		
		String keyName="";        //keyName holds the name of the key without the "PRESS"/"RELEASE" prefix
		int itemRemoved = 0; //if 0 then keyReleaselist has to be editted
		// substring(5) leaves " X", so endsWith(" X") below matches "RELEASE X" and not a key
		// whose name merely ends in X.
		if(item.startsWith(PRESSKEY))		//checking whether the item selected is a "PRESS"
		{
			// keyName keeps the leading space, " X", so endsWith below matches "RELEASE X".
			keyName = item.substring(5); //the name of the key is obtained
			macroSeqlist.remove(index);
			// After the press is removed, the search starts at the same index, which now holds the
			// entry that followed it, so only releases after the press are found. Example:
			// removing index 0 of ["PRESS A","PRESS B","RELEASE A"] leaves ["PRESS B"].
			for(int i = index; i < macroSeqlist.getItemCount(); i++)
			{
				if(macroSeqlist.getItem(i).endsWith(keyName) ){
					if(!macroSeqlist.getItem(i).startsWith("PRESS ")){
						macroSeqlist.remove(i);//the corresponding release is also removed from the 
						itemRemoved = 1;			 //macroSeqList
						break;
					}
				}
				
			}		
			// No later release means the key was still held, so its name is removed from the held
			// list.
			if(itemRemoved == 0)
			{
				for(int i = 0; i < keyReleaselist.getItemCount(); i++)
				{
					// The held list stores bare names, so the leading space is dropped before
					// comparing.
					keyName = keyName.trim();
					if(keyName.equals(keyReleaselist.getItem(i)))
					{
						keyReleaselist.remove(i);					
						return;
					}			
					
				}
			}			
		}
		else
		{	
			// Without its release the key counts as held again; its press stays in the sequence.
			macroSeqlist.remove(index);
			keyName = item.substring(RELEASEKEY.length());
			keyName = keyName.trim();			
			keyReleaselist.addItem(keyName);
		}			
	}


	/**
	 * This method initializes the UpButton
	 * 
	 * @return java.awt.Button
	 */ 
	private Button getUpButton()
	{
		// Its label "^" is the only text this button shows; actionPerformed matches it by
		// reference.
		if(upButton == null)
		{			
			upButton = new Button();
			upButton.setLabel("^");		
			upButton.addActionListener(this);
		}
		return upButton;	
	}
	
	/**
	 * This method initializes the DownButton
	 * 
	 * @return java.awt.Button
	 */ 
	private Button getDownButton()
	{
		if(downButton == null)
		{	
			downButton = new Button();
			downButton.setLabel("v");		
			downButton.addActionListener(this);
		}
		return downButton;
	}

	/**
	 * Plain holder handed to the parser. getMacroSequence sets its hot-key, name and sequence
	 * before it is used.
	 */
	class Macro implements IMacro{
		private String name = "";
		private String sequence;
		/**
		 * Stays 0 unless set; getMacroSequence always overwrites it with the selected hot-key or
		 * -1.
		 */
		private int hotKey = 0;
		public Macro(){
			sequence = "";
		}
		public String getName() {
			
			return name;
		}
		public String getSequence(){
			return sequence;
		}        
		public int getHotKey() {
			return hotKey;
		}
		public void setHotKey(int hotKey) {
			this.hotKey = hotKey;
		}
		public void setName(String name) {
			this.name = name;
		}
		public void setSequence(String seq){
			sequence=seq;
		}
	}
}
