/*
 * Top-level window that holds a console panel in its centre. All three constructors build a window
 * title and then call initialize, which stores the shared references and can load a drive
 * redirection panel. The drive redirection and forensic panels are loaded by class name through
 * the supplied class loader and added north or south on demand. A close request goes to rcLoader
 * when one was given; otherwise close tears the window down and then the on-close URL step runs.
 */
package nn.pp.rc;

import java.applet.AppletContext;
import java.awt.AWTEvent;
import java.awt.BorderLayout;
import java.awt.Frame;
import java.awt.event.WindowEvent;
import java.lang.reflect.Constructor;
import java.net.MalformedURLException;
import java.net.URL;
import java.text.MessageFormat;

public class ServerConsoleFrame extends Frame
{
	private ServerConsolePanelBase panel;
    private CloseablePanel drvRedirPanel;
	private URL    onCloseURL = null;
	private String onCloseURLTarget = null;
	private AppletContext appletContext = null;
	private URL codeBase;
	private ClassLoader classLoader;
	private RFBProfile profile;
    private ForensicPanel forensicPanel;
	/**
	 * Set when a WINDOW_CLOSING event arrives; volatile so other threads read the current value
	 * through isWindowClosing.
	 */
	private volatile boolean isWindowClosing = false; 
    /**
     * Stays null for the first constructor; when set, it takes over the whole closing path in
     * processWindowEvent.
     */
    private RemoteConsoleLoader rcLoader = null;

	//Constructs a ServerConsoleFrame.  If codeBase is non-null, 
	//relative URLs are resolved relative to codeBase.
	public ServerConsoleFrame(URL codeBase, 
								AppletContext cxt,
								ClassLoader classLoader, 
								RFBProfile profile, 
								String title, 
								String portnum, 
								ServerConsolePanelBase container,
								String consoleName)
	{
		// Example: title "Remote", consoleName "Srv" and portnum "3" give "Remote Srv (" plus
		// T.__("Port") plus " 3)"; an empty portnum drops the bracketed part.
		super(title + " " + consoleName + (portnum.equals("") ? "" : (" (" + T.__("Port") + " " + portnum + ")"))); 

		initialize(container, codeBase, classLoader, cxt, profile);
	}
    public ServerConsoleFrame(URL codeBase, 
                                AppletContext cxt,
                                ClassLoader classLoader, 
                                RFBProfile profile, 
                                String title, 
                                String portnum, 
                                ServerConsolePanelBase container,
                                String consoleName, RemoteConsoleLoader rcLoader)
    {
        super(title + " " + consoleName + (portnum.equals("") ? "" : (" (" + T.__("Port") + " " + portnum + ")"))); 

        initialize(container, codeBase, classLoader, cxt, profile);
        
        // Assigned after initialize, which does not read rcLoader.
        this.rcLoader = rcLoader;
    }

	public ServerConsoleFrame(URL codeBase, 
                            AppletContext cxt,
                            ClassLoader classLoader, 
                            RFBProfile profile, 
                            String title, 
                            String host, 
                            ServerConsolePanelBase container, RemoteConsoleLoader rcLoader)
{
   	// An empty host leaves just the title; otherwise the formatted connecting text is put in front
   	// of it.
   	super( (host.equals("") ? "" : (MessageFormat.format(T.__("Connecting to {0}... - "), host) )) + title);

   	initialize(container, codeBase, classLoader, cxt, profile);
   	
   	this.rcLoader = rcLoader;
}

/**
 * Every constructor calls this exactly once. It adds the console panel at CENTER and enables
 * window events so processWindowEvent receives them.
 */
public void initialize(ServerConsolePanelBase container,  //initializes into constructors
							URL codeBase, 
							ClassLoader classLoader, 
							AppletContext cxt,
							RFBProfile profile)
	{
		this.panel = container;
		this.codeBase = codeBase;
		this.classLoader = classLoader;
		this.profile = profile;
		this.appletContext = cxt;
		enableEvents(AWTEvent.COMPONENT_EVENT_MASK | AWTEvent.CONTAINER_EVENT_MASK | AWTEvent.FOCUS_EVENT_MASK | AWTEvent.KEY_EVENT_MASK | AWTEvent.WINDOW_EVENT_MASK | AWTEvent.ACTION_EVENT_MASK);
    	add(panel, BorderLayout.CENTER);

 		// Drive redirection is attempted only when the profile asks for it; if loading fails, the
 		// panel's button is hidden instead.
 		if (profile.driveRedirection)
		{
	        drvRedirPanel = loadDrvRedirPanel(classLoader, codeBase, profile);

			if ( drvRedirPanel != null )
			{
    	        panel.setDrvRedirPanel(drvRedirPanel);
			}
			else
			{
    	        System.out.println("Could not load Drive Redirection classes.");
                panel.hideDrvRedirButton();
            }
		}
	}

	/**
	 * Does nothing when no drive redirection panel was loaded.
	 */
	void showDriveRedirection(boolean show)
	{
		if (drvRedirPanel == null)
			return;

		if (show)
		{
			// show the drive redirection panel
    		add(drvRedirPanel, BorderLayout.NORTH);
    		drvRedirPanel.open(this);
		}
		else
    		remove(drvRedirPanel);

    	// The console is asked to adjust its size before pack, so the frame is resized after the
    	// north panel is added or removed.
    	panel.console.forceAdjustSize();
    	pack();
	}

    /**
     * Shows or hides the forensic panel in the SOUTH slot; it does nothing until addForensicPanel
     * has loaded one.
     */
    void showForensic(boolean show)
    {
        if (forensicPanel == null)
            return;

        if (show)
        {
            // show the forensic panel
            add(forensicPanel, BorderLayout.SOUTH);
            forensicPanel.show();
        }
        else 
        {
            remove(forensicPanel);
            forensicPanel.hide();
        }

        pack();
    }

/**
 * Cached lazily by close so the lookup happens only once.
 */
static Class frameClass;

	public void close()
	{
        // on Mac the frame is shown first before it is hidden
        if (Util.isMac())
            show();
        
        // Hiding comes before the state reset and teardown below.
        hide();
		if (frameClass == null)
			frameClass = classForName("java.awt.Frame");

		// reset the frame state via reflection
		try {
			// setState(Frame.NORMAL) is found and called through reflection; any exception only
			// prints a message, and close continues.
			frameClass.getMethod("setState", new Class[] { int.class }).invoke(this, new Object[] { new Integer(Frame.NORMAL) } );
		} catch (Exception e) {
			System.out.println("setState failed: " + e.getMessage());
		}

		// Each owned panel is closed or hidden and then set to null, so a second close skips them.
		if (panel != null)
		{
            panel.close();
            panel = null;
		}

	if (drvRedirPanel != null)
	{
	    drvRedirPanel.close();
	    drvRedirPanel = null;
	}

    if (forensicPanel != null)
    {
        forensicPanel.hide();
        forensicPanel = null;
    }
    
		classLoader = null;
		appletContext = null;
		profile = null;
		rcLoader = null;
		
		// removeAll runs once the child panels are released, and dispose frees the native window
		// last.
		removeAll();

		dispose();
	}

	/**
	 * Because super.processWindowEvent is not called, registered WindowListeners do not receive
	 * these events; iconify and deiconify are consumed with no action.
	 */
	protected void processWindowEvent(WindowEvent ev)
	{
		if (ev.getID() == WindowEvent.WINDOW_CLOSING)
		{
			isWindowClosing = true;

            if (rcLoader != null)
            {
                // let the rcLoader handle everything
                rcLoader.destroy();
            }
            else
            {
                close();
                if ((onCloseURL != null) && (appletContext != null))
                {
                    if (onCloseURLTarget != null)
                        appletContext.showDocument(onCloseURL, onCloseURLTarget);
                    else
                        appletContext.showDocument(onCloseURL);
                }
            }
        }
        else if ( (ev.getID() == WindowEvent.WINDOW_ICONIFIED) 
                ||(ev.getID() == WindowEvent.WINDOW_DEICONIFIED) )
		{
		}
	}

	/**
	 * A relative string is resolved against codeBase. When codeBase is null nothing is stored, and
	 * on a malformed URL the error is logged and the previous values are kept.
	 */
	public void setOnCloseURL(String urlStr, String onCloseURLTarget)
	{
		if (codeBase != null)
		{
			try {
				onCloseURL = new URL(codeBase, urlStr);
				this.onCloseURLTarget = onCloseURLTarget;
			} catch (MalformedURLException mfue) {
				panel.logger.println(T.__("Console: OnCloseURL:") + " " + mfue);
			}
		}
	}

/**
 * Cached lazily by both panel loaders for the URL constructor parameter.
 */
static Class urlClass;

	/**
	 * Returns null unless the JVM reports Java 1.4 support, and initialize treats null as a load
	 * failure.
	 */
	private CloseablePanel loadDrvRedirPanel(ClassLoader classLoader, URL codeBase, RFBProfile profile)
	{
        CloseablePanel dp = null;

        if ( JVMVersionInfo.getJVMVersionInfo().isJava14() )
        	return new J14DrvRedirStaticLoader().loadDrvRedirPanel(classLoader, codeBase, profile);

        return dp;
	}
    class J14DrvRedirStaticLoader
	{
        public CloseablePanel loadDrvRedirPanel(ClassLoader classLoader, URL codeBase, RFBProfile profile)
        {
			CloseablePanel panel = null;

			try {
// Loaded without static initialisation through the given class loader; the constructor must take a
// URL and the profile's runtime class. Any exception is printed and null is returned.
Class cls = Class.forName("nn.pp.drvredir.DrvRedirPanel", false, classLoader);
Constructor ctor = cls.getConstructor(new Class[] {urlClass == null ? (urlClass = classForName("java.net.URL")) : urlClass, profile.getClass() });
panel = (CloseablePanel)ctor.newInstance(new Object[] { codeBase, profile });
} catch (Exception e) { System.out.println("loadDrvRedirPanel: " + e); e.printStackTrace();}

			return panel;
		}
    }
    /**
     * Returns null when the panel class cannot be loaded; in that case init is skipped.
     */
    ForensicPanel addForensicPanel(boolean sas,boolean localOnly,boolean noKbd,boolean replay, String kbdLayout)
    {
        // The panel is loaded only once and reused, but init runs on every call with the new flags
        // and keyboard layout.
        if (forensicPanel == null)
            forensicPanel = new J14ForensicStaticLoader().loadSasPanel(classLoader, codeBase);

        if (forensicPanel != null)
            forensicPanel.init(sas,localOnly,noKbd,replay,kbdLayout);

        return forensicPanel;
    }
    
    
    class J14ForensicStaticLoader
    {
        public ForensicPanel loadSasPanel(ClassLoader classLoader, URL codeBase)
        {
            ForensicPanel panel = null;

            try {
          Class cls = Class.forName("nn.pp.sara.SasForensicPanel", false, classLoader);
          // The constructor is matched on the runtime classes of the default keyboard and the
          // console panel's current mapping, which are also passed as arguments.
          Constructor ctor = cls.getConstructor(
              new Class[] {urlClass == null ? (urlClass = classForName("java.net.URL")) : urlClass,
                           ServerConsolePanelBase.defkbd.getClass(),
                           ServerConsoleFrame.this.panel.getCurMapping().getClass() });
          panel = (ForensicPanel)ctor.newInstance(new Object[] { codeBase, ServerConsolePanelBase.defkbd, ServerConsoleFrame.this.panel.getCurMapping() });
        } 
            catch (Exception e) 
        { 
            System.out.println("loadSasPanel: " + e); e.printStackTrace();
        }

        return panel;
        }
    }

/**
 * Read by callers to learn whether the user asked to close the window.
 */
public boolean isWindowClosing() {
	return isWindowClosing;
}

public void setWindowClosing(boolean isWindowClosing) {
	this.isWindowClosing = isWindowClosing;
}

    /**
     * Turns the checked ClassNotFoundException into a NoClassDefFoundError that carries it as the
     * cause, so callers need no try block.
     */
    static Class classForName(String name)
    {
        try {
            return Class.forName(name);
        } catch (ClassNotFoundException e) {
            throw (NoClassDefFoundError)new NoClassDefFoundError().initCause(e);
        }
    }

}
