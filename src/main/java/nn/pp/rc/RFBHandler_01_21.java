/*
 * Runs a remote-console session over the RFB protocol. The constructors or init create an
 * RFBproto_01_21 and a renderer. processProtocol then sends encodings and the pixel format, sizes
 * the canvas and loops over server message types, passing each to a reader on rfbProto and pushing
 * the results into the renderer (rdr), the console component (scp), chat, video settings and the
 * forensic panel. Parsed state such as framebuffer size, rectangle headers, connection flags and
 * OSD state sits in rfbProto fields, so each read call must come before its fields are used.
 * Outgoing keyboard, KVM-switch and session-playback commands write straight through rfbProto.
 */
package nn.pp.rc;

import java.awt.Dimension;
import java.awt.Toolkit;
import java.io.IOException;
import java.io.PrintStream;
import java.util.Date;

/**
 * RFB handler that talks to the server through an RFBproto_01_21 instance.
 */
public class RFBHandler_01_21 extends RFBHandler {

	/* Actual RFB protocol */
	RFBproto_01_21 rfbProto;

    /* Framebuffer size */
   Dimension mysize;

   /**
    * Interval handed to the repaint timer built in loadClasses.
    */
   static final int REPAINT_TIMEOUT = 300;

  /**
   * Sequence number for debug timestamp lines; it only advances in readSpTimestamp while sasDebug
   * is true and a forensic panel exists.
   */
  private int no = 0;

  /* Frames counted and time measured across screen updates for fps reporting */
  private int nFrame = 0;
  /**
   * readScreenUpdate treats the value from sw.stop() as milliseconds and restarts the watch after
   * each ten-frame report.
   */
  private StopWatch sw = new StopWatch();
  /**
   * When true, readSpTimestamp prints a numbered line for each timestamp it forwards to the
   * forensic panel.
   */
  static boolean sasDebug = false;
	
	/**
     * Creates a handler from an existing RCHandler without the G2 renderer.
     * @param rcHandler
     * @param rfbProfile
     */
    public RFBHandler_01_21(RCHandler rcHandler, RFBProfile rfbProfile) {
        // Same as the three-argument form with useG2Renderer false.
        this(rcHandler, rfbProfile, false);
    }

    /**
     * Creates a handler from an existing RCHandler.
     * @param rcHandler
     * @param rfbProfile
     * @param useG2Renderer
     */
    public RFBHandler_01_21(RCHandler rcHandler, RFBProfile rfbProfile, boolean useG2Renderer) {
    	super(rcHandler, rfbProfile, useG2Renderer);
        loadClasses(); // Load important classes
    }

    
    /**
     * Creates a handler from the given UI components without the G2 renderer.
     */
    public RFBHandler_01_21(IServerConsoleComponent console, 
    		                                    IRCCanvas Canvas,
                                                  ChatFrame Chat,
                                                  TrafficMonitor Monitor,
                                                  VideoSettingsFrame Vsframe,
                                                  MouseHandler Scp, 
                                                  MouseHandler Ovp,
                                                  PrintStream printStream,
                                                  RFBProfile Profile) {
        this(console, Canvas, Chat, Monitor, Vsframe, Scp, Ovp, printStream, Profile, false);
    }

    /**
     * Creates a handler from the given UI components.
     * @param useG2Renderer
     */
    public RFBHandler_01_21(IServerConsoleComponent console, 
    		                                    IRCCanvas Canvas,
                                                  ChatFrame Chat,
                                                  TrafficMonitor Monitor,
                                                  VideoSettingsFrame Vsframe,
                                                  MouseHandler Scp, 
                                                  MouseHandler Ovp,
                                                  PrintStream printStream,
                                                  RFBProfile Profile, 
                                                  boolean useG2Renderer) {
            super(console, Canvas, Chat, Monitor, Vsframe, Scp, Ovp, printStream, Profile, useG2Renderer);
            // Turns on the monitor's frame counter, which readScreenUpdate bumps once per
            // framebuffer update.
            Monitor.enableFPS(true);
            loadClasses(); // Load important classes
    }
    
    /**
     * Creates an uninitialized handler; init must be called before use.
     */
    public RFBHandler_01_21(){
    	// Does not call loadClasses, so rfbProto stays null until one of the init methods runs.
    	super();
    }

    /**
     * Initializes the handler without the G2 renderer.
     */
    @Override
    public void init(IServerConsoleComponent console, 
          IRCCanvas Canvas,
          ChatFrame Chat,
          TrafficMonitor Monitor,
          VideoSettingsFrame Vsframe,
          MouseHandler Scp, 
          MouseHandler Ovp,
          PrintStream printStream,
          RFBProfile Profile){
    	// Same as the full init with useG2Renderer false.
    	this.init(console, Canvas, Chat, Monitor, Vsframe, Scp, Ovp, printStream, Profile, false);
    }
    
    /**
     * Setup path for handlers built with the no-argument constructor: it stores the renderer flag,
     * wires the components and builds the protocol object. loadClasses always creates a fresh
     * RFBproto_01_21, so any socket or protocol version already on the handler is copied onto it
     * afterwards.
     */
    @Override
    public void init(IServerConsoleComponent console, 
            IRCCanvas Canvas,
            ChatFrame Chat,
            TrafficMonitor Monitor,
            VideoSettingsFrame Vsframe,
            MouseHandler Scp, 
            MouseHandler Ovp,
            PrintStream printStream,
            RFBProfile Profile,
            boolean useG2Renderer){
    	this.useG2Renderer = useG2Renderer;
        setClasses(console, Canvas, Chat, Monitor, Vsframe, Scp, Ovp, printStream, Profile);
        Monitor.enableFPS(true);
        loadClasses(); // Load important classes
    	// A null socket leaves the new protocol object without one.
    	if(this.sock!=null){
    		this.rfbProto.setSocket(this.sock);
    	}
    	// The version is copied only when both parts differ from -1; if either is -1, nothing is
    	// copied.
    	if(this.versionMajor != -1 && this.versionMinor != -1){
    		this.rfbProto.setProtocolVersion(this.versionMajor, this.versionMinor);
    	}
    }
    
    
    /**
     * Creates the protocol instance, shares it with the superclass fields,
     * loads the renderer matching the profile's encoding and creates the repaint timer.
     */
    private void loadClasses(){
        //intiate new instance of RFBProto
        rfbProto = new RFBproto_01_21(profile, logger, this);
        // Both inherited fields point at the same object as this.rfbProto, so superclass code and
        // this class drive one protocol instance.
        super.rfbProto = this.rfbProto;
        proto = this.rfbProto;
        //init encoding for profile set encodings
        int encodingBits = (profile.encoding.needsTrueColor()) ? 16 : 8;
        // Renderer depth is 16 bits when the profile's encoding needs true color, otherwise 8.
        // sendFormatAndEncodings applies the same rule, and handleAckPixelFormat later reloads the
        // renderer with the depth the server acknowledged.
        loadRFBRenderer(encodingBits);
        // readScreenUpdate starts this timer before reading an update and stops it afterwards,
        // repainting mid-update whenever repaint_scheduled is set.
        repaint_timer = new GenericTimer(REPAINT_TIMEOUT, this, scp);
    }

    /**
     * Logs the mode, a translated "terminated" label and the reason text that RFBproto maps from
     * quitType.
     */
    protected void showQuitMsg(int quitType){
      logger.println(mode() + ": " + T.__("terminated") + ": "
                       + RFBproto.getQuitReasonMsg(quitType));
    }

    /**
     * Acts only when a forensic panel exists and rfbProto has both session start and end. It sends
     * one SpEvent carrying those times, then sends the same object again after calling played() on
     * it.
     */
    private void changeSpTimes()
    {
      if(forensicPanel != null &&
	 rfbProto.start != null &&
	 rfbProto.end != null)
	{
	  SpEvent spEvent = new SpEvent();
	  spEvent.setSessionTimes(rfbProto.start, rfbProto.end);
	  forensicPanel.handleSpEvent(spEvent);
	  spEvent.played();
	  forensicPanel.handleSpEvent(spEvent);
	}
 
    }

    /**
     * The session info is read from the stream whether or not a panel exists, which keeps the
     * stream aligned; the frame title is always set from its host name and address.
     */
    private void handleSpSessionInfo()
      throws IOException
    {
      RecordedSessionInfo info = rfbProto.readSessionInfo();
      if(forensicPanel != null)
	{
	  forensicPanel.setSessionInfo(info);
	}
      scp.setFrameTitle("Replaying " + 
			info.hostName  + " (" +
			info.hostAddress + ")");
    }

    /**
     * IOExceptions are printed and rethrown to the caller. Any other exception is only printed,
     * and the method then returns normally.
     */
    protected void establishConnection() throws IOException
    {
      try 
	{
	  LoggerMediator.log("establishConnection Started");
	  rfbProto.establishConnection();

	  // The keyboard layout received during the handshake is applied before any server message is
	  // processed.
	  scp.setSoftKbdLayout(rfbProto.kbdlayout);
	  
	  // Flag bits: 2 is sas, 4 is replay, 8 is localOnly, and bits 4-5 hold kbdMode. The
	  // forensic button is added only if bit 1 or bit 2 is set. For example, flags 0x16 give
	  // sas, replay, not localOnly, and kbdMode 1 (noKbd).
	  if((rfbProto.connectionFlags & 6) != 0)
	    {
	      boolean localOnly = (rfbProto.connectionFlags & RFBproto.ConnectionFlagSasLocalOnly) != 0;
	      boolean sas       = (rfbProto.connectionFlags & RFBproto.ConnectionFlagSasSw) != 0;
	      // kbdMode is a multi-bit field: the flags are shifted right and then masked, and noKbd
	      // compares the result with the no-keyboard value.
	      int kbdMode = (rfbProto.connectionFlags >> RFBproto.ConnectionFlagSasKbdShift) & RFBproto.ConnectionFlagSasKbdMask;
	      boolean noKbd     = kbdMode == RFBproto.ConnectionFlagSasKbdNoKbd;
	      boolean replay    = (rfbProto.connectionFlags & RFBproto.ConnectionFlagSp) != 0;
	      // addForensicButton may return null, in which case forensicPanel stays null and every
	      // later panel update in this class is skipped.
	      forensicPanel = scp.addForensicButton(sas, localOnly, noKbd, replay);
	      if(forensicPanel != null)
		forensicPanel.setRCHandler(this);
	      // Does nothing unless both session times are already known.
	      changeSpTimes();
	    }
	  
	  LoggerMediator.log("establishConnection Finished");
	} 
      catch(IOException e1)
	{
	  e1.printStackTrace();
	  throw e1;
	}
      catch(Exception e2)
	{
	  // Non-IO failures are swallowed, so the caller cannot tell this case from success.
	  e2.printStackTrace();
	}
    }

    public void writeKeyboardEvent(int key) throws IOException
    {
	rfbProto.writeKeyboardEvent(key);
    }
    
    public void writeKvmSwitchEvent(short port) throws IOException
    {
	rfbProto.writeKvmSwitchEvent(port);
    }

    private void processFbFormatUpdate(boolean initial){
      // initial is true only for the first call from processProtocol; handleServerFbFormat passes
      // false.
      mysize = new Dimension(rfbProto.framebufferWidth, rfbProto.framebufferHeight);
      canvas.adjustSize(mysize, initial);
    }

    protected void parseServerCommand()
    {
	// Nothing happens unless both the command and its parameters were read.
	if(rfbProto.serverCommand != null && rfbProto.serverCommandParams != null)
	{
		// Only the key is lowercased before matching. exclusive_mode compares its value exactly,
		// so only "active" turns the mode on and any other spelling, such as "Active", turns it
		// off.
		String k = rfbProto.serverCommand.toLowerCase();
		String v = rfbProto.serverCommandParams; 
		
		LoggerMediator.logDebug("Key: " + k + " Value: " + v);
		
		if(k.equals("exclusive_mode"))
	    {
	    	if(v.equals("active"))
	    	{	    		
	    		scp.setExclusiveMode(true);
	    	}
	    	else
	    	{
	    		scp.setExclusiveMode(false);
	    	}
	    	
	    }
	    else if(k.equals("rc_users"))
	    {
		LoggerMediator.DEFAULT_STREAM.println("rc_users: " + v);
		// A non-numeric value throws NumberFormatException, which this method does not catch.
		scp.setShareMode(Integer.parseInt(v));
	    }
	    else if(k.equals("wlan_quality"))
	    {
	    	scp.setWLANQuality(Integer.parseInt(v));
	    }
	    else if(k.equals("support_mouse_absolute"))
	    {	    	
	    	// The three support_mouse_* keys compare case-insensitively: "yes" means supported and
	    	// any other value means not supported.
	    	if(v.toLowerCase().equals("yes"))
	    	{
	    		scp.setIsAbsoluteMouseSupported(true);
	    	}
	    	else
	    	{
	    		scp.setIsAbsoluteMouseSupported(false);
	    	}    	    	
	    }
	    else if(k.equals("support_mouse_auto"))
	    {
	    	if(v.toLowerCase().equals("yes"))
	    	{
	    		scp.setIsIntelligentMouseSupported(true);
	    	}
	    	else
	    	{
	    		scp.setIsIntelligentMouseSupported(false);
	    	}   		
	    }
	    else if(k.equals("support_mouse_direct"))
	    {
	    	if(v.toLowerCase().equals("yes"))
	    	{
	    		scp.setIsStandardMouseSupported(true);
	    	}
	    	else
	    	{
	    		scp.setIsStandardMouseSupported(false);
	    	}   	    		
	    }	    
	    else if(k.equals("current_mouse_mode"))
	    {
	    	// Modes map to numbers: absolute 0, auto 1, direct 2. Any other value leaves the
	    	// current mode unchanged.
	    	if(v.toLowerCase().equals("absolute"))
	    	{
	    		scp.setMouseMode(0);
	    	}
	    	else if(v.toLowerCase().equals("auto"))
	    	{
	    		scp.setMouseMode(1);
	    	}
	    	else if(v.toLowerCase().equals("direct"))
	    	{
	    		scp.setMouseMode(2);
	    	}
	    }
	    else if(k.equals("capslockled"))
	    {
	    	// The lock LEDs read "on" in any case as lit; every other value, including an empty
	    	// string, clears them.
	    	if(v.toLowerCase().equals("on"))
	    	{
	    		scp.setCapsLockStatus(true);
	    	}
	    	else
	    	{
	    		scp.setCapsLockStatus(false);
	    	}
	    }
	    else if(k.equals("numlockled"))
	    {
	    	if(v.toLowerCase().equals("on"))
	    	{
	    		scp.setNumLockStatus(true);
	    	}
	    	else
	    	{
	    		scp.setNumLockStatus(false);
	    	}
	    }
	    else if(k.equals("scrolllockled"))
	    {
	    	if(v.toLowerCase().equals("on"))
	    	{
	    		scp.setScrollLockStatus(true);
	    	}
	    	else
	    	{
	    		scp.setScrollLockStatus(false);
	    	}
	    }
	    else if(k.equals("devicename"))
	    {
	    	// The device name is passed on unchanged, without lowercasing.
	    	scp.setDeviceName(v);
	    }
	    else
	    {
	    	// Unknown keys are only logged and never raise an error.
	    	LoggerMediator.DEFAULT_STREAM.println("got unknown RFB command: " + k);
	    }
	}
    }

    /***
     * writes FrameBufferUpdateRequest to the server
     * @throws IOException
     */
    void sendFramebufferUpdateRequest() throws IOException {
        // Covers the whole padded framebuffer from the origin, using the padded width and height
        // from rfbProto.
        rfbProto.writeFramebufferUpdateRequest(0, 0,
        		                               rfbProto.framebufferWidthPadded,
        		                               rfbProto.framebufferHeightPadded,
                                               true);
    }
    
    /**
     * sends a full FrameBufferUpdateRequest to server
     * @throws IOException
     */
    void sendFullFramebufferUpdateRequest() throws IOException {
        rfbProto.writeFullFramebufferUpdateRequest();
    }

    /**
     * Reads new screen update from server
     * @throws IOException
     */
    protected void readScreenUpdate() throws IOException {
		int j;

		// The timer runs only while this update is being read and drawn.
		repaint_timer.start();
		rfbProto.readFramebufferUpdate();

		// Counts one frame per update message, however many rectangles it holds.
		tmoni.increaseFPSCount();

		rfbProto.prepareUpdate();
		for (j = 0; j < rfbProto.updateNRects; j++) {
			// Each rectangle's header must be read before its position, size and encoding fields
			// are valid.
			rfbProto.readFramebufferUpdateRectHdr();
			rfbProto.prepareUpdateRect();

			// Dispatch uses only the low 8 bits, so an encoding value of 0x105 is handled as 5.
			// drawLRLERect still receives the unmasked value.
			int encoding = rfbProto.updateRectEncoding & 0xFF;
			switch (encoding) {

			case RFBproto.EncodingRaw:
				rdr.drawRawRect(rfbProto.updateRectX, rfbProto.updateRectY,
						rfbProto.updateRectW, rfbProto.updateRectH,
						rfbProto.bigEndian);
				break;

			case RFBproto.EncodingCopyRect:
				// CopyRect carries its source coordinates after the header, so they are read
				// before drawing.
				rfbProto.readCopyRect();
				rdr.drawCopyRect(rfbProto.copyRectSrcX,
						rfbProto.copyRectSrcY, rfbProto.updateRectX,
						rfbProto.updateRectY, rfbProto.updateRectW,
						rfbProto.updateRectH);
				break;

			case RFBproto.EncodingHextile:
				rdr.drawHextileRect(rfbProto.updateRectX,
						rfbProto.updateRectY, rfbProto.updateRectW,
						rfbProto.updateRectH, rfbProto.bigEndian);
				break;

			case RFBproto.EncodingTight:
				rdr.drawTightRect(rfbProto.updateRectX,
						rfbProto.updateRectY, rfbProto.updateRectW,
						rfbProto.updateRectH);
				break;
			case RFBproto.EncodingUseTightCache:
				rdr.drawTightCachedRect(rfbProto.updateRectX,
						rfbProto.updateRectY, rfbProto.updateRectW,
						rfbProto.updateRectH);
				break;

			case RFBproto.EncodingRawVSC:
				rdr.drawRawVSCRect(rfbProto.updateRectX,
						rfbProto.updateRectY, rfbProto.updateRectW,
						rfbProto.updateRectH, rfbProto.bigEndian);
				break;

			case RFBproto.EncodingLRLESoft:
			case RFBproto.EncodingLRLEHard: {
				/*
				 * Read the hardware encoder size first and skip its
				 * padding after the rectangle
				 */
				int count = rfbProto.readHWencSize();

				rdr.drawLRLERect(rfbProto.updateRectEncoding,
						rfbProto.updateRectX, rfbProto.updateRectY,
						rfbProto.updateRectW, rfbProto.updateRectH);

				// Skips the hardware encoder's trailing padding, using the size read for this
				// rectangle before drawing.
				rfbProto.readHWencPadding(count);
				break;
			}

			case RFBproto.EncodingJpeg:
				rdr.drawJpegRect(rfbProto.updateRectX, rfbProto.updateRectY,
						rfbProto.updateRectW, rfbProto.updateRectH);
				break;

			default:
				// An unrecognized encoding aborts the update, and because the exception
				// propagates, it ends processProtocol as well.
				throw new IOException(
						"Unknown RFB rectangle encoding " + rfbProto.updateRectEncoding);
			}
			// A repaint requested while rectangles are still arriving is done at once, and the
			// flag is cleared so it fires only once.
			if (repaint_scheduled) {
				rdr.repaint();
				repaint_scheduled = false;
			}
		}
		// The timer is stopped and a final repaint always runs after the last rectangle.
		repaint_timer.stop();
		rdr.repaint();
		// Every ten frames while fps is on, throughput is logged. For example, ten frames in 500
		// ms log fps=20.0 and t=50ms. A zero elapsed time is raised to 1 to avoid dividing by
		// zero.
		if (fps && ++nFrame == 10) {
			long t = sw.stop();
			if (t == 0)
				t = 1;
			logger.println(" fps=" + 1000.0 * (float) nFrame / (float) t + " t="
					+ (t / nFrame) + "ms" + " c=" + nFrame);
			sw.start();
			nFrame = 0;
		}
    }

    /**
     * Reads the depth the server accepted and reloads the renderer at that depth. It then
     * reapplies the profile's tight-cache setting to the renderer and requests a full update so
     * the screen is redrawn in the new format.
     */
    protected void handleAckPixelFormat() throws IOException
    {
      rfbProto.readAckPixelFormat();
      loadRFBRenderer(rfbProto.ack_bitsPerPixel);
      rdr.enableTightCache(profile.encoding.isTightCacheUsed());
      rfbProto.writeFullFramebufferUpdateRequest();
    }

    protected void handleScreenUpdate() throws IOException
    {
	// After a format change, the new encodings and pixel format go out with a full update request
	// instead of the usual incremental one, once this update (still in the old format) is read.
	if (pendingFormatChange) 
	{
	    readScreenUpdate();
	    sendFormatAndEncodings(true);
	    pendingFormatChange = false;
	} 
	else 
	{
	    // The message type has already been read, so this request is for the next update and goes
	    // out before the current update's body is read.
	    sendFramebufferUpdateRequest();
	    readScreenUpdate();
	}
    }

    protected void readSasEvent() throws IOException
    {
      // The event is always read so the stream stays aligned, even when no panel exists to receive
      // it.
      SasEvent sasEvent = rfbProto.readSasEvent();
      
      if(forensicPanel != null)
	{
	  forensicPanel.handleSasEvent(sasEvent);
	}
    }
      
    /*
     * Reads the new server framebuffer format, adjusts the canvas and
     * resizes the tight cache if the framebuffer size changed.
     */
    protected void handleServerFbFormat() throws IOException
    {
      // The old size is saved because readServerFbFormat overwrites these fields.
      int oldw = rfbProto.framebufferWidth;
      int oldh = rfbProto.framebufferHeight;

      rfbProto.readServerFbFormat();
      processFbFormatUpdate(false);
      
      // The tight cache is resized only when it is in use and either dimension changed. For
      // example, going from 1024x768 to 1280x1024 resizes it, while an unchanged size does not.
      if((profile.encoding.isTightCacheUsed()) &&
	 (oldw != rfbProto.framebufferWidth ||
	  oldh != rfbProto.framebufferHeight))
	rdr.setNewTightCacheSize();
      
      if(forensicPanel != null)
	{
	  forensicPanel.setFramebufferFormat(rfbProto.framebufferWidth, 
					     rfbProto.framebufferHeight,
					     rfbProto.bitsPerPixel);
	}
    }
    
  protected void readSpTimestamp() throws IOException
    {
      // The timestamp is always consumed; it is forwarded only when a forensic panel exists.
      Date ts = rfbProto.readSpTimestamp();
      
      if(forensicPanel != null)
	{
	  if(sasDebug)
	    LoggerMediator.DEFAULT_STREAM.println("Timestamp " + no++);
	  
	  SpEvent spEvent = new SpEvent();
	  spEvent.setReplayTime(ts);
	  forensicPanel.handleSpEvent(spEvent);
	}
    }

    
    /**
     * Sends the profile's encodings, reloads the renderer at the profile's depth and has the
     * renderer send the pixel-format message. processProtocol passes false at startup;
     * handleScreenUpdate passes true after a format change to get a full redraw.
     */
    public void sendFormatAndEncodings(boolean needRequest) throws IOException{
        int[] encodings = profile.encoding.getRFBEncodings(true);
        rfbProto.writeSetEncodings(encodings, encodings.length);
        int encodingBits = (profile.encoding.needsTrueColor()) ? 16 : 8;
        loadRFBRenderer(encodingBits);
        // The pixel-format message comes from the renderer, which is why the renderer is reloaded
        // first.
        rdr.sendPixelMsg();
        if(needRequest)
        	rfbProto.writeFullFramebufferUpdateRequest();
    }
    
       void readSpCommand() throws IOException
    {
      rfbProto.readSpCommand();
      // Only play, pause and stop reach the panel; any other command value is read and ignored.
      switch (rfbProto.spCommand)
	{
	case RFBproto.SpCommandPlay:
	case RFBproto.SpCommandPause:
	case RFBproto.SpCommandStop:
	  if(forensicPanel != null)
	    forensicPanel.handleSpEvent(new SpEvent(rfbProto.spCommand));
	  break;
	}
    }

    
      /**
       * Main message loop: reads and dispatches server messages until
       * interrupted or a quit notification arrives.
       * @return always -1
       * @throws IOException
       */
      protected int processProtocol() throws IOException{
          // Startup order: encodings and format (without a request), then the initial canvas size,
          // then the renderer's update message, then the OSD state received during the handshake.
          sendFormatAndEncodings(false);
          logger.println(T.__("Console: rendering") + " " + rdr);
          processFbFormatUpdate(true);
          rdr.sendUpdateMsg();
          rdr.setOSDState(rfbProto.osdStateBlanking, 
                         rfbProto.osdStateMessage,
                         rfbProto.osdStateTimeout);
          scp.osdStateChanged(rfbProto.osdStateBlanking, 
                              rfbProto.osdStateMessage);

          protoLoop:
          while (!interrupt) {
            int msgType = rfbProto.readServerMessageType(true);
              switch (msgType) {
                case RFBproto.FramebufferUpdate:
                    handleScreenUpdate();
                    break;    
                case RFBproto.Bell:
                    Toolkit.getDefaultToolkit().beep();
                    break;
                case RFBproto.Notification:
                    // Every notification is delegated first; a quit notification then leaves the
                    // loop and the method returns -1.
                    INotificationEvent e = rfbProto.readNotification();
                    rfbProto.delegateNotification(e);
                    if(e.isQuit()) {
                        LoggerMediator.logDebug("Quit flag is true, quiting proto");
                    	break protoLoop;
                    }  
                  break;
                case RFBproto.UTFString:
                  if(chat != null)
                    chat.newMsg(rfbProto.readString());
                  break;
                case RFBproto.VideoSettingsEventS2C:
                  rfbProto.readVideoSettingsUpdate();
                  vsframe.updateVideoSettings(rfbProto.vs);
                  break;
                case RFBproto.VideoQualityEventS2C:
                  // The quality update is read from the stream, but nothing else uses it here.
                  rfbProto.readVideoQualityUpdate();
                  break;
                case RFBproto.KbdLayout:
                  rfbProto.readKbdLayout();
                  scp.setSoftKbdLayout(rfbProto.kbdlayout);
                  break;
                case RFBproto.OsdState:
                  rfbProto.readOsdStateMessage();
                  rdr.setOSDState(rfbProto.osdStateBlanking, 
                                 rfbProto.osdStateMessage,
                                 rfbProto.osdStateTimeout);
                  scp.osdStateChanged(rfbProto.osdStateBlanking, 
                                      rfbProto.osdStateMessage);
                  break;
                case RFBproto.AckPixelFormat:
                  handleAckPixelFormat();
                  break;
		case RFBproto.ServerFbFormat:
		  handleServerFbFormat();
		  break;
		case RFBproto.SasEventMsg:
		  readSasEvent();
		  break;
		case RFBproto.SasErrorMsg:
		  // The SAS error is read and not acted on here.
		  rfbProto.readSasError();
		  break;
		case RFBproto.SpTimestamp:
		  readSpTimestamp();
		  break;
		case RFBproto.SpSesionInfo:
		  handleSpSessionInfo();
		  break;

                case RFBproto.ServerCommand:
                  rfbProto.readServerCommand();
                  parseServerCommand();
                  break;
                case RFBproto.RCModeReply:
                  logger.println("RCModeReply not supported.");
                  break;
                case RFBproto.ConsoleMessage:
                  rfbProto.readConsoleMessage();
                  logger.println(rfbProto.message);
                  break;
                case RFBproto.PingRequest:
                	// Each ping request gets a reply with value 0. A failed reply is only logged,
                	// and the loop keeps running.
                	rfbProto.readPing();
                	try {
                	  rfbProto.writePingReply(0);
                	} catch (Exception ex){
                	  logger.println(T.__("Can't write pingresponse:") + " " + ex);
                	}
                  break;
                case RFBproto.PingReply:
                  rfbProto.readPing();
                  break;
                case RFBproto.BandwidthRequest:
                  // The read of the request body is bracketed between a stage-1 and a stage-2
                  // bandwidth tick.
                  rfbProto.writeBandwidthTick(RFBproto.BandwidthTickStage1);
                  rfbProto.readBandwidthRequest();
                  rfbProto.writeBandwidthTick(RFBproto.BandwidthTickStage2);
                  LoggerMediator.DEFAULT_STREAM.println("Bandwidth measurement done.");
                  break;
                case RFBproto.VMShareTable:
                	rfbProto.readVMShareTable();
                	scp.setVMShareTable(rfbProto.vmShareTable);
                	break;
                	
                case RFBproto.VMMountsResponse:
                	rfbProto.readVMMountResponse();
                	scp.setVMMountsResponse(rfbProto.vmMountResponse);
                	break;
              	
                case RFBproto.SpCommand:
                	readSpCommand();
                	break;
                case RFBproto.SpSetSessionTimes:
                	rfbProto.readSpSessionTimes();
                	changeSpTimes();
                	break;    
                default:
                  // An unknown message type ends the loop with an IOException to the caller.
                  throw new IOException(T.__("Unknown RFB message type") + " " + msgType);
              }
          }
          // Reached only when interrupt is set or a quit notification arrives.
          LoggerMediator.logDebug("Handler thread " + this.getName() + " stopped");
          return -1;
  }
    
    public void sendPlay() throws IOException
    {
      rfbProto.sendSpCommand(RFBproto.SpCommandPlay);
    }

    public void sendPause() throws IOException
    {
      rfbProto.sendSpCommand(RFBproto.SpCommandPause);
    }

    public void sendStop() throws IOException
    {
      rfbProto.sendSpCommand(RFBproto.SpCommandStop);
    }

    public void sendSpeed(int speed) throws IOException
    {
     // The speed goes out as the command's first parameter, with 0 as the second.
     rfbProto.sendSpCommand(RFBproto.SpCommandSetSpeed, speed, 0);
    }

    public void sendSeek(Date timestamp) throws IOException
    {
      // Seeking sends a playback timestamp rather than a playback command.
      rfbProto.sendSpTimestamp(timestamp);
    }

}
