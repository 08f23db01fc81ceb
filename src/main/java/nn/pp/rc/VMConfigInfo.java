package nn.pp.rc;

/**
 * The virtual media configuration the device sends: one entry per virtual
 * media slot, its bits telling what the slot takes.
 */
public class VMConfigInfo {
    static final int CDROM = 1;
    static final int FLOPPY = 2;
    static final int REMOVABLE = 4;

    private final int[] config;
    private String errorMessage;

    public VMConfigInfo(int[] config) {
	this.config = config;
    }

    /** @return 0 when every slot has only known bits, else -1 (see getErrorMessage) */
    public int validate() {
	for (int i = 0; i < config.length; i++) {
	    if ((config[i] & ~(CDROM | FLOPPY | REMOVABLE)) != 0) {
		errorMessage = "Virtual media config: slot " + i + " has unknown type " + config[i];
		return -1;
	    }
	}
	return 0;
    }

    public String getErrorMessage() {
	return errorMessage;
    }

    public int[] getVMConfig() {
	return config;
    }

    public String toString() {
	StringBuffer sb = new StringBuffer("Virtual media config:");
	for (int i = 0; i < config.length; i++) {
	    sb.append(" slot ").append(i).append('=');
	    sb.append((config[i] & CDROM) != 0 ? "C" : "");
	    sb.append((config[i] & FLOPPY) != 0 ? "F" : "");
	    sb.append((config[i] & REMOVABLE) != 0 ? "R" : "");
	}
	return sb.toString();
    }
}
