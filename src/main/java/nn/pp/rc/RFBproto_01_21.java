/*
 * Client side of a remote-console framebuffer protocol: it runs the connection handshake,
 * authentication and replay-session setup, then offers one reader per server message body and one
 * writer per client message. runInitialHandshake drives a fixed opening sequence. That sequence is
 * version, auth caps, login, optional replay parameters, welcome string, client and server init,
 * OSD state, keyboard layout, capability table and framebuffer format; on success the object is
 * marked connected and the ping timer starts. The body readers expect the caller to have consumed
 * the one-byte message type with readServerMessageType already, and they parse from the shared
 * input stream `is`. Framebuffer rectangles are read through is_rect, which prepareUpdate and
 * prepareUpdateRect point either at `is` or at a buffer of zlib-inflated data. Most writers are
 * synchronized, so concurrent callers do not interleave the bytes of different messages on `os`.
 */
package nn.pp.rc;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.ByteArrayInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.PrintStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.MessageFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.zip.DataFormatException;
import java.util.zip.Inflater;

public class RFBproto_01_21 extends RFBproto implements RCProto, ActionListener {

	/**
	 * Set by readVMMountResponse to a new object for each mount reply.
	 */
	VMMountRequestResponse vmMountResponse = null;
	/**
	 * Filled by readVMShareTable with one entry per share the server announces; null until the
	 * first table arrives.
	 */
	VMMountRequestResponse[] vmShareTable = null;
	/**
	 * Collects capability name and value pairs across every capability table read; a name sent
	 * again overwrites its earlier value, and the same map object is handed to the handler each
	 * time.
	 */
	private HashMap capabilityMessageMap = new HashMap();
	private static final boolean debug = false;
	/**
	 * Turns on the extra console output in the SAS event readers; it is static, so it applies to
	 * every instance.
	 */
	private static boolean sasDebug = false;

	RFBHandler handler;

	/**
	 * Pixel format the server announces in readServerFbFormat.
	 */
	int bitsPerPixel;
	int depth;
	/**
	 * Set by readAckPixelFormat and kept apart from bitsPerPixel and depth, so the server's
	 * initial format is not overwritten.
	 */
	int ack_bitsPerPixel;
	int ack_depth;
	boolean bigEndian;
	boolean trueColour;
	boolean isUnsupported;
	int redMax, greenMax, blueMax;
	int redShift, greenShift, blueShift;
	/**
	 * Header of the framebuffer update being processed, set by readFramebufferUpdate. updateFlags
	 * selects timestamp and whole-update zlib handling, and updateSize is the inflated size used
	 * in the zlib case.
	 */
	int updateFlags;
	int updateNRects;
	int updateSize;
	int copyRectSrcX, copyRectSrcY;
	/**
	 * Header of the current rectangle, set by readFramebufferUpdateRectHdr from is_rect;
	 * updateRectEncoding picks the compression mode in prepareUpdateRect and updateRectSize sizes
	 * the buffer.
	 */
	int updateRectX, updateRectY, updateRectW, updateRectH, updateRectEncoding, updateRectSize;

	int oldMod;
	boolean shiftset = false;

	/**
	 * Becomes true once readServerFbFormat has parsed the framebuffer format at the end of the
	 * handshake.
	 */
	boolean inNormalProtocol = false;

	// The following members store data while parsing server messages
	String message;
	String kbdlayout;
	String osdStateMessage;
	boolean osdStateBlanking;
	int osdStateTimeout;
	/**
	 * Four-byte big-endian value from the server init message; stays -1 until readServerInit
	 * succeeds.
	 */
	int serverSessionID = -1; // Server session ID

	/**
	 * Stream over updateBuf; is_rect points at it while a zlib-streamed or compressed update is
	 * being read.
	 */
	MonitoringDataInputStream is_buf = null;
	ByteArrayInputStream baStream = null;
	/**
	 * Upper bound for one compressed chunk; updatePortionBuf is allocated once at this size and
	 * every chunk is read into it.
	 */
	static final int updatePortionBufSize = 65536;
		// Current capacity of updateBuf; it grows to the largest
		// update size requested so far.
	private int updateBufSize = 0;
	/**
	 * Reused across updates and may be longer than the current data, so rectangle readers must
	 * stop at the sizes in their headers rather than at the end of the buffer.
	 */
	private byte updateBuf[];
	// Buffer for chunks of pixel updates
	private byte updatePortionBuf[] = new byte[updatePortionBufSize];
	// ZLIB stream decoder
	private Inflater zlibInflater = null;
	// Preparation mode
	private static final int prepareUpdateUncompressed = 0;
	/**
	 * The streamed mode keeps one Inflater alive across chunks, rectangles and updates, while the
	 * compressed mode inflates each rectangle with an Inflater of its own.
	 */
	private static final int prepareUpdateZLIBStreamed = 1;
	private static final int prepareUpdateCompressed = 2;
	
	/**
	 * Shared by prepareUpdate and prepareUpdateRect: prepareUpdate resets it for each update, and
	 * while it is not uncompressed, prepareUpdateRect leaves the prepared stream alone.
	 */
	private int updatePreparationMode = prepareUpdateUncompressed;
	
	String serverCommand;
	String serverCommandParams;
	/**
	 * Recording start and end times that readSpSessionTimes stores, during the handshake or later.
	 */
	Date start, end;
	/**
	 * Bit set sent in the login message; runInitialHandshake builds it, and then the flags the
	 * server returns in its auth ack replace it.
	 */
	int connectionFlags = 0;

	/**
	 * Last replay command read by readSpCommand; spCommandParam16 holds the two 8-bit parameters
	 * joined big-endian.
	 */
	int spCommand;
	int spCommandParam16;
	int spCommandParam8_1;
	int spCommandParam8_2;

	/**
	 * Its ticks reach actionPerformed, which sends a ping request; it starts only after a
	 * successful handshake and close stops it.
	 */
	GenericTimer pingTimer;

	/**
	 * Create a protocol object communicating with a server.
	 * 
     */
	RFBproto_01_21(RFBProfile rfbProfile, PrintStream logStream,
			RFBHandler rfbHandler) {
		super(rfbProfile, logStream);

		handler = rfbHandler;

		// by default not connected
		connected = false;

		// The timer is created here but only started once the handshake completes.
		pingTimer = new GenericTimer(20000, this);
	}

	/**
	 * Returns -1 until readServerInit has parsed the server init message.
	 */
	public int getServerSessionID() {
		return serverSessionID;
	}

	/**
	 * Authenticate using plain text form of password.
	 */
	private void authenticatePlain() throws IOException {
		LoggerMediator.DEFAULT_STREAM.println("Authenticating plain");
		writeLoginMessage(profile.username, AuthPlain, connectionFlags);

		if (readServerMessageType() != SessionChallenge)
			throw new IOException(T.__("Protocol error: no Session Challenge"));

		// The bounds (0, 0) accept only an empty challenge; any non-empty one throws.
		byte[] challenge = readChallengeMessage(0, 0);
		// The String overload sends the password's ISO-8859-1 bytes with no trailing NUL.
		writeChallengeResponseMessage(profile.password);
	}

	/**
	 * Authenticate using MD5 hash of password.
	 */
	private void authenticateMD5() throws IOException {
		LoggerMediator.DEFAULT_STREAM.println("Authenticating via MD5");
		MessageDigest md5 = null;

		// If MD5 is unavailable, the plain scheme runs instead and this method has sent nothing
		// itself, so only one Login goes out.
		try {
			md5 = MessageDigest.getInstance("MD5");
		} catch (NoSuchAlgorithmException e) {
			logger.println("MD5 not available, using plain authentication.");
			authenticatePlain();
			return;
		}

		writeLoginMessage(profile.username, AuthMD5, connectionFlags);

		if (readServerMessageType() != SessionChallenge)
			throw new IOException(T.__("Protocol error: no Session Challenge"));

		// The bounds (0, 64) accept a challenge of 0 to 64 bytes; an empty one returns null and is
		// left out of the digest.
		byte[] challenge = readChallengeMessage(0, 64);
		if(challenge!=null)
			md5.update(challenge);
		// The digest covers the challenge bytes first and then the ISO-8859-1 password bytes; its
		// result goes back through binToHex.
		md5.update(profile.password.getBytes("ISO-8859-1"));

		writeChallengeResponseMessage(binToHex(md5.digest()));
	}

	/**
	 * Authenticate using session id. convert challenge to challenge response
	 * using specific algorithm
	 */
	private void authenticateSessionID() throws IOException {
		LoggerMediator.DEFAULT_STREAM.println("Authenticating via HTTP session ID");
		// The username is empty, so the length byte is 1 and only the terminating zero follows.
		writeLoginMessage("", AuthHttpSessId, connectionFlags);

		if (readServerMessageType() != SessionChallenge)
			throw new IOException(T.__("Protocol error: no Session Challenge"));

		// The bounds (65, 65) demand exactly 65 bytes; only the first 64 go to
		// getChallengeResponse, which fills the 32-byte response, and the byte-array overload
		// sends it with a trailing NUL.
		byte[] challenge = readChallengeMessage(65, 65);
		byte[] s1 = new byte[64];
		System.arraycopy(challenge, 0, s1, 0, 64);
		byte[] response = new byte[32];
		getChallengeResponse(s1, response, 0);

		writeChallengeResponseMessage(response);
	}

	/**
	 * Authenticate using rdm session.
	 */
	private void authenticateRDMsession() throws IOException {
		LoggerMediator.DEFAULT_STREAM.println("Authenticating via RDM session");
		// Uses the fixed username "super" in place of the profile's username.
		writeLoginMessage("super", AuthRDMsession, connectionFlags);

		if (readServerMessageType() != SessionChallenge)
			throw new IOException(T.__("Protocol error: no Session Challenge"));

		// The bounds (0, 0) again accept only an empty challenge.
		byte[] challenge = readChallengeMessage(0, 0);
		// Send the response with null character at the end
		writeChallengeResponseMessage(profile.rdmSession + '\0');
	}

	/**
	 * Authenticate client to server. use specific algorithm or plain text as
	 * required.
	 */
	private void authenticate() throws IOException {
		// The caps byte is a bit mask of offered schemes; the chain below takes the first offered
		// one the profile has credentials for: MD5, plain, RDM session, then HTTP session id,
		// which needs nothing from the profile.
		if (readServerMessageType() != AuthCaps)
			throw new IOException(
					T.__("Protocol error: no Authentication Capabilities"));
		int authCaps = readAuthCapsMessage();
		
		// prefer MD5 over plaintext password, then RDM session, then session id

		if ((authCaps & AuthMD5) != 0 && profile.username != null
		 && profile.password != null)
			authenticateMD5();
		else if ((authCaps & AuthPlain) != 0 && profile.username != null
		 && profile.password != null)
			authenticatePlain();
		else if ((authCaps & AuthRDMsession) != 0 && profile.rdmSession != null)
			authenticateRDMsession();
		else if ((authCaps & AuthHttpSessId) != 0)
			authenticateSessionID();
		else
			throw new IOException(
					T.__("Server does not support authentication schemes"));
		
		// Every scheme ends with an AuthAck whose body is a reserved byte, a 16-bit mask that is
		// read and dropped, and a 32-bit flags word that replaces connectionFlags.
		if (readServerMessageType() != AuthAck)
			throw new IOException(T.__("Protocol error: no Auth Ack"));
		
		is.readByte(); // reserved
		int usbKsmMask = is.readUnsignedShort();
		connectionFlags = (int) (is.readUnsignedInt() & 0xffffffff);
	}

	/**
	 * Send session ID to the server. 
	 */
	private void sendSessionID() throws IOException {
		// Four-byte header of type, 1 and two zero bytes, followed by the 32-bit replay session
		// id.
		byte[] buf = new byte[4];
		buf[0] = (byte) SpSetSession; // 0xA2
		buf[1] = 1;
		// buf[2] & buf[3] are reserved
		os.write(buf);
		os.writeUnsignedInt(profile.replaySessionID);
	}

	/**
	 * Send session playback times to the server. 
	 * @param startTime Specifies when session recording started
	 * @param endTime 	Specifies when session recording ended.
	 */
	private void sendSpSessionTimes(Date startTime, Date endTime) throws IOException {
		// Header is the type byte plus three zero bytes, then two timestamps, start first, each as
		// seconds and microseconds.
		byte[] buf = new byte[4];
		buf[0] = (byte) SpSetSessionTimes; // 0xA4
		os.write(buf);
		writeTimestamp(startTime);
		writeTimestamp(endTime);
	}

	/**
	 * Send session CIM ID to the server. 
	 * @param cimId The CIM ID of the recorded session.
	 */
	private void sendSpSessionCim(int cimId) throws IOException {
		// Same four-byte header form as the session-times message, followed by the 32-bit CIM ID.
		byte[] buf = new byte[4];
		buf[0] = (byte) SpSetCimId; // 0xA1
		os.write(buf);
		os.writeUnsignedInt(cimId);
	}

	/**
	 * Send session CIM ID and playback times from the profile to the server. 
	 */
	private void sendSpSessionCimAndTimes() throws IOException {
		sendSpSessionCim(profile.replayCimId);
		sendSpSessionTimes(profile.replayStartTime, profile.replayEndTime);
	}

	/**
	 * CIM ID plus both times win when all three are set; otherwise a session id is required, and
	 * without one the handshake fails with an IOException.
	 */
	private void sendSessionParameters() throws IOException {
		// We prefer to send CIM ID and times if available
		if (profile.replayStartTime != null && profile.replayEndTime != null && profile.replayCimId != -1){				
			sendSpSessionCimAndTimes();
		} else {
			if (profile.replaySessionID == -1){
				throw new IOException("No replay parameters found!");
			}
			sendSessionID();
		}
	}

	/*
	 * Run (initiate) the connection, and handshake the initial messages.
	 */
	protected void runInitialHandshake() throws IOException {
		int initialMessage;

		try {
			LoggerMediator.log("runInitialHandshake Started");
			// Each step below reads exactly the message the server is expected to send next, so a
			// missing or unexpected message makes the next type check throw.
			negotiateProtocolVersion();
			logger.println(MessageFormat.format(
					T
							.__("RFB: server supports protocol version {0}.{1}"),
					new Integer[] { new Integer(serverMajor),
							new Integer(serverMinor) }));

			// Reset so a repeated handshake does not carry the flags from an earlier auth ack.
			connectionFlags = 0;
			if (profile.forensicConsole)
				connectionFlags |= ConnectionFlagSasSw;
			
			// The two keyboard bits exclude each other and forensicNoKeyboard wins when both are
			// set. The replay bit below is set for a session id, or when both times are given,
			// because && binds tighter than ||.
			if (profile.forensicNoKeyboard)
				connectionFlags |= 0x10;
			else if(profile.forensicFilterKeyboard)
				connectionFlags |= 0x20;

			// if we have any form of replay parameters, we set up the
			// corresponding connection flag
			if (profile.replaySessionID != -1 || profile.replayStartTime != null && profile.replayEndTime != null)
				connectionFlags |= ConnectionFlagSp;

			// do authentication
			authenticate();

			// send session ID or other replay parameters to the server
			if((connectionFlags & ConnectionFlagSp) != 0) {
				// The replay bit is tested after authenticate, so it is the flags returned by the
				// server that decide whether parameters are sent; when times alone set the bit,
				// sendSessionParameters can still fall back to the session id and throw.
				sendSessionParameters();
			}

			// skip any OSD state messages (0x10)

			initialMessage = readServerMessageType();
			// Any number of OSD state messages may come before the welcome, including none.
			while(initialMessage == OsdState) { // 0x10
				this.readOsdStateMessage();
				initialMessage = readServerMessageType();
			}

			// At most one session-times message is accepted at this point.
			if (initialMessage == SpSetSessionTimes){ //0xA4
				readSpSessionTimes();
				initialMessage = readServerMessageType();
			}		

			// The welcome is a UTFString message whose text becomes the connection name.
			if (initialMessage != UTFString)
				throw new IOException(T
						.__("Protocol error: no Chat Welcome"));
		
			// read name string

			name = readString();

			// send Client Init

			writeClientInit();

			// get server init

			readServerInit();

			// start to process messages from the server

			// initial OSD State message

			initialMessage = readServerMessageType();
			// After server init the server must send an OSD state, a keyboard layout and a
			// capability table, in that order.
			if (initialMessage != OsdState) // 0x10
				throw new IOException(T.__("Protocol error: no OSD State"));

			readOsdStateMessage();


			// if that worked see if we get a keyboard layout message

			initialMessage = readServerMessageType();
			if (initialMessage != KbdLayout)
				throw new IOException(T
						.__("Protocol error: no Keyboard layout"));
			readKbdLayout();

			// if that worked see if we get a capability table message

			initialMessage = readServerMessageType();

			if (initialMessage != CapabilityTable)
				throw new IOException(T
						.__("Protocol error: no Capability Table"));

			readCapabilityTableMessage();


			// skip the type of the next message

			readServerMessageType();

			// get the frame buffer properties

			readServerFbFormat();

			// Reached only when every step succeeded; any IOException above closes this object and
			// is rethrown to the caller.
			connected = true;
			
			pingTimer.start();
			LoggerMediator.log("runInitialHandshake Finished");
		} catch (IOException e) {
			// If an IOException (connection or protocol error) occured, we
			// close this instance
			close();
			throw e;
		}

	}
	
	/*
	 * Close the connection to the server.
	 */
	public void close() {
		// The timer stops first, so no ping is written to a connection that is being torn down.
		pingTimer.stop();
		super.close();
	}
	
	public void actionPerformed(ActionEvent evt)
	{
		// Only ticks of this object's timer send a ping, with cookie 0; any exception from it is
		// dropped.
		if (evt.getSource() == pingTimer)
		{
			try
			{	
				writePingRequest(0);
			}
			catch (Exception e)
			{

			}
		}
	}
	
	/* authentication methods */

	int readAuthCapsMessage() throws IOException {
		// One byte, used as a bit mask against AuthMD5, AuthPlain, AuthRDMsession and
		// AuthHttpSessId.
		return is.readUnsignedByte();
	}

	void writeLoginMessage(String username, int protocol, int sessionFlags) throws IOException {
		os.write(Login);
		os.write(protocol);
		// The length byte counts the terminating zero written last, so "super" gives 6; being one
		// byte, it limits the name to 254 characters.
		os.write(username.length() + 1); // String length + 1
		os.write(0); // Reserved ...
		// Flags go out as a 32-bit value before the name bytes.
		os.writeUnsignedInt(sessionFlags);
		os.write(username.getBytes("ISO-8859-1"));
		os.write(0);
	}

	byte[] readChallengeMessage(int rmMin, int rmMax) throws IOException {
		int rm = is.readUnsignedByte();

		// An rmMin of 0 means no exact size is required, otherwise the size must equal rmMin;
		// sizes above rmMax always throw, so (65, 65) accepts only 65 and (0, 64) accepts 0 to 64.
		if ((rmMin != 0 && rm != rmMin) || rm > rmMax)
			throw new IOException(T
					.__("Protocol error: bad challenge size"));

		// Returns null for an empty challenge, so callers must check for null before use.
		if (rm > 0) {
			byte[] m = new byte[rm];
			is.readFully(m);
			return m;
		} else
			return null;
	}

	void writeChallengeResponseMessage(byte[] buf, boolean sendNul)
			throws IOException {
		byte[] b = new byte[2];
		b[0] = ChallengeResponse;
		// The length byte includes the NUL when one is appended, so a 32-byte response with
		// sendNul is announced as 33.
		b[1] = (byte) (buf.length + ((sendNul) ? 1 : 0));
		os.write(b);
		os.write(buf);
		if (sendNul)
			os.write(0);
	}

	void writeChallengeResponseMessage(byte[] buf) throws IOException {
		// Byte arrays get a trailing NUL; the String overload below does not, so a caller that
		// needs one appends it to the string.
		writeChallengeResponseMessage(buf, true);
	}

	void writeChallengeResponseMessage(String str) throws IOException {
		writeChallengeResponseMessage(str.getBytes("ISO-8859-1"), false);
	}

	/**
	 * The one-byte length is read and discarded; readUTF then decides how many bytes to consume.
	 */
	String readString() throws IOException {

		String str = null;
		is.readUnsignedByte(); // read the length from the packet

		str = is.readUTF();
		return str;

	}

	void writeString(String s) throws IOException {
		// Two-byte header of message type and a zero byte, followed by the writeUTF encoding of
		// the text.
		byte[] b = new byte[2];
		b[0] = UTFString; // BCASCIIMessage

		os.write(b);
		os.writeUTF(s);
		LoggerMediator.logDebug("UTFString: " + s);
	}

	void writeClientInit() throws IOException {
		// Client initialisation message

		short dynFlag_for_client_init_msg = 0;
		// Bit 0 of the 16-bit flags mirrors doInitSwitch; every other bit stays zero.
		dynFlag_for_client_init_msg |= ((profile.doInitSwitch) ? 1 : 0) & 0x00000001;
		// Layout is channel id, zero byte, flags, 16-bit target id, then a 16-bit length with the
		// port id bytes, or a zero length when there is no port id.
		os.writeByte((byte) profile.channelId);
		os.writeByte((byte) 0);
		os.writeShort(dynFlag_for_client_init_msg);
		os.writeShort((short) profile.targetId);

		if (profile.portIdRDM != null) {
			os.writeShort((short) profile.portIdRDM.length());
			os.write(profile.portIdRDM.getBytes(), 0, profile.portIdRDM.length());
		}
		else
			os.writeShort(0);
		// Flushed because the handshake blocks on reading server init right after this.
		os.flush();
	}

	void readServerInit() throws IOException {
		// Server initialisation message

		int a, b, c, d;
		// The first byte is checked for Notification before the other three are read, because a
		// notification here replaces the session id and aborts the handshake after the error
		// handler runs.
		a = is.read();
		
		if(a == Notification) {
		INotificationEvent serverInitMsgReadError = readNotification();
		String dbgMsg = "Server Message Type: " + a;
		LoggerMediator.logDebug(dbgMsg);
		dbgMsg = serverInitMsgReadError.toString();
		LoggerMediator.logDebug(dbgMsg);
		
		if (handler.errHandler != null) handler.errHandler.handleError(serverInitMsgReadError.getErrorCode(), (Component)handler.scp, handler.scp);
		throw new IOException("Force quit from server");				
		}

		b = is.read();
		c = is.read();
		d = is.read();
		// read() returns -1 at end of stream, so OR-ing the four values is negative if any byte
		// was missing.
		if ((a | b | c | d) < 0)
			throw new EOFException();

		// Big-endian join; for example, bytes 0x00 0x00 0x01 0x02 give 258.
		serverSessionID = (a << 24) + (b << 16) + (c << 8) + (d << 0);

	}

	void readServerFbFormat() throws IOException {
		// Layout is an unsupported flag, width, height, a reserved word, a server timestamp, then
		// the pixel format with three trailing padding bytes.
		isUnsupported = (is.readUnsignedByte() != 0);

		framebufferWidth = framebufferWidthPadded = is.readUnsignedShort();
		framebufferHeight = framebufferHeightPadded = is.readUnsignedShort();
		// Padded sizes round up to the next multiple of 16, so 1000 becomes 62*16+16 = 1008 while
		// 1024 stays as it is; rectangle headers are checked against these padded sizes.
		if (framebufferWidthPadded % 16 != 0)
			framebufferWidthPadded = (framebufferWidthPadded / 16 + 1) * 16;
		if (framebufferHeightPadded % 16 != 0)
			framebufferHeightPadded = (framebufferHeightPadded / 16 + 1) * 16;

		// The reserved word and the server time are read only to move the stream forward.
		int firstReservedWord = is.readUnsignedShort();
		Date serverSentTime = readTimestamp();

		bitsPerPixel = is.readUnsignedByte();
		depth = is.readUnsignedByte();
		bigEndian = (is.readUnsignedByte() != 0);
		trueColour = (is.readUnsignedByte() != 0);

		redMax = is.readUnsignedShort();
		greenMax = is.readUnsignedShort();
		blueMax = is.readUnsignedShort();
		redShift = is.readUnsignedByte();
		greenShift = is.readUnsignedByte();
		blueShift = is.readUnsignedByte();

		byte bytes[] = new byte[3];
		is.readFully(bytes); // read padding

		inNormalProtocol = true;

	}

	int readServerMessageType() throws IOException {
		return readServerMessageType(false);
	}
	
	/**
	 * With inNotificationRead false, a Notification type byte also consumes the notification body
	 * and reports its code to the error handler, yet the type is still returned; passing true
	 * returns the raw type with nothing else read.
	 */
	int readServerMessageType(boolean inNotificationRead) throws IOException {
		int ret;
		
		// The counter is bumped once per message type, before the byte is read.
		min.increaseCounters(1);

		ret = is.readUnsignedByte();

		if(inNotificationRead == false && ret == Notification) {
		INotificationEvent readError = readNotification();
		String dbgMsg = "Server Message Type: " + ret;
		LoggerMediator.logDebug(dbgMsg);
		dbgMsg = readError.toString();
		LoggerMediator.logDebug(dbgMsg);

		// Passing 'null' in second parameter since we don't have access to 'scp' reference

		if (handler.errHandler != null) handler.errHandler.handleError(readError.getErrorCode(), null);

		}
		return ret;
	}

	Date readTimestamp() throws IOException {
		long seconds = is.readUnsignedInt();
		long usecs = is.readUnsignedInt();
		// Seconds and microseconds become milliseconds, so 5 s and 250000 us give 5250 ms;
		// precision below a millisecond is dropped.
		return new Date(seconds * 1000L + usecs / 1000L);
	}

	void writeTimestamp(Date t) throws IOException {
		long ts = t.getTime();
		long sec = ts / 1000;
		// Inverse of readTimestamp: 5250 ms is written as 5 s and 250000 us.
		long usec = (ts % 1000) * 1000;
		os.writeUnsignedInt(sec);
		os.writeUnsignedInt(usec);
	}

	void readFramebufferUpdate() throws IOException {

		updateFlags = is.readByte();
		updateNRects = is.readUnsignedShort();
		updateSize = is.readInt();

		// A timestamp follows the flags byte, rectangle count and 32-bit size only when
		// FbUpdateFlagTimestamp is set; it is read just to keep the stream aligned.
		if((updateFlags & FbUpdateFlagTimestamp) != 0){
			readTimestamp();
		}

	}
	
	INotificationEvent readNotification() throws IOException {

		// Layout is a severity byte, two reserved bytes and a 32-bit error code.
		byte severityType =  (byte)is.readUnsignedByte();
		is.readUnsignedByte(); //reserved-1 byte
		is.readUnsignedByte(); //reserved-2 byte
		int errCode = (int)is.readUnsignedInt();
		String dbgMsg = "Notification Code: " + errCode + " flags: "+severityType;
		LoggerMediator.logDebug(dbgMsg);
		return new NotificationImpl(severityType, errCode);
		
	}

	void delegateNotification(INotificationEvent not) {
		// Listeners are notified in list order; a null or empty list does nothing.
		if(notificationListeners !=null && notificationListeners.size() > 0) {
			for(int i=0; i<notificationListeners.size(); i++) {
				
				INotificationListener notListener = (INotificationListener)notificationListeners.elementAt(i);
				notListener.notify(not);
				String dbgMsg = "Notifying: "+notListener.getClass().getName();
				LoggerMediator.logDebug(dbgMsg);
			}
		}
	}
	
	void readFramebufferUpdateRectHdr() throws IOException {
		// Reads from is_rect, not is, so in a zlib-streamed update the rectangle headers also come
		// from the inflated buffer.
		updateRectX = is_rect.readUnsignedShort();
		updateRectY = is_rect.readUnsignedShort();
		updateRectW = is_rect.readUnsignedShort();
		updateRectH = is_rect.readUnsignedShort();
		updateRectEncoding = is_rect.readInt();
		updateRectSize = is_rect.readInt();

		if (updateRectSize < 0)
			throw new IOException("Framebuffer update rectangle size invalid: "
					+ updateRectSize);

		// Rejects rectangles that reach past the padded framebuffer; with the width padded to
		// 1008, x = 1000 and w = 16 end at 1016 and throw.
		if (updateRectX + updateRectW > framebufferWidthPadded
				|| updateRectY + updateRectH > framebufferHeightPadded) {			
			String dbgMsg = "IOException:Framebuffer update rectangle too Large: " + updateRectW + "x" + updateRectH + " at (" + updateRectX + "," + updateRectY + ")";
			LoggerMediator.logDebug(dbgMsg);						
			throw new IOException("Framebuffer update rectangle too large: "
					+ updateRectW + "x" + updateRectH + " at (" + updateRectX
					+ "," + updateRectY + ")");
		}

	}

	void readCopyRect() throws IOException {
		copyRectSrcX = is.readUnsignedShort();
		copyRectSrcY = is.readUnsignedShort();
	}

	int readHWencSize() throws IOException {
		// Nothing is read here; the size is the one already taken from the rectangle header.
		return updateRectSize;
	}

	void readHWencPadding(int encodingsize) throws IOException {
		// Read and discard the padding bytes up to a multiple of 4
		int size = encodingsize;
		int paddingSize = 0;
		if(size % 4 == 0)
			return;
		// Pads to the next multiple of 4, so 10 bytes need 2 more and a multiple of 4 needs none;
		// the pad is read from is_rect.
		paddingSize = 4 - (size % 4);
		int i = 0;

		for (i = 0; i < paddingSize; i++)
			is_rect.readByte();
	}

	/**
	 * Layout is three skipped bytes, a signed 32-bit length, a timestamp, then the text, decoded
	 * with the platform charset.
	 */
	void readConsoleMessage() throws IOException {
		byte[] buf = new byte[3];
		is.readFully(buf); // reserved + siz[2]
		int msgLen = is.readInt();
		if (msgLen < 0)
			throw new IOException("Console message length invalid: " + msgLen);
		readTimestamp();
		buf = new byte[msgLen];
		is.readFully(buf, 0, msgLen);// message

		message = new String(buf);		
		LoggerMediator.logDebug("Console Message: " + message);
	}

	void readServerCommand() throws IOException {
		is.readUnsignedByte(); //Read one byte padding
		// Both lengths come first, then the command bytes and the parameter bytes back to back.
		int cmdLen = is.readUnsignedShort();
		int cmdParamLen = is.readUnsignedShort();

		byte[] SCBytes = new byte[cmdLen];
		byte[] SCPBytes = new byte[cmdParamLen];

		is.readFully(SCBytes, 0, cmdLen);
		is.readFully(SCPBytes, 0, cmdParamLen);

		serverCommand = new String(SCBytes);
		serverCommandParams = new String(SCPBytes);
	}

	void readCapabilityTableMessage() throws IOException {

		// A count byte, then for each entry a name length, a value length, the name and the value.
		int numCapabilities = is.readUnsignedByte();

		for (int i = 0; i < numCapabilities; i++) {
			int capabilityLen = is.readUnsignedByte();
			int valueLen = is.readUnsignedByte();
			byte[] capability = new byte[capabilityLen];
			byte[] value = new byte[valueLen];
			is.readFully(capability, 0, capabilityLen);
			is.readFully(value, 0, valueLen);
			capabilityMessageMap.put(new String(capability), new String(value));
		}

		// The handler receives the whole accumulated map, not just the entries from this message.
		handler.setCapabilityMessage(capabilityMessageMap);

	}

	void readOsdStateMessage() throws IOException {
		byte[] buf;
		int stateLen;

		// Blanking is true only when the byte is exactly 1.
		osdStateBlanking = ((byte) is.readUnsignedByte() == 1 ? true : false);
		osdStateTimeout = is.readUnsignedShort();
		stateLen = is.readUnsignedShort();
		is.readUnsignedShort(); //Padding 2-bytes
		readTimestamp();
		buf = new byte[stateLen];
		is.readFully(buf, 0, stateLen);
		osdStateMessage = new String(buf);
	}

	void readKbdLayout() throws IOException {
		byte[] buf;
		int layoutSize;

		// A skipped byte, then a 16-bit length and that many layout bytes.
		is.readUnsignedByte();
		layoutSize = is.readUnsignedShort();		 
		buf = new byte[layoutSize];
		is.readFully(buf, 0, layoutSize);
		kbdlayout = new String(buf);
	}
	
	void readVideoSettingsUpdate() throws IOException{
		// Fields go into vs in wire order: a padding byte, three brightness and three contrast
		// bytes, two automatic-feature bytes, then nine 16-bit values.
		is.readUnsignedByte(); //Read one byte padding
		
		this.vs.brightnessRed 	= is.readUnsignedByte();
		this.vs.brightnessGreen = is.readUnsignedByte();
		this.vs.brightnessBlue 	= is.readUnsignedByte();
		
		this.vs.contrast_red 	= is.readUnsignedByte();
		this.vs.contrast_green 	= is.readUnsignedByte();
		this.vs.contrast_blue 	= is.readUnsignedByte();
		
		this.vs.autoColorCalib 	= is.readUnsignedByte();
		this.vs.autoAutoAdjust 	= is.readUnsignedByte();
		
		this.vs.clock 	  	 	= is.readUnsignedShort();
		this.vs.phase 	  	 	= is.readUnsignedShort();
		this.vs.x_offset  	 	= is.readUnsignedShort();
		this.vs.y_offset  	 	= is.readUnsignedShort();
		this.vs.x_res 	  	 	= is.readUnsignedShort();
		this.vs.y_res 	  	 	= is.readUnsignedShort();
		this.vs.refresh   	 	= is.readUnsignedShort();
		this.vs.noiseFilter 	= is.readUnsignedShort();
		this.vs.y_max_offset 	= is.readUnsignedShort();
		
		LoggerMediator.logDebug(vs.toString());
	}

	void readVideoQualityUpdate() throws IOException {
		// Both bytes are read only to keep the stream aligned.
		is.readUnsignedByte(); //Reads one byte padding
		is.readUnsignedByte(); //Reads automatic feature mask
	}
	
	byte readRCModeReply() throws IOException{
		byte updateMode = 0;
		updateMode = is.readByte();
		return updateMode;
	}
	
	void readAckPixelFormat() throws IOException{

		// Only bits per pixel, depth and byte order are kept, and bigEndian is overwritten
		// directly; the colour fields are discarded, with 3 padding bytes on each side.
		byte[] dummy = new byte[3];
		is.readFully(dummy); //3 byte padding
		this.ack_bitsPerPixel = is.readUnsignedByte();
		this.ack_depth = is.readUnsignedByte();
		this.bigEndian = (is.readUnsignedByte() != 0);
		
		is.readUnsignedByte(); //True colour
		is.readUnsignedShort(); //Red max
		is.readUnsignedShort(); //Green max
		is.readUnsignedShort(); //Blue max
		is.readUnsignedByte(); //Red shift
		is.readUnsignedByte(); //Green shift
		is.readUnsignedByte(); //Blue shift
		is.readFully(dummy); //3 byte padding
	}

	void readVMMountResponse() throws IOException {
		// Layout is option, index, a reserved byte, then a 32-bit return code.
		vmMountResponse = new VMMountRequestResponse();
		// Read initial properties
		vmMountResponse.option  = is.readUnsignedByte();
		vmMountResponse.index   = is.readUnsignedByte();
		is.readUnsignedByte(); // reserved
		vmMountResponse.retCode = (int) is.readUnsignedInt();

		String dbgMsg = "VMMountResponse: "+vmMountResponse;
		LoggerMediator.logDebug(dbgMsg);
	}

	void readVMShareTable() throws IOException {
		// A count byte, then for each entry three length bytes followed by the user, host and
		// image strings in that order.
		int shareTableCount = is.readUnsignedByte();
		vmShareTable =  new VMMountRequestResponse[shareTableCount];
		String dbgMsg = "VMShareTable count: "+vmShareTable.length;
		LoggerMediator.logDebug(dbgMsg);
		for (int i = 0; i < vmShareTable.length; i++) {
			vmShareTable[i] = new VMMountRequestResponse();
			vmShareTable[i].userLen = is.readUnsignedByte();
			vmShareTable[i].hostLen = is.readUnsignedByte();
			vmShareTable[i].imageLen = is.readUnsignedByte();

			byte[] bytesUser = new byte[vmShareTable[i].userLen];
			is.readFully(bytesUser, 0, vmShareTable[i].userLen);
			vmShareTable[i].user = new String(bytesUser);

			byte[] bytesHost = new byte[vmShareTable[i].hostLen];
			is.readFully(bytesHost, 0, vmShareTable[i].hostLen);
			vmShareTable[i].host = new String(bytesHost);

			byte[] bytesImage = new byte[vmShareTable[i].imageLen];
			is.readFully(bytesImage, 0, vmShareTable[i].imageLen);
			vmShareTable[i].image = new String(bytesImage);		
			dbgMsg = "vmShareTable["+i+"]: "+vmShareTable[i];
			LoggerMediator.logDebug(dbgMsg);
		
		}
	}
		
	/**
	 * Lengths are written from the fields as given, and the strings follow with no separators, so
	 * the caller must set each length to the ISO-8859-1 byte length of its string.
	 */
	public void writeVMMountRequest(VMMountRequestResponse vmMountRequest) throws IOException {
		os.write(VMMountsRequest);			
		os.write(vmMountRequest.option);
		os.write(vmMountRequest.index);
		os.write(vmMountRequest.userLen);
		os.write(vmMountRequest.passwordLen);
		os.write(vmMountRequest.hostLen);
		os.write(vmMountRequest.imageLen);		
		os.write(0); // reserved
		os.write(vmMountRequest.user.getBytes("ISO-8859-1"));
		os.write(vmMountRequest.password.getBytes("ISO-8859-1"));
		os.write(vmMountRequest.host.getBytes("ISO-8859-1"));
		os.write(vmMountRequest.image.getBytes("ISO-8859-1"));
		os.flush();
		LoggerMediator.logDebug("Mount Request: "+vmMountRequest.toString());
	}
	
	synchronized void writeFramebufferUpdateRequest(int x, int y, int w,
			int h, boolean incremental) throws IOException {
		// Type, incremental flag, then x, y, w and h as 16-bit values.
		os.write(FramebufferUpdateRequest); // msg type

		os.write((incremental ? 1 : 0));

		os.writeUnsignedShort(x);
		os.writeUnsignedShort(y);
		os.writeUnsignedShort(w);
		os.writeUnsignedShort(h);
		os.flush();
	}

	void writeFullFramebufferUpdateRequest() throws IOException {
		// A full, non-incremental request covering the padded area.
		writeFramebufferUpdateRequest(0, 0, framebufferWidthPadded, framebufferHeightPadded,
				false);
	}

	/*
	 * Call this method to inform the server on the changes in pixel format.
	 * This will take effect until the next time this is called.
	 */

	synchronized void writeSetPixelFormat(int bpp, int depth, boolean bigEndian,
			boolean trueColour, int redMax, int greenMax, int blueMax,
			int redShift, int greenShift, int blueShift) throws IOException {
		
		// set the rfbPixelFormat structure fields.
		byte[] b = { (byte) SetPixelFormat, (byte) 0, // RFB_SET_PIXEL_FORMAT
				(byte) 0, (byte) 0, (byte) bpp, (byte) depth,
				(byte) (bigEndian ? 1 : 0), (byte) (trueColour ? 1 : 0),
				(byte) ((redMax >> 8) & 0xff), (byte) (redMax & 0xff),
				(byte) ((greenMax >> 8) & 0xff), (byte) (greenMax & 0xff),
				(byte) ((blueMax >> 8) & 0xff), (byte) (blueMax & 0xff),
				(byte) redShift, (byte) greenShift, (byte) blueShift, (byte) 0,
				(byte) 0, (byte) 0 };
		// The 20 bytes are type, three zero bytes, bpp, depth, the endian and true-colour flags,
		// each max as two big-endian bytes (255 as 0x00 0xFF), the three shifts and three padding
		// bytes.
		os.write(b);
		os.flush();
	}

	synchronized void writeSetEncodings(int[] encs, int len) throws IOException {
		// build the rfbSetEncodings structure and add the encodings and send
		// it.
		os.write(SetEncodings); // msg type
		os.write(0); // dummy byte

		// Only the first len entries of encs are sent, so len must not exceed the array's length.
		os.writeUnsignedShort(len);

		for (int i = 0; i < len; i++)
			os.writeUnsignedInt(encs[i]);
		os.flush();
	}

	/*
	 * send framebuffer update mouse pointer event
	 */

	synchronized public void writePointerEvent(boolean isBackwards, int x, int y, int z,
			int modifiers) throws IOException {
		// Do not send mouse events in monitor mode.
		if(monitorMode)
			return;
		
		// Absolute positions are clamped at 0; relative moves keep their sign.
		if(!isBackwards) {
			if(x < 0) x = 0;
			if(y < 0) y = 0;
		}

		// The type byte alone tells the server whether x and y are a position or a relative move.
		os.write((isBackwards ? (byte)PointerEventRelative : (byte)PointerEvent));// msg type - for forward and backward
		os.write(modifiers);
		os.writeUnsignedShort(x);
		os.writeUnsignedShort(y);
		os.writeUnsignedShort(z);//Movements of Mouse wheel
		os.flush();

	}

	int readPing() throws IOException {
		// Layout is a ping type, two reserved bytes, then a 32-bit cookie that the reply must
		// echo.
		is.readByte(); // ping type
		is.readByte(); // reserved 1 byte
		is.readByte(); // reserved 1 byte
		int pingCookie = is.readInt(); // ping Cookie

		return pingCookie;
	}

	/**
	 * Sends back the cookie from readPing unchanged, with the ping type set to 0.
	 */
	synchronized void writePingReply(int pingCookie) throws IOException {
		os.write(PingReply); // ping reply message
		os.write(0); // ping type = normalping
		os.write(0); // reserved 1 byte
		os.write(0); // reserved 1 byte
		os.writeUnsignedInt(pingCookie);
		os.flush();
	}
	
	synchronized void writePingRequest(int pingCookie) throws IOException {

		os.write(PingRequest); // Normal Ping - type
		os.write(0); // Reserved
		os.write(0); // Reserved
		os.write(0); // Reserved

		os.writeUnsignedInt(pingCookie);
		os.flush();
	}

	void readBandwidthRequest() throws IOException {
		short size;

		byte bytes[];

		is.readByte(); // ignore type
		// The size is a signed 16-bit value; negative sizes are rejected before allocation.
		size = is.readShort();
		if (size < 0)
			throw new IOException("Bandwidth request size invalid: " + size);
		bytes = new byte[size];
		is.readFully(bytes); // skip payload
	}

	synchronized void writeBandwidthTick(byte tick) throws IOException {
		byte[] b = new byte[2];

		b[0] = (byte) BandwidthTick; // msg type
		b[1] = tick; // ticks

		os.write(b);
		os.flush();
	}

	public synchronized void writeKeyboardEvent(int keysym) throws IOException {
		// Do not send key-board events in monitor mode.
		if(monitorMode)
			return;

		// The keysym goes out as 16 bits after the type and a zero byte.
		os.write(KeyboardEvent);
		os.write(0);
		os.writeUnsignedShort(keysym);
		os.flush();

	}

	private synchronized void writePropChangeEvent(int msgType, String propertyName,
			String propertyValue) throws IOException {

		// Each length is sent as one byte, so each string's default-charset encoding must fit in
		// 255 bytes.
		byte[] prop1 = propertyName.getBytes();
		byte[] prop2 = propertyValue.getBytes();
		int len_param1 = prop1.length;
		int len_param2 = prop2.length;

		byte[] buf = new byte[3];
		buf[0] = (byte) msgType; // msg type
		buf[1] = (byte) len_param1; // Length of first string
		buf[2] = (byte) len_param2; // Length of second string

		os.write(buf);

		os.write(prop1, 0, len_param1);
		os.write(prop2, 0, len_param2);

		os.flush();
	}

	// Send user-constrained props
	public void writeUserPropChangeEvent(String propertyName, String propertyValue)
			throws IOException {
		final int msgType = UserPropChangeEvent; //Message type
		writePropChangeEvent(msgType, propertyName, propertyValue);
		String dbgMsg = "Key: " + propertyName + " Value: " + propertyValue;
		LoggerMediator.logDebug(dbgMsg);
	}

	// Send global constrained props
	public void writeGlobalPropChangeEvent(String propertyName, String propertyValue)
			throws IOException {
		final int msgType = GlobalPropChangeEvent; //Message type
		writePropChangeEvent(msgType, propertyName, propertyValue);
		String dbgMsg = "Key: " + propertyName + " Value: " + propertyValue;
		LoggerMediator.logDebug(dbgMsg);
	}

	public synchronized void writeMouseSyncEvent(byte syncKeys) throws IOException {
		// Do not send mouse events in monitor mode.
		if(monitorMode)
			return;
		
		byte buf[] = new byte[2];

		buf[0] = (byte) MouseSyncEvent;	 //MsgType
		buf[1] = syncKeys;

		os.write(buf);
		os.flush();
		String dbgMsg = "Mouse sync: " + syncKeys;
		LoggerMediator.logDebug(dbgMsg);

	}

	synchronized void writeCursorChangeEvent(String cursorName) throws IOException {

		// The length byte is the string's char count, and that many bytes of its encoding are
		// written.
		int len = cursorName.length();
		byte[] cursor = cursorName.getBytes();

		byte[] buf = new byte[2];
		buf[0] = (byte) CursorChangeEvent; // msg type
		buf[1] = (byte) len; // Length of string

		os.write(buf);

		os.write(cursor, 0, len);

		os.flush();
		String dbgMsg = "writeCursorChangeEvent: " + cursorName ;
		LoggerMediator.logDebug(dbgMsg);
	}

	synchronized void writeKvmSwitchEvent(short targetId) throws IOException {
		LoggerMediator.log("writeKvmSwitchEvent Started");
		// Do not send KVM switch events in monitor mode.
		if(monitorMode) {
			LoggerMediator.log("Monitor mode is on");
			return;
		}
		
		// Target id is followed by the same port id tail as in the client init message.
		os.write(KvmSwitchEvent); // msg type
		os.write(0); // Dummy
		os.writeUnsignedShort(targetId ); // TargetId
		if (profile.portIdRDM != null) {
			os.writeShort((short) profile.portIdRDM.length());
			os.write(profile.portIdRDM.getBytes(), 0, profile.portIdRDM.length());
		}
		else
			os.writeShort(0);
		os.flush();
		LoggerMediator.log("writeKvmSwitchEvent Finished");
	}

	public synchronized void writeVideoSettingsEvent(byte param, short value) throws IOException{
		LoggerMediator.logDebug("event: "+param+" value:"+value);		
		// Type, a parameter byte, then a 16-bit value.
		os.write(VideoSettingsEventC2S); // 0x90 //Message type
		os.write(param);
		os.writeUnsignedShort(value);
		os.flush();
	}

	public synchronized void writeVideoSettingsRequest(byte option) throws IOException{
		byte[] buf = new byte[2];
		buf[0] = (byte) VideoSettingsRequest; // Message type
		buf[1] = option;
		os.write(buf);
		os.flush();
		String dbgMsg = "writeVideoRequest: " + option ;
		LoggerMediator.logDebug(dbgMsg);
	}

	public synchronized void writeVideoRefresh() throws IOException{
		byte[] buf = new byte[1];
		buf[0] = (byte) VideoRefresh; // Message type
		os.write(buf);
		os.flush();
		LoggerMediator.logDebug("Requesting video refresh");
	}

	public synchronized void writeRCModeRequest(byte updateMode) throws IOException{
		byte[] buf = new byte[2];
		buf[0] = (byte) RCModeRequest; // Message type
		buf[1] = updateMode;
		os.write(buf);
		os.flush();
	}

	public void prepareUpdate() throws IOException {
		int compressedSize = 0;
		int updateBufSize = 0;
		// Reset for every update, so a streamed mode left by the previous update does not carry
		// over; when the update-level zlib flag is set, all rectangles are inflated here in one
		// pass of updateSize bytes.
		updatePreparationMode = prepareUpdateUncompressed;
		if((updateFlags & FbUpdateFlagZLIB) != 0){	
		// Current update is a streamed ZLIB update
		// if bit 0x04 of updateFlags is set.
			updateBufSize = updateSize;
			updatePreparationMode = prepareUpdateZLIBStreamed;
		}
		prepareUpdateInternal(updatePreparationMode, compressedSize, updateBufSize);
	}

	public void prepareUpdateRect() throws IOException {
		int compressedSize = 0;
		int updateBufSize = 0;
		// In a streamed update is_rect already points into the inflated data, so every rectangle
		// of that update is read from there.
		if (updatePreparationMode != prepareUpdateUncompressed) {
			// If the update was prepared with prepareUpdate above, 
			// we don't do anything here, i.e. the fields are already 
			// set up for the streamed update.
			return;
		}
		// The zlib bit is checked before the compress bit; for a compressed rectangle, two 32-bit
		// values follow the header: the compressed size, then the inflated size.
		if ((updateRectEncoding & EncodingParamZLIBMask) != 0) {
			// A ZLIB-encoded update rectangle
			updateBufSize = updateRectSize;
			updatePreparationMode = prepareUpdateZLIBStreamed;
		}else 
		if ((updateRectEncoding & EncodingParamCompressMask) != 0) {
			// A compressed update rectangle
			compressedSize = (int) is.readUnsignedInt();
			// Values above Integer.MAX_VALUE turn negative in these casts and are rejected in
			// prepareUpdateInternal.
			updateBufSize = (int) is.readUnsignedInt();
			updatePreparationMode = prepareUpdateCompressed;
		}else
		{
			// Not a compressed update rectangle
			updateBufSize = updateRectSize;
		}
		prepareUpdateInternal(updatePreparationMode, compressedSize, updateBufSize);
	}

	private void prepareUpdateInternal(int updatePreparationMode, 
							int compressedSize, 
							int updateBufSize) 
			throws IOException {
		// Negative sizes, from a signed updateSize or from the casts above, stop here before any
		// allocation.
		if (updateBufSize < 0 || compressedSize < 0) {
			throw new IOException("Update size invalid: " + updateBufSize
					+ " (compressed: " + compressedSize + ")");
		}
		if (updatePreparationMode == prepareUpdateZLIBStreamed) {
			// The buffer only grows; a smaller request reuses the larger array.
			if (updateBufSize > this.updateBufSize) {
				updateBuf = new byte[updateBufSize];
				this.updateBufSize = updateBufSize;
			}
			int uncompressed_offset = 0;
			int uncompressed_remaining = updateBufSize;
			int portion_length = 0;
			// Created once and never reset, so the zlib stream continues across chunks, rectangles
			// and updates.
			if (zlibInflater == null) {
				zlibInflater = new Inflater();
			}
			// Each chunk is a compact length followed by that many bytes; chunks are inflated
			// until exactly updateBufSize bytes have been produced.
			while (uncompressed_remaining > 0) {
				portion_length = readCompactLen();
				// A chunk must fit updatePortionBuf, so lengths above 65536 throw.
				if (portion_length < 0 || portion_length > updatePortionBufSize) {
					throw new IOException("Update portion length invalid: " + portion_length);
				}
				is.readFully(updatePortionBuf, 0, portion_length);
				zlibInflater.setInput(updatePortionBuf, 0, portion_length);
				try {
					int uncompressed_length = zlibInflater.inflate(updateBuf,
						uncompressed_offset,
						uncompressed_remaining);
					uncompressed_offset += uncompressed_length;
					uncompressed_remaining -= uncompressed_length;
				} catch (DataFormatException e) {
					LoggerMediator.logDebug("Throwing IOException: Data Format Exception happened in prepareUpdateInternal.");	
					throw new IOException (e.toString());
				}
			}
			// Now, we've read uncompressedSize bytes
			baStream = new ByteArrayInputStream(updateBuf);
			// is_rect now reads from the start of updateBuf.
			is_buf = new MonitoringDataInputStream (baStream);
			is_rect = is_buf;
		}else 
		if (updatePreparationMode == prepareUpdateCompressed) {
			// Here the compressed byte count is known up front, so the loop is bounded by input
			// consumed rather than output produced.
			int compressed_offset = 0;
			int compressed_remaining = 0;
			int uncompressed_offset = 0;
			int uncompressed_remaining = updateBufSize;
			int portion_length = 0;
			if (updateBufSize > this.updateBufSize) {
				updateBuf = new byte[updateBufSize];
				this.updateBufSize = updateBufSize;
			}
			// A new Inflater per rectangle, ended in the finally block so its native memory is
			// released even when inflation fails.
			Inflater inflater = new Inflater();
			try {
			// Input is cut into chunks of at most 65536 bytes, so 150000 compressed bytes arrive
			// as 65536, 65536 and 18928.
			while (compressed_offset < compressedSize) {
				if (compressedSize-compressed_offset > updatePortionBufSize) {
					portion_length = updatePortionBufSize;
				}else {
					portion_length = (compressedSize-compressed_offset) % updatePortionBufSize; 
				}
				is.readFully(updatePortionBuf, 0, portion_length);
				inflater.setInput(updatePortionBuf, 0, portion_length);
				try {
					int uncompressed_length = inflater.inflate(updateBuf, 
					uncompressed_offset, 
					uncompressed_remaining);
					uncompressed_offset += uncompressed_length;
					compressed_offset += portion_length;
					uncompressed_remaining -= uncompressed_length;
				} catch (DataFormatException e) {
					LoggerMediator.logDebug("Throwing IOException: Data Format Exception happened in prepareUpdaterect.");	
					throw new IOException (e.toString());
				}
			}
			} finally {
				inflater.end();
			}
			// Set the input for is_rect to the uncompressed data.
			baStream = new ByteArrayInputStream(updateBuf);
			is_buf = new MonitoringDataInputStream (baStream);
			is_rect = is_buf;
		}else {
			// Uncompressed update, set is_rect to be the upstream InputStream
			is_rect = is;
		}
	}

	void readSasError() throws IOException {
		// SAS Error received for some reason.
		// Simply print out the error code.
		byte error = is.readByte();
		// Only logs the error; the connection stays open.
		logger.println("SAS Error: " + getSasErrorMsg(error));
	}

	void readCausingKvmSession(SasEvent event) throws IOException {
		event.setCausingKvmSession(is.readUnsignedInt());
	}

	private void readSasInputEvent(SasEvent event) throws IOException {
		// Input event: reconstruct exactly equivalent typed event, just as
		// we have sent to server initially
		int msgType = is.readUnsignedByte();
		byte keyCode;
		byte buttonMask;
		short x, y, z;
		byte bType;

		// The input event type byte comes first, and the bytes after it depend on that type.
		switch (msgType) {
		case KeyboardEvent:
			keyCode = is.readByte();
			if (sasDebug)
				LoggerMediator.DEFAULT_STREAM.println("Keyboard event: keycode 0x"
						+ Integer.toHexString(keyCode));
			event.setKeyEvent(msgType, keyCode);
			break;
		// Absolute and relative pointer events share one layout: a button mask, then signed 16-bit
		// x, y and wheel z.
		case PointerEvent:
		case PointerEventRelative:
			buttonMask = is.readByte();
			x = is.readShort();
			y = is.readShort();
			z = is.readShort();
			if (sasDebug)
				LoggerMediator.DEFAULT_STREAM.println("Pointer event ("
						+ (msgType == PointerEvent ? "Absolute" : "Relative") + "): x = "
						+ x + ", y = " + y + ", z = " + z + ", bm = "
						+ buttonMask);
			event.setMouseEvent(msgType, buttonMask, x, y, z);
			break;
		case MouseSyncEvent:
			bType = is.readByte();
			if (sasDebug)
				LoggerMediator.DEFAULT_STREAM.println("MouseSync event: type 0x"
						+ Integer.toHexString(bType));
			event.setMouseSyncEvent(msgType, bType);
			break;
		default:
			// One byte fewer than in readSasEvent's default case is skipped, because the input
			// type byte was already read.
			if (event.len - 1 > 0) {
				byte[] paramBytes = new byte[event.len - 1];
				is.readFully(paramBytes);
			}
			logger.println(T
					.__("Unknown forensic input event received."));
			LoggerMediator.DEFAULT_STREAM.println("Unknown forensic event: 0x"
					+ Integer.toHexString(msgType));
		}
	}

	/**
	 * A length of zero or less returns "" without reading anything.
	 */
	private String readString(int len) throws IOException {
		String ret = "";
		if (len > 0) {
			byte[] str = new byte[len];
			is.readFully(str);
			ret = new String(str);
		}
		return ret;
	}

	private void readSasExistingSession(SasEvent event) throws IOException {
		// Announces an already existing user session
		// at the beginning of the recording
		byte disconnected = is.readByte();
		is.readByte(); // reserved
		is.readUnsignedShort(); // reserved

		// After the disconnected flag and three reserved bytes come the start time, two length
		// bytes, then the user and host strings.
		Date start = readTimestamp();
		int len1 = is.readUnsignedByte();
		int len2 = is.readUnsignedByte();
		String user = readString(len1);
		String host = readString(len2);
		event.setExistingSession(disconnected != 0, user, host, start);
	}

	private void readSasExistingKvmSession(SasEvent event) throws IOException {
		byte disconnected = is.readByte();
		is.readByte(); // reserved
		is.readUnsignedShort(); // reserved
		long causingKvmSession = is.readUnsignedInt();
		Date start = readTimestamp();
		event.setExistingKvmSession(causingKvmSession, disconnected != 0, start);
	}

	private void readSasUserInfo(SasEvent event) throws IOException {
		// User information message sent by newly connecting user to server.
		int len1 = is.readUnsignedByte();
		int len2 = is.readUnsignedByte();
		String user = readString(len1);
		String host = readString(len2);
		event.setUserInfo(user, host);
	}

	private void readSasNewSession(SasEvent event) throws IOException {
		// User connected to card.
		Date start = readTimestamp();
		int len1 = is.readUnsignedByte();
		int len2 = is.readUnsignedByte();
		String user = readString(len1);
		String host = readString(len2);
		event.setNewSession(user, host, start);
	}

	private void readSasNewKvmSession(SasEvent event) throws IOException {
		event.setNewKvmSession(readTimestamp());
	}

	/**
	 * The two bytes and then the 16-bit value are read in argument order, since Java evaluates
	 * arguments from left to right.
	 */
	private void readSasKvmSwitchEvent(SasEvent event) throws IOException {
		// KVM switch event: in recording, target channel was switched.
		// Forward information to caller.
		event.setKvmSwitchEvent(is.readUnsignedByte(),
		        				is.readUnsignedByte(),
		        				is.readUnsignedShort());
	}

	SasEvent readSasEvent() throws IOException {
		// Common header of type, 16-bit length, causing KVM session and timestamp; the type then
		// picks which body follows.
		int msgType = is.readUnsignedByte();
		int msgLen = is.readUnsignedShort();
		long causingKvmSession = is.readUnsignedInt();
		Date timeCaused = readTimestamp();

		if (sasDebug) {
			logger.println("Got SAS event 0x" + Integer.toHexString(msgType)
					+ ":");
			LoggerMediator.DEFAULT_STREAM.println("Timestamp: " + timeCaused + " Session: "
					+ causingKvmSession);
		}
		SasEvent event = new SasEvent(msgType, timeCaused, causingKvmSession,
				msgLen);
		switch (event.type) {

		// These types carry no body beyond the common header.
		case SasEventUserSessionClosed: // set timestamp only
		case SasEventResetSessions: // set timestamp only
			break;

		// The body repeats a causing-session value before the opening timestamp.
		case SasEventKvmSessionOpened:
			readCausingKvmSession(event);
			readSasNewKvmSession(event);
			break;

		case SasEventKvmSwitch:
			readSasKvmSwitchEvent(event);
			break;

		case SasEventExistingSession:
			readSasExistingSession(event);
			break;

		case SasEventExistingKvmSession:
			readSasExistingKvmSession(event);
			break;

		case SasEventUserLoginFailure:
			// User name information
			readSasUserInfo(event);
			break;

		case SasEventUserSessionOpened:
			// Connection event

			readSasNewSession(event);
			break;

		// These bodies hold only a causing-session value.
		case SasEventKvmSessionClosed:
		case SasEventKvmExclusiveOn:
		case SasEventKvmExclusiveOff:
			readCausingKvmSession(event);
			break;

		case SasEventInput:
			// Key event or mouse event, with filled in KVM session causing
			// this

			readCausingKvmSession(event);
			readSasInputEvent(event);
			break;

		// Unknown types skip event.len bytes, so the next message still starts at the right place.
		default:
			// Unknown message
			if (event.len > 0) {
				byte[] paramBytes = new byte[event.len];
				is.readFully(paramBytes);
			}
			logger.println(T.__("Unknown forensic event received."));
			LoggerMediator.DEFAULT_STREAM.println("Unknown forensic event: 0x"
					+ Integer.toHexString(event.type));
		}
		return event;
	}

	void readSpSessionTimes() throws IOException {
		// Read one byte padding
		is.readUnsignedByte();

		// Read remaining padding of 2-bytes to make it 4-bytes
		is.readUnsignedShort();

		// Follows three padding bytes; the start time comes before the end time.
		start = readTimestamp();
		end = readTimestamp();
	}

	Date readSpTimestamp() throws IOException {
		// Read one byte padding
		is.readUnsignedByte();

		// Read remaining padding of 2-bytes to make it 4-bytes
		is.readUnsignedShort();

		return readTimestamp();
	}

	/**
	 * A seek is the seek command with parameter 0, directly followed by the timestamp;
	 * synchronized keeps both parts together on the stream.
	 */
	synchronized void sendSpTimestamp(Date time) throws IOException {
		sendSpCommand(SpCommandSeek);
		writeTimestamp(time);
	}

	void readSpCommand() throws IOException {
		spCommand = is.readByte();
		spCommandParam8_1 = is.readUnsignedByte();
		spCommandParam8_2 = is.readUnsignedByte();
		// Joins the two bytes big-endian, so 0x01 and 0x02 give 258.
		spCommandParam16 = (spCommandParam8_1 << 8) + (spCommandParam8_2 << 0);
	}

	/**
	 * This form sends two separate 8-bit parameters; the overload below sends one 16-bit parameter
	 * in the same two bytes.
	 */
	synchronized void sendSpCommand(int command, int param1, int param2) throws IOException {
		os.write(SpCommand); //0xA3
		os.write(command);
		os.write(param1);
		os.write(param2);
	}

	synchronized void sendSpCommand(int command, int param16) throws IOException {
		os.write(SpCommand); //0xA3
		os.write(command);
		os.writeUnsignedShort(param16);
	}

	/**
	 * Sends the command with a 16-bit parameter of 0.
	 */
	void sendSpCommand(int command) throws IOException {
		sendSpCommand(command, 0);
	}

	RecordedSessionInfo readSessionInfo() throws IOException {

		// Layout is six code and flag bytes, two string lengths, an ignored byte, a 16-bit
		// keyframe interval, then host name and host address.
		int colorDepthCode = is.readUnsignedByte();
		int keyboardModeCode = is.readUnsignedByte();
		boolean useJpeg = (is.readUnsignedByte() != 0);
		int jpegLevel = is.readUnsignedByte();
		boolean useZlib = (is.readUnsignedByte() != 0);
		int zlibLevel = is.readUnsignedByte();
		int hostName_len = is.readUnsignedByte();
		int hostAddress_len = is.readUnsignedByte();
		is.readUnsignedByte(); // Ignore VirtualFeatures
		int keyframeInterval = is.readUnsignedShort();
		String hostName = readString(hostName_len);
		String hostAddress = readString(hostAddress_len);

		// Translate color depth
		int colorDepth = 0; // default

		// Codes 1 to 7 map to themselves; any other code leaves 0.
		switch (colorDepthCode) {
		case 1: // 1 BIT B/W
			colorDepth = 1;
			break;
		case 2: // 2 BIT GREY
			colorDepth = 2;
			break;
		case 3: // 3 BIT GREY
			colorDepth = 3;
			break;
		case 4: // 4 BIT GREY
			colorDepth = 4;
			break;
		case 5: // 4 BIT COLOR
			colorDepth = 5;
			break;
		case 6: // 7 BIT COLOR
			colorDepth = 6;
			break;
		case 7: // 15 BIT COLOR
			colorDepth = 7;
			break;
		}

		// Translate keyboard mode
		int keyboardMode = 0;

		// Codes 0 to 3 map to themselves; any other code also leaves 0.
		switch (keyboardModeCode) {
		case 0: // NORMAL
			keyboardMode = 0;
			break;
		case 1: // NO KEYBOARD
			keyboardMode = 1;
			break;
		case 2: // FILTER
			keyboardMode = 2;
			break;
		case 3: // ALL FILTER, NO PADDLE BOARD
			keyboardMode = 3;
			break;
		}

		RecordedSessionInfo sessionInfo = new RecordedSessionInfo(
				colorDepth, keyboardMode, useJpeg,
				jpegLevel, useZlib, zlibLevel,
				keyframeInterval, hostName, hostAddress);
		return sessionInfo;
	}

	public void writeUsbProfileSelect(int usbProfileId) throws IOException {
	}
	
}
