/*
 * Builds an AWT panel for mounting one of three media sources on the target: a local CD/DVD drive,
 * a local ISO file, or an ISO image on a remote file server. Three radio Checkboxes in one
 * CheckboxGroup pick the mode, and itemStateChanged enables or disables the matching inputs.
 * Connect dispatches to connectDrive, connectIso or connectSamba; each starts a worker thread that
 * sleeps one second and then connects while a modal progress dialog is shown. Remote mounts
 * complete later, through hideDialogAfterSambaResponse or sambaMountError. The drive list is
 * shared with other instances through RemoteConsoleApplet.getDrives2Available() and the static
 * drive snapshot, and setVirtualMediaDialog must be called before any path that hides the owning
 * dialog.
 */
package nn.pp.drvredir;

import java.awt.BorderLayout;
import java.awt.Button;
import java.awt.Checkbox;
import java.awt.CheckboxGroup;
import java.awt.Choice;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.FileDialog;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Label;
import java.awt.Panel;
import java.awt.Rectangle;
import java.awt.SystemColor;
import java.awt.TextField;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionListener;
import java.awt.event.TextEvent;
import java.awt.event.TextListener;
import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.net.URL;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.TreeMap;

import nn.pp.rc.ConfirmDialog;
import nn.pp.rc.INotificationEvent;
import nn.pp.rc.INotificationListener;
import nn.pp.rc.LoggerMediator;
import nn.pp.rc.OptionDialog;
import nn.pp.rc.RFBProfile;
import nn.pp.rc.RemoteConsoleApplet;
import nn.pp.rc.ServerConsolePanelBase;
import nn.pp.rc.T;
import nn.pp.rc.ToolTip;
import nn.pp.rc.Util;
import nn.pp.rc.VMMountRequestResponse;

public class VirtualMediaImagePanel
    extends Panel
    implements ActionListener, ItemListener, IDrvRedirSettingsPanel,
               INotificationListener {

  /**
   * Number of DrvRedirNative instances the constructor tries to create on Windows.
   */
  private int msNo = 2;
  private Panel connectionPanel1 = null;
  private Panel drivePanel = null;
  private Choice availableDrivesCombo1 = null;
  private Choice imagesCombo1 = null;
  private Label imagePathLabel = null;
  private TextForISO imageText = null;
  private Button browseButton = null;
  private Label rWlabel = null;
  private TextField remoteFileServerUserName1 = null;
  private Label remoteFile1Label = null;
  private TextField remoteFileServerPassword1 = null;
  private Label remoteFilePasswordLabel1 = null;
  private Button connectButton = null;
  private Button cancelButton = null;
  /**
   * Stays null on non-Windows hosts, and a slot stays null when loading it failed;
   * populateArrayList and getAvailabelDriveList check both cases before reading index 0.
   */
  private DrvRedirNative[] drvAccess;
  private RFBProfile profile;
  private OptionDialog virtualMediaDialog;
  /**
   * The active local connection. disconnectDrive chooses its branch from the runtime type
   * (ConnectionHandlerDrive or ConnectionHandlerIso); a null value sends it to the remote-image
   * branch.
   */
  private ConnectionHandler handler = null;
  private ServerConsolePanelBase sc;
  /**
   * When true, connectDrive shows the write-support warning before it builds the drive handler.
   */
  private boolean rwChecked = false;
  /**
   * Set by the worker threads and by hideDialogAfterSambaResponse; while it is true, Connect does
   * nothing for any mode.
   */
  private boolean isConnected = false;
  /**
   * Drive names the CD/DVD Choice is filled from, rebuilt from the shared available-drives list;
   * updatedDrives holds the latest native query it is compared against.
   */
  private String[] drives;
  private String[] updatedDrives;
  private String driveSelected1;
  /**
   * Static, so every panel instance compares against the same snapshot of drive names;
   * refreshDrives replaces both the size and the list after each detected change.
   */
  private static int initialDriveSize;
  private static String[] initialDriveList;
  /**
   * File name and directory of the local ISO, split from the path text in connectIso or set by
   * Browse, and passed to handler.connect.
   */
  private String isoFilename1 = "";
  private String isoDirectory1 = "";
  /**
   * The constructor and the post-connect refresh test this property, while the other platform
   * checks call Util.isWindows().
   */
  private String osName = System.getProperty("os.name");
  /**
   * Holds the literal "user.home" until the first Browse, which means "look up that system
   * property"; afterwards it holds the last directory the file dialog returned.
   */
  private String userDir1 = "user.home";
  /**
   * The last remote mount request; disconnectDrive reuses it with option 0 to ask for the unmount.
   */
  private VMMountRequestResponse sambaRequestDrive1;
  private ToolTip imageToolTip;
  private ToolTip driveToolTip;
  private ToolTip drive1ImagePathToolTip;
  private Checkbox fullLocalRadioButton = null;
  private Choice cdChoice = null;
  private Checkbox isoRadioButton = null;
  private Checkbox isoImageRadioButton = null;
  private Label hostnameLabel = null;
  private Label imageLabel = null;
  /**
   * Putting the three mode Checkboxes in this group makes them act as radio buttons, so exactly
   * one mode is selected at a time.
   */
  private CheckboxGroup group = new CheckboxGroup();
  /**
   * Full remote image path as chosen in the image Choice; getSambaImage shortens it to the part
   * after the last '/'.
   */
  private String sambaImage = "";
  /**
   * Cleared on every connect attempt and set from outside through setSwitched.
   */
  private boolean switched = false;
  /**
   * Texts for the result dialogs: showSuccessfulConnectionDialog picks one of the two connection
   * messages by status value, and showSuccessfulDisconnectDialog joins the disconnect message and
   * note.
   */
  private String successfulConnectionMessage =
      new String(T.__("Virtual Media connection successfully established."));
  private String usbnotconnConnectionMessage =
      new String(T.__("The virtual media capability is set up but will not be available until \n" +
                      "the USB cable is connected or the target is powered on. \n" +
                      "Please check your USB connectivity or see if the target is powered on."));
  private String successfulDisconnectMessage =
      new String(T.__("Disconnecting Virtual Media successful."));
  private String successfulDisconnectNote =
      new String(T.__("\nNote: There may be two empty drives on the target. When this connection is closed,\n" +
                      "these drives will automatically be removed from the server."));
  /**
   * The label and its dialog are built lazily on the first call to showConnectionInProgressDialog
   * and reused afterwards.
   */
  private Label lblVMConnectionInProgressMsg = new Label("");
  private Dialog vmConnectionInProgressMsgDialog = null;

  /**
   * On Windows, loads the native drive access first, because initialize ends in
   * addAvailableCdDvDDrives, which reads the drive list. The panel registers for notifications
   * last, after every widget exists.
   */
  public VirtualMediaImagePanel(URL url, RFBProfile profile,
                                ServerConsolePanelBase sc) {

    this.profile = profile;
    this.sc = sc;
    if (osName.startsWith("Windows")) {
      drvAccess = new DrvRedirNative[msNo];
      for (int i = 0; i < msNo; i++) {
        try {
          // loadNativeCode throws when the OS version is unsupported; the exception is only
          // printed, so the slot stays null and later drive queries skip it.
          drvAccess[i] = loadNativeCode(url);
        }
        catch (Exception e) {
          LoggerMediator.DEFAULT_STREAM.println(e.getMessage());
        }
      }
      LoggerMediator.logDebug("Size of drvAccess" + drvAccess.length);
      // The shared drive list is filled only while the applet flag is set, and the flag is then
      // cleared, so a second panel does not append the same drives again.
      if (RemoteConsoleApplet.isInit2Flag()) {
        populateArrayList();
        RemoteConsoleApplet.setInit2Flag(false);
      }
    }
    initialize();
    this.sc.getRFBHandler().getRFBProto().addNotificationListener(this);
  }

  /**
   * getConnectionPanel1 must run before the setEnabled calls, because the getters it triggers are
   * what create browseButton, the combos and the text fields. Without that order, these calls
   * would throw NullPointerException.
   */
  private void initialize() {

    this.setSize(523, 410);
    this.setLayout(new BorderLayout());
    this.add(getConnectionPanel1(), BorderLayout.NORTH);
    browseButton.setEnabled(false);
    availableDrivesCombo1.setEnabled(false);
    imagesCombo1.setEnabled(false);
    imageText.setEditable(false);
    imageText.setEnabled(false);
    remoteFileServerUserName1.setEnabled(false);
    remoteFileServerPassword1.setEnabled(false);
    // Without Windows there is no native drive access, so the panel starts in local-ISO mode with
    // the path field and Browse enabled.
    if (!Util.isWindows()) {
      fullLocalRadioButton.setEnabled(false);
      cdChoice.removeAll();
      cdChoice.setEnabled(false);
      isoRadioButton.setState(true);
      imageText.setEnabled(true);
      imageText.setEditable(true);
      browseButton.setEnabled(true);
    }
    // On Windows this fills the CD/DVD Choice; on other platforms the call does nothing.
    addAvailableCdDvDDrives();
  }

  /**
   * Built once and cached; later calls return the same panel with the heading label on top and the
   * drive grid below.
   */
  private Panel getConnectionPanel1() {
    if (connectionPanel1 == null) {
      BorderLayout layout = new BorderLayout();
      layout.setVgap(0);
      layout.setHgap(0);
      connectionPanel1 = new MyPanel();
      Label label = new Label();
      label.setText(T.__(" Select a CD/DVD drive or an ISO image to mount onto the target server."));
      label.setFont(new Font("", Font.BOLD, 11));
      connectionPanel1.setLayout(layout);
      connectionPanel1.add(label, BorderLayout.NORTH);
      connectionPanel1.add(getDrivePanel(), BorderLayout.CENTER);
    }
    return connectionPanel1;
  }

  private Panel getDrivePanel() {

    // The GridBag rows are laid out top to bottom as follows: row 0 holds the local drive radio, 1
    // the CD Choice, 2 the ISO radio, 3 the path label, 4 the path field with Browse, and 5 the
    // remote radio. Row 6 holds the Hostname and Image labels, 7 the host and image Choices, 8 the
    // credential labels, 9 the credential fields, and 10 the Connect and Cancel buttons.
    GridBagConstraints gridInsets = new GridBagConstraints();
    gridInsets.gridx = 1;
    gridInsets.anchor = GridBagConstraints.SOUTHEAST;
    gridInsets.insets = new Insets(0, 0, 0, 95);
    gridInsets.gridy = 10;

    GridBagConstraints gridInsets1 = new GridBagConstraints();
    gridInsets1.gridx = 1;

    gridInsets1.insets = new Insets(10, 0, 0, 20);
    gridInsets1.anchor = GridBagConstraints.EAST;
    gridInsets1.gridy = 10;

    GridBagConstraints gridBagConstraints18 = new GridBagConstraints();
    gridBagConstraints18.gridx = 1;
    gridBagConstraints18.anchor = GridBagConstraints.NORTHWEST;
    gridBagConstraints18.weightx = 1.0D;
    gridBagConstraints18.insets = new Insets(0, 5, 0, 0);
    gridBagConstraints18.gridy = 6;
    imageLabel = new Label();
    imageLabel.setText("Image:");

    GridBagConstraints gridBagConstraints148 = new GridBagConstraints();
    gridBagConstraints148.gridx = 0;
    gridBagConstraints148.anchor = GridBagConstraints.NORTHWEST;
    gridBagConstraints148.insets = new Insets(0, 18, 0, 0);
    gridBagConstraints148.weightx = 1.0D;
    gridBagConstraints148.gridy = 6;
    hostnameLabel = new Label();
    hostnameLabel.setText("Hostname:");

    GridBagConstraints gridBagConstraints118 = new GridBagConstraints();
    gridBagConstraints118.gridx = 0;
    gridBagConstraints118.anchor = GridBagConstraints.WEST;
    gridBagConstraints118.insets = new Insets(10, 12, 0, 0);
    gridBagConstraints118.weightx = 0.0D;
    gridBagConstraints118.gridy = 5;
    GridBagConstraints gridBagConstraints9 = new GridBagConstraints();
    gridBagConstraints9.gridx = 0;
    gridBagConstraints9.anchor = GridBagConstraints.WEST;
    gridBagConstraints9.insets = new Insets(5, 12, 0, 0);
    gridBagConstraints9.weightx = 0.0D;
    gridBagConstraints9.gridy = 2;
    GridBagConstraints gridBagConstraints8 = new GridBagConstraints();
    gridBagConstraints8.gridx = 0;
    gridBagConstraints8.fill = GridBagConstraints.NONE;
    gridBagConstraints8.insets = new Insets(0, 18, 0, 4);
    gridBagConstraints8.anchor = GridBagConstraints.WEST;
    gridBagConstraints8.gridy = 1;
    GridBagConstraints gridBagConstraints15 = new GridBagConstraints();
    gridBagConstraints15.gridx = 0;
    gridBagConstraints15.weightx = 1.0;
    gridBagConstraints15.anchor = GridBagConstraints.NORTHWEST;
    gridBagConstraints15.insets = new Insets(10, 12, 0, 0);
    gridBagConstraints15.gridy = 0;
    GridBagConstraints gridBagConstraints81 = new GridBagConstraints();
    gridBagConstraints81.gridx = 1;
    gridBagConstraints81.gridwidth = 1;
    gridBagConstraints81.insets = new Insets(0, 5, 0, 0);
    gridBagConstraints81.gridy = 8;
    gridBagConstraints81.weightx = 0.0d;
    gridBagConstraints81.anchor = GridBagConstraints.WEST;
    remoteFilePasswordLabel1 = new Label();
    remoteFilePasswordLabel1.setText(T.__("File Server Password:"));
    GridBagConstraints gridBagConstraints158 = new GridBagConstraints();
    gridBagConstraints158.gridx = 1;
    gridBagConstraints158.gridwidth = 1;
    gridBagConstraints158.insets = new Insets(0, 0, 0, 25);
    gridBagConstraints158.gridy = 9;
    gridBagConstraints158.fill = GridBagConstraints.HORIZONTAL;
    gridBagConstraints158.weightx = 0.75d;
    gridBagConstraints158.anchor = GridBagConstraints.WEST;
    GridBagConstraints gridBagConstraints68 = new GridBagConstraints();
    gridBagConstraints68.gridx = 0;
    gridBagConstraints68.gridy = 9;
    gridBagConstraints68.gridx = 0;
    gridBagConstraints68.gridwidth = 1;
    gridBagConstraints68.anchor = GridBagConstraints.WEST;
    gridBagConstraints68.fill = GridBagConstraints.HORIZONTAL;
    gridBagConstraints68.weightx = 0.0d;
    gridBagConstraints68.insets = new Insets(0, 15, 0, 45);
    remoteFile1Label = new Label();
    remoteFile1Label.setText(T.__("File Server Username:"));
    GridBagConstraints gridBagConstraints9a = new GridBagConstraints();
    gridBagConstraints9a.gridx = 0;
    gridBagConstraints9a.gridy = 8;
    gridBagConstraints9a.anchor = GridBagConstraints.WEST;
    gridBagConstraints9a.weightx = 0.5d;
    gridBagConstraints9a.fill = GridBagConstraints.NONE;
    gridBagConstraints9a.insets = new Insets(0, 18, 0, 0);
    GridBagConstraints gridBagConstraints1 = new GridBagConstraints();
    gridBagConstraints1.gridx = 0;
    gridBagConstraints1.gridy = 6;
    gridBagConstraints1.insets = new Insets(0, 25, 0, 0);
    gridBagConstraints1.ipadx = 220;
    rWlabel = new Label();
    rWlabel.setText(T.__("Read-Write"));
    GridBagConstraints gridBagConstraints20 = new GridBagConstraints();
    gridBagConstraints20.gridx = 1;
    gridBagConstraints20.gridy = 4;
    gridBagConstraints20.anchor = GridBagConstraints.CENTER;
    gridBagConstraints20.insets = new Insets(0, 20, 0, 30);
    gridBagConstraints20.ipadx = 10;
    GridBagConstraints gridBagConstraints17 = new GridBagConstraints();
    gridBagConstraints17.anchor = GridBagConstraints.NORTHWEST;
    gridBagConstraints17.gridwidth = 2;
    gridBagConstraints17.gridy = 4;
    gridBagConstraints17.gridx = 0;
    gridBagConstraints17.insets = new Insets(0, 17, 0, 0);
    gridBagConstraints17.weightx = 1.0D;
    GridBagConstraints gridBagConstraints10 = new GridBagConstraints();
    gridBagConstraints10.gridx = 0;
    gridBagConstraints10.gridy = 3;
    gridBagConstraints10.insets = new Insets(0, 18, 0, 0);
    gridBagConstraints10.anchor = GridBagConstraints.NORTHWEST;
    gridBagConstraints10.fill = GridBagConstraints.NONE;
    imagePathLabel = new Label();
    imagePathLabel.setText(T.__("Image Path:"));
    GridBagConstraints gridBagConstraints16 = new GridBagConstraints();
    gridBagConstraints16.gridx = 1;
    gridBagConstraints16.gridy = 1;
    GridBagConstraints gridBagConstraints11 = new GridBagConstraints();
    gridBagConstraints11.gridx = 0;
    gridBagConstraints11.insets = new Insets(0, 16, 0, 0);
    gridBagConstraints11.gridy = 7;
    gridBagConstraints11.anchor = GridBagConstraints.NORTHWEST;
    gridBagConstraints11.gridwidth = 1;
    gridBagConstraints11.fill = GridBagConstraints.NONE;
    GridBagConstraints gridBagConstraints18a = new GridBagConstraints();
    gridBagConstraints18a.gridx = 1;
    gridBagConstraints18a.weightx = 1.0D;
    gridBagConstraints18a.gridwidth = 1;
    gridBagConstraints18a.insets = new Insets(0, 0, 0, 0);
    gridBagConstraints18a.gridy = 7;
    gridBagConstraints18a.fill = GridBagConstraints.NONE;
    gridBagConstraints18a.anchor = GridBagConstraints.WEST;
    // Each component getter below creates its widget on first call, so the widget fields stay null
    // until this panel has been assembled.
    drivePanel = new Panel(new GridBagLayout());
    drivePanel.add(getFullLocalRadioButton(), gridBagConstraints15);
    drivePanel.add(getCdChoice(), gridBagConstraints8);
    Panel pathTextPanel = new Panel();
    pathTextPanel.setLayout(new FlowLayout());
    drivePanel.add(getIsoRadioButton(), gridBagConstraints9);
    pathTextPanel.add(getPathTextField());
    pathTextPanel.add(getBrowseButton());
    drivePanel.add(imagePathLabel, gridBagConstraints10);
    drivePanel.add(pathTextPanel, gridBagConstraints17);
    drivePanel.add(remoteFile1Label, gridBagConstraints9a);
    drivePanel.add(getIsoImageRadioButton(), gridBagConstraints118);
    drivePanel.add(hostnameLabel, gridBagConstraints148);
    drivePanel.add(getChoice(), gridBagConstraints11);
    drivePanel.add(imageLabel, gridBagConstraints18);
    drivePanel.add(getImageChoice(), gridBagConstraints18a);
    drivePanel.add(remoteFilePasswordLabel1, gridBagConstraints81);
    drivePanel.add(getRemoteFileServerUserName1(),
                   gridBagConstraints68);
    drivePanel.add(getRemoteFileServerPassword1(),
                   gridBagConstraints158);
    // Right-aligned with 10-pixel gaps, placed in grid row 10 with a right inset.
    Panel buttonPanel = new Panel();
    FlowLayout layout1 = new FlowLayout(FlowLayout.RIGHT, 10, 10);
    buttonPanel.setLayout(layout1);
    buttonPanel.add(getConnectButton());
    buttonPanel.add(getCancelButton());
    drivePanel.add(buttonPanel, gridInsets1);
    return drivePanel;
  }

  /**
   * Wraps the host Choice in a left-aligned panel. The Choice lists hostnames from the share
   * table, and a selection change reaches itemStateChanged, which reloads the images for that
   * host.
   */
  private Panel getChoice() {
    Panel choicePanel = new Panel();
    FlowLayout layout = new FlowLayout(FlowLayout.LEFT);
    choicePanel.setLayout(layout);
    if (availableDrivesCombo1 == null) {
      availableDrivesCombo1 = new DriveChoice();
      availableDrivesCombo1.addItemListener(this);
      driveToolTip = new ToolTip("", availableDrivesCombo1);
      availableDrivesCombo1.addMouseMotionListener(new MouseMotionListener() {
        public void mouseDragged(MouseEvent e) {
        }

        // The tooltip text follows the current selection, because the fixed-width Choice can cut
        // off long names.
        public void mouseMoved(MouseEvent ev) {
          driveToolTip.setTip(availableDrivesCombo1.getSelectedItem());
        }
      });
    }
    choicePanel.add(availableDrivesCombo1, 0);
    return choicePanel;

  }

  /**
   * Same pattern as getChoice, for the Choice that lists the images of the selected host.
   */
  private Panel getImageChoice() {
    Panel imageChoicePanel = new Panel();
    FlowLayout layout = new FlowLayout(FlowLayout.LEFT);
    imageChoicePanel.setLayout(layout);
    if (imagesCombo1 == null) {
      imagesCombo1 = new ImageChoice();
      imageToolTip = new ToolTip("", imagesCombo1);
      imagesCombo1.addMouseMotionListener(new MouseMotionListener() {
        public void mouseDragged(MouseEvent e) {
        }

        public void mouseMoved(MouseEvent ev) {
          imageToolTip.setTip(imagesCombo1.getSelectedItem());
        }
      });

      imagesCombo1.addItemListener(this);
    }
    imageChoicePanel.add(imagesCombo1, 0);
    return imageChoicePanel;

  }

  /**
   * The tooltip shows the whole path, which can be longer than the 370-pixel field.
   */
  private TextField getPathTextField() {
    if (imageText == null) {
      imageText = new TextForISO();
      imageText.addActionListener(this);
      drive1ImagePathToolTip = new ToolTip("", imageText);
      imageText.addMouseMotionListener(new MouseMotionListener() {
        public void mouseDragged(MouseEvent e) {
        }

        public void mouseMoved(MouseEvent ev) {
          drive1ImagePathToolTip.setTip(imageText.getText());
        }
      });
    }
    return imageText;
  }

  private Button getBrowseButton() {
    if (browseButton == null) {
      browseButton = new Button();
      browseButton.setLabel(T.__("Browse"));
      browseButton.addActionListener(this);
    }
    return browseButton;

  }

  private Button getConnectButton() {
    if (connectButton == null) {
      connectButton = new Button();
      connectButton.setLabel(T.__("Connect"));
      connectButton.addActionListener(this);
    }
    return connectButton;

  }

  private Button getCancelButton() {
    if (cancelButton == null) {
      cancelButton = new Button();
      cancelButton.setLabel(T.__("Cancel"));
      cancelButton.addActionListener(this);
    }
    return cancelButton;

  }

  /**
   * Returns a new wrapper panel on each call around a field that is created only once.
   */
  private Panel getRemoteFileServerUserName1() {
    Panel remoteFileServerUserName1Panel = new Panel();
    FlowLayout layout = new FlowLayout(FlowLayout.LEFT);
    remoteFileServerUserName1Panel.setLayout(layout);

    if (remoteFileServerUserName1 == null) {
      remoteFileServerUserName1 = new Text();
      remoteFileServerUserName1.addTextListener(new TextListener() {
        // If the text grows past 255 characters after trimming, it is cut to the first 255 and an
        // alert is shown. For example, 300 pasted characters become 255. The setText fires this
        // listener again, but the length is then 255, so it stops there.
        public void textValueChanged(TextEvent evt) {
          remoteFileServerUserName1 = (TextField) evt.getSource();

          if (remoteFileServerUserName1.getText().trim().length() > 255) {
            remoteFileServerUserName1.setText(
                remoteFileServerUserName1.getText().trim().substring(0, 255));
            displayMessage(T.__("User name cannot exceed 255 characters."));
            return;
          }
        }

      });
    }
    remoteFileServerUserName1Panel.add(remoteFileServerUserName1, 0);
    return remoteFileServerUserName1Panel;

  }

  /**
   * Same 255-character limit as the user name field; the echo character masks the typed password.
   */
  private Panel getRemoteFileServerPassword1() {
    Panel remoteFileServerPassword1Panel = new Panel();
    FlowLayout layout = new FlowLayout(FlowLayout.LEFT);
    remoteFileServerPassword1Panel.setLayout(layout);

    if (remoteFileServerPassword1 == null) {
      remoteFileServerPassword1 = new Text();
      remoteFileServerPassword1.setEchoChar('*');
      remoteFileServerPassword1.addTextListener(new TextListener() {
        public void textValueChanged(TextEvent evt) {
          remoteFileServerPassword1 = (TextField) evt.getSource();

          if (remoteFileServerPassword1.getText().trim().length() > 255) {
            remoteFileServerPassword1.setText(
                remoteFileServerPassword1.getText().trim().substring(0, 255));
            displayMessage(T.__("Password cannot exceed 255 characters."));
            return;
          }
        }
      });

    }
    remoteFileServerPassword1Panel.add(remoteFileServerPassword1, 0);
    return remoteFileServerPassword1Panel;

  }

  /**
   * Dispatches on the event source. Cancel resets the form and hides the owning dialog, Browse
   * fills the path field, and Connect starts the mode chosen by the radio buttons.
   */
  public void actionPerformed(ActionEvent event) {

    if (event.getSource() == cancelButton) {
      resetValues();
      // virtualMediaDialog must already be set through setVisualMediaDialog's counterpart
      // setVirtualMediaDialog, or this line throws.
      virtualMediaDialog.setVisible(false);
    }
    else if (event.getSource() == browseButton) {
      try {
        FileDialog imageFileChooser = null;
        imageFileChooser = new FileDialog(sc.getScframe(),
                                          T.__("Choose ISO image to redirect"),
                                          FileDialog.LOAD);
        // The sentinel value means no directory has been chosen yet, so the dialog opens in the
        // user's home directory.
        if (userDir1.equals("user.home")) {
          imageFileChooser.setDirectory(System.getProperty(userDir1));
        }
        else {
          imageFileChooser.setDirectory(userDir1);
        }

        imageFileChooser.setLocationRelativeTo(virtualMediaDialog);
        // A LOAD FileDialog is modal, so this call returns only after the user picks a file or
        // cancels.
        imageFileChooser.show();

        isoFilename1 = imageFileChooser.getFile();
        isoDirectory1 = imageFileChooser.getDirectory();
        // Remembered so the next Browse opens in the same directory.
        userDir1 = isoDirectory1;

        // getFile returns null on cancel, so the path field keeps its previous text.
        if (isoFilename1 != null) {
          File curPath = new File(imageFileChooser.getDirectory(),
                                  imageFileChooser.getFile());
          imageText.setText(curPath.getAbsolutePath());
          curPath = null;
        }
        imageFileChooser = null;
      }
      catch (Exception browseexception) {
        LoggerMediator.log(browseexception);
      }
    }
    else if (event.getSource() == connectButton) {
      try {
        // Only one checkbox in the group can be selected, so at most one connect path runs; any
        // exception from it is only printed.
        if (fullLocalRadioButton.getState()) {
          cdChoice.getSelectedItem();
          if (!isConnected) {
            connectDrive();
          }
        }
        else if (isoRadioButton.getState()) {
          if (!isConnected) {
            connectIso();
          }
        }
        else if (isoImageRadioButton.getState()) {
          if (!isConnected) {
            connectSamba();
          }
        }
      }
      catch (Exception e) {
        LoggerMediator.DEFAULT_STREAM.println(
            "Error Occured during Virtual Media Connection" + e.getMessage());
      }
    }
  }

  /**
   * Reacts to the three mode radios and the host Choice. Each radio branch sets which inputs are
   * enabled and clears the lists that belong to the other modes.
   */
  public void itemStateChanged(ItemEvent evt) {
    // Local drive mode disables the remote and ISO inputs and rebuilds the CD/DVD list, which
    // changes only on Windows.
    if (evt.getSource() == fullLocalRadioButton) {
      selectComponentsForDrives(T.__("Drive1"));
      if (!Util.isWindows()) {
        cdChoice.setEnabled(false);
      }
      else {
        cdChoice.setEnabled(true);
      }
      remoteFileServerPassword1.setEnabled(false);
      remoteFileServerUserName1.setEnabled(false);
      remoteFileServerUserName1.setText("");
      imagesCombo1.setEnabled(false);
      imagesCombo1.removeAll();
      availableDrivesCombo1.setEnabled(false);
      availableDrivesCombo1.removeAll();
      imageText.setEditable(false);
      imageText.setEnabled(false);
      browseButton.setEnabled(false);
      browseButton.setEnabled(false);
      addAvailableCdDvDDrives();
    }
    else if (evt.getSource() == isoImageRadioButton) {
      cdChoice.setEnabled(false);
      remoteFileServerPassword1.setEnabled(true);
      remoteFileServerUserName1.setEnabled(true);
      imagesCombo1.setEnabled(true);
      availableDrivesCombo1.setEnabled(true);
      imageText.setEditable(false);
      imageText.setEnabled(false);
      imageText.setText("");
      browseButton.setEnabled(false);
      addAvailableImagesForDrive1();
    }
    else if (evt.getSource() == isoRadioButton) {
      cdChoice.setEnabled(false);
      cdChoice.removeAll();
      availableDrivesCombo1.removeAll();
      imagesCombo1.removeAll();
      remoteFileServerPassword1.setEnabled(false);
      remoteFileServerPassword1.setText("");
      remoteFileServerUserName1.setEnabled(false);
      remoteFileServerUserName1.setText("");
      imagesCombo1.setEnabled(false);
      availableDrivesCombo1.setEnabled(false);
      imageText.setEnabled(true);
      imageText.setEditable(true);
      browseButton.setEnabled(true);
    }
    else if (evt.getItemSelectable() == availableDrivesCombo1) {
      imagesCombo1.removeAll();
      populateImagesCombo(true, availableDrivesCombo1.getSelectedItem());
    }
  }

  /**
   * Rebuilds the host list and the host-to-images map from the share table on each call, then
   * appends the images of selectedHost. Nothing is added when selected is false or the host is not
   * in the map. For example, with rows (a, x.iso), (b, y.iso), (a, z.iso) and host a, it adds
   * x.iso and then z.iso, in table order.
   */
  private void populateImagesCombo(boolean selected, String selectedHost) {
    String image;
    ArrayList hosts = getHosts(sc.getVMShareTable());
    TreeMap hostImageMap = getHostImageMap(sc.getVMShareTable(), hosts);

    if (hostImageMap.containsKey(selectedHost)) {
      ArrayList imageNames;
      imageNames = (ArrayList) hostImageMap.get(selectedHost);
      Iterator iter = imageNames.iterator();
      while (iter.hasNext()) {
        image = (String) iter.next();
        if (selected) {
          imagesCombo1.addItem(image);
        }
      }
    }
  }

  /**
   * Scans the whole table once per host, giving each host its own fresh list; a null table gives
   * an empty map. Rows (a, x), (b, y), (a, z) with hosts [a, b] give {a=[x, z], b=[y]}.
   */
  private TreeMap getHostImageMap(VMMountRequestResponse[] table,
                                  ArrayList hosts) {
    ArrayList images = new ArrayList();
    TreeMap hostImageMap = new TreeMap();
    String host;
    java.util.Iterator iter = hosts.iterator();
    if (table != null) {
      while (iter.hasNext()) {
        host = (String) iter.next();
        for (int i = 0; i < table.length; i++) {
          if (host.equals(table[i].host)) {
            images.add(table[i].image);
          }
        }
        hostImageMap.put(host, images);
        images = new ArrayList();
      }
    }
    return hostImageMap;
  }

  /**
   * Collects distinct host names in first-seen order using equals; this order, not the TreeMap
   * order, decides the order of the host Choice.
   */
  private ArrayList getHosts(VMMountRequestResponse[] table) {

    ArrayList hosts = new ArrayList();
    if (table != null) {
      for (int i = 0; i < table.length; i++) {
        if (!hosts.contains(table[i].host)) {
          hosts.add(table[i].host);
        }
      }
    }
    return hosts;
  }

  /**
   * Loads images for the first host, which matches the entry an AWT Choice selects by default once
   * items are added. With an empty table, both Choices stay empty.
   */
  private void addAvailableImagesForDrive1() {

    ArrayList hostsList;
    availableDrivesCombo1.removeAll();
    imagesCombo1.removeAll();
    hostsList = getHosts(sc.getVMShareTable());

    if (!hostsList.isEmpty()) {
      for (java.util.Iterator iter = hostsList.iterator(); iter.hasNext(); ) {
        availableDrivesCombo1.addItem( (String) iter.next());
      }
      populateImagesCombo(true, (String) hostsList.get(0));

    }
  }

  /**
   * The body runs only when the argument matches the key, ignoring case; itemStateChanged passes
   * the same key, so it does run there.
   */
  private void selectComponentsForDrives(String ss) {
    if (ss.equalsIgnoreCase(T.__("Drive1"))) {
      browseButton.setEnabled(false);
      if (!Util.isWindows()) {
        cdChoice.setEnabled(false);
      }
      else {
        cdChoice.setEnabled(true);
      }

      imageText.setEditable(false);
      imageText.setEnabled(false);

    }
  }

  /**
   * The check runs right after construction, so a DrvRedirNative that reports an unsupported OS
   * version is never returned.
   */
  private DrvRedirNative loadNativeCode(URL url) throws Exception {
    DrvRedirNative drvAccess = new DrvRedirNative(url);
    if (!drvAccess.isSupportedByOSVersion()) {
      throw new IOException(T.__("Windows Version not supported."));
    }
    else {
      return drvAccess;
    }
  }

  /**
   * Refreshes drives, then keeps only names that contain "cd-rom" in any case and selects the
   * first one. For example, "D: CD-ROM Drive" is kept and "E: Removable Disk" is dropped. A null
   * drive list triggers the alert.
   */
  public void addAvailableCdDvDDrives() {

    if (Util.isWindows()) {
      getAvailabelDriveList();
      cdChoice.removeAll();

      if (drives != null) {
        for (int i = 0; i < drives.length; i++) {
          if (drives[i].toLowerCase().indexOf("cd-rom") != -1) {
            cdChoice.add(drives[i]);
          }
        }
        if (cdChoice.getItemCount() != 0) {
          cdChoice.select(0);
        }
      }
      else {
        displayMessage(T.__("No drives to redirect found."));
      }
    }

  }

  /**
   * Validates the path, splits it into directory and file, checks that the file is an ISO, and
   * then connects on a worker thread while the modal progress dialog blocks this thread.
   */
  private void connectIso() {

    final ConnectionHandlerIso handlerIso;

    // The handler is built before the path check, so an empty path discards it without touching
    // any state.
    handlerIso = new ConnectionHandlerIso(profile, this,
                                          LoggerMediator.DEFAULT_STREAM, 0, sc);
    if ( (imageText == null) || imageText.getText().equals("")) {
      displayMessage(T.__("Please select an ISO file to Mount"));
      return;
    }
    // The handler is replaced only once a path has been given, so returning early keeps the
    // previous handler.
    handler = handlerIso;
    int index;
    // Splits on the platform separator. On a "/" system, "/home/u/img/disk.iso" gives file
    // "disk.iso" and directory "/home/u/img". With no separator, the fields keep their earlier
    // values, such as those set by Browse.
    if (System.getProperty("file.separator").equals("/")) {
      index = imageText.getText().lastIndexOf("/", imageText.getText().length());
    }
    else {
      index = imageText.getText().lastIndexOf("\\",
          imageText.getText().length());
    }

    if (index != -1) {
      isoFilename1 = imageText.getText().substring(index + 1);
      isoDirectory1 = imageText.getText().substring(0, index);
      LoggerMediator.DEFAULT_STREAM.println(
          "File : Directory " + isoFilename1 + " : " + isoDirectory1);
    }
    try {
      // Opens the file read-only just for the format check; the finally block closes it whether or
      // not isIso throws.
      RandomAccessFile ramFile = new RandomAccessFile(
              new File(isoDirectory1, isoFilename1), "r");
      boolean isIso;
      try {
        isIso = handlerIso.getDrvRedirIso().isIso(ramFile);
      } finally {
        try{
            ramFile.close();
        } catch ( IOException e ) {}
      }
      // A non-ISO file is rejected before any connection is made; disconnectDrive(false) then
      // returns the controls to their idle state.
      if (!isIso) {
        ConfirmDialog nonISOFile = new ConfirmDialog(
            T.__("The file you selected is not a valid ISO file."), T.__("Warning"),
            0, true);
        nonISOFile.setLocationRelativeTo(sc.getScframe());
        nonISOFile.show();
        imageText.setText("");
        disconnectDrive(false);
        return;
      }
      else {
        // The worker sleeps one second before connecting, so in the usual case the progress dialog
        // shown below is already visible when the worker hides it.
        new Thread(new Runnable() {
                   public void run() {

                      try {
                          Thread.sleep(1000);
                             LoggerMediator.logDebug("Redirecting ISO Image..."+ handlerIso.filename);
                             switched = false;
                             handler.connect(isoDirectory1, isoFilename1);
                             isConnected = true;
                             imageText.setEditable(false);
                             browseButton.setEnabled(false);
                             sc.toggleCDISOToDisconnect();
                             connectButton.setEnabled(false);
                             // A non-zero MSP status closes the main dialog, resets the status to
                             // 0 and shows the result dialog for that status. With status 0, only
                             // the progress dialog is hidden and the main dialog stays open.
                             int mspStatus = sc.getMspConnectionStatus();
                             if ( mspStatus != 0 ) {
                               virtualMediaDialog.setVisible(false);
                               sc.setMspConnectionStatus(0);
                               showConnectionInProgressDialog(false);
                               showSuccessfulConnectionDialog(mspStatus, getIsoFilename1());
                             }
                             // Hide the progress dialog.
                             showConnectionInProgressDialog(false);
                         } catch(Exception ex){
                             showConnectionInProgressDialog(false);
                             // Server messages can contain tokens; replaceTokens fills them from
                             // the port name before the alert, and a null message skips the alert.
                             String errorMessage = ex.getMessage();
                             if (errorMessage != null) {
                              if (sc != null) {
                                 errorMessage = sc.replaceTokens(errorMessage, new String[] {sc.getPortName()});
                                 displayMessage(errorMessage);
                               }
                               else {
                                 LoggerMediator.log("SC is NULL while generating error message vmConnectionInProgressMsgDialog.");
                               }
                              }
                             LoggerMediator.log(ex.getMessage());
                             // isConnected is cleared before disconnectDrive, so the drive-list
                             // bookkeeping there treats the attempt as never connected.
                             isConnected = false;
                             disconnectDrive(false);

                         }
                   }//end run
            }).start();


             // The progress dialog is modal, so this thread waits here until the worker hides it;
             // the log line below runs afterwards, whether the connect succeeded or failed.
             showConnectionInProgressDialog(true); // Show the progress dialog.

            LoggerMediator.logDebug("ISO Drive Redirection established (" +  handlerIso.filename + ").");
      }

    }
    catch (Exception e) {
      String errorMessage = e.getMessage();
      if (errorMessage != null) {
       if (sc != null) {
          errorMessage = sc.replaceTokens(errorMessage, new String[] {sc.getPortName()});
          displayMessage(errorMessage);
        }
        else {
          LoggerMediator.log("SC is NULL while generating error message vmConnectionInProgressMsgDialog.");
        }
       }
      LoggerMediator.log(e.getMessage());
      isConnected = false;
      handler = null; // nothing was connected
    }

  }

  /**
   * Shows or hides the dialog telling the user that a Virtual Media
   * connection is being created.
   * @param isShowing
   */
  private void showConnectionInProgressDialog(boolean isShowing) {
    // The dialog is modal and owned by the parent frame, so showing it blocks the caller until
    // another thread hides it. The connect workers do that hiding.
    String vmConnectionMessage = "Virtual Media connection in progress. Please wait.";
    if (vmConnectionInProgressMsgDialog == null) {
      vmConnectionInProgressMsgDialog = new Dialog(sc.getParentFrame(), true);
      vmConnectionInProgressMsgDialog.setSize(440, 110);
      vmConnectionInProgressMsgDialog.setTitle(T.__("Connection in progress"));
      vmConnectionInProgressMsgDialog.setResizable(false);
      vmConnectionInProgressMsgDialog.setLayout(new BorderLayout());

      FlowLayout dialogLayoutManager = new FlowLayout(FlowLayout.CENTER);
      Panel msgPanel;
      msgPanel = new Panel(dialogLayoutManager);
      vmConnectionInProgressMsgDialog.add(new Label(" "), BorderLayout.NORTH);
      msgPanel.add(lblVMConnectionInProgressMsg);
      vmConnectionInProgressMsgDialog.setLocationRelativeTo(this);
      vmConnectionInProgressMsgDialog.add(msgPanel);
      vmConnectionInProgressMsgDialog.setBackground(SystemColor.control);
      lblVMConnectionInProgressMsg.setFont(new java.awt.Font("Helvetica", 1, 12));
      lblVMConnectionInProgressMsg.setBackground(SystemColor.control);
      lblVMConnectionInProgressMsg.setText(T.__(vmConnectionMessage));
    }
    vmConnectionInProgressMsgDialog.setVisible(isShowing);
  }


  /**
   * Generates a confirm dialog indicating status of Virtual Media connection
   * based on the given Virtual Media status.
   * @param mspStatus int
   */
  private void showSuccessfulConnectionDialog(int mspStatus, String imageDeviceName) {
    // Only 838991872 and 822214661 have messages; any other value, including 0, produces the
    // unknown-status error dialog.
    String header = "";
    String message = "";
    switch (mspStatus) {
      case 838991872: {
        header = "Success!";
        message = successfulConnectionMessage;
        break;
      }
      case 822214661: {
        header = "Warning!";
        message = usbnotconnConnectionMessage;
        break;
      }

      default: {
        header = "Error!";
        message = "Unknown MSP status!";
        break;
      }
    }
    ConfirmDialog n = new ConfirmDialog(message, header,
                                        0, true);
    n.setLocationRelativeTo(sc.getParentFrame());
    n.show();

  }

  /**
   * Generates a confirm dialog displaying the status of disconnection of
   * Virtual Media.
   */
  private void showSuccessfulDisconnectDialog(String deviceName) {
    // The result dialog text is the disconnect message followed by the note about empty drives.
    ConfirmDialog n = new ConfirmDialog(successfulDisconnectMessage + this.successfulDisconnectNote,
                                        "Success!", 0, true);
    n.setLocationRelativeTo(sc.getParentFrame());
    n.show();
  }

  /**
   * Validates the CD/DVD selection, optionally warns about write access, then connects the drive
   * on a worker thread using the first native access object.
   */
  private void connectDrive() {

    final DrvRedirNative drvAccess = this.drvAccess[0];
    driveSelected1 = cdChoice.getSelectedItem();
    // Comparing "" first means a null selection from an empty Choice is caught without a
    // NullPointerException.
    if ("".equals(driveSelected1) || driveSelected1 == null) {
      displayMessage("Please select a valid Drive to Redirect.");
      return;
    }

    LoggerMediator.logDebug(T.__("Trying to connect Drive 1:" + driveSelected1));

    if (this.rwChecked) {
      ConfirmDialog rwDialog = new ConfirmDialog(
          T.__("Enabling Write Support is a very dangerous feature.\n" +
               "The remote and the local operating system both will have\n" +
               "write access to the media which could destroy all data on\n" +
               "the drive. This should only be enabled with non-critical\n" +
               "data. Are you sure that you want to enable Write Support?"),
          "Warning",
          2,
          true);
      rwDialog.show();
    }
    // The handler is assigned before the thread starts, because both the worker and a later
    // disconnectDrive read it through the field.
    handler = new ConnectionHandlerDrive(profile, this,
                                         drvAccess,
                                         LoggerMediator.DEFAULT_STREAM,
                                         0, sc);

    ConnectionHandlerDrive chDrive1 = (ConnectionHandlerDrive) handler;
    chDrive1.setLockDriveParams(true, false);
    switched = false;

    new Thread(new Runnable() {
               public void run() {

                  try {
                      Thread.sleep(1000);
                     // On success, the drive is removed from the shared list, so panels that
                     // refresh from it stop offering it until disconnectDrive puts it back.
                     handler.connect(driveSelected1);
                     isConnected = true;
                     // Remove the connected drive from the available drives;
                     // it is added back when disconnected.
                     removeConnectedDriveFromArrayList(driveSelected1);
                     // Re-reading the drive list here rebuilds drives from the shared list, which
                     // no longer contains the connected drive.
                     if (osName.startsWith("Windows")) {
                       getAvailabelDriveList();
                     }
                     cdChoice.setEnabled(false);
                     sc.toggleCDISOToDisconnect();
                     connectButton.setEnabled(false);
                     int mspStatus = sc.getMspConnectionStatus();
                     if ( mspStatus != 0 ) {
                       virtualMediaDialog.setVisible(false);
                       sc.setMspConnectionStatus(0);
                       showConnectionInProgressDialog(false);
                       showSuccessfulConnectionDialog(mspStatus, getDriveSelected1());
                     }

                     // Hide the progress dialog.
                     showConnectionInProgressDialog(false);

                  } catch(Exception ex){
                     showConnectionInProgressDialog(false);
                     String errorMessage = ex.getMessage();
                    if (errorMessage != null) {
                     if (sc != null) {
                         errorMessage = sc.replaceTokens(errorMessage, new String[] {sc.getPortName()});
                         displayMessage(errorMessage);
                       }
                       else {
                         LoggerMediator.log("SC is NULL while generating error message vmConnectionInProgressMsgDialog.");
                       }
                      }
                     LoggerMediator.log(ex.getMessage());
                     isConnected = false;
                     disconnectDrive(false);
                     showConnectionInProgressDialog(false);

                  }
               }//end run
            }).start();
            // The modal progress dialog blocks here until the worker hides it on success or
            // failure.
            showConnectionInProgressDialog(true); // Show the progress dialog.


    LoggerMediator.logDebug("Drive Redirection established for Drive:" + driveSelected1);

  }

  /**
   * Unlike the local paths, validation runs inside the worker after the sleep, and success does
   * not hide the progress dialog. The mount result comes back later through
   * hideDialogAfterSambaResponse or sambaMountError, which hide it.
   */
  public void connectSamba() {
      new Thread(new Runnable() {
                 public void run() {

                    try {
                        Thread.sleep(1000);
                        // A missing host or image hides the progress dialog right away, because no
                        // response will arrive to hide it.
                        if ( (availableDrivesCombo1
                                            .getSelectedItem() == null) ||
                                           (imagesCombo1.getSelectedItem() == null)) {
                                         displayMessage(T.__("Please select a Remote ISO Image to Mount."));
                                         showConnectionInProgressDialog(false);
                                         return;
                        }
                        sambaRequestDrive1 = new VMMountRequestResponse();
                        sambaRequestDrive1.host = availableDrivesCombo1.
                            getSelectedItem();
                        sambaRequestDrive1.image = imagesCombo1.getSelectedItem();
                        sambaImage = imagesCombo1.getSelectedItem();
                        sambaRequestDrive1.user = remoteFileServerUserName1.getText();
                        sambaRequestDrive1.password = remoteFileServerPassword1.
                            getText();
                        // The lengths are String.length counts of the same values; for example,
                        // host "fs01" gives hostLen 4.
                        sambaRequestDrive1.hostLen = availableDrivesCombo1.getSelectedItem().
                            length();
                        sambaRequestDrive1.imageLen = (imagesCombo1.getSelectedItem())
                            .length();
                        sambaRequestDrive1.userLen = (remoteFileServerUserName1.
                            getText()).length();
                        sambaRequestDrive1.passwordLen = (remoteFileServerPassword1.
                            getText()).length();
                        sambaRequestDrive1.index = 0;
                        // Option 1 asks for a mount, and disconnectDrive sends the same request
                        // with option 0 to unmount. Index 0 is the only image slot used by this
                        // code.
                        sambaRequestDrive1.option = (byte) 1;
                        LoggerMediator.logDebug("Remote ISO Mount request:" +
                                            sambaRequestDrive1.toString());
                                     sc.getRFBHandler().getRFBProto().writeVMMountRequest(sambaRequestDrive1);
                                     LoggerMediator.logDebug("Remote ISO Mount Request sent");
                        switched = false;

                     }
                    catch (Exception ee) {
                       showConnectionInProgressDialog(false);
                       LoggerMediator.logDebug(
                           "Exception occured during Samba Mount \n" + ee);
                       LoggerMediator.log(ee);
                       disconnectDrive(false); //Clean up and change Menu.
                       isoImageRadioButton.setState(true);
                   }
               }//end run
            }).start();
            showConnectionInProgressDialog(true); // Show the progress dialog.

  }

  /**
   * Hides the progress dialog after a failed remote ISO mount.
   */
  public void sambaMountError() {

    showConnectionInProgressDialog(false);
  }

  /**
   * Handles the response to a remote ISO mount or unmount request.
   */
  public void hideDialogAfterSambaResponse(int option) {
    if (option > 0) { // Mounted successfully....
      isConnected = true;
      // The main dialog must have been set through setVirtualMediaDialog, or this call throws.
      getVirtualMediaDialog().setVisible(false);
      if (sc != null) {
        sc.toggleCDISOToDisconnect();
        LoggerMediator.logDebug("Successfully Mounted Remote ISO." +
                                "Menu Toggled to Disconnect.");
      }
      else {
        LoggerMediator.logDebug(
            "Error! sc is NULL while connecting Remote ISO and toggling menu.");
      }
      showConnectionInProgressDialog(false);
      int msp = 838991872;
      if ( option == 2 ) { //USB Not Connected.
         msp = 822214661;
      }
      showSuccessfulConnectionDialog(msp, getSambaImage());
    }
    else if (option == 0) {
      isConnected = false;
      if (sc != null) {
        sc.toggleCDISOToConnect();
        LoggerMediator.logDebug("Successfully Unmounted Remote ISO." +
                                "Menu Toggled to Connect.");
      }
      else {
        LoggerMediator.logDebug(
            "Error! sc is NULL while disconnecting Remote ISO and toggling menu.");
      }
      showSuccessfulDisconnectDialog(getSambaImage());
    }

  }

  /**
   * Entry point for a disconnect started from the GUI.
   */
  public void disconnectDrive(boolean showMessage) {
    disconnectDrive(showMessage, false);
  }

  /**
   * Tears down whichever connection is active, chosen by handler type, then resets the controls
   * for the platform and the selected mode. disconnectedByDevice only matters on the remote path,
   * where it decides between sending an unmount request and just updating the menu.
   */
  private void disconnectDrive(boolean showMessage,
                               boolean disconnectedByDevice) {
    try {

      LoggerMediator.logDebug("Disconnecting Drive  ... ");
      if ( (handler != null) && (handler instanceof ConnectionHandlerDrive)) {
        handler.disconnect();
        // The drive goes back to the shared list only if the connect had succeeded. A failed
        // connect never removed it, and the worker clears isConnected before calling here, so no
        // duplicate is added.
        if (this.isConnected) {
          this.addDisconnectedDriveToArrayList(driveSelected1);
        }
        if (osName.startsWith("Windows")) {
          getAvailabelDriveList();
        }
        LoggerMediator.logDebug("Disconnected Drive.");
        handler = null;
        if (sc != null) {
          sc.toggleCDISOToConnect();
        }
        else {
          LoggerMediator.logDebug(
              "Error toggling menu while disconnecting drive. sc is NULL");
        }
        if (showMessage) {
          showSuccessfulDisconnectDialog(getDriveSelected1());
        }
      }
      else if ( (handler != null) && (handler instanceof ConnectionHandlerIso)) {
        handler.disconnect();
        handler = null;
        if (sc != null) {
          sc.toggleCDISOToConnect();
        }
        else {
          LoggerMediator.logDebug(
              "Error toggling menu while disconnecting ISO. sc is NULL");
        }
        LoggerMediator.logDebug("Disconnected ISO.");
        if (showMessage) {
          showSuccessfulDisconnectDialog(getIsoFilename1());
        }
      }
      else {
        if (!disconnectedByDevice) { // Disconnected by GUI.
             sambaRequestDrive1.option = 0;
             LoggerMediator.logDebug("Remote ISO unmount request:" +
                                     sambaRequestDrive1.toString());
             if ( (sc!=null) && (sc.getRFBHandler() != null)) {
               sc.getRFBHandler().getRFBProto().writeVMMountRequest(
                   sambaRequestDrive1);
               LoggerMediator.logDebug("Remote ISO unmount request Sent");
             }
        }
       else {
         sc.toggleCDISOToConnect(); // Disconnected by device
       }
      }
      // Without Windows, the form always returns to local-ISO mode; on Windows it keeps the ISO
      // mode if that radio is selected, and otherwise returns to the local drive mode.
      if (!Util.isWindows()) {
       cdChoice.setEnabled(false);
       cdChoice.setEnabled(false);
       isoRadioButton.setState(true);
       imageText.setEnabled(true);
       imageText.setEditable(true);
       browseButton.setEnabled(true);

     }
     else {
        if (isoRadioButton.getState()) {
             fullLocalRadioButton.setState(false);
             cdChoice.setEnabled(false);
             cdChoice.removeAll();
             isoRadioButton.setState(true);
             imageText.setEnabled(true);
             imageText.setEditable(true);
             browseButton.setEnabled(true);
           }
           else {
             cdChoice.setEnabled(true);
             fullLocalRadioButton.setState(true);
             imageText.setText("");
             imageText.setEnabled(false);
           }
      }

      // These resets run for every branch, so Connect is usable again even when no handler
      // existed.
      isConnected = false;
      isoDirectory1 = "";
      isoFilename1 = "";
      connectButton.setEnabled(true);
    }
    catch (Exception ex) {
      sc.toggleCDISOToConnect();
      LoggerMediator.logDebug("Error Disconnecting Drive: " + ex.getMessage());
      LoggerMediator.log(ex);
    }
  }

  /**
   * Only a server-side loss of device 0 triggers cleanup, and it takes the device path so no
   * unmount request is sent; other device numbers are only logged.
   */
  public void disconnected(boolean byServer, int devNo) {
    if (byServer) {
      if (devNo == 0) { // Drive Disconnected.
        disconnectDrive(false, true); // Changing Menu disconnect GUI part only.
      }
      LoggerMediator.DEFAULT_STREAM.println(T.__("Disconnected by the device!"));
      if (!switched) {
      }
    }
    else {
      LoggerMediator.DEFAULT_STREAM.println(T.__("Successfully disconnected!"));
    }
  }

  /**
   * Maps four RFB error codes to device numbers 0 to 3; any other code and any non-RFB event are
   * ignored.
   */
  public void notify(INotificationEvent ev) {
    if (ev.isRFB()) { // A RFB Notification has arrived.
      switch (ev.getErrorCode()) {
        case 302055433: {
          disconnected(true, 0);
          break;
        }
        case 302055434: {
          disconnected(true, 1);
          break;
        }
        case 302055435: {
          disconnected(true, 2);
          break;
        }
        case 302055436: {
          disconnected(true, 3);
          break;
        }
      }
    }
  }

  public OptionDialog getVirtualMediaDialog() {
    return virtualMediaDialog;
  }

  public void displayMessage(String message) {
    // Null messages are skipped, so callers can pass an exception's getMessage() straight through.
    if (message != null) {
      ConfirmDialog n = null;
      n = new ConfirmDialog(message, T.__("Alert"), 0, true);
      n.setLocationRelativeTo(sc.getScframe());
      n.show();
      n = null;
    }
  }

  public boolean isConnected() {
    return isConnected;
  }


  /**
   * Queries the native drives once per applet start. It fills drives, copies them into the static
   * snapshot, records its size and appends every name to the shared list. It returns null when no
   * native access is available.
   */
  public String[] populateArrayList() {
    if ( (drvAccess != null) && (drvAccess.length > 0)) {
      if (drvAccess[0] != null) {
        drives = new String[drvAccess[0].getAvailableDrives().length];
        for (int i = 0; i < drvAccess[0].getAvailableDrives().length; i++) {
          drives[i] = drvAccess[0].getAvailableDrives()[i].
              getNameAndDescription();
        }
        initialDriveList = new String[drives.length];
        for (int i = 0; i < drives.length; i++) {
          initialDriveList[i] = new String(drives[i]);
        }
        initialDriveSize = drives.length;
        for (int i = 0; i < drives.length; i++) {
          String drive = drives[i];
          RemoteConsoleApplet.getDrives2Available().add(drive);
        }
      }
    }
    return drives;
  }

  /**
   * Re-reads the native drives and compares only the count with the snapshot. For example, with 3
   * drives in the snapshot, 3 still present and D connected, drives is rebuilt from the shared
   * list and has 2 entries. A different count hands over to refreshDrives.
   */
  public void getAvailabelDriveList() {

    if ( (drvAccess != null) && (drvAccess.length > 0)) {
      if (drvAccess[0] != null) {
        updatedDrives = new String[drvAccess[0].getAvailableDrives().length];
        for (int i = 0; i < drvAccess[0].getAvailableDrives().length; i++) {
          updatedDrives[i] = drvAccess[0].getAvailableDrives()[i].
              getNameAndDescription();
        }
      }
      if (updatedDrives != null) {
        if (initialDriveSize == updatedDrives.length) {
          drives = new String[RemoteConsoleApplet.getDrives2Available().size()];
          if (RemoteConsoleApplet.getDrives2Available().size() != 0) { //populate
            for (int i = 0; i < RemoteConsoleApplet.getDrives2Available().size(); i++) {
              drives[i] = (String) RemoteConsoleApplet.getDrives2Available().get(i);
            }
          }
        }
        else {
          refreshDrives();
        }
      }
    } //end drvAccess
  }

  /**
   * Removes only the first entry equal to the given name, and does nothing when the name is
   * absent.
   */
  public void removeConnectedDriveFromArrayList(String driveremoved) {
    for (int i = 0; i < RemoteConsoleApplet.getDrives2Available().size(); i++) {
      String updatedDrive = (String) RemoteConsoleApplet.getDrives2Available().
          get(i);

      if ( (updatedDrive != null || !updatedDrive.equals(""))
          && updatedDrive.equals(driveremoved)) {
        RemoteConsoleApplet.getDrives2Available().remove(i);
        break;
      }
    }
  }

  /**
   * Keeps the shared list sorted by inserting before the first entry that compares greater or
   * equal; the test "< 1" means compareTo is 0 or less. For example, D added to [A, C, E] gives
   * [A, C, D, E]. F, or any name added to an empty list, is appended because the size did not
   * change.
   */
  public void addDisconnectedDriveToArrayList(String driveAdded) {
    int initialSize = RemoteConsoleApplet.getDrives2Available().size();
    for (int i = 0; i < initialSize; i++) {
      if (((Comparable) driveAdded).compareTo(RemoteConsoleApplet.getDrives2Available().get(i)) <
          1) {
        RemoteConsoleApplet.getDrives2Available().add(i, driveAdded);
        break;
      }
    }
    if (initialSize == RemoteConsoleApplet.getDrives2Available().size()) {
      RemoteConsoleApplet.getDrives2Available().add(driveAdded);
    }
  }

  /**
   * Handles one change per call: a grown list adds the name missing from the snapshot, and a
   * shrunk list removes the name missing from the latest query. If several names differ, the last
   * one found is used. The snapshot is then replaced, so the second size test no longer matches
   * after the first branch has run.
   */
  public void refreshDrives() {
    String disconnected = "";
    if (initialDriveSize < updatedDrives.length) { // a new drive was added
      for (int j = 0; j < updatedDrives.length; j++) {
        if (! (parseCondition2(updatedDrives[j]))) { // not in initialDriveList
          disconnected = updatedDrives[j]; // add the new device to the Available List
        }
      }
      addDisconnectedDriveToArrayList(disconnected);
      populateDrivesAfterUpdate();
      // Remember the current list for the next comparison.
      initialDriveList = new String[updatedDrives.length];
      initialDriveSize = updatedDrives.length;
      for (int j = 0; j < updatedDrives.length; j++) {
        initialDriveList[j] = new String(updatedDrives[j]);
      }
    }
    if (initialDriveSize > updatedDrives.length) { // some drives disconnected
      for (int j = 0; j < initialDriveList.length; j++) {
        if (! (parse(initialDriveList[j]))) { // not in updatedDrives
          disconnected = initialDriveList[j]; // remove it from the Available List
        }
      }
      removeConnectedDriveFromArrayList(disconnected);
      populateDrivesAfterUpdate();
      // Remember the current list for the next comparison.
      initialDriveList = new String[updatedDrives.length];
      initialDriveSize = updatedDrives.length;
      for (int j = 0; j < updatedDrives.length; j++) {
        initialDriveList[j] = new String(updatedDrives[j]);
      }
    }
  }

  /**
   * True when the name is present in the latest native query.
   */
  public boolean parse(String drivename) {
    for (int i = 0; i < updatedDrives.length; i++) {
      if (updatedDrives[i].equals(drivename)) {
        return true;
      }
    }
    return false;
  }

  /**
   * True when the name is present in the stored snapshot.
   */
  public boolean parseCondition2(String drivename) {
    for (int i = 0; i < initialDriveList.length; i++) {
      if (initialDriveList[i].equals(drivename)) {
        return true;
      }
    }
    return false;
  }

  /**
   * Copies the shared list into drives in its current sorted order; an empty list gives an empty
   * array.
   */
  public void populateDrivesAfterUpdate() {
    drives = new String[RemoteConsoleApplet.getDrives2Available().size()];
    if (RemoteConsoleApplet.getDrives2Available().size() != 0) { //populate
      for (int i = 0; i < RemoteConsoleApplet.getDrives2Available().size(); i++) {
        drives[i] = (String) RemoteConsoleApplet.getDrives2Available().get(i);
      }
    }
  }

  /**
   * Reads only the second character of the port permission string: "r" in either case means no
   * write access. For example, "wr" returns false and "rw" returns true. A null or empty string
   * returns false.
   */
  public boolean hasReadWritePermission() {
    String portPermCurrent = "";
    if ( (sc.getPortPermission() == null) ||
        (sc.getPortPermission().equals(""))) {
      //no permission to check.
      return false;
    }

    portPermCurrent = sc.getPortPermission();
    if ( (portPermCurrent.substring(1, 2).toLowerCase()).equals("r")) {
      return false;
    }
    else {
      return true;
    }

  }

  /**
   * Clears the credentials and disables the remote and ISO inputs; the path field stays enabled
   * but is no longer editable, and cdChoice is left as it is.
   */
  public void disableDrive1ControlsAfterError() {
    browseButton.setEnabled(false);
    availableDrivesCombo1.setEnabled(false);
    imagesCombo1.setEnabled(false);
    imageText.setEditable(false);
    remoteFileServerUserName1.setText("");
    remoteFileServerUserName1.setEnabled(false);
    remoteFileServerPassword1.setText("");
    remoteFileServerPassword1.setEnabled(false);
  }

  /**
   * Must be called before Cancel, a connect that reports an MSP status, or a remote mount
   * response, since each of those calls setVisible on this dialog.
   */
  public void setVirtualMediaDialog(OptionDialog optionDlog) {
    virtualMediaDialog = optionDlog;
  }

  public Checkbox getFullLocalRadioButton() {
    // Selected by default in the group; the fixed label text set right after construction replaces
    // the one passed to the constructor.
    if (fullLocalRadioButton == null) {

      fullLocalRadioButton = new Checkbox(T.__("Local CD/DVD Drive:"), group, true);
      fullLocalRadioButton.setLabel("Local CD/DVD Drive:");
      fullLocalRadioButton.addItemListener(this);

    }
    return fullLocalRadioButton;
  }

  /**
   * Same wrapper pattern as getChoice, for the local CD/DVD drive list.
   */
  private Panel getCdChoice() {
    Panel cdChoicePanel = new Panel();
    FlowLayout layout = new FlowLayout(FlowLayout.LEFT);
    cdChoicePanel.setLayout(layout);
    if (cdChoice == null) {
      cdChoice = new DriveChoice();
      cdChoice.addItemListener(this);
      driveToolTip = new ToolTip("", cdChoice);
      cdChoice.addMouseMotionListener(new MouseMotionListener() {
        public void mouseDragged(MouseEvent e) {
        }

        public void mouseMoved(MouseEvent ev) {
          driveToolTip.setTip(cdChoice.getSelectedItem());
        }
      });
    }
    cdChoicePanel.add(cdChoice, 0);
    return cdChoicePanel;
  }

  public Checkbox getIsoRadioButton() {
    if (isoRadioButton == null) {
      // Starts unselected; the constructor label is again replaced by the fixed text.
      isoRadioButton = new Checkbox(T.__("ISO Image:"), group, false);
      isoRadioButton.setLabel("ISO Image:");
      isoRadioButton.addItemListener(this);
    }
    return isoRadioButton;
  }

  public Checkbox getIsoImageRadioButton() {
    if (isoImageRadioButton == null) {
      // Third member of the mode group, starting unselected.
      isoImageRadioButton = new Checkbox(T.__("Remote Server ISO Image"), group,
                                         false);
      isoImageRadioButton.setLabel("Remote Server ISO Image");
      isoImageRadioButton.addItemListener(this);
    }
    return isoImageRadioButton;
  }

  public String getIsoFilename1() {
    return isoFilename1;
  }

  public String getDriveSelected1() {
    return driveSelected1;
  }

  /**
   * Reports a fixed 200x20 size as its size, preferred size and maximum size, and getBounds keeps
   * the real position with that size, so layout managers do not stretch the Choice.
   */
  class DriveChoice
      extends Choice {
    public Dimension getSize() {
      return new Dimension(200, 20);
    }

    public Rectangle getBounds() {
      return new Rectangle(super.getBounds().x, super.getBounds().y,
                           getSize().width, getSize().height);
    }

    public Dimension getMaximumSize() {
      return getSize();
    }

    public Dimension getPreferredSize() {
      return getSize();
    }
  }

  /**
   * Same fixed-size pattern at 200x22, for the image Choice.
   */
  class ImageChoice
      extends Choice {
    public Dimension getSize() {
      return new Dimension(200, 22);
    }

    public Rectangle getBounds() {
      return new Rectangle(super.getBounds().x, super.getBounds().y,
                           getSize().width, getSize().height);
    }

    public Dimension getMaximumSize() {
      return getSize();
    }

    public Dimension getPreferredSize() {
      return getSize();
    }
  }

  /**
   * Same fixed-size pattern at 200x22, used for the credential fields.
   */
  class Text
      extends TextField {

    public Dimension getSize() {
      return new Dimension(200, 22);
    }

    public Rectangle getBounds() {
      return new Rectangle(super.getBounds().x, super.getBounds().y,
                           getSize().width, getSize().height);
    }

    public Dimension getMaximumSize() {
      return getSize();
    }

    public Dimension getPreferredSize() {
      return getSize();
    }
  }

  /**
   * Same fixed-size pattern at 370x22, wide enough for the ISO path.
   */
  class TextForISO
      extends TextField {

    public Dimension getSize() {
      return new Dimension(370, 22);
    }

    public Rectangle getBounds() {
      return new Rectangle(super.getBounds().x, super.getBounds().y,
                           getSize().width, getSize().height);
    }

    public Dimension getMaximumSize() {
      return getSize();
    }

    public Dimension getPreferredSize() {
      return getSize();
    }
  }

  /**
   * lastIndexOf returns -1 when there is no '/', so substring(0) keeps the whole name. For
   * example, "/srv/iso/disk.iso" and "disk.iso" both give "disk.iso".
   */
  public String getSambaImage() {
    int index;
    index = sambaImage.lastIndexOf('/');
    String imageName = sambaImage.substring(index + 1);
    if (imageName == null) {
      imageName = T.__("Remote ISO Image");
    }
    return imageName;
  }

  public void setSwitched(boolean val) {
    switched = val;
  }

  /**
   * Returns the form to its initial mode for the platform and clears credentials, path and ISO
   * fields; any exception is only logged.
   */
  public void resetValues() {
    try {
      if (!Util.isWindows()) {
        fullLocalRadioButton.setEnabled(false);
        cdChoice.setEnabled(false);
        isoRadioButton.setState(true);
        imageText.setEditable(true);
        imageText.setEnabled(true);
        browseButton.setEnabled(true);
      }
      else {
        fullLocalRadioButton.setEnabled(true);
        fullLocalRadioButton.setState(true);
        cdChoice.setEnabled(true);
        imageText.setEditable(false);
        imageText.setEnabled(false);
        browseButton.setEnabled(false);
      }
      imageText.setText("");
      imagesCombo1.setEnabled(false);
      availableDrivesCombo1.removeAll();
      availableDrivesCombo1.setEnabled(false);

      imagesCombo1.removeAll();
      remoteFileServerUserName1.setText("");
      remoteFileServerUserName1.setEnabled(false);
      remoteFileServerPassword1.setText("");
      remoteFileServerPassword1.setEnabled(false);
      isoFilename1 = "";
      isoDirectory1 = "";
      connectButton.setEnabled(true);
      cancelButton.setEnabled(true);
    }
    catch (Exception ex) {
      LoggerMediator.log(ex);
    }
  }

}
