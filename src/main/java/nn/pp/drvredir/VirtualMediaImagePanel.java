/*
 * Shows a panel that attaches one virtual media source to the target server: a local CD/DVD drive
 * (Windows only, through DrvRedirNative), a local ISO file, or an image on a remote file server
 * taken from the console's share table. Three checkboxes in one CheckboxGroup act as radio
 * buttons, and itemStateChanged enables or clears the fields that belong to each one. Connect
 * sends control to connectDrive, connectIso or connectSamba. Each of these starts a worker thread
 * that waits one second and then connects, while the caller opens a modal progress dialog that the
 * worker or a later mount response hides. Disconnects go through disconnectDrive, which picks its
 * branch from the type of handler. The list of available drives is kept in RemoteConsoleApplet's
 * shared drives2Available list and in a static snapshot that is compared with fresh native
 * queries. setVirtualMediaDialog must be called before Cancel or a completed connection, because
 * both hide that dialog.
 */
package nn.pp.drvredir;

import java.awt.BorderLayout;
import java.awt.Checkbox;
import java.awt.CheckboxGroup;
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

// Single Image + Remote Image Connection Panel

public class VirtualMediaImagePanel extends java.awt.Panel 
						implements ActionListener, ItemListener, IDrvRedirSettingsPanel,
						INotificationListener

{
	/**
	 * VirtualMediaImagePanel is a Panel which displays a panel for Virtual Media .
	 * Can be single CDROM/ISO /Remote Image Server. 
	 */
	private int msNo = 2;

	private java.awt.Panel connectionPanel1 = null;

	private java.awt.Panel drivePanel = null;

	private java.awt.Choice availableDrivesCombo1 = null;

	private java.awt.Choice imagesCombo1 = null;
	private java.awt.Label imagePathLabel = null;

  	private TextForISO imageText = null;
	private java.awt.Button browseButton = null;

  	private java.awt.TextField remoteFileServerUserName1 = null;
	private java.awt.Label remoteFile1Label = null;

  	private java.awt.TextField remoteFileServerPassword1 = null;
	private java.awt.Label remoteFilePasswordLabel1 = null;

	private java.awt.Button connectButton = null;
	private java.awt.Button cancelButton = null;

        /**
         * Holds one native drive-access object per slot (msNo slots). It is allocated only on
         * Windows. A slot stays null when loading it throws, and the drive methods read only slot
         * 0.
         */
        private DrvRedirNative[] drvAccess;
        private RFBProfile profile;
        private OptionDialog virtualMediaDialog;
        /**
         * Holds the handler for the active local connection. Its runtime type (drive or ISO) picks
         * the branch in disconnectDrive, and a null value there means the connection is a remote
         * image.
         */
        private ConnectionHandler handler = null;
        private ServerConsolePanelBase sc;
        /**
         * When this is true, connectDrive shows the write-support confirmation before it builds
         * the drive handler.
         */
        private boolean rwChecked = false;
	/**
	 * Set true by the connect worker threads and by a positive mount response. actionPerformed
	 * checks it so a second Connect does nothing while a connection is up.
	 */
	private boolean isConnected = false;

	/**
	 * The current list of drive name-and-description strings. It is rebuilt either from the native
	 * query or from the shared drives2Available list, and addAvailableCdDvDDrives reads it.
	 */
	private String[] drives;
	/**
	 * The result of the latest native drive query. refreshDrives compares it with the static
	 * snapshot to find a drive that was added or removed.
	 */
	private String[] updatedDrives;
	private String driveSelected1;

	/**
	 * The snapshot is static, so every panel instance shares it. Its size is compared with a fresh
	 * query's length to tell whether drives appeared or disappeared.
	 */
	private static int initialDriveSize;
	private static String[] initialDriveList;

        /**
         * Set by the Browse dialog or by splitting the typed path in connectIso. Disconnect and
         * reset clear it back to empty.
         */
        private String isoFilename1 = "";
        private String isoDirectory1 = "";

	private String osName = System.getProperty("os.name");

	/**
	 * Holds the literal "user.home" until a file dialog returns a directory. The Browse branch
	 * treats that literal as a system property key and any other value as a directory path.
	 */
	private String userDir1 = "user.home";

	/**
	 * The last remote mount request that was sent. The null-handler branch of disconnectDrive
	 * reuses it with option 0 to send the unmount.
	 */
	private VMMountRequestResponse sambaRequestDrive1;

	private ToolTip imageToolTip;
	private ToolTip driveToolTip;
	private ToolTip drive1ImagePathToolTip;

	private java.awt.Checkbox fullLocalRadioButton = null; 
	private java.awt.Choice cdChoice = null; 
	private java.awt.Checkbox isoRadioButton = null; 
	private java.awt.Checkbox isoImageRadioButton = null; 

	private java.awt.Label hostnameLabel = null;
	private java.awt.Label imageLabel = null;

	/**
	 * Shared by the three source checkboxes, so selecting one deselects the others.
	 */
	private	CheckboxGroup group = new CheckboxGroup();

	/**
	 * The full image name picked in the last remote mount. getSambaImage trims it to the part
	 * after the final '/' for dialogs.
	 */
	private String sambaImage = "";

	private boolean switched = false;
	private String successfulConnectionMessage = new String(T.__("Virtual Media connection successfully established."));
	private String usbnotconnConnectionMessage = new String (T.__("The virtual media capability is set up but will not be available until \nthe USB cable is connected or the target is powered on. \nPlease check your USB connectivity or see if the target is powered on."));
	private String successfulDisconnectMessage = new String(T.__("Disconnecting Virtual Media successful."));
	private String successfulDisconnectNote = new String(T.__("\nNote: There may be two empty drives on the target. When this connection is closed,\nthese drives will automatically be removed from the server."));

	/**
	 * The label inside the lazily built progress dialog. Its text is set once, when the dialog is
	 * first created.
	 */
	private java.awt.Label lblVMConnectionInProgressMsg = new java.awt.Label ("");
	private java.awt.Dialog vmConnectionInProgressMsgDialog = null;

  
	/**
	 * On Windows, loads the native slots and fills the shared drive lists once per applet init. It
	 * then builds the controls and subscribes to RFB notifications so device disconnect codes
	 * reach notify.
	 */
	public VirtualMediaImagePanel(URL url, RFBProfile profile, ServerConsolePanelBase sc)
	{
		super();
                this.profile = profile;
                this.sc = sc;

		// load drive redirection library
                if (osName.startsWith("Windows"))
                {
                    drvAccess = new DrvRedirNative[msNo];
                    for(int i = 0; i < msNo; i++)
                    {
                        try
                        {
                            // loadNativeCode throws when the OS version is unsupported. The catch
                            // logs only the message and leaves this slot null, and later code
                            // checks slot 0 for null.
                            drvAccess[i] = loadNativeCode(url);
                        }
                        catch (Exception e)
                        {
                            LoggerMediator.DEFAULT_STREAM.println(e.getMessage());
                        }
                    }
                    LoggerMediator.logDebug(
			    "Size of drvAccess" + drvAccess.length);

                    // The init flag is cleared right after use, so the shared drives2Available
                    // list and the snapshot are filled once even if more panels are built.
                    if(RemoteConsoleApplet.isInit2Flag())
                    {
                        populateArrayList();
                        RemoteConsoleApplet.setInit2Flag(false);
                    }
                }
 	
		// Controls must exist before initialize sets their enabled state, and all of this runs
		// before the listener is registered below.
		initialize();

		this.sc.getRFBHandler().getRFBProto().addNotificationListener(this);
	}


	
	
    	/**
    	 * Builds the layout, then sets the starting state: local drive mode on Windows, or ISO
    	 * mode elsewhere with the drive controls disabled.
    	 */
    	private void initialize()
    	{
		this.setSize(580, 410);
		this.setLayout(new BorderLayout());
      		// Adding the connection panel creates every control, so the enable and disable calls
      		// below would fail on null fields if this line ran later.
      		this.add(getConnectionPanel1(), BorderLayout.NORTH);

		// enable or disable various controls 
		// depending on user operation.
                
                browseButton.setEnabled(false);
                availableDrivesCombo1.setEnabled(false);
                imagesCombo1.setEnabled(false);

                imageText.setEditable(false); 
                imageText.setEnabled(false);

                remoteFileServerUserName1.setEnabled(false);
                remoteFileServerPassword1.setEnabled(false);

		// if not on windows , all drive redirection options
		// are irrelevant. Only ISO can be opened

		if (!Util.isWindows())
		{
			fullLocalRadioButton.setEnabled(false);
			cdChoice.removeAll();
			cdChoice.setEnabled(false); 

			isoRadioButton.setState(true);	
	
			imageText.setEnabled(true);	
			imageText.setEditable(true);	
			browseButton.setEnabled(true);	
		}

		// Has an effect only on Windows, where it fills cdChoice with the CD/DVD entries from the
		// drive list.
		addAvailableCdDvDDrives();
		
    	}

  	/*This method initializes connectionPanel1	
  	@return java.awt.Panel	*/
  	private Panel getConnectionPanel1() 
	{
    		// Built once and cached. The caption sits on top and the drive panel fills the center.
    		if (connectionPanel1 == null) 
		{

		
			BorderLayout layout = new BorderLayout();
                        layout.setVgap(0);
                        layout.setHgap(0);
      			connectionPanel1 = new MyPanel();
			Label drive1Label = new Label();
			drive1Label.setText(T.__(" Select a CD/DVD drive or an ISO image" +
						" to mount onto the target server."));
			drive1Label.setFont(new Font("", Font.BOLD, 11));
                        connectionPanel1.setLayout(layout);
      			connectionPanel1.add(drive1Label, BorderLayout.NORTH);
      			connectionPanel1.add(getDrivePanel(), BorderLayout.CENTER);
    		}
    		return connectionPanel1;
  	}

  	/*This method initializes drivePanel
  	@return java.awt.Panel	*/
	private Panel getDrivePanel() 
	{	

            	GridBagConstraints c;

      		// Builds a new grid on every call, with rows 0 to 10 in this order: local radio, CD
      		// choice, ISO radio, path label, path field with Browse, remote radio, host and image
      		// labels, host and image choices, credential labels, credential fields, and the
      		// Connect/Cancel row. Column 1 holds the image, password and button cells.
      		drivePanel = new Panel(new GridBagLayout());
	
		c = new GridBagConstraints();
		c.gridx = 0;
		c.weightx = 1.0;
	  	c.anchor = GridBagConstraints.NORTHWEST;
		c.insets = new Insets(10, 12, 0, 0);
		c.gridy = 0;


      		drivePanel.add(getFullLocalRadioButton(),c);	

		c = new GridBagConstraints();
		c.gridx = 0;
		c.fill = GridBagConstraints.NONE; 
		c.insets = new Insets(0, 18, 0, 4);
	  	c.anchor = GridBagConstraints.WEST;
		c.gridy = 1;


      		drivePanel.add(getCdChoice(),c);	

		c = new GridBagConstraints();
		c.gridx = 0;
		c.anchor = GridBagConstraints.WEST;
		c.insets = new Insets(5, 12, 0, 0);
		c.weightx = 0.0; 
		c.gridy = 2;	


      		drivePanel.add(getIsoRadioButton(),c);	

		c = new GridBagConstraints(); 
		c.gridx = 0;
		c.gridy = 3;	
		c.insets = new Insets(0, 18, 0, 0);
	  	c.anchor = GridBagConstraints.NORTHWEST;
		c.fill =  GridBagConstraints.NONE; 

        	imagePathLabel = new Label();
        	imagePathLabel.setText(T.__("Image Path:"));

      		drivePanel.add(imagePathLabel, c);	

		c = new GridBagConstraints(); 
		c.anchor  = GridBagConstraints.NORTHWEST;
		// Spans both grid columns so the fixed-width path field and the Browse button fit side by
		// side.
		c.gridwidth = 2;
		c.gridy = 4; 
		c.gridx = 0;
		c.insets = new Insets(0, 17,0 , 0);
		c.weightx = 1.0;

		Panel temp2 = new Panel();
		temp2.setLayout(new FlowLayout());
	 	temp2.add(getPathTextField());
	 	temp2.add(getBrowseButton());
      		drivePanel.add(temp2, c);	
	
		c = new GridBagConstraints();
		c.gridx = 0;
		c.anchor  = GridBagConstraints.WEST;
		c.insets = new Insets(10, 12, 0, 0);
		c.weightx = 0.0; 
		c.gridy = 5;	

      		drivePanel.add(getIsoImageRadioButton(),c);	

		c = new GridBagConstraints(); 
		c.gridx = 0;
		c.anchor = GridBagConstraints.NORTHWEST;  
		c.insets = new Insets(0, 18, 0, 0);
		c.weightx = 1.0;
		c.gridy = 6;	

		hostnameLabel = new Label(); 
		hostnameLabel.setText(T.__("Hostname:"));

		drivePanel.add(hostnameLabel, c); 

		c = new GridBagConstraints();
		c.gridx = 1;
		c.anchor = GridBagConstraints.NORTHWEST;  
		c.insets = new Insets(0,5,0,0);
		c.gridy = 6; 
		c.fill = GridBagConstraints.NONE;


      		imageLabel = new Label();
      		imageLabel.setText(T.__("Image:"));

      		drivePanel.add(imageLabel, c);


		c = new GridBagConstraints(); 
		c.gridx = 0;
		c.insets = new Insets(0, 16,0 , 0);
		c.gridy = 7;	
	  	c.anchor = GridBagConstraints.WEST;
		c.gridwidth = 1;
		c.weightx = 1.0;
		c.fill = GridBagConstraints.HORIZONTAL;
      		// The host choice goes in column 0 with horizontal fill. The image choice goes next to
      		// it in column 1.
      		drivePanel.add(getChoice() ,c);	

		c = new GridBagConstraints();
		c.gridx = 1;
		c.weightx = 0.1;
		c.gridwidth = 1;
		c.insets = new Insets(0,0,0,0);
		c.gridy = 7;	
		c.fill = GridBagConstraints.NONE;
		c.anchor = GridBagConstraints.WEST;

	      	drivePanel.add(getImageChoice(),c);	

      		c = new GridBagConstraints(); 
		c.gridx = 0;
		c.gridy = 8;	
	  	c.anchor = GridBagConstraints.WEST;
		c.weightx = 0.5; 
		c.fill =  GridBagConstraints.NONE; 
		c.insets = new Insets(0, 18, 0, 0);

        	remoteFile1Label = new Label();
        	remoteFile1Label.setText(T.__("File Server Username:"));

      		drivePanel.add(remoteFile1Label, c);	

      		c = new GridBagConstraints(); 
		c.gridx = 1; 
		c.gridwidth = 1;
		c.insets = new Insets(0, 5,0 , 0);
		c.gridy = 8;	
		c.weightx = 0.0;
	  	c.anchor = GridBagConstraints.WEST;
		c.fill =  GridBagConstraints.NONE;

        	remoteFilePasswordLabel1 = new Label();
        	remoteFilePasswordLabel1.setText(T.__("File Server Password:"));

      		drivePanel.add(remoteFilePasswordLabel1, c);	

		c = new GridBagConstraints(); 
		c.gridx = 0;
		c.gridy = 9;	
		c.gridwidth = 1;
	  	c.anchor = GridBagConstraints.WEST;
		c.weightx = 1.0;
		c.fill =  GridBagConstraints.HORIZONTAL;
		c.insets = new Insets(0, 15, 0, 0);

        	drivePanel.add(getRemoteFileServerUserName1(), c);	

		c = new GridBagConstraints(); 
		c.gridx = 1;
		c.gridwidth = 1;
		c.insets = new Insets(0, 0,0 , 0);
		c.gridy = 9;	
		c.fill =  GridBagConstraints.NONE;
		c.weightx = 0.1;
	  	c.anchor = GridBagConstraints.WEST;

      		drivePanel.add(getRemoteFileServerPassword1(), c);	

		c = new GridBagConstraints(); 
		c.gridx = 1;
		c.insets = new Insets(10, 0,0 , 5);
	  	// Anchored east in column 1, so the Connect and Cancel pair lines up at the right edge
	  	// under the password field.
	  	c.anchor = GridBagConstraints.EAST;
		c.gridy = 10;	
		c.fill =  GridBagConstraints.NONE;

		Panel temp1 = new Panel();
		temp1.setLayout(new FlowLayout(FlowLayout.LEFT,10, 10));
	 	temp1.add(getConnectButton());
	 	temp1.add(getCancelButton());

	
      		drivePanel.add(temp1, c);	

        				
    		return drivePanel;
  	}


  	// This method initializes availableDrivesCombo1 
 
  	private Panel getChoice()  
	{
		// The wrapper panel is new on each call, but the host choice inside it is created once,
		// and this panel is registered as its item listener.
		Panel dvdPanel = new Panel();

		dvdPanel.setLayout(new BorderLayout()); 

      		if (availableDrivesCombo1 == null) 
		{
        		availableDrivesCombo1 = new DriveChoice();
        		availableDrivesCombo1.addItemListener(this);

        		// The tooltip follows the mouse and always shows the currently selected host,
        		// because a long name may be cut off by the fixed-width choice.
        		driveToolTip = new ToolTip("",availableDrivesCombo1);

        		availableDrivesCombo1.addMouseMotionListener(
                          new MouseMotionListener(){
                              public void mouseDragged (MouseEvent e) {}

                              public void mouseMoved(MouseEvent evt) {
                                  driveToolTip.setTip(availableDrivesCombo1.getSelectedItem());
                              }
                          });
      		}

		dvdPanel.add(availableDrivesCombo1, BorderLayout.CENTER);


      		return dvdPanel;
  	}

	/* This method initializes imagesCombo1	 
  	@return java.awt.Panel	*/
  	private Panel getImageChoice() 
	{   

		// Creates the image choice once and makes this panel its item listener. A new wrapper
		// panel is returned on each call.
		Panel imagePanel = new Panel();

		imagePanel.setLayout(new FlowLayout(FlowLayout.LEFT));

		if (imagesCombo1 == null) 
		{
        		imagesCombo1 = new ImageChoice();

        		imageToolTip = new ToolTip("", imagesCombo1);


        		imagesCombo1.addMouseMotionListener(
                          new MouseMotionListener()
                          {
                              public void mouseDragged (MouseEvent e) {}

                              public void mouseMoved(MouseEvent evt) {
                                  // Shows the full selected image name, because the choice is only
                                  // 200 pixels wide.
                                  imageToolTip.setTip(imagesCombo1.getSelectedItem());
                              }
                          }
                        );

	  		imagesCombo1.addItemListener(this); 
      		}

		imagePanel.add(imagesCombo1, 0);
      		return imagePanel;
  	}

    
  	/*This method initializes imageText	
  	@return java.awt.TextField	*/
  	private java.awt.TextField getPathTextField() 
	{
      		// Created once. The tooltip shows the whole typed path when the mouse moves over the
      		// field.
      		if (imageText == null) 
		{
        		imageText = new TextForISO();
			imageText.addActionListener(this);
        		drive1ImagePathToolTip = new ToolTip("",imageText);

        		imageText.addMouseMotionListener(
                          new MouseMotionListener()
                          {
                              public void mouseDragged (MouseEvent e) {}

                              public void mouseMoved(MouseEvent evt) {
                                  drive1ImagePathToolTip.setTip(imageText.getText());
                              }
                          }
                        ); 
      		}

      		return imageText;
    	}

  	/*This method initializes browseButton	
  	@return java.awt.Button	*/
  	private java.awt.Button getBrowseButton() 
	{
      		if (browseButton == null) 
		{
        		browseButton = new java.awt.Button();

        		browseButton.setLabel(T.__("Browse"));

			browseButton.addActionListener(this);

      		}
      		return browseButton;
  	}		

  	/*This method initializes connectButton	
  	@return java.awt.Button	*/
  	private java.awt.Button getConnectButton() 
	{
      		if (connectButton == null) 
		{
        		connectButton = new java.awt.Button();
        		connectButton.setLabel(T.__("Connect"));
		
			connectButton.addActionListener(this);

      		}
      		return connectButton;
  	}

  	/*This method initializes cancelButton 
  	@return java.awt.Button	*/
  	private java.awt.Button getCancelButton() 
	{
      		if (cancelButton == null) 
		{
        		cancelButton = new java.awt.Button();
        		cancelButton.setLabel(T.__("Cancel"));

			cancelButton.addActionListener(this);

      		}
      		return cancelButton;
  	}	


  	/*This method initializes remoteFileServerUserName1 
  	@return java.awt.Panel	*/
  	private Panel getRemoteFileServerUserName1() 
	{

		Panel userNamePanel = new Panel();

		userNamePanel.setLayout(new BorderLayout());

      		// Creates the username field once. Its text listener keeps the trimmed value at 255
      		// characters or fewer.
      		if (remoteFileServerUserName1 == null) 
		{
        		remoteFileServerUserName1 = new Text();
			remoteFileServerUserName1.addTextListener(
				new TextListener()
			{
				public void textValueChanged(TextEvent event)
				{
					remoteFileServerUserName1 = (TextField )event.getSource();
					if (remoteFileServerUserName1.getText().trim().length() > 255)
					{
						// Cuts the field down to the first 255 characters of the trimmed text, so
						// pasting 300 characters keeps 255. setText fires the listener again, but
						// the length is now 255, so the cut does not repeat.
						remoteFileServerUserName1.setText(remoteFileServerUserName1.getText().trim().substring(0, 255));
						displayMessage(T.__("User name cannot exceed 255 characters."));
					}
				}
			});
      		}

		userNamePanel.add(remoteFileServerUserName1, BorderLayout.CENTER);

		return userNamePanel;
		
		
  	}

  	/*This method initializes remoteFileServerPassword1 
  	@return java.awt.Panel	*/
  	private Panel getRemoteFileServerPassword1() 
	{
		Panel passwordPanel =  new Panel(); 

		passwordPanel.setLayout(new FlowLayout(FlowLayout.LEFT));

      		// Same 255-character limit as the username. The echo character hides the typed text on
      		// screen.
      		if (remoteFileServerPassword1 == null) 
		{
        		remoteFileServerPassword1 = new Text();
        		remoteFileServerPassword1.setEchoChar('*');
        		remoteFileServerPassword1.addTextListener(new TextListener(){
				public void textValueChanged(TextEvent event)
			{
				remoteFileServerPassword1 = (TextField )event.getSource();
				if (remoteFileServerPassword1.getText().trim().length() > 255)
				{
					remoteFileServerPassword1.setText(remoteFileServerPassword1.getText().trim().substring(0, 255));
					displayMessage(T.__("Password cannot exceed 255 characters."));
				}
			}});
      		}

		passwordPanel.add(remoteFileServerPassword1, 0);

      		return passwordPanel;
   }

    /**
     * Sends each button to its action. Cancel resets the fields and hides the owning dialog,
     * Browse fills the path field, and Connect starts the connection for whichever source is
     * checked.
     */
    public void actionPerformed(ActionEvent event)
    {

        if (event.getSource() == cancelButton)
        {
		resetValues();
        	// virtualMediaDialog must already be set through setVirtualMediaDialog, or this call
        	// fails.
        	virtualMediaDialog.setVisible(false);
        }
        else if (event.getSource() == browseButton)
        {
        	try
        	{
            		FileDialog mapDlg = new FileDialog (
					sc.getScframe(),
		    			T.__("Choose ISO image to redirect"), 
                        		FileDialog.LOAD);
            		Object temp = null;


			// The literal is still present only before the first successful browse, so the dialog
			// opens in the user's home directory the first time and in the last chosen directory
			// after that.
			if (userDir1.equals("user.home"))
            			mapDlg.setDirectory(System.getProperty(userDir1));
			else
				mapDlg.setDirectory(userDir1);


			mapDlg.setLocationRelativeTo(virtualMediaDialog);
            		// The file dialog is modal, so the lines below run only after the user picks a
            		// file or cancels.
            		mapDlg.show ();
            		isoFilename1 = mapDlg.getFile();
            		isoDirectory1 = mapDlg.getDirectory();
            		(userDir1) = isoDirectory1;

            		// getFile returns null when the user cancels. In that case the path field
            		// keeps its old text.
            		if (isoFilename1 != null)
			{
            			File temp1 = new File (mapDlg.getDirectory (), mapDlg.getFile ());
            			imageText.setText (temp1.getAbsolutePath ());
				temp = null; 			
            		}

        	}
        	catch (Exception e)
        	{
            		LoggerMediator.log(e);
        	}
        }
        else if (event.getSource() == connectButton)
        {
		try
		{
			// Only the checked radio's branch runs, and each one does nothing while isConnected is
			// true.
			if (fullLocalRadioButton.getState())
			{
				String cdDriveSelected = cdChoice.getSelectedItem();
				if (!isConnected) 
            				connectDrive();
			}
			else if (isoRadioButton.getState())
			{
				if (!isConnected)
					connectIso();
			}
			else if (isoImageRadioButton.getState())
			{
				if (!isConnected)
					connectSamba();
			}
		}
		catch (Exception e)
		{
                    // Catches only errors from starting a connection. Failures inside the worker
                    // threads are reported by those threads.
                    LoggerMediator.DEFAULT_STREAM.println("Error Occured during Virtual Media" +
			" Connection" + e.getMessage());
		}
        }
    }

	
    
    /**
     * Changes which inputs are live for the chosen source. Choosing a host in the host choice
     * reloads that host's images.
     */
    public void itemStateChanged(ItemEvent itemevent) 

   {	
	if (itemevent.getSource() == fullLocalRadioButton)
	{
		// Passes the same translated key that selectComponentsForDrives compares with, so its
		// drive branch always runs.
		selectComponentsForDrives(T.__("Drive1"));

		if (!Util.isWindows()) 
		{
			cdChoice.setEnabled(false);
		}
		else
		{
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

		// Re-queries the drives and refills cdChoice, so drives that changed while another mode
		// was active appear.
		addAvailableCdDvDDrives();
	}
	else if (itemevent.getSource() == isoImageRadioButton)
	{
		// Remote image mode: credentials, host and image become editable, and the local path is
		// cleared and locked.
		cdChoice.setEnabled(false);
        	remoteFileServerPassword1.setEnabled(true);
        	remoteFileServerUserName1.setEnabled(true); 

		imagesCombo1.setEnabled(true); 
		availableDrivesCombo1.setEnabled(true);

		imageText.setEditable(false); 
		imageText.setEnabled(false); 
		imageText.setText("");

		browseButton.setEnabled(false);

		// Fills the hosts from the share table and loads the images of the first host.
		addAvailableImagesForDrive1();
	}
	else if (itemevent.getSource() == isoRadioButton)
	{
		// ISO mode clears both the remote selections and the credentials, so values typed earlier
		// are not sent later.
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
	else if (itemevent.getItemSelectable() == availableDrivesCombo1)
	{
			// Clearing first is needed because populateImagesCombo only appends.
			imagesCombo1.removeAll();
			populateImagesCombo(true, availableDrivesCombo1.getSelectedItem());
		
	}
		
}

/**
 * Rebuilds the host list and the host-to-images map from the share table on every call, then
 * appends the images of the given host in table order. A host missing from the map leaves the
 * choice unchanged.
 */
private void populateImagesCombo(boolean addItems, String host)
{
		// Example: entries (h1,a.iso), (h2,b.iso), (h1,c.iso) give hosts [h1,h2], and host h1 maps
		// to [a.iso,c.iso].
		ArrayList hostList = getHosts(sc.getVMShareTable());
		TreeMap hostMap = getHostImageMap(sc.getVMShareTable(),hostList);
		if (hostMap.containsKey(host))
		{
			Iterator imagesIter = (((ArrayList)hostMap.get(host)).iterator());
			while(imagesIter.hasNext())
			{
				if (addItems)
					imagesCombo1.addItem((String)imagesIter.next());
			}

		}

}

/**
 * Scans the whole table once per host. A null table gives an empty map. The TreeMap keys are
 * sorted by host name.
 */
private TreeMap getHostImageMap(VMMountRequestResponse[] vMPortTable,ArrayList hostList)
{	
	ArrayList images = new ArrayList();
	TreeMap hostImagemapping = new TreeMap();
	VMMountRequestResponse[] ports = vMPortTable;


	if (ports != null)
	{
		String hostname = "";

		Iterator hIter = hostList.iterator();
		while(hIter.hasNext())
		{
			hostname = (String)hIter.next();
			for(int i=0; i<ports.length; i++)
			{
				if (hostname.equals(ports[i].host))
				{
					images.add(((ports[i].image)));
				}
			}
			hostImagemapping.put(hostname,images);
			// A new list is made for each host so hosts never share one image list.
			images = new ArrayList();
		}

	}

	return hostImagemapping;

}

/**
 * Returns the distinct host names in the order they first appear. contains uses equals, so two
 * identical strings count once. A null table gives an empty list.
 */
private ArrayList getHosts(VMMountRequestResponse[] ports)
{
	ArrayList hosts = new ArrayList();
	if (ports != null)
	{
		for(int i=0; i<ports.length; i++)
		{
			if (!hosts.contains(ports[i].host))
				hosts.add(ports[i].host);
		}	


	}

	return hosts;
}

/**
 * Reloads both choices from the current share table. An empty table leaves them both empty.
 */
private void addAvailableImagesForDrive1()
{


	availableDrivesCombo1.removeAll();
	imagesCombo1.removeAll();
	ArrayList hostList = getHosts(sc.getVMShareTable());
	if (!hostList.isEmpty())
	{
		// hosts 
		Iterator hostIter = hostList.iterator();


		while(hostIter.hasNext())
			availableDrivesCombo1.addItem((String)hostIter.next());


		// images 

		populateImagesCombo(true,(String)hostList.get(0));
	}

}


private void selectComponentsForDrives(String driveChoice)
{
	// Compares with the same translated key the caller passes. Any other value leaves the controls
	// unchanged.
	if (driveChoice.equalsIgnoreCase(T.__("Drive1")))
	{
		browseButton.setEnabled(false);

		if (!Util.isWindows())
		{
			cdChoice.setEnabled(false);
		}
		else
		{
			cdChoice.setEnabled(true);
		}

		imageText.setEditable(false); 
		imageText.setEnabled(false); 
        }

		
}



/**
 * Creates a native accessor for the URL and rejects it with an IOException when the accessor
 * reports the OS version as unsupported.
 */
private DrvRedirNative loadNativeCode(URL url) throws Exception
{

    	DrvRedirNative lDrvAccess = new DrvRedirNative(url);
    	if (!lDrvAccess.isSupportedByOSVersion())
    	{
        	throw new IOException(T.__("Windows Version not supported."));
    	}

    	return lDrvAccess;

}



/** get the cd_rom devices from the clients */

public void addAvailableCdDvDDrives()
{
	// Refreshes the drive list and keeps only entries whose text contains "cd-rom", ignoring case.
	// For example, "D: CD-ROM" is kept and "C: Local Disk" is skipped. A null list shows an alert
	// instead.
	if (Util.isWindows())
	{
		getAvailabelDriveList();
		cdChoice.removeAll();

        	if (drives != null)
        	{
	        	for(int i = 0; i < drives.length; i++)
	        	{
	        	    // not interested in anything but CD/DVD drives.
	        	    if (drives[i].toLowerCase().indexOf("cd-rom") == -1)
	        	    {
        	        	continue;
	        	    }

		    	    cdChoice.add(drives[i]);

        	     }

		     // Selects the first drive only when at least one was found, so getSelectedItem
		     // returns null when the choice is empty.
		     if (cdChoice.getItemCount() != 0)
       		     {
                	 cdChoice.select(0);
        	     }
	       }
	       else
	       {	
		     displayMessage(T.__("No drives to redirect found."));
	       }
	}
}


    /**
     * Checks the typed or browsed file and then connects it as an ISO on a worker thread. The
     * handler is created first, so the disconnect call after a failed check goes through the ISO
     * branch.
     */
    private void connectIso()
    {
	ConnectionHandlerIso handlerIso;
      	handler = handlerIso = new ConnectionHandlerIso(profile, this, 
		LoggerMediator.DEFAULT_STREAM, sc.getVMISOImageIndex(), sc);

	// An empty field clears the handler and asks for a file, and nothing is opened.
	if (imageText != null && !(imageText.getText().equals("")))
	{
	// if a string has been entered into the text box, work with it.
		int lastIndex;
		// Splits at the last platform separator. For example, "/home/u/a.iso" gives directory
		// "/home/u" and name "a.iso". A path with no separator keeps the name and directory from
		// the last Browse.
		if (System.getProperty("file.separator").equals("/"))
		{
                	   lastIndex = imageText.getText().lastIndexOf("/",imageText.getText().length());
		}
        	else
        	{
                	   lastIndex = imageText.getText().lastIndexOf("\\",imageText.getText().length());
        	}

        	if (lastIndex != -1)
        	{	
        		isoFilename1 = imageText.getText().substring(lastIndex + 1);
			isoDirectory1 = imageText.getText().substring(0, lastIndex);
         	        LoggerMediator.DEFAULT_STREAM.println("File : Directory " + isoFilename1 +" : " +isoDirectory1);
        	}

        	try 
		{
        		// Opens the file read-only just to test its format. The finally block closes it,
        		// and a close error is ignored.
        		RandomAccessFile file = new RandomAccessFile(new File (isoDirectory1, isoFilename1), "r");

            		boolean ok;
            		try { ok = handlerIso.getDrvRedirIso().isIso(file); } finally {
			try {file.close();
				} catch (IOException x) {} }
         		// For a non-ISO file: warn, clear the path and close the handler with no
         		// disconnect dialog, then stop before any thread is started.
         		if (!ok)
        		{
           			ConfirmDialog info = new ConfirmDialog(T.__("The file you selected is not a valid ISO file."),
					T.__("Warning"), 0, 
					true);
               		 	info.setLocationRelativeTo(sc.getScframe());
                		info.show();
                		imageText.setText("");
 				disconnectDrive(false); // false indicates that 
				return; // Disconnect message should not be shown
        		}

			// The anonymous Runnable needs a final reference. handler itself is a field and is
			// read when the thread runs.
			final ConnectionHandlerIso handlerIso1 = handlerIso;
			Thread t = new Thread(new Runnable() 
			{
				public void run() 
				{
					try
					{
						// The worker waits one second before connecting. Meanwhile the calling
						// thread opens the modal progress dialog, which blocks until the worker
						// hides it.
						Thread.sleep(1000);
            					/* call the connect method of our ConnectionHandler */
						LoggerMediator.logDebug("Redirecting ISO Image..." + 
						    handlerIso1.filename);

						switched=false;	
            					handler.connect(isoDirectory1, isoFilename1);
		    				isConnected = true;
		    				imageText.setEditable(false);
		    				browseButton.setEnabled(false); 	
						sc.toggleCDISOToDisconnect();
                                                connectButton.setEnabled(false);

                                                // A non-zero status closes the main dialog and is
                                                // reset to 0, so the next connection does not see
                                                // it. The status then chooses the result dialog.
                                                int mspStatus = sc.getMspConnectionStatus();
                                                if (mspStatus != 0)
                                                {
                                                    virtualMediaDialog.setVisible(false);
						    sc.setMspConnectionStatus(0);
                                                    showConnectionInProgressDialog(false);
                                                    showSuccessfulConnectionDialog(mspStatus, getIsoFilename1());
                                                }

                                                // Runs on every successful path, so the progress
                                                // dialog closes even when the status is 0.
                                                showConnectionInProgressDialog(false);
					}
					catch(Exception e)
					{
						showConnectionInProgressDialog(false);
						// Error text may hold a token that replaceTokens fills with the port name
						// before the alert is shown. A null message skips the alert, but the
						// cleanup below still runs.
						String errorMessage = e.getMessage();
						if(errorMessage != null) 
						{
							if (sc != null)
							{
								String portName = sc.getPortName();
								errorMessage = sc.replaceTokens(errorMessage,
								new String[] {portName});
			                    				displayMessage(errorMessage);
							}
							else
							{
								LoggerMediator.log("SC is NULL" +
								    " while generating error message" +
								    " vmConnectionInProgressMsgDialog.");

							}
					
			                        }
						LoggerMediator.log(e.getMessage());
		    				isConnected = false;
						// Cleans up the ISO handler and control state without showing the
						// disconnect dialog.
						disconnectDrive(false);

					}
				}
           		 }
           		);

			t.start();

			// Blocks this thread on the modal dialog until the worker hides it. The debug line
			// below runs only after that.
			showConnectionInProgressDialog(true);

			LoggerMediator.logDebug("ISO Drive Redirection established (" 
				+ handlerIso1.filename + ").");

        	}
        	catch (Exception ex)
        	{
			// Reached when the file cannot be opened or checked, for example when it does not
			// exist. The handler is cleared because nothing was connected.
			String errorMessage = ex.getMessage();
                        if(errorMessage != null) 
			{
				if (sc != null)
				{
                                    String portName = sc.getPortName();
                                    errorMessage = sc.replaceTokens(errorMessage,
                                    new String[] {portName});
                                    displayMessage(errorMessage);
				}
				else
				{
                                    LoggerMediator.log("SC is NULL" +
                                    " while generating error message" +
                                    " vmConnectionInProgressMsgDialog.");

				}
			}

        		LoggerMediator.log(ex.getMessage());
		    	isConnected = false;
		    	handler = null; // nothing was connected
        	}
	}
	else
	{
		handler = null; // nothing was opened
		displayMessage(T.__("Please select an ISO file to Mount")); 
	}

    }

	/**
	 * Builds the modal progress dialog once and reuses it. Showing it blocks the caller until
	 * another thread calls this method with false, and calling with false while it is hidden
	 * changes nothing.
	 */
	private void showConnectionInProgressDialog(boolean display)
	{

		if (vmConnectionInProgressMsgDialog == null) 
		{
			vmConnectionInProgressMsgDialog = new java.awt.Dialog(sc.getParentFrame(), true);
			vmConnectionInProgressMsgDialog.setSize(440, 110);
			vmConnectionInProgressMsgDialog.setTitle(T.__("Connection in progress"));
			vmConnectionInProgressMsgDialog.setResizable(false);
			vmConnectionInProgressMsgDialog.setLayout(new BorderLayout());
			FlowLayout layout = new FlowLayout(FlowLayout.CENTER);
			Panel cpanel = new Panel(layout);
			vmConnectionInProgressMsgDialog.add(new java.awt.Label(" "), "North");
			cpanel.add(lblVMConnectionInProgressMsg);
			vmConnectionInProgressMsgDialog.setLocationRelativeTo(this);
			vmConnectionInProgressMsgDialog.add(cpanel);
			vmConnectionInProgressMsgDialog.setBackground(SystemColor.control);
			lblVMConnectionInProgressMsg.setFont(new Font("Helvetica", Font.BOLD, 12));
			lblVMConnectionInProgressMsg.setBackground(SystemColor.control);
                        lblVMConnectionInProgressMsg.setText(T.__("Virtual Media connection in progress. Please wait."));		
		}

		vmConnectionInProgressMsgDialog.setVisible(display);
	}


	/**
	 * The first status code selects the success message and the second selects the USB warning
	 * message. Any other value gets a generic error title and text.
	 */
	private void showSuccessfulConnectionDialog(int mspStatus, String redirectedName)
	{
		String dialogTitle = null;
		String successMessage = null;
		switch(mspStatus)
		{
			case 838991872:
			{
				dialogTitle = "Success!";
				successMessage = successfulConnectionMessage;
				break;
			}

			case 822214661:
			{
				dialogTitle = "Warning!";
				successMessage = usbnotconnConnectionMessage;
				break;
			}

			default:
			{
				dialogTitle = "Error!";
				successMessage = "Unknown MSP status!";
				break;
			}
		}
    		ConfirmDialog info = new ConfirmDialog(successMessage,
			dialogTitle, 0, true);

        	info.setLocationRelativeTo(sc.getParentFrame());
        	info.show();

	}

	/**
	 * Joins the disconnect message and the note about empty target drives into one modal dialog.
	 */
	private void showSuccessfulDisconnectDialog(String redirectedName)
	{
    		ConfirmDialog info = new ConfirmDialog(successfulDisconnectMessage +
			successfulDisconnectNote,
			"Success!", 0, true);

        	info.setLocationRelativeTo(sc.getParentFrame());
        	info.show();
	}





    /**
     * Connects the CD/DVD drive selected in cdChoice through native slot 0 on a worker thread.
     * While the connection is up, the drive is taken out of the shared available list.
     */
    private void connectDrive()
    {
            DrvRedirNative lDrvAccess;
            
            lDrvAccess = drvAccess[0];
            
            // get drive
            driveSelected1 = cdChoice.getSelectedItem();
            // Checks for the empty string first and null second. The equals call on the literal
            // also works when the value is null.
            if ("".equals(driveSelected1) || driveSelected1 == null)
            {
                
                displayMessage("Please select a valid Drive to Redirect.");
                return;
            }
            LoggerMediator.logDebug(T.__("Trying to connect Drive 1:" + driveSelected1));

         
            
            // check for rw support on drive1
            if (rwChecked)
            {
                // ask user
                ConfirmDialog dialog = new ConfirmDialog(T.__("Enabling Write Support is a very dangerous feature.\n"+
                        "The remote and the local operating system both will have\n"+
                        "write access to the media which could destroy all data on\n"+
                        "the drive. This should only be enabled with non-critical\n"+
                        "data. Are you sure that you want to enable Write Support?"),
                        "Warning", 2, true);
                dialog.show();
            }

			// The handler is assigned before the thread starts because the worker and
			// disconnectDrive read the field.
			handler = new ConnectionHandlerDrive(profile, this, lDrvAccess, LoggerMediator.DEFAULT_STREAM , sc.getVMISOImageIndex(),sc);
			((ConnectionHandlerDrive)handler).setLockDriveParams(true,false);
			switched = false;
                        
			
			Thread t = new Thread(new Runnable() 
			{
				public void run() 
				{
					try
					{
						Thread.sleep(1000);
						
						handler.connect(driveSelected1);
						
						// removeConnectedDriveFromArrayList takes the drive out of the shared
						// list, and the following query then builds drives without it.
						isConnected = true;
						// remove the drive from drives2Available
						removeConnectedDriveFromArrayList(driveSelected1);
						// refresh the drives available for mounting
						if (osName.startsWith("Windows"))                                	
                                    		{
                                        		getAvailabelDriveList();
                                    		}
                                    					
				    		cdChoice.setEnabled(false);
			    			sc.toggleCDISOToDisconnect();
                                        connectButton.setEnabled(false);

                                        int mspStatus = sc.getMspConnectionStatus();
                                        // Same result handling as the ISO path: a non-zero status
                                        // closes the main dialog, is reset to 0, and picks the
                                        // result dialog.
                                        if (mspStatus != 0)
                                        {
                                            virtualMediaDialog.setVisible(false);
                                            sc.setMspConnectionStatus(0);
                                            showConnectionInProgressDialog(false);
                                            showSuccessfulConnectionDialog(mspStatus, getDriveSelected1());
                                        }

                                        showConnectionInProgressDialog(false);						
					}
					catch(Exception e)
					{
						showConnectionInProgressDialog(false);
			    			String errorMessage = e.getMessage();
			    			if(errorMessage != null) 
						{
							if (sc != null)
							{
								String portName = sc.getPortName();
			        				errorMessage = sc.replaceTokens(errorMessage,
			        					new String[] {portName});
			        				displayMessage(errorMessage);
							}
							else
							{
								LoggerMediator.log("SC is NULL" +
                                                                    " while generating error message" +
                                                                    " vmConnectionInProgressMsgDialog.");

							}
			    			}
                                        
                    		    		LoggerMediator.log(e.getMessage());
				    		isConnected = false;
						// disconnectDrive finds the drive handler, but because isConnected was
						// just cleared it does not add the drive back to the shared list.
						disconnectDrive(false);
						showConnectionInProgressDialog(false);
					}
				}
           		 }
           		);

			t.start();

			showConnectionInProgressDialog(true);

			LoggerMediator.logDebug("Drive Redirection established for Drive:" 
                		+ driveSelected1);


    }

	/**
	 * Builds and sends a remote-image mount request on a worker thread. The progress dialog stays
	 * up after sending, and hideDialogAfterSambaResponse or sambaMountError hides it.
	 */
	public void connectSamba ()
	{
		Thread t = new Thread(new Runnable()
		{
			public void run()
			{
				try
				{
            				Thread.sleep(1000);
				
					// Checks the inputs inside the worker, so the worker itself hides the progress
					// dialog before it shows the alert.
					if (availableDrivesCombo1.getSelectedItem() == null ||
							imagesCombo1.getSelectedItem() == null )
		      			{
						showConnectionInProgressDialog(false);
						displayMessage(T.__("Please select a Remote ISO Image to Mount."));
						return;
		      			}
		      			else
		      			{

						sambaRequestDrive1 = new VMMountRequestResponse();

		      				sambaRequestDrive1.host =  availableDrivesCombo1.getSelectedItem();	
		      				sambaRequestDrive1.image = imagesCombo1.getSelectedItem();
						sambaImage = imagesCombo1.getSelectedItem();

		      				sambaRequestDrive1.user = remoteFileServerUserName1.getText();
		      				sambaRequestDrive1.password = remoteFileServerPassword1.getText();


		      				// Each length field is the string length of its value. For example,
		      				// host "srv" gives hostLen 3, and an empty password gives passwordLen
		      				// 0.
		      				sambaRequestDrive1.hostLen = availableDrivesCombo1.getSelectedItem().length();
                      	      		      
		      				sambaRequestDrive1.imageLen = imagesCombo1.getSelectedItem().length();

		      				sambaRequestDrive1.userLen = remoteFileServerUserName1.getText().length();
		      				sambaRequestDrive1.passwordLen = remoteFileServerPassword1.getText().length();
		      				sambaRequestDrive1.index = sc.getVMISOImageIndex(); 
		      				// Option 1 is sent for a mount. disconnectDrive sends the same request
		      				// with option 0 as the unmount.
		      				sambaRequestDrive1.option = 1;

						LoggerMediator.logDebug("Remote ISO Mount request:"+sambaRequestDrive1.toString());

                                                // The request goes over the console's RFB protocol
                                                // connection.
                                                sc.getRFBHandler().getRFBProto()
                                                    .writeVMMountRequest(sambaRequestDrive1);
					
						LoggerMediator.logDebug("Remote ISO Mount Request sent");
		      				switched = false; 

				    	}
				}

				catch (Exception exp)
			        {
				    showConnectionInProgressDialog(false);
                		    LoggerMediator.logDebug("Exception occured during Samba Mount \n"
                        	    +exp); 
                    	            LoggerMediator.log(exp);
			            disconnectDrive(false);
			            // After a failure, the remote radio is selected again so the user stays in
			            // remote-image mode.
			            isoImageRadioButton.setState(true);
				}
				
			}
		}
		);

			t.start();
			showConnectionInProgressDialog(true);

		
	}


	public void sambaMountError()
	{
		// Only hides the progress dialog. The connection state does not change.
		showConnectionInProgressDialog(false);
	}

	/**
	 * A positive response marks the connection as up and shows a result dialog: 2 maps to the
	 * warning status and any other positive value maps to the success status. Zero marks the image
	 * as unmounted. Negative values change nothing.
	 */
	public void hideDialogAfterSambaResponse(int mountResponse)
	{

		if (mountResponse > 0)
		{
			isConnected = true;
			// Uses the getter, so setVirtualMediaDialog must have been called before the response
			// arrives.
			getVirtualMediaDialog().setVisible(false);
			if (sc != null)
			{
				sc.toggleCDISOToDisconnect();
				LoggerMediator.logDebug("Successfully Mounted Remote ISO." +
						"Menu Toggled to Disconnect.");
			}
			else
			{
				LoggerMediator.logDebug("Error! sc is NULL " +
				    "while connecting Remote ISO and toggling menu.");
			}


                        showConnectionInProgressDialog(false);
                        int mspStatus;

			// a mount response of 2 is reported as a warning, anything else as success
			if (mountResponse == 2)
			{
				mspStatus = 822214661;
			}
			else
			{
				mspStatus = 838991872;
			}
						
			showSuccessfulConnectionDialog(mspStatus, getSambaImage());

		}
		else if (mountResponse == 0)
		{
			isConnected = false; 
			if (sc != null)
			{
				sc.toggleCDISOToConnect();
				LoggerMediator.logDebug("Successfully Unmounted Remote ISO." +
					"Menu Toggled to Connect.");
			}
			else
			{
				LoggerMediator.logDebug("Error! sc is NULL " +
					"while disconnecting Remote ISO and toggling menu.");
			}

			showSuccessfulDisconnectDialog(getSambaImage());
		}

	} 

        /**
         * A normal disconnect: when no local handler exists, an unmount request is sent for the
         * remote image.
         */
        public void disconnectDrive(boolean showDialog)
        {
            disconnectDrive(showDialog, false);
        }


        /**
         * Closes whichever connection is active, then restores the controls for the current
         * platform and mode. With no handler, the deviceDisconnected flag decides whether an
         * unmount request is written or only the menu is reset.
         */
        private void disconnectDrive(boolean showDialog, boolean deviceDisconnected)
        {
            try
            {
                LoggerMediator.logDebug("Disconnecting Drive  ... ");
                if(handler != null && handler instanceof ConnectionHandlerDrive)
                {
                    // disconnect
                    handler.disconnect();


	    				// add to drives2Available ArrayList 
                    if(isConnected)
                    {
                        // The drive returns to the shared list only if it was connected, so a
                        // failed connect does not add a duplicate.
                        addDisconnectedDriveToArrayList(driveSelected1);
                    }
                    if(osName.startsWith("Windows"))
                    {
                        getAvailabelDriveList();
                    }                    


                    LoggerMediator.logDebug("Disconnected Drive.");
                    handler = null;

		    if (sc != null) 
		    	sc.toggleCDISOToConnect();
 			else
				LoggerMediator.logDebug("Error toggling menu " +
					"while disconnecting drive. sc is NULL");
				
                    if(showDialog == true)
                    {
		    	showSuccessfulDisconnectDialog(getDriveSelected1());
                    }
                }
                else if(handler != null && handler instanceof ConnectionHandlerIso)
                {
                    // disconnect
                    handler.disconnect();
                    handler = null;
	    	
	    	
		    	if (sc != null) 
		    		sc.toggleCDISOToConnect();
				else	
					LoggerMediator.logDebug("Error toggling menu " +
						"while disconnecting ISO. sc is NULL");

                    LoggerMediator.logDebug("Disconnected ISO.");
                    if(showDialog == true)
                    {
		    	showSuccessfulDisconnectDialog(getIsoFilename1()); 	
                    }
                }
                else if (!deviceDisconnected) // i.e the handler for connect was null
                {
		  	// if device disconnected, 
		  	// no need to write a request          
		  	sambaRequestDrive1.option = 0;
		  	// Reuses the last mount request with option 0, so it names the same host, image and
		  	// credentials.
		  	LoggerMediator.logDebug("Remote ISO unmount request:"+sambaRequestDrive1.toString());
		  	if (sc != null && sc.getRFBHandler() != null) 
		  	{
                            sc.getRFBHandler().getRFBProto().writeVMMountRequest(sambaRequestDrive1);
		  	    LoggerMediator.logDebug("Remote ISO unmount request Sent");
		  	}

                }
                else
                {
		    // The device already dropped the remote image, so no unmount request is written and
		    // only the menu goes back to Connect.
		    sc.toggleCDISOToConnect();
                }	

                // Outside Windows only ISO mode exists, so it is selected again whatever the
                // previous mode was.
                if (!Util.isWindows()) 
                {
                    cdChoice.setEnabled(false);
		    cdChoice.setEnabled(false);

		    isoRadioButton.setState(true);	
	
		    imageText.setEnabled(true);	
		    imageText.setEditable(true);	
		    browseButton.setEnabled(true);	
                }
                else
                {
			// On Windows, ISO mode is kept if it was checked. Any other mode falls back to the
			// local drive.
			if (isoRadioButton.getState())
			{
                    		fullLocalRadioButton.setState(false);
                    		cdChoice.setEnabled(false);
                    		cdChoice.removeAll();

		    		isoRadioButton.setState(true);	
	
		    		imageText.setEnabled(true);	
		    		imageText.setEditable(true);	
		    		browseButton.setEnabled(true);	
			}	
			else
			{
				cdChoice.setEnabled(true);
				fullLocalRadioButton.setState(true);
                    		imageText.setText("");
                    		imageText.setEnabled(false);
			}
                }
                // Clearing these lets the next Connect pass the isConnected check, and a new path
                // or browse must supply the file.
                isConnected = false;

                isoDirectory1 = "";
                isoFilename1 = "";

                // Enable the Connect Button after disconnect
                connectButton.setEnabled(true);
            }
            catch (Exception e)
            {
		// Even when cleanup fails, the menu is put back to Connect.
		sc.toggleCDISOToConnect();
                LoggerMediator.logDebug("Error Disconnecting Drive: "+e.getMessage());
                LoggerMediator.log(e);
            }
        }
	


	/**
	 * Handles a disconnect started by the device. Cleanup runs without the disconnect dialog or an
	 * unmount request, and then a warning is shown.
	 */
	public void disconnected(boolean disconnected)
	{	

		if (disconnected)
		{

			disconnectDrive(false, true);

    			ConfirmDialog info = new ConfirmDialog("Disconnected by the device!",
				"Warning!", 0, true);

        		info.setLocationRelativeTo(sc.getParentFrame());
        		info.show();

                	LoggerMediator.DEFAULT_STREAM.println(T.__("Disconnected by the device!"));
			if (!switched)
			{
			}
		}
		else
		{
			LoggerMediator.DEFAULT_STREAM.println(T.__("Successfully disconnected!"));
		}
	}



	/**
	 * Each of the four listed RFB error codes leads to the same device-disconnect handling. Other
	 * codes and non-RFB events are ignored.
	 */
	public void notify(INotificationEvent event)
	{
		if(event.isRFB())
		{
            		switch(event.getErrorCode())
			{
                	case 302055433:
				disconnected(true);
				break;	
                	case 302055434:
				disconnected(true);
				  break;	
                	case 302055435:
				disconnected(true);
				break;	
                	case 302055436:
				disconnected(true);
				break;	
                	}
		 }
		
	} 
	

	/**
  	* @return Returns the virtual media dialog.
	*/

	public OptionDialog getVirtualMediaDialog() 
	{
		return virtualMediaDialog;
	}
	    	 
	/**
	 * Null messages are ignored. Any other message gets a modal alert placed over the console
	 * frame.
	 */
	public void displayMessage(String message)
	{
		if(message != null)
        	{
			ConfirmDialog dialog=new ConfirmDialog(
					message,T.__("Alert"),
					0,
					true);
			dialog.setLocationRelativeTo(sc.getScframe());
			dialog.show();
        	}
	}

	public boolean isConnected()
	{
		return isConnected;
	}



    /**
     * Reads the native drive list from slot 0 into drives, copies it as the static snapshot, and
     * appends every entry to the shared drives2Available list. If slot 0 is missing, drives keeps
     * its previous value, which may be null.
     */
    public String[] populateArrayList()
    {
        
        
        if (drvAccess != null && drvAccess.length > 0 && drvAccess[0] != null )
        {
            drives = new String[drvAccess[0].getAvailableDrives().length];
            for (int i = 0; i < drvAccess[0].getAvailableDrives().length; i++)
            {
                drives[i] = drvAccess[0].getAvailableDrives()[i].getNameAndDescription();
            }
            initialDriveList = new String[drives.length];
            for(int i=0; i<drives.length; i++)
            {
                initialDriveList[i] = new String(drives[i]);
            }
            initialDriveSize = drives.length;
            for (int i = 0; i<drives.length; i++)
            {
                String lDrivesToMount = drives[i];
                RemoteConsoleApplet.getDrives2Available().add(lDrivesToMount);
            }
        }
        return drives;
    }
    
    /**
     * Queries the native drives. With the same count as the snapshot, drives becomes a copy of the
     * shared list, which leaves out drives that are connected. A different count goes to
     * refreshDrives. If slot 0 is null, updatedDrives keeps the previous query.
     */
    public void getAvailabelDriveList()
    {
        
        if (drvAccess != null && drvAccess.length > 0 )
        {
            
            
            if (drvAccess[0] != null)
            {
                updatedDrives = new String[drvAccess[0].getAvailableDrives().length];
                for (int i = 0; i < drvAccess[0].getAvailableDrives().length; i++)
                {
                    updatedDrives[i] = drvAccess[0].getAvailableDrives()[i].getNameAndDescription();
                    
                }
            }
            if (updatedDrives != null)
            {
                
                // Only the count is compared, so swapping one drive for another between queries
                // counts as no change.
                if (initialDriveSize == updatedDrives.length)
                {
                    drives = new String[RemoteConsoleApplet.getDrives2Available().size()];
                    if ((RemoteConsoleApplet.getDrives2Available().size() != 0))
                    {
                        for (int i = 0; i<RemoteConsoleApplet.getDrives2Available().size(); i++)
                        {
                            drives[i] = (String)RemoteConsoleApplet.getDrives2Available().get(i);
                            
                        }
                        
                    }
                }
            else
            {
                refreshDrives();
                
            }
            }
        }
        
        
    }
    /**
     * Removes only the first entry that equals the name. Null and empty entries are skipped.
     */
    public void removeConnectedDriveFromArrayList(String connectedDrive)
    {
        for (int i=0; i<RemoteConsoleApplet.getDrives2Available().size(); i++)
        {
            String temp = (String)RemoteConsoleApplet.getDrives2Available().get(i);
            if (temp == null || temp.equals(""))
            {
                
            }
            else
            {
                if (temp.equals(connectedDrive))
                {
                    RemoteConsoleApplet.getDrives2Available().remove(i);
                    break;
                }
            }
        }
    }
    /**
     * Inserts before the first entry that compares greater than or equal, which keeps the list
     * sorted if it was sorted already. For example, "E:" goes into ["D:","F:"] at index 1. If no
     * entry qualifies, the unchanged size sends it to the end.
     */
    public void addDisconnectedDriveToArrayList(String disconnectedDrive)
    {
        int size = RemoteConsoleApplet.getDrives2Available().size();
        for (int i=0; i<size; i++)
        {
            int value = ((Comparable)disconnectedDrive).compareTo((Comparable)RemoteConsoleApplet.getDrives2Available().get(i));
            if (value < 1)
            {
                RemoteConsoleApplet.getDrives2Available().add(i, disconnectedDrive);
                break;
            }
        }
        if( size == RemoteConsoleApplet.getDrives2Available().size())
        {
            RemoteConsoleApplet.getDrives2Available().add(disconnectedDrive);
        }
    }
    
    /**
     * Handles one change between the snapshot and the latest query. A larger count adds the new
     * drive, a smaller count removes the missing drive, and then the snapshot is replaced with the
     * query.
     */
    public void refreshDrives()
    {
        String changedDrive = "";
        if (initialDriveSize < updatedDrives.length)
        {
            for (int i=0; i<updatedDrives.length; i++)
            {
                boolean inSnapshot = parseCondition2(updatedDrives[i]);
                if (inSnapshot == false)
                {
                    // If more than one entry is new, the last one found is the one added. Example:
                    // snapshot [C,D] and query [C,D,E] add E.
                    changedDrive =  updatedDrives[i];
                }
            }
            addDisconnectedDriveToArrayList(changedDrive);
            populateDrivesAfterUpdate();
            
            initialDriveList = new String[updatedDrives.length];
            initialDriveSize = updatedDrives.length;
            for(int i=0;i <updatedDrives.length ; i++ )
            {
                initialDriveList[i] = new String(updatedDrives[i]);
            }
        }
        // Uses the initialDriveSize just updated above, so after a growth this block does not run
        // in the same call.
        if (initialDriveSize > updatedDrives.length)
        {
            for (int i=0; i<initialDriveList.length; i++)
            {
                boolean stillPresent = parse(initialDriveList[i]);
                if (stillPresent == false)
                {
                    changedDrive =  initialDriveList[i];
                }
            }
            removeConnectedDriveFromArrayList(changedDrive);
            populateDrivesAfterUpdate();
            initialDriveList = new String[updatedDrives.length];
            initialDriveSize = updatedDrives.length;
            for(int i=0;i <updatedDrives.length ; i++ )
            {
                initialDriveList[i] = new String(updatedDrives[i]);
            }
            
            
        }
    }
    /**
     * Returns true when the drive string exactly matches an entry in the latest query.
     */
    public boolean parse (String drive)
    {
        for(int i=0; i<updatedDrives.length; i++)
        {
            if (updatedDrives[i].equals(drive))
            {
                return true;
                
            }
        }
        
        return false;
    }
    /**
     * Returns true when the drive string exactly matches an entry in the static snapshot.
     */
    public boolean parseCondition2 (String drive)
    {
        for(int i=0; i<initialDriveList.length; i++)
        {
            if (initialDriveList[i].equals(drive))
            {
                return true;
                
            }
        }
        return false;
    }
    /**
     * Rebuilds drives as a copy of the shared list in its current order.
     */
    public void populateDrivesAfterUpdate()
    {
        drives = new String[RemoteConsoleApplet.getDrives2Available().size()];
        if ((RemoteConsoleApplet.getDrives2Available().size() != 0))
        {
            for (int i = 0; i<RemoteConsoleApplet.getDrives2Available().size(); i++)
            {
                drives[i] = (String)RemoteConsoleApplet.getDrives2Available().get(i);
                                        
            }
                                    
        }
    }

     /**
      * A null or empty port permission returns false. Otherwise the second character decides: 'r'
      * in either case returns false and any other character returns true.
      */
     public boolean hasReadWritePermission()
        {
	    String permission =  "";
            if( ((sc.getPortPermission() != null) && (!sc.getPortPermission().equals(""))))
            {
		 permission =  "";
            }
            else
            {
		return false;

	    }

	    permission = sc.getPortPermission().substring(1,2);

            if (((permission.toLowerCase()).equals("r")))
            {
                return false;
            }
            return true;
        }

	/**
	 * Locks all ISO and remote-image inputs and clears the credentials. The radio buttons and
	 * cdChoice are not changed.
	 */
	public void disableDrive1ControlsAfterError()
	{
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
	 * Must be called before Cancel is pressed or a connection completes, since both hide this
	 * dialog.
	 */
	public void setVirtualMediaDialog(OptionDialog virtualMediaDialog)
	{
		this.virtualMediaDialog = virtualMediaDialog;
	}

	/**
	 * Created once in the checked state, so local drive mode is the default. Item events go to
	 * itemStateChanged.
	 */
	public java.awt.Checkbox getFullLocalRadioButton()
	{
		if (fullLocalRadioButton == null)
		{
			fullLocalRadioButton = new Checkbox(T.__("Local CD/DVD Drive:"), group, true);
			fullLocalRadioButton.setLabel("Local CD/DVD Drive:");
			fullLocalRadioButton.addItemListener(this);
			
		}
		return fullLocalRadioButton;
	}

	/**
	 * The wrapper panel is new on each call, and the drive choice inside it is created once. This
	 * panel receives its item events but has no branch for them.
	 */
	private Panel getCdChoice()  
	{
      		Panel cdPanel = new Panel();

      		cdPanel.setLayout(new FlowLayout(FlowLayout.LEFT)); 
    
      		if (cdChoice == null) 
		{
        		cdChoice = new DriveChoice();
        		cdChoice.addItemListener(this);

        		driveToolTip = new ToolTip("",cdChoice);

        		cdChoice.addMouseMotionListener(
 					new MouseMotionListener(){
					public void mouseDragged (MouseEvent e) {}

                              		public void mouseMoved(MouseEvent evt) {
                                  		driveToolTip.setTip(cdChoice.getSelectedItem());
                              		}
                          		});
      		}
		cdPanel.add(cdChoice, 0);
      		return cdPanel;
  	}


	/**
	 * Created once, unchecked, in the shared group. Selecting it turns on the path field and
	 * Browse.
	 */
	public java.awt.Checkbox getIsoRadioButton()
	{
		if (isoRadioButton == null)
		{
			isoRadioButton = new Checkbox(T.__("ISO Image:"), group, false);
			isoRadioButton.setLabel("ISO Image:");
			isoRadioButton.addItemListener(this);
			
		}
    		return isoRadioButton;
	}

	/**
	 * Created once, unchecked, in the shared group. Selecting it loads hosts and images from the
	 * share table.
	 */
	public java.awt.Checkbox getIsoImageRadioButton()
	{
		if (isoImageRadioButton == null)
		{
			isoImageRadioButton = new Checkbox(T.__("Remote Server ISO Image"), group, false);
			isoImageRadioButton.setLabel("Remote Server ISO Image");
			isoImageRadioButton.addItemListener(this);
			
		}
		return isoImageRadioButton;
	}

	/*
	 * Returns the ISO file name
	 */

	public String getIsoFilename1()
	{
        	return isoFilename1;
    	}

	/*
	 * Returns driveSelected1 
	*/

	 public String getDriveSelected1()
	 {
		return driveSelected1;
	 }

	 /**
	  * Keeps the text after the last '/'. For example, "iso/disk1.iso" gives "disk1.iso". With no
	  * '/', lastIndexOf returns -1 and the whole name is returned.
	  */
	 public String getSambaImage()
	 {
		int index = sambaImage.lastIndexOf('/');
		String s = sambaImage.substring(index+1);
		
		if (s == null)
			return (T.__("Remote ISO Image"));
		else
	 		return s;
	 }

	
	public void setSwitched(boolean switched)
	{
		this.switched = switched;
	}


	/**
	 * Puts the controls back to the starting state for the platform, clears the path, the remote
	 * choices and the credentials, and re-enables Connect and Cancel. Exceptions are logged and
	 * not thrown again.
	 */
	public void resetValues()
	{
		try
		{
			if(!Util.isWindows())
			{
				fullLocalRadioButton.setEnabled(false);
				cdChoice.setEnabled(false);
			
				isoRadioButton.setState(true);	

				imageText.setEditable(true); 	
				imageText.setEnabled(true); 	
				browseButton.setEnabled(true); 
			}
			else
			{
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
		catch (Exception e)
                {
                	LoggerMediator.log(e);
                }
	}

	/**
	 * Always reports 370 by 22 pixels as its size, preferred size and maximum size. Layouts
	 * therefore give the path field this fixed width, and getBounds keeps the real position.
	 */
	class TextForISO extends java.awt.TextField
	{
		public Dimension getSize(){
			return new Dimension(370,22);
		}

    		public Rectangle getBounds() 
		{
        		return new Rectangle(super.getBounds().x, super.getBounds().y, this.getSize().width, this.getSize().height);
    		}

     		public Dimension getMaximumSize() 
         	{
          	     return this.getSize();
         	}

		public  Dimension getPreferredSize() 
   		{
           		return this.getSize();
    		} 
	}

	/**
	 * Fixed 200 by 22 field used for the credentials. It reports the same size to layouts and to
	 * getBounds.
	 */
	class Text extends java.awt.TextField
	{
		public Dimension getSize(){
			return new Dimension(200,22);
		}

    		public Rectangle getBounds() 
		{
        		return new Rectangle(super.getBounds().x, super.getBounds().y, this.getSize().width, this.getSize().height);
    		}

     		public Dimension getMaximumSize()
         	{
          	    return this.getSize();
         	}

		public  Dimension getPreferredSize() 
   		{
           		return this.getSize();
    		} 
	}

	/**
	 * Fixed 200 by 22 choice for images, so long image names do not widen the grid column.
	 */
	class ImageChoice extends java.awt.Choice
	{
		public Dimension getSize(){
			return new Dimension(200, 22); 
		}
    		
		
		public Rectangle getBounds() 
		{
        		return new Rectangle(super.getBounds().x, super.getBounds().y, this.getSize().width, this.getSize().height);
    		}

     		public Dimension getMaximumSize()
         	{
        	    return this.getSize(); 
        	}

		public  Dimension getPreferredSize() 
   		{
        		return this.getSize(); 
   		} 

	}

	/**
	 * Fixed 200 by 20 choice used for both the host list and the CD/DVD drive list.
	 */
	class DriveChoice extends java.awt.Choice
	{
		public Dimension getSize(){
			return new Dimension(200, 20); 
		}
    		
		
		public Rectangle getBounds() 
		{
        	return new Rectangle(super.getBounds().x, super.getBounds().y, this.getSize().width, this.getSize().height);
    		}

     		public Dimension getMaximumSize()
         	{
          	    return this.getSize(); 
         	}

		public  Dimension getPreferredSize() 
   		{
        		return this.getSize(); 
   		} 

	}


}
