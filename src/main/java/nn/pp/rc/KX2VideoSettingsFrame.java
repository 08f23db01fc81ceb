/*
 * Video-settings dialog for KX2 devices: it builds the slider panels and a button and radio area,
 * fills them from VideoSettings updates, and sends property events back through proto. Showing the
 * dialog disables Apply and requests the current settings, and any slider or checkbox change
 * re-enables Apply. OK and Apply send property 16. Cancel sends 17 only while Apply is still
 * enabled, meaning changes were made but not applied. The auto color calibration checkbox exists
 * only when the capability map reports color_calibration as "yes".
 */
package nn.pp.rc;

import java.awt.Button;
import java.awt.Checkbox;
import java.awt.CheckboxGroup;
import java.awt.Component;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridLayout;
import java.awt.Label;
import java.awt.Panel;
import java.awt.Scrollbar;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.io.IOException;
import java.io.PrintStream;
import java.util.HashMap;

public class KX2VideoSettingsFrame extends VideoSettingsFrame implements
                                 ActionListener, ItemListener {
  /**
   * The buttons are created in addButtonPanel. setVisible and the change handlers use btnApply
   * without a null check, so that method must run first.
   */
  private Button btnOK = null;
  private Button btnCancel = null;
  private Button btnApply = null;
  private Checkbox  autoColorCal;
  private Checkbox  chkBestVideoMode;
  private Checkbox  chkQuickVideoMode;
  private boolean   autoCalChecked;
  private boolean   autoAAChecked;
  /**
   * May be null, in which case no capability-dependent controls are added.
   */
  private HashMap capabilityMap;
  
  public KX2VideoSettingsFrame(Component origParent, String title, PrintStream logger, boolean debug, boolean enabled, int protocolVersion, boolean disableNoiseFilter, HashMap capabiltyMap) {
    super(origParent, title, logger, debug, enabled, protocolVersion, disableNoiseFilter);
    this.capabilityMap = capabiltyMap;
  }

  protected void addButtonPanel() {
    String auto_color_cal;

    btnOK = new Button(T.__("OK"));
    btnOK.addActionListener(this);

    btnCancel = new Button(T.__("Cancel"));
    btnCancel.addActionListener(this);

    btnApply = new Button(T.__("Apply"));
    btnApply.addActionListener(this);

    // The checkbox is created only for the exact string "yes", so a missing map, a missing key or
    // any other value leaves autoColorCal null, and the rest of the class checks for that.
    if(capabilityMap != null && (auto_color_cal = (String)capabilityMap.get("color_calibration")) != null
       && auto_color_cal.equals("yes")) {

      autoColorCal = new Checkbox();
      autoColorCal.setLabel(T.__("Auto Color Calibration"));
      autoColorCal.addItemListener(this);
    }

    // Both radios share one group, so selecting one deselects the other, and itemStateChanged sees
    // both a SELECTED and a DESELECTED event.
    CheckboxGroup   grpVideoRadio   = new CheckboxGroup();
    chkBestVideoMode = new Checkbox(T.__("Best possible video mode"), grpVideoRadio, true);
    chkBestVideoMode.addItemListener(this);

    chkQuickVideoMode = new Checkbox(T.__("Quick sense video mode"), grpVideoRadio, false);
    chkQuickVideoMode.addItemListener(this);

    Panel panelRadios = new Panel();
    panelRadios.setLayout(new GridLayout(4,1,0,0));
    
    if(autoColorCal != null)
      panelRadios.add(autoColorCal);    
    panelRadios.add(new Label(" "));
    panelRadios.add(chkBestVideoMode);
    panelRadios.add(chkQuickVideoMode);

    Panel panel = new Panel();
    panel.setLayout(new FlowLayout());
    panel.add(btnOK);
    panel.add(btnCancel);
    panel.add(btnApply);

    setConstraints(gbl, panelRadios, 1,  11, 2, 1, 1, 10.0, 10.0, GridBagConstraints.EAST);
    setConstraints(gbl, panel,       1,  12, 2, 1, 1, 10.0, 10.0, GridBagConstraints.EAST);
    setConstraints(gbl, new Label(" DUMMY"), 0, 13, 2, 1, 1, 10.0, 10.0, GridBagConstraints.EAST);

    myFrame.add(panelRadios);
    myFrame.add(panel);
  }

  protected VideoSettingsFrame.VSPanel getNoisePanel(int id, boolean enabled) {
    // The byte given here is the number that updateVideoSettings passes to getPanel to find this
    // panel again, here 12 for the noise filter and 0 to 2 for brightness.
    return new VSPanel(T.__("Noise Filter"), (byte) 12, 0, 7, 1, 1, this, gbl, id, 1, enabled);
  }

  protected VideoSettingsFrame.VSPanel getBrightnessRedPanel(int id, boolean enabled) {
    return new VSPanel(T.__("Brightness Red"), (byte) 0, 0, 127, 1, 1, this, gbl, id, 1, enabled);
  }

  protected VideoSettingsFrame.VSPanel getBrightnessGreenPanel(int id, boolean enabled) {
    return new VSPanel(T.__("Brightness Green"), (byte) 1, 0, 127, 1, 1, this, gbl, id, 1, enabled);
  }

  protected VideoSettingsFrame.VSPanel getBrightnessBluePanel(int id, boolean enabled) {
    return new VSPanel(T.__("Brightness Blue"), (byte) 2, 0, 127, 1, 1, this, gbl, id, 1, enabled);
  }
  protected void addVDOControls() {
    // When type_full is not set, only the two offset panels (ids 9 and 10) are shown.
    if (type_full) {
      panels.addElement(getNoisePanel(0, true));
      panels.addElement(getBrightnessRedPanel(1, true));
      panels.addElement(getBrightnessGreenPanel(2, true));
      panels.addElement(getBrightnessBluePanel(3, true));
      panels.addElement(getContrastRedPanel(4, true));
      panels.addElement(getContrastGreenPanel(5, true));
      panels.addElement(getContrastBluePanel(6, true));
      panels.addElement(getClockPanel(7, true));
      panels.addElement(getPhasePanel(8, true));
    }
    panels.addElement(getHOffsetPanel(9, true));
    panels.addElement(getVOffsetPanel(10, true));
  }

  public void updateVideoSettings(VideoSettings videoSettings) {

    super.updateVideoSettings(videoSettings);

    VSPanel panel;

    panel = getPanel(12);
    if (panel != null) {
      panel.update(videoSettings.noiseFilter);
    }

    panel = getPanel(0);
    if (panel != null) {
      panel.update(videoSettings.brightnessRed);
    }

    panel = getPanel(1);
    if (panel != null) {
      panel.update(videoSettings.brightnessGreen);
    }

    panel = getPanel(2);
    if (panel != null) {
      panel.update(videoSettings.brightnessBlue);
    }
    
    if(autoColorCal != null) {  
      // Only the value 1 checks the box; any other value unchecks it.
      if(videoSettings.autoColorCalib == 1) {
        autoColorCal.setState(true);
      }
      else {
        autoColorCal.setState(false);
      }
    }
    if((chkBestVideoMode == null) || (chkQuickVideoMode == null)) 
      return;
    // Setting the unselected radio is enough, because the group clears the other one.
    if(videoSettings.autoAutoAdjust == 1)
      chkBestVideoMode.setState(true);
    else
      chkQuickVideoMode.setState(true);
  }

  protected void writeVideoSettingsEvent(byte property) {

    if (null != proto) {
      try {
        // The event carries the property byte with a value of 0; the property alone tells the
        // device to commit (16) or revert (17).
        proto.writeVideoSettingsEvent(property,(short) 0);
      } catch (IOException ioe) {
        LoggerMediator.DEFAULT_STREAM.println(ioe);
      }
    }
  }

  public void setVisible(boolean visible) {
    Window w = getAsWindow();
    // Apply starts disabled each time the dialog is opened or closed, so it reflects only changes
    // made during this showing.
    btnApply.setEnabled(false);  
    if (visible && proto != null) {
      try {
        // The request is sent only when showing; the reply reaches the controls through
        // updateVideoSettings.
        proto.writeVideoSettingsRequest(RFBproto.VSRequestNow);
      } catch (IOException e) {
        if (debug)
          logger.println(T.__("Could not send VideoSettings request"));
      }
    }
    setLocation(w);
    if (w instanceof Dialog) {
      ((Dialog) w).setModal(true);
    }
    w.setVisible(visible);
  }
  
  protected void setLocation(Window w) {
    // Assumes the window is a Dialog; setVisible calls this before its own instanceof check.
    Dialog dialog = (Dialog) w;
    if (panels != null && panels.size() > 0) {
      for (int i = 0; i < panels.size(); i++) {
        ((VSPanel)panels.get(i)).setLabelAlignment(Label.RIGHT);
      }
    }
    
    dialog.setLocationRelativeTo(origParent);
    // The fixed size and disabled resizing keep the grid layout at one size.
    dialog.setSize(new Dimension(385, 425));
    dialog.setResizable(false);
    
 } 

  protected void scrollValueChanged(Scrollbar event) {
    btnApply.setEnabled(true);
  }  


  public void actionPerformed(ActionEvent ev) {
    Object src = ev.getSource();
    if(src == btnOK) {
        writeVideoSettingsEvent((byte) 16);
        setVisible(false);
    } else if(src == btnCancel) {
        // An enabled Apply means some change was sent but not committed, so revert (17) is sent.
        // Otherwise closing needs no event.
        if(btnApply.isEnabled())      
            writeVideoSettingsEvent((byte) 17);
        setVisible(false);
    } else if(src == btnApply) {
      btnApply.setEnabled(false);
      writeVideoSettingsEvent((byte) 16);
    }
  }
  
  public void itemStateChanged(ItemEvent ev) {
    short value;
    // Every state change of the calibration box sends property 10 at once, with 1 for checked and
    // 0 for unchecked, and then returns so the radio logic below is skipped.
    if(ev.getSource() == autoColorCal) {
      if (ev.getStateChange()  == ItemEvent.SELECTED)
        autoCalChecked = true;
      else if (ev.getStateChange() == ItemEvent.DESELECTED)
        autoCalChecked = false;
      
    btnApply.setEnabled(true);
      value = (short) (autoCalChecked ? 1:0);
      sendEvent((byte) 10, value);
      return;
    } 

    // Only SELECTED events are handled, so the DESELECTED event from the other radio does not send
    // a second, conflicting property 11.
    if (ev.getStateChange() == ItemEvent.SELECTED ) {
        if(ev.getSource() == chkBestVideoMode) {
          autoAAChecked = true;
        } else if(ev.getSource() == chkQuickVideoMode) {
          autoAAChecked = false;
        }

        btnApply.setEnabled(true);
        value = (short) (autoAAChecked ? 1:0);
        sendEvent((byte) 11, value);
      }
  }


} // class KX2VideoSettingsFrame
