package nn.pp.rc;

import java.util.Date;

/**
 * The settings of one remote console connection, as the loader reads them
 * from the parameters.
 */
public class RFBProfile {
    /** "MM.mm" once the server's version is known, else null */
    public String protocol_version;

    public int primaryPort;
    public int sslPort;
    public int secondaryPort;
    public int proxyPort;
    public boolean useProxy;
    public boolean sslRequired;
    /** cleared by SSL=try: then SSL and the secondary port are tried as well */
    public boolean noTrialAndError = true;
    public String norbox;

    public String remoteHost;
    public String realRemoteHost;
    public String proxyHost;
    public String norbox_ipv4target;
    public String norbox_ipv6target;

    public RFBEncoding encoding;
    public boolean forensicConsole;
    public boolean forensicNoKeyboard;
    public boolean forensicFilterKeyboard;
    public boolean doInitSwitch;
    public boolean initialMoniMode;
    public boolean driveRedirection;
    public int driveRedirectionNoDrives;
    public int channelId;
    public int targetId;
    public int replaySessionID = -1;
    public int replayCimId = -1;
    public Date replayStartTime;
    public Date replayEndTime;

    public String rdmSession;
    public String portIdRDM;
    public String proxyModeConnectionID;
    public String connectId;
    public String username;
    public String password;
    public String jarVersion;

    public String getRemoteHost() {
	return remoteHost;
    }

    public void setRemoteHost(String host) {
	remoteHost = host;
    }

    /** The remote host as it goes into a URL: an IPv6 address in brackets. */
    public String getURLCompatibleRemoteHost() {
	return Util.getURLCompatibleIP(remoteHost);
    }

    public String getRealRemoteHost() {
	return realRemoteHost;
    }

    public void setRealRemoteHost(String host) {
	realRemoteHost = host;
    }

    public String getProxyHost() {
	return proxyHost;
    }

    public void setProxyHost(String host) {
	proxyHost = host;
    }

    public void setNorbox_ipv4target(String target) {
	norbox_ipv4target = target;
    }

    public void setNorbox_ipv6target(String target) {
	norbox_ipv6target = target;
    }

    public String toString() {
	return "RFBProfile[host=" + remoteHost + " real=" + realRemoteHost
	    + " port=" + primaryPort + " sslport=" + sslPort + " secondary=" + secondaryPort
	    + " ssl=" + (sslRequired ? "force" : noTrialAndError ? "no" : "try")
	    + " proxy=" + (useProxy ? proxyHost + ":" + proxyPort : "no")
	    + " norbox=" + norbox + " channel=" + channelId + " target=" + targetId
	    + " version=" + protocol_version + " user=" + username + "]";
    }
}
