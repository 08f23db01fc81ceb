package nn.pp.rc;

import java.applet.Applet;
import java.awt.AWTEvent;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.Label;
import java.awt.event.MouseEvent;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.StringTokenizer;

import netscape.javascript.JSObject;

import nn.pp.ext.ExtensionFactory;
import nn.pp.ext.pref.IApplicationPreferences;

/**
 * This is the Applet subclass of the rc client.<br>
 * The applet acts like an adapter for the rc client:<br>
 * it implements all the interfaces of the core classes and provides
 * a bridge between them and the applet interface. 
 */
public class RemoteConsoleApplet extends Applet implements StateMessageInterface, ParameterReader {
	public static IApplicationPreferences appPrefs = ExtensionFactory.getInstance().getApplicationPreferences();
	public static final boolean SHOW_DIALOG_ON_ABNORMAL_TERMINATION = false;
	private RemoteConsoleLoader loader;
	private Image logo = null, logo_off = null;
	private URL logourl = null;
	boolean inFrame;
	private boolean bConState = false;
	private boolean inJACMode = false;
	private boolean isCCLaunched = false;
	private Color bgcolor;
	private String	stateMsg = T.__("Remote Console connecting..."),
			stateMsgOn = T.__("Remote Console connected!"),
			stateMsgOff = T.__("Remote Console disconnected!");
	private static final int INVALID_X_POS = 9999;
	private int stateMsgXpos = INVALID_X_POS;
	private int port = 0;
	private String channelName = "";
	private HashMap loaderList = new HashMap();
	private int isSwitch = 0;
	private int fromPort = 0;
	private AppletThread appletThread = null;
	protected static JSObject appletWindow = null;
	static ArrayList drivesAvailable = null;
	static ArrayList drives2Available = null;
	private String portType = "";
	private String portPermission = "";
	private static boolean initFlag = false;
	private static boolean init2Flag = false;
	private boolean showLogpane = false;

	public RemoteConsoleApplet() {
		enableEvents(AWTEvent.MOUSE_EVENT_MASK);
		setLayout(new BorderLayout());
		// Preferences are imported in the constructor, before init reads them to configure
		// logging.
		if (appPrefs != null)
			appPrefs.importPreferences();
	}

	public void init() {
		LoggerMediator.startLoggerThread();
		LoggerMediator.setLogEnabled(true);
		LoggerMediator.setLogPattern(4);
		if (appPrefs != null) {
			if (appPrefs.isEnableLogging()){
				LoggerMediator.setLevel(1000);
				LoggerMediator.setLogToFile(true);
			}
			else{
				LoggerMediator.setLogToFile(false);
			}
		}
		try {
			initFlags();
			// In JAC mode no console is built here. The thread started below builds one per
			// connect request.
			if (!this.inJACMode()) {
				runRemoteConsole();
			} else { 
				// this is used by JAC to startup threads to start up network connections when launched
				appletThread = new AppletThread(this);
				appletThread.start();
				this.initializeJSObjects();
			}
			String vm = readParameter("vm", false);
			// The drive lists exist only in these modes and stay null otherwise. The static flags
			// are shared by every applet in the same VM.
			if (this.inJACMode() || this.isCCLaunched() || (vm != null && vm.equals("yes"))) { // We are in JAC mode or CC is launched
				// Drives present on IMM 1
				drivesAvailable = new ArrayList();
				// Drives present on IMM 2
				drives2Available = new ArrayList();
				initFlag = true;
				init2Flag = true;
			}
		} catch (Exception e) {
			LoggerMediator.DEFAULT_STREAM.println(e);
		}
	}
	
	/**
	 * Initialize the Remote Console. To be called from init
	 * @throws Exception
	 */
	synchronized public void runRemoteConsole() throws Exception {
		
		// set language
		String lang = readParameter("LANGUAGE", false);
		if ( lang != null ) {
			// The state messages were translated when the fields were initialised, before this
			// catalog was loaded, so they are fetched again.
			T.loadCatalog(lang);
			// update the InPlace messages
			stateMsg = T.__("Remote Console connecting...");
			stateMsgOn = T.__("Remote Console connected!");
			stateMsgOff = T.__("Remote Console disconnected!");
		}
		String inFrameStr = readParameter("InFrame", false);
					
		if (inFrameStr != null && inFrameStr.equals("yes"))
			inFrame = true;
		else
			inFrame = false;		

		// US is used when there are no application preferences.
		Locale locale = Locale.US;
		if(appPrefs != null){
			locale = Util.getLocale(appPrefs.getKeyboardType());
		}
				
		LoggerMediator.logDebug("Locale is " + locale);
		if (!this.inJACMode()) {
			loader = new RemoteConsoleLoader(this, this, this);
		} else {
			// Only JAC-mode loaders are registered in loaderList, keyed by port. The non-JAC
			// loader is held in the loader field alone.
			loader = new RemoteConsoleLoader(this, this, this, port, channelName, portPermission, isVMAvailableOnCim(portType), showLogpane);
			loaderList.put(new Integer(port), loader); 
		}
		loader.init(inFrame, getCodeBase(), getAppletContext(),locale);
		// In frame mode the applet paints its own logo and message and the loader is not added as
		// a component.
		if ( inFrame ) {
			String onCloseURL = readParameter("OnCloseURL", false);
			if ( onCloseURL != null ) {
				String onCloseURLTarget = readParameter("OnCloseURLTarget", false);
				loader.setOnCloseURL(onCloseURL, onCloseURLTarget);
			}
			
			String bgcolorStr = readParameter("bgcolor", false);
			if (bgcolorStr != null) {
				// The first character is dropped and the rest is read as hexadecimal, so "#FF0000"
				// gives red.
				bgcolorStr = bgcolorStr.substring(1);
				bgcolor = new Color(java.lang.Integer.valueOf(bgcolorStr,16).intValue());
			}
			try {
				String logoStr = readParameter("logo", false);
				if (logoStr != null) {
					if (logoStr.length()>0) {
						URL _url = new URL(getCodeBase(), logoStr);
						LoggerMediator.logDebug(_url.toString());
						logo = getImage(_url);
					}
				}
			} catch (MalformedURLException e) {
				LoggerMediator.logDebug(e.getMessage());
			}
			try {
				String logoOffStr = readParameter("logo_off", false);
				if (logoOffStr != null) {
					if (logoOffStr.length()>0) {
						URL _url = new URL(getCodeBase(), logoOffStr);
						LoggerMediator.logDebug(_url.toString());
						logo_off = getImage(_url);
					}
				}
			} catch (MalformedURLException e) {
				LoggerMediator.logDebug(e.getMessage());
			}
			try {
				logourl = new URL(readParameter("logourl", false));
			} catch (MalformedURLException e) {
				LoggerMediator.logDebug(e.getMessage());
			}
		} else {
			add(loader, "Center");						
		}
	}
	
	/**
	 * Called by container to notify applet that it is starting.
	 */
	public void start() {
		LoggerMediator.DEFAULT_STREAM.println("rca: start...");
	}
	
	/**
	 * Called by container to notify applet that it is stopping.
	 */
	public void stop() {
		LoggerMediator.DEFAULT_STREAM.println("rca: stop...");
	}
	
	/**
	 * Called by container to notify applet that it is terminating.
	 */
	public void destroy() {
		// The terminate flag is set before notifyAll under this monitor, so a thread woken from a
		// wait on this applet sees it.
		LoggerMediator.DEFAULT_STREAM.println("rca: destroy...");	
		if (appletThread != null) {			
			// release any thread stuck on waiting
			appletThread.setTerminate(true);
			synchronized(this) {
				this.notifyAll();
			}
			appletThread = null;			
		}
		
		if (loaderList != null) {
			synchronized (this) {
				Iterator it = loaderList.values().iterator();
				while (it.hasNext()) {
					RemoteConsoleLoader loader = (RemoteConsoleLoader) it.next();
					loader.destroy();
				}
			}
		}
		if (appletWindow != null) {
			appletWindow = null;
		}
		if (drivesAvailable != null) drivesAvailable = null;
		if (drives2Available != null) drives2Available = null;
		if (loader != null) loader.destroy();
		loader = null;
		if (logo != null) logo.flush();
		if (logo_off != null) logo_off.flush();
		LoggerMediator.terminateLoggerThread();		
	}

	@Override
	public void setStateMessage(boolean isConnected) {
		bConState = isConnected;
		stateMsgXpos = INVALID_X_POS;
		repaint();
	}

	@Override
	public void paint(Graphics g) {
		if ( inFrame ) {
			Image progressImage = bConState ? logo : logo_off;
			Dimension size = getSize();
            if ( bgcolor != null ) {
                g.setColor(bgcolor);
				g.fillRect(0,0,size.width,size.height);
            }
			if (progressImage != null) {
				int imgWidth = progressImage.getWidth(this);
				// The image width is -1 until the image has loaded, so it is drawn at x 0 until
				// then. For example, a 400-pixel applet with a 100-pixel image gives 150.
				int midpoint = (imgWidth>0)?((size.width-imgWidth)/2):0;
				g.drawImage(progressImage, midpoint, 0, bgcolor, this);
			}	
			g.setColor(Color.black);
			if (loader != null && loader.displayStateMsg()) {
				String message = bConState ? stateMsgOn : stateMsgOff;
				// The centred x position is cached. INVALID_X_POS marks it stale, and
				// setStateMessage resets it because the text, and so its width, changes.
				if(INVALID_X_POS == stateMsgXpos) {
					FontMetrics fontMetrics = g.getFontMetrics();
					stateMsgXpos = (size.width - fontMetrics.stringWidth(message)) / 2;
				}
				g.drawString(message, stateMsgXpos, loader.adjustStateMsgPos(size.height));
			}
		} else {
			super.paint(g);
		}
	}
	
	@Override
	public void processMouseEvent(MouseEvent e) {
		switch (e.getID()) {
		case MouseEvent.MOUSE_CLICKED:
			// Mouse events change nothing unless a logourl parameter was parsed. A click opens
			// that URL in the top frame.
			if (logourl != null) {
				getAppletContext().showDocument(logourl, "_top");
			}
			break;
		case MouseEvent.MOUSE_ENTERED:
			if (logourl != null) {
				setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
			}
			break;
		case MouseEvent.MOUSE_EXITED:
			if (logourl != null) {
				setCursor(Cursor.getDefaultCursor());
			}
			break;
		}
	}
	
	@Override
	public void parameterError(String s) {
		System.out.println(s);
		add(new Label(T.__("Fatal Error:") + " " + s));
		// Stops the calling thread so the caller does not continue without the parameter.
		Thread.currentThread().stop();
	}

	@Override
	public String readParameter(String _str, boolean bRequired) {
		String ret = null;
		if (!_str.startsWith("connection.")) {
			ret = getParameter(_str);
		} else {
			// Strip the 11-character "connection." prefix, then look for ` name="` in the
			// "connection" parameter with newlines removed and take the text up to the next quote.
			// For example, "connection.port" on `<x port="5000">` gives "5000". The leading space
			// keeps "port" from matching inside "myport". A missing key or a missing parameter
			// raises an exception here, which yields null.
			_str = _str.substring(11);
			String connection = getParameter("connection");
			try {
				String str = connection.replaceAll("\n","");
				String grepStr = " "+_str+"=\"";
				str = str.split(grepStr)[1];
				ret = str.split("\"")[0];
			} catch (Exception e) {
				ret = null;
			}
		}
		if ( ret == null && bRequired) {
			parameterError(MessageFormat.format(T.__("Required Applet parameter \"{0}\" not found"), _str));
		}
		return ret;
	}
	
	/** Read a value from the "connection" applet parameter.
	 *  @param param, dot separated path of the value.
	 *  @param bRequired, not used.
	 *  @param app, 1 to read the text of the element,
	 *              2 to read an attribute of the element.
	 */
	public String readParameter(String param, boolean bRequired, int app) {
	    String _param = "connection";
		String apValue = getParameter(_param);
		String retValue = null;
		try {
			retValue = getValue(param, apValue, app);
		} catch ( Exception e ) {
			e.printStackTrace();
			// On any failure null is returned.
			retValue = null;
		}
		return retValue;
	}
	
	private String getValue(String name, String apValue, int app) {
		String ret = null;
		// An app value other than 1 or 2 returns null.
		switch (app){
			case 1:
				ret =  getNodeValue(name, apValue);
				break;
			case 2:
				ret =  getAttributeValue(name, apValue);
				break;
		}
		
		return ret;
	}
	
	/**
	 * Every path token but the last names an element, each searched from where the previous one
	 * was found. The last token is an attribute name. For example, "a.b.port" on `<a><b
	 * port="5000">` gives "5000". The first space-separated piece that starts with the attribute
	 * name followed by "=" wins, so "port" does not match a "portType" that comes earlier in the tag.
	 */
	private String getAttributeValue(String name, String grepStr) {
		String ret = null;
		String str = null;		
		StringTokenizer st =  new StringTokenizer(name,".");
		int n = st.countTokens(), index = 0;
		String tok = null;
		for(int i = 0; i < n - 1; i++) {
			tok = st.nextToken();
			index = grepStr.indexOf("<"+tok, index);
		}
		String attribute = st.nextToken();
		str = grepStr.substring(index, grepStr.indexOf( ">", index));
		String [] attributes =  str.split(" ");
		for(int i = 0; i < attributes.length; i++) {
			if(attributes[i].startsWith(attribute + "=")) {
				ret = attributes[i].split("\"")[1];
				break;
			}
		}
		
		return ret;
	}
	
	/**
	 * Every path token is an element, searched in turn. The value is the text between the exact
	 * `<node>` tag and `</node>`. For example, "a.b" on `<a><b>x</b></a>` gives "x". A missing tag
	 * throws.
	 */
	private String getNodeValue(String name, String grepStr) {		
		String str = null;
		StringTokenizer st =  new StringTokenizer(name,".");
		int n = st.countTokens(), index = 0, endIndex = 0;
		String node = null;
		for(int i = 0; i < n; i++) {
			node = st.nextToken();
			index = grepStr.indexOf("<"+node, index);
		}
		// The search starts at the last match, so the opening tag found must have no attributes.
		// Adding 2 skips the "<" and ">" around the name.
		index =  grepStr.indexOf("<"+node+">", index);
		index +=  node.length() + 2;
		endIndex =  grepStr.indexOf("</"+node+">", index);
		str = grepStr.substring(index, endIndex);
		
		return str;
	}
	
	
	@Override
	public String[] readArrayParameter(String key) {
		// Counting stops at the first missing index, so key0, key1, key3 yields only two entries,
		// and a missing key0 yields an empty array.
		int i = 0;
		while(null != getParameter(key+i)) {
			i++;
		}
		String[] ret = new String[i];
		for(int j = 0; j < i; j++) {
			ret[j] = getParameter(key+j);
		}
		LoggerMediator.logDebug(key+" : "+ ret);
		return ret;
	}

	@Override
	public String getRemoteHost() {
		return getCodeBase().getHost();
	}

	/**
	 * Method to read product name.
	 */
	public void initFlags() {
		String productName = readParameter("PRODUCT_TYPE", false);
		LoggerMediator.logDebug("ProductType: "+productName);
		if (productName != null) {
			// Product names are compared case-insensitively.
			if ("kx2".equalsIgnoreCase(productName) || "ksx2".equalsIgnoreCase(productName) || "kx101g2".equalsIgnoreCase(productName)) inJACMode = true;
		}
		// Check if applet is launched from CC
        String on = readParameter("connection", false);
		// The mere presence of a "connection" parameter, even an empty one, counts as a CC launch.
		if ( on != null ) {
			// RC applet is launched from CC
			isCCLaunched = true;
		}
	}
	
	/**
	 * Method to get mode.
	 * @return True if applet is in JAC MODE. False otherwise.
	 */
	public boolean inJACMode() {
		return inJACMode;
	}

	/**
	 * Method to get mode.
	 * @return True if applet is lauched from CC
	 */
	public boolean isCCLaunched() {
		return isCCLaunched;
	}
	
	/**
	 * Method to open a connection (window) for a target port.
	 * @param _isSwitch
	 * @param _fromPort
	 * @param _port
	 * @param _channelName
	 * @param _portType
	 * @param _portPermission
	 */
	public void connect(int _isSwitch, int _fromPort, int _port, String _channelName, String _portType, String _portPermission){
		// Launch the window only if there is enough free memory.
		if (Util.hasFreeMem()){
			synchronized(this) {
				LoggerMediator.logDebug("toPort: "+_port);
				LoggerMediator.logDebug("fromPort: "+_fromPort);
				LoggerMediator.logDebug("isSwitch: "+_isSwitch);
				LoggerMediator.logDebug("channelName: "+_channelName);
				LoggerMediator.logDebug("portType: "+_portType);
				LoggerMediator.logDebug("portPermission: "+_portPermission);
				
				// The port fields are written under the same monitor the woken thread reads them
				// from, so it sees all of them together. runRemoteConsole then uses them to build
				// the JAC-mode loader.
				this.port = _port;
				this.channelName = _channelName;
				this.isSwitch = _isSwitch;
				this.fromPort = _fromPort;
				this.portType = _portType;
				this.portPermission = _portPermission;
				appletThread.setValidAwake(true);
				this.notifyAll();
			}		
		// show error dialog for insufficient memory
		}else{
				ConfirmDialog dlg = new ConfirmDialog(T.__("There is not enough free memory to open this port. \nPlease close some open ports and try again."), "Error!", 0, true);
				dlg.setVisible(true);
				dlg.dispose();
		}
	}
	
	
	
	/**
	 * Method to close a connection (window) for a target port.
	 * @param _toPort
	 */
	public void disconnect(int _toPort) {
		LoggerMediator.logDebug("Disconnect port: "+_toPort);
		synchronized(this) {
			RemoteConsoleLoader loader = (RemoteConsoleLoader)loaderList.get(new Integer(_toPort));
			if (loader != null) {
				LoggerMediator.logDebug("Destroying port "+_toPort);
				loader.destroy();
			}			
		}
	}
	
	/**
	 * Get used port for the purpose of checking which one can be assigned.
	 * @return A string of entries separated by spaces, each entry being<br>
	 * port number_connection status<br>
	 */
	public String getUsedPorts() {
		// The result has the form "3_1 5_0 ", with a trailing space, and is empty when no loader
		// is registered.
		String ports = new String("");
		synchronized(this) {
			Iterator it = loaderList.values().iterator();
			while (it.hasNext()) {
				RemoteConsoleLoader loaderTemp = (RemoteConsoleLoader) it.next();
				ports += loaderTemp.getPortIndex() + "_" + loaderTemp.getStatus() + " ";
			}
		}
		return ports;
	}
	
	/**
	 * This method is needed to get the JAC browser window handle.
	 */
	public void initializeJSObjects() {		
		appletWindow = JSObject.getWindow(this);
	}
	
	/**
	 * Method called by applet upon successful connection. The applet in turn calls a jacConnected function in the parent window showing messages.
	 * @param _toport
	 */
	public void jacConnected(int _toport) {
		LoggerMediator.logDebug("Calling jacConnected for port "+_toport);
		synchronized(this) {
			RemoteConsoleLoader loaderTemp = (RemoteConsoleLoader) loaderList.get(new Integer(_toport));
			// Sets status 1. The JavaScript callback below runs outside the lock, and any
			// exception from it is only logged.
			if (loaderTemp != null) { // need to check in case a previous request has been made to close the window and an update has not been sent by AppletThread 
				LoggerMediator.logDebug("Tag port "+_toport+" as connected");
				loaderTemp.setStatus(1); 
			}
		}
		try {
			Object arg[] = null;
			appletWindow.call("jacConnected", arg);
		} catch (Exception e) {
			LoggerMediator.DEFAULT_STREAM.println(e.getMessage());
		}
	}
	
	/**
	 * Method called by applet upon a normal disconnection. The applet in turn calls a jacDisconnected function in the parent window showing messages
	 * @param _toport
	 */
	public void jacDisconnected(int _toport) {
		LoggerMediator.logDebug("Calling jacDisconnected for port "+_toport);
		synchronized(this) {
			// The loader is only dropped from the map here and is not destroyed.
			loaderList.remove(new Integer(_toport));
		}
		try {
			Object arg[] = null;
			appletWindow.call("jacDisconnected", arg);
		} catch (Exception e) {
			LoggerMediator.DEFAULT_STREAM.println(e.getMessage());
		}
	}
	
	public void jacSwitched(int _fromPort,int _toPort) {
		LoggerMediator.logDebug("Calling jacSwitched from port "+_fromPort+" to port "+_toPort);
		synchronized(this) {
			// Moves the loader from the old port key to the new one. If the old key is absent, the
			// switch is ignored.
			RemoteConsoleLoader loaderTemp = (RemoteConsoleLoader) loaderList.remove(new Integer(_fromPort));
			if (loaderTemp != null) { 
				// need to check if present cause a previous request may have sent a message to close the window displaying the loader and an update has not been sent
				// to the AppletThread container yet
				loaderTemp.setPortIndex(_toPort);
				loaderTemp.setStatus(1); 
				//Change key - toport
				loaderList.put(new Integer(_toPort), loaderTemp);
			}
		}
	}
	
    public String getChannelName() {
    	return channelName;
    }
    public void setChannelName(String channelName){
        this.channelName = channelName;
    }
    public int getFromPort() {
        return fromPort;
    }
    public void setFromPort(int a_FromPort) {
        fromPort = a_FromPort;
    }
    public int getIsSwitch() {
        return isSwitch;
    }
    public void setIsSwitch(int a_isSwitch) {
        isSwitch = a_isSwitch;
    }
	public int getPort() {
    	return port;
    }
	public void setPort(int port) {
        this.port = port;
    }
	public static ArrayList getDrivesAvailable() {
		return drivesAvailable;
	}
	public static  ArrayList getDrives2Available() {
		return drives2Available;
	}
	
	/**
	 * Method called by container applet to set keyboard language
	 * @param locale
	 * @throws IOException
	 */
	public void broadCastKeyboardType(Locale locale) throws IOException{
		synchronized(this) {
			 // A CC launch updates only the single loader field and skips loaderList.
			 if ( isCCLaunched() && loader != null ) {
					// Useful when launching RC from the browser!
					loader.keyBoardTypeChanged(locale);
					LoggerMediator.logDebug("CC Launch - Changing keyboard locale to "+locale);
					return;
				}
			 Iterator it = loaderList.values().iterator();
			 while (it.hasNext()) {
				 RemoteConsoleLoader loaderTemp = (RemoteConsoleLoader) it.next();
				 // Loaders with status 2 or 4 are skipped.
				 if (loaderTemp.getStatus() != 2 && loaderTemp.getStatus() != 4 ) {
					LoggerMediator.logDebug("Changing keyboard locale to "+locale+" of "+loaderTemp.getPortIndex());
					loaderTemp.keyBoardTypeChanged(locale);
				 } 
			 }
		}
	}

	public String getPortPermission() {
		return portPermission;
	}

	public String getPortType() {
		return portType;
	}

	public HashMap getLoaderList() {
		return loaderList;
	}
	/**
	 * Method to verify whether the port has VM capability or not
	 * @param poType
	 * @return boolean
	 */
	public boolean isVMAvailableOnCim(String poType){
		// Default:not available
		boolean vm = false;
		// The argument is upper-cased, so the match ignores case. The result is false whenever the
		// portType field is empty, whatever the argument.
		String portTypeCIM = poType.toUpperCase();	
		if (this.portType != null && !(this.portType.equals(""))) {
			if ( (portTypeCIM.equals("VM")) || (portTypeCIM.equals("VKP-VM")) || (portTypeCIM.equals("KVM")) || (portTypeCIM.equals("DUAL-VM")) ){
				vm = true;
			}
		}
		
		return vm;
	}

	/**
	 * Method to verify whether a user has VM permission set or not.
	 *  
	 * @return boolean
	 */
	public boolean isVMPermissionString(){
		//Default:not available
		boolean vmPermission = false;
		
		String portPermissionCIM = "";
		int len = 0, pos = 1 ;		
		
		if (this.portPermission != null && !(this.portPermission.equals(""))){
			// Strings of two characters or fewer are rejected. Only the second character is
			// tested: "n" or "N" denies VM permission, and any other character grants it.
			if((this.portPermission.length()) > 2) {	
				portPermissionCIM = "";
				portPermissionCIM = this.portPermission.substring(pos, pos+1);
				
				if("n".equals(portPermissionCIM.toLowerCase())){
					vmPermission = false;
				LoggerMediator.DEFAULT_STREAM.println("VM Permissions Not Available for  port :"+this.port);
				}else{
					vmPermission = true;
					LoggerMediator.DEFAULT_STREAM.println("VM Permission  Available for  port :"+this.port);
				}	
			}else{
				LoggerMediator.DEFAULT_STREAM.println("VM Permissions format not correct for  port :"+this.port);	
			}		
		}else{
				LoggerMediator.DEFAULT_STREAM.println("VM Permissions is Empty  for Port :"+this.port);	
		}
		return vmPermission;
	}

	
	public static boolean isInitFlag() {
		return initFlag;
	}

	public static void setInitFlag(boolean initFlag) {
		RemoteConsoleApplet.initFlag = initFlag;
	}
	public static  boolean isInit2Flag() {
		return init2Flag;
	}
	
	public static void setInit2Flag(boolean init2Flag) {
		RemoteConsoleApplet.init2Flag = init2Flag;
	}

}
