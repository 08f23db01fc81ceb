/*
 * Builds and shows one remote console session from applet-style parameters, either in a separate
 * window or embedded in this panel. Every init path ends in doInit, which calls readProfile to
 * turn connection, authentication, encoding and replay parameters into an RFBProfile. doInit then
 * reads display and input options and hands all of them to a panel from ServerConsolePanelFactory.
 * The panel's start call runs the session, and destroy later closes the frame or the panel on a
 * separate thread. The JAR version is kept in a static field and is read again only while it is
 * still "Unknown".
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
 * One console session per instance; in applet mode the session panel is laid out inside this
 * Panel, and in frame mode this object is passed to the frame as its owner.
 */
public class RemoteConsoleLoader extends Panel 
{
	/**
	 * May be null; then the loader acts as outside JAC mode for the panel choice and
	 * EXCLUSIVE_MOUSE, but uses portIndex as the target, as in JAC mode.
	 */
	RemoteConsoleApplet rca;
	ParameterReader reader;
	StateMessageInterface stateMessenger;

	// used for window mode
	ServerConsoleFrame scframe;
	
	// used for applet mode
	ServerConsolePanelBase scpanel;
	
	/**
	 * Stored by doInit; decides whether scframe is created.
	 */
	boolean inFrame;
	
	/**
	 * A non-empty value selects the multi-port frame constructor in doInit.
	 */
	private String frameTitleAppender = "";  // Title bar for kvm frame will be of the form hostname - frameTitle
	private int portIndex = 0;
	private PrintStream logger = LoggerMediator.DEFAULT_STREAM;
	/**
	 * Three-letter permission string passed to the panel; readProfile may rebuild it from
	 * connection.Access and connection.VirtualMedia, or set it to "ccc" when the vm parameter is
	 * yes.
	 */
	private String portPermission = "";
	/**
	 * readProfile may change this from the port type, the virtual media access or the vm parameter
	 * before it is passed to the panel.
	 */
	private boolean vmPerms = false;
	private boolean showLogPane = false;
	/**
	 * Holds one of the Status codes below; 0x03 is also 0x01|0x02, so compare with == and not as
	 * bit masks.
	 */
	private int status = 0;
	
  /** Constants for this object status */
  final static int StatusConnected = 0x01;  /** This loader is connected */
  final static int StatusConnecting = 0x02;  /** This loader is connecting to the target */
  final static int StatusSwitching = 0x03;  /** This loader is being requested to switch ports**/
  final static int StatusClosing = 0x04;  /** This loader is being requested to close**/
  
	//TODO XXX HACK move this to another class

	private static String jarVersion = "Unknown";

	/**
	 * Single-port constructor: portIndex stays 0, portPermission stays empty, and status stays 0,
	 * which is none of the Status constants.
	 */
	RemoteConsoleLoader(RemoteConsoleApplet rca,ParameterReader reader,StateMessageInterface stateMessenger)
	{
		this.scframe = null;
		this.scpanel = null;
		this.rca = rca;
		this.reader = reader;
		this.stateMessenger = stateMessenger;
	}
	
	// For creation of multiple frames: port index and frame title appender
	RemoteConsoleLoader(RemoteConsoleApplet rca,ParameterReader reader,StateMessageInterface stateMessenger, int portIndex, String frameTitleAppender, String portPermission, boolean vmPerms, boolean showLogPane){
		// Unlike the short constructor, this one sets status to StatusConnecting; the vmPerms and
		// portPermission given here can still be overwritten in readProfile.
		this.scframe = null;
		this.scpanel = null;
		this.rca = rca;
		this.reader = reader;
		this.stateMessenger = stateMessenger;
		this.frameTitleAppender = frameTitleAppender;
		this.portIndex = portIndex;
		this.portPermission = portPermission;
		this.vmPerms = vmPerms;	
		this.status = StatusConnecting; // initial state is 'connecting'
		this.showLogPane = showLogPane;
	}

	/**
	 * Returns at once, because closing runs on a new thread. That thread marks StatusClosing,
	 * closes the frame (flagged as closing first) or else the panel, and then drops both
	 * references, so later calls that use scpanel, such as keyBoardTypeChanged, hit null.
	 */
	public void destroy() 
	{
//		cleans up all resources
		new Thread("WindowClosingDestroy"){
			public void run(){
				LoggerMediator.logDebug("Destroying port "+ portIndex);
				status = StatusClosing; // set destroy state to destroying
				// In frame mode only the frame is closed here; the panel is closed directly only
				// in applet mode.
				if (scframe != null)
				{
					scframe.setWindowClosing(true);
					scframe.close();
				}
				else if (scpanel != null)
					scpanel.close();
			
				scpanel = null;
				scframe = null;
			}
		}.start();
	}
	

	/**
	 * Has effect only in frame mode; in applet mode scframe is null and the call does nothing.
	 */
	public void setOnCloseURL(String closeActionURL, String closeActionTarget) 
	{
		if (scframe != null)
			scframe.setOnCloseURL(closeActionURL, closeActionTarget);
	}
	
	/**
	 * Returns false before init and after destroy has cleared the panel.
	 */
	public boolean displayStateMsg()
	{
		if (scpanel != null)
			return scpanel.displayStateMsg();
		return false;
	}

	/**
	 * Returns 0 when there is no panel.
	 */
	public int adjustStateMsgPos(int diffY)
	{
		if (scpanel != null)
			return scpanel.adjustStateMsgPos(diffY);
		return 0;
	}

	/**
	 * Init. applet panel and /or frame
	 * 
	 * @param inFrame if TRUE starts the frame mode else
	 * 	starts the applet mode.
	 */
	public void init(boolean inFrame) throws Exception
	{
		// The null codebase is also stored into KbdFactory.applet_codebase by doInit.
		init(inFrame, null, null);
	} 

	/**
	 * Uses the given keyboard locale directly and skips the getLocale retries.
	 */
	public void init(boolean inFrame, URL codebase, AppletContext appletCtx, Locale keyboardLoc) throws Exception
	{
		doInit(inFrame, codebase, appletCtx, keyboardLoc);
	}

	public void init(boolean inFrame, URL codebase,AppletContext appletCtx) throws Exception
	{
		Locale loc = null;

		// Tries getLocale up to 10 times with a 500 ms pause after each failure, so this can block
		// for about 5 seconds before falling back to Locale.US.
		for(int iCount=0;iCount<10;iCount++)
		{
			try
			{
//				RemoteConsoleLoader may throw IllegalComponentStateException.
//				This might happen if we try to obtain the locale before the super class
//				has been fully initialized. This is a horrible work around. 
				loc = getLocale();
				break;
			}
			catch (IllegalComponentStateException e)
			{
//				For time being catch and ignore 
				try
				{
					Thread.sleep(500);
				}
				catch (Exception ex)
				{
				}
			}
		}
		
		if (loc == null)
			loc = Locale.US;

		doInit(inFrame, codebase, appletCtx, loc);
	}


	private void doInit(boolean inFrame,URL codebase, AppletContext appletCtx, 
											 Locale keyboardLoc) throws Exception
	{
		LoggerMediator.logDebug("Start of doInit ");
		this.inFrame = inFrame;
		// Static field, so the latest init of any loader sets this codebase for every loader.
		KbdFactory.applet_codebase = codebase;
		JVMVersionInfo jvmVerInfo = JVMVersionInfo.getJVMVersionInfo(); 	
		// readProfile runs next and may change vmPerms and portPermission, which are passed to
		// scpanel.init further down, so it has to stay ahead of that call.
		setLayout(new BorderLayout());

		// setup profile
		RFBProfile prof = readProfile(codebase);

		// Do not throw error if following params are missing
		String boardName = reader.readParameter("BOARD_NAME", false);
		if (boardName == null)
			boardName = new String("");
		
//		Read hotkeys required for ServerConsolePanel
		String[] hotAdd = reader.readArrayParameter("hotkey_");
		// The three arrays are passed on as read and their lengths may differ; the next line
		// prints each length and hotkeyname_0.
		String[] hotCode = reader.readArrayParameter("hotkeycode_");
		String[] hotName = reader.readArrayParameter("hotkeyname_");

		System.out.println("k=" + hotAdd.length +" c=" + hotCode.length + " n=" + hotName.length + " " + reader.readParameter("hotkeyname_0",false));
		
		int	hotkeypause;

		try
		{
			// A missing or non-numeric value makes parseInt throw and gives the default, e.g.
			// absent or "abc" -> 100, "250" -> 250.
			hotkeypause = Integer.parseInt(reader.readParameter("hotkeypause", false));
		}
		catch (Exception ex)
		{
			hotkeypause = 100;
		}
		
		boolean initialMouseSync = false;
		boolean monitorAuto = true;

		// yes: mouse sync on, auto kept; sticky: sync on, auto off; absent or any other value:
		// sync off, auto on.
		String monitorMode = reader.readParameter("MONITOR_MODE", false);

		
		if (monitorMode != null)
		{
			if (monitorMode.equals("yes"))
				initialMouseSync = true;
			else if (monitorMode.equals("sticky"))
			{
				initialMouseSync = true;
				monitorAuto = false;
			}
		}
		
		boolean initialExclusive = false;
		boolean exclusiveAuto = false;

		// on -> exclusive on, auto; off -> exclusive off, auto; sticky -> exclusive on, not auto;
		// no, absent or any other value -> both false.
		String exclusiveInit = reader.readParameter("EXCLUSIVE_PERM", false);

		if (exclusiveInit != null)
		{
			if (exclusiveInit.equals("on"))
			{
				exclusiveAuto = true;
				initialExclusive = true;
			}
			else if (exclusiveInit.equals("off"))
			{
				exclusiveAuto = true;
				initialExclusive = false;
			}
			else if (exclusiveInit.equals("sticky"))
			{
				exclusiveAuto = false;
				initialExclusive = true;
			}
			else if (exclusiveInit.equals("no"))
			{
				exclusiveAuto = false;
				initialExclusive = false;
			}
		}
		
		// May be null; passed on unchanged, like the two mouse-sync parameters and
		// FULLSCREEN_KEYCODE.
		String cursor_type = reader.readParameter("LOCAL_CURSOR", false);
		
		String mousesyncKey = reader.readParameter("MOUSESYNC_KEY", false);
		String mousesyncKeycode = reader.readParameter("MOUSESYNC_KEYCODE", false);
		String fullScreenKeycode = reader.readParameter("FULLSCREEN_KEYCODE", false);
		
		boolean wlanEnabled = false;
	
		String wlanStr = reader.readParameter("WLAN_ENABLED", false);
		
		if (wlanStr != null && wlanStr.equals("yes"))
		{
			wlanEnabled = true;
		}

		// Exclusive mouse mode is not supported in JAC mode.
		boolean exclusiveMode = false;
		String excStr = reader.readParameter("EXCLUSIVE_MOUSE", false);

		// yes is also honored when rca is null, not only outside JAC mode.
		if (rca != null)
		{
			if (!rca.inJACMode())
			{
				if (excStr != null && excStr.equals("yes"))
					exclusiveMode = true;
			}
		}
		else
		{
			if (excStr != null && excStr.equals("yes"))
				exclusiveMode = true;
		}
		
		boolean absoluteVSMode = true;
		String absoluteVSType = reader.readParameter("VS_TYPE", false);

		// Only the exact value offset turns absolute mode off; absent or any other value keeps it
		// on.
		if (absoluteVSType != null && absoluteVSType.equals("offset"))
		{
			absoluteVSMode = false;
		}
		
		int vsConfig = 0;
		String vsPermConfig = reader.readParameter("VS_PERM_STD", false);
		String vsPermConfigAdv = reader.readParameter("VS_PERM_ADV", false);
		
		// VS_PERM_ADV takes precedence: both yes -> 2, only VS_PERM_STD yes -> 1, neither -> 0.
		if (vsPermConfigAdv != null && vsPermConfigAdv.equals("yes"))
		{
			vsConfig = 2;
		}
		else if (vsPermConfig != null && vsPermConfig.equals("yes"))
		{
			vsConfig = 1;
		}
		
		boolean useIIP = false;
		String useIIPStr = reader.readParameter("USE_IIP", false);
		
		if (useIIPStr != null && useIIPStr.equals("yes"))
		{
			useIIP = true;
		}

		// create gui independent panel
		scpanel = ServerConsolePanelFactory.createPanel(rca != null && rca.inJACMode());
		
		// The arguments must stay in the order of the panel's init signature; many neighbouring
		// ones are booleans or Strings, so a swap would still compile.
		scpanel.init(codebase,	
				getClass().getClassLoader(),	// specify loader for creating KeyboardRFB 
				inFrame,								// specify whether in window/applet mode 
				rca,
				stateMessenger,
				jvmVerInfo,
				boardName,
				hotAdd, hotCode, hotName, hotkeypause,
				initialMouseSync,
				monitorAuto,
				initialExclusive,
				exclusiveAuto,
				keyboardLoc,
				mousesyncKey,
				mousesyncKeycode,
				fullScreenKeycode,
				cursor_type,
				exclusiveMode,
				vsConfig,
				absoluteVSMode,
				useIIP,
				wlanEnabled,
				prof.driveRedirection,
				reader.readParameter("softkbd_mapping", false),	// read optional parameter
				reader.readParameter("localkbd_mapping", false),
				reader.readParameter("kbd_layout", false),
				portIndex,
				portPermission,
				vmPerms,
				frameTitleAppender,
				showLogPane
				);
		
		if (inFrame) 
		{
			// Used only for the single-port frame title; null becomes an empty string.
			String clusterPortID = reader.readParameter("CLUSTER_PORT_ID", false);

			if (clusterPortID == null)
				clusterPortID = new String("");
			
			String frameTitle;

			//wrap panel in frame
			if (frameTitleAppender != null && !frameTitleAppender.equals("")){
				// With a non-empty appender the frame title comes from the appender, and boardName
				// and clusterPortID are not passed to the frame.
				LoggerMediator.logDebug("KX2.0 scFrame initilalized with Title frame Appender :" + frameTitleAppender);
				frameTitle = frameTitleAppender;
				scframe = new ServerConsoleFrame(codebase, appletCtx, getClass().getClassLoader(),prof, T.__("Virtual KVM Client"), frameTitle, scpanel, this);
			}
			else{
				// single port mode
				scframe = new ServerConsoleFrame(codebase, appletCtx, getClass().getClassLoader(),prof, boardName, clusterPortID, scpanel, T.__("Remote Console"), this);
			}
	
			//Start RFB loop in another thread
			scpanel.start(prof);
		
			//Pass reference of scFrame to scPanel after it is initialized.
			scpanel.setSCFrame(scframe);

			// The frame is made displayable, sized to its contents and shown only after the panel
			// has been started and linked to it.
			scframe.addNotify();
			scframe.pack();		
			scframe.show();
		}
		else
		{
			//add panel to this
			add(scpanel, BorderLayout.CENTER);
			// The panel is told this container's current size right after it is added.
			scpanel.canvasSizeChanged(new Dimension(this.getSize()));
			
			//Start RFB loop in another thread
			scpanel.start(prof);
		}
		LoggerMediator.logDebug("End of doInit() ");
	}
	
	/**
	 * Loads the manifest of the jar containing this class and returns the
	 * implementation version.
	 */
	
	private String getJarVersion(URL codeBase)
	{
		// Returns the Implementation-Version from the manifest of the jar that holds this class,
		// or null. On success it also stores the value in the static jarVersion, which is what
		// readProfile uses. Nothing is read when isJava12 is false.
		String implVersion = null;
		if (JVMVersionInfo.getJVMVersionInfo().isJava12())
		{
			try
			{
				String jarFilePath = "";
				// codeBase is only tested for null. With a value, the URL wraps this class's code
				// source location L as jar:L!/; without one, the relative jar:rc.jar!/ is tried.
				if(codeBase != null)
				{
					jarFilePath = this.getClass().getProtectionDomain().getCodeSource().
					getLocation().toString();
					jarFilePath = "jar:"+jarFilePath+"!/";
				}
				else
					jarFilePath = "jar:rc.jar!/";
				LoggerMediator.DEFAULT_STREAM
						.println("Url to get version: " + jarFilePath);
				URL jarUrl = new URL(jarFilePath);
				URLConnection urlCon = jarUrl.openConnection();
				// Any other connection type leaves the version unread.
				if (urlCon instanceof JarURLConnection)
				{
					JarURLConnection jarCon = (JarURLConnection) urlCon;
					implVersion = jarCon.getManifest().getMainAttributes()
							.getValue("Implementation-Version");
					if (implVersion != null)
					{
						jarVersion = implVersion;
						LoggerMediator.DEFAULT_STREAM.println("Version : " + implVersion);
					}
					else
						LoggerMediator.DEFAULT_STREAM.println("Version is null");
				}
				else
				{
					LoggerMediator.DEFAULT_STREAM.println("Not a JarURLConnection, "
							+ urlCon.getClass().getName());
				}
			}
			catch (MalformedURLException e1)
			{
				// Both failure kinds are only printed; the method then returns null and jarVersion
				// stays Unknown, so the next loader tries again.
				LoggerMediator.DEFAULT_STREAM
						.println("Unable to get Version; MalformedURLException - " + e1.getMessage());
			}
			catch (IOException e2)
			{
				LoggerMediator.DEFAULT_STREAM
						.println("Unable to get Version; IOException - " + e2.getMessage());
			}
		}
		else
		{
			LoggerMediator.DEFAULT_STREAM.println("Unable to get Version; JVM Version "
					+ JVMVersionInfo.getJVMVersionInfo());
		}
		return implVersion;
	}

	/**
	 * Builds the RFBProfile from parameters. Most numeric values are parsed in try blocks that
	 * ignore failures, which leaves whatever value the profile already had.
	 */
	private RFBProfile readProfile(URL codebase) throws Exception 
	{
		RFBProfile prof = new RFBProfile();
		try {
			// PORT and SSLPORT share one try, so a missing or bad PORT also skips SSLPORT.
			prof.primaryPort =  Integer.parseInt(reader.readParameter("PORT",false));
			prof.sslPort =  Integer.parseInt(reader.readParameter("SSLPORT", false));
		} catch (Exception e) {
		}
		prof.setRemoteHost(reader.readParameter("HOST", false));
		// Falls back to the reader's own host when HOST is absent.
		if (prof.getRemoteHost() == null)
			prof.setRemoteHost(reader.getRemoteHost());

		prof.norbox = reader.readParameter("NORBOX", false); // do not throw exception if NORBOX parameter missing
		// Normalises NORBOX to ipv4, ipv6 or no; anything else, including absent, becomes no.
		if (prof.norbox == null || ((!prof.norbox.equals("ipv4") && !prof.norbox.equals("ipv6")))) {
			prof.norbox = "no";
		}
		if (prof.norbox.equals("ipv4")) {
		    // The target parameter is read with true here, unlike the optional reads around it.
		    prof.setNorbox_ipv4target(reader.readParameter("NORBOX_IPV4TARGET", true));
	    }
		if (prof.norbox.equals("ipv6")) {
			prof.setNorbox_ipv6target(reader.readParameter("NORBOX_IPV6TARGET", true));
		} 		  

		// Without NORBOX the real host is the remote host; otherwise REAL_HOST is used, falling
		// back to the remote host.
		if (prof.norbox.equals("no")) {
			prof.setRealRemoteHost(prof.getRemoteHost());
		} else {
		  prof.setRealRemoteHost(reader.readParameter("REAL_HOST", false));
		  if (prof.getRealRemoteHost() == null)
		    prof.setRealRemoteHost(prof.getRemoteHost());
		}

		prof.setProxyHost(reader.readParameter("PROXY_HOST", false));
	
		try {
			prof.proxyPort = Integer.parseInt(reader.readParameter("PROXY_PORT", false));
		} catch (Exception e) {
	    }

		// The proxy is used only with both a host and a non-zero port; a failed PROXY_PORT parse
		// leaves the profile's earlier port value.
		if (prof.getProxyHost() != null && prof.proxyPort != 0)
			prof.useProxy = true;
	
		String ssl=reader.readParameter("SSL", false);
		// force makes SSL required and try clears noTrialAndError; absent or other values leave
		// both as they were.
		if (ssl!=null && ssl.equals("force"))
			prof.sslRequired=true;
		if (ssl!=null && ssl.equals("try"))
			prof.noTrialAndError=false;
		
		readEncodingParameters2Profile(prof);
		
		String driver=reader.readParameter("DRIVE_REDIRECTION",false);

		if (driver!=null && driver.equals("yes"))
			prof.driveRedirection = true;

		String forensicRed=reader.readParameter("FORENSIC_CONSOLE",false);

		if (forensicRed!=null && forensicRed.equals("yes"))
			prof.forensicConsole = true;		
		
		String forensicKbdFilter=reader.readParameter("FORENSIC_NOKBD",false);

		if (forensicKbdFilter!=null && forensicKbdFilter.equals("yes"))
			prof.forensicNoKeyboard = true;

		String forensicKbd=reader.readParameter("FORENSIC_FILTERKBD",false);

		if (forensicKbd!=null && forensicKbd.equals("yes"))
			prof.forensicFilterKeyboard = true;		
		
		try {
			prof.driveRedirectionNoDrives = Integer.parseInt(reader.readParameter("DRIVE_REDIRECTION_NO_DRIVES",false));
		} catch (Exception e) {
		}
		
		try {
			prof.channelId = Integer.parseInt(reader.readParameter("CHANNEL_ID",false));
		} catch (Exception e) {
		}
		
		try {
			// In JAC mode or without rca the target is portIndex; otherwise it is TARGET_PORT, and
			// a missing or bad value leaves targetId unchanged through the catch below.
			if (rca != null)
			{
				if (rca.inJACMode())
				{
//					In JAC mode the target is the port index of this loader.
					LoggerMediator.logDebug("Applet in JAC mode");
					prof.targetId = portIndex;
				}
				else
				{
//					Set the target from Applet parameter
					prof.targetId = Integer.parseInt(reader.readParameter("TARGET_PORT",false));
				}
			}
			else 
			{
//				Without an applet the target is the port index of this loader.
				LoggerMediator.logDebug("Applet in JAC mode");
				prof.targetId = portIndex;
			}
		} catch (Exception e) {
		}

		String doInitSwitch = null;

		try
		{
			doInitSwitch = reader.readParameter("DO_INIT_SWITCH",false);
		}
		catch (Exception e)
		{
		}
		
		prof.doInitSwitch = doInitSwitch != null && doInitSwitch.equals("yes");
		
		String monitor_mode = reader.readParameter("MONITOR_MODE", false);
		
		// Any MONITOR_MODE other than no sets initialMoniMode, e.g. sticky or yes -> true, absent
		// -> false.
		prof.initialMoniMode = monitor_mode != null && !monitor_mode.equals("no");

		try {
			prof.replaySessionID =  Integer.parseInt(reader.readParameter("REPLAY_SESSION",false));
		} catch (Exception e) {
		}
		
		// The three replay fields share one try: if REPLAY_START fails, REPLAY_END and REPLAY_CIM
		// are not read.
		try {
			prof.replayStartTime =  new Date (Long.parseLong(reader.readParameter("REPLAY_START",false))/1000);
			prof.replayEndTime =  new Date (Long.parseLong(reader.readParameter("REPLAY_END",false))/1000);
			prof.replayCimId =  Integer.parseInt(reader.readParameter("REPLAY_CIM",false));
		} catch (Exception e) {
		}

		// This group runs only when a connection parameter is present, and it can override host,
		// port, SSL flags, vmPerms and portPermission.
		if (reader.readParameter("connection", false) != null)
		{
			LoggerMediator.logDebug("HostName = " + reader.readParameter("connection.HostName", false));
			LoggerMediator.logDebug("IPAddress = " + reader.readParameter("connection.IPAddress", false));
			LoggerMediator.logDebug("TCPPort   =   " + reader.readParameter("connection.TCPPort", false));
			LoggerMediator.logDebug("SessionID =   " + reader.readParameter("connection.SessionID", false));
			// Only the presence of the session key is logged, never its value.
			LoggerMediator.logDebug("SessionKey=   " + (reader.readParameter("connection.SessionKey", false) != null ? "<hidden>" : null));
			LoggerMediator.logDebug("ID =   " + reader.readParameter("connection.ID", false));
			LoggerMediator.logDebug("connectionID =  " + reader.readParameter("connection.ConnectionID",false));
			String type = reader.readParameter("CSC_Info.Port.Type", false, 2);
			LoggerMediator.logDebug("Name =  " + reader.readParameter("CSC_Info.Port.Name", false, 1));
			// VM, VKP-VM and KVM match ignoring case, while DUAL-VM must match exactly; any other
			// type, including null, clears vmPerms.
			if ("VM".equalsIgnoreCase(type) || "VKP-VM".equalsIgnoreCase(type) || "KVM".equalsIgnoreCase(type) || "DUAL-VM".equals(type))
				vmPerms = true;
			else 
				vmPerms = false;

			int port=0;
			long ipAddr=0;
			String ip=null;
			String hostName = reader.readParameter("connection.HostName", false);

			// A host name is resolved with InetAddress.getByName, and its UnknownHostException is
			// not caught here, so it leaves readProfile. Only without a host name is
			// connection.IPAddress converted from a number, and a failure there leaves ip null.
			if (hostName != null)
			{			  
				InetAddress peerName = null;
				peerName = InetAddress.getByName(hostName);
				ip = peerName.getHostAddress();
			}
			else 
			{     
				try 
				{		    
					ipAddr = Long.parseLong(reader.readParameter("connection.IPAddress", false));	  
					ip = Util.long2IPString(ipAddr);
				} 
				catch (Exception e) 
				{
					LoggerMediator.DEFAULT_STREAM.println(e);
				}
			}
			try {
				port = Integer.parseInt(reader.readParameter("connection.TCPPort", false));
			} catch (Exception e) {
				LoggerMediator.DEFAULT_STREAM.println(e);
			}
			String rdmSessID = reader.readParameter("connection.SessionID",false);
			String rdmSessKey = reader.readParameter("connection.SessionKey",false);

			String c1Quote = "\"";
			String colon = ":";
			// Joins the quoted session ID, a colon and the quoted key, e.g. ID 7 and key abc give
			// "7":"abc"; a missing value appears as the text null.
			String rdmSession = c1Quote+rdmSessID+c1Quote+colon+c1Quote+rdmSessKey+c1Quote;
			// Without connection.ConnectionID, applet parameters are fetched over HTTPS from the
			// target IP, and their SSL value is applied in the same way as the SSL parameter
			// above.
			if (reader.readParameter("connection", false) != null && 
					reader.readParameter("connection.ConnectionID", false) == null)
			{
				HttpsConnection res =  null;
				res = new HttpsConnection(rdmSessID,rdmSessKey,"https://" +  Util.getURLCompatibleIP(ip));
				Map params =  res.getAppletParameterMap();
				if(params != null){
					String connSsl=(String) params.get("SSL");
					if (connSsl != null && connSsl.equals("force"))
						prof.sslRequired=true;
					if (connSsl != null && connSsl.equals("try"))
						prof.noTrialAndError=false;
					LoggerMediator.logDebug("SSL Parameter:"+connSsl);
				}else{
					LoggerMediator.logDebug("Getting NULL Applet parameter during HTTPS Connection");
				}
			}
			else {
				LoggerMediator.logDebug("Proxy Mode. Not doing HTTPS Connection.");
			}

			String portIDRdm = reader.readParameter("connection.ID", false);
			String connID = reader.readParameter("connection.ConnectionID", false);
			// Host, port and session fields are overwritten only when both a port and an IP were
			// obtained; otherwise rdmSession stays unset for the authentication check.
			if (port != 0 && ip != null) 
			{
				prof.rdmSession = rdmSession;
				prof.setRemoteHost(ip);
				prof.primaryPort = port; // peer to peer ... TODO: no secure connection yet
				prof.portIdRDM = portIDRdm;
				prof.proxyModeConnectionID = connID;
			}

			// When ConnectionID is absent the primary port always ends up 443, e.g. TCPPort 5000
			// -> 443; with a ConnectionID the parsed port is kept.
			if (prof.primaryPort != 443 && connID == null) // this is a dirty hack for no apparent reason
			{
				prof.primaryPort = 443;
				System.out.println("FIXME: ugly hack: prof.primaryPort = 443");
			}

			String cc =  reader.readParameter("connection.Access", false);
			String vm = reader.readParameter("connection.VirtualMedia", false);
			LoggerMediator.logDebug("CC Permission for Port:"+prof.portIdRDM+"-"+cc+":VM Permission:"+vm );
			// Builds three letters: console access (c for control, r for view, n otherwise), then
			// virtual media (c for read-write, r for read-only, n otherwise, which also clears
			// vmPerms), then n. E.g. View and read-only -> rrn.
			String CC_MASK = "n", VM_MASK = "n",ret = "";
			if (cc != null && cc.toLowerCase().equals("control"))
			{
				CC_MASK = "c";
			}
			else if (cc != null && cc.toLowerCase().equals("view"))
			{
				CC_MASK = "r";
			}
			if ("read-write".equalsIgnoreCase(vm))
			{
				VM_MASK = "c";
			}
			else if ("read-only".equalsIgnoreCase(vm))
			{
				VM_MASK = "r";
			}
			else
			{
				VM_MASK = "n";
				vmPerms = false;
			}
			ret = CC_MASK+VM_MASK+"n";
			portPermission = ret;
		}	

		prof.connectId = reader.readParameter("SESSION_ID", false);
		prof.username = reader.readParameter("username", false);
		prof.password = reader.readParameter("password", false);
		// With a username, vm yes grants vmPerms and ccc, replacing any permission built above;
		// any other non-null value clears vmPerms; no vm leaves both as they were.
		if (prof.username != null)
		{
			String user_vm = reader.readParameter("vm", false);
			if (user_vm != null)
			{
				if ("yes".equalsIgnoreCase(reader.readParameter("vm", false)))
				{
					vmPerms = true;
					portPermission = "ccc";
				}
				else
					vmPerms = false;
			}
		}

		// At least one scheme must be present: SESSION_ID, a username together with a password, or
		// an rdmSession set above.
		if (prof.connectId == null && (prof.username == null || prof.password == null) && prof.rdmSession == null)
		{
			reader.parameterError("No authentication parameters found");
			LoggerMediator.logDebug("connectId, username/password or rdmSession is NULL");
		}

		URL url = null;
		try
		{
			// This URL is only checked for null before the version read; getJarVersion does not
			// use its address.
			url = new URL("https://" + prof.getURLCompatibleRemoteHost() + "/");
		}
		catch (MalformedURLException e)
		{
			LoggerMediator.logDebug("Bad URL when constructing URL to get JAR version");
		}

//		Read the JAR version once.
		if (jarVersion.equals("Unknown"))
		{
			if (url != null)
				getJarVersion(url);
			else
				LoggerMediator.logDebug("JAR Url is NULL. Cannot get JAR version.");
		}
		else
			LoggerMediator.DEFAULT_STREAM.println("Jar version already read");

		prof.jarVersion = jarVersion;	
		
		return prof;
	}

	private void readEncodingParameters2Profile(RFBProfile prof)
	{ 
		// A failed read leaves the later parameters null, so they take the defaults below: SelEnc
		// auto, FixEnc videohi, AdvEncCR video, AdvEncCD color_16bpp.
		LoggerMediator.logDebug("Start of readEncodingParameters2Profile ");
		String selEncParam = null;
		String defEncParam = null;
		String advEncCRParam = null;
		String advEncCDParam = null;
		String supportHwStr = null;
		boolean supportHw = false;
		try
		{
			selEncParam = reader.readParameter("SelEnc", false);
			defEncParam = reader.readParameter("FixEnc", false);
			advEncCDParam = reader.readParameter("AdvEncCD", false);
			advEncCRParam = reader.readParameter("AdvEncCR", false);
			supportHwStr = reader.readParameter("HWENC", false);
			supportHw = supportHwStr != null && supportHwStr.equals("yes");
			LoggerMediator.logDebug("SelEnc param : " + selEncParam);
			LoggerMediator.logDebug("fixEnc param : " + defEncParam);
			LoggerMediator.logDebug("encAdvCD param : " + advEncCDParam);
			LoggerMediator.logDebug("encAdvCR param : " + advEncCRParam);
			LoggerMediator.logDebug("supportHw param : " + supportHw);
			LoggerMediator.logDebug("supportHwS param : " + supportHwStr);
		}
		catch (Exception e)
		{
			LoggerMediator
					.logDebug("Exception while reading Encoding Params : " + e.getMessage());
		}
		if (selEncParam == null)
		{
			selEncParam = "auto";
		}
		if (defEncParam == null)
		{
			defEncParam = "videohi";
		}
		if (advEncCRParam == null)
		{
			// default compression ratio
			advEncCRParam = "video";
		}
		if (advEncCDParam == null)
		{
			// by default set compression depth as 16bit
			advEncCDParam = "color_16bpp";
		}
		// HWENC absent -> hardware encoding is assumed (true); present but not yes -> false.
		if (supportHwStr == null)
		{
			supportHw = true; // during query, requiring hw encoding support
		}
		prof.encoding = new RFBEncoding(supportHw, selEncParam, defEncParam, advEncCRParam,
				advEncCDParam);
		LoggerMediator.logDebug("End of readEncodingParameters2Profile ");
	}

	/**
	 * Only stored and returned here; the loader's own messages go through LoggerMediator.
	 */
	public PrintStream getLogger() {
		return logger;
	}

	public void setLogger(PrintStream stream) {
		logger = stream;
	}

	public int getPortIndex() {
		return portIndex;
	}

	/**
	 * Needs scpanel, so this works only after init and before the destroy thread clears the panel.
	 */
	public void keyBoardTypeChanged(Locale location) throws IOException {
		this.scpanel.keyboardTypeChanged(location);
		LoggerMediator.logDebug("Keyboard Type Changed " + location.getCountry() + " : " + location.getLanguage());
	}
	
	/**
	 * Changing the index after init does not change the target already copied into the profile or
	 * passed to the panel.
	 */
	public void setPortIndex(int i) {
		portIndex = i;
	}

	public String getFrameTitleAppender() {
		return frameTitleAppender;
	}
	
	public int getStatus() {
		return status;
	}
	
	/**
	 * The value is not checked against the Status constants.
	 */
	public void setStatus(int status) {
		this.status = status;
	}
	
	/**
	 * Null before init and after destroy has run.
	 */
	public ServerConsolePanelBase getScPanel() {
		return scpanel;
	}
	

}
