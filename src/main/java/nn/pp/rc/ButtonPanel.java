/*
 * Builds a left-aligned toolbar from three parallel arrays: button labels, hotkey strings and
 * alternate labels. Hotkey strings beginning with "kvm" make port-switch buttons. Any other hotkey
 * string becomes a macro button whose hex key codes are pressed and released through the
 * KeyEventHandler. Entries that fail to parse are logged and left out. The panel reports a
 * preferred size that simulates the flow layout wrapping at preferred_width, and monitor mode
 * makes macro buttons do nothing.
 */
package nn.pp.rc;

import java.awt.Button;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Panel;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.PrintStream;
import java.text.MessageFormat;
import java.text.ParseException;
import java.util.EmptyStackException;
import java.util.Enumeration;
import java.util.Stack;
import java.util.StringTokenizer;
import java.util.Vector;

import nn.pp.rckbd.KeyEventHandler;

public class ButtonPanel extends Panel {

    public static final boolean debug = false;
    PrintStream     logger;
    boolean        monimode;
    /**
     * Milliseconds to sleep when a macro reaches the pause marker.
     */
    int             keypause;
    Vector          buttons = new Vector();
    private int     preferred_width = 500;
    private boolean use_preferred_width = false;

    /**
     * Marker codes inside a macro that are not sent as keys. In the hex hotkey string they appear
     * as f0 (add, no effect), f1 (separate, releases the keys held so far) and f2 (pause for
     * keypause).
     */
    static final int KEYDELI_ADD = 240;
    static final int KEYDELI_SEPERATE = 241;
    static final int KEYDELI_PAUSE = 242;

    ServerConsolePanelBase frame;
    KeyEventHandler keh;

    public ButtonPanel(ServerConsolePanelBase frame, KeyEventHandler keh,String[] labels, String[] hotkeys,
			       String[] altLabels, PrintStream logger, boolean monimode,int keypause) 
    {
    	int i;

    	this.frame = frame;
    	this.logger = logger;
    	this.monimode = monimode;
    	this.keh = keh;
    	this.keypause = keypause;
    	setLayout (new FlowLayout (FlowLayout.LEFT, 0, 0));

    	// When labels and hotkeys differ in length, only the shorter count is used. altLabels is
    	// indexed the same way and is not checked, so it needs at least that many entries.
    	int loop = labels.length;
	    if (labels.length != hotkeys.length) {
	        logger.println(T.__("Console: WARNING: hotkey definition mismatch, some buttons will be ignored"));
	        loop = Math.min(labels.length, hotkeys.length);
	    }

    	for (i=0; i<loop; i++) {
    	    Button newbutton;
    	    try {
                // A null or empty hotkey entry produces no button and no warning.
                if (hotkeys[i] == null || hotkeys[i].length() == 0)
                    continue;
                newbutton = null;
                if (hotkeys[i].startsWith("kvm")) {
                    // KVM Port Button
                    newbutton = new KvmPortButton(labels[i], hotkeys[i]);
                } else {
                    // Key Macro Button
                    newbutton = new HotKeyButton(labels[i], hotkeys[i], altLabels[i]);
                }
                add(newbutton);
                buttons.addElement(newbutton);
            } catch (ParseException e) {
                logger.println(T.__("Console: hotkey error:")+" "+e);
                // Bad configuration button is skipped
            }
        }
    }

    /**
     * Simulates FlowLayout wrapping. Widths are summed until the sum passes preferred_width, which
     * starts a new row holding just the current button. For example, three 200-wide buttons with a
     * width of 500 give 400, then 600 > 500, so there are 2 rows. The result is 500 wide and 2 *
     * (h + 1) high, where h is the first button's height. Once wrapping has happened,
     * use_preferred_width stays true.
     */
    public Dimension getPreferredSize() {
        Component[] cp = getComponents();
        if (cp.length == 0) {
            return new Dimension(0,0);
        }

        int i_h = cp[0].getPreferredSize().height;
        int i_rows = 1;
        int i_w_sum = 0;

        for (int i = 0; i < cp.length; i++) {
            int i_w = cp[i].getPreferredSize().width;
            i_w_sum = i_w_sum + i_w;

            if (i_w_sum > preferred_width) {
                use_preferred_width = true;
                i_rows++;
                i_w_sum = i_w;
            }
        }
        if (use_preferred_width) {
            i_w_sum = preferred_width;
        }

        return new Dimension(i_w_sum, i_rows * (i_h + 1));
    }

    /**
     * Resizes the panel only if a wrapped layout has already been computed; otherwise the new
     * width just affects the next preferred-size calculation.
     */
    public void setPreferredWidth(int w) {
        preferred_width = w;
        if (use_preferred_width) {
            setSize(preferred_width, this.getSize().height);
        }
    }

	/**
	 * Enables or disables the buttons in the list without changing the panel's own enabled state.
	 */
	public void setEnabled(boolean enabled) 
	{
		for (Enumeration e = buttons.elements();e.hasMoreElements();) 
		{
			((Button) e.nextElement()).setEnabled(enabled);
		}
	}

	public void setMonitorMode(boolean newmode) 
	{
		monimode = newmode;
	}
    /**
     * Parses a hotkey string such as "kvm 3" into decimal port 3. A missing or non-numeric second
     * token becomes a ParseException, so the constructor loop skips this button.
     */
    class KvmPortButton extends Button implements ActionListener {
        short portno;
	
	        public KvmPortButton( String label,String types) throws ParseException 
        {
            super(label);
            StringTokenizer st = new StringTokenizer(types);
        try 
        {
          st.nextToken(); // skip "kvm"
            portno = Short.parseShort(st.nextToken(), 10);
        } catch (Exception e) 
        {
          throw new ParseException(types, 0); // configuration error
        }
			
			    addActionListener(this);
        }

        /**
         * Port switching is not blocked by monitor mode, unlike macro buttons.
         */
        public void actionPerformed( ActionEvent e ) 
        {
    	    frame.handleFocus((Component)e.getSource());
            frame.console.switchKvmPort(portno);
        }
    }

    class HotKeyButton extends Button implements ActionListener 
  {

    		private boolean confirm;
    		private Vector codes;
    		private static final String CONFIRM = "confirm";
     
    		public HotKeyButton(String label, String hotkeys, String altLabel) throws ParseException 
     {
            setButtonKey(label, hotkeys, altLabel);
            addActionListener(this);
        }

    		/**
      			* Handle the action event. (ActionListener)
      	   */
    		public void actionPerformed(ActionEvent e) 
    		{
      	  		Short keychar;
      			boolean ok;
 					 		Stack keystack;
      
      			frame.handleFocus((Component) e.getSource());
            
      			if (monimode) 
      			{
      				return;
      			}
      
      			if (confirm) 
      			{
      				ConfirmDialog cd = new ConfirmDialog(MessageFormat.format(T.__("Do you really want to send \"{0}\"?"), new Object[] {getLabel()}), T.__("Confirmation"), 1, true);
      				cd.show();
        			ok = cd.ok;
        			cd.dispose();
        			cd = null;
        			if (!ok)
          				return;
      			}
      
      			keystack = new Stack();
      			for (int i=0;i<codes.size();i++) 
      			{
      				keychar = (Short) codes.elementAt(i);
      				switch (keychar.shortValue()) 
      				{
          				case KEYDELI_ADD:
              		break;
          				case KEYDELI_SEPERATE:
          		    	releaseStackKeys(keystack);
                        
              		break;
         				case KEYDELI_PAUSE:
              				try {
                  			Thread.sleep(keypause);
              				} catch (Exception ex) 
              				{}
              		break;
          				default:
              				keystack.push(keychar);
              				keh.internalPressed(keychar.shortValue(),KeyEventHandler.KEYBOARD);
      				}
     		}
			    releaseStackKeys(keystack);
    		}
   		
    		/**
    		 * Pops until the stack is empty, so keys are released in the reverse of the order they
    		 * were pressed, and the stack is left empty for the next group.
    		 */
    		private void releaseStackKeys(Stack keystack) 
    		{
    			Short keychar;
        try {
          while (true) 
          {
             keychar = (Short) keystack.pop();
            keh.released(keychar.shortValue(),KeyEventHandler.KEYBOARD);
          }
        } catch (EmptyStackException ex) {
          // done, all keys released
          return;
        }
       
    }

    		/* parse button label and key string */
    		private void setButtonKey(String label, String hotkeys, String altLabel)throws ParseException 
    		{
    			String keylabel;
    			if (label == null || label.length() == 0) 
    			{
    				throw new ParseException(label, 0); // configuration error
    			}
    			keylabel = label.trim();
    			confirm = false;
    			if (keylabel.startsWith(CONFIRM)) 
    			{
      				confirm = true;
      				keylabel = keylabel.substring(CONFIRM.length()).trim();
    			}
    			if (altLabel != null && altLabel.length() > 0)
      				setLabel(altLabel);
    			else
      				setLabel(keylabel);
    			codes = new Vector();
    			StringTokenizer st = new StringTokenizer(hotkeys);
    			while (st.hasMoreTokens()) 
    			{
      				try {
        				int usb = Integer.parseInt(st.nextToken(), 16);
        				codes.addElement(new Short((short)usb));
      				} catch (NumberFormatException ex) 
      				{
        				throw new ParseException(hotkeys, 0);
      				}
    			}
    		}
  	}
  }
