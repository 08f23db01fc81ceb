/*
 * Redirects a local drive through the native layer. connect opens and locks the drive before
 * doConnect starts the protocol and its processing thread, and disconnect undoes these steps after
 * the thread has stopped. The native object is passed to the superclass as its DriveAccess, and it
 * is also kept here for the open, lock, close and cleanup calls.
 */
package nn.pp.drvredir;

import java.io.PrintStream;

import nn.pp.rc.IServerConsoleComponent;
import nn.pp.rc.RFBProfile;

public class ConnectionHandlerDrive extends ConnectionHandler {

	DrvRedirNative drvNative;

	String drive;

	private boolean force = false;
	private boolean askOnError = false;

        public ConnectionHandlerDrive(RFBProfile prof,
			IDrvRedirSettingsPanel _virtualMediaClientPanel,
			DrvRedirNative drvNative, PrintStream logger,
			int connectionIndex) {
            this(prof, _virtualMediaClientPanel, drvNative, logger, connectionIndex, null);
        }
	public ConnectionHandlerDrive(RFBProfile prof,
                                IDrvRedirSettingsPanel _virtualMediaClientPanel,
                                DrvRedirNative drvNative, PrintStream logger,
                                int connectionIndex,
                                IServerConsoleComponent serverConsoleComponent) {
            super(prof, _virtualMediaClientPanel, drvNative, logger,
                            connectionIndex, serverConsoleComponent);
            this.drvNative = drvNative;
            this.drive = drive;
	}

	@Override
	public void connect() throws Exception {
		drvNative.initDriveRedirection();
		drvNative.openDrive(drive);
		// This overload uses fixed lock flags rather than the ones stored by setLockDriveParams.
		drvNative.lockDriveAccess(false, true, false);
		doConnect();
	}

	@Override
	public void connect(String drive) throws Exception {
		this.drive = drive; // save drive for later reference
		drvNative.initDriveRedirection();
		drvNative.openDrive(drive);
		// The force and askOnError values come from setLockDriveParams, so that method must be
		// called before this one for them to take effect; otherwise both are false.
		drvNative.lockDriveAccess(force, askOnError, false);
		doConnect();
	}

	@Override
	public void connect(String directory, String filename) {
		// drive version ignores filename
	}

	@Override

	public void disconnect() {
		// The protocol thread and connection are stopped first, so no read can reach the drive
		// while it is being unlocked and closed.
		doDisconnect();
		try {
			// Lock and close failures are swallowed so that cleanupDriveRedirection is still
			// reached.
			drvNative.lockDriveAccess(force,askOnError, true);
		} catch (Exception ignore) {
		}
		try {
			drvNative.closeDrive();
		} catch (Exception ignore) {
		}
		drvNative.cleanupDriveRedirection();
	}

	@Override
	public void setLockDriveParams(boolean force, boolean askOnError) {
		this.force = force;
		this.askOnError = askOnError;		
	}
}
