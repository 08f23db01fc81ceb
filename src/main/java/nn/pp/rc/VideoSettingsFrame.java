/*
 * A video settings dialog that shows device video parameters as sliders and sends changes through
 * an RFBproto connection. getAsWindow builds the dialog lazily: it climbs to the enclosing Frame,
 * creates a Dialog, then adds slider panels and buttons to one GridBagLayout. Moving a slider
 * sends its event code and value unless monitor mode is on. Settings pushed in through
 * updateVideoSettings reset slider values and bounds. Showing the dialog sends an immediate
 * settings request; hiding it sends a refuse request and disposes the dialog, which stays in
 * myFrame for reuse.
 */
package nn.pp.rc;

import java.awt.Adjustable;
import java.awt.Button;
import java.awt.Component;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Label;
import java.awt.Point;
import java.awt.Scrollbar;
import java.awt.SystemColor;
import java.awt.Window;
import java.awt.event.AdjustmentEvent;
import java.awt.event.AdjustmentListener;
import java.awt.event.MouseEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.IOException;
import java.io.PrintStream;
import java.text.MessageFormat;
import java.util.Enumeration;
import java.util.Vector;

/**
 * The Frame itself is never shown; all components live in the Dialog held by myFrame, and
 * setVisible acts on that Dialog.
 */
public class VideoSettingsFrame extends java.awt.Frame implements java.awt.event.AdjustmentListener
{
	/**
	 * getAsWindow reassigns this field while walking up to the enclosing Frame; origParent keeps
	 * the component given to the constructor for setLocationRelativeTo.
	 */
	Component parent;
	Component origParent;
	PrintStream logger;
	boolean monitorMode;
	boolean debug = false;
	Dialog myFrame;
	GridBagLayout gbl;
	RFBproto proto;
	/**
	 * Compared against each button's and panel's perm_level (1 or 2) to decide whether that
	 * control is enabled.
	 */
	int perms;
	boolean type_full;
	String boardname;
	private VideoSettings videoSettings;
	Vector panels;
	/**
	 * x_res from the last update; adjustmentValueChanged uses it to recompute the horizontal
	 * offset bound while the clock slider is dragged.
	 */
	int xRes;
	VSButton saveBtn;
	VSButton cancelBtn;
	VSButton resetCurBtn;
	VSButton resetAllBtn;
	VSButton resetPortBtn;
	VSMouseAdapter mouseAdapter = new VSMouseAdapter();
	java.awt.Label resInfoLbl;
	/**
	 * Next free grid row: each slider panel takes one, and the button rows go at yPos and yPos +
	 * 3.
	 */
	int yPos = 0;
	/**
	 * Codes 0 to 12 name slider settings and 13 to 19 name actions; each is sent as the event byte
	 * and also keys the panel lookup in getPanel. VSBrightness and VSBrightnessRed share 0.
	 */
	public final static byte VSBrightness = 0;
	public final static byte VSBrightnessRed = 0;
	public final static byte VSBrightnessGreen = 1;
	public final static byte VSBrightnessBlue = 2;
	public final static byte VSContrastRed = 3;
	public final static byte VSContrastGreen = 4;
	public final static byte VSContrastBlue = 5;
	public final static byte VSClock = 6;
	public final static byte VSPhase = 7;
	public final static byte VSXOffset = 8;
	public final static byte VSYOffset = 9;
	public final static byte VSAutoColorCalib = 10;
	public final static byte VSAutoAutoAdjust = 11;
	public final static byte VSNoiseFilter = 12;

	public final static byte VSResetAll = 13;
	public final static byte VSResetCurrent = 14;
	public final static byte VSResetPort = 15;
	public final static byte VSSaveSettings = 16;
	public final static byte VSCancelSettings = 17;
	public final static byte VSAutoAdjust = 18;
	public final static byte VSColorCalibration = 19;
	/**
	 * Hard upper bound of the clock slider; updateVideoSettings lets the slider reach at most 500
	 * above the current clock, never beyond this.
	 */
	public static final int clockMax    = 4096;
	public static final int clockRange  = 500;

	/**
	 * Only stores arguments; no component exists until getAsWindow runs.
	 */
	public VideoSettingsFrame(Component frame, String boardname, PrintStream logger, boolean debug, boolean monitorMode, int perms, boolean type_full)
	{
		this.parent = frame;
		this.origParent = frame;
		this.logger = logger;
		this.debug = debug;
		this.monitorMode = monitorMode;
		this.perms = perms;
		this.boardname = boardname;
		this.type_full = type_full;
		myFrame = null;
	}

	public void setVisible(boolean visible)
	{
		Window w = getAsWindow();
		// The immediate request is sent only when the window is not already showing, so repeated
		// show calls do not resend it.
		if (visible&&!w.isShowing()) {
			setLocation(w);
			if (proto != null) {
				try {
					proto.writeVideoSettingsRequest(RFBproto.VSRequestNow);
				} catch (IOException e) {
					if (debug)
						logger.println(T.__("Could not send VideoSettings request"));
				}
			}
		} else if (!  visible) {
			if (proto != null) {
				try {
					proto.writeVideoSettingsRequest(RFBproto.VSRequestRefuse);
				} catch (IOException e) {
					if (debug)
						logger.println(T.__("Could not send VideoSettings request"));
				}
			}
		}

		w.setVisible(visible);

		// After dispose, myFrame stays non-null, so the next getAsWindow returns the same Dialog
		// with its panels instead of rebuilding.
		if (! visible)
			w.dispose();
	}

	/**
	 * Aligns the window's bottom-right corner with the parent's. For example, a parent at (100,50)
	 * of size 800x600 and a dialog of 300x200 give (600,450). getLocationOnScreen throws if the
	 * parent is not showing.
	 */
	protected void setLocation( Window w)
	{
		Point p;

		p = parent.getLocationOnScreen();
		Dimension d = parent.getSize();
		Dimension myD = w.getSize();

		p.translate(d.width-myD.width,d.height-myD.height);
		w.setLocation(p);
	}
	
	/**
	 * Unlike setVisible(false), this sends no refuse request to the device.
	 */
	public void close()
	{
		if (myFrame != null) {
			myFrame.setVisible(false);
			myFrame.dispose();
		}
	}

	/**
	 * Panel factories must run after gbl and myFrame exist, because the VSPanel constructor adds
	 * its components to them. The argument after the row is the permission level needed to enable
	 * the slider.
	 */
	protected VSPanel getBrightnessRedPanel(int row, boolean displayValue)
	{
		return (new VSPanel(T.__("Brightness Red"), VSBrightnessRed, 0, 127, 1, 1, this, gbl, row, 1, displayValue));

	}

	protected VSPanel getBrightnessGreenPanel(int row, boolean displayValue)
	{
		return (new VSPanel(T.__("Brightness Green"),VSBrightnessGreen, 0, 127, 1, 1, this, gbl, row, 1, displayValue));

	}
	
	protected VSPanel getBrightnessBluePanel(int row, boolean displayValue)
	{
		
		return (new VSPanel(T.__("Brightness Blue"), VSBrightnessBlue, 0, 127, 1, 1, this, gbl, row, 1, displayValue));

	}
	
	protected VSPanel getContrastRedPanel(int row, boolean displayValue)
	{
		return (new VSPanel(T.__("Contrast Red"), VSContrastRed, 0, 255, 1, 1, this, gbl, row, 1, displayValue));

	}
	
	protected VSPanel getContrastGreenPanel(int row, boolean displayValue)
	{
		return (new VSPanel(T.__("Contrast Green"), VSContrastGreen, 0, 255, 1, 1, this, gbl, row, 1, displayValue));

	}

	protected VSPanel getContrastBluePanel(int row, boolean displayValue)
	{
		return (new VSPanel(T.__("Contrast Blue"), VSContrastBlue, 0, 255, 1, 1, this, gbl, row, 1, displayValue));

	}

	/**
	 * The range starts at 0 to clockMax and is narrowed by updateVideoSettings once real settings
	 * arrive; changing the clock needs permission level 2.
	 */
	protected VSPanel getClockPanel(int row, boolean displayValue)
	{
		return (new VSPanel(T.__("Clock"), VSClock, 0, clockMax, 1, 1, this, gbl, row, 2, displayValue));

	}

	protected VSPanel getPhasePanel(int row, boolean displayValue)
	{
		return (new VSPanel(T.__("Phase"), VSPhase, 0, 31, 1, 1, this, gbl, row, 2, displayValue));

	}

	protected VSPanel getVOffsetPanel(int row, boolean displayValue)
	{
		return (new VSPanel(T.__("Vertical Offset"), VSYOffset, 0, 128, 1, 1, this, gbl, row, 1, displayValue));

	}	
	protected VSPanel getHOffsetPanel(int row, boolean displayValue)
	{
		return (new VSPanel(T.__("Horizontal Offset"), VSXOffset, 0, 512, 1, 1, this, gbl, row, 1, displayValue));

	}
	

	protected VSPanel getNoiseFilterPanel(int row, boolean displayValue)
	{
		return (new VSPanel(T.__("Noise Filter"), VSNoiseFilter, 0, 7, 1, 1, this, gbl, row, 1, displayValue));

	}

	protected VSPanel getAutoColorCalibPanel(int row, boolean displayValue)
	{
		//a slider with only two states
		return (new VSPanel(T.__("Auto Color Calib"), VSAutoColorCalib, 0, 1, 1, 1, this, gbl, row, 1, displayValue));

	}

	/**
	 * Call order sets the row order. The full type adds nine rows first; otherwise only the two
	 * offset panels appear, at rows 0 and 1. Both offset panels are always added.
	 */
	protected void addVDOControls()
	{
		if (type_full) {
			panels.addElement(getNoiseFilterPanel(yPos++,true));
			panels.addElement(getBrightnessRedPanel(yPos++,true));
			panels.addElement(getBrightnessGreenPanel(yPos++,true));
			panels.addElement(getBrightnessBluePanel(yPos++,true));
			panels.addElement(getContrastRedPanel(yPos++,true));
			panels.addElement(getContrastGreenPanel(yPos++,true));
			panels.addElement(getContrastBluePanel(yPos++,true));
			panels.addElement(getClockPanel(yPos++,true));
			panels.addElement(getPhasePanel(yPos++,true));
		}
		panels.addElement(getHOffsetPanel(yPos++,true));
		panels.addElement(getVOffsetPanel(yPos++,true));
	}

	/**
	 * Reset buttons need permission level 2 and ask for confirmation; save and undo need level 1
	 * and do not. Empty grid rows between yPos and yPos + 3 take no height in GridBagLayout, so
	 * the offset only places the second row below the first.
	 */
	protected void addButtonPanel()
	{
		resetCurBtn = new VSButton(T.__("Reset this Mode"), VSResetCurrent, this, 2, T.__("Do you really want to reset this mode to its factory setting?"));
		resetCurBtn.addMouseListener(mouseAdapter);
		resetAllBtn = new VSButton(T.__("Reset All Modes"), VSResetAll, this, 2, T.__("Do you really want to reset all settings to their factory setting?"));
		resetAllBtn.addMouseListener(mouseAdapter);
		resetPortBtn = new VSButton(T.__("Reset this Port"), VSResetPort, this, 2, T.__("Do you really want to reset all port specific settings to their factory setting?"));
		resetPortBtn.addMouseListener(mouseAdapter);
		saveBtn = new VSButton(T.__("Save Changes"), VSSaveSettings, this, 1);
		saveBtn.addMouseListener(mouseAdapter);
		cancelBtn = new VSButton(T.__("Undo Changes"), VSCancelSettings, this, 1);
		cancelBtn.addMouseListener(mouseAdapter);
		// Alignment 1 is Label.CENTER; the text is filled in by updateVideoSettings.
		resInfoLbl = new  java.awt.Label("",1);
		

		setConstraints(gbl, resetCurBtn, 1, yPos, 1, 1, 1, 10, 10, GridBagConstraints.EAST);
		setConstraints(gbl, resetPortBtn, 2, yPos, 1, 1, 1, 10, 10, GridBagConstraints.CENTER);
		setConstraints(gbl, resetAllBtn, 3, yPos, 1, 1, 1, 10, 10, GridBagConstraints.WEST);
		
		setConstraints(gbl, saveBtn, 0, yPos + 3, 1, 1, 1, 10, 10, GridBagConstraints.WEST);
		setConstraints(gbl, cancelBtn, 4, yPos + 3, 1, 1, 1, 10, 10, GridBagConstraints.EAST);
		setConstraints(gbl, resInfoLbl, 1, yPos + 3, 3, 1, 1, 10, 10, GridBagConstraints.EAST);

		myFrame.add(resetAllBtn);
		myFrame.add(resetCurBtn);
		myFrame.add(resetPortBtn);
		myFrame.add(saveBtn);
		myFrame.add(cancelBtn);
		myFrame.add(resInfoLbl);

	}

	public Window getAsWindow()
	{

		if (myFrame == null) {
			// Stops at the first Frame ancestor; the walk leaves parent pointing at it for the
			// Dialog owner and for setLocation.
			while (!(parent instanceof Frame)&& null!=(parent=parent.getParent()))
				continue;
			
			myFrame = new Dialog((Frame)parent);
			gbl = new GridBagLayout();
			panels = new Vector();
			// gbl and panels must exist before the add calls, which use both; pack comes after all
			// components are added so it sizes to them.
			addVDOControls();
			addButtonPanel();
			myFrame.setLayout(gbl);
			myFrame.setBackground(SystemColor.scrollbar);
			myFrame.setTitle(T.__("Video Settings"));
			myFrame.pack();

			myFrame.addWindowListener(new WindowAdapter() {
				  public void windowClosing(WindowEvent evt) {
					   // Goes through the outer setVisible so closing by the window decoration
					   // also sends the refuse request and disposes.
					   setVisible(false);
				  }
			 });

			myFrame.setLocationRelativeTo(origParent);
			// Fills the new sliders from the settings the connection already holds.
			if (proto != null)
				updateVideoSettings(proto.vs);

		}
		return (myFrame);
	}

	public void setRFBproto(RFBproto pr)
	{
		proto = pr;
	}

	public void setMonitorMode(boolean mon)
	{
		monitorMode = mon;
	}

	public void updateVideoSettings(VideoSettings vs)
	{
		VSPanel p;
		videoSettings = vs;

		// The settings are still stored for getVsKx, but sliders are filled later by getAsWindow
		// from proto.vs.
		if (myFrame == null)// in case we don't have a window yet (not yet initialized)
			return;

		if ((p = getPanel(VSBrightnessRed)) != null) {
			p.update(vs.brightnessRed);
		}

		if ((p = getPanel(VSBrightnessGreen)) != null) {
			p.update(vs.brightnessGreen);
		}

		if ((p = getPanel(VSBrightnessBlue)) != null) {
			p.update(vs.brightnessBlue);
		}

		if ((p = getPanel(VSContrastRed)) != null) {
			p.update(vs.contrast_red);
		}

		if ((p = getPanel(VSContrastGreen)) != null) {
			p.update(vs.contrast_green);
		}

		if ((p = getPanel(VSContrastBlue)) != null) {
			p.update(vs.contrast_blue);
		}

		if ((p = getPanel(VSClock)) != null) {
			// Clock must exceed the horizontal resolution by at least 2. For example, x_res 1024
			// and clock 1344 give the range 1026 to 1844; clock 3800 would give 4300, capped to
			// 4096.
			int min = vs.x_res + 2;
			int max = vs.clock + 500;
			if (max > clockMax) {
				max = clockMax;
			}
			p.updateMinMax(min, max);
			p.update(vs.clock);
		}
		
		if ((p = getPanel(VSPhase)) != null) {
			p.update(vs.phase);
		}

		// the horizontal offset has to be smaller that vs.clock-vs.xres; as there is only xOffset needed with clock - we update the xOffset respectively
		if ((p = getPanel(VSXOffset)) != null) {
			// With clock 1344 and x_res 1024, the offset may run from 0 to 318.
			p.updateMinMax(0, vs.clock - vs.x_res - 2);
			p.update(vs.x_offset);
		}
		xRes=vs.x_res;

		if ((p = getPanel(VSYOffset)) != null) {
			p.updateMinMax(0, vs.y_max_offset);
			p.update(vs.y_offset);
		}
		
		if ((p = getPanel(VSNoiseFilter)) != null) {
			p.update(vs.noiseFilter);
		}

		if (resInfoLbl != null) {
			// MessageFormat formats the integers with the locale's number format, so large widths
			// may show grouping separators.
			resInfoLbl.setText(MessageFormat.format(T.__("{0}x{1} {2}Hz"),  new Integer[] {new Integer(vs.x_res), new Integer(vs.y_res), new Integer(vs.refresh)}));
			resInfoLbl.setAlignment(1);// center
		}
	}

	/**
	 * Every VSPanel forwards its events here, but only clock slider moves matter: they reset the
	 * horizontal offset maximum to the live clock minus the cached xRes minus 2. The offset panel
	 * exists whenever the clock panel does, since addVDOControls always adds it.
	 */
	public void adjustmentValueChanged(AdjustmentEvent evt) {
		VSPanel vsp=getPanel(VSClock);
		if (vsp != null && evt.getSource()==vsp.getAdjustmentSource()) {
			getPanel(VSXOffset).updateMinMax(0, (short)(evt.getValue())-xRes-2);
		}
	}

	/**
	 * Does nothing without a connection; a failed write is only logged, and only in debug mode.
	 */
	public void sendEvent(byte event, short value)
	{
		if (null != proto) {
			try {
				proto.writeVideoSettingsEvent(event, value);
			} catch (IOException e) {
				if (debug)
					logger.println(T.__("Could not send VideoSettings event"));
			}
		}
	}

	/**
	 * Linear search returning the first panel with the given event code; returns null before
	 * getAsWindow has built the panels.
	 */
	protected VSPanel getPanel(int vsPanelType)
	{
		VSPanel p;

		if (panels == null)
			return (null);

		for (Enumeration myPanels = panels.elements(); myPanels.hasMoreElements();) {
				p = (VSPanel) myPanels.nextElement();
				if (p.getEventType() == vsPanelType)
				return (p);
		}
		return (null);
	}

	/**
	 * Every component gets a 20-pixel right inset. The buttons pass 1 as the fill value, which is
	 * GridBagConstraints.BOTH.
	 */
	protected void setConstraints(GridBagLayout gbl, Component cp, int xGrid, int yGrid, int w, int h, int filling, double wX, double wY, int anchor)
	{
		GridBagConstraints c = new GridBagConstraints();

		c.gridx = xGrid;// col
		c.gridy = yGrid;// row
		c.gridwidth = w;
		c.gridheight = h;
		c.fill = filling;
		
		c.weightx = wX;
		c.weighty = wY;
	
		c.anchor = anchor;
		c.insets = new Insets(0, 0, 0, 20);

		gbl.setConstraints(cp, c);
	}

	/**
	 * Logs whether a panel was found; an unknown event code only produces a debug message.
	 */
	protected void updateMinMax(int min, int max, byte event)
	{
		VSPanel panel = (VSPanel) null;

		if ((panel = getPanel(event)) != null) {
			LoggerMediator.logDebug("Updating min,max of event " + event + " to " + min + ":" + max);
			panel.updateMinMax(min, max);
		} else {
			LoggerMediator.logDebug("Could not find panel for event " + event);
		}
	}

	/**
	 * Hook called after every slider change; it is empty here and can be overridden because it is
	 * protected.
	 */
	protected void scrollValueChanged(Scrollbar scroll)
	{
	}

	/**
	 * Returns the last settings passed to updateVideoSettings, or null before the first call.
	 */
	public VideoSettings getVsKx()
	{
		return (videoSettings);
	}

	/**
	 * Its enabled state is fixed at construction from the frame's perms; a null confirm text means
	 * clicks act without asking.
	 */
	class VSButton extends Button
	{
		private byte event;
		private String confirm = (String) null;
		private VideoSettingsFrame parent;
		private int perm_level;

		public VSButton(String title, byte event, VideoSettingsFrame parent, int perm_level)
		{
			super(title);
			this.event = event;
			this.parent = parent;
			this.perm_level = perm_level;
			evalPerm();
		}

		public VSButton(String title, byte event, VideoSettingsFrame parent, int perm_level, String confirm)
		{
			super(title);
			this.event = event;
			this.parent = parent;
			this.confirm = confirm;
			this.perm_level = perm_level;
			evalPerm();
		}

		private void evalPerm()
		{
			// For example, with perms 1 the three reset buttons (level 2) are disabled, while save
			// and undo (level 1) are enabled.
			if (parent.perms < perm_level) {
				setEnabled(false);
			} else {
				setEnabled(true);
			}
		}

		public byte getEvent()
		{
			return (event);
		}

		public String getConfirm()
		{
			return (confirm);
		}

		
	}
	
	class VSMouseAdapter extends java.awt.event.MouseAdapter
	{

		public void mouseClicked(MouseEvent evt)
		{
			// The cast relies on this adapter being registered only on VSButtons, as
			// addButtonPanel does.
			VSButton b = (VSButton) evt.getSource();

			// In monitor mode clicks are ignored entirely, matching the sliders, which also stop
			// sending in that mode.
			if (monitorMode) {
				return;
			}

			if (b.getConfirm() != null) {

				ConfirmDialog cd = new ConfirmDialog(b.getConfirm(),
						T.__("Confirmation"),
						1,
						true);
				
				cd.show();
				// The result is read after show returns and before dispose; a negative answer
				// sends nothing.
				boolean myresult = cd.ok;
				cd.dispose();
				cd = null;

				if (myresult == false)
					return;

			}

			if (null != proto) {
				try {
					// Action buttons carry no value, so 0 is sent with the event code.
					proto.writeVideoSettingsEvent(b.getEvent(), (short) 0);
				} catch (IOException e) {
					if (debug)
						logger.println(T.__("Could not send VideoSettings event"));
				}
			}
		}
	}

	/**
	 * One row made of a title label, a horizontal scrollbar and an optional value label. The
	 * scrollbar starts disabled and is enabled on the first update only if perms reach this
	 * panel's level.
	 */
	class VSPanel implements AdjustmentListener
	{

		private MyScrollbar scroll;
		private Label label;
		private MyLabel value;
		private byte event;
		private VideoSettingsFrame parent;
		private int perm_level; // at which level should the slider be set to enabled without adjusting it?
		Vector adjustmentListeners = new Vector();

		public VSPanel(String title, byte vsEvent, int start, int end, int unitInc, int blockInc, VideoSettingsFrame parent, GridBagLayout gbl, int yGrid, int perm_level
		)
		{
			this(title, vsEvent, start, end, unitInc, blockInc, parent, gbl, yGrid, perm_level, true);
		}

		public VSPanel(String title, byte vsEvent, int start, int end, int unitInc, int blockInc, VideoSettingsFrame parent, GridBagLayout gbl, int yGrid, int perm_level, boolean displayValue)
		{
			this.event = vsEvent;
			this.parent = parent;
			this.perm_level = perm_level;

			label = new Label(title, 1);
			value = new MyLabel(T.__("N/A"), Label.RIGHT);
			// AWT caps a scrollbar's value at maximum minus visible amount, so with a visible
			// amount of 10 the maximum is end + 10. For example, Phase gets maximum 41, and its
			// highest reachable value is 31.
			scroll = new MyScrollbar(Scrollbar.HORIZONTAL, 0, 10, start, end + 10);
			scroll.addAdjustmentListener(this);
			scroll.setEnabled(false);
			scroll.setUnitIncrement(unitInc);

			layoutComponents(displayValue, yGrid);
		}

		private void layoutComponents(boolean displayValue, int yGrid)
		{

			setConstraints(gbl, label, 0, yGrid, 1, 1, GridBagConstraints.BOTH, 0, 0, GridBagConstraints.WEST);
			setConstraints(gbl, scroll, 1, yGrid, 1, 1, GridBagConstraints.HORIZONTAL, 10, 10, GridBagConstraints.CENTER);

			if (displayValue) {
				setConstraints(gbl, value, 2, yGrid, 1, 1, GridBagConstraints.BOTH, 0, 0, GridBagConstraints.EAST);
			}

			parent.myFrame.add(label);
			parent.myFrame.add(scroll);
			if (displayValue) {
				parent.myFrame.add(value);
			}
		}

		public void setLabelAlignment(int alignment)
		{
			label.setAlignment(alignment);
		}

		public Adjustable getAdjustmentSource()
		{
			return this.scroll;
		}
		
		public void adjustmentValueChanged(AdjustmentEvent evt)
		{
			// Every slider range, at most clockMax (4096), fits in a short.
			short x = (short) evt.getValue();
			if (!monitorMode)
				VideoSettingsFrame.this.sendEvent(event, x);
			// Lets the outer frame couple the clock slider to the horizontal offset bound.
			parent.adjustmentValueChanged(evt);
			value.setText("    " + Integer.toString(x) + "      ");
			VideoSettingsFrame.this.scrollValueChanged(scroll);
		}

		/**
		 * AWT's setValue fires no AdjustmentEvent, so values pushed from the device are not sent
		 * back. The scrollbar clamps out-of-range values, while the text shows the value as given.
		 */
		public void update(int value)
		{
			scroll.setValue(value);
			String r = "    " + Integer.toString(value) + "      ";
			this.value.setText(r);
			if (parent.perms >= perm_level)
				scroll.setEnabled(true);

		}

		public void updateMinMax(int min, int max)
		{
			scroll.setMinimum(min);
			// Adds the visible amount for the same reason as in the constructor; an offset bound
			// of 318 becomes a maximum of 328.
			scroll.setMaximum(max + scroll.getVisibleAmount());
			// Re-applies the current value, which may have been clamped into the new range, so the
			// text matches it and the slider is enabled if permitted.
			update(scroll.getValue());
		}

		public int getEventType()
		{
			return this.event;
		}

		public void setEnabled(boolean b)
		{
			scroll.setEnabled(b);
		}
	
		class MyLabel extends java.awt.Label
		{
			public MyLabel(String label, int position)
			{
				super(label, position);
			}
		}
		
		class MyScrollbar extends Scrollbar
		{
			public MyScrollbar(int orientation, int val, int thumb, int val_min, int val_max)
			{
				super(orientation, val, thumb, val_min, val_max);
			}

		}
	}
	
}
