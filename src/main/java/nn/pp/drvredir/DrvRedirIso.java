package nn.pp.drvredir;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;

import nn.pp.rc.T;

/**
 * Drive access on an image file: an ISO image (CD-ROM, 2048-byte sectors) or a floppy
 * image (512-byte sectors). Sector n is the byte range n*sectorSize .. (n+1)*sectorSize of
 * the file. The file is opened read-only, so writes are refused.
 * 
 * isIso and isFloppy test a file the caller has opened (and closes); openFile opens the
 * image that is served until closeFile.
 */
public class DrvRedirIso implements DriveAccess {

	static final int ISO_SECTOR_SIZE = 2048;

	static final int FLOPPY_SECTOR_SIZE = 512;

	/** ISO 9660 puts its first volume descriptor into sector 16 */
	static final int VOLUME_DESCRIPTOR_SECTOR = 16;

	/** the standard identifier of ISO 9660 at byte 1..5 of sector 16 */
	static final String VOLUME_ID = "CD001";

	/**
	 * sizes of the usual floppy formats in bytes: 160K, 180K, 320K, 360K, 720K, 1.2M,
	 * 1.44M, 1.68M (DMF), 2.88M
	 */
	static final long[] FLOPPY_SIZES = { 163840, 184320, 327680, 368640, 737280,
			1228800, 1474560, 1720320, 2949120 };

	/** the open image file, null if none */
	RandomAccessFile file = null;

	/** length of the open image file in bytes */
	long length = 0;

	int driveType = MSPProto.MSP_DISC_NONE;

	int sectorSize = 0;

	public DrvRedirIso() {
	}

	/**
	 * Checks for an ISO 9660 volume: sector 16 must carry the identifier "CD001". The file
	 * pointer is moved, the file is not closed.
	 */
	public boolean isIso(RandomAccessFile f) throws IOException {
		long pos = (long) VOLUME_DESCRIPTOR_SECTOR * ISO_SECTOR_SIZE;
		if (f.length() < pos + ISO_SECTOR_SIZE) {
			return false;
		}
		byte[] id = new byte[5];
		f.seek(pos + 1);
		f.readFully(id);
		return VOLUME_ID.equals(new String(id, "ISO-8859-1"));
	}

	/**
	 * Checks for a floppy image: its length must be one of the usual floppy sizes. The file
	 * is not closed.
	 */
	public boolean isFloppy(RandomAccessFile f) throws IOException {
		long len = f.length();
		for (int i = 0; i < FLOPPY_SIZES.length; i++) {
			if (FLOPPY_SIZES[i] == len) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Opens the image read-only and takes its type from its contents: an ISO image becomes a
	 * CD-ROM with 2048-byte sectors, a floppy image a floppy with 512-byte sectors. Any
	 * other file is refused with an IOException. An image opened before is closed first.
	 * 
	 * @param directory
	 *            directory of the image, may be null
	 * @param filename
	 *            name of the image file
	 */
	public synchronized void openFile(String directory, String filename)
			throws IOException {
		closeFile();
		if (filename == null) {
			throw new IOException(T.__("No ISO file chosen"));
		}
		RandomAccessFile f = new RandomAccessFile(new File(directory, filename), "r");
		try {
			if (isIso(f)) {
				driveType = MSPProto.MSP_DISC_TYPE_CDROM;
				sectorSize = ISO_SECTOR_SIZE;
			} else if (isFloppy(f)) {
				driveType = MSPProto.MSP_DISC_TYPE_FLOPPY;
				sectorSize = FLOPPY_SECTOR_SIZE;
			} else {
				throw new IOException(T.__("The file you selected is not a valid image file."));
			}
			length = f.length();
		} catch (IOException e) {
			driveType = MSPProto.MSP_DISC_NONE;
			sectorSize = 0;
			try {
				f.close();
			} catch (IOException ignore) {
			}
			throw e;
		}
		file = f;
	}

	/**
	 * Closes the image; does nothing if none is open. Errors on closing are ignored.
	 */
	public synchronized void closeFile() {
		if (file != null) {
			try {
				file.close();
			} catch (IOException ignore) {
			}
		}
		file = null;
		length = 0;
		driveType = MSPProto.MSP_DISC_NONE;
		sectorSize = 0;
	}

	/**
	 * an image file cannot change its medium
	 */
	public boolean mediumChangeSupported() {
		return false;
	}

	public synchronized int getMSPDriveType() throws IOException {
		return driveType;
	}

	public synchronized int getSectorSize() throws IOException {
		return sectorSize;
	}

	/**
	 * the number of sectors; a last partial sector counts as a whole one. The value is an
	 * unsigned 32-bit number, larger images are cut to 0xffffffff sectors.
	 */
	public synchronized int getSectorNo() throws IOException {
		long n = (length + sectorSize - 1) / sectorSize;
		if (n > 0xffffffffl) {
			n = 0xffffffffl;
		}
		return (int) n;
	}

	/**
	 * Reads count sectors beginning at sector into buf[0 .. count*sectorSize). Bytes of a
	 * last partial sector beyond the end of the file are filled with zeros.
	 */
	public synchronized void readCDSectors(long sector, long count, byte[] buf)
			throws IOException {
		long bytes = count * sectorSize;
		long pos = sector * sectorSize;
		int avail = (int) Math.min(bytes, length - pos);
		file.seek(pos);
		file.readFully(buf, 0, avail);
		for (int i = avail; i < bytes; i++) {
			buf[i] = 0;
		}
	}

	/**
	 * The image is opened read-only, so every write is refused with an IOException.
	 */
	public void writeCDSectors(long sector, long count, byte[] buf)
			throws IOException {
		throw new IOException("Image files are redirected read-only.");
	}
}
