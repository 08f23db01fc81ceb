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

import javax.swing.JOptionPane;

import netscape.javascript.JSObject;

import nn.pp.ext.ExtensionFactory;
import nn.pp.ext.pref.IApplicationPreferences;

/**
 * The main applet class for RemoteConsole.
 */
public class RemoteConsoleApplet extends Applet implements StateMessageInterface, ParameterReader {
    /**
     * Class-wide and created when the class loads, so every applet instance shares it; it may be
     * null, and every use below checks for that.
     */
    public static IApplicationPreferences appPrefs = ExtensionFactory.getInstance().getApplicationPreferences();
    
    /** Whether a dialog is shown on abnormal termination. */
    public static final boolean SHOW_DIALOG_ON_ABNORMAL_TERMINATION = false;

    private RemoteConsoleLoader loader;
    /** Logo image shown when connected. */
    private Image logo=null;
    /** Logo image shown when disconnected. */
    private Image logo_off=null;
    /** URL opened when the logo is clicked. */
    private URL   logourl=null;
    /** Determines if Applet is running as an Application or in a Internet Explorer. */
    boolean inFrame;

    /** bConState */
    private boolean bConState = false;
    /** determine if the parameter PRODUCT_TYPE is one of the KX2 family */
    private boolean inJACMode = false;
    /** determine if CC Launch */
    private boolean isCCLaunched = false;
    
    /** Applet background color. */
    private Color bgcolor;
    /** String to display while connecting. */
    private String stateMsg      = T.__("Remote Console connecting...");
    /** String to display when connection is established. */
    private String stateMsgOn    = T.__("Remote Console connected!");
    /** String to display when Remote Console is disconnected. */
    private String stateMsgOff   = T.__("Remote Console disconnected!");
    /** Invalid x position in applet frame. */
    private static final int INVALID_X_POS  = 9999;
    /** X position of the text display of state. */
    private int stateMsgXpos = INVALID_X_POS;
    
    /** port */
    private int port = 0;
    /** channel name */
    private String channelName = "";
    /** Loaders indexed by port. */
    private HashMap loaderList = new HashMap();
    /** is switch */
    private int isSwitch =0;
    /** from port */
    private int fromPort =0;
    /** applet thread member */
    private AppletThread appletThread = null;
    /** applet member */
    protected static JSObject appletWindow = null;
    /**
     * Static, so destroy() on any instance clears the lists for all instances in the same class
     * loader.
     */
    static ArrayList drivesAvailable;
    static ArrayList drives2Available;
    /** Port Type */
    private String portType = "";
    /** port Permission */
    private String portPermission = "";
    /** VirtualMedia flag */
    private static boolean initFlag;
    /**
     * Set true together with initFlag in init.
     */
    private static boolean init2Flag;
    private boolean showLogpane = false;

	/**
	 * Construct a the RemoteConsoleApplet Frame.
	 */
	public RemoteConsoleApplet() {
	    
	    // Without this mask processMouseEvent would not receive events, because no MouseListener
	    // is ever registered.
	    enableEvents(AWTEvent.MOUSE_EVENT_MASK);
	    
		setLayout(new BorderLayout());
		// import application preferences if exist
	    if(appPrefs != null) {
	        appPrefs.importPreferences();
	    }
	}

	/*
	 * Start every thing
	 * @see java.applet.Applet#init()
	 */
	public void init() {
	    // The logger thread is started before anything else so the messages below have somewhere
	    // to go. If there are no preferences, log-to-file keeps the LoggerMediator default.
	    LoggerMediator.startLoggerThread();
    	LoggerMediator.setLogEnabled(true);
		LoggerMediator.setLogPattern(4);
	    if (appPrefs != null) {
	        if (appPrefs.isEnableLogging()) {
	            LoggerMediator.setLevel(1000);
	            LoggerMediator.setLogToFile(true);
	        } else {
	            LoggerMediator.setLogToFile(false);
	        }		    
	    }

	    try {
	        // This must run first: inJACMode() and isCCLaunched() only return the flags that
	        // initFlags sets.
	        initFlags();
	        //Start console right now
	        if (!inJACMode()){
	            // Outside JAC mode the console is built here, on the init thread. In JAC mode the
	            // loader is built later, once connect() wakes appletThread.
	            runRemoteConsole();
	        }
	        else{ // Run the applet asynchronously
	            appletThread = new AppletThread (this);
		        appletThread.start();
	            // appletWindow is needed by jacConnected and jacDisconnected to call back into the
	            // page.
	            initializeJSObjects();
	        }
	        
	        String vmVal = readParameter("vm",false);
            // The drive lists exist only for JAC, CC launch or vm=yes. Otherwise they stay null
            // and the static getters return null.
            if(inJACMode() || isCCLaunched() || (vmVal!=null && vmVal.equals("yes"))){		            
	            drivesAvailable = new ArrayList();
	            drives2Available = new ArrayList();
	            initFlag = true;
	            init2Flag = true;
	        }           
	    } catch (Exception e) {
	        // Any failure in init is only printed; the applet stays loaded without a console.
	        LoggerMediator.DEFAULT_STREAM.println(e);
	    }
	}

    /**
     * Run Remote Console is started in browser, or here if using
     * KX2 and rpc.
     * @throws Exception
     */
    public synchronized void runRemoteConsole() throws Exception{
        
        //HTML parameters
        String language = readParameter("LANGUAGE",false);
        // The state messages were translated when the fields were initialised, before this catalog
        // was loaded, so they are translated again here.
        if (language != null) {
            // If LANGUAGE parameter is defined, then it overrides any language/locale reading from Automatic or xml file.
            T.loadCatalog(language);
            stateMsg      = T.__("Remote Console connecting...");
            stateMsgOn    = T.__("Remote Console connected!");
            stateMsgOff   = T.__("Remote Console disconnected!");
        }

        String inFrameStr = readParameter("InFrame",false);
        // Only the exact, case-sensitive value "yes" turns on frame mode.
        inFrame = (inFrameStr != null && inFrameStr.equals("yes")) ? true : false;

        // By default US locale is assumed, unless application preferences set a keyboard type.
        Locale locale = Locale.US;
        if(appPrefs != null) {
            // The keyboard type from the preferences replaces the US default.
            locale = Util.getLocale(appPrefs.getKeyboardType());
        }
	    LoggerMediator.logDebug("Locale is " + locale);

	    // Create Loader to load real console
		
		if (!inJACMode()){
			loader = new RemoteConsoleLoader(this,this,this);
		}
		else{
	        // The port, channel and permission used here are the fields that connect() last set
	        // under the same lock. HashMap.put replaces any earlier loader on that port.
	        loader = new RemoteConsoleLoader(this, this,this,port,channelName,portPermission,isVMAvailableOnCim(getPortType()),showLogpane);
	        loaderList.put( new Integer(port), loader);
		}
		// init must come before getScPanel() is used below.
		loader.init(inFrame, getCodeBase(), getAppletContext(),locale);
		
        // In JAC mode the KX2 console adds these macros itself once its menus exist (connected()).
        if(appPrefs != null && !inJACMode()) {
            if (appPrefs.getKeyboardType() == 5) {
        		//Add korean macro
                if (loader.getScPanel() != null)
                    loader.getScPanel().addHangulMacro();
            } else if (appPrefs.getKeyboardType() == 1) {
                //Add japanese macro
                if (loader.getScPanel() != null)
                    loader.getScPanel().addJpRoMacro();
            }
        } else if (appPrefs == null) {
            LoggerMediator.logDebug("No application preferences.");
        }

		// In frame mode the loader is not added to the applet; the applet only paints the logo and
		// state text.
		if (inFrame) {
		    //HTML parameters
		    String onCloseURL = readParameter("OnCloseURL",false);
		    if (onCloseURL != null)
		        loader.setOnCloseURL(onCloseURL,readParameter("OnCloseURLTarget",false));

		    String bgcolhex = readParameter("bgcolor",false);
		    if(bgcolhex != null)
		        bgcolor = new Color(Integer.valueOf(bgcolhex.substring(1),16).intValue());
		    try {
		        String logofn = readParameter("logo",false);
		        if(logofn != null && logofn.length() > 0) {
		            // A relative logo path is resolved against the applet code base.
		            URL url = new URL(getCodeBase(), logofn);
		            LoggerMediator.logDebug(url.toString());
		            logo = getImage(url);
                }
		    } catch(MalformedURLException mu) {
		        LoggerMediator.logDebug(mu.getMessage());
		    }
		    try {
		        String logofn_off = readParameter("logo_off",false);
		        if(logofn_off != null && logofn_off.length() > 0) {
		            URL url = new URL(getCodeBase(), logofn_off);
		            LoggerMediator.logDebug(url.toString());
		            logo_off = getImage(url);
                }
		    } catch(MalformedURLException mu) {
		        LoggerMediator.logDebug(mu.getMessage());
		    }
		    try {
			// If logourl is absent, new URL(null) throws MalformedURLException, logourl stays
			// null, and clicks do nothing.
			logourl = new URL(readParameter("logourl",false));
		    } catch(MalformedURLException mu) {
			LoggerMediator.logDebug(mu.getMessage());
		    }
		} else {
            add(loader, BorderLayout.CENTER);
		}
        
	}
    
    
	public void start() {
        LoggerMediator.DEFAULT_STREAM.println("rca: start...");
    }

    public void stop() {
        LoggerMediator.DEFAULT_STREAM.println("rca: stop...");
    }

	public void destroy() {
	    LoggerMediator.DEFAULT_STREAM.println("rca: destroy...");
		
        // notifyAll wakes any thread waiting on this applet's monitor, so it sees the terminate
        // flag.
        if (appletThread!=null){
            appletThread.setTerminate(true);
            synchronized (this){
                notifyAll();
            }
            appletThread = null;
        }
        if (loaderList !=null){
            synchronized (this){
                Iterator it = loaderList.values().iterator();
                while (it.hasNext()){
                    RemoteConsoleLoader l = (RemoteConsoleLoader)it.next();
                    l.destroy();
                }
            }
        }
	    if(appletWindow != null){
	        appletWindow = null;
	    }
	    if (drivesAvailable != null) {
	        drivesAvailable=null;
	    }
	    if (drives2Available != null) {
	        drives2Available=null;
	    }
	    
	    // In non-JAC mode this field is the only reference to the loader, because that loader is
	    // never put in loaderList.
	    if (loader!=null){
	        loader.destroy();
	    }
        loader = null;
		if(logo != null){
            logo.flush();
		}
		if(logo_off != null){
            logo_off.flush();
		}
		// The logger is stopped last, after every loader has been torn down.
		LoggerMediator.terminateLoggerThread();
	}

	/**
	 * Sets the connection state of Remote Console.
	 * On the applet this displays a logo either or not connected.
	 * @param _bConState indicates if Remote Console is connected.
	 */
	public void setStateMessage(boolean _bConState) {
		bConState = _bConState;
		// Resetting the position makes paint re-centre the text, since the new message may have a
		// different width.
		stateMsgXpos = INVALID_X_POS;
		repaint(); // renew the state message
	}


	/**
	 * Paints.  Paints the logo and state message for the current connection state.
	 * @param g - Graphic Context.
	 */
	public void paint(Graphics g) {
		if (inFrame) {
		    Image logo_ = (bConState ? logo : logo_off);
		    Dimension d = getSize();
		    if (bgcolor != null) {
		        g.setColor(bgcolor);
		        g.fillRect(0, 0, d.width, d.height);
		    }
		    if (logo_ != null) {
		        int imageWidth = logo_.getWidth(this);
		        // getWidth returns -1 while the image is still loading, so it is drawn at x=0
		        // until its size is known.
		        g.drawImage(logo_, imageWidth > 0 ? (d.width - imageWidth) / 2 : 0 , 0, bgcolor, this);
		    }
		    g.setColor(Color.black);
		    if (loader != null && loader.displayStateMsg()) {
		        String msg = (bConState ? stateMsgOn : stateMsgOff);
		        if (INVALID_X_POS == stateMsgXpos) {
		            FontMetrics fm = g.getFontMetrics();
		            // Cached until the next state change. With a panel width of 400 and text width
		            // of 120, x = 140.
		            stateMsgXpos = (d.width - fm.stringWidth(msg)) / 2;
                }
                g.drawString(msg, stateMsgXpos,
    			loader.adjustStateMsgPos(d.height));
		    }
		} else {
		    super.paint(g);
		}
	}
    /**
     * This does not call super, so registered MouseListeners would get no events. Clicks open
     * logourl in the top-level frame.
     */
    public void processMouseEvent(MouseEvent event) {
        switch (event.getID()) {
            case MouseEvent.MOUSE_CLICKED :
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
    
	/**
	 * Reports a fatal parameter error and stops the current thread.
	 * @param s - error message
	 */
	public void parameterError(String s) {
		// Fatal error: show the message in the applet itself.
		System.out.println(s);
		add(new Label(T.__("Fatal Error:") + " " + s));
		// the applet may be shown already: lay the label out
		validate();
		// Stopping the current thread keeps the caller from going on without the required
		// parameter.
		Thread.currentThread().stop();
	}

	/**
	 * Read Parameter. Read parameters from connection string and return its value.
	 * An example to show parameters for JAC
	 * <param name=connection
	 * 	value='
	 *  <connection>
	 *      <port>3</port>        <isSwitch>0</isSwitch>
	 *      <fromPort>2</fromPort>
	 *      <channelName>Channel 1</channelName>
	 *      <permit control>NONE</permit>
	 *  </connection>
	 *      '
	 * >
     * You may use this method normally: readParameter("port",false)
     * or for attributes of the connection parameter: readParameter("connection.control",false)
     * @param location parameter name.
     * @param throwError indicates throw or not a error.
     * @return value
	 */
	public String readParameter(String location,boolean throwError) {
	    String val = null;
	    if (location.startsWith("connection.")){
		    // Drops "connection." (11 characters): "connection.control" becomes "control".
		    location = location.substring(11);
            String connection = getParameter("connection");
            try{
                //make very simple parser to avoid use additional Java jars
                connection = connection.replaceAll("\n","");
                // The value is the text between ` control="` and the next double quote, after
                // newlines are removed. The attribute must follow a single space and be
                // double-quoted. If the parameter is missing or there is no match, the exception
                // is swallowed and val stays null.
                String[] locs =  connection.split(" "+location+"=\"");
                String loc = locs[1].split("\"")[0];
                val = loc;
            }catch (Exception e){}
        }    
        else{
            val =  getParameter(location);
        }
	    if (val == null && throwError)
	        parameterError(MessageFormat.format(T.__("Required Applet parameter \"{0}\" not found"),location));
        return val;
	    
	}
    
    /**
     * Read Parameter. Read parameters from connection string and return its value.
     * An example to show parameters for JAC
     * <param name=connection
     *  value='
     *  <connection>
     *      <port>3</port>        <isSwitch>0</isSwitch>
     *      <fromPort>2</fromPort>
     *      <channelName>Channel 1</channelName>
     *      <permit control>NONE</permit>
     *  </connection>
     *      '
     * >
     * @param location XPath expression.
     * @param throwError indicates throw or not a error.
     * @param mode 1 for node value, 2 for attribute value
     * @return value, or null if parsing fails
     */
    public String readParameter(String location,boolean throwError,int mode) {
        // Mode 1 reads element text and mode 2 reads an attribute. On any exception null is returned.
        String connection = getParameter("connection");
        try {
            return getValue(location,connection,mode);
        } catch (Exception e) {
            e.printStackTrace();
            return null; 
        }                           
    }
    
    /**
     * Returns xPath value
     * @param location xpath expression
     * @param document document
     * @param mode 1 for node value, 2 for attribute value
     * @return Value based on mode
     */
    private String getValue(String location, String document,int mode) {   
        Object result = null;
                
        switch (mode) {
        case 1: 
            result = getNodeValue(location,document);
            break;
        case 2: 
            result = getAttributeValue(location,document);
            break;
        default:
            result = null;
        }
        // A mode other than 1 or 2 yields null.
        return (String) result;
    }
    
    /**
     * Return the attribute value. Simple parsing based on StringTokenizers and substrings
     * @param location xpath expression
     * @param document document
     * @return attribute value
     */
    private String getAttributeValue(String location, String document) {
        String rVal = null;
        int docPosition = 0;
        StringTokenizer st = new StringTokenizer(location,".");
        int nTokens = st.countTokens();
        String nodeName = null;
        // Every token except the last is an element name, and each is searched for after the
        // previous one. For "connection.permit.control" the search finds "<connection", then
        // "<permit", then reads "control" from that tag.
        for (int i=0;i<nTokens-1;i++ ){
           nodeName = st.nextToken();
           docPosition = document.indexOf("<"+nodeName,docPosition);
        }
        String attribute = st.nextToken();
        int end = document.indexOf(">", docPosition);
        String[] properties = document.substring(docPosition,end).split((" "));   
        for (int i=0;i<properties.length;i++){
            if (properties[i].startsWith(attribute + "=")) {
                // The value is the text inside the first pair of double quotes of the first
                // space-separated piece that starts with the attribute name and "=".
                rVal = properties[i].split("\"")[1];
                break;
            }
        }
        return rVal;
    }

    /**
     * Return the node value. Very simple parsing. Based on substring and string tokenizers
     * @param location xpath expression
     * @param document document
     * @return node value
     */
    private String getNodeValue(String location, String document) {
        int docPosition = 0;
        StringTokenizer st = new StringTokenizer(location,".");
        int nTokens = st.countTokens();
        String nodeName = null;
        // Here every token is an element name. The last one must appear as a bare "<name>" with no
        // attributes.
        for (int i=0;i<nTokens;i++ ){
           nodeName = st.nextToken();
           docPosition = document.indexOf("<"+nodeName,docPosition);
        }
        int init = document.indexOf("<"+nodeName+">",docPosition);
        // Adds 2 for '<' and '>'. For "connection.port" in the example above, "<port>" is 6
        // characters and the result is "3".
        int begin = init + nodeName.length() + 2; 
        int end = document.indexOf("</"+nodeName+">", begin);
        return document.substring(begin, end);
    }
	
	/**
	 * Read Array parameter.  Read as an Array.  For
	 * readArrayParameter("ARG") it will parse for any command line item
	 * ARG0,ARG1,....
	 * The number of arguments is dynamic.
	 * @param argname - Array name without index.
	 * @return Array, with size 0 if no parameter is found.
	 */
	public String[] readArrayParameter(String argname) {
	    int i = 0;
	    // Counting stops at the first gap, so ARG0 and ARG2 without ARG1 give an array of length
	    // 1.
	    while (null != getParameter(argname + i)) {
	        i++;
	    }
	    String mlist[] = new String[i];
	    for (int j = 0; j < i; j++)
	        mlist[j] = getParameter(argname + j);
	    LoggerMediator.logDebug(argname + " : " + mlist);
	    return mlist;
	}

    /**
     * Returns Remote Console server
     * @return codeBaseString
     */
    public String getRemoteHost() {
        return getCodeBase().getHost();
    }

    public void initFlags() {

        //Validate not JAC. If applet run without parameters it starts as a normal html.
        String PRODUCT_TYPE = readParameter("PRODUCT_TYPE",false);
        LoggerMediator.logDebug("ProductType: " + PRODUCT_TYPE);
        if (PRODUCT_TYPE!=null){
            // Matched case-insensitively. If PRODUCT_TYPE is missing or has any other value, the
            // flag stays false.
            if(("kx2".equalsIgnoreCase(PRODUCT_TYPE))||
               ("ksx2".equalsIgnoreCase(PRODUCT_TYPE)) ||
               ("kx101g2".equalsIgnoreCase(PRODUCT_TYPE))){
                inJACMode = true;
            }
        }
        String connection = readParameter("connection", false);
        // Any connection parameter, even an empty one, marks a CC launch.
        if (connection != null) {
            // this is a CC launch.
            isCCLaunched = true;
        }
    }

    /**
     * This method returns the flag JACMode
     * @return
     */
    public boolean inJACMode(){
        return inJACMode;
    }

    /**
     * This method returns the flag CC Launch
     * @return
     */
    public boolean isCCLaunched(){
        return isCCLaunched;
    }


    /**
     * @param isSwitch
     * @param fromPort
     * @param port
     * @param channelName
     * @param portType
     * @param portPermission
     */
    public void connect(int isSwitch, int fromPort,int port, String channelName,String portType,String portPermission){
        //we need to guarantee that not channel is launched if we are running "low on memory" 
		if(Util.hasFreeMem())
		{
			// appletThread is created only by init in JAC mode. These fields are what
			// runRemoteConsole reads to build the next loader.
			synchronized (this){
           
				LoggerMediator.logDebug("toPort: "+port);
				LoggerMediator.logDebug("fromPort: "+fromPort);
				LoggerMediator.logDebug("isSwitch: "+isSwitch);
				LoggerMediator.logDebug("channelName: "+channelName);
				LoggerMediator.logDebug("portType: "+portType);
				LoggerMediator.logDebug("portPermission: "+portPermission);

            	this.port = port;
				this.channelName = channelName;
				this.isSwitch = isSwitch;
				this.fromPort = fromPort;
				this.portType = portType;
				this.portPermission = portPermission;
				appletThread.setValidAwake(true);
            	//notify the thread to execute
            	notifyAll();
       	
        	}
		}
		else
		{
			//display a MsgBox
			ConfirmDialog dlg = new ConfirmDialog(
					T.__("There is not enough free memory to open this port. \nPlease close some open ports and try again."),
					"Error!",
					JOptionPane.OK_OPTION,
					true);  
			dlg.setVisible(true);
			dlg.dispose();
		}
    }
    
    /**
     * Disconnect an specific port
     * @param toPort port
     */
    public void disconnect(int toPort){
        LoggerMediator.logDebug("Disconnect port: "+toPort);
        synchronized (this){ //Avoid disconnects at same time.
            // The entry stays in loaderList; jacDisconnected removes it.
            RemoteConsoleLoader l = (RemoteConsoleLoader)loaderList.get(new Integer(toPort));
            if (l != null){
                LoggerMediator.logDebug("Destroying port "+toPort);
                l.destroy();
            }
            
        }
    }

    /**
     * Get ports currently in use.
     * @return a list of ports in use.
     */
    public String getUsedPorts(){
        String l = new String("");
        synchronized (this) {
            Iterator it = loaderList.values().iterator();
            while (it.hasNext()){
                RemoteConsoleLoader rc = (RemoteConsoleLoader)it.next();
                // Each entry is written as "port_status " with a trailing space, e.g. "3_1 5_1 ".
                // The result is empty when there are no loaders, and the order follows HashMap
                // iteration.
                l += rc.getPortIndex()+"_"+rc.getStatus()+" ";
            }
        }
        return l;
    }


    /**
     * initialize JS objects
     */
    public void initializeJSObjects(){
        appletWindow = JSObject.getWindow(this);
    }
    
    /**
     * Triggers post actions in case connection is established
     * initiated by java.
     * @param iport - Port
     */
    public void jacConnected(int iport) {
        LoggerMediator.logDebug("Calling jacConnected for port " + iport);
        synchronized (this){
            RemoteConsoleLoader l = (RemoteConsoleLoader)loaderList.get(new Integer(iport));
            if (l != null){
                LoggerMediator.logDebug("Tag port "+iport+" as connected");
                l.setStatus(1);
            }
        }
        try {                                    
            // If appletWindow was never set, the resulting exception is only logged.
            appletWindow.call("jacConnected",null);
        }catch (Exception e){
            LoggerMediator.DEFAULT_STREAM.println(e.getMessage());
        }
    }
    
    /**
     * Triggers post actions in case connection is closed
     * initiated by java.  
     * @param iport - Port
     */
    public void jacDisconnected(int iport) {
        LoggerMediator.logDebug("Calling jacDisconnected for port " + iport);
        synchronized (this){
            loaderList.remove( new Integer(iport));
        }
        try {                                    
            appletWindow.call("jacDisconnected",null);
        }catch (Exception e){
            LoggerMediator.DEFAULT_STREAM.println(e.getMessage());
        }

    }
    
    public void jacSwitched(int fromIport, int toIport) {
        LoggerMediator.logDebug("Calling jacSwitched from port " + fromIport + " to port "+ toIport);
        synchronized (this) {
            // The loader is moved to the new port key and marked status 1; any loader already on
            // toIport is replaced.
            RemoteConsoleLoader l = (RemoteConsoleLoader) loaderList.remove(new Integer(fromIport));
            if (l != null) {
                l.setPortIndex(toIport);
                l.setStatus(1);
                loaderList.put(new Integer(toIport),l);
            }
        }

    }

    
    /** Getter */
    public String getChannelName() {
        return channelName;
    }
    
    /** Setter */
    public void setChannelName(String channelName) {
        this.channelName = channelName;
    }
    
    /** Getter */
    public int getFromPort() {
        return fromPort;
    }
    
    /** Setter */
    public void setFromPort(int fromPort) {
        this.fromPort = fromPort;
    }
    
    /** Getter */
    public int getIsSwitch() {
        return isSwitch;
    }
    
    /** Setter */
    public void setIsSwitch(int isSwitch) {
        this.isSwitch = isSwitch;
    }
    
    /** Getter */
    public int getPort() {
        return port;
    }
    
    /** Setter */
    public void setPort(int port) {
        this.port = port;
    }

	/**
	 * Method to get drives available  
	 *
	 */
	public static ArrayList getDrivesAvailable() {
	    return drivesAvailable;
	}

	/**
	 * Method to get drives available  
	 *
	 */
	public static ArrayList getDrives2Available() {
	    return drives2Available;
	}
	
	 /**
     * Broadcast the new keyboard type to all instances of Remote Console
     */
    public void broadCastKeyboardType(Locale locale) throws IOException {
        synchronized (this) {
            // A CC launch has a single loader in the field. Otherwise every loader in loaderList
            // is updated except those with status 2 or 4. The local variable in the loop hides the
            // field.
            if(isCCLaunched() && loader!= null){
                loader.keyBoardTypeChanged(locale);
            	
            	LoggerMediator.logDebug("CC Launch - Changing keyboard locale to " + locale);            
            }else{
	            Iterator iter = loaderList.values().iterator();
	            while (iter.hasNext()){
	                RemoteConsoleLoader loader = (RemoteConsoleLoader)(iter.next());
	                if (loader.getStatus() != 2 && loader.getStatus() != 4){
	                    LoggerMediator.logDebug("Changing keyboard locale to " + locale+" of "+loader.getPortIndex());
	                    loader.keyBoardTypeChanged(locale);
	                }
	            }
            }          
        }
    }

    /** Getter */
    public String getPortPermission() {
        return portPermission;
    }
    
    /** Getter */
    public String getPortType() {
        return portType;
    }
    
    /** Getter */
    public HashMap getLoaderList(){
        return loaderList;
    }
    
    /**
     * @return boolean true if this CIM supports VM.
     */
    public boolean isVMAvailableOnCim(String portType){
        boolean rVal = false;
        // The argument is matched case-insensitively against VM, VKP-VM, KVM and DUAL-VM. The
        // result is false whenever this.portType is null or empty, whatever the argument.
        portType = portType.toUpperCase();
        if(this.portType != null && !this.portType.equals("")){
            //Read VM_TYPE from HTML or from JAC, AND its value corresponds to VM-based.
            rVal = portType.equals("VM") || 
                           portType.equals("VKP-VM")||
                           portType.equals("KVM") ||
                           portType.equals("DUAL-VM");                           
        }
	    return rVal;
    }
    /**
     * @return boolean true if the VM Permissions string is long enough and its second character is not 'n'
     * 
     */    
    public boolean isVMPermissionString(){
        boolean rVal = false;
		String str = "";
		int nPort = 0;
		if(this.portPermission != null && !this.portPermission.equals(""))
        {
			// At least 3 characters are required. Only the second character is tested: "ynx" gives
			// false, and any other second letter gives true.
			if(this.portPermission.length() > 2)
			{
				str = this.portPermission.substring(1,2).toLowerCase();
				rVal = !"n".equals(str);				
				if(rVal == false)
				{					
					LoggerMediator.DEFAULT_STREAM.println("VM Permissions Not Available for "+" port :"+this.port);
				}
				else
				{
					LoggerMediator.DEFAULT_STREAM.println("VM Permission "+" Available for "+" port :"+this.port);
				}
					
			}
			else
			{
				LoggerMediator.DEFAULT_STREAM.println("VM Permissions format not correct for "+" port :"+this.port);
			    rVal = false;
			}

		}
        else
        {
		    LoggerMediator.DEFAULT_STREAM.println("VM Permissions is Empty "+" for Port :"+this.port);
            rVal = false;
        }
	    return rVal;
    }

    /** Getter */    
    public static boolean isInitFlag() {
        return initFlag;
    }

    /** Setter */    
    public static void setInitFlag(boolean flag) {
        initFlag = flag;
    }

    /** Getter */    
    public static boolean isInit2Flag() {
        return init2Flag;
    }

    /** Setter */    
    public static void setInit2Flag(boolean flag) {
        init2Flag = flag;
    }
}
