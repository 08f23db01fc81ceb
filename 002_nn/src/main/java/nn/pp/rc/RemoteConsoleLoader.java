/*
 * Builds one remote console session inside an AWT panel: it reads launcher parameters through
 * ParameterReader into an RFBProfile plus many console options, creates a console panel from
 * ServerConsolePanelFactory, and either embeds it here or hands it to a separate
 * ServerConsoleFrame. Every init variant ends in doInit, which calls readProfile (and through it
 * readEncodingParameters2Profile and getJarVersion) before building the panel, so permissions and
 * flags derived from the profile are settled before scpanel.init receives them. The status field
 * tracks the session lifecycle, and destroy closes whichever window exists and clears both
 * references. The static jarVersion is shared by all instances, so the manifest lookup stops once
 * a version has been found.
 */
package nn.pp.rc;

import java.applet.AppletContext;
import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.IllegalComponentStateException;
import java.awt.Panel;
import java.io.IOException;
import java.io.PrintStream;
import java.net.InetAddress;
import java.net.JarURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.util.Date;
import java.util.Locale;
import java.util.Map;

import nn.pp.rckbd.KbdFactory;

/**
 * One loader per console session; it owns the panel and, in frame mode, the frame showing it.
 */
public class RemoteConsoleLoader extends Panel {
	/**
	 * Owning applet, consulted for JAC mode; readProfile also handles it being null.
	 */
	RemoteConsoleApplet rca;

	ParameterReader reader;

	StateMessageInterface stateMessenger;

	/**
	 * Null until doInit runs and again after destroy; most delegating methods check for null
	 * first.
	 */
	ServerConsolePanelBase scpanel = null;

	/**
	 * Set only when doInit runs with inFrame true.
	 */
	ServerConsoleFrame scframe = null;

	boolean inFrame;

	/**
	 * When non-empty, doInit uses it as the frame title instead of the board name and port id.
	 */
	private String frameTitleAppender = "";

	/**
	 * Passed to the panel, and used as the profile's targetId in JAC mode or when there is no
	 * applet.
	 */
	private int portIndex = 0;

	private PrintStream logger = LoggerMediator.DEFAULT_STREAM;

	/**
	 * Permission letters handed to the panel; in CC mode readProfile rebuilds it, e.g. "crn".
	 */
	private String portPermission = "";

	/**
	 * May be overwritten by readProfile from the CSC port type before the panel sees it.
	 */
	private boolean vmPerms = false;

	/**
	 * Starts at 0 with the three-argument constructor and at StatusConnecting with the
	 * seven-argument one.
	 */
	private int status = 0;

	/**
	 * Values stored in status; destroy sets StatusClosing, and the others are set by outside
	 * callers through setStatus.
	 */
	final static int StatusConnected = 1;

	final static int StatusConnecting = 2;

	final static int StatusSwitching = 3;

	final static int StatusClosing = 4;

	/**
	 * Static, so one successful manifest read serves every later loader in the same class loader.
	 */
	private static String jarVersion = "Unknown";

	/**
	 * Leaves portIndex 0, status 0 and portPermission empty.
	 */
	RemoteConsoleLoader(RemoteConsoleApplet rca, ParameterReader reader,
			StateMessageInterface stateMessenger) {
		this.rca = rca;
		this.reader = reader;
		this.stateMessenger = stateMessenger;
	}

	RemoteConsoleLoader(RemoteConsoleApplet rca, ParameterReader reader,
			StateMessageInterface stateMessenger, int portIndex,
			String frameTitleAppender, String pPerms, boolean vmPerms) {
		this.rca = rca;
		this.reader = reader;
		this.stateMessenger = stateMessenger;
		this.frameTitleAppender = frameTitleAppender;
		this.portIndex = portIndex;
		this.portPermission = pPerms;
		this.vmPerms = vmPerms;
		this.status = StatusConnecting;

	}

	/**
	 * Status becomes closing before any window is closed. When a frame exists only the frame is
	 * closed, after it is told the close is window-driven, and the panel inside it is not closed
	 * directly.
	 */
	public void destroy() {

		LoggerMediator.logDebug("Destroying port " + portIndex);

		this.status = StatusClosing;

		if (scframe != null) {
			scframe.setWindowClosing(true);
			scframe.close();
		} else if (scpanel != null)
			scpanel.close();

		scpanel = null;
		scframe = null;
	}

	/**
	 * No effect in embedded mode, since only the frame takes the URL.
	 */
	public void setOnCloseURL(String url, String arg) {
		if (scframe != null)
			scframe.setOnCloseURL(url, arg);
	}

	/**
	 * Reports false when no panel has been created yet.
	 */
	public boolean displayStateMsg() {
		if (scpanel != null)
			return scpanel.displayStateMsg();
		return false;
	}

	/**
	 * Returns 0 when no panel exists, otherwise the panel's adjusted position.
	 */
	public int adjustStateMsgPos(int yPos) {
		if (scpanel != null)
			return scpanel.adjustStateMsgPos(yPos);
		return 0;
	}

	/**
	 * Runs without codebase or applet context, so getJarVersion falls back to the relative rc.jar
	 * URL.
	 */
	public void init(boolean inFrame) throws Exception {
		init(inFrame, null, null);
	}

	public void init(boolean inFrame, URL applet_codebase, AppletContext ac,
			Locale locale) throws Exception {
		doInit(inFrame, applet_codebase, ac, locale);
	}

	/**
	 * getLocale throws IllegalComponentStateException while the component has no locale yet, so it
	 * is retried up to 10 times 500 ms apart, about 5 seconds at most, before falling back to
	 * Locale.US.
	 */
	public void init(boolean inFrame, URL applet_codebase, AppletContext ac)
			throws Exception {
		Locale locale = null;

		for (int i = 0; i < 10; i++) {
			try {
				// enforce that we have a valid java locale
				locale = getLocale();
				break;
			} catch (IllegalComponentStateException e) {
				try {
					Thread.sleep(500);
				} catch (Exception ex) {
				}
			}
		}

		if (locale == null) {
			locale = Locale.US;
		}

		doInit(inFrame, applet_codebase, ac, locale);
	}

	/**
	 * Reads the profile first, then the panel options, then creates the panel and places it; start
	 * runs last, after the panel is in a frame or in this container.
	 */
	private void doInit(boolean inFrame, URL applet_codebase, AppletContext ac,
			Locale locale) throws Exception {

		LoggerMediator.logDebug("Start of doInit ");
		this.inFrame = inFrame;
		// Static field, so the last loader to initialise sets the codebase seen by every keyboard
		// lookup.
		KbdFactory.applet_codebase = applet_codebase;
		JVMVersionInfo jvm = JVMVersionInfo.getJVMVersionInfo();
		setLayout(new java.awt.BorderLayout());

		RFBProfile prof = readProfile(applet_codebase);

		// read extended parameters (server panel)
		String boardName = reader.readParameter("BOARD_NAME", false);
		if (boardName == null)
			boardName = new String("");

		// The three hotkey arrays are read by prefix and passed on as they are, without a length
		// check.
		String[] hotkeystrokes = reader.readArrayParameter("hotkey_");
		String[] hotkeycodes = reader.readArrayParameter("hotkeycode_");
		String[] hotkeynames = reader.readArrayParameter("hotkeyname_");

		System.out.println("k=" + hotkeystrokes.length + " c="
				+ hotkeycodes.length + " n=" + hotkeynames.length + " "
				+ reader.readParameter("hotkeyname_0", false));

		// Falls back to 100 when hotkeypause is missing or not a number.
		int hotkeypause;
		try {
			hotkeypause = Integer.parseInt(reader.readParameter("hotkeypause",
					false));
		} catch (Exception e) {
			hotkeypause = 100;
		}

		// "yes" enables monitoring with callback, "sticky" enables it without callback; any other
		// value or none leaves it off.
		boolean monitorEnabled = false;
		boolean monitorCallBack = true;
		String monmode = reader.readParameter("MONITOR_MODE", false);
		if (monmode != null) {
			if (monmode.equals("yes"))
			{
				monitorEnabled = true;
			}
			else if (monmode.equals("sticky"))
			{
				monitorEnabled = true;
				monitorCallBack = false;
			}
		}

		// EXCLUSIVE_PERM mapping: "on" sets both flags, "off" sets only exclusiveAlways, "sticky"
		// only exclusiveSticky, and "no" or any other value sets neither.
		boolean exclusiveSticky = false;
		boolean exclusiveAlways = false;
		String exclPerm = reader.readParameter("EXCLUSIVE_PERM", false);
		if (exclPerm != null) {
			if (exclPerm.equals("on")) {
				exclusiveAlways = true;
				exclusiveSticky = true;
			} else if (exclPerm.equals("off")) {
				exclusiveAlways = true;
				exclusiveSticky = false;
			} else if (exclPerm.equals("sticky")) {
				exclusiveAlways = false;
				exclusiveSticky = true;
			} else if (exclPerm.equals("no")) {
				exclusiveAlways = false;
				exclusiveSticky = false;
			}
		}

		String localCursor = reader.readParameter("LOCAL_CURSOR", false);
		String mouseSyncKey = reader.readParameter("MOUSESYNC_KEY", false);
		String mouseSyncKeyCode = reader.readParameter("MOUSESYNC_KEYCODE",
				false);
		String fsKeyCode = reader.readParameter("FULLSCREEN_KEYCODE", false);
		String wlanEnabledString = reader.readParameter("WLAN_ENABLED", false);
		boolean wlanEnabled = false;
		if ((wlanEnabledString != null) && (wlanEnabledString.equals("yes")))
			wlanEnabled = true;

		// Exclusive mouse is only honoured outside JAC mode.
		boolean exclusiveMouse = false;
		if (!rca.inJACMode()) {
			String exclMouseStr = reader.readParameter("EXCLUSIVE_MOUSE", false);
			if ((exclMouseStr != null) && (exclMouseStr.equals("yes"))) {
				exclusiveMouse = true;
			}
		}

		String mouseMode = reader.readParameter("VS_TYPE", false);
		// Only the value "offset" turns absolute local mode off.
		boolean absLocal = true;
		if (mouseMode != null && mouseMode.equals("offset"))
			absLocal = false;

		String mouseAbsoluteStr = reader.readParameter("VS_PERM_STD", false);
		String mouseAbsoluteAdvStr = reader
				.readParameter("VS_PERM_ADV", false);
		// VS_PERM_ADV wins over VS_PERM_STD: 2 if advanced is "yes", else 1 if standard is "yes",
		// else 0.
		int mousePermission = 0;
		if (mouseAbsoluteAdvStr != null
				&& mouseAbsoluteAdvStr.equals("yes"))
			mousePermission = 2;
		else if (mouseAbsoluteStr != null && mouseAbsoluteStr.equals("yes"))
			mousePermission = 1;

		boolean useIIP = false;
		String useIIPStr = reader.readParameter("USE_IIP", false);
		if ((useIIPStr != null) && (useIIPStr.equals("yes")))
			useIIP = true;

		scpanel = ServerConsolePanelFactory.createPanel();

		// Positional arguments; their order must match the panel's init signature exactly. The
		// permission values passed here may already have been changed by readProfile.
		scpanel.init(applet_codebase, this.getClass().getClassLoader(),
				inFrame, rca, stateMessenger, jvm, boardName, hotkeystrokes,
				hotkeycodes, hotkeynames, hotkeypause, monitorEnabled,
				monitorCallBack, exclusiveAlways, exclusiveSticky, locale,
				mouseSyncKey, mouseSyncKeyCode,fsKeyCode, localCursor,
				exclusiveMouse, mousePermission, absLocal, useIIP, wlanEnabled,
				prof.driveRedirection, reader.readParameter("softkbd_mapping", false),
				reader.readParameter("localkbd_mapping", false), 
				reader.readParameter("kbd_layout", false), portIndex,
				portPermission, this.vmPerms, this.frameTitleAppender);

		if (inFrame) {
			String portId = reader.readParameter("CLUSTER_PORT_ID", false);
			if (portId == null)
				portId = "";
			// A non-empty appender selects the frame constructor that takes a fixed title and the
			// appender; otherwise the board name and cluster port id are used.
			if( this.frameTitleAppender != null  && !this.frameTitleAppender.equals(""))
	    	{
				String scFrameName = this.frameTitleAppender;
				LoggerMediator.logDebug("KX2.0 scFrame initilalized with Title frame Appender :" + this.frameTitleAppender);
				
				scframe = new ServerConsoleFrame(applet_codebase, ac, this
						.getClass().getClassLoader(), prof, 
						T.__("Virtual KVM Client"), 
						scFrameName, scpanel, this);
	    	}
			else
			{
				scframe = new ServerConsoleFrame(applet_codebase, ac, this
						.getClass().getClassLoader(), prof, boardName, portId,
						scpanel, T.__("Remote Console"), this);
			}
			// The panel is linked to its frame before the frame is packed and shown.
			scpanel.setSCFrame(scframe);
			scframe.addNotify();
			scframe.pack();
			scframe.show();
		} else {
			// Embedded mode sizes the canvas from a copy of this container's current size.
			add(scpanel, java.awt.BorderLayout.CENTER);
			scpanel.canvasSizeChanged(new Dimension(getSize()));
		}
		LoggerMediator.logDebug("End of doInit() ");
		scpanel.start(prof);
	}

	/**
	 * Only attempted on Java 1.2 or later. A non-null codebase means the jar URL comes from this
	 * class's code source, otherwise the relative "rc.jar!/" is used. The static jarVersion
	 * changes only when the manifest holds Implementation-Version; every failure is logged and
	 * yields null.
	 */
	private String getJarVersion(URL applet_codebase) {

		String version = null;
		if (JVMVersionInfo.getJVMVersionInfo().isJava12()) {
			try {
				String url = "";
				if (applet_codebase != null) {
					url = "jar:" + this.getClass().getProtectionDomain()
							.getCodeSource().getLocation().toString() + "!/";
				} else
					url = "jar:" + "rc.jar!/";

				LoggerMediator.DEFAULT_STREAM.println("Url to get version: "
						+ url);

				URL u = new URL(url);
				URLConnection conn = u.openConnection();
				if (conn instanceof JarURLConnection) {
					version = ((JarURLConnection) conn).getManifest()
							.getMainAttributes().getValue(
									"Implementation-Version");
					if (version != null) {
						jarVersion = version;
						LoggerMediator.DEFAULT_STREAM.println("Version : "
								+ version);
					} else {
						LoggerMediator.DEFAULT_STREAM
								.println("Version is null");
					}
				} else {
					LoggerMediator.DEFAULT_STREAM.println("Not a "
							+ "JarURLConnection, "
							+ conn.getClass().getName());
				}
			} catch (MalformedURLException exc) {
				LoggerMediator.DEFAULT_STREAM
						.println("Unable to get Version; " + "MalformedURLException - " + exc.getMessage());
			} catch (IOException exc) {
				LoggerMediator.DEFAULT_STREAM
						.println("Unable to get Version; " + "IOException - "
								+ exc.getMessage());
			}
		} else {
			LoggerMediator.DEFAULT_STREAM
					.println("Unable to get Version; " + "JVM Version "
							+ JVMVersionInfo.getJVMVersionInfo());
		}
		return version;
	}

	/**
	 * Builds the connection profile from the parameters. In CC mode (a "connection" parameter
	 * exists) it also overwrites host, port, vmPerms and portPermission.
	 */
	private RFBProfile readProfile(URL applet_codebase) throws Exception {
		RFBProfile prof = new RFBProfile();

		// read mandatory parameters
		try {
			prof.primaryPort = Integer.parseInt(reader.readParameter("PORT",
					false));
			prof.sslPort = Integer.parseInt(reader.readParameter("SSLPORT",
					false));
		} catch (Exception e) {
		}
		prof.remoteHost = reader.readParameter("HOST", false);
		if (prof.remoteHost == null)
			prof.remoteHost = reader.getRemoteHost();

		// Anything other than "ipv4" or "ipv6" is normalised to "no"; only the matching target
		// parameter is then read.
		prof.norbox = reader.readParameter("NORBOX", false);
		if (prof.norbox == null
				|| (!prof.norbox.equals("ipv4") && !prof.norbox.equals("ipv6")))
			prof.norbox = "no";

		if(prof.norbox.equals("ipv4"))  
		{
			prof.norbox_ipv4target = reader.readParameter("NORBOX_IPV4TARGET", true);
		}
		if(prof.norbox.equals("ipv6"))
		{
			prof.norbox_ipv6target = reader.readParameter("NORBOX_IPV6TARGET", true);
		}
		
		
		// Without NORBOX the real host is the connect host; with it REAL_HOST is used, falling
		// back to the connect host.
		if (prof.norbox.equals("no")) {
			prof.realRemoteHost = prof.remoteHost;
		} else {
			prof.realRemoteHost = reader.readParameter("REAL_HOST", false);
			if (prof.realRemoteHost == null)
				prof.realRemoteHost = prof.remoteHost;
		}
		
		prof.proxyHost = reader.readParameter("PROXY_HOST", false);
		try {
			prof.proxyPort = Integer.parseInt(reader.readParameter(
					"PROXY_PORT", false));
		} catch (Exception e) {

		}

		// A proxy is used only when both a host and a non-zero port were given.
		if (prof.proxyHost != null && prof.proxyPort != 0)
			prof.useProxy = true;

		// read optional parameters
		String ssl = reader.readParameter("SSL", false);
		if (ssl != null && ssl.equals("force"))
			prof.sslRequired = true;

		if (ssl != null && ssl.equals("try"))
			prof.noTrialAndError = false;

		readEncodingParameters2Profile(prof);


		String driveRedirectionPermission = reader.readParameter("DRIVE_REDIRECTION", false);
		if( driveRedirectionPermission != null && driveRedirectionPermission.equals("yes"))
		{
			prof.driveRedirection = true;
		}

		String forensicMode = reader.readParameter("FORENSIC_CONSOLE", false);
		if( forensicMode != null && forensicMode.equals("yes"))
		{
			prof.forensicConsole = true;
		}	

		forensicMode = reader.readParameter("FORENSIC_NOKBD", false);
		if( forensicMode != null && forensicMode.equals("yes"))
		{
			prof.forensicNoKeyboard = true;
		}

		forensicMode = reader.readParameter("FORENSIC_FILTERKBD", false);
		if( forensicMode != null && forensicMode.equals("yes"))
		{
			prof.forensicFilterKeyboard = true;
		}


		// Numeric parameters in these try blocks keep their defaults when missing or malformed.
		try{

			prof.driveRedirectionNoDrives = Integer.parseInt(reader.readParameter("DRIVE_REDIRECTION_NO_DRIVES", false));
		}catch(Exception e) { }


		try {
			prof.channelId = Integer.parseInt(reader.readParameter(
					"CHANNEL_ID", false)); //$NON-NLS-1$
		} catch (Exception e) { }

		// In JAC mode, or with no applet, the target is this loader's portIndex; otherwise
		// TARGET_PORT.
		try {
			if(rca != null){
				if(rca.inJACMode()){
					LoggerMediator.logDebug("Applet in JAC mode"); //$NON-NLS-1$
					prof.targetId = portIndex;
				}else{
					prof.targetId = Integer.parseInt(reader.readParameter("TARGET_PORT", false)); //$NON-NLS-1$
				}
			}else{
				LoggerMediator.logDebug("Applet in JAC mode"); //$NON-NLS-1$
				prof.targetId = portIndex;
			}
		} catch (Exception e) { }
		String doInitSwitchString = null;
		try { 
			doInitSwitchString = reader.readParameter("DO_INIT_SWITCH", false); //$NON-NLS-1$
		}
		catch (Exception e) { }
		prof.doInitSwitch = (doInitSwitchString != null && doInitSwitchString.equals("yes")); //$NON-NLS-1$
		
		// check if client monitor mode is enabled
		String monMode = reader.readParameter("MONITOR_MODE", false); //$NON-NLS-1$
		// Any value except "no" counts as monitor mode here, while doInit only enables it for
		// "yes" or "sticky".
		prof.initialMoniMode = (monMode != null && !monMode.equals("no")); //$NON-NLS-1$
				
		// replay parameters
		try {
			prof.replaySessionID = Integer.parseInt(//
					reader.readParameter("REPLAY_SESSION", false)); //$NON-NLS-1$
		} catch (Exception e) { }

		// One try covers all three values, so a bad REPLAY_START also skips the end time and CIM
		// id. Each time value is divided by 1000 before Date reads it as milliseconds.
		try {
			long start = Long.parseLong(reader.readParameter("REPLAY_START",false)) / 1000; //$NON-NLS-1$
			prof.replayStartTime  = new Date(start);	
			long end = Long.parseLong(reader.readParameter("REPLAY_END", false)) / 1000; //$NON-NLS-1$
			prof.replayEndTime  = new Date(end);
			prof.replayCimId = Integer.parseInt(//
				reader.readParameter("REPLAY_CIM", false)); //$NON-NLS-1$
		} catch (Exception e) {}
		
		// read CC related parameters
		String connection = reader.readParameter("connection", false);
		if (connection != null) {
			LoggerMediator.logDebug("HostName = "
					+ reader.readParameter("connection.HostName", false));
			LoggerMediator.logDebug("IPAddress = "
					+ reader.readParameter("connection.IPAddress", false));
			LoggerMediator.logDebug("TCPPort   =   "
					+ reader.readParameter("connection.TCPPort", false));
			LoggerMediator.logDebug("SessionID =   "
					+ reader.readParameter("connection.SessionID", false));
			// The session key is only logged as masked or null.
			LoggerMediator.logDebug("SessionKey=   "
					+ (reader.readParameter("connection.SessionKey", false) != null ? "****" : "null"));
			LoggerMediator.logDebug("ID =   "
					+ reader.readParameter("connection.ID", false));
			LoggerMediator.logDebug("connectionID =  "
					+ reader.readParameter("connection.ConnectionID", false));

			String portType = reader.readParameter("CSC_Info.Port.Type", false,
					2);
			String portName = reader.readParameter("CSC_Info.Port.Name", false,
					1);
			LoggerMediator.logDebug("Name =  " + portName);

			// VM, VMKP and FIXED port types (case-insensitive) turn VM permissions on; anything
			// else turns them off.
			if ("VM".equalsIgnoreCase(portType)
					|| "VMKP".equalsIgnoreCase(portType)
					|| "FIXED".equalsIgnoreCase(portType))
				this.vmPerms = true;
			else
				this.vmPerms = false;

			int tcpPort = 0;
			long ipAddress = 0;
			InetAddress address = null;
			String hostAddress = null;
			// A host name is resolved and preferred; getByName failures propagate out of
			// readProfile. Otherwise the numeric IPAddress is converted with Util.long2IPString,
			// and failures leave hostAddress null.
			String hostName = reader.readParameter("connection.HostName", false);
			if (hostName != null) {
				address = InetAddress.getByName(hostName);
				hostAddress = address.getHostAddress();
			} else {
				try {
					ipAddress = Long.parseLong(reader.readParameter(
							"connection.IPAddress", false));
					hostAddress = Util.long2IPString(ipAddress);
				} catch (Exception e) {
					LoggerMediator.DEFAULT_STREAM.println(e);
				}
			}
			try {
				tcpPort = Integer.parseInt(reader.readParameter(
						"connection.TCPPort", false));
			} catch (Exception e) {
				LoggerMediator.DEFAULT_STREAM.println(e);
			}

			String sessionID = reader.readParameter("connection.SessionID",
					false);
			String sessionKey = reader.readParameter("connection.SessionKey",
					false);
			// Quoted pair, e.g. id 12 and key ab give "12":"ab".
			String rdmSession = "\"" + sessionID + "\":\"" + sessionKey + "\"";

			// Without a ConnectionID the applet parameters are fetched over HTTPS, and their SSL
			// value overrides the one read earlier.
			if ((reader.readParameter("connection", false) != null)
					&& reader.readParameter("connection.ConnectionID", false) == null) {
				HttpsConnection httpsConnection = new HttpsConnection(sessionID, sessionKey,
						"https://" + hostAddress);
				Map map = httpsConnection.getAppletParameterMap();
				if (map != null) {
					String sslString = (String) map.get("SSL");
					if (sslString != null && sslString.equals("force"))
						prof.sslRequired = true;

					if (sslString != null && sslString.equals("try"))
						prof.noTrialAndError = false;

					LoggerMediator.logDebug("SSL Parameter:" + sslString);
				} else {
					LoggerMediator
							.logDebug("Getting NULL Applet parameter during HTTPS Connection");
				}
			} else {
				LoggerMediator.logDebug("Proxy Mode. Not doing HTTPS Connection.");
			}

			String ID = reader.readParameter("connection.ID", false);
			String ConnID = reader.readParameter("connection.ConnectionID", false);

			// Host, port and session are replaced only when both a TCP port and an address were
			// obtained.
			if ((tcpPort != 0) && (hostAddress != null)) {
				prof.rdmSession = rdmSession;
				prof.remoteHost = hostAddress;
				prof.primaryPort = tcpPort;
				prof.portIdRDM = ID;

				// Set the connection ID
				prof.proxyModeConnectionID = ConnID;
			}

			// Without a ConnectionID the primary port ends up 443 whatever connection.TCPPort
			// said.
			if (prof.primaryPort != 443){
				if(ConnID == null){
					prof.primaryPort = 443;
					System.out
					.println("FIXME: ugly hack: prof.primaryPort = 443");
				}
			}

			// Get the CC permission from the params and set the portPerms
			// variable
			String ccPermission = reader.readParameter("connection.Access",
					false);
			String vmPermission = reader.readParameter(
					"connection.VirtualMedia", false);

			LoggerMediator.logDebug("CC Permission for Port:" + prof.portIdRDM
					+ "-" + ccPermission + ":VM Permission:" + vmPermission);

			// First letter is access (c control, r view, n none), then a VM letter only when
			// vmPerms is set, then a trailing "n"; e.g. control with read-only media gives "crn",
			// view on a non-VM port gives "rn".
			String newPerm = "";
			if ("control".equalsIgnoreCase(ccPermission))
				newPerm += "c";
			else if ("view".equalsIgnoreCase(ccPermission))
				newPerm += "r";
			else
				// N PERMISSIONS for NONE
				newPerm += "n";

			if (this.vmPerms) {
				if ("read-write".equalsIgnoreCase(vmPermission))
					newPerm += "c";
				else if ("read-only".equalsIgnoreCase(vmPermission))
					newPerm += "r";
				else {
					// Missing or unknown media access also switches VM permissions off.
					newPerm += "n";
					this.vmPerms = false;
				}
			}

			this.portPermission = newPerm + "n";
		}

		// try regular authentication

		prof.connectId = reader.readParameter("SESSION_ID", false);
		prof.username = reader.readParameter("username", false);
		prof.password = reader.readParameter("password", false);
		// Authentication needs a session id, a full username and password pair, or a CC session;
		// with none of them parameterError is called.
		if (prof.connectId == null
				&& (prof.username == null || prof.password == null)
				&& prof.rdmSession == null) {
			reader.parameterError("No authentication parameters found");
			LoggerMediator.logDebug("connectId, username/password or rdmSession is NULL");
		}

		// Read the JAR version only if not already read... i.e jarVersion is
		// "Unknown"
		URL jarURL = null;

		// getJarVersion uses this URL only to choose between the code-source location and the
		// relative jar.
		try {
			jarURL = new URL("https://" + prof.remoteHost + "/");
		} catch (MalformedURLException exc) {
			LoggerMediator
					.logDebug("Bad URL when constructing URL to get JAR version");
		}
		// Skipped once a version is known; after a failed read it stays "Unknown", so the next
		// loader tries again.
		if (jarVersion.equals("Unknown")) {
			if (jarURL != null)
				getJarVersion(jarURL);
			else
				LoggerMediator
						.logDebug("JAR Url is NULL. Cannot get JAR version.");
		} else
			LoggerMediator.DEFAULT_STREAM.println("Jar version already read");

		prof.jarVersion = jarVersion;

		return prof;
	}

	/**
	 * Missing values default to "auto", "videohi", "video" and "color_16bpp". Hardware encoding is
	 * true when HWENC is absent or "yes", and false for any other value.
	 */
	private void readEncodingParameters2Profile(RFBProfile prof) {
		LoggerMediator.logDebug("Start of readEncodingParameters2Profile ");

		String selEnc=null;
		String fixEnc = null;
		String encAdvCR = null;
		String encAdvCD=null;
		String supportHwS =null;
		boolean supportHw = false;
		try {
			selEnc = reader.readParameter("SelEnc", false);
			fixEnc = reader.readParameter("FixEnc", false);
			encAdvCD = reader.readParameter("AdvEncCD", false);
			encAdvCR = reader.readParameter("AdvEncCR", false);

			supportHwS = reader.readParameter("HWENC", false);
			supportHw = supportHwS != null && supportHwS.equals("yes");
			LoggerMediator.logDebug("SelEnc param : "+selEnc);
			LoggerMediator.logDebug("fixEnc param : "+fixEnc);
			LoggerMediator.logDebug("encAdvCD param : "+encAdvCD);
			LoggerMediator.logDebug("encAdvCR param : "+encAdvCR);
			LoggerMediator.logDebug("supportHw param : "+supportHw);
			LoggerMediator.logDebug("supportHwS param : "+supportHwS);
		} catch (Exception e) {
			LoggerMediator.logDebug("Exception while reading Encoding Params : " + e.getMessage());
		}

		if (selEnc == null)
			selEnc = "auto";

		if (fixEnc == null)
			fixEnc = "videohi";

		if (encAdvCR == null)
			encAdvCR = "video";

		if (encAdvCD == null)
			encAdvCD = "color_16bpp";

		if (supportHwS == null)
			supportHw =  true;

		prof.encoding = new RFBEncoding(supportHw, selEnc, fixEnc, encAdvCR,encAdvCD);
		LoggerMediator.logDebug("End of readEncodingParameters2Profile ");
	}

	public PrintStream getLogger() {
		return logger;
	}

	public void setLogger(PrintStream logger) {
		this.logger = logger;
	}

	public int getPortIndex() {
		return portIndex;
	}

	/**
	 * Needs doInit to have run, since the panel is used without a null check.
	 */
	public void keyBoardTypeChanged(Locale l) throws IOException {
		scpanel.keyboardTypeChanged(l);
		LoggerMediator.logDebug("Keyboard Type Changed " + l.getCountry() + " : " + l.getLanguage());
	}

	public void setPortIndex(int portIndex) {
		this.portIndex = portIndex;
	}

	public String getFrameTitleAppender() {
		return frameTitleAppender;
	}

	public int getStatus() {
		return status;
	}

	/**
	 * Accepts any int; the named status constants are the only values this code itself sets.
	 */
	public void setStatus(int status) {
		this.status = status;
	}

	public ServerConsolePanelBase getScPanel() {
		return scpanel;
	}
}
