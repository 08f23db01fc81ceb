/*
 * Builds a three-column table of eleven connection details (row number, description, value) and
 * shows it from the constructor in a non-modal OptionDialog centered on the console frame. Values
 * live in data, where index i matches description[i] and grid row i+1. populateDataArray fills
 * data from the console and profile, and creatDataEntry writes it into labels. A GenericTimer
 * created with 1000 ms then drives update, which recomputes the time and video values and copies
 * indexes 3 to 9 into their labels, while setTrafficData changes indexes 3 to 5 between ticks.
 */
package nn.pp.rc;

import java.awt.Button;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Label;
import java.awt.Panel;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.ClipboardOwner;
import java.awt.datatransfer.StringSelection;
import java.awt.datatransfer.Transferable;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * Class containing the details of a connection and other configurations 
 */

public class ConnectionInfoPanel extends Panel implements ActionListener, ClipboardOwner {

	/**
	 * Value labels for rows 4 to 11 are kept in fields so creatDataEntry and update can set their
	 * text. The layout loops also reuse itemLabel as a scratch variable.
	 */
	private Label itemLabel = null;
	private Label dataInLabel = null;
	private Label dataOutLabel = null;
	private Label fpsLabel = null;
	private Label connectTime = null;
	private Label xResLabel1 = null;
	private Label yResLabel1 = null;
	private Label refreshLabel1 = null;
	private Label versionLabel = null;
	// stores the low level dialog box
	private OptionDialog connectionInfoDialog;

	// access the server console classes
	private ServerConsolePanelBase sc;
	// stores the connection details
	private RFBProfile profile;
	// array to store the data
	private String[] data;
	// stores the traffic related details
	private TrafficMonitor traffic;

	private Clipboard clipboard;
	private Label tableLabel1 = null;
	private Label tableLable2 = null;
	private Label tableLabel3 = null;
	private Button copytoClipbd = null;
	private Button closebutton = null;

	// some constants
	private static final int MILLISECONDS_IN_DAY = 86400000;
	/**
	 * Unit sizes used by formatDate to split an elapsed time. A day is 24 hours of 3600000 ms.
	 */
	private static final int MILLISECONDS_IN_SECOND = 1000;
	private static final int MILLISECONDS_IN_MINUTE = 60000;
	private static final int MILLISECONDS_IN_HOUR = 3600000;

	// holds the description for all the labels
	protected final String[] description = { T.__("Device Name"), T.__("IP Address"), T.__("Port"),
			T.__("Data In/Second"), T.__("Data Out/Second"), T.__("FPS"), T.__("Connect Time"),
			T.__("Horizontal Resolution"), T.__("Vertical Resolution"), T.__("Refresh rate"),
			T.__("Protocol Version") };

	/**
	 * This method initializes new panel
	 */
	public ConnectionInfoPanel(ServerConsolePanelBase sc, RFBProfile profile, TrafficMonitor traffic) {
		this.sc = sc;
		this.profile = profile;
		this.traffic = traffic;

		// assign the data array and initialise with empty strings
		data = new String[11];

		// Every slot starts as an empty string, so indexes that populateDataArray leaves unset
		// show blank. These are 3 to 5, and also 7 to 9 when there are no video settings.
		for (int i = 0; i < data.length; i++) {
			data[i] = new String("");
		}

		// initialize the panel
		initialize();

		// create the items displayed in connection information panel.
		createItems();

		// populateDataArray must run before creatDataEntry, which copies data into labels.
		// creatDataEntry also needs the value labels that initialize created.
		createDescriptions();

		// populate the data array with values.
		populateDataArray();

		// create the data entry in the panel.
		creatDataEntry();

		// initialize OptionDialog and add ConnectionInfoPanel to it.
		connectionInfoDialog = new OptionDialog(sc.getScframe(), T.__("Connection Info"));
		// The panel is the dialog's only content, and pack sizes the dialog to the grid before it
		// is centered and shown.
		connectionInfoDialog.add(this);
		connectionInfoDialog.pack();

		connectionInfoDialog.setResizable(true);
		connectionInfoDialog.setModal(false);
		connectionInfoDialog.setLocationRelativeTo(sc.getScframe());
		connectionInfoDialog.show();

		// start the GenericTimer and update();
		ActionListener connectTimelistener = new ActionListener() {
			public void actionPerformed(ActionEvent evt) {
				update();
			}
		};

		// The timer gets 1000 and the listener that calls update, which starts the periodic
		// refresh.
		new GenericTimer(MILLISECONDS_IN_SECOND, connectTimelistener, sc).start();

	}

	/**
	 * This method initializes this and the constituent buttons
	 */
	private void initialize() {

		// Lays out header row 0 (Item, Description, Data), the row-1 number, the column-2 value
		// labels for rows 4 to 11, and the buttons in row 17. Copy spans columns 0 and 1, and
		// Close sits in column 2.
		GridBagConstraints gridBagConstraints23 = new GridBagConstraints();
		gridBagConstraints23.gridx = 2;
		gridBagConstraints23.gridy = 11;
		gridBagConstraints23.anchor = GridBagConstraints.WEST;
		gridBagConstraints23.fill = GridBagConstraints.HORIZONTAL;

		versionLabel = new Label();

		GridBagConstraints gridBagConstraints22 = new GridBagConstraints();
		gridBagConstraints22.gridx = 2;
		gridBagConstraints22.gridy = 10;
		gridBagConstraints22.anchor = GridBagConstraints.WEST;
		gridBagConstraints22.fill = GridBagConstraints.HORIZONTAL;

		refreshLabel1 = new Label();

		GridBagConstraints gridBagConstraints21 = new GridBagConstraints();
		gridBagConstraints21.gridx = 2;
		gridBagConstraints21.gridy = 9;
		gridBagConstraints21.anchor = GridBagConstraints.WEST;
		gridBagConstraints21.fill = GridBagConstraints.HORIZONTAL;

		yResLabel1 = new Label();

		GridBagConstraints gridBagConstraints20 = new GridBagConstraints();
		gridBagConstraints20.gridx = 2;
		gridBagConstraints20.gridy = 8;
		gridBagConstraints20.anchor = GridBagConstraints.WEST;
		gridBagConstraints20.fill = GridBagConstraints.HORIZONTAL;

		xResLabel1 = new Label();

		GridBagConstraints gridBagConstraints15 = new GridBagConstraints();
		gridBagConstraints15.gridx = 2;
		gridBagConstraints15.gridy = 7;
		gridBagConstraints15.fill = GridBagConstraints.HORIZONTAL;
		gridBagConstraints15.anchor = GridBagConstraints.WEST;

		GridBagConstraints gridBagConstraints13 = new GridBagConstraints();
		gridBagConstraints13.gridx = 2;
		gridBagConstraints13.anchor = GridBagConstraints.WEST;
		gridBagConstraints13.insets = new Insets(20, 0, 20, 10);
		gridBagConstraints13.gridy = 17;

		GridBagConstraints gridBagConstraints111 = new GridBagConstraints();
		gridBagConstraints111.gridx = 0;
		gridBagConstraints111.weightx = 0.0D;
		gridBagConstraints111.gridwidth = 2;
		gridBagConstraints111.insets = new Insets(20, 10, 20, 0);
		gridBagConstraints111.gridy = 17;

		GridBagConstraints gridBagConstraints14 = new GridBagConstraints();
		gridBagConstraints14.gridx = 2;
		gridBagConstraints14.gridy = 5;
		gridBagConstraints14.fill = GridBagConstraints.HORIZONTAL;
		gridBagConstraints14.anchor = GridBagConstraints.WEST;

		GridBagConstraints gridBagConstraints113 = new GridBagConstraints();
		gridBagConstraints113.gridx = 2;
		gridBagConstraints113.gridy = 6;
		gridBagConstraints113.fill = GridBagConstraints.HORIZONTAL;
		gridBagConstraints113.anchor = GridBagConstraints.WEST;

		GridBagConstraints gridBagConstraints214 = new GridBagConstraints();
		gridBagConstraints214.gridx = 2;
		gridBagConstraints214.gridy = 4;
		gridBagConstraints214.fill = GridBagConstraints.HORIZONTAL;
		gridBagConstraints214.anchor = GridBagConstraints.WEST;

		GridBagConstraints gridBagConstraints17 = new GridBagConstraints();
		gridBagConstraints17.gridx = 0;
		gridBagConstraints17.anchor = GridBagConstraints.WEST;
		gridBagConstraints17.insets = new Insets(0, 10, 0, 0);
		gridBagConstraints17.gridy = 1;

		GridBagConstraints gridBagConstraints6 = new GridBagConstraints();
		gridBagConstraints6.gridx = 2;
		gridBagConstraints6.gridy = 0;
		gridBagConstraints6.anchor = GridBagConstraints.WEST;

		tableLabel3 = new Label();
		tableLabel3.setText("Data");
		tableLabel3.setFont(new Font("", Font.BOLD, 12));

		GridBagConstraints gridBagConstraints112 = new GridBagConstraints();
		gridBagConstraints112.gridx = 1;
		gridBagConstraints112.gridy = 0;
		gridBagConstraints112.anchor = GridBagConstraints.WEST;

		tableLable2 = new Label();
		tableLable2.setText("Description");
		tableLable2.setFont(new Font("", Font.BOLD, 12));

		GridBagConstraints gridBagConstraints11 = new GridBagConstraints();
		gridBagConstraints11.gridx = 0;
		gridBagConstraints11.gridy = 0;
		gridBagConstraints11.insets = new Insets(0, 10, 0, 0);
		gridBagConstraints11.anchor = GridBagConstraints.EAST;

		tableLabel1 = new Label();
		tableLabel1.setText("Item");
		tableLabel1.setFont(new Font("", Font.BOLD, 12));

		GridBagConstraints gridBagConstraints = new GridBagConstraints();
		gridBagConstraints.gridy = 1;
		gridBagConstraints.anchor = GridBagConstraints.WEST;
		gridBagConstraints.gridx = 0;

		this.setLayout(new java.awt.GridBagLayout());

		itemLabel = new Label();
		itemLabel.setText("1");

		dataInLabel = new Label();

		dataOutLabel = new Label();

		fpsLabel = new Label();

		this.add(tableLabel1, gridBagConstraints11);
		this.add(tableLable2, gridBagConstraints112);
		this.add(tableLabel3, gridBagConstraints6);

		this.add(itemLabel, gridBagConstraints17);
		this.add(dataInLabel, gridBagConstraints214);
		this.add(dataOutLabel, gridBagConstraints14);
		this.add(fpsLabel, gridBagConstraints113);
		this.add(getCopytoClipbd(), gridBagConstraints111);
		clipboard = getToolkit().getSystemClipboard(); // create clip board

		connectTime = new Label();
		this.add(getClosebutton(), gridBagConstraints13);
		this.add(connectTime, gridBagConstraints15);

		this.add(xResLabel1, gridBagConstraints20);
		this.add(yResLabel1, gridBagConstraints21);
		this.add(refreshLabel1, gridBagConstraints22);
		this.add(versionLabel, gridBagConstraints23);
	}

	/**
	 * This method creates items in the panel
	 */
	private void createItems() {
		GridBagConstraints gridBagConstraints1 = new GridBagConstraints();
		// Adds row numbers 2 to 11 in column 0, since row 1's number comes from initialize. One
		// constraints object is reused because GridBagLayout copies it on add.
		for (int i = 2; i < 12; i++) {
			gridBagConstraints1.gridx = 0;
			gridBagConstraints1.gridy = i;
			gridBagConstraints1.anchor = GridBagConstraints.WEST;
			gridBagConstraints1.insets = new Insets(0, 10, 0, 0);
			itemLabel = new Label();
			itemLabel.setText(String.valueOf(i));
			add(itemLabel, gridBagConstraints1);
		}

	}

	private void createDescriptions() {
		GridBagConstraints gridBagConstraints1 = new GridBagConstraints();
		// description[i-1] goes to row i, so row 1 reads "Device Name" and row 11 "Protocol
		// Version".
		for (int i = 1; i < 12; i++) {
			gridBagConstraints1.gridx = 1;
			gridBagConstraints1.gridy = i;
			gridBagConstraints1.anchor = GridBagConstraints.WEST;
			itemLabel = new Label();
			itemLabel.setText(description[i - 1]);
			add(itemLabel, gridBagConstraints1);
		}
	}

	private void creatDataEntry() {

		GridBagConstraints gridBagConstraints2 = new GridBagConstraints();
		// Only rows 1 to 3 (device name, address, port) get a new label added to column 2. Rows 4
		// to 11 already have labels from initialize, so only their text is set, and the label
		// built in that pass is not added. Example: i = 7 puts data[6], the connect time, into
		// connectTime.
		for (int i = 1; i < 12; i++) {
			gridBagConstraints2.gridx = 2;
			gridBagConstraints2.gridy = i;
			gridBagConstraints2.anchor = GridBagConstraints.WEST;
			itemLabel = new Label();
			itemLabel.setText(data[i - 1]);

			if (i == 4)
				dataInLabel.setText(data[i - 1]);
			else if (i == 5)
				dataOutLabel.setText(data[i - 1]);
			else if (i == 6)
				fpsLabel.setText(data[i - 1]);
			else if (i == 7)
				connectTime.setText(data[i - 1]);
			else if (i == 8)
				xResLabel1.setText(data[i - 1]);
			else if (i == 9)
				yResLabel1.setText(data[i - 1]);
			else if (i == 10)
				refreshLabel1.setText(data[i - 1]);
			else if (i == 11)
				versionLabel.setText(data[i - 1]);
			else
				add(itemLabel, gridBagConstraints2);
		}
	}

	public void setTrafficData(int dataIn, int dataOut, int fps) {

		// Stores the rows 4 and 5 traffic text and the row 6 frame rate. They reach the screen at
		// the next update, not immediately.
		data[3] = TrafficMonitor.formatTrafficData(dataIn);
		data[4] = TrafficMonitor.formatTrafficData(dataOut);
		data[5] = "" + fps;

	}

	/**
	 * populate Data string array.
	 */

	private void populateDataArray() {

		// set values in the data array.
		data[0] = sc.getDeviceName();
		// The remote host has its brackets stripped for display. Indexes 3 to 5 are left for
		// setTrafficData.
		data[1] = parsedIPAddress(profile.getRealRemoteHost());
		data[2] = String.valueOf(profile.primaryPort);
		data[6] = formatDate();
		// Rows 8 to 10 are filled only when video settings exist. The refresh value here has no
		// unit, unlike in update.
		if (sc.getVideoSettings() != null) {
			data[7] = String.valueOf(sc.getVideoSettings().x_res);
			data[8] = String.valueOf(sc.getVideoSettings().y_res);
			data[9] = String.valueOf(sc.getVideoSettings().refresh);
		}
		data[10] = profile.protocol_version;
	}

	// strips the enclosing "[" and "]" from an IP address
	private String parsedIPAddress(String ipAddress) {
		String parsedAddress = ipAddress;

		// check for "[" in the ipAddress string.
		if (ipAddress.indexOf('[') != -1) {
			// Any '[' anywhere triggers removal of the first and last characters, e.g. "[fe80::1]"
			// becomes "fe80::1". Strings without one are returned unchanged.
			parsedAddress = ipAddress.substring(1, ipAddress.length() - 1);
		}

		return parsedAddress;
	}

	private Button getCopytoClipbd() {
		// The button is created lazily once, so later calls return the same button and its
		// listener is registered a single time.
		if (copytoClipbd == null) {
			copytoClipbd = new Button();

			copytoClipbd.setLabel(T.__("Copy to Clipboard"));
			copytoClipbd.addActionListener(new cmdCopyActionListener());
		}
		return copytoClipbd;
	}

	private Button getClosebutton() {
		if (closebutton == null) {
			closebutton = new Button();
			closebutton.setLabel(T.__("Close"));
			closebutton.addActionListener(this);
		}
		return closebutton;
	}

	public String formatDate() {
		String strdate = ""; // To store date in string format

		// Time since sc.timeElapsed is split by repeated division and subtraction. Example:
		// 90061000 ms is 1 day, leaving 3661000, which is 1 hour, leaving 61000, which is 1 minute
		// and 1 second. The result is "1 days 01:01:01".
		long dateIn_Ms = (System.currentTimeMillis() - sc.timeElapsed.getTime());

		// convert into number of days dd, number of hour hh, number of minutes
		// mm

		int dateInDay = (int) (dateIn_Ms / MILLISECONDS_IN_DAY); // get the
																// number
																// of days
		dateIn_Ms -= (long) dateInDay * MILLISECONDS_IN_DAY;

		// The remainder is now under a day, so hours stay below 24 and hours times 3600000 fits in
		// an int.
		int dateInHour = (int) (dateIn_Ms / MILLISECONDS_IN_HOUR);
		dateIn_Ms -= dateInHour * MILLISECONDS_IN_HOUR;

		int dateInMintues = (int) (dateIn_Ms / MILLISECONDS_IN_MINUTE);
		dateIn_Ms -= dateInMintues * MILLISECONDS_IN_MINUTE;

		int dateInSeconds = (int) (dateIn_Ms / MILLISECONDS_IN_SECOND);

		StringBuffer buf = new StringBuffer();

		// check if hours/minutes/seconds is less than 10
		// if less than 10 then prefix "0" to it

		if (dateInDay > 0) {
			// The day count appears only after a full day. Otherwise the text is just hh:mm:ss
			// with zero padding, such as "00:05:09".
			buf.append(dateInDay);
			buf.append(" days ");
		}
		if (dateInHour < 10) {
			buf.append("0");
		}

		buf.append(dateInHour);
		buf.append(":");

		if (dateInMintues < 10) {
			buf.append("0");
		}

		buf.append(dateInMintues);
		buf.append(":");

		if (dateInSeconds < 10) {
			buf.append("0");
		}
		buf.append(dateInSeconds);

		strdate = buf.toString();
		return strdate;
	}

	public void actionPerformed(final ActionEvent e) {
		// Close is the only button registered with this listener. Disposing the dialog removes the
		// window holding this panel.
		if (e.getSource() == closebutton)
			connectionInfoDialog.dispose();
	}

	/**
	 * 
	 * ActionListener of cmdCopy
	 */
	class cmdCopyActionListener implements ActionListener {
		protected String contents = "";

		public void actionPerformed(final ActionEvent e) {
			// contents is reset on each click so repeated copies do not accumulate. Each row
			// becomes "number : description : value", e.g. "3 : Port : " followed by the port.
			contents = "";
			for (int i = 0; i < data.length; i++) {
				contents += (i + 1) + " : " + description[i] + " : " + data[i] + "\n";

			}
			// copy all contents into StringSelection object
			StringSelection selectAll = new StringSelection(contents);
			clipboard.setContents(selectAll, ConnectionInfoPanel.this);
		}
	}

	/**
	 * Required by ClipboardOwner, and losing ownership needs no action here.
	 */
	public void lostOwnership(Clipboard clipboard, Transferable contents) {
	}

	public void update() {
		// Runs on each timer tick. Device name, address, port and protocol version are never
		// refreshed. Refresh rate gains " Hz" from the first tick onward.
		data[6] = formatDate();
		if (sc.getVideoSettings() != null) {

			data[7] = String.valueOf(sc.getVideoSettings().x_res);
			data[8] = String.valueOf(sc.getVideoSettings().y_res);
			data[9] = String.valueOf(sc.getVideoSettings().refresh) + " Hz";
		}

		dataInLabel.setText(data[3]);
		dataOutLabel.setText(data[4]);
		fpsLabel.setText(data[5]);
		connectTime.setText(data[6]);
		xResLabel1.setText(data[7]);
		yResLabel1.setText(data[8]);
		refreshLabel1.setText(data[9]);
	}
}
