/*
 * Lets the user pick a local drive and redirect it to the target as virtual media, optionally with
 * write access. On Windows it loads native drive-access objects and reads the local drive names.
 * Those names go into a list shared through RemoteConsoleApplet, with a static snapshot of the
 * drive count and names. Only hard disk and removable entries are offered in the Choice. Connect
 * runs the handler on a background thread while a modal progress dialog is shown. A successful
 * connect takes the drive out of the shared list and disables the controls; disconnect puts the
 * drive back and enables them again.
 */
package nn.pp.drvredir;

import java.awt.BorderLayout;
import java.awt.Button;
import java.awt.Checkbox;
import java.awt.Choice;
import java.awt.Dialog;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Label;
import java.awt.Panel;
import java.awt.SystemColor;
import java.io.IOException;
import java.io.PrintStream;
import java.net.URL;

import nn.pp.rc.ConfirmDialog;
import nn.pp.rc.LoggerMediator;
import nn.pp.rc.OptionDialog;
import nn.pp.rc.RFBProfile;
import nn.pp.rc.RemoteConsoleApplet;
import nn.pp.rc.ServerConsolePanelBase;
import nn.pp.rc.T;

public class VirtualMediaLocalPanel extends java.awt.Panel implements java.awt.event.ActionListener, java.awt.event.ItemListener,IDrvRedirSettingsPanel
{

	private Panel drivePanel = null;
	private Label infoLabel = null;
	private Label driveLabel = null;
	private 	Choice driveChoice = null;
	private 	Checkbox rWCheckbox = null;
	private 	Button connectButton = null;
	private 	Button cancelButton = null;
	private OptionDialog drvDialog = null;
	
	/**
	 * Drive name captured when Connect is pressed; disconnectDrive1 later uses it to return the
	 * drive to the shared list.
	 */
	private String driveSelected1;
	
	/**
	 * Holds msNo entries on Windows, and any slot whose load failed stays null; only index 0 is
	 * ever read.
	 */
	private DrvRedirNative[] drvAccess;
	private ConnectionHandler handler = null;
	/**
	 * Set true by the connect worker thread after handler.connect returns, and cleared again on
	 * failure or disconnect.
	 */
	private boolean isConnected = false;
	private String osName=System.getProperty("os.name");
	private ServerConsolePanelBase sc;
	private PrintStream logger;
	/**
	 * Names that the Choice is filled from, rebuilt from the native list or the shared list.
	 */
	private String drives[];
	/**
	 * Latest drive names read from the native layer, compared against the static snapshot to find
	 * added or removed drives.
	 */
	private String updatedDrives[];
	/**
	 * Static, so one snapshot is shared by every instance and outlives a single panel.
	 */
	private static int initialDriveSize;
	private static String initialDriveList[];
	private int msNo=2;
	/**
	 * Cleared after each successful connect and set from outside through setSwitched.
	 */
	private boolean switched=false;
	private RFBProfile profile;

	/**
	 * Messages are translated once, when the panel is built.
	 */
	private String successfulConnectionMessage = new String(T.__("Virtual Media connection is successfully established."));
	private String usbnotconnConnectionMessage = new String(T.__("The virtual media capability is set up but will not be available until \nthe USB cable is connected or the target is powered on. \nPlease check your USB connectivity or see if the target is powered on."));
	private String successfulDisconnectMessage = new String(T.__("Disconnecting Virtual Media successful."));
	private String successfulDisconnectNote = new String(T.__("\nNote: There may be two empty drives on the target. When this connection is closed,\nthese drives will automatically be removed from the server"));

	private Label lblVMConnectionInProgressMsg = null;
	private Dialog vmConnectionInProgressMsgDialog = null;
	/**	Constructor */
	public VirtualMediaLocalPanel(URL codeBase,RFBProfile profile,ServerConsolePanelBase sc)
	{
		this.profile=profile;
		logger =new PrintStream(System.out);
		this.sc = sc;

		// Native drive access exists only on Windows; elsewhere drvAccess stays null, every
		// drive-list method skips its work, drives stays null and addAvailableDrives reports that
		// no drives were found.
		if(osName.startsWith("Windows"))	{
			drvAccess = new DrvRedirNative[msNo];
			for(int i=0;i<msNo;i++) {
				try	{
					// A failed load is only logged, leaving that slot null, so later code must
					// check drvAccess[0] for null.
					drvAccess[i]=loadNativeCode(codeBase);
				}catch(Exception e) {
					LoggerMediator.DEFAULT_STREAM.println(e.getMessage());
				}
			}

			LoggerMediator.DEFAULT_STREAM.println("Size of drvAccess"+drvAccess.length);
			// The shared list is filled only while the applet's init flag is set, and the flag is
			// then cleared, so later panels reuse the existing list instead of appending the same
			// names again.
			if (RemoteConsoleApplet.isInitFlag()) {
				System.out.println("DEBUG:Calling Populate ArrayList InitFlag True");
				populateArrayList();
				RemoteConsoleApplet.setInitFlag(false);
			}

		}
		initialize();
	}

	private void initialize() {
    this.setSize(339, 187);
    this.setLayout(new java.awt.BorderLayout());
    this.add(getDrivePanel(), java.awt.BorderLayout.NORTH);
    // getDrivePanel must run first because it creates rWCheckbox; without it the next lines would
    // hit a null field.
    if(this.hasReadWritePermission())	{
		rWCheckbox.setEnabled(true);
    }
    else	{
    	rWCheckbox.setState(false);
	    rWCheckbox.setEnabled(false);
    }
    // Can tighten the checkbox again depending on the first listed drive.
    addAvailableDrives();
	}
	
	/**
	 * Built lazily on first call: a single-column grid with rows 0 to 4. Connect and Cancel share
	 * row 4 and are told apart only by anchor and right inset, 80 versus 15, which puts Connect to
	 * the left of Cancel.
	 */
	private Panel getDrivePanel() {
		if (drivePanel == null) {
			GridBagConstraints gridBagConstraints592 = new GridBagConstraints();
			gridBagConstraints592.gridx = 0;
			gridBagConstraints592.anchor = GridBagConstraints.SOUTHEAST;
			gridBagConstraints592.insets = new Insets(0, 0, 0, 15);
			gridBagConstraints592.gridy = 4;
			GridBagConstraints gridBagConstraints494 = new GridBagConstraints();
			gridBagConstraints494.gridx = 0;
			gridBagConstraints494.anchor = GridBagConstraints.EAST;
			gridBagConstraints494.insets = new Insets(0, 0, 0, 80);
			gridBagConstraints494.gridy = 4;
			GridBagConstraints gridBagConstraints38 = new GridBagConstraints();
			gridBagConstraints38.gridx = 0;
			gridBagConstraints38.anchor = GridBagConstraints.WEST;
			gridBagConstraints38.insets = new Insets(5, 5, 0, 0);
			gridBagConstraints38.gridy = 3;
			GridBagConstraints gridBagConstraints37 = new GridBagConstraints();
			gridBagConstraints37.gridx = 0;
			gridBagConstraints37.anchor = GridBagConstraints.WEST;
			gridBagConstraints37.insets = new Insets(0, 5, 0, 80);
			gridBagConstraints37.fill = GridBagConstraints.HORIZONTAL;
			gridBagConstraints37.gridy = 2;
			GridBagConstraints gridBagConstraints36 = new GridBagConstraints();
			gridBagConstraints36.gridx = 0;
			gridBagConstraints36.anchor = GridBagConstraints.WEST;
			gridBagConstraints36.insets = new Insets(0, 5, 0, 0);
			gridBagConstraints36.gridy = 1;
			driveLabel = new Label();
			driveLabel.setText(T.__("Local Drive :"));
			driveLabel.setFont(new Font("Helvetica", Font.BOLD, 12));
			drivePanel = new Panel();
			drivePanel.setLayout(new GridBagLayout());
			GridBagConstraints gridBagConstraints12 = new GridBagConstraints();
			gridBagConstraints12.gridx = 0;
			gridBagConstraints12.fill = GridBagConstraints.NONE;
			gridBagConstraints12.insets = new Insets(15, 0, 0, 0);
			gridBagConstraints12.gridy = 0;
			drivePanel.add(getInfoLabel(), gridBagConstraints12);
			drivePanel.add(driveLabel, gridBagConstraints36);
			drivePanel.add(getDriveChoice(), gridBagConstraints37);
			drivePanel.add(getRWCheckbox(), gridBagConstraints38);
			drivePanel.add(getConnectButton(), gridBagConstraints494);
			drivePanel.add(getCancelButton(), gridBagConstraints592);
		}
		return drivePanel;
	}
	
	private Label getInfoLabel() {
		if (infoLabel == null) {
			infoLabel = new Label();
			infoLabel.setText(T.__("Select a local drive for mounting onto the target server."));
			infoLabel.setFont(new Font("Helvetica", Font.BOLD, 12));
		}
		return infoLabel;
	}
	
	private Choice getDriveChoice() {
		if (driveChoice == null) {
			driveChoice = new Choice();
			driveChoice.addItemListener(this);
		}
		return driveChoice;
	}
	
	private Checkbox getRWCheckbox() {
		if (rWCheckbox == null) {
			rWCheckbox = new Checkbox();
			rWCheckbox.setLabel("Read-Write");
			rWCheckbox.addItemListener(this);
		}
		return rWCheckbox;
	}
	
	private Button getConnectButton() {
		if (connectButton == null) {
			connectButton = new Button();
			connectButton.setLabel("Connect");
			connectButton.addActionListener(this);
		}
		return connectButton;
	}
	
	private Button getCancelButton() {
		if (cancelButton == null) {
			cancelButton = new Button();
			cancelButton.setLabel("Cancel");
			cancelButton.addActionListener(this);
		}
		return cancelButton;
	}
	
	/**
	 * Serves both the Choice and the checkbox, so any SELECTED event re-checks the rules. A hard
	 * disk entry is forced read-only. For any other entry the checkbox is enabled or disabled by
	 * port permission, and its state is left unchanged.
	 */
	public void itemStateChanged(java.awt.event.ItemEvent itemEvent)
	{
		if((itemEvent.getStateChange() == java.awt.event.ItemEvent.SELECTED) && (driveChoice.getSelectedItem()!=null))	{
			if((driveChoice.getSelectedItem().toLowerCase().indexOf("hard disk"))!=-1)	{
				rWCheckbox.setState(false);
				rWCheckbox.setEnabled(false);
				LoggerMediator.DEFAULT_STREAM.println("Disabling R/W for Hard Disk"+driveChoice.getSelectedItem());
			}
			else 	{
				if(this.hasReadWritePermission())	{
					rWCheckbox.setEnabled(true);
					LoggerMediator.DEFAULT_STREAM.println("Has Read Write Permission");
				}
				else	{
					rWCheckbox.setEnabled(false);
					LoggerMediator.DEFAULT_STREAM.println("No Read Write Permission");
				}
			}
		}
	}
	
	/**
	 * Cancel assumes setDrvDialog was called beforehand, since it hides drvDialog directly.
	 */
	public void actionPerformed(java.awt.event.ActionEvent actionEvent) {
		if(actionEvent.getSource()==connectButton){
			this.connectDrive1();
		}
		else if (actionEvent.getSource() ==cancelButton) {
			resetRWCheckBox();
			drvDialog.setVisible(false);
		}
	}
	
	public OptionDialog getDrvDialog() {
		return drvDialog;
	}
	
	public void setDrvDialog(OptionDialog drvDialog) {
		this.drvDialog = drvDialog;
	}
	
	/**
	 * drn is null when no native access was loaded; the handler is still built with it.
	 */
	private void connectDrive1() {
		DrvRedirNative drn = (drvAccess != null) ? drvAccess[0] : null;
		driveSelected1 =driveChoice.getSelectedItem();
		// getSelectedItem returns null when the Choice has no items, which is how an empty drive
		// list is caught here.
		if("".equals(driveSelected1) || driveSelected1==null) {
			displayMessage("Please select a valid Drive to Redirect.");
			return;
		}
		LoggerMediator.logDebug(T.__("Trying to connect Drive 1:"+ driveSelected1));

		if (rWCheckbox.getState()) {
			ConfirmDialog dialog = new ConfirmDialog(
						T.__("Enabling Write Support is a very dangerous feature.\nThe remote and the local operating system both will have\nwrite access to the media which could destroy all data on\nthe drive. This should only be enabled with non-critical\ndata. Are you sure that you want to enable Write Support?"),
						"Warning",
						2,
						true
					);

			dialog.show();

			// Declining the warning clears the write option before the handler is built, so the
			// handler reads the final answer.
			if (!dialog.yes) {
				rWCheckbox.setState(false);
			}
		}
		
		handler = new ConnectionHandlerDrive(profile,this,drn,logger,sc.getVMLocalDriveIndex(),sc);

		boolean state = rWCheckbox.getState();
		// Both the lock parameters and the write support take the same checkbox state, so they
		// always agree.
		handler.setLockDriveParams(state,false);
		handler.setWriteSupport(state);

		(new Thread(new Runnable() {
			public void run() {

				try
				{
					Thread.sleep(1000);
					handler.connect(driveSelected1);
											switched=false;
						LoggerMediator.logDebug(T.__("Drive Redirection established for Drive :"+driveSelected1));
					isConnected = true;
					// The connected drive leaves the shared list so it is not offered again while
					// redirected.
					removeConnectedDriveFromArrayList(driveSelected1);
					if(osName.startsWith("Windows"))	{	
						getAvailabelDriveList();
					}
					driveChoice.setEnabled(false);
					sc.toggleItemToDisconnect();
					connectButton.setEnabled(false);
					// Only a nonzero MSP status closes both dialogs, resets the status to 0 and
					// shows the result; with status 0 this path hides neither dialog.
					int mspConnectionStatus = sc.getMspConnectionStatus();
					if(0 != mspConnectionStatus)
					{
						drvDialog.setVisible(false);
						showConnectionInProgressDialog(false);
						sc.setMspConnectionStatus(0);
						showSuccessfulConnectionDialog(mspConnectionStatus);
					}
				}
				catch (Exception e)
				{
					// On failure the progress dialog is hidden first, then the message is shown
					// with the port name substituted into its placeholder tokens.
					showConnectionInProgressDialog(false);
					String message = e.getMessage();
					if (message != null)
					{
						if(sc != null)
						{
							String[] placeHolders = new String[1];
							placeHolders[0] = sc.getPortName();
							String resMessage = sc.replaceTokens(message, placeHolders);
							displayMessage(resMessage);
						}
						else
						{
							LoggerMediator.log("SC is NULL while generating error message dialog.");
						}
					}
					LoggerMediator.log(e.getMessage());
					isConnected=false;
					// isConnected was just set false, so this reset re-enables the controls
					// without adding the drive back to the shared list.
					disconnectDrive1(false);
				}
			}
		})).start();
		showConnectionInProgressDialog(true);
	}
	

	/**
	 * Created once, modal to the console's parent frame, and reused on later connects, so its
	 * label and layout are set only on first use.
	 */
	private void showConnectionInProgressDialog(boolean visible)
	{
		if (vmConnectionInProgressMsgDialog == null)
		{
			vmConnectionInProgressMsgDialog = new Dialog(sc.getParentFrame(), true);
			vmConnectionInProgressMsgDialog.setSize(440, 110);
			vmConnectionInProgressMsgDialog.setTitle(T.__("Connection in progress") );
			vmConnectionInProgressMsgDialog.setResizable(false);
			vmConnectionInProgressMsgDialog.setLayout(new BorderLayout());
			FlowLayout fl = new FlowLayout(FlowLayout.CENTER);
			Panel tmpPanel = new Panel(fl);

			lblVMConnectionInProgressMsg = new Label("Virtual Media connection in progress. Please wait.");
			vmConnectionInProgressMsgDialog.add(new Label(" "),"North");
			tmpPanel.add(lblVMConnectionInProgressMsg);
			vmConnectionInProgressMsgDialog.setLocationRelativeTo(this);
			vmConnectionInProgressMsgDialog.add(tmpPanel);
			vmConnectionInProgressMsgDialog.setBackground(SystemColor.control);
			lblVMConnectionInProgressMsg.setFont(new Font("Helvetica", Font.BOLD, 12));
			lblVMConnectionInProgressMsg.setBackground(SystemColor.control);
		}
		vmConnectionInProgressMsgDialog.setVisible(visible);
	}

	private void showSuccessfulConnectionDialog(int mspConnectionStatus)
	{
		String stat = null;
		String msg = null;
		// Two specific status codes map to the success and warning texts; every other value shows
		// an error title with a generic text.
		switch(mspConnectionStatus)
		{
		case 0x32020000:
			stat = new String("Success!");
			msg = successfulConnectionMessage;
			break;
		case 0x31020005:
			stat = new String("Warning!");
			msg = usbnotconnConnectionMessage;
			break;
		default:
			stat = new String("Error!");
			msg = new String("Unknown MSP status!");
		}
		ConfirmDialog dialog = new ConfirmDialog(msg,
				stat ,
				0,
				true);
		dialog.setLocationRelativeTo(sc.getParentFrame());
		dialog.show();
	}

	private void showSuccessfulDisconnectDialog()
	{
		ConfirmDialog dialog = new ConfirmDialog(
				successfulDisconnectMessage + successfulDisconnectNote,
				"Success!",
				0,
				true
			);
		
		dialog.setLocationRelativeTo(sc.getParentFrame());
		dialog.show();
	}

	/**
	 * Removes only the first exact match, and setting j to the list size ends the loop right after
	 * the removal. Null or empty entries are skipped.
	 */
	public void removeConnectedDriveFromArrayList(String pDriveSelected) {
		for (int j = 0; j < RemoteConsoleApplet.getDrivesAvailable().size(); j++) {
			String temp= (String) RemoteConsoleApplet.getDrivesAvailable().get(j);
			if((temp==null) || temp.equals("")) {

			}
			else {
				if (temp.equals(pDriveSelected)) {
					RemoteConsoleApplet.getDrivesAvailable().remove(j);
					j=RemoteConsoleApplet.getDrivesAvailable().size();
				}
			}
		}
	}
	
	/**
	 * For a device-side disconnect the state is reset without the success popup, and a warning is
	 * shown instead.
	 */
	public void disconnected(boolean byDevice) {
		if(byDevice) {
			disconnectDrive1(false);
			ConfirmDialog dialog = new ConfirmDialog(
						"Disconnected by the device!",
						"Warning!",
						0,
						true
					);
			dialog.setLocationRelativeTo(sc.getParentFrame());
			dialog.show();
		LoggerMediator.DEFAULT_STREAM.println(T.__("Disconnected by the device!"));
			if(!switched) {
				
			}
		}
		else	{
				LoggerMediator.DEFAULT_STREAM.println(T.__("Successfully disconnected!"));
	}
	}
	
	public void displayMessage(String msg) {
		if (msg != null) {
			ConfirmDialog dialog = new ConfirmDialog(
							msg,
							T.__("Alert"),
							0,
							true
						);
			dialog.setLocationRelativeTo(sc.getScframe());
			dialog.show();
		}
	}
	/**
	 * Has no effect in this panel.
	 */
	public void hideDialogAfterSambaResponse(int status) {
	}

	/**
	 * The drive goes back into the shared list only if a ConnectionHandlerDrive had connected. The
	 * handler is dropped so a later connect builds a fresh one. When pop is true the success
	 * dialog follows the reset.
	 */
	public void disconnectDrive1(boolean pop) {
		try {
			LoggerMediator.logDebug("Disconnecting Drive 1 ... ");
			if(handler!=null) {
				handler.disconnect();
				if(handler instanceof ConnectionHandlerDrive) {
					if(isConnected) {
						addDisconnectedDriveToArrayList(driveSelected1);
							if(osName.startsWith("Windows"))	{
								getAvailabelDriveList();
							}
					}
				}
				handler=null;
			}
			isConnected=false;
			connectButton.setEnabled(true);
			LoggerMediator.logDebug("Drive 1 Disconnected.");
			driveChoice.setEnabled(true);

			if (sc != null) {
						sc.toggleItemToConnect();
					}
			if (pop) {
				showSuccessfulDisconnectDialog();
			}
		} catch (Exception e1) {
			if (sc != null) {
				sc.toggleItemToConnect();
			}
			LoggerMediator.logDebug("Error Disconnecting Drive 1: "+ e1.getMessage());
			LoggerMediator.log(e1);
		}
		
	}

	/**
	 * Inserts before the first entry that compares greater than or equal, which keeps an ascending
	 * list sorted. For example, inserting B into [A, C]: B against A is positive, B against C is
	 * negative, so B lands at index 1, giving [A, B, C]. An equal name is placed before its
	 * duplicate.
	 */
	public void addDisconnectedDriveToArrayList(String pDriveSelected) {
		int count=0;
		count=RemoteConsoleApplet.getDrivesAvailable().size();
		for (int i = 0; i < count; i++) {
			if (((Comparable)pDriveSelected).compareTo(RemoteConsoleApplet.getDrivesAvailable().get(i))<1) {
				RemoteConsoleApplet.getDrivesAvailable().add(i,pDriveSelected);
				break;
			}
		}
		// An unchanged size means no larger entry was found, so the name is appended at the end.
		if (count==RemoteConsoleApplet.getDrivesAvailable().size()){
			RemoteConsoleApplet.getDrivesAvailable().add(pDriveSelected);
		}
	}

	/**
	 * A change in drives is detected only by the count of native drives versus the static
	 * snapshot. If the counts match, drives is rebuilt from the shared list; otherwise
	 * refreshDrives works out which drive was added or removed.
	 */
	public void getAvailabelDriveList() {
		if(drvAccess!=null && drvAccess.length>0 && drvAccess[0]!=null) {
			updatedDrives=new String[drvAccess[0].getAvailableDrives().length];
			for (int i = 0; i	<drvAccess[0].getAvailableDrives().length; i++) {
				updatedDrives[i]= drvAccess[0].getAvailableDrives()[i].getNameAndDescription();
			}
			if ( initialDriveSize == updatedDrives.length) {
				drives=new String[RemoteConsoleApplet.getDrivesAvailable().size()];
				if (RemoteConsoleApplet.getDrivesAvailable().size()!=0) {
					for(int i=0;i<RemoteConsoleApplet.getDrivesAvailable().size();i++)
					{
						drives[i]=(String)(RemoteConsoleApplet.getDrivesAvailable().get(i));
					}
				}
			}
			else {
				refreshDrives();
			}
		}
	}

	public void refreshDrives() {
		String driveToRemove="";
		int i=0;
		// A drive was added. The last new name missing from the snapshot is inserted into the
		// shared list, and then the snapshot is replaced with the current names and count.
		if(initialDriveSize < updatedDrives.length)	{
			for(i=0;i<updatedDrives.length;i++) {
				if(!parseCondition2(updatedDrives[i])) {
					driveToRemove =updatedDrives[i];
				}
			}
			addDisconnectedDriveToArrayList(driveToRemove);
			populateDrivesAfterUpdate();
			initialDriveList=new String[updatedDrives.length];
			initialDriveSize=updatedDrives.length;
			for (i=0;i<updatedDrives.length;i++) {
				initialDriveList[i]=new String(updatedDrives[i]);	
			}
		}
		// A drive was removed. The last snapshot name no longer reported is taken out of the
		// shared list, and the snapshot is renewed the same way.
		if(initialDriveSize > updatedDrives.length)	{
			for(i=0;i<initialDriveList.length;i++) {
				if(!parse(initialDriveList[i])) {
					driveToRemove =initialDriveList[i];
				}
			}
			removeConnectedDriveFromArrayList(driveToRemove);
			populateDrivesAfterUpdate();
			initialDriveList=new String[updatedDrives.length];
			initialDriveSize=updatedDrives.length;
			for (i=0;i<updatedDrives.length;i++) {
				initialDriveList[i]=new String(updatedDrives[i]);
			}
		}
	}
	
	/**
	 * True when the name is among the names just read from the native layer.
	 */
	public boolean parse(String pdriveLetter) {
		for(int i=0;i<updatedDrives.length;i++) {
			if (updatedDrives[i].equals(pdriveLetter)) {
				return true;
			}
		}
		return false;
	}
	
	/**
	 * True when the name was in the static snapshot.
	 */
	public boolean parseCondition2(String pdriveLetter) {
		for(int i=0;i<initialDriveList.length;i++) {
			if (initialDriveList[i].equals(pdriveLetter)) {
				return true;
			}
		}		
		return false;
	}
	
	/**
	 * Copies the shared list into drives so the Choice shows its current order.
	 */
	public void populateDrivesAfterUpdate() {
		drives=new String[RemoteConsoleApplet.getDrivesAvailable().size()];
		if(RemoteConsoleApplet.getDrivesAvailable().size()!=0) {
			for(int i=0;i<RemoteConsoleApplet.getDrivesAvailable().size();i++) {
				drives[i]=(String)(RemoteConsoleApplet.getDrivesAvailable().get(i));
			}
		}
	}

	/**
	 * Reads the second character of the port permission string; an r in either case means
	 * read-only. A null or empty permission also counts as no write access.
	 */
	public boolean hasReadWritePermission() {
		String tempRw="";
		if(sc.getPortPermission()!=null && !sc.getPortPermission().equals("")) {
			tempRw=sc.getPortPermission().substring(1,2);
			if(tempRw.toLowerCase().equals("r")) {
				return false;
			}
			else {
				return true;
			}
		}
		return false;
	}

	/**
	 * An unsupported Windows version throws, and the constructor catches and logs this per slot.
	 */
	private DrvRedirNative loadNativeCode(URL codeBase) throws java.lang.Exception {
		DrvRedirNative drn;
		drn = new DrvRedirNative(codeBase);
		if (!drn.isSupportedByOSVersion()) {
			throw new IOException(T.__("Windows Version not supported."));
		}

		return drn;
	}

	/**
	 * Reads the native drive names, records them as the static snapshot, and appends each one to
	 * the shared list. Returns drives, which stays unchanged when no native access exists.
	 */
	public String[] populateArrayList() {
		if(drvAccess!=null && drvAccess.length>0 && drvAccess[0]!=null) {
			drives=new String[drvAccess[0].getAvailableDrives().length];
			for (int i = 0; i	<drvAccess[0].getAvailableDrives().length; i++) {
				drives[i]= drvAccess[0].getAvailableDrives()[i].getNameAndDescription();
			}
				initialDriveList=new String[drives.length];
			for (int i = 0; i<drives.length;i++) {
				initialDriveList[i]=new String(drives[i]);
			}
			initialDriveSize=drives.length;
			for (int i = 0; i<drives.length;i++) {
				String first =drives[i];
				RemoteConsoleApplet.getDrivesAvailable().add(first);
			}
		}
		return drives;
	}
	
	/**
	 * Refreshes drives first, then keeps only entries whose name contains hard disk or removable,
	 * in any case.
	 */
	public void addAvailableDrives()
	{
		getAvailabelDriveList();
		driveChoice.removeAll();
		if(drives!=null) {
			for(int i=0;i<drives.length;i++) {
				if(((drives[i].toLowerCase().indexOf("hard disk")) !=-1) || ((drives[i].toLowerCase().indexOf("removable")) !=-1)) {
				driveChoice.add(drives[i]);
				}
			}
			if (driveChoice.getItemCount()!=0) {
				// Selecting by code does not fire an item event in AWT, so the checkbox rules for
				// the first entry are applied here by hand.
				driveChoice.select(0);
				if(this.hasReadWritePermission()) {
					if((driveChoice.getItem(0).toLowerCase().indexOf("hard disk")) !=-1) {
						rWCheckbox.setState(false);
						rWCheckbox.setEnabled(false);
					}
				}
				else	{
					rWCheckbox.setState(false);
					rWCheckbox.setEnabled(false);
				}
			}
		}
		else {
			displayMessage(T.__("No drives to redirect found."));
		}
		
	}
	
	public String getDriveSelected1() {
		return driveSelected1;
	}
	
	public boolean isConnected() {
		return isConnected;
	}

	public void setSwitched(boolean b) {
		switched=b;	
	}

	/**
	 * Clears only the state, not the enabled flag; Cancel uses it so a closed dialog does not keep
	 * the write option.
	 */
	public void resetRWCheckBox()
	{
		rWCheckbox.setState(false);
	}
}
