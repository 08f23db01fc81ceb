package nn.pp.rc;

/**
 * Version of the running Java VM.
 * isJavaNN tells whether the VM is version 1.N or newer.
 */
public class JVMVersionInfo {
    private static JVMVersionInfo instance;

    private final String version;
    private final String vendor;
    private final int major;
    private final int minor;

    JVMVersionInfo(String version, String vendor) {
	this.version = version;
	this.vendor = vendor == null ? "" : vendor;
	// "1.4.2_05" gives 1/4, "17.0.15" gives 17/0
	String[] p = version.split("[^0-9]+");
	major = p.length > 0 && p[0].length() > 0 ? Integer.parseInt(p[0]) : 0;
	minor = p.length > 1 && p[1].length() > 0 ? Integer.parseInt(p[1]) : 0;
    }

    public static synchronized JVMVersionInfo getJVMVersionInfo() {
	if (instance == null) {
	    instance = new JVMVersionInfo(System.getProperty("java.version"),
					  System.getProperty("java.vendor"));
	}
	return instance;
    }

    public int getMajorVersion() {
	return major;
    }

    public int getMinorVersion() {
	return minor;
    }

    private boolean atLeast(int m) {
	return major > 1 || (major == 1 && minor >= m);
    }

    public boolean isJava12() { return atLeast(2); }
    public boolean isJava13() { return atLeast(3); }
    public boolean isJava14() { return atLeast(4); }
    public boolean isJava15() { return atLeast(5); }

    /** PersonalJava VMs have version 1.1 and an own specification name. */
    public boolean isPJava() {
	String spec = System.getProperty("java.specification.name", "");
	return spec.indexOf("PersonalJava") >= 0;
    }

    /** The Java VM of the Netscape browser. */
    public boolean isNSJava() {
	return vendor.startsWith("Netscape");
    }

    public String toString() {
	return "Java " + version + " (" + vendor + ")";
    }
}
