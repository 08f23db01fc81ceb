/*
 * Abstracts the redirected medium: its drive type, sector size and count, and sector reads and
 * writes into a caller-supplied buffer.
 */
package nn.pp.drvredir;

import java.io.IOException;

public interface DriveAccess {

	public boolean mediumChangeSupported();

	public int getMSPDriveType() throws IOException;

	public int getSectorSize() throws IOException;

	public int getSectorNo() throws IOException;

	public void readCDSectors(long sector, long ls, byte[] buf)
			throws IOException;

	public void writeCDSectors(long sector, long ls, byte[] buf)
			throws IOException;
}
