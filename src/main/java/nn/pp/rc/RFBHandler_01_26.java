/*
 * Runs one remote console session over an RFB-style protocol. After the connection is set up,
 * processProtocol sends the pixel format and encodings and sizes the canvas. It then loops,
 * reading server message types until it is interrupted or a quit notification arrives. Framebuffer
 * updates are read one rectangle at a time and drawn by the renderer rdr according to each
 * rectangle's encoding. Server commands, keyboard layouts, OSD state, virtual media and video
 * settings are passed to scp and other UI parts, while replay messages go to the forensic panel if
 * one was created at connect time. Each constructor except the no-argument one, and both init
 * methods, run loadClasses, which builds the protocol object and renderer that the other methods
 * rely on.
 */
package nn.pp.rc;

import java.awt.Dimension;
import java.awt.Toolkit;
import java.io.IOException;
import java.io.PrintStream;
import java.util.Date;

public class RFBHandler_01_26 extends RFBHandler{
	/**
	 * Last framebuffer size handed to the canvas; a new Dimension replaces it on each format
	 * update.
	 */
	Dimension mysize;
	
	/**
	 * Same object that loadClasses also stores in super.rfbProto and proto, so code typed to the
	 * base class and this subclass share one protocol state.
	 */
	RFBproto_01_26 rfbProto;
	
	/**
	 * Timeout given to the repaint timer that loadClasses creates.
	 */
	final static int REPAINT_TIMEOUT = 300;
	
	/**
	 * Running counter used only in the timestamp debug lines printed when sasDebug is on.
	 */
	private int no = 0;
	
	/**
	 * Measures the time taken by each batch of ten frames when fps tracing is on; it is restarted
	 * after every report.
	 */
	private StopWatch fpsTime=new StopWatch(); //fps
	/**
	 * Frames counted since the last fps report; it goes back to 0 when it reaches 10.
	 */
	private int fpsCount=0;
	

	public RFBHandler_01_26(RCHandler scp, RFBProfile profile) {
		// Delegates with dummy mode off.
		this(scp, profile, false);
	}
	
	public RFBHandler_01_26(RCHandler scp, RFBProfile profile, boolean isDummyMode) {
		super(scp, profile, isDummyMode);
		loadClasses();
	}
	
	public RFBHandler_01_26(IServerConsoleComponent scp,
			IRCCanvas canvas, ChatFrame cf, TrafficMonitor tmoni, VideoSettingsFrame vsframe,
			MouseHandler mouseHandler, MouseHandler mouseHandler2, PrintStream logger, RFBProfile profile) {
		// Delegates with dummy mode off.
		this(scp, canvas, cf, tmoni, vsframe, mouseHandler, mouseHandler2, logger, profile, false);	
	}

	public RFBHandler_01_26(IServerConsoleComponent scp,
			IRCCanvas canvas, ChatFrame cf, TrafficMonitor tmoni, VideoSettingsFrame vsframe,
			MouseHandler mouseHandler, MouseHandler mouseHandler2, PrintStream logger, RFBProfile profile, boolean isDummyMode) {
		super(scp, canvas, cf, tmoni, vsframe, mouseHandler, mouseHandler2, logger, profile, isDummyMode);
		// Turns on frame counting in the traffic monitor, which readScreenUpdate feeds once per
		// framebuffer update.
		tmoni.enableFPS(true);
		loadClasses();
	}
	
	/**
	 * Leaves rfbProto, the renderer and the repaint timer unset, so one of the init methods must
	 * run before the handler is used.
	 */
	public RFBHandler_01_26() {
	}
	
	public void init(IServerConsoleComponent scp,
			IRCCanvas canvas, ChatFrame cf, TrafficMonitor tmoni, VideoSettingsFrame vsframe,
			MouseHandler mouseHandler, MouseHandler mouseHandler2, PrintStream logger, RFBProfile profile) {
		// Delegates with useG2Renderer false.
		init(scp, canvas, cf, tmoni, vsframe, mouseHandler, mouseHandler2, logger, profile, false);
	}
	
	public void init(IServerConsoleComponent scp,
			IRCCanvas canvas, ChatFrame cf, TrafficMonitor tmoni, VideoSettingsFrame vsframe,
			MouseHandler mouseHandler, MouseHandler mouseHandler2, PrintStream logger, RFBProfile profile, boolean useG2Renderer) {
		// Assigned before loadClasses runs, so the renderer loaded there is created after the flag
		// is set.
		this.useG2Renderer = useG2Renderer;
		setClasses(scp, canvas, cf, tmoni, vsframe, mouseHandler, mouseHandler2, logger, profile);
		tmoni.enableFPS(true);
		loadClasses();
		// loadClasses built a fresh protocol object, so a socket and protocol version the base
		// class already holds are copied into it; a version of -1 counts as unknown and is
		// skipped.
		if(sock!=null) rfbProto.setSocket(sock);
		if(versionMajor != -1 && versionMinor != -1)
			rfbProto.setProtocolVersion(versionMajor, versionMinor);
	}

	/**
	 * Builds a new protocol object and publishes it in three fields, then loads a 16-bit renderer
	 * if the encoding needs true color and an 8-bit one otherwise. Last, it creates the repaint
	 * timer; calling it again replaces all of these.
	 */
	private void loadClasses() {
		rfbProto = new RFBproto_01_26(profile, logger, this);
		super.rfbProto = rfbProto;
		proto = rfbProto;
		loadRFBRenderer(profile.encoding.needsTrueColor() ? 16 : 8);
		repaint_timer = new GenericTimer(REPAINT_TIMEOUT, this, scp);
	}

	
	
    protected void showQuitMsg(int code) {
		// Adds the text for the numeric quit code to the handler mode in the log.
		logger.println(mode()+": "+T.__("terminated")
				+": "+RFBproto.getQuitReasonMsg(code));
    }


    //
    // Current event timeline was changed. Notify forensic component about the
    // timeline bounds.
    //
	private void changeSpTimes() {
		// Acts only when a forensic panel exists and both timeline bounds are known.
		if (forensicPanel != null && rfbProto.start != null && rfbProto.end != null) {
			SpEvent timesEvent = new SpEvent();
			timesEvent.setSessionTimes(rfbProto.start, rfbProto.end);

			forensicPanel.handleSpEvent(timesEvent);
			// The same event is sent twice, the second time after played() has been called on it.
			timesEvent.played();
			forensicPanel.handleSpEvent(timesEvent);
		}
	}

	
    //
    // Handle replay session information message.  Just report it to the forensic
    // component and change our window title.
    //
	private void handleSpSessionInfo() throws IOException {
		// The session info is always read from the stream, even with no forensic panel, so the
		// next message starts at the right place.
		RecordedSessionInfo sessionInfo = rfbProto.readSessionInfo();

		if (forensicPanel != null) {
			forensicPanel.setSessionInfo(sessionInfo);
		}
		
		// The window title changes whether or not a forensic panel exists.
		scp.setFrameTitle("Replaying " + sessionInfo.hostName + " (" + sessionInfo.hostAddress + ")");
	}
	

	//
	// Establish connection. Initialize everything until first framebuffer
	// update.
	//
	protected void establishConnection() throws IOException {
		try {
			LoggerMediator.log("establishConnection Started");

			rfbProto.establishConnection();
			
			// Applies the keyboard layout learned during the handshake; later KbdLayout messages
			// replace it.
			scp.setSoftKbdLayout(rfbProto.kbdlayout);

			// Bits 1 and 2 (mask 6) decide whether a forensic button is added at all; bit 3 marks
			// local-only access, and bits 4-5 equal to 1 mean no keyboard. For example, flags 26
			// (16+8+2) give first flag true, localOnly true, noKbd true, last flag false. The shift
			// binds tighter than the mask, so this reads (flags >> 4) & 3.
			if ((rfbProto.connectionFlags & 6) != 0) {
	            boolean localOnly = (rfbProto.connectionFlags & RFBproto.ConnectionFlagSasLocalOnly) != 0;
	            boolean noKbd = (rfbProto.connectionFlags >> RFBproto.ConnectionFlagSasKbdShift & RFBproto.ConnectionFlagSasKbdMask) == RFBproto.ConnectionFlagSasKbdNoKbd;

				// addForensicButton may return null, so every later use of forensicPanel is
				// guarded.
				forensicPanel = scp.addForensicButton((rfbProto.connectionFlags & RFBproto.ConnectionFlagSasSw) != 0, localOnly, noKbd,
						(rfbProto.connectionFlags & RFBproto.ConnectionFlagSp) != 0);

				if (forensicPanel != null) {
					forensicPanel.setRCHandler(this);
				}

			    // Sends the initial timeline bounds if the handshake already supplied both of
			    // them.
			    changeSpTimes();
			}
			
			LoggerMediator.log("establishConnection Finished");
			
		} catch (IOException e) {
			// I/O failures are printed and rethrown to the caller.
			e.printStackTrace();
			throw e;
		} catch (Exception e) {
			// Any other exception is printed and swallowed, so establishConnection returns
			// normally.
			e.printStackTrace();
		}
	}

	
	public void writeKeyboardEvent(int i) throws IOException {
		rfbProto.writeKeyboardEvent(i);
	}

	public void writeKvmSwitchEvent(short port) throws IOException {
		rfbProto.writeKvmSwitchEvent(port);
	}
	
	
	private void processFbFormatUpdate(boolean onInit) {
		// Built from the unpadded width and height; onInit is true only for the first sizing in
		// processProtocol.
		mysize = new Dimension(rfbProto.framebufferWidth, rfbProto.framebufferHeight);
		canvas.adjustSize(mysize, onInit);
	}

	//
	// Applies a key/value command sent by the server.
	//

	protected void parseServerCommand() {
		
		// A command needs both a name and parameters, or it is ignored.
		if (rfbProto.serverCommand == null) return;
		if (rfbProto.serverCommandParams == null) return;

		// Only the key is lowercased here. The yes/no and on/off values are lowercased at each
		// test, but exclusive_mode needs exactly "active".
		String key = rfbProto.serverCommand.toLowerCase();
		String value = rfbProto.serverCommandParams;

		LoggerMediator.logDebug("Key: " + key + " Value: " + value);

		if (key.equals("exclusive_mode")) {
			if (value.equals("active"))
				scp.setExclusiveMode(true);
			else
				scp.setExclusiveMode(false);
		} else if (key.equals("rc_users")) {
				LoggerMediator.DEFAULT_STREAM.println("rc_users: " + value);
                // A value that is not a decimal integer makes Integer.parseInt throw
                // NumberFormatException, which leaves this method and the message loop.
                scp.setShareMode(Integer.parseInt(value));
		} else if (key.equals("wlan_quality")) {
			scp.setWLANQuality(Integer.parseInt(value));
		} else if (key.equals("support_mouse_absolute")) {
			if (value.toLowerCase().equals("yes"))
				scp.setIsAbsoluteMouseSupported(true);
			else
				scp.setIsAbsoluteMouseSupported(false);
		} else if (key.equals("support_mouse_auto")) {
			if (value.toLowerCase().equals("yes"))
				scp.setIsIntelligentMouseSupported(true);
			else
				scp.setIsIntelligentMouseSupported(false);
		} else if (key.equals("support_mouse_direct")) {
			if (value.toLowerCase().equals("yes"))
				scp.setIsStandardMouseSupported(true);
			else
				scp.setIsStandardMouseSupported(false);
		} else if (key.equals("current_mouse_mode")) {
			// Maps absolute, auto and direct to modes 0, 1 and 2; any other value leaves the mode
			// unchanged.
			if (value.toLowerCase().equals("absolute"))
				scp.setMouseMode(0);
			else if (value.toLowerCase().equals("auto"))
				scp.setMouseMode(1);
			else if (value.toLowerCase().equals("direct"))
				scp.setMouseMode(2);
		} else if (key.equals("capslockled")) {
			if (value.toLowerCase().equals("on"))
				scp.setCapsLockStatus(true);
			else
				scp.setCapsLockStatus(false);
		} else if (key.equals("numlockled")) {
			if (value.toLowerCase().equals("on"))
				scp.setNumLockStatus(true);
			else
				scp.setNumLockStatus(false);
		} else if (key.equals("scrolllockled")) {
			if (value.toLowerCase().equals("on"))
				scp.setScrollLockStatus(true);
			else
				scp.setScrollLockStatus(false);
		} else if (key.equals("devicename")) {
			scp.setDeviceName(value);
		} else {
			// Unknown keys are only logged, so the session continues.
			LoggerMediator.DEFAULT_STREAM.println("got unknown RFB command: "+key);
		}
	}

	void sendFramebufferUpdateRequest() throws IOException {
		// Asks for an incremental update over the padded framebuffer area.
		rfbProto.writeFramebufferUpdateRequest(0,0,rfbProto.framebufferWidthPadded, rfbProto.framebufferHeightPadded,true);
	}

	void sendFullFramebufferUpdateRequest() throws IOException {
		rfbProto.writeFullFramebufferUpdateRequest();
	}

	
	//
	// Read a FramebufferUpdate message.
	//
	protected void readScreenUpdate() throws IOException {
		
	    
		// The timer runs only while this update is read; repaint_scheduled is checked after each
		// rectangle so long updates can be shown part by part.
		repaint_timer.start();
		
		rfbProto.readFramebufferUpdate();

		tmoni.increaseFPSCount();

		// Called once per update, after the header gives updateNRects and before any rectangle
		// header is read.
		rfbProto.prepareUpdate();
		
	    
		for (int i = 0; i < rfbProto.updateNRects; i++) {    // For each rectangle...
			
			rfbProto.readFramebufferUpdateRectHdr();
			
			rfbProto.prepareUpdateRect();

			// Only the low 8 bits of the encoding choose the case, but drawLRLERect gets the full
			// value.
			switch (rfbProto.updateRectEncoding & 0xff) {
				case RFBproto.EncodingRaw:
					rdr.drawRawRect(rfbProto.updateRectX, rfbProto.updateRectY, 
							 rfbProto.updateRectW, rfbProto.updateRectH, rfbProto.bigEndian);
					break;
				case RFBproto.EncodingCopyRect:
					rfbProto.readCopyRect();
					rdr.drawCopyRect(rfbProto.copyRectSrcX,rfbProto.copyRectSrcY, rfbProto.updateRectX,
							rfbProto.updateRectY, rfbProto.updateRectW, rfbProto.updateRectH);
					break;
				case RFBproto.EncodingHextile:
					rdr.drawHextileRect(rfbProto.updateRectX, rfbProto.updateRectY,
							 rfbProto.updateRectW, rfbProto.updateRectH, rfbProto.bigEndian);
					break;
				case RFBproto.EncodingRawVSC:
					rdr.drawRawVSCRect(rfbProto.updateRectX, rfbProto.updateRectY, 
							 rfbProto.updateRectW, rfbProto.updateRectH, rfbProto.bigEndian);
					break;
				case RFBproto.EncodingLRLESoft:
				case RFBproto.EncodingLRLEHard:
					// The hardware-encoded length is read before the rectangle data and passed to
					// readHWencPadding afterwards, which reads the padding that follows.
					int len = rfbProto.readHWencSize();
					
					rdr.drawLRLERect(rfbProto.updateRectEncoding, rfbProto.updateRectX, rfbProto.updateRectY, 
							rfbProto.updateRectW, rfbProto.updateRectH);
					
					rfbProto.readHWencPadding(len);

					break;
				case RFBproto.EncodingTight:
					rdr.drawTightRect(rfbProto.updateRectX, rfbProto.updateRectY, 
							 rfbProto.updateRectW, rfbProto.updateRectH);
					break;
				case RFBproto.EncodingUseTightCache:
					rdr.drawTightCachedRect(rfbProto.updateRectX, rfbProto.updateRectY, 
							 rfbProto.updateRectW, rfbProto.updateRectH);
					break;
				case RFBproto.EncodingJpeg:
					rdr.drawJpegRect(rfbProto.updateRectX, rfbProto.updateRectY,
							rfbProto.updateRectW, rfbProto.updateRectH);
					break;
				default:
					// An unknown encoding aborts the update, because the length of its data cannot
					// be known and the stream would lose sync.
					throw new IOException("Unknown RFB rectangle encoding "
						+ rfbProto.updateRectEncoding);
			}

			// A repaint asked for during the update is done now, and the flag is cleared so it is
			// not repeated on the next rectangle.
			if(repaint_scheduled) {
				rdr.repaint();
				repaint_scheduled=false;
			}
		}
		repaint_timer.stop();
		// Always repaints at the end, so the last rectangles show even if the timer never asked
		// for a repaint.
		rdr.repaint();

		if(fps){
		    fpsCount++;
		    if(fpsCount==10){
			long time_span=fpsTime.stop();
			// A zero span is raised to 1 ms so fps stays finite. For example, 10 frames in 500 ms
			// print fps=20.0 and t=50ms.
			if(time_span==0) time_span=1;
			logger.println(" fps="+(1000.0*(float)fpsCount/(float)time_span)
				       +" t="+(time_span/fpsCount)+"ms"
				       +" c="+fpsCount);
			fpsCount=0;
			fpsTime.start();
		    }
		}
	}

    protected void handleAckPixelFormat() throws IOException {
        rfbProto.readAckPixelFormat();

        // The renderer is reloaded for the bit depth the server confirmed. The tight cache setting
        // is applied to that new renderer, and then a full update is asked for in the new format.
        loadRFBRenderer(rfbProto.ack_bitsPerPixel);
        rdr.enableTightCache(profile.encoding.isTightCacheUsed());
        rfbProto.writeFullFramebufferUpdateRequest();
    }

    protected void handleScreenUpdate() throws IOException {
	// A pending format change is sent together with a full update request instead of the
	// incremental request, once this update (still in the old format) has been read.
	if (pendingFormatChange == true) {
	    // The update that is already arriving is read first, then the new format and a full update
	    // request are sent; no incremental request is sent for this round.
	    readScreenUpdate();
	    sendFormatAndEncodings(true);
	    pendingFormatChange = false;
	}
	else {
	    // Otherwise the next incremental request is sent before this update is read.
	    sendFramebufferUpdateRequest();
	    readScreenUpdate();
	}
    }


    ///////////////////////////////////////////////////////////////////////
	static boolean sasDebug = false;

    protected void readSasEvent() throws IOException {

		//
		// Read a SAS Event message.
		//

		SasEvent sasEvent = rfbProto.readSasEvent();
		
		if (forensicPanel != null) {
			// The event is always read from the stream and is forwarded only when a forensic panel
			// exists.
			forensicPanel.handleSasEvent(sasEvent);
		}

    }

    protected void handleServerFbFormat() throws IOException {
        // The old size is kept so the tight cache is resized only when the dimensions really
        // change.
        int oldWidth = rfbProto.framebufferWidth;
        int oldHeight = rfbProto.framebufferHeight;

        rfbProto.readServerFbFormat();

        processFbFormatUpdate(false);

        if (profile.encoding.isTightCacheUsed()
            && (oldWidth != rfbProto.framebufferWidth
		|| oldHeight != rfbProto.framebufferHeight)) {
		rdr.setNewTightCacheSize();
	}

	//
	// If forensic is in use then notify forensic window about new
	// framebuffer size.
	//
	if (forensicPanel != null) {
		// The forensic panel gets the new width, height and bits per pixel.
		forensicPanel.setFramebufferFormat(rfbProto.framebufferWidth, rfbProto.framebufferHeight, rfbProto.bitsPerPixel);
	}
    }

    ////////////////////////////////////////////////////////////////////////

    protected void readSpTimestamp() throws IOException {
		// Read even without a forensic panel so the stream stays in sync.
		Date timestamp = rfbProto.readSpTimestamp();

		if (forensicPanel != null) {
			if(sasDebug)
				LoggerMediator.DEFAULT_STREAM.println("Timestamp "+(no++));
			SpEvent spEvent = new SpEvent();
			spEvent.setReplayTime(timestamp);
			forensicPanel.handleSpEvent(spEvent);
		}
    }
    
	
	public void sendFormatAndEncodings(boolean updatereq) throws IOException {
		// All encodings from the profile are sent, and the renderer is then reloaded to match the
		// profile's color depth.
		int[] encodings = profile.encoding.getRFBEncodings(true);

		rfbProto.writeSetEncodings(encodings, encodings.length);
		
		loadRFBRenderer(profile.encoding.needsTrueColor() ? 16 : 8);
                
                // The renderer sends the pixel format message after it has been reloaded for the
                // chosen depth.
                rdr.sendPixelMsg();

		// processProtocol passes false at startup, while handleScreenUpdate passes true after a
		// pending format change.
		if(updatereq)
			rfbProto.writeFullFramebufferUpdateRequest();
	}

	void readSpCommand() throws IOException 
	{
		rfbProto.readSpCommand();
		
		// Only play, pause and stop reach the forensic panel; other command codes are read and
		// ignored.
		switch (rfbProto.spCommand) {
		case RFBproto.SpCommandPlay:
		case RFBproto.SpCommandPause:
		case RFBproto.SpCommandStop:
			if (forensicPanel != null) {
				forensicPanel.handleSpEvent(new SpEvent(rfbProto.spCommand));
			}
			break;
		}
	}

	//////////////////////////////////////////////////////////////////////

	protected int processProtocol() throws IOException {
	    
		int msgType = -1;

	    // No update request is sent here; the format and encodings must reach the server before
	    // the canvas is sized and the renderer sends its update message.
	    sendFormatAndEncodings(false);

		logger.println(T.__("Console: rendering")+" "+rdr);
			        
		processFbFormatUpdate(true);

		rdr.sendUpdateMsg();
		// Shows the OSD state known from the handshake until an OsdState message changes it.
		rdr.setOSDState(rfbProto.osdStateBlanking, rfbProto.osdStateMessage, rfbProto.osdStateTimeout);
		scp.osdStateChanged(rfbProto.osdStateBlanking, rfbProto.osdStateMessage);
		
		// Normal protocol messages.
		
		protocolLoop:
		while (!interrupt) {
			// Each message type is read in full by its handler before the loop reads the next
			// type.
			msgType = rfbProto.readServerMessageType(true);
			switch (msgType) {
			case RFBproto.FramebufferUpdate:
				handleScreenUpdate();
				break;
			case RFBproto.Bell:
				// A Bell message has no payload and only sounds the system beep.
				Toolkit.getDefaultToolkit().beep();
				break;
			case RFBproto.ServerFbFormat:
				handleServerFbFormat();
				break;
			case RFBproto.SpTimestamp:
				readSpTimestamp();
				break;
			case RFBproto.ServerCommand:
				rfbProto.readServerCommand();
				parseServerCommand();
				break;
			case RFBproto.ConsoleMessage:
				rfbProto.readConsoleMessage();
				logger.println(rfbProto.message);
				break;
			case RFBproto.AckPixelFormat:
				handleAckPixelFormat();
				break;
			case RFBproto.UTFString:
				if(chat!=null){
					chat.newMsg(rfbProto.readString());
				}
				break;
			case RFBproto.KbdLayout:
				rfbProto.readKbdLayout();
				scp.setSoftKbdLayout(rfbProto.kbdlayout);
				break;
			case RFBproto.Notification:
				INotificationEvent evt = rfbProto.readNotification();
                rfbProto.delegateNotification(evt);

				if(evt.isQuit()) {
		        	LoggerMediator.logDebug("Quit flag is true, quiting proto");
					// A quit notification leaves the loop through the label; any other
					// notification continues with the next message.
					break protocolLoop;
		    	}
		    	continue;
			case RFBproto.RCModeReply:
		    	logger.println("RCModeReply not supported.");
		          	continue;
			case RFBproto.OsdState:
				rfbProto.readOsdStateMessage();
				rdr.setOSDState(rfbProto.osdStateBlanking, rfbProto.osdStateMessage, rfbProto.osdStateTimeout);
				scp.osdStateChanged(rfbProto.osdStateBlanking, rfbProto.osdStateMessage);
				break;
			case RFBproto.VideoSettingsEventS2C:
				rfbProto.readVideoSettingsUpdate();
				vsframe.updateVideoSettings(rfbProto.vs);
				break;
			case RFBproto.VideoQualityEventS2C:
				rfbProto.readVideoQualityUpdate();
				break;
			case RFBproto.PingRequest:
				rfbProto.readPing();
				// A failed ping reply is only logged, and the loop goes on.
				try{
					rfbProto.writePingReply(0);
				}catch( Exception e){
					logger.println(T.__("Can't write pingresponse:")+" "+e);
				}
				break;
			case RFBproto.PingReply:
				rfbProto.readPing();
				break;
			case RFBproto.SpSesionInfo:
				handleSpSessionInfo();
				break;
			case RFBproto.SpCommand:
				readSpCommand();
				break;
			case RFBproto.SpSetSessionTimes:
				rfbProto.readSpSessionTimes();
				changeSpTimes();
				break;
			case RFBproto.BandwidthRequest:
				// The two ticks come before and after reading the request body.
				rfbProto.writeBandwidthTick(RFBproto.BandwidthTickStage1);
				rfbProto.readBandwidthRequest();
				rfbProto.writeBandwidthTick(RFBproto.BandwidthTickStage2);
                LoggerMediator.DEFAULT_STREAM.println("Bandwidth measurement done.");
				break;
			case RFBproto.VirtualMediaConfig:
				rfbProto.readVirtualMediaConfig();
				scp.setVirtualMediaConfig(rfbProto.virtualMediaConfig);
				break;
			case RFBproto.VMMountsResponse:
				rfbProto.readVMMountResponse();
				scp.setVMMountsResponse(rfbProto.vmMountResponse);
				break;
			case RFBproto.VMShareTable:
				rfbProto.readVMShareTable();
				scp.setVMShareTable(rfbProto.vmShareTable);
				break;
			case RFBproto.UsbProfilesList:
				rfbProto.readUsbProfileList();
				scp.setUsbProfileList(rfbProto.usbProfiles);
				break;
			case RFBproto.SasEventMsg:
				readSasEvent();
				break;
			case RFBproto.SasErrorMsg:
				rfbProto.readSasError();
				break;
			default:
				// An unknown message type ends the loop with an IOException, because its payload
				// cannot be skipped.
				throw new IOException(T.__("Unknown RFB message type")
						+" "+msgType);
			}
		}

		LoggerMediator.logDebug("Handler thread "+getName()+" stopped");
		// Returns -1 whether the loop stopped on interrupt or on quit.
		return -1;
	}
	
	//
    // Forensic commands
    //
	public void sendPlay() throws IOException {
		// Play, pause and stop each send one replay command code with no arguments.
		rfbProto.sendSpCommand(RFBproto.SpCommandPlay);
	}

	public void sendPause() throws IOException {
		rfbProto.sendSpCommand(RFBproto.SpCommandPause);
	}

	public void sendStop() throws IOException {
		rfbProto.sendSpCommand(RFBproto.SpCommandStop);
	}

	public void sendSpeed(int speedPercent) throws IOException {
		// The percentage goes as the first command argument, with 0 as the second.
		rfbProto.sendSpCommand(RFBproto.SpCommandSetSpeed, speedPercent, 0);
	}

	public void sendSeek(Date timestamp) throws IOException {
		// Seeking is sent as a replay timestamp, not as a replay command.
		rfbProto.sendSpTimestamp(timestamp);
	}



}
