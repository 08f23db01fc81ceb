/*
 * Implements the client side of a framebuffer remote-console protocol. It negotiates and
 * authenticates a session, parses the server's binary messages into fields that the rest of the
 * viewer reads, and encodes keyboard, pointer, video, virtual-media, USB-profile, property and
 * playback commands. runInitialHandshake drives a fixed startup order: version, authentication,
 * optional playback parameters, welcome string, client and server init, OSD state, keyboard
 * layout, capability table and framebuffer format. After that, callers pair readServerMessageType
 * with the matching read method. Rectangle data is read through is_rect, which the prepare methods
 * point either at the socket stream or at an inflated in-memory buffer; most writers are
 * synchronized on this object, so those messages from the ping timer and other callers do not
 * interleave.
 */
package nn.pp.rc;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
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

/**
 * Acts as an RCProto and as the ActionListener of its own ping timer; is, os, profile, logger and
 * the message constants used here are inherited.
 */
public class RFBproto_01_26 extends RFBproto
  implements RCProto, ActionListener
{
  private static final boolean debug = false;
  /**
   * When true, each SAS event and input sub-event is echoed to the logs; being static, it applies
   * to every instance.
   */
  private static boolean sasDebug = false;
  /**
   * Holds the most recent reply parsed by readVMMountResponse and stays null until the first reply
   * arrives.
   */
  VMMountRequestResponse vmMountResponse = null;
  /**
   * Replaced wholesale by each readVMShareTable call and sized to the share count the server sent.
   */
  VMMountRequestResponse[] vmShareTable = null;
  /**
   * Accumulates name/value pairs across capability table messages. Entries are never removed, and
   * a repeated name overwrites its earlier value.
   */
  private HashMap capabilityMessageMap = new HashMap();
  /**
   * Holds the values from the last virtual media config that passed validation; a failed
   * validation leaves the previous array in place.
   */
  int[] virtualMediaConfig;
  UsbProfileList usbProfiles = new UsbProfileList();
  int usbActiveProfileId;
  String usbActiveProfileName;
  RFBHandler handler;
  int bitsPerPixel;
  int depth;
  /**
   * Pixel format echoed back by the server in its acknowledgement, kept apart from bitsPerPixel
   * and depth, which come from the initial format.
   */
  int ack_bitsPerPixel;
  int ack_depth;
  boolean bigEndian;
  boolean trueColour;
  boolean isUnsupported;
  int redMax;
  int greenMax;
  int blueMax;
  int redShift;
  int greenShift;
  int blueShift;
  /**
   * Header of the framebuffer update currently being read. updateFlags selects the timestamp and
   * whole-update ZLIB handling, and updateSize is the inflated length in that mode.
   */
  int updateFlags;
  int updateNRects;
  int updateSize;
  int copyRectSrcX;
  int copyRectSrcY;
  /**
   * Header of the current rectangle, filled by readFramebufferUpdateRectHdr from is_rect.
   * updateRectSize is the byte count that prepareUpdateRect and readHWencSize use.
   */
  int updateRectX;
  int updateRectY;
  int updateRectW;
  int updateRectH;
  int updateRectEncoding;
  int updateRectSize;
  int oldMod;
  boolean shiftset = false;
  /**
   * Becomes true only once readServerFbFormat has finished, which marks the end of the startup
   * exchange.
   */
  boolean inNormalProtocol = false;
  String message;
  String kbdlayout;
  String osdStateMessage;
  boolean osdStateBlanking;
  int osdStateTimeout;
  /**
   * Stays -1 until readServerInit decodes the server's four-byte session identifier.
   */
  int serverSessionID = -1;

  /**
   * These wrap updateBuf after inflation and are rebuilt for every compressed update or rectangle.
   */
  MonitoringDataInputStream is_buf = null;
  ByteArrayInputStream baStream = null;
  /**
   * Every compressed portion is read into this 65536-byte buffer, so the server must keep each
   * streamed portion within that size.
   */
  static final int updatePortionBufSize = 65536;
  /**
   * updateBuf only grows. It is reallocated when a larger uncompressed size arrives, and
   * updateBufSize records its capacity, so bytes past the current payload may be left over from an
   * earlier update.
   */
  private int updateBufSize = 0;
  private byte[] updateBuf; private byte[] updatePortionBuf = new byte[updatePortionBufSize];
  /**
   * Created lazily and kept for the whole connection, because the streamed ZLIB mode continues one
   * deflate stream across updates. Rectangle-level compressed blocks use their own short-lived
   * Inflater instead.
   */
  private Inflater zlibInflater = null;
  private static final int prepareUpdateUncompressed = 0;
  private static final int prepareUpdateZLIBStreamed = 1;
  private static final int prepareUpdateCompressed = 2;
  /**
   * prepareUpdate resets this to uncompressed at the start of each update; the two prepare methods
   * switch it to a compressed mode.
   */
  private int updatePreparationMode = prepareUpdateUncompressed;
  String serverCommand;
  String serverCommandParams;
  Date start;
  Date end;
  /**
   * Holds the flags the client asks for in its login message; authenticate then overwrites them
   * with the flags the server returns in its acknowledgement.
   */
  int connectionFlags = 0;
  /**
   * Holds the last playback command parsed by readSpCommand; spCommandParam16 is its two 8-bit
   * parameters joined big-endian.
   */
  int spCommand;
  int spCommandParam16;
  int spCommandParam8_1;
  int spCommandParam8_2;
  /**
   * Calls actionPerformed on this object, which sends a keepalive ping. It is started only after a
   * successful handshake and is stopped by close.
   */
  GenericTimer pingTimer;

  /**
   * The connection starts marked as not connected. The timer is built here with an interval of
   * 20000 but does not run until runInitialHandshake completes.
   */
  RFBproto_01_26(RFBProfile a_p, PrintStream a_logger, RFBHandler a_handler)
  {
    super(a_p, a_logger);
    handler = a_handler;
    connected = false;

    pingTimer = new GenericTimer(20000, this);
  }

  public int getServerSessionID() {
    return serverSessionID;
  }

  /**
   * Sends a plain login and answers the challenge with the password itself.
   * readChallengeMessage(0, 0) requires the challenge to be empty, and the String response
   * overload adds no zero terminator.
   */
  private void authenticatePlain()
    throws IOException
  {
    LoggerMediator.DEFAULT_STREAM.println("Authenticating plain");

    writeLoginMessage(profile.username, AuthPlain, connectionFlags);

    if (readServerMessageType() != SessionChallenge) {
      throw new IOException(T.__("Protocol error: no Session Challenge"));
    }

    readChallengeMessage(0, 0);

    writeChallengeResponseMessage(profile.password);
  }

  /**
   * Hashes the server challenge followed by the ISO-8859-1 password bytes with MD5 and sends the
   * digest as a hex string. If the runtime lacks MD5, it falls back to plain authentication before
   * anything is written, so the server still sees a single login message.
   */
  private void authenticateMD5()
    throws IOException
  {
    LoggerMediator.DEFAULT_STREAM.println("Authenticating via MD5");

    MessageDigest md = null;
    try {
      md = MessageDigest.getInstance("MD5");
    } catch (NoSuchAlgorithmException e) {
      logger.println("MD5 not available, using plain authentication.");
      authenticatePlain();
      return;
    }

    writeLoginMessage(profile.username, AuthMD5, connectionFlags);

    if (readServerMessageType() != SessionChallenge) {
      throw new IOException(T.__("Protocol error: no Session Challenge"));
    }

    // Accepts a challenge of 0 to 64 bytes. An empty one comes back as null, and then only the
    // password is hashed.
    byte[] challenge = readChallengeMessage(0, 64);

    if (challenge != null) {
      md.update(challenge);
    }
    md.update(profile.password.getBytes("ISO-8859-1"));

    writeChallengeResponseMessage(binToHex(md.digest()));
  }

  /**
   * Logs in with an empty user name and requires a 65-byte challenge. Only its first 64 bytes go
   * to getChallengeResponse, which fills the 32-byte key that is sent back.
   */
  private void authenticateSessionID()
    throws IOException
  {
    LoggerMediator.DEFAULT_STREAM.println("Authenticating via HTTP session ID");

    writeLoginMessage("", AuthHttpSessId, connectionFlags);

    if (readServerMessageType() != SessionChallenge) {
      throw new IOException(T.__("Protocol error: no Session Challenge"));
    }

    byte[] sessionInfo = readChallengeMessage(65, 65);

    byte[] sessionID = new byte[64];

    System.arraycopy(sessionInfo, 0, sessionID, 0, 64);

    byte[] key = new byte[32];

    getChallengeResponse(sessionID, key, 0);

    // The byte[] overload appends a zero, so the length byte announced for this 32-byte key is 33.
    writeChallengeResponseMessage(key);
  }

  /**
   * Logs in as the fixed user "super" and replies with the RDM session string. The terminator is
   * appended here because the String overload of writeChallengeResponseMessage adds none.
   */
  private void authenticateRDMsession()
    throws IOException
  {
    LoggerMediator.DEFAULT_STREAM.println("Authenticating via RDM session");

    writeLoginMessage("super", AuthRDMsession, connectionFlags);

    if (readServerMessageType() != SessionChallenge) {
      throw new IOException(T.__("Protocol error: no Session Challenge"));
    }

    readChallengeMessage(0, 0);

    writeChallengeResponseMessage(new StringBuffer().append(profile.rdmSession).append('\0').toString());
  }

  /**
   * Reads the server's capability bitmask and uses the first usable scheme in the order MD5,
   * plain, RDM session, HTTP session ID; MD5 and plain need both username and password. For
   * example, caps with the MD5 and plain bits, a username but no password skip both and fall
   * through to RDM or session ID. Whichever exchange runs, the server must then send AuthAck.
   */
  private void authenticate() throws IOException {
    if (readServerMessageType() != AuthCaps) {
      throw new IOException(T.__("Protocol error: no Authentication Capabilities"));
    }

    int authCaps = readAuthCapsMessage();

    if (((authCaps & AuthMD5) != 0) && (profile.username != null) && (profile.password != null))
    {
      authenticateMD5();
    }
    else if (((authCaps & AuthPlain) != 0) && (profile.username != null) && (profile.password != null))
    {
      authenticatePlain();
    } else if (((authCaps & AuthRDMsession) != 0) && (profile.rdmSession != null))
    {
      authenticateRDMsession();
    }
    else {
      if ((authCaps & AuthHttpSessId) != 0)
        authenticateSessionID();
      else {
        throw new IOException(T.__("Server does not support authentication schemes"));
      }
    }

    if (readServerMessageType() != AuthAck) {
      throw new IOException(T.__("Protocol error: no Auth Ack"));
    }
    // Skips one byte and a short of the acknowledgement. The 32-bit connection flags then replace
    // the requested ones and decide whether playback parameters are sent.
    is.readByte();
    is.readUnsignedShort();
    connectionFlags = (int)(is.readUnsignedInt() & 0xFFFFFFFF);
  }

  /**
   * Writes a 4-byte header (SpSetSession, 1, then two zero bytes) followed by the replay session
   * id as an unsigned int.
   */
  private void sendSessionID()
    throws IOException
  {
    byte[] buf = new byte[4];


    buf[0] = (byte)SpSetSession;
    buf[1] = 1;

    os.write(buf);
    os.writeUnsignedInt(profile.replaySessionID);
  }

  /**
   * The header is the message type followed by three zero bytes. Start is written before end, each
   * as seconds then microseconds by writeTimestamp.
   */
  private void sendSpSessionTimes(Date start, Date end)
    throws IOException
  {
    byte[] buf = new byte[4];
    buf[0] = (byte)SpSetSessionTimes;

    os.write(buf);

    writeTimestamp(start);
    writeTimestamp(end);
  }

  /**
   * Same 4-byte header shape as the session-times message, then the CIM id as an unsigned int.
   */
  private void sendSpSessionCim(int cim) throws IOException {
    byte[] buf = new byte[4];
    buf[0] = (byte)SpSetCimId;

    os.write(buf);
    os.writeUnsignedInt(cim);
  }

  /**
   * The CIM id is sent before the times.
   */
  private void sendSpSessionCimAndTimes() throws IOException {
    sendSpSessionCim(profile.replayCimId);
    sendSpSessionTimes(profile.replayStartTime, profile.replayEndTime);
  }

  /**
   * Prefers the CIM id plus start and end times when all three are set, and otherwise uses the
   * replay session id. Trace: times set, replayCimId -1 and replaySessionID 42 sends session id
   * 42; with replaySessionID also -1 it throws.
   */
  private void sendSessionParameters() throws IOException {
    if ((profile.replayStartTime != null) && (profile.replayEndTime != null) && (profile.replayCimId != -1))
    {
      sendSpSessionCimAndTimes();
    } else if (profile.replaySessionID == -1)
    {
      throw new IOException("No replay parameters found!");
    }
    else
      sendSessionID();
  }

  /**
   * An IOException at any step closes the connection, which also stops the ping timer, before
   * being rethrown to the caller.
   */
  protected void runInitialHandshake()
    throws IOException
  {
    try
    {
      LoggerMediator.log("runInitialHandshake Started");

      negotiateProtocolVersion();

      logger.println(MessageFormat.format(T.__("RFB: server supports protocol version {0}.{1}"), new Object[] { new Integer(serverMajor), new Integer(serverMinor) }));


      // Builds the requested flags from the profile. The forensic console sets
      // ConnectionFlagSasSw. Keyboard suppression sets bit value 16 and takes precedence over
      // keyboard filtering (bit value 32), so at most one of those two is set.
      connectionFlags = 0;
      if (profile.forensicConsole) {
        connectionFlags |= ConnectionFlagSasSw;
      }
      if (profile.forensicNoKeyboard)
        connectionFlags |= 16;
      else if (profile.forensicFilterKeyboard) {
        connectionFlags |= 32;
      }

      // Playback is requested when a replay session id exists or both replay times are set; the
      // CIM id is not consulted here.
      if ((profile.replaySessionID != -1) || ((profile.replayStartTime != null) && (profile.replayEndTime != null)))
      {
        connectionFlags |= ConnectionFlagSp;
      }
      authenticate();


      // Tests the flags as returned by the server in AuthAck, not the ones the client requested.
      if ((connectionFlags & ConnectionFlagSp) != 0) {
        sendSessionParameters();
      }

      // The server may send any number of OSD state messages and then at most one session-times
      // message before the welcome string.
      int msgtype = readServerMessageType();

      while (msgtype == OsdState)
      {
        readOsdStateMessage();
        msgtype = readServerMessageType();
      }

      if (msgtype == SpSetSessionTimes) {
        readSpSessionTimes();
        msgtype = readServerMessageType();
      }

      if (msgtype != UTFString) {
        throw new IOException(T.__("Protocol error: no Chat Welcome"));
      }

      // The welcome chat string becomes the session name.
      name = readString();

      writeClientInit();

      // On return, serverSessionID holds the server's id; a server notification in its place has
      // already aborted the handshake.
      readServerInit();

      if (readServerMessageType() != OsdState) {
        throw new IOException(T.__("Protocol error: no OSD State"));
      }

      readOsdStateMessage();

      if (readServerMessageType() != KbdLayout) {
        throw new IOException(T.__("Protocol error: no Keyboard layout"));
      }

      readKbdLayout();

      if (readServerMessageType() != CapabilityTable) {
        throw new IOException(T.__("Protocol error: no Capability Table"));
      }

      readCapabilityTableMessage();

      // Consumes the type byte of the next message, whose body is then parsed as the framebuffer
      // format.
      msgtype = readServerMessageType();

      readServerFbFormat();

      connected = true;

      // Keepalive pings begin only once the session is fully set up.
      pingTimer.start();

      LoggerMediator.log("runInitialHandshake Finished");
    } catch (IOException e) {
      close();
      throw e;
    }
  }

  /**
   * Stops the ping timer first, so no ping is written while the base class tears the connection
   * down.
   */
  public void close()
  {
    pingTimer.stop();

    super.close();
  }

  /**
   * Only events from pingTimer trigger a ping, with stamp 0; any exception from writing it is
   * discarded.
   */
  public void actionPerformed(ActionEvent e)
  {
    if (e.getSource() == pingTimer)
      try {
        writePingRequest(0);
      }
      catch (Exception localException)
      {
      }
  }

  int readAuthCapsMessage()
    throws IOException
  {
    return is.readUnsignedByte();
  }

  /**
   * Writes the type, auth scheme, user name length including its terminator, a zero byte, the
   * connection flags as an unsigned int, then the ISO-8859-1 name and a zero. For "admin" the
   * length byte is 6.
   */
  void writeLoginMessage(String username, int auth, int cf) throws IOException {
    os.write(Login);
    os.write(auth);

    os.write(username.length() + 1);

    os.write(0);

    os.writeUnsignedInt(cf);

    os.write(username.getBytes("ISO-8859-1"));
    os.write(0);
  }

  /**
   * An exact of 0 allows any size up to max; a nonzero exact demands that size, which also must
   * not exceed max. (0,0) forces an empty challenge and returns null, while (65,65) demands
   * exactly 65 bytes.
   */
  byte[] readChallengeMessage(int exact, int max)
    throws IOException
  {
    byte[] challenge = null;
    int nb = is.readUnsignedByte();
    if (((exact != 0) && (nb != exact)) || (nb > max)) {
      throw new IOException(T.__("Protocol error: bad challenge size"));
    }
    if (nb > 0) {
      challenge = new byte[nb];
      is.readFully(challenge);
    }
    return challenge;
  }

  /**
   * The length byte counts the optional trailing zero, so a 10-byte response with zeroFinished is
   * announced as 11.
   */
  void writeChallengeResponseMessage(byte[] resp, boolean zeroFinished) throws IOException {
    byte[] rsp = new byte[2];
    rsp[0] = ChallengeResponse;
    rsp[1] = (byte)(resp.length + (zeroFinished ? 1 : 0));
    os.write(rsp);
    os.write(resp);
    if (zeroFinished)
      os.write(0);
  }

  void writeChallengeResponseMessage(byte[] resp) throws IOException {
    writeChallengeResponseMessage(resp, true);
  }

  void writeChallengeResponseMessage(String sessionID) throws IOException {
    byte[] resp = sessionID.getBytes("ISO-8859-1");
    writeChallengeResponseMessage(resp, false);
  }

  /**
   * readServerMessageType has already consumed the type byte; one more byte is skipped before the
   * UTF payload.
   */
  String readString()
    throws IOException
  {
    is.readUnsignedByte();

    return is.readUTF();
  }

  /**
   * The second header byte stays zero, matching the byte that readString skips on input.
   */
  void writeString(String str)
    throws IOException
  {
    byte[] buffer = new byte[2];
    buffer[0] = UTFString;
    os.write(buffer);
    os.writeUTF(str);
    LoggerMediator.logDebug("UTFString: " + str);
  }

  /**
   * Writes the channel id, a zero byte, an options short whose bit 0 requests an initial switch,
   * and the target id. The RDM port id follows as a length-prefixed string, with length 0 when
   * absent. The flush lets the server reply with ServerInit.
   */
  void writeClientInit()
    throws IOException
  {
    byte client_options = 0;
    client_options = (byte)(client_options | (profile.doInitSwitch ? 1 : 0));

    os.writeByte((byte)profile.channelId);

    os.writeByte(0);

    os.writeShort(client_options);

    os.writeShort((short)profile.targetId);

    if (profile.portIdRDM != null) {
      os.writeShort((short)profile.portIdRDM.length());

      os.write(profile.portIdRDM.getBytes(), 0, profile.portIdRDM.length());
    } else {
      os.writeShort(0);
    }
    os.flush();
  }

  /**
   * Reads four raw bytes as a big-endian session id. The first byte is checked for Notification,
   * so a server refusal is reported to the error handler and ends the handshake. Bytes 0, 0, 1, 2
   * give id 258; any byte at end of stream (-1) makes the OR negative and raises EOFException.
   */
  void readServerInit()
    throws IOException
  {
    int msgType = is.read();
    if (msgType == Notification) {
      INotificationEvent notification = readNotification();
      LoggerMediator.logDebug(new StringBuffer().append("Server Message Type: ").append(msgType).toString());

      LoggerMediator.logDebug(new StringBuffer().append("readServerinit(): ").append(notification.toString()).toString());

      if (handler.errHandler != null) handler.errHandler.handleError(notification.getErrorCode(), (Component)handler.scp, handler.scp);

      throw new IOException("Force quit from server");
    }

    int b2 = is.read();
    int b3 = is.read();
    int b4 = is.read();
    if ((msgType | b2 | b3 | b4) < 0)
      throw new EOFException();
    serverSessionID = ((msgType << 24) + (b2 << 16) + (b3 << 8) + (b4 << 0));
  }

  /**
   * Reads the unsupported flag, the size and the pixel format. Padded sizes round each dimension
   * up to a multiple of 16: width 1000 becomes 1008, while height 768 stays 768. Rectangle bounds
   * and full update requests use the padded values. The short after the height and the timestamp
   * are read only to keep the stream position.
   */
  void readServerFbFormat()
    throws IOException
  {
    isUnsupported = ((byte)is.readUnsignedByte() != 0);

    framebufferWidth = (this.framebufferWidthPadded = is.readUnsignedShort());

    framebufferHeight = (this.framebufferHeightPadded = is.readUnsignedShort());


    if (framebufferWidthPadded % 16 != 0) {
      framebufferWidthPadded = (framebufferWidthPadded / 16 + 1) * 16;
    }

    if (framebufferHeightPadded % 16 != 0) {
      framebufferHeightPadded = (framebufferHeightPadded / 16 + 1) * 16;
    }

    is.readUnsignedShort();

    readTimestamp();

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

    byte[] pad = new byte[3];

    is.readFully(pad);

    inNormalProtocol = true;
  }

  int readServerMessageType() throws IOException
  {
    return readServerMessageType(false);
  }

  /**
   * Each call bumps min's counters by one. A Notification body is consumed and its error code
   * handed to the error handler, yet Notification is still returned, so a caller expecting another
   * type throws its protocol error after the handler has run. Passing true leaves the body unread
   * for the caller.
   */
  int readServerMessageType(boolean ignoreServerNotification)
    throws IOException
  {
    min.increaseCounters(1);
    int msgType = is.readUnsignedByte();
    if ((!ignoreServerNotification) && (msgType == Notification)) {
      INotificationEvent notification = readNotification();
      LoggerMediator.logDebug(new StringBuffer().append("Server Message Type: ").append(msgType).toString());

      LoggerMediator.logDebug(new StringBuffer().append("readServerMessageType(): ").append(notification.toString()).toString());

      if (handler.errHandler != null) handler.errHandler.handleError(notification.getErrorCode(), null);
    }

    return msgType;
  }

  /**
   * Wire timestamps are seconds plus microseconds: 5 s and 250000 µs give 5250 ms, and any
   * sub-millisecond remainder is dropped.
   */
  Date readTimestamp()
    throws IOException
  {
    long seconds = is.readUnsignedInt();
    long microseconds = is.readUnsignedInt();
    return new Date(seconds * 1000L + microseconds / 1000L);
  }

  /**
   * Inverse of readTimestamp: 5250 ms is written as 5 seconds and 250000 microseconds.
   */
  void writeTimestamp(Date tstamp)
    throws IOException
  {
    long tstampValue = tstamp.getTime();
    long seconds = tstampValue / 1000L;
    long microseconds = tstampValue % 1000L * 1000L;
    os.writeUnsignedInt(seconds);
    os.writeUnsignedInt(microseconds);
  }

  /**
   * Reads the flags, rectangle count and total size. When the timestamp flag is set, the timestamp
   * is read and discarded so the first rectangle starts where expected.
   */
  void readFramebufferUpdate()
    throws IOException
  {
    updateFlags = is.readByte();

    updateNRects = is.readUnsignedShort();

    updateSize = is.readInt();

    if ((updateFlags & FbUpdateFlagTimestamp) != 0) {
      readTimestamp();
    }
  }

  /**
   * Reads severity, two skipped bytes, then a 32-bit error code. The notification is only built
   * and logged here; it is not passed to listeners.
   */
  INotificationEvent readNotification()
    throws IOException
  {
    byte severity = (byte)is.readUnsignedByte();
    is.readUnsignedByte();
    is.readUnsignedByte();
    int errorCode = (int)is.readUnsignedInt();
    INotificationEvent notification = new NotificationImpl(severity, errorCode);
    LoggerMediator.logDebug(new StringBuffer().append("readNotification(): ").append(notification.toString()).toString());

    return notification;
  }

  /**
   * Listeners are notified in vector order, and a null or empty list does nothing.
   */
  void delegateNotification(INotificationEvent notification)
  {
    if ((notificationListeners != null) && (notificationListeners.size() > 0)) {
      for (int i = 0; i < notificationListeners.size(); i++) {
        INotificationListener tmpListener = (INotificationListener)notificationListeners.elementAt(i);

        tmpListener.notify(notification);
        LoggerMediator.logDebug(new StringBuffer().append("Notifying: ").append(tmpListener.getClass().getName()).toString());
      }
    }
  }

  /**
   * Reads through is_rect, so prepareUpdate must have run for the current update. A rectangle
   * reaching past the padded framebuffer aborts with IOException: with padded width 1008, x 1000
   * and w 16 end at 1016 and fail.
   */
  void readFramebufferUpdateRectHdr()
    throws IOException
  {
    updateRectX = is_rect.readUnsignedShort();

    updateRectY = is_rect.readUnsignedShort();

    updateRectW = is_rect.readUnsignedShort();

    updateRectH = is_rect.readUnsignedShort();

    updateRectEncoding = is_rect.readInt();

    updateRectSize = is_rect.readInt();

    if ((updateRectX + updateRectW > framebufferWidthPadded) || (updateRectY + updateRectH > framebufferHeightPadded))
    {
      LoggerMediator.logDebug(new StringBuffer().append("IOException:Framebuffer update rectangle too Large: ").append(updateRectW).append("x").append(updateRectH).append(" at (").append(updateRectX).append(",").append(updateRectY).append(")").toString());

      throw new IOException(new StringBuffer().append("Framebuffer update rectangle too large: ").append(updateRectW).append("x").append(updateRectH).append(" at (").append(updateRectX).append(",").append(updateRectY).append(")").toString());
    }
  }

  void readCopyRect()
    throws IOException
  {
    copyRectSrcX = is.readUnsignedShort();
    copyRectSrcY = is.readUnsignedShort();
  }

  /**
   * Returns the size from the rectangle header; nothing more is read from the stream.
   */
  int readHWencSize() throws IOException {
    return updateRectSize;
  }

  /**
   * Skips to the next 4-byte boundary on is_rect: a 10-byte payload needs 2 padding bytes, a
   * 12-byte one none.
   */
  void readHWencPadding(int hwEncSize) throws IOException
  {
    if (hwEncSize % 4 == 0) {
      return;
    }
    int rectSizePadded = hwEncSize;
    rectSizePadded += 4 - rectSizePadded % 4;
    for (int i = 0; i < rectSizePadded - hwEncSize; i++)
      is_rect.readByte();
  }

  /**
   * Reads three pad bytes, a 32-bit length and a discarded timestamp, then the text decoded with
   * the platform charset.
   */
  void readConsoleMessage()
    throws IOException
  {
    byte[] pad = new byte[3];
    is.readFully(pad);

    int len = is.readInt();
    readTimestamp();
    byte[] messageBytes = readSizedBytes(len);

    message = new String(messageBytes);
    LoggerMediator.logDebug(new StringBuffer().append("Console Message: ").append(message).toString());
  }

  /**
   * Rejects negative lengths and reads in chunks of at most 65536 bytes, so memory grows with the
   * data actually received rather than with the declared length. A len of 100000 reads 65536 then
   * 34464; a len of 0 reads nothing and returns an empty array.
   */
  private byte[] readSizedBytes(int len)
    throws IOException
  {
    if (len < 0) {
      throw new IOException("Protocol error: bad message length");
    }
    int chunkSize = Math.min(len, updatePortionBufSize);
    ByteArrayOutputStream out = new ByteArrayOutputStream(chunkSize);
    byte[] chunk = new byte[chunkSize];
    int remaining = len;
    while (remaining > 0) {
      int n = Math.min(remaining, chunkSize);
      is.readFully(chunk, 0, n);
      out.write(chunk, 0, n);
      remaining -= n;
    }
    return out.toByteArray();
  }

  /**
   * Skips one byte, reads the command and parameter lengths as shorts, then the two strings back
   * to back.
   */
  void readServerCommand()
    throws IOException
  {
    is.readUnsignedByte();
    int cmdLen = is.readUnsignedShort();
    int paramLen = is.readUnsignedShort();

    byte[] cmdBytes = new byte[cmdLen];
    byte[] paramBytes = new byte[paramLen];
    is.readFully(cmdBytes, 0, cmdLen);
    is.readFully(paramBytes, 0, paramLen);
    serverCommand = new String(cmdBytes);
    serverCommandParams = new String(paramBytes);
  }

  /**
   * Reads a count byte, then for each entry a name length, a value length and the two byte runs.
   * The whole accumulated map is then handed to the handler.
   */
  void readCapabilityTableMessage()
    throws IOException
  {
    int capabilities = is.readUnsignedByte();
    for (int i = 0; i < capabilities; i++) {
      int nameLen = is.readUnsignedByte();
      int valueLen = is.readUnsignedByte();

      byte[] nameBytes = new byte[nameLen];
      byte[] valueBytes = new byte[valueLen];
      is.readFully(nameBytes, 0, nameLen);
      is.readFully(valueBytes, 0, valueLen);

      capabilityMessageMap.put(new String(nameBytes), new String(valueBytes));
    }

    handler.setCapabilityMessage(capabilityMessageMap);
  }

  /**
   * Blanking is on only for the byte value 1. After the timeout and message length, a short and a
   * timestamp are skipped before the message text.
   */
  void readOsdStateMessage()
    throws IOException
  {
    osdStateBlanking = (byte)is.readUnsignedByte() == 1;

    osdStateTimeout = is.readUnsignedShort();

    int len = is.readUnsignedShort();

    is.readUnsignedShort();

    readTimestamp();

    byte[] osdMessageBytes = new byte[len];
    is.readFully(osdMessageBytes, 0, len);

    osdStateMessage = new String(osdMessageBytes);
  }

  /**
   * Skips one byte, then reads a short-prefixed layout name.
   */
  void readKbdLayout()
    throws IOException
  {
    is.readUnsignedByte();

    int len = is.readUnsignedShort();
    byte[] layoutBytes = new byte[len];
    is.readFully(layoutBytes, 0, len);

    kbdlayout = new String(layoutBytes);
  }

  /**
   * Fills the shared settings object vs in wire order after the channel byte: three brightness and
   * three contrast bytes, two auto flags, then nine shorts.
   */
  void readVideoSettingsUpdate()
    throws IOException
  {
    int channel = is.readUnsignedByte();

    vs.brightnessRed = is.readUnsignedByte();
    vs.brightnessGreen = is.readUnsignedByte();
    vs.brightnessBlue = is.readUnsignedByte();

    vs.contrast_red = is.readUnsignedByte();
    vs.contrast_green = is.readUnsignedByte();
    vs.contrast_blue = is.readUnsignedByte();

    vs.autoColorCalib = is.readUnsignedByte();
    vs.autoAutoAdjust = is.readUnsignedByte();

    vs.clock = is.readUnsignedShort();
    vs.phase = is.readUnsignedShort();
    vs.x_offset = is.readUnsignedShort();
    vs.y_offset = is.readUnsignedShort();

    vs.x_res = is.readUnsignedShort();
    vs.y_res = is.readUnsignedShort();
    vs.refresh = is.readUnsignedShort();

    vs.noiseFilter = is.readUnsignedShort();
    vs.y_max_offset = is.readUnsignedShort();

    LoggerMediator.logDebug(vs.toString());
  }

  /**
   * Both bytes are consumed only to keep the stream aligned.
   */
  void readVideoQualityUpdate()
    throws IOException
  {
    is.readUnsignedByte();
    is.readUnsignedByte();
  }

  byte readRCModeReply()
    throws IOException
  {
    return is.readByte();
  }

  /**
   * Keeps only bits per pixel, depth and endianness, and bigEndian overwrites the value from the
   * initial format. The colour maxima, the shifts and both pad runs are skipped.
   */
  void readAckPixelFormat() throws IOException {
    byte[] pad = new byte[3];

    is.readFully(pad);

    ack_bitsPerPixel = is.readUnsignedByte();

    ack_depth = is.readUnsignedByte();

    bigEndian = (is.readUnsignedByte() != 0);

    is.readUnsignedByte();

    is.readUnsignedShort();

    is.readUnsignedShort();

    is.readUnsignedShort();

    is.readUnsignedByte();

    is.readUnsignedByte();

    is.readUnsignedByte();

    is.readFully(pad);
  }

  /**
   * Reads option, index, a skipped byte and a 32-bit return code; each reply replaces
   * vmMountResponse.
   */
  void readVMMountResponse()
    throws IOException
  {
    vmMountResponse = new VMMountRequestResponse();

    vmMountResponse.option = is.readUnsignedByte();

    vmMountResponse.index = is.readUnsignedByte();

    is.readUnsignedByte();

    vmMountResponse.retCode = ((int)is.readUnsignedInt());

    LoggerMediator.logDebug(new StringBuffer().append("VMMountResponse: ").append(vmMountResponse).toString());
  }

  /**
   * Reads a count byte. Each share then sends three length bytes followed by the user, host and
   * image strings, in that order.
   */
  void readVMShareTable()
    throws IOException
  {
    int numShares = is.readUnsignedByte();
    vmShareTable = new VMMountRequestResponse[numShares];
    LoggerMediator.logDebug(new StringBuffer().append("VMShareTable count: ").append(numShares).toString());

    for (int i = 0; i < numShares; i++) {
      vmShareTable[i] = new VMMountRequestResponse();
      vmShareTable[i].userLen = is.readUnsignedByte();
      vmShareTable[i].hostLen = is.readUnsignedByte();
      vmShareTable[i].imageLen = is.readUnsignedByte();

      byte[] tmpBt = new byte[vmShareTable[i].userLen];
      is.readFully(tmpBt, 0, vmShareTable[i].userLen);
      vmShareTable[i].user = new String(tmpBt);

      tmpBt = new byte[vmShareTable[i].hostLen];
      is.readFully(tmpBt, 0, vmShareTable[i].hostLen);
      vmShareTable[i].host = new String(tmpBt);

      tmpBt = new byte[vmShareTable[i].imageLen];
      is.readFully(tmpBt, 0, vmShareTable[i].imageLen);
      vmShareTable[i].image = new String(tmpBt);

      LoggerMediator.logDebug(new StringBuffer().append("vmShareTable[").append(i).append("]: ").append(vmShareTable[i]).toString());
    }
  }

  /**
   * The length fields are sent as stored in req, not recomputed from the strings. The caller must
   * therefore keep userLen, passwordLen, hostLen and imageLen equal to the ISO-8859-1 byte counts
   * of the strings that follow.
   */
  public void writeVMMountRequest(VMMountRequestResponse req) throws IOException {
    os.write(VMMountsRequest);

    os.write(req.option);

    os.write(req.index);

    os.write(req.userLen);

    os.write(req.passwordLen);

    os.write(req.hostLen);

    os.write(req.imageLen);

    os.write(0);

    os.write(req.user.getBytes("ISO-8859-1"));
    os.write(req.password.getBytes("ISO-8859-1"));
    os.write(req.host.getBytes("ISO-8859-1"));
    os.write(req.image.getBytes("ISO-8859-1"));
    os.flush();
    LoggerMediator.logDebug(new StringBuffer().append("Mount Request: ").append(req.toString()).toString());
  }

  /**
   * An invalid config is logged and reported to listeners, and the previous virtualMediaConfig is
   * kept.
   */
  void readVirtualMediaConfig() throws IOException {
    VMConfigInfo vmConfig = new VMConfigInfo(getVirtualMediaConfig(is));

    if (vmConfig.validate() < 0) {
      LoggerMediator.log(vmConfig.getErrorMessage());

      delegateNotification(new NotificationImpl((byte)1, 10001, true));
    }
    else {
      virtualMediaConfig = vmConfig.getVMConfig();
      LoggerMediator.log(vmConfig.toString());
    }
  }

  /**
   * Reads a count byte followed by one unsigned byte per entry; a count of 0 yields an empty
   * array.
   */
  static int[] getVirtualMediaConfig(MonitoringDataInputStream m_is) throws IOException
  {
    int numLD = m_is.readUnsignedByte();
    int[] vmConfig = new int[numLD];
    for (int i = 0; i < numLD; i++) {
      vmConfig[i] = m_is.readUnsignedByte();
    }
    return vmConfig;
  }

  /**
   * A zero pad byte follows the type, then the profile id as an unsigned short.
   */
  public synchronized void writeUsbProfileSelect(int profileID) throws IOException
  {
    os.write(UsbProfileSelect);

    os.write(0);

    os.writeUnsignedShort(profileID);
    os.flush();
  }

  /**
   * The parsed list replaces usbProfiles before validation, so an invalid list is still stored
   * while listeners are told of the failure.
   */
  void readUsbProfileList()
    throws IOException
  {
    usbProfiles.clear();
    usbProfiles = getUsbProfileList(is);

    if (usbProfiles.validate() < 0) {
      LoggerMediator.log(usbProfiles.getErrorMessage());

      delegateNotification(new NotificationImpl((byte)1, 10001, true));
    }
    else
    {
      LoggerMediator.log(usbProfiles.toString());
    }
  }

  /**
   * Each entry has a name length byte, a data length short, a flag byte and a profile id short,
   * then the name and data bytes. Flag bit 0x1 marks the entry as the user's own profile; 0x2 and
   * 0x4 go to addProfile as the viewer-default and system-default markers. Flags 0x5 therefore set
   * my-profile and system default.
   */
  static UsbProfileList getUsbProfileList(MonitoringDataInputStream m_is) throws IOException {
    int profiles = m_is.readUnsignedShort();

    UsbProfileList eProfileList = new UsbProfileList();

    for (int i = 0; i < profiles; ) {
      int pNameLen = m_is.readUnsignedByte();

      int profileDataLen = m_is.readUnsignedShort();

      byte profileFlags = (byte)m_is.readUnsignedByte();

      boolean pMyProfile = (profileFlags & 0x1) != 0;
      boolean pViewerDef = (profileFlags & 0x2) != 0;
      boolean pSysDef = (profileFlags & 0x4) != 0;

      int pId = m_is.readUnsignedShort();

      byte[] pNameBytes = new byte[pNameLen];
      m_is.readFully(pNameBytes, 0, pNameLen);
      String pName = new String(pNameBytes);

      byte[] pDataBytes = new byte[profileDataLen];
      m_is.readFully(pDataBytes, 0, profileDataLen);
      String pData = new String(pDataBytes);

      UsbProfileListEntry eProfile = new UsbProfileListEntry(pId, pName, pData, pMyProfile);

      eProfileList.addProfile(eProfile, pSysDef, pViewerDef);

      i++; continue;
    }

    return eProfileList;
  }

  /**
   * The incremental flag is sent as 1 or 0, followed by the region as four unsigned shorts.
   */
  synchronized void writeFramebufferUpdateRequest(int x, int y, int w, int h, boolean incremental)
    throws IOException
  {
    os.write(FramebufferUpdateRequest);

    os.write(incremental ? 1 : 0);

    os.writeUnsignedShort(x);
    os.writeUnsignedShort(y);
    os.writeUnsignedShort(w);
    os.writeUnsignedShort(h);
    os.flush();
  }

  /**
   * Asks for a non-incremental refresh of the whole padded framebuffer.
   */
  void writeFullFramebufferUpdateRequest() throws IOException {
    writeFramebufferUpdateRequest(0, 0, framebufferWidthPadded, framebufferHeightPadded, false);
  }

  /**
   * Builds a fixed 20-byte message: type, three zero bytes, four format bytes, and each colour
   * maximum big-endian over two bytes (255 becomes 0x00 0xFF). The three shifts and three zero pad
   * bytes follow.
   */
  synchronized void writeSetPixelFormat(int bpp, int depth, boolean bigEndian, boolean trueColour, int redMax, int greenMax, int blueMax, int redShift, int greenShift, int blueShift)
    throws IOException
  {
    byte[] buf = { SetPixelFormat, 0, 0, 0, (byte)bpp, (byte)depth, (byte)(bigEndian ? 1 : 0), (byte)(trueColour ? 1 : 0), (byte)(redMax >> 8 & 0xFF), (byte)(redMax & 0xFF), (byte)(greenMax >> 8 & 0xFF), (byte)(greenMax & 0xFF), (byte)(blueMax >> 8 & 0xFF), (byte)(blueMax & 0xFF), (byte)redShift, (byte)greenShift, (byte)blueShift, 0, 0, 0 };

    os.write(buf);
    os.flush();
  }

  /**
   * Only the first nEncodings entries of the array are sent, after a pad byte and the count.
   */
  synchronized void writeSetEncodings(int[] encodings, int nEncodings) throws IOException {
    os.write(SetEncodings);

    os.write(0);

    os.writeUnsignedShort(nEncodings);
    for (int i = 0; i < nEncodings; i++)
      os.writeUnsignedInt(encodings[i]);
    os.flush();
  }

  /**
   * Dropped in monitor mode. Absolute coordinates are clamped at 0, so x -5 is sent as 0, while
   * relative deltas keep their sign.
   */
  public synchronized void writePointerEvent(boolean relative, int x, int y, int z, int buttons)
    throws IOException
  {
    if (monitorMode) {
      return;
    }

    if (!relative) {
      if (x < 0)
        x = 0;
      if (y < 0) {
        y = 0;
      }
    }

    os.write(relative ? PointerEventRelative : PointerEvent);

    os.write(buttons);

    os.writeUnsignedShort(x);
    os.writeUnsignedShort(y);
    os.writeUnsignedShort(z);
    os.flush();
  }

  /**
   * Three bytes are skipped before the 32-bit ping id that is returned.
   */
  int readPing()
    throws IOException
  {
    is.readByte();
    is.readByte();
    is.readByte();
    return is.readInt();
  }

  /**
   * Echoes the given id after three zero bytes.
   */
  synchronized void writePingReply(int id)
    throws IOException
  {
    os.write(PingReply);

    os.write(0);

    os.write(0);
    os.write(0);

    os.writeUnsignedInt(id);

    os.flush();
  }

  /**
   * Sends the keepalive request that the ping timer triggers; the stamp follows three zero bytes.
   */
  synchronized void writePingRequest(int stamp)
    throws IOException
  {
    os.write(PingRequest);

    os.write(0);
    os.write(0);
    os.write(0);

    os.writeUnsignedInt(stamp);

    os.flush();
  }

  /**
   * Skips one byte and reads a signed short length. The body is read in chunks and dropped; a
   * negative length fails in readSizedBytes.
   */
  void readBandwidthRequest()
    throws IOException
  {
    is.readByte();

    byte[] msg = readSizedBytes(is.readShort());
  }

  /**
   * Two-byte message carrying the stage.
   */
  synchronized void writeBandwidthTick(byte stage) throws IOException {
    byte[] mesg = { (byte)BandwidthTick, stage };

    os.write(mesg);
    os.flush();
  }

  /**
   * Dropped in monitor mode; otherwise the keysym is sent as an unsigned short after a zero byte.
   */
  public synchronized void writeKeyboardEvent(int keysym)
    throws IOException
  {
    if (monitorMode) {
      return;
    }
    os.write(KeyboardEvent);

    os.write(0);

    os.writeUnsignedShort(keysym);
    os.flush();
  }

  /**
   * Key and value lengths each go in a single byte, so each must stay under 256 bytes in the
   * platform charset.
   */
  private synchronized void writePropChangeEvent(int setPropId, String key, String value)
    throws IOException
  {
    byte[] keyBytes = key.getBytes();
    byte[] valueBytes = value.getBytes();
    int keyLen = keyBytes.length;
    int valueLen = valueBytes.length;

    byte[] buffer = new byte[3];
    buffer[0] = ((byte)setPropId);
    buffer[1] = ((byte)keyLen);
    buffer[2] = ((byte)valueLen);

    os.write(buffer);
    os.write(keyBytes, 0, keyLen);
    os.write(valueBytes, 0, valueLen);

    os.flush();
  }

  public void writeUserPropChangeEvent(String key, String value)
    throws IOException
  {
    writePropChangeEvent(UserPropChangeEvent, key, value);

    LoggerMediator.logDebug(new StringBuffer().append("Key: ").append(key).append(" Value: ").append(value).toString());
  }

  public void writeGlobalPropChangeEvent(String key, String value)
    throws IOException
  {
    writePropChangeEvent(GlobalPropChangeEvent, key, value);

    LoggerMediator.logDebug(new StringBuffer().append("Key: ").append(key).append(" Value: ").append(value).toString());
  }

  /**
   * Dropped in monitor mode; otherwise it sends the sync mode as one byte.
   */
  public synchronized void writeMouseSyncEvent(byte syncMode)
    throws IOException
  {
    if (monitorMode) {
      return;
    }

    byte[] buffer = new byte[2];
    buffer[0] = (byte)MouseSyncEvent;
    buffer[1] = syncMode;

    os.write(buffer);
    os.flush();
    LoggerMediator.logDebug(new StringBuffer().append("Mouse sync: ").append(syncMode).toString());
  }

  /**
   * Sends the cursor name with a one-byte length prefix.
   */
  synchronized void writeCursorChangeEvent(String cursorName)
    throws IOException
  {
    int modeNameLength = cursorName.length();

    byte[] modeBytes = cursorName.getBytes();

    byte[] buffer = new byte[2];
    buffer[0] = (byte)CursorChangeEvent;
    buffer[1] = ((byte)modeNameLength);

    os.write(buffer);
    os.write(modeBytes, 0, modeNameLength);
    os.flush();
    LoggerMediator.logDebug(new StringBuffer().append("writeCursorChangeEvent: ").append(cursorName).toString());
  }

  /**
   * Dropped in monitor mode. Otherwise it carries the video port and, as in ClientInit, the RDM
   * port id as a length-prefixed string.
   */
  synchronized void writeKvmSwitchEvent(short videoPort)
    throws IOException
  {
    LoggerMediator.log("writeKvmSwitchEvent Started");

    if (monitorMode) {
      LoggerMediator.log("Monitor mode is on");
      return;
    }

    os.write(KvmSwitchEvent);

    os.write(0);

    os.writeUnsignedShort(videoPort);

    if (profile.portIdRDM != null) {
      os.writeShort((short)profile.portIdRDM.length());

      os.write(profile.portIdRDM.getBytes(), 0, profile.portIdRDM.length());
    }
    else {
      os.writeShort(0);
    }
    os.flush();
    LoggerMediator.log("writeKvmSwitchEvent Finished");
  }

  /**
   * Sends the setting id and its value as an unsigned short.
   */
  public synchronized void writeVideoSettingsEvent(byte setting, short value)
    throws IOException
  {
    LoggerMediator.logDebug(new StringBuffer().append("event: ").append(setting).append(" value:").append(value).toString());
    os.write(VideoSettingsEventC2S);

    os.write(setting);

    os.writeUnsignedShort(value);
    os.flush();
  }

  public synchronized void writeVideoSettingsRequest(byte requestType)
    throws IOException
  {
    byte[] buffer = new byte[2];
    buffer[0] = (byte)VideoSettingsRequest;
    buffer[1] = requestType;

    os.write(buffer);
    os.flush();
    LoggerMediator.logDebug(new StringBuffer().append("writeVideoRequest: ").append(requestType).toString());
  }

  public synchronized void writeVideoRefresh()
    throws IOException
  {
    byte[] buffer = new byte[1];
    buffer[0] = (byte)VideoRefresh;

    os.write(buffer);
    os.flush();
    LoggerMediator.logDebug("Requesting video refresh");
  }

  public synchronized void writeRCModeRequest(byte mode)
    throws IOException
  {
    byte[] buffer = new byte[2];
    buffer[0] = (byte)RCModeRequest;
    buffer[1] = mode;

    os.write(buffer);
    os.flush();
  }

  /**
   * Runs once per framebuffer update, after its header. A ZLIB-flagged update is inflated as a
   * whole into updateBuf, with updateSize as the uncompressed length; otherwise rectangles come
   * from the socket unless prepareUpdateRect switches them.
   */
  public void prepareUpdate()
    throws IOException
  {
    int compressedDataSize = 0;
    int uncompressedDataSize = 0;

    updatePreparationMode = prepareUpdateUncompressed;
    if ((updateFlags & FbUpdateFlagZLIB) != 0) {
      uncompressedDataSize = updateSize;
      updatePreparationMode = prepareUpdateZLIBStreamed;
    }

    prepareUpdateInternal(updatePreparationMode, compressedDataSize, uncompressedDataSize);
  }

  /**
   * Returns at once while the whole update is already buffered. Otherwise the rectangle encoding
   * chooses the path. The ZLIB bit streams updateRectSize bytes through the shared inflater. The
   * compress bit reads compressed and uncompressed sizes from the socket for a one-off inflate.
   * With neither bit, data is read straight from the socket. Only prepareUpdate resets
   * updatePreparationMode to uncompressed.
   */
  public void prepareUpdateRect()
    throws IOException
  {
    int compressedDataSize = 0;
    int uncompressedDataSize = 0;

    if (updatePreparationMode != prepareUpdateUncompressed) {
      return;
    }

    if ((updateRectEncoding & EncodingParamZLIBMask) != 0) {
      uncompressedDataSize = updateRectSize;
      updatePreparationMode = prepareUpdateZLIBStreamed;
    } else if ((updateRectEncoding & EncodingParamCompressMask) != 0) {
      compressedDataSize = (int)is.readUnsignedInt();
      uncompressedDataSize = (int)is.readUnsignedInt();

      updatePreparationMode = prepareUpdateCompressed;
    } else {
      uncompressedDataSize = updateRectSize;
    }

    prepareUpdateInternal(updatePreparationMode, compressedDataSize, uncompressedDataSize);
  }

  /**
   * Fills updateBuf according to the mode and repoints is_rect. Callers then read the decoded
   * bytes through is_rect until the next prepare call.
   */
  private void prepareUpdateInternal(int updatePrepareMode, int compressedDataSize, int uncompressedDataSize)
    throws IOException
  {
    if (updatePrepareMode == prepareUpdateZLIBStreamed)
    {
      if (uncompressedDataSize > updateBufSize) {
        updateBuf = new byte[uncompressedDataSize];
        updateBufSize = uncompressedDataSize;
      }

      // In streamed mode, readCompactLen gives each portion's compressed length, and portions are
      // fed to the persistent inflater until the expected number of uncompressed bytes has come
      // out.
      int nUncompressed = uncompressedDataSize; int rOffset = 0;

      if (zlibInflater == null)
        zlibInflater = new Inflater();
      try {
        while (nUncompressed > 0) {
          int portionCompressed = readCompactLen();

          is.readFully(updatePortionBuf, 0, portionCompressed);
          zlibInflater.setInput(updatePortionBuf, 0, portionCompressed);
          int nInflated = zlibInflater.inflate(updateBuf, rOffset, nUncompressed);
          rOffset += nInflated;
          nUncompressed -= nInflated;
        }
      } catch (DataFormatException e) {
        LoggerMediator.logDebug("Throwing IOException: Data Format Exception happened in prepareUpdateInternal.");

        throw new IOException(e.toString());
      }

      // The stream spans the whole of updateBuf, which may be longer than the current payload.
      baStream = new ByteArrayInputStream(updateBuf);
      is_buf = new MonitoringDataInputStream(baStream);
      is_rect = is_buf;
    }
    else if (updatePrepareMode == prepareUpdateCompressed)
    {
      // In one-off mode, compressed bytes are read in chunks of at most 65536: 150000 bytes arrive
      // as 65536, 65536 and 18928.
      int nRemaining = 0; int rOffset = 0; int nUncompressed = uncompressedDataSize;

      if (uncompressedDataSize > updateBufSize) {
        updateBuf = new byte[uncompressedDataSize];
        updateBufSize = uncompressedDataSize;
      }

      // A fresh inflater is made for each block and ended in finally, which releases its native
      // memory even when inflation fails.
      Inflater tmpZlibInflater = new Inflater();
      try {

      while (nRemaining < compressedDataSize) {
        int portionCompressed = 0;
        if (compressedDataSize - nRemaining > updatePortionBufSize)
          portionCompressed = updatePortionBufSize;
        else {
          // The modulo leaves the remainder unchanged, since at this point it is at most 65536.
          portionCompressed = (compressedDataSize - nRemaining) % updatePortionBufSize;
        }
        is.readFully(updatePortionBuf, 0, portionCompressed);
        tmpZlibInflater.setInput(updatePortionBuf, 0, portionCompressed);
        try {
          int nInflated = tmpZlibInflater.inflate(updateBuf, rOffset, nUncompressed);

          rOffset += nInflated;
          nRemaining += portionCompressed;
          nUncompressed -= nInflated;
        } catch (DataFormatException e) {
          LoggerMediator.logDebug("Throwing IOException: Data Format Exception happened in prepareUpdaterect.");

          throw new IOException(e.toString());
        }

      }

      } finally {
        tmpZlibInflater.end();
      }

      baStream = new ByteArrayInputStream(updateBuf);
      is_buf = new MonitoringDataInputStream(baStream);
      is_rect = is_buf;
    } else {
      // Uncompressed rectangles are read directly from the connection.
      is_rect = is;
    }
  }

  /**
   * Reads the status byte and logs the text getSasErrorMsg gives for it.
   */
  void readSasError()
    throws IOException
  {
    byte sasReplyStatus = is.readByte();

    logger.println(new StringBuffer().append("SAS Error: ").append(getSasErrorMsg(sasReplyStatus)).toString());
  }

  /**
   * The causing session id comes before the event body.
   */
  void readCausingKvmSession(SasEvent event)
    throws IOException
  {
    event.setCausingKvmSession(is.readUnsignedInt());
  }

  /**
   * The subtype byte selects the layout: pointer events carry a button mask and three signed
   * shorts, while keyboard and mouse-sync events carry one byte. An unknown subtype skips
   * event.len minus one bytes, the one already read being the subtype byte.
   */
  private void readSasInputEvent(SasEvent event)
    throws IOException
  {
    int eventType = is.readUnsignedByte();
    byte bm;
    switch (eventType)
    {
    case PointerEvent:
    case PointerEventRelative:
      bm = is.readByte();
      short x = is.readShort();
      short y = is.readShort();
      short z = is.readShort();

      if (sasDebug) {
        LoggerMediator.DEFAULT_STREAM.println(new StringBuffer().append("Pointer event (").append(eventType == PointerEvent ? "Absolute" : "Relative").append("): x = ").append(x).append(", y = ").append(y).append(", z = ").append(z).append(", bm = ").append(bm).toString());
      }

      event.setMouseEvent(eventType, bm, x, y, z);
      break;
    case KeyboardEvent:
      byte keycode = is.readByte();

      if (sasDebug) {
        LoggerMediator.DEFAULT_STREAM.println(new StringBuffer().append("Keyboard event: keycode 0x").append(Integer.toHexString(keycode)).toString());
      }

      event.setKeyEvent(eventType, keycode);
      break;
    case MouseSyncEvent:
      byte mouseSyncType = is.readByte();

      if (sasDebug) {
        LoggerMediator.DEFAULT_STREAM.println(new StringBuffer().append("MouseSync event: type 0x").append(Integer.toHexString(mouseSyncType)).toString());
      }

      event.setMouseSyncEvent(eventType, mouseSyncType);
      break;
    default:
      byte[] data = new byte[event.len - 1];
      is.readFully(data);

      logger.println(T.__("Unknown forensic input event received."));
      LoggerMediator.DEFAULT_STREAM.println(new StringBuffer().append("Unknown forensic event: 0x").append(Integer.toHexString(eventType)).toString());
    }
  }

  /**
   * A length of 0 or less returns an empty string without reading; other bytes are decoded with
   * the platform charset.
   */
  private String readString(int len)
    throws IOException
  {
    String str = "";

    if (len > 0) {
      byte[] strData = new byte[len];
      is.readFully(strData);
      str = new String(strData);
    }

    return str;
  }

  /**
   * Reads the profile type byte (nonzero is passed as true), a skipped byte and short, and the
   * login time. Name and IP lengths and the two strings follow.
   */
  private void readSasExistingSession(SasEvent event)
    throws IOException
  {
    byte profileType = is.readByte();
    is.readByte();
    is.readUnsignedShort();

    Date loginTime = readTimestamp();

    int nameLen = is.readUnsignedByte();
    int ipLen = is.readUnsignedByte();

    event.setExistingSession(profileType != 0, readString(nameLen), readString(ipLen), loginTime);
  }

  /**
   * Uses the same header as the existing-session record, followed by the session id and the login
   * time.
   */
  private void readSasExistingKvmSession(SasEvent event)
    throws IOException
  {
    byte profileType = is.readByte();
    is.readByte();
    is.readUnsignedShort();

    event.setExistingKvmSession(is.readUnsignedInt(), profileType != 0, readTimestamp());
  }

  /**
   * Reads name and IP lengths, then the two strings.
   */
  private void readSasUserInfo(SasEvent event)
    throws IOException
  {
    int nameLen = is.readUnsignedByte();
    int ipLen = is.readUnsignedByte();

    event.setUserInfo(readString(nameLen), readString(ipLen));
  }

  /**
   * Reads the login time first, then name and IP lengths and the two strings.
   */
  private void readSasNewSession(SasEvent event)
    throws IOException
  {
    Date loginTime = readTimestamp();

    int nameLen = is.readUnsignedByte();
    int ipLen = is.readUnsignedByte();

    event.setNewSession(readString(nameLen), readString(ipLen), loginTime);
  }

  /**
   * This record carries only the login time.
   */
  private void readSasNewKvmSession(SasEvent event)
    throws IOException
  {
    Date loginTime = readTimestamp();

    event.setNewKvmSession(loginTime);
  }

  /**
   * The resolution values arrive as single bytes and the refresh rate as a short.
   */
  private void readSasKvmSwitchEvent(SasEvent event)
    throws IOException
  {
    int resX = is.readUnsignedByte();
    int resY = is.readUnsignedByte();
    int refresh = is.readUnsignedShort();

    event.setKvmSwitchEvent(resX, resY, refresh);
  }

  /**
   * Reads the common header (type, body length, causing session and timestamp); the type then
   * picks a body reader. Session-closed and reset events have no body. For an unknown type, the
   * declared body length is skipped so the stream stays aligned.
   */
  SasEvent readSasEvent()
    throws IOException
  {
    int type = is.readUnsignedByte();
    int numBytes = is.readUnsignedShort();
    long causingSession = is.readUnsignedInt();

    Date timestamp = readTimestamp();

    if (sasDebug) {
      logger.println(new StringBuffer().append("Got SAS event 0x").append(Integer.toHexString(type)).append(":").toString());

      LoggerMediator.DEFAULT_STREAM.println(new StringBuffer().append("Timestamp: ").append(timestamp).append(" Session: ").append(causingSession).toString());
    }

    SasEvent event = new SasEvent(type, timestamp, causingSession, numBytes);
    switch (event.type) {
    case SasEventUserLoginFailure:
      readSasUserInfo(event);
      break;
    case SasEventExistingSession:
      readSasExistingSession(event);
      break;
    case SasEventExistingKvmSession:
      readSasExistingKvmSession(event);
      break;
    case SasEventUserSessionOpened:
      readSasNewSession(event);
      break;
    case SasEventKvmSessionOpened:
      readCausingKvmSession(event);
      readSasNewKvmSession(event);
      break;
    case SasEventUserSessionClosed:
    case SasEventResetSessions:
      break;
    case SasEventInput:
      readCausingKvmSession(event);
      readSasInputEvent(event);
      break;
    case SasEventKvmSessionClosed:
    case SasEventKvmExclusiveOn:
    case SasEventKvmExclusiveOff:
      readCausingKvmSession(event);
      break;
    case SasEventKvmSwitch:
      readSasKvmSwitchEvent(event);
      break;
    default:
      if (event.len > 0) {
        byte[] data = new byte[event.len];
        is.readFully(data);
      }

      logger.println(T.__("Unknown forensic event received."));
      LoggerMediator.DEFAULT_STREAM.println(new StringBuffer().append("Unknown forensic event: 0x").append(Integer.toHexString(event.type)).toString());
    }

    return event;
  }

  /**
   * A byte and a short are skipped before the start and end times.
   */
  void readSpSessionTimes() throws IOException
  {
    is.readUnsignedByte();
    is.readUnsignedShort();

    start = readTimestamp();
    end = readTimestamp();
  }

  /**
   * Skips the same header, then reads one timestamp.
   */
  Date readSpTimestamp()
    throws IOException
  {
    is.readUnsignedByte();
    is.readUnsignedShort();

    return readTimestamp();
  }

  /**
   * Sends a seek command with parameter 0, followed by the target time.
   */
  synchronized void sendSpTimestamp(Date timestamp)
    throws IOException
  {
    sendSpCommand(SpCommandSeek);

    writeTimestamp(timestamp);
  }

  /**
   * The two parameter bytes are also kept joined big-endian: 0x01 and 0x02 give 258.
   */
  void readSpCommand() throws IOException
  {
    spCommand = is.readByte();
    spCommandParam8_1 = is.readUnsignedByte();
    spCommandParam8_2 = is.readUnsignedByte();
    spCommandParam16 = (spCommandParam8_1 << 8) + (spCommandParam8_2 << 0);
  }

  /**
   * Writes the type, then the command and two separate 8-bit parameters.
   */
  synchronized void sendSpCommand(int command, int param8_1, int param8_2)
    throws IOException
  {
    os.write(SpCommand);

    os.write(command);
    os.write(param8_1);
    os.write(param8_2);
  }

  /**
   * Uses the same layout, with one 16-bit parameter in place of the two bytes.
   */
  synchronized void sendSpCommand(int command, int param16)
    throws IOException
  {
    os.write(SpCommand);

    os.write(command);

    os.writeUnsignedShort(param16);
  }

  /**
   * The parameter defaults to 0.
   */
  void sendSpCommand(int command)
    throws IOException
  {
    sendSpCommand(command, 0);
  }

  /**
   * Reads the colour and keyboard codes, the JPEG and ZLIB flags with their levels, the host name
   * and address lengths, a skipped byte and the keyframe interval, then the two strings. Colour
   * depth codes 1 to 7 and keyboard codes 0 to 3 map to themselves. Any other code becomes 0, so
   * colour code 9 gives depth 0.
   */
  RecordedSessionInfo readSessionInfo()
    throws IOException
  {
    int colorDepthCode = is.readUnsignedByte();
    int keyboardModeCode = is.readUnsignedByte();
    int jpegFlag = is.readUnsignedByte();
    boolean useJpeg = jpegFlag != 0;
    int jpegLevel = is.readUnsignedByte();

    int zlibFlag = is.readUnsignedByte();
    boolean useZlib = zlibFlag != 0;
    int zlibLevel = is.readUnsignedByte();

    int hostNameLength = is.readUnsignedByte();
    int hostAddressLength = is.readUnsignedByte();

    is.readUnsignedByte();

    int keyframeInterval = is.readUnsignedShort();

    String hostName = readString(hostNameLength);
    String hostAddress = readString(hostAddressLength);

    int colorDepth = 0;
    switch (colorDepthCode) {
    case 1:
      colorDepth = 1;
      break;
    case 2:
      colorDepth = 2;
      break;
    case 3:
      colorDepth = 3;
      break;
    case 4:
      colorDepth = 4;
      break;
    case 5:
      colorDepth = 5;
      break;
    case 6:
      colorDepth = 6;
      break;
    case 7:
      colorDepth = 7;
    }

    int keyboardMode = 0;
    switch (keyboardModeCode) {
    case 0:
      keyboardMode = 0;
      break;
    case 1:
      keyboardMode = 1;
      break;
    case 2:
      keyboardMode = 2;
      break;
    case 3:
      keyboardMode = 3;
    }

    return new RecordedSessionInfo(colorDepth, keyboardMode, useJpeg, jpegLevel, useZlib, zlibLevel, keyframeInterval, hostName, hostAddress);
  }
}
