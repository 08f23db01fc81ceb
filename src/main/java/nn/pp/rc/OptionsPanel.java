/*
 * Builds and shows the modal Options dialog for a server console, with a logging checkbox, a
 * keyboard-type list and two Ctrl+Alt+letter hotkey lists, all seeded from application
 * preferences. The constructor imports preferences, lets initialize lay out the panel and create
 * the OptionDialog, then adds the panel to that dialog and shows it. On OK, actionPerformed sends
 * a changed keyboard locale to the console, rejects identical hotkeys, applies the logging
 * setting, hides the dialog and saves preferences. Cancel or closing the window disposes the
 * dialog and sets the shared static dialogDisposed flag.
 */
package nn.pp.rc;

import com.util.kbd.KeyHIDValue;

import java.awt.Button;
import java.awt.Checkbox;
import java.awt.Choice;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Label;
import java.awt.Panel;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.IOException;
import java.util.Locale;

import nn.pp.ext.ExtensionFactory;
import nn.pp.ext.pref.IApplicationPreferences;

public class OptionsPanel extends Panel implements ActionListener, ItemListener {

	private Choice keyBoardTypechoice = null;
	private Choice cmbFullScreenExitKeys = null;
	private Choice cmbSingleMouseExitKeys = null;
	private Label keyboardLabel = null;
	private Label lblFullScreenExitKeys = null;
	private Label lblSingleMouseExitKeys = null;
	private Button oKButton = null;

	private Button cancelButton = null;
	/**
	 * Label of the keyboard type last applied; it is reset to empty after a failed broadcast so
	 * the next OK sends the locale again.
	 */
	private String keyboardType = "";

	/**
	 * Set by changeKeyboardLocale and read by savePreferences, which turns it into the stored
	 * keyboard type number.
	 */
	protected Locale curmapping;

	private ServerConsolePanelBase sc;

	private OptionDialog optionDialog = null;

	/**
	 * Static, so it is shared by every panel; it is loaded from preferences in the constructor and
	 * replaced by the checkbox state on a successful OK.
	 */
	private static boolean loggingEnabled = false;
	/**
	 * Static and only ever set to true in this class, by Cancel or by closing the dialog window.
	 */
	protected static boolean dialogDisposed = false;

	/**
	 * Order matters: changeKeyboardLocale matches labels by these indexes, and the switch in
	 * initKeyBoardTypechoice selects by them.
	 */
	protected final String[] keyboardLocaleType = { T.__("US/International"), T.__("French (France)"),
			T.__("German (Germany)"), T.__("Japanese"), T.__("United Kingdom"), T.__("Korean (Korea)"),
			T.__("Belgian (Belgium)"), T.__("Norwegian (Norway)"), T.__("Danish (Denmark)"), T.__("Swedish (Sweden)"),
			T.__("German (Switzerland)"), T.__("Hungarian (Hungary)"), T.__("Spanish (Spain)"), T.__("Italian (Italy)"),
			T.__("Slovenian") };

	/**
	 * Index i here is also the item index in both hotkey lists, so "M" at index 12 is item
	 * "Ctrl+Alt+M".
	 */
	private static String[] exitKeys = { "A", "B", "C", "D", "E", "F", "G", "H", "I", "J", "K", "L", "M", "N", "O", "P",
			"Q", "R", "S", "T", "U", "V", "W", "X", "Y", "Z" };

	private static String ctrlKey = T.__("Ctrl");
	private static String altKey = T.__("Alt");

	private Checkbox chkEnableLogging = null;
	/**
	 * Initialised before the constructor body runs, so importPreferences can be called on it
	 * first.
	 */
	private IApplicationPreferences applicationPreferences = ExtensionFactory.getInstance().getApplicationPreferences();

	public OptionsPanel(final ServerConsolePanelBase sc, final Locale kb) {
		super();
		// Preferences must be imported before initialize, because the init methods read the stored
		// hotkeys and keyboard type.
		applicationPreferences.importPreferences();
		loggingEnabled = applicationPreferences.isEnableLogging();
		this.sc = sc;
		initialize();
		// The checkbox exists only after initialize, so its state can be set only here.
		chkEnableLogging.setState(loggingEnabled);
		optionDialog.add(this);
		optionDialog.pack();
		optionDialog.setResizable(false);
		optionDialog.toFront();
		optionDialog.setLocationRelativeTo(this.sc);
		// The dialog is modal, so this call blocks until OK hides it or Cancel or the close box
		// disposes it.
		optionDialog.setVisible(true);
	}

	private void initialize() {

		setLayout(null);
		setSize(new Dimension(380, 289));

		GridBagLayout gridBagLayout = new GridBagLayout();
		int iRow = 0;
		setLayout(gridBagLayout);
		// One constraints object is reused for every component; each field keeps its last value,
		// so every block below changes only what differs, and iRow moves to the next row: checkbox
		// row 0, keyboard row 1, the two hotkey rows 2 and 3, buttons row 4.
		GridBagConstraints gridBagConstraints = new GridBagConstraints();
		gridBagConstraints.anchor = GridBagConstraints.NORTHWEST;
		gridBagConstraints.fill = GridBagConstraints.NONE;
		gridBagConstraints.gridheight = 1;
		gridBagConstraints.gridwidth = 5;
		gridBagConstraints.gridx = 0;
		gridBagConstraints.gridy = iRow++;
		gridBagConstraints.insets = new Insets(10, 10, 10, 0);
		gridBagConstraints.ipadx = 0;
		gridBagConstraints.ipady = 0;
		gridBagConstraints.weightx = 0;
		gridBagConstraints.weighty = 0;

		chkEnableLogging = new Checkbox(T.__("Enable Logging"));
		chkEnableLogging.addItemListener(this);
		// RELATIVE places each component just right of the previous one in the same row.
		gridBagConstraints.gridx = GridBagConstraints.RELATIVE;
		add(chkEnableLogging);
		gridBagLayout.setConstraints(chkEnableLogging, gridBagConstraints);

		keyboardLabel = new Label(T.__("Keyboard Type:"));
		gridBagConstraints.insets = new Insets(0, 10, 10, 0);
		gridBagConstraints.gridx = GridBagConstraints.RELATIVE;
		gridBagConstraints.gridy = iRow++;
		gridBagConstraints.gridwidth = 1;
		add(keyboardLabel);
		gridBagLayout.setConstraints(keyboardLabel, gridBagConstraints);

		this.initKeyBoardTypechoice();
		gridBagConstraints.gridx = GridBagConstraints.RELATIVE;
		add(keyBoardTypechoice);
		gridBagLayout.setConstraints(keyBoardTypechoice, gridBagConstraints);

		lblFullScreenExitKeys = new Label(T.__("Exit Target Screen Resolution Mode - Hotkey:"));
		gridBagConstraints.gridx = GridBagConstraints.RELATIVE;
		gridBagConstraints.gridy = iRow++;
		gridBagConstraints.gridwidth = 1;
		add(lblFullScreenExitKeys);
		gridBagLayout.setConstraints(lblFullScreenExitKeys, gridBagConstraints);

		this.initFullScreenExitKeys();
		gridBagConstraints.gridx = GridBagConstraints.RELATIVE;
		add(cmbFullScreenExitKeys);
		gridBagLayout.setConstraints(cmbFullScreenExitKeys, gridBagConstraints);

		lblSingleMouseExitKeys = new Label(T.__("Exit Single Cursor Mode - Hotkey:"));
		gridBagConstraints.gridx = GridBagConstraints.RELATIVE;
		gridBagConstraints.gridy = iRow++;
		gridBagConstraints.gridwidth = 1;
		add(lblSingleMouseExitKeys);
		gridBagLayout.setConstraints(lblSingleMouseExitKeys, gridBagConstraints);

		this.initSingleMouseExitKeys();
		gridBagConstraints.gridx = GridBagConstraints.RELATIVE;
		add(cmbSingleMouseExitKeys);
		gridBagLayout.setConstraints(cmbSingleMouseExitKeys, gridBagConstraints);

		oKButton = new Button(T.__("OK"));
		oKButton.addActionListener(this);
		// From here the anchor and insets stay in force for both buttons, each spanning two
		// columns on the last row.
		gridBagConstraints.insets = new Insets(0, 0, 20, 10);
		gridBagConstraints.anchor = GridBagConstraints.SOUTHEAST;
		gridBagConstraints.gridy = iRow++;
		gridBagConstraints.gridwidth = 2;
		add(oKButton);
		gridBagLayout.setConstraints(oKButton, gridBagConstraints);
		cancelButton = new Button(T.__("Cancel"));
		cancelButton.addActionListener(this);
		gridBagConstraints.anchor = GridBagConstraints.SOUTHEAST;
		add(cancelButton);
		gridBagLayout.setConstraints(cancelButton, gridBagConstraints);
		// Created last and parented to the console frame; the constructor needs it before adding
		// this panel.
		optionDialog = new OptionDialog(sc.getScframe(), T.__("Options"));
		// Closing the window disposes the dialog as Cancel does, so the next Options... builds a new one.
		optionDialog.addWindowListener(new WindowAdapter() {
			public void windowClosing(WindowEvent e) {
				dialogDisposed = true;
			}
		});
	}

	private void initFullScreenExitKeys() {

		cmbFullScreenExitKeys = new Choice();

		String key = applicationPreferences.getKeyboardMenuHotkey();
		// Keeps only the text after the last '+', so a stored "Ctrl+Alt+M" gives "M" and selects
		// index 12; with no '+' the whole string is compared. The preference must not be null.
		String subKey = key.substring(key.lastIndexOf('+') + 1);
		for (int i = 0; i < exitKeys.length; i++) {
			cmbFullScreenExitKeys.addItem(ctrlKey + "+" + altKey + "+" + T.__(exitKeys[i]));
			if (exitKeys[i].equals(subKey)) {
				cmbFullScreenExitKeys.select(i);
			}
		}
	}

	private void initSingleMouseExitKeys() {

		cmbSingleMouseExitKeys = new Choice();
		String singleMouseExitHotkey = applicationPreferences.getSingleMouseExitHotkey();
		// Same rule as the full-screen hotkey: the stored item text is cut after its last '+' and
		// matched against the letters.
		String subKey = singleMouseExitHotkey.substring(singleMouseExitHotkey.lastIndexOf('+') + 1);
		for (int i = 0; i < exitKeys.length; i++) {
			cmbSingleMouseExitKeys.addItem(ctrlKey + "+" + altKey + "+" + T.__(exitKeys[i]));
			if (exitKeys[i].equals(subKey)) {
				cmbSingleMouseExitKeys.select(i);
			}
		}
	}

	private void initKeyBoardTypechoice() {
		keyBoardTypechoice = new Choice();
		int temp = 0;

		// Add keyboard type
		for (int i = 0; i < keyboardLocaleType.length; i++)
			keyBoardTypechoice.addItem(keyboardLocaleType[i]);
		keyBoardTypechoice.addItemListener(this);
		// Map the stored keyboard type number to its entry in the choice list
		temp = applicationPreferences.getKeyboardType();
		// Maps the stored keyboard type number to a list index: 1 selects Japanese (3), 2 United
		// Kingdom (4), 3 German (2), 4 French (1); 0 and 5 to 14 map to the same index.
		switch (temp) {
		case 0:
			keyBoardTypechoice.select(0);
			break;
		case 1:
			keyBoardTypechoice.select(3);
			break;
		case 2:
			keyBoardTypechoice.select(4);
			break;
		case 3:
			keyBoardTypechoice.select(2);
			break;
		case 4:
			keyBoardTypechoice.select(1);
			break;
		case 5:
			keyBoardTypechoice.select(5);
			break;
		case 6:
			keyBoardTypechoice.select(6);
			break;
		case 7:
			keyBoardTypechoice.select(7);
			break;
		case 8:
			keyBoardTypechoice.select(8);
			break;
		case 9:
			keyBoardTypechoice.select(9);
			break;
		case 10:
			keyBoardTypechoice.select(10);
			break;
		case 11:
			keyBoardTypechoice.select(11);
			break;
		case 12:
			keyBoardTypechoice.select(12);
			break;
		case 13:
			keyBoardTypechoice.select(13);
			break;
		case 14:
			keyBoardTypechoice.select(14);
			break;
		default:
			// Any other stored number throws out of the constructor, so the dialog is never shown.
			throw new IllegalArgumentException("Unknown keyboard type " + applicationPreferences.getKeyboardType());

		}

	}

	public void actionPerformed(ActionEvent e) {

		// to Enable logging or not and take Action if it is done....
		boolean ok = true;
		if (e.getSource() == oKButton) {
			ok = true;
			if (keyBoardTypechoice.getSelectedIndex() >= 0) {
				// Only a selection different from the last applied label is sent to the console.
				if (changeKeyboardLocale()) {
					try {
						// The console is told first; the local mapping changes only if that send
						// did not throw.
						sc.rca.broadCastKeyboardType(curmapping);
						sc.setCurhardmapping(curmapping);
					} catch (IOException ex) {
						LoggerMediator.DEFAULT_STREAM.println(ex);
						ok = false;
						keyboardType = "";
						failToSetKbdType();
					}
				}
			}
			// Both lists hold the same items, so equal text means the same letter was chosen
			// twice; the dialog then stays open.
			if (cmbFullScreenExitKeys.getSelectedItem().equals(cmbSingleMouseExitKeys.getSelectedItem())) {
				String msg = T.__(
						"Exit key combination for \"Target Screen Resolution Mode\" and \"Single Mouse Mode\" cannot be same.");
				ConfirmDialog cd = new ConfirmDialog(msg, T.__("Error!"), 0, true);
				cd.setLocationRelativeTo(this);
				cd.setVisible(true);
				ok = false;
			}
			// Any failure above, from the keyboard send or from the hotkey check, skips the
			// logging change and the save.
			if (ok) {
				loggingEnabled = chkEnableLogging.getState();
				// Logging settings are changed while holding the LoggerQueue singleton's monitor.
				synchronized (LoggerQueue.getInstance()) {
					if (loggingEnabled) {
						LoggerMediator.setLevel(1000);
						LoggerMediator.setLogToFile(true);
					} else {
						LoggerMediator.setLogToFile(false);
					}
				}
				// Hidden rather than disposed, which ends the modal wait in the constructor before
				// preferences are written.
				optionDialog.setVisible(false);
				savePreferences();
			}
		} else if (e.getSource() == cancelButton) {
			// dispose the dialog
			optionDialog.dispose();
			dialogDisposed = true;
		}
	}

	/**
	 * Returns true and updates keyboardType and curmapping only when the selected label differs
	 * from the last applied one; for example, picking "Japanese" sets Locale.JAPAN and adds the
	 * console's Japanese macro.
	 */
	private boolean changeKeyboardLocale() {
		boolean diff = false;
		if (keyboardType.equals(keyBoardTypechoice.getSelectedItem()))
			diff = false;
		else {
			diff = true;
			keyboardType = keyBoardTypechoice.getSelectedItem();
			// Labels are matched in keyboardLocaleType order, so any change to that array must be
			// mirrored here.
			if (keyboardType.equals(keyboardLocaleType[0]))
				curmapping = Locale.US;
			else if (keyboardType.equals(keyboardLocaleType[1]))
				curmapping = Locale.FRANCE;
			else if (keyboardType.equals(keyboardLocaleType[2]))
				curmapping = Locale.GERMAN;
			else if (keyboardType.equals(keyboardLocaleType[3])) {
				curmapping = Locale.JAPAN;
				sc.addJpRoMacro();
			} else if (keyboardType.equals(keyboardLocaleType[4]))
				curmapping = Locale.UK;
			else if (keyboardType.equals(keyboardLocaleType[5])) {
				curmapping = Locale.KOREA;
				sc.addHangulMacro();
			} else if (keyboardType.equals(keyboardLocaleType[6]))
				curmapping = KeyHIDValue.BELGIUM;
			else if (keyboardType.equals(keyboardLocaleType[7]))
				curmapping = KeyHIDValue.NORWAY;
			else if (keyboardType.equals(keyboardLocaleType[8]))
				curmapping = KeyHIDValue.DENMARK;
			else if (keyboardType.equals(keyboardLocaleType[9]))
				curmapping = KeyHIDValue.SWEDEN;
			else if (keyboardType.equals(keyboardLocaleType[10]))
				curmapping = KeyHIDValue.SWITZERLAND_GERMAN;
			else if (keyboardType.equals(keyboardLocaleType[11]))
				curmapping = KeyHIDValue.HUNGARY;
			else if (keyboardType.equals(keyboardLocaleType[12]))
				curmapping = KeyHIDValue.SPAIN;
			else if (keyboardType.equals(keyboardLocaleType[13]))
				curmapping = Locale.ITALY;
			else if (keyboardType.equals(keyboardLocaleType[14]))
				curmapping = KeyHIDValue.SLOVENIA;
		}

		return diff;
	}

    private void failToSetKbdType() {
        String cmsg = T.__("Unable to set keyboard type");
        // Shown centred on the console rather than on this dialog.
        ConfirmDialog cd = new ConfirmDialog(cmsg, T.__("Error"), 64, true);
        cd.setLocationRelativeTo(sc);
        cd.setVisible(true);
    }

    protected void savePreferences() {
        // Stores whole item texts such as "Ctrl+Alt+M"; the init methods later read them back by
        // splitting at the last '+'.
        applicationPreferences.setKeyboardType(Util.getLanguageNumber(curmapping));
        applicationPreferences.setKeyboardMenuHotkey(cmbFullScreenExitKeys.getSelectedItem());
        applicationPreferences.setSingleMouseExitHotkey(cmbSingleMouseExitKeys.getSelectedItem());
    applicationPreferences.setEnableLogging(loggingEnabled);
    }

    public void itemStateChanged(ItemEvent e) {

    }

    /**
     * Returns the dialog created by initialize during construction.
     */
    public OptionDialog getOptionDialog() {
        return optionDialog;
    }

}
