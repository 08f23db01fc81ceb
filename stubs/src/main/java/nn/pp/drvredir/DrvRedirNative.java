/*
 * Stand-in for the wrapper of the operating system's native drive-access library. That
 * library is not part of this project and is absent on these machines.
 */
package nn.pp.drvredir;

import java.io.IOException;
import java.net.URL;

/**
 * Behaves as the wrapper does on a machine without the library:
 * <ul>
 * <li>the constructor fails with an IOException (the panels catch it, log the message and
 * leave their slot null, so only ISO images are offered),</li>
 * <li>the OS version counts as unsupported and no drives are available,</li>
 * <li>every operation that would need the library fails with an IOException; closing and
 * cleaning up have nothing to release.</li>
 * </ul>
 * It has only the members the callers use. The callers' own Windows-only checks stay as they
 * are.
 */
public class DrvRedirNative implements DriveAccess {

	static final String NO_LIBRARY = "Drive redirection library not available.";

	/**
	 * An entry of the list of local drives, shown as name and description.
	 */
	public static class DriveInfo {

		private String nameAndDescription;

		DriveInfo(String nameAndDescription) {
			this.nameAndDescription = nameAndDescription;
		}

		public String getNameAndDescription() {
			return nameAndDescription;
		}
	}

	/**
	 * Would load the native library from codeBase; without the library the load always
	 * fails.
	 * 
	 * @param codeBase
	 *            base URL the library would be loaded from
	 */
	public DrvRedirNative(URL codeBase) throws IOException {
		throw new IOException(NO_LIBRARY + " (" + codeBase + ")");
	}

	/**
	 * @return false, no OS version is supported without the library
	 */
	public boolean isSupportedByOSVersion() {
		return false;
	}

	/**
	 * @return an empty list, no drives can be found without the library
	 */
	public DriveInfo[] getAvailableDrives() {
		return new DriveInfo[0];
	}

	public void initDriveRedirection() throws IOException {
		throw new IOException(NO_LIBRARY);
	}

	public void openDrive(String drive) throws IOException {
		throw new IOException(NO_LIBRARY);
	}

	public void lockDriveAccess(boolean force, boolean askOnError, boolean unlock)
			throws IOException {
		throw new IOException(NO_LIBRARY);
	}

	/**
	 * no drive can have been opened, so there is nothing to close
	 */
	public void closeDrive() {
	}

	/**
	 * nothing was initialized, so there is nothing to clean up
	 */
	public void cleanupDriveRedirection() {
	}

	public boolean mediumChangeSupported() {
		return false;
	}

	public int getMSPDriveType() throws IOException {
		throw new IOException(NO_LIBRARY);
	}

	public int getSectorSize() throws IOException {
		throw new IOException(NO_LIBRARY);
	}

	public int getSectorNo() throws IOException {
		throw new IOException(NO_LIBRARY);
	}

	public void readCDSectors(long sector, long count, byte[] buf)
			throws IOException {
		throw new IOException(NO_LIBRARY);
	}

	public void writeCDSectors(long sector, long count, byte[] buf)
			throws IOException {
		throw new IOException(NO_LIBRARY);
	}
}
