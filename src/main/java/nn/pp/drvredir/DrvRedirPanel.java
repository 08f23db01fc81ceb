package nn.pp.drvredir;

import java.awt.BorderLayout;
import java.awt.Button;
import java.awt.Choice;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.GridLayout;
import java.awt.Label;
import java.awt.Panel;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.net.URL;
import java.text.MessageFormat;

import nn.pp.rc.CloseablePanel;
import nn.pp.rc.LoggerMediator;
import nn.pp.rc.RFBProfile;
import nn.pp.rc.T;

/**
 * Drive redirection panel of the console frame (parameter DRIVE_REDIRECTION=yes).
 * ServerConsoleFrame loads it by name with (URL, RFBProfile) and shows it above the console
 * while the drive redirection button is pressed.
 * 
 * It has one row for each drive of the device (parameter DRIVE_REDIRECTION_NO_DRIVES, at
 * least one). A row redirects an ISO image or a local drive to the device's drive of the
 * same index over MSP until it is disconnected. Local drives are offered only when the
 * drive redirection library loads.
 */
public class DrvRedirPanel extends CloseablePanel {

	private URL codeBase;

	private RFBProfile profile;

	/**
	 * the frame the panel is shown in, parent of the file dialog; set by open
	 */
	private Frame parentFrame = null;

	private DriveRow[] rows;

	public DrvRedirPanel(URL codeBase, RFBProfile profile) {
		this.codeBase = codeBase;
		this.profile = profile;

		int n = profile.driveRedirectionNoDrives > 0 ? profile.driveRedirectionNoDrives : 1;
		setLayout(new GridLayout(n, 1));
		rows = new DriveRow[n];
		for (int i = 0; i < n; i++) {
			rows[i] = new DriveRow(i);
			add(rows[i]);
		}
	}

	public void open(Frame parent_frame) {
		parentFrame = parent_frame;
	}

	/**
	 * Ends every redirection; called when the console frame closes.
	 */
	public void close() {
		for (int i = 0; i < rows.length; i++) {
			rows[i].disconnect();
		}
	}

	/**
	 * One drive of the device: the choice of what to redirect, Connect, Disconnect and a
	 * status line.
	 */
	class DriveRow extends Panel implements ActionListener, IDrvRedirSettingsPanel {

		private int index;

		/**
		 * own instance of the library for the drive this row opens; null if it did not load
		 */
		private DrvRedirNative drvNative = null;

		private Choice sourceChoice = new Choice();

		private Button connectButton = new Button(T.__("Connect"));

		private Button disconnectButton = new Button(T.__("Disconnect"));

		private Label statusLabel = new Label(T.__("Not connected"));

		private ConnectionHandler handler = null;

		/**
		 * the last item of sourceChoice; the items before it are the local drives
		 */
		private String isoItem = T.__("ISO image ...");

		DriveRow(int index) {
			this.index = index;

			// load drive redirection library
			try {
				drvNative = new DrvRedirNative(codeBase);
				if (!drvNative.isSupportedByOSVersion()) {
					drvNative = null;
					LoggerMediator.DEFAULT_STREAM.println(T.__("Windows Version not supported."));
				}
			} catch (Exception e) {
				drvNative = null;
				LoggerMediator.DEFAULT_STREAM.println(e.getMessage());
			}
			if (drvNative != null) {
				DrvRedirNative.DriveInfo[] drives = drvNative.getAvailableDrives();
				for (int i = 0; i < drives.length; i++) {
					sourceChoice.add(drives[i].getNameAndDescription());
				}
			}
			sourceChoice.add(isoItem);

			Panel controls = new Panel(new FlowLayout(FlowLayout.LEFT));
			controls.add(new Label(MessageFormat.format(T.__("Drive {0}:"),
					new Object[] { String.valueOf(index + 1) })));
			controls.add(sourceChoice);
			controls.add(connectButton);
			controls.add(disconnectButton);
			connectButton.addActionListener(this);
			disconnectButton.addActionListener(this);
			disconnectButton.setEnabled(false);

			setLayout(new BorderLayout());
			add(controls, BorderLayout.WEST);
			add(statusLabel, BorderLayout.CENTER);
		}

		public void actionPerformed(ActionEvent e) {
			if (e.getSource() == connectButton) {
				connect();
			} else if (e.getSource() == disconnectButton) {
				disconnect();
			}
		}

		/**
		 * Asks for the ISO image or takes the chosen drive, then connects on a worker thread,
		 * so the console goes on while the device answers.
		 */
		private void connect() {
			final ConnectionHandler h;
			final String source = sourceChoice.getSelectedItem();
			final boolean iso = isoItem.equals(source);
			final String name;
			try {
				if (iso) {
					ConnectionHandlerIso hIso = new ConnectionHandlerIso(profile, this,
							LoggerMediator.DEFAULT_STREAM, index);
					// shows its own message for a file that is no image
					hIso.chooseIsoFile(parentFrame);
					h = hIso;
					name = hIso.filename;
				} else {
					h = new ConnectionHandlerDrive(profile, this, drvNative,
							LoggerMediator.DEFAULT_STREAM, index);
					name = source;
				}
			} catch (Exception ex) {
				statusLabel.setText(ex.getMessage());
				return;
			}

			setConnecting(true);
			statusLabel.setText(MessageFormat.format(T.__("Connecting {0} ..."), new Object[] { name }));
			Thread t = new Thread(new Runnable() {
				public void run() {
					try {
						// set first: the device may end the redirection as soon as it is up
						handler = h;
						if (iso) {
							h.connect();
						} else {
							h.connect(source);
						}
						if (handler == h) {
							disconnectButton.setEnabled(true);
							statusLabel.setText(MessageFormat.format(T.__("Redirecting {0}"),
									new Object[] { name }));
						}
					} catch (Exception ex) {
						LoggerMediator.DEFAULT_STREAM.println(ex);
						handler = null;
						// releases the file or drive and a half open connection
						h.disconnect();
						setConnecting(false);
						statusLabel.setText(ex.getMessage());
					}
				}
			}, "DrvRedir connect " + (index + 1));
			t.start();
		}

		private void setConnecting(boolean connecting) {
			sourceChoice.setEnabled(!connecting);
			connectButton.setEnabled(!connecting);
		}

		/**
		 * Ends the redirection of this row, if any.
		 */
		void disconnect() {
			ConnectionHandler h = handler;
			handler = null;
			if (h != null) {
				h.disconnect();
				disconnectButton.setEnabled(false);
				setConnecting(false);
				statusLabel.setText(T.__("Not connected"));
			}
		}

		public void disconnected(boolean byDevice) {
			if (byDevice) {
				disconnect();
				statusLabel.setText(T.__("Disconnected by the device!"));
			}
		}
	}
}
