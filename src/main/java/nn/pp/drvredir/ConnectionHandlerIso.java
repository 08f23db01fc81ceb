/*
 * Redirects a disk image file instead of a physical drive. The constructor creates a DrvRedirIso,
 * hands it to the superclass as the DriveAccess, and casts it back into iso so the file-specific
 * calls can be reached. chooseIsoFile asks the user for a file, checks it and stores directory and
 * filename for the no-argument connect. connect(directory, filename) takes both values directly
 * instead.
 */
package nn.pp.drvredir;

import java.awt.FileDialog;
import java.awt.Frame;
import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.io.RandomAccessFile;

import javax.swing.JOptionPane;

import nn.pp.rc.ConfirmDialog;
import nn.pp.rc.IServerConsoleComponent;
import nn.pp.rc.RFBProfile;
import nn.pp.rc.T;

public class ConnectionHandlerIso extends ConnectionHandler {

	DrvRedirIso iso;

	String directory; // directory of image file

	String filename;

        public ConnectionHandlerIso(RFBProfile prof,
			IDrvRedirSettingsPanel _virtualMediaClientPanel,
			PrintStream logger, int connectionIndex) {
            this(prof, _virtualMediaClientPanel, logger, connectionIndex, null);
        }                    
	public ConnectionHandlerIso(RFBProfile prof,
			IDrvRedirSettingsPanel _virtualMediaClientPanel,
			PrintStream logger, int connectionIndex,
			IServerConsoleComponent serverConsoleComponent) {
            super(prof, _virtualMediaClientPanel, new DrvRedirIso(), logger,
                            connectionIndex, serverConsoleComponent);
            iso = (DrvRedirIso) drvAccess;
	}

	void chooseIsoFile(Frame parent) throws IOException {
		FileDialog chooser = new FileDialog(parent, T
				.__("Choose ISO image to redirect"), FileDialog.LOAD);
		chooser.setDirectory(System.getProperty("user.home"));
		chooser.show();

		filename = chooser.getFile(); 
		directory = chooser.getDirectory();

		if (filename != null && directory != null) {
			// The file is opened read-only and only for the format check; it is closed again
			// before the result is used.
			RandomAccessFile file = new RandomAccessFile(new File(directory, filename), "r");
			// Either check passing is enough, and isIso runs only when isFloppy returns false.
			boolean isValid = iso.isFloppy(file) || iso.isIso(file);
			try {
				file.close();
			} catch (IOException ignore) {
			}
			// The warning is shown before the throw, so the caller gets an exception and never
			// connects to a rejected file.
			if (!isValid) {
				new ConfirmDialog("The file you selected is not a valid image file.", "Warning", JOptionPane.OK_OPTION, true).show();
				throw new IOException(T.__("Invalid file selected"));
			}
			debug("Redirecting file " + filename);
		} else {
			// A cancelled dialog leaves getFile returning null, which lands here.
			throw new IOException(T.__("No ISO file chosen"));
		}
	}

	@Override
	public void connect() throws Exception {
            // Relies on directory and filename stored by an earlier chooseIsoFile call.
            iso.openFile(directory, filename);
            doConnect();
	}

	@Override
	public void connect(String drive) throws Exception {
	}

	@Override
	public void setLockDriveParams(boolean force, boolean askOnError) {
		// no lock for ISO
	}
	@Override
	public void connect(String directory, String filename) throws Exception {
		iso.openFile(directory, filename);
		doConnect();

	}

	@Override
	public void disconnect() {
		doDisconnect();
		iso.closeFile();
	}

	public DrvRedirIso getDrvRedirIso() {
		return iso;
	}
}
