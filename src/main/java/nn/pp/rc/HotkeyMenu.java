/*
 * Builds a popup menu of hotkey entries from parallel arrays of names and definitions, plus a
 * plain non-popup menu holding a second copy of each entry. Definitions starting with "kvm" become
 * port-switch items only when isKvmControl is true; all others become key-macro items only when it
 * is false. A key item parses its definition into hex key codes. On click it optionally asks for
 * confirmation, presses the codes in order through the key handler, treats 0xf0 to 0xf3 as
 * delimiters, and releases the held keys in reverse order. Malformed entries are logged and
 * skipped.
 */
package nn.pp.rc;

import java.awt.Menu;
import java.awt.MenuItem;
import java.awt.PopupMenu;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.PrintStream;
import java.text.MessageFormat;
import java.text.ParseException;
import java.util.EmptyStackException;
import java.util.Stack;
import java.util.StringTokenizer;
import java.util.Vector;

import nn.pp.rckbd.KeyEventHandler;

public class HotkeyMenu extends PopupMenu {

	public static final boolean debug = false;

	ServerConsolePanelBase frame;
	KeyEventHandler keh;
	PrintStream logger;
	private MenuItem kxCADItem = null;

	/**
	 * Milliseconds that sendkeys sleeps at each pause delimiter.
	 */
	int keypause;
	/**
	 * Counts the entries actually added; isEmpty reports true while it is zero.
	 */
	int itemCount=0;
	/**
	 * Gets its own item instances, because adding an AWT MenuItem to a second menu removes it from
	 * the first.
	 */
	Menu plain_menu = new Menu();

	/**
	 * Delimiter codes inside a definition. 0xf0 keeps the keys held, 0xf1 releases all held keys,
	 * 0xf2 pauses, and 0xf3 releases only the most recently pressed key.
	 */
	static final int KEYDELI_ADD=0xf0;
	static final int KEYDELI_SEPERATE=0xf1;
	static final int KEYDELI_PAUSE=0xf2;
	static final int KEYDELI_RELEASE_LAST=0xf3;

	public HotkeyMenu(String menuLabel,
					  ServerConsolePanelBase frame,
					  KeyEventHandler keh,
					  String names[],
					  String definitions[],
					  String macroPrefixes[],
					  PrintStream logger_,
					  boolean isKvmControl,
					  final int keyHoldTime) {
		super(menuLabel);
		this.frame = frame;
		logger = logger_;
		this.keh = keh;
		this.keypause = keyHoldTime;

		// When the lengths differ, only the shorter count is used: 5 names and 3 definitions give
		// 3 entries. macroPrefixes is read with the same index, so it must be at least that long.
		int num = names.length;
		if (num != definitions.length) {
			logger.println(T.__("Console: WARNING: hotkey definition mismatch, some buttons will be ignored"));
			num = Math.min(names.length, definitions.length);
		}

		for (int ii = 0; ii < num; ii++) {
			try {
				MenuItem menuItem=null;
				MenuItem plainMenuItem=null;
				// Null or empty definitions are skipped without being counted.
				if (definitions[ii] != null && definitions[ii].length()!=0) {
				       if (definitions[ii].startsWith("kvm")) {
                                                if (isKvmControl) {
                                                        menuItem = new KvmPortItem(names[ii], definitions[ii]);
							plainMenuItem = new KvmPortItem(names[ii], definitions[ii]);
							itemCount++;
                                                }
                                        } else {
                                                if (!isKvmControl) {
                                                        menuItem = new HotKeyItem(names[ii], definitions[ii],macroPrefixes[ii]);
							// A third copy is kept only when the first entry is a key item.
							// Otherwise kxCADItem stays null.
							if(ii==0)
								kxCADItem = new HotKeyItem(names[ii], definitions[ii],macroPrefixes[ii]);
							plainMenuItem = new HotKeyItem(names[ii], definitions[ii],macroPrefixes[ii]);
							itemCount++;
                                                }
                                        }
					// menuItem is still null when the entry does not match the kvm mode, so
					// nothing is added or counted.
					if(menuItem != null){
						add(menuItem);
						plain_menu.add(plainMenuItem);
					}

				}
			}
			catch (java.text.ParseException ex) {
				// A ParseException from any item constructor drops only that entry. itemCount is
				// not raised, because the throw happens before the increment.
				logger.println(T.__("Console: hotkey error:") + " " + ex);
				logger.println(T.__("Console: hotkey configuration error: ignored!"));
			}

		}
	}

	/**
	 * Each call relabels and returns the same shared menu instance.
	 */
	public Menu getPlainMenu(String label) {
		// This menu is just a plain list, so no submenus here
		plain_menu.setLabel(label);
		return plain_menu;
	}

        public boolean isEmpty(){
		if(itemCount > 0)
			return false;
		else
			return true;
	}

	public void __(){
	}

	public MenuItem getKxCADItem(){
		return kxCADItem;
	}

	/**
	 * For a definition like "kvm 3", the second whitespace token is parsed as a decimal short and
	 * becomes port 3. A missing, non-numeric or out-of-range token becomes a ParseException.
	 * Tokens after the second are ignored.
	 */
	class KvmPortItem extends MenuItem implements ActionListener {

	  short portno;

	  public KvmPortItem(String itemName, String definition) throws ParseException{
		super(itemName);
		StringTokenizer st = new StringTokenizer (definition);
		try {
		  st.nextToken ();          // skip "kvm"
		  portno = Short.parseShort (st.nextToken(), 10);
		}
                catch (Exception e) {
		  throw new ParseException (definition, 0);
		}
		addActionListener(this);
	  }

	  public void actionPerformed (ActionEvent e) {
		frame.console.switchKvmPort (portno);
	  }
  }                                     // End internal class "KvmPortItem"

  	class HotKeyItem extends MenuItem  implements ActionListener {
		private static final String CONFIRM = "confirm";

	  private Vector codes;
	  private boolean confirm;

	  /**
	   * No label is passed to super. setButtonKey sets it after parsing the name.
	   */
	  public HotKeyItem(String itemName, String definition, String macroPrefix) throws ParseException {
		setButtonKey (itemName, definition, macroPrefix);
		addActionListener(this);
	  }

	  public void actionPerformed (ActionEvent e) {

		boolean doIt = true;
		// The keys are sent only if the dialog's ok flag is set.
		if (confirm) {
		  ConfirmDialog cd = new ConfirmDialog(MessageFormat.format(T.__("Do you really want to send \"{0}\"?"), new Object[] { getLabel() }),
											   T.__("Send Key"), 1, true);
		  cd.show();
		  doIt = cd.ok;
		  cd.dispose();
		  cd=null;
		}
		if (doIt) {
			sendkeys();
		}
	  }

		/**
		 * Walks codes in order, pushing and pressing each ordinary code. For codes A f0 B f1 C, it
		 * presses A and B, releases B then A, then presses C; the final release lets go of C. For
		 * A B f3 C, it releases B before pressing C, and A and C are released at the end.
		 */
		public void sendkeys(){
		  Stack keyStack = new Stack();
		  for (int i=0; i<codes.size(); i++) {

			Short keycode = (Short) codes.elementAt(i);

			switch (keycode.shortValue()) {
				case KEYDELI_ADD:
					break;
				case KEYDELI_SEPERATE:
					releaseStackKeys(keyStack);
					break;

				case KEYDELI_PAUSE:
					try {
						// Held keys stay pressed during the pause. An interrupt only shortens the
						// pause.
						Thread.sleep(keypause);
					}
					catch (Exception exc) {
					}
					break;

				case KEYDELI_RELEASE_LAST:
					releaseLastStackKey(keyStack);
					break;

				default:
					keyStack.push(keycode);
					keh.internalPressed(keycode.shortValue(), KeyEventHandler.KEYBOARD);
					break;
				}
			}
		  // Releases whatever is still held, so no key stays down after the macro.
		  releaseStackKeys (keyStack);
		}//method end


		/**
		 * Release the keys in the stack.
		 */
		private void releaseStackKeys (Stack keyStack)
		{
		  try {
			// Pops until the stack is empty and throws, releasing keys in the reverse of their
			// press order.
			while (true) {
			  Short keycode = (Short) keyStack.pop();
			  keh.released(keycode.shortValue(), KeyEventHandler.KEYBOARD);
			}
		  } catch (EmptyStackException exc) {}
		}

		private void releaseLastStackKey (Stack keyStack)
		{
		  // Does nothing when no key is held.
		  try {
			 Short keycode = (Short) keyStack.pop();
			 keh.released(keycode.shortValue(), KeyEventHandler.KEYBOARD);
		  } catch (EmptyStackException exc) {}
		}

		/** Set the key to be send when this button is pressed.
		 * @param name
		 * @param definition The hexadecimal X windows key codes, separated with spaces
		 */
		private void setButtonKey(String name, String definition, String macroPrefix) throws ParseException{
			if (name != null && name.length() != 0) {
				name = name.trim();
				confirm = false;
				// A name such as "confirm Reboot" turns on confirmation and is labelled "Reboot".
				// Because only startsWith is tested, "confirmation" also matches and leaves
				// "ation".
				if (name.startsWith(CONFIRM)) {
		  			confirm = true;
		  			name = name.substring(CONFIRM.length()).trim();
				}
				// With prefix "M1" and name "Reboot", the label becomes "M1 (Reboot)".
				if(macroPrefix != null && macroPrefix.length() > 0){
					setLabel(macroPrefix + " " + "(" + name + ")");
				}
				else{
					setLabel(name);
				}
				codes = new Vector();
				StringTokenizer st = new StringTokenizer(definition);
		 		while (st.hasMoreTokens()) {
		  			try {
						// Each token is read as hexadecimal, so "f2" gives 242, the pause
						// delimiter. Any token that is not hex rejects the whole definition.
						int keycode = Integer.parseInt(st.nextToken(), 16);
						codes.addElement(new Short((short) keycode));
		  			}
		  			catch (NumberFormatException exc) {
						throw new ParseException(definition, 0);
		  			}
				}
			}
			else
				throw new ParseException(name, 0);
	  	}
	}                                       // End internal class "HotKeyItem"

}
