/*
 * Connects to a remote host, runs a fixed handshake, then serves that host's sector read and write
 * requests from a DriveAccess until the connection ends. initializeMSPConnection must succeed
 * before processProtocol, which throws unless connected. The handshake steps are client init,
 * version negotiation, one authentication message, a response, a connection request and a second
 * response. negotiateProtocolVersion sets the supportProto flags, and later steps pick their wire
 * layouts from those flags, so they depend on it having run first. The socket streams, the
 * connected flag and the two reusable sector buffers are shared by all steps, and most send and
 * receive methods synchronize on the instance.
 */
package nn.pp.drvredir;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.net.Socket;
import java.text.MessageFormat;

import nn.pp.rc.ErlaConnector;
import nn.pp.rc.IServerConsoleComponent;
import nn.pp.rc.LoggerMediator;
import nn.pp.rc.RFBProfile;
import nn.pp.rc.T;

/**
Manages the MSP protocol, including networking stuff,
logins, and the MSP protocol.

@see DriveAccess
*/
public class MSPProto
  extends ErlaConnector
{
  /**
   * Sent by sendClientInit, which pads it with zero bytes to 19 bytes in total.
   */
  static final String protoInitMsg = "e-RIC MSP P";
  /**
   * Written after the server's 16-byte version line has been validated; it has the same 16-byte
   * layout that negotiateProtocolVersion checks for in the server's line.
   */
  static final String mspProtocolVersion = "e-RIC MSP 01.04\n";

  // \n is sent literally as 0x0a
  
  // msp msgIDs  
  static final int MSP_TYPE_LOGIN = 0;
  /**
   * Each message starts with one type byte; processProtocol reads it unsigned, so values from 0x80
   * upward also match.
   */
  static final int MSP_TYPE_RQ_CONNECTION = 1;
  static final int MSP_TYPE_SEND_DATA = 2;
  static final int MSP_TYPE_QUIT_CONNECTION = 3;
  static final int MSP_TYPE_PING = 4;
  static final int MSP_TYPE_PONG = 5;
  static final int MSP_TYPE_SESSION_ID = 6;
  static final int MSP_TYPE_RDM_SESSION_ID = 7;

  /**
   * MSP_TYPE_RQ_DATA is dispatched by processProtocol and MSP_TYPE_DATA_ACK is sent by
   * processSendDataMessage; processResponse skips the response type byte without checking it.
   */
  static final int MSP_TYPE_RSP_CONNECTION = 0x80;
  static final int MSP_TYPE_RQ_DATA = 0x81;
  static final int MSP_TYPE_DATA_ACK = 0x82;

  /**
   * Status byte of the SEND_DATA reply: processDataRequestMessage uses OKAY, ERROR when the read
   * buffer cannot be grown, and NO_CD when the drive read throws.
   */
  static final int MSP_DATA_OKAY = 0;
  static final int MSP_DATA_ERROR = 1;
  static final int MSP_DATA_NO_CD = 2;
  static final int MSP_DATA_NOT_COMPLETE = 3;

  /**
   * One-byte quit reasons, used only when protocol 1.3 was not negotiated.
   */
  static final int MSP_QUIT_USER_CANCELLED = 0;
  static final int MSP_QUIT_DEVICE_CANCELLED = 1;

  /**
   * One-byte reason codes of the pre-1.3 connection response, mapped to messages in
   * processResponse_v_1_1.
   */
  static final int MSP_CONNECTION_RESP_OKAY = 0;
  static final int MSP_CONNECTION_RESP_NOT_AVAILABLE = 1;
  static final int MSP_CONNECTION_RESP_ALREADY_CONNECTED = 2;
  static final int MSP_CONNECTION_RESP_ALREADY_IMAGE = 3;
  static final int MSP_CONNECTION_RESP_PROTOCOL_ERROR = 4;
  static final int MSP_CONNECTION_RESP_AUTH_FAILED = 5;
  static final int MSP_CONNECTION_RESP_NO_PERMISSION = 6;
  static final int MSP_CONNECTION_RESP_INTERNAL_ERROR = 7;
  static final int MSP_CONNECTION_RESP_NO_SUCH_MS_INDEX = 8;

  /**
   * Drive type byte of a connection request; MSP_DISC_NONE is sent in place of the drive's own
   * type when remove is true.
   */
  static final int MSP_DISC_TYPE_CDROM = 0;
  static final int MSP_DISC_TYPE_FLOPPY = 1;
  static final int MSP_DISC_TYPE_REMOVABLE = 2;
  static final int MSP_DISC_TYPE_SOLID = 3;
  static final int MSP_DISC_NONE = 0xff;

  // protocol version 1.3 status codes
  public static final int PP_ERR_MSP_AUTH_FAILED                 = 0x30000001; /* Authentication failed */
  /**
   * From protocol 1.3 on, connection responses and quit messages carry these 32-bit codes instead
   * of the one-byte codes above.
   */
  public static final int PP_ERR_MSP_NO_PERMISSION               = 0x30000002; /* Not allowed to establish MSP connection */
  public static final int PP_ERR_MSP_NO_WRITE_PERMISSION         = 0x30000003; /* Permission to write denied */

  public static final int PP_ERR_MSP_NO_SUCH_MS_INDEX            = 0x30010001;
  public static final int PP_ERR_MSP_NOT_AVAILABLE               = 0x30010002;
  public static final int PP_ERR_MSP_ALREADY_CONNECTED           = 0x30010003; 
  public static final int PP_ERR_MSP_ALREADY_IMAGE               = 0x30010004; 
  public static final int PP_ERR_MSP_VM_SHARE_DENIED             = 0x30010005; 
  public static final int PP_ERR_MSP_VM_ALREADY_OTHER_SESSION    = 0x30010006;

  /**
   * Together with PP_WARN_MSP_OK_BUT_USB_DOWN, this is one of the two reasons
   * processResponse_v_1_3 accepts as success.
   */
  public static final int PP_INFO_MSP_OK                         = 0x32020000; /* MSP backend is ready */

  public static final int PP_ERR_MSP_PROTOCOL_ERROR              = 0x30020001;
  public static final int PP_ERR_MSP_INTERNAL_ERROR              = 0x30020002;

  /**
   * Quit reasons for 1.3 messages; getQuitReason maps them back to text.
   */
  public static final int PP_INFO_MSP_QUIT_USER_CANCELLED        = 0x32020003;
  public static final int PP_INFO_MSP_QUIT_DEVICE_CANCELLED      = 0x32020004; 

  public static final int PP_WARN_MSP_OK_BUT_USB_DOWN            = 0x31020005; /* MSP backend is available, but not USB stack */


  /**
   * The profile supplies the hosts, ports, SSL and proxy settings and the credentials that are
   * used during connection and login.
   */
  RFBProfile profile;
  PrintStream logger;
  DriveAccess drvAccess;
  /**
   * Set by initializeMSPConnection; it is sent as the read-only byte (0 when writable, 1
   * otherwise) and decides whether received data is written to the drive.
   */
  boolean writeSupport;
  /**
   * Sent only in the 1.2 and 1.3 connection request layouts.
   */
  int msIndex;
  /**
   * Required for protocol 1.3 and later: it receives the connection status and supplies the server
   * session ID that is sent with the connection request.
   */
  IServerConsoleComponent sc;

  /**
   * Created by connectNetwork; all protocol reads and writes go through is and os.
   */
  private Socket sock;
  private DataInputStream is;
  private DataOutputStream os;
  /**
   * Set to true once a socket is open and to false by closeConnection; processProtocol loops while
   * it is true.
   */
  private boolean connected = false;
  
  /**
   * Prints to standard output rather than to the logger.
   */
  static void debug(String s) {
    System.out.println(s);
  }




  /**
   * Only stores its arguments; no network activity happens until initializeMSPConnection is
   * called.
   */
  MSPProto(RFBProfile profile, PrintStream logger, DriveAccess drvAccess, int msIndex, IServerConsoleComponent sc)
  {
    super(profile, logger, "MSP");
    this.profile=profile;
    this.logger=logger;
    this.drvAccess=drvAccess; 
    this.msIndex=msIndex;
    this.sc = sc;
  }


  /**
   * Any failure during the handshake propagates as an exception; a step that fails after
   * connectNetwork leaves connected set to true, so closeConnection can still close the socket.
   */
  void initializeMSPConnection(boolean writeSupport)
    throws Exception
  {
    this.writeSupport = writeSupport;

    connectNetwork();
    sendClientInit();
    negotiateProtocolVersion();
    // An RDM session ID is used only when version 1.4 was negotiated, and it is sent with a
    // trailing NUL. Otherwise a username/password login is used when both are present, and the
    // challenge exchange in sendAuth is the fallback.
    if (supportProto_1_4 && profile.rdmSession != null) {
        this.sendRdmSession(profile.rdmSession+'\0');
    } else if (profile.username != null && profile.password != null) {
        this.sendLogin(profile.username, profile.password);
    } else {
        this.sendAuth();
    }
    // The first response answers the authentication message and the second answers the connection
    // request. Either one throws an IOException unless it reports success.
    processResponse();
    sendConnectionRequest(false);
    processResponse();
  }

  /**
   * Does nothing if never connected or already closed; force additionally sends a user-cancelled
   * quit in the negotiated layout, ignoring any send error.
   */
  void closeConnection(boolean force)
  {
    if( ! connected )
      return;

    if(force) { // tell the server we are leaving
      try {
        if (supportProto_1_3) {
          sendQuitMessage_v_1_3(PP_INFO_MSP_QUIT_USER_CANCELLED);
        } else {
          sendQuitMessage_v_1_1(MSP_QUIT_USER_CANCELLED);
        }
      } catch(Exception e) { /* ignore */ }
    }
    disconnectNetwork();
    connected=false;
  }

  /**
   * The loop ends only when a handler or read throws, or when connected becomes false. The quit
   * handlers always throw, so a server quit ends the loop with its reason as the exception
   * message.
   */
  void processProtocol()
    throws IOException
  {
    if(!connected)
      throw new IOException("Cannot process protocol, not connected.");
  	
    int msgType;
  	
    while(connected) {
      // The mask turns the signed byte into 0..255, so 0x81 is read as 129 rather than -127 and
      // matches MSP_TYPE_RQ_DATA.
      msgType = is.readByte() & 255;
      switch(msgType) {
      case MSP_TYPE_RQ_DATA:
	processDataRequestMessage();
	break;
      case MSP_TYPE_SEND_DATA:
	processSendDataMessage();
	break;
      case MSP_TYPE_QUIT_CONNECTION:
        if (supportProto_1_3) {
	  processQuitMessage_v_1_3();
	} else {
	  processQuitMessage_v_1_1();
	}
	break;
      case MSP_TYPE_PING:
	processPingMessage();
	break;
      case MSP_TYPE_PONG:
	processPongMessage();
	break;
      // Message bodies have no common length field, so an unknown type cannot be skipped, and the
      // loop stops here.
      default:
	debug("Unknown MSP message received: "+Integer.toHexString(msgType));
	throw new IOException("Unknown protocol message received.");
      }
    }
  }
  
  /**
   * With sslRequired, only SSL is tried. Otherwise, when trial and error is allowed, the order is
   * SSL, the primary port, the proxy if enabled, then the secondary port. With noTrialAndError
   * set, only the primary port and the optional proxy are tried. Each attempt runs only while sock
   * is still null.
   */
  private void connectNetwork() throws IOException {
    logger.println("Connecting Drive Redirection to "+profile.getRemoteHost());
    
    if(profile.sslRequired || !profile.noTrialAndError )
      sock=connectSSL(profile.getRemoteHost(), profile.sslPort);
    if(sock==null && !profile.sslRequired)
      sock=connect(profile.getRemoteHost(), profile.primaryPort);
    if(sock==null && !profile.sslRequired && profile.useProxy)
      sock=connectProxy(profile.getProxyHost(), profile.proxyPort,
                        profile.getRemoteHost(), profile.primaryPort);
    if(sock==null && !profile.sslRequired &&  !profile.noTrialAndError )
      sock=connect(profile.getRemoteHost(), profile.secondaryPort);  
    
    // sockerr is inherited from ErlaConnector.
    if(sock==null)
      throw new IOException(sockerr+" ("+T.__("no connect options left")+")");
    connected=true;
    
    os=new DataOutputStream(sock.getOutputStream());
    // Input is buffered with 32 KiB because sector payloads arrive in bulk.
    is=new DataInputStream(
      new BufferedInputStream(sock.getInputStream(), 32768));
  }
  
  private void disconnectNetwork() {
    try { sock.close(); }
    catch(IOException ex) { ex.printStackTrace(logger); }
  }
  
  /**
   * protoInitMsg has 11 characters, so eight zero bytes follow it to make the 19-byte init
   * message.
   */
  private synchronized void sendClientInit()
    throws IOException
  {
    debug("Sending Client initialization message.");
    os.write(protoInitMsg.getBytes());
    for (int i=protoInitMsg.length(); i<19; i++) { os.write(0); }
  }
  
  /**
   * negotiateProtocolVersion sets these; a 1.3 or 1.4 server leaves supportProto_1_2 false, so
   * layout choices check supportProto_1_3 before supportProto_1_2.
   */
  private boolean supportProto_1_2=false;
  private boolean supportProto_1_3=false; 
  private boolean supportProto_1_4=false;
  
  private synchronized void negotiateProtocolVersion()
    throws IOException
  {
    debug("Reading server version message.");
    // reads in server version and validates it
    byte[] buf=new byte[16];
    // Blocks until all 16 bytes arrive; at end of stream it throws EOFException instead of
    // validating a partial line.
    is.readFully(buf);
      
    if(
      !( buf[0]==101	      // e
      && buf[1]==45	      // -
      && buf[2]==82	      // R
      && buf[3]==73	      // I
      && buf[4]==67	      // C
      && buf[5]==32	      //  
      && buf[6]==77	      // M
      && buf[7]==83	      // S
      && buf[8]==80	      // P
      && buf[9]==32	      //
      && buf[10]>=48	      // maj-high
      && buf[10]<=57	      // 
      && buf[11]>=48	      // maj-low
      && buf[11]<=57	      //  
      && buf[12]==46	      // .
      && buf[13]>=48	      // min-high
      && buf[13]<=57	      // 
      && buf[14]>=48	      // min-low
      && buf[14]<=57	      //  
      && buf[15]==10)      //\n
    ) {
        throw new IOException(MessageFormat.format(
            T.__("Host {0} hasn't a valid server version"),
            profile.getRemoteHost()));
    }
    // Subtracting 48 converts the ASCII digits to values; for example "01.04" gives major 1 and
    // minor 4.
    int majorVersion = (buf[10]-48)*10+(buf[11]-48);
    int minorVersion = (buf[13]-48)*10+(buf[14]-48);
    debug("MSP server supports protocol version "+majorVersion+"."+minorVersion+".");
    // The result is major times 1000 plus minor; "01.04" gives 1004, which sets both
    // supportProto_1_4 and supportProto_1_3.
    int v = majorVersion*1000+minorVersion;
    if(v>=1004) supportProto_1_4=true;
    if(v>=1003) {
      // The check runs before the flag is set and before the client version is sent, so the
      // handshake stops with no reply to the server.
      if (sc == null) {  /* protocol 1.3 needs the server console component */
        throw new IOException("Incompatible protocol version");
      }
      supportProto_1_3=true;
    }
    else if(v>=1002) supportProto_1_2=true;
    
    debug("Sending Client version message.");        
    os.write(mspProtocolVersion.getBytes());
  }

  
  /**
   * Layout: type byte, auth type 0, two 16-bit lengths, then the user and password bytes; the
   * lengths count chars, and ISO-8859-1 gives one byte per char, so they match the bytes written.
   */
  private synchronized void sendLogin(String user, String pass) throws java.io.IOException{
    debug("Logging in. Username: "+user);
    os.writeByte(MSP_TYPE_LOGIN);
    os.writeByte(0);	// authType=0
    // Lengths are the string's char counts, each sent as a 16-bit field; ISO-8859-1 gives one byte a char.
    os.writeShort(user.length()&65535);
    os.writeShort(pass.length()&65535); 
    os.write(user.getBytes("ISO-8859-1"),0,user.length());
    os.write(pass.getBytes("ISO-8859-1"),0,pass.length());
  }
  
  /**
   * Layout: type byte, one length byte (masked to 0..255), then the ID bytes in the platform's
   * default charset.
   */
  private synchronized void sendRdmSession(final String rdms) throws java.io.IOException{
    debug("Sending RDM session ID.");
    os.writeByte(MSP_TYPE_RDM_SESSION_ID);
    os.writeByte(rdms.length()&0xff);
    os.write(rdms.getBytes(),0,rdms.length());
  }
  
  /**
   * After writing the type byte, it reads a 73-byte challenge message whose bytes 9 to 72 form the
   * 64-byte challenge. It answers with 41 bytes: the 9-byte "MSP RESP=" prefix followed by 32
   * bytes that getChallengeResponse fills in.
   */
  private synchronized void sendAuth() throws Exception{
    debug("Sending session id.");
    os.writeByte(MSP_TYPE_SESSION_ID);

    final byte[] challengeMessage=new byte[73];
    
    final byte[] challenge = new byte[64];
    debug("1");
    is.readFully(challengeMessage);
    System.arraycopy(challengeMessage,9,challenge,0,challenge.length);
    
    final byte[] resp = new byte[41];    
    System.arraycopy("MSP RESP=".getBytes("ISO-8859-1"),0,resp,0,9);
    // getChallengeResponse is inherited and writes into resp starting at offset 9, which leaves it
    // 32 bytes.
    getChallengeResponse(challenge,resp,9);
    os.write(resp);
    os.flush();
  }
  
  
  /**
   * Reads three bytes: type, ack and reason. It returns only when ack is nonzero and the reason is
   * OKAY; every other combination throws, and a -1 from end of stream falls through to the default
   * branch.
   */
  private synchronized void processResponse_v_1_1() throws IOException {
    is.read(); // skip type
    int ack = is.read();
    int reason = is.read();
    debug("Got connection response, ack = "+ack+", reason = 0x"+Integer.toHexString(reason));
    if ((ack != 0) && (reason == MSP_CONNECTION_RESP_OKAY))
      return;
    switch(reason)
      {
      case MSP_CONNECTION_RESP_NOT_AVAILABLE: 
        throw new IOException("Drive Redirection not available.");
      case MSP_CONNECTION_RESP_ALREADY_CONNECTED: 
        throw new IOException("There is already a Drive Reconnection active on this device.");
      case MSP_CONNECTION_RESP_ALREADY_IMAGE: 
        throw new IOException("Another virtual image is already set on this device.");
      case MSP_CONNECTION_RESP_AUTH_FAILED: 
        throw new IOException("Authentication failed.");
      case MSP_CONNECTION_RESP_NO_PERMISSION: 
        throw new IOException("You are not allowed to establish Drive Redirection.");
      case MSP_CONNECTION_RESP_NO_SUCH_MS_INDEX: 
        throw new IOException("Mass storage index not available.");
      default: 
        throw new IOException("Other response error: 0x"+Integer.toHexString(reason));
      }
    
  }
  
  /**
   * Reads eight bytes: type, ack, two reserved bytes and a 32-bit reason. Either success code is
   * passed to the server console component even when ack is zero.
   */
  private synchronized void processResponse_v_1_3() throws IOException {
    is.read(); // skip type
    int ack = is.read();
    is.readShort(); // reserved
    int reason = is.readInt();
    debug("Got connection response, ack = "+ack+", reason = 0x"+Integer.toHexString(reason));
    if ((reason==PP_INFO_MSP_OK)||(reason==PP_WARN_MSP_OK_BUT_USB_DOWN)) {
      sc.setMspConnectionStatus(reason);
    }
    if ((ack != 0) && ((reason==PP_INFO_MSP_OK)||(reason==PP_WARN_MSP_OK_BUT_USB_DOWN)))
      return;
    // Any outcome that is not accepted resets the reported status to 0 before throwing, so a
    // status reported just above does not remain after a failure.
    sc.setMspConnectionStatus(0);
    switch(reason)
      {
        case PP_ERR_MSP_AUTH_FAILED:
          throw new IOException("["+"0x"+Integer.toHexString(reason)+"]: "+"Virtual Media mounting on Port {0} denied.\nContact your system administrator.");
        case PP_ERR_MSP_NO_PERMISSION:
          throw new IOException("["+"0x"+Integer.toHexString(reason)+"]: "+"Virtual Media mounting on Port {0} denied.\nContact your system administrator.");
        case PP_ERR_MSP_NO_WRITE_PERMISSION:
          throw new IOException("["+"0x"+Integer.toHexString(reason)+"]: "+"Permission to transfer files from target to the virtual drive denied.\nContact your system administrator.");
        case PP_ERR_MSP_NO_SUCH_MS_INDEX:
          throw new IOException("["+"0x"+Integer.toHexString(reason)+"]: "+"Virtual Media mounting on Port {0} failed. Please try the again.\nIf you receive this error repeatedly, contact Cydavik technical support for assistance.");
        case PP_ERR_MSP_NOT_AVAILABLE:
          throw new IOException("["+"0x"+Integer.toHexString(reason)+"]: "+"Virtual Media mounting on Port {0} unavailable.\nContact your system administrator");
        case PP_ERR_MSP_ALREADY_CONNECTED:
          throw new IOException("["+"0x"+Integer.toHexString(reason)+"]: "+"There is already a Virtual Media connection established to the selected drive.\nPlease disconnect the current virtual media connection before\nre-establishing a new Virtual media connection.");
        case PP_ERR_MSP_ALREADY_IMAGE:
          throw new IOException("["+"0x"+Integer.toHexString(reason)+"]: "+"There is already another virtual media connection active on the selected image.\nPlease disconnect the current virtual media connection before\nre-establishing a new Virtual media connection.");
        case PP_ERR_MSP_VM_SHARE_DENIED:
          throw new IOException("["+"0x"+Integer.toHexString(reason)+"]: "+"Virtual Media mounting on Port {0} denied.\nVM Share Mode is set to OFF.\nContact your system administrator.");
        case PP_ERR_MSP_VM_ALREADY_OTHER_SESSION:
          throw new IOException("["+"0x"+Integer.toHexString(reason)+"]: "+"A VM connection is currently in use. Please try again later.");
        case PP_ERR_MSP_PROTOCOL_ERROR:
          throw new IOException("["+"0x"+Integer.toHexString(reason)+"]: "+"There was a problem with Virtual Media communication. Please try the again.\nIf you receive this error repeatedly, contact Cydavik technical support for assistance.");
        case PP_ERR_MSP_INTERNAL_ERROR:
          throw new IOException("["+"0x"+Integer.toHexString(reason)+"]: "+"Virtual Media mounting on Port {0} failed. Please try again.\nIf you receive this error repeatedly, contact Cydavik technical support for assistance");
      default: 
        throw new IOException("["+"0x"+Integer.toHexString(reason)+"]: Unknown error");
      }
    
  }
  
  /**
   * The layout depends only on supportProto_1_3, which is why this must not run before
   * negotiateProtocolVersion.
   */
  private synchronized void processResponse() throws IOException {
    debug("Processing connection response message.");
    if (supportProto_1_3) {
      processResponse_v_1_3();
    } else {
      processResponse_v_1_1();
    }
    debug("Successfully logged in.");
  }
  
  /**
   * The 1.3 layout is 16 bytes: the 12 bytes of the 1.2 layout plus the 32-bit server session ID.
   * The 1.2 layout carries msIndex, while the older 12-byte layout has no index and places a zero
   * 16-bit field before the sector count. Each layout sends the read-only byte, the drive type, a
   * 16-bit sector size and the low 32 bits of the sector count.
   */
  private synchronized void sendConnectionRequest
  (boolean remove)
    throws IOException {
    if(remove) {
      if(supportProto_1_3) {
        os.write(MSP_TYPE_RQ_CONNECTION);
	os.write(msIndex);
	os.write(0);	// reserved;
	os.write( writeSupport ? 0:1);
	os.write(MSP_DISC_NONE);
	os.write(0);	// reserved;
	os.writeShort(drvAccess.getSectorSize()&0xffff);
	// Masking with 0xffffffffL and casting keeps the low 32 bits, which are written as an unsigned
	// 32-bit count.
	os.writeInt((int)(drvAccess.getSectorNo()&0xffffffffl));
	os.writeInt(sc.getServerSessionID());
      } else if(supportProto_1_2) {
        os.write(MSP_TYPE_RQ_CONNECTION);
	os.write(msIndex);
	os.write(0);	// reserved;
	os.write( writeSupport ? 0:1);
	os.write(MSP_DISC_NONE);
	os.write(0);	// reserved;
	os.writeShort(drvAccess.getSectorSize()&0xffff);
	os.writeInt((int)(drvAccess.getSectorNo()&0xffffffffl));
      } else {
        os.write(MSP_TYPE_RQ_CONNECTION);
	os.write(0); // reserved
	os.write( writeSupport ? 0:1);
	os.write(MSP_DISC_NONE);
	os.writeShort(drvAccess.getSectorSize()&0xffff);
	os.writeShort(0);
	os.writeInt((int)(drvAccess.getSectorNo()&0xffffffffl));
      }
    } else {
      if(supportProto_1_3) {
        os.write(MSP_TYPE_RQ_CONNECTION);
	os.write(msIndex);
	os.write(0);	// reserved;
	os.write( writeSupport ? 0:1);
	os.write(drvAccess.getMSPDriveType());
	os.write(0);	// reserved;
	os.writeShort(drvAccess.getSectorSize()&0xffff);
	os.writeInt((int)(drvAccess.getSectorNo()&0xffffffffl));
	os.writeInt(sc.getServerSessionID());
      } else if(supportProto_1_2) {
        os.write(MSP_TYPE_RQ_CONNECTION);
	os.write(msIndex);
	os.write(0);	// reserved;
	os.write( writeSupport ? 0:1);
	os.write(drvAccess.getMSPDriveType());
	os.write(0);	// reserved;
	os.writeShort(drvAccess.getSectorSize()&0xffff);
	os.writeInt((int)(drvAccess.getSectorNo()&0xffffffffl));
      } else {
        os.write(MSP_TYPE_RQ_CONNECTION);
	os.write(0); // reserved
	os.write( writeSupport ? 0:1);
	os.write(drvAccess.getMSPDriveType());
	os.writeShort(drvAccess.getSectorSize()&0xffff);
	os.writeShort(0);
	os.writeInt((int)(drvAccess.getSectorNo()&0xffffffffl));
      }
    }
  }
  
  /**
   * The same text is produced for both numbering schemes, and which scheme is used depends on the
   * negotiated version; any other code gives "Unknown quit reason".
   */
  private String getQuitReason(int n){
    if (supportProto_1_3) {switch(n) {
 		case PP_INFO_MSP_QUIT_USER_CANCELLED: return "User cancelled connection";
 		case PP_INFO_MSP_QUIT_DEVICE_CANCELLED: return "Device cancelled connection";
 		}
 	   } else { switch(n) {
 		case MSP_QUIT_USER_CANCELLED: return "User cancelled connection";
 		case MSP_QUIT_DEVICE_CANCELLED: return "Device cancelled connection";
 		}
 	   }
    return "Unknown quit reason";
  }
  
  /**
   * Two bytes: the type byte and the reason byte.
   */
  private synchronized void sendQuitMessage_v_1_1(int n) 
    throws IOException	{
    debug("Sending quit message, reason = "+getQuitReason(n)+" (0x"+Integer.toHexString(n)+")");
    os.write(MSP_TYPE_QUIT_CONNECTION);
    os.write(n&255);
  }
  /**
   * Eight bytes: type, a zero byte, a zero 16-bit field and the 32-bit reason.
   */
  private synchronized void sendQuitMessage_v_1_3(int n) 
    throws IOException	{
    debug("Sending quit message, reason = "+getQuitReason(n)+" (0x"+Integer.toHexString(n)+")");
    os.write(MSP_TYPE_QUIT_CONNECTION);
    os.write(0);
    os.writeShort(0);
    os.writeInt(n);
  }
  
  /**
   * The pong reply is the single type byte with no body.
   */
  private synchronized void processPingMessage() 
    throws IOException	{
    debug("Got ping message, sending pong.");
    os.write(MSP_TYPE_PONG);
  }
  
  private synchronized void processPongMessage() 
    throws IOException {
    debug("Got pong message.");
  }
  
  /**
   * The reason byte is read before throwing, and the exception always ends processProtocol.
   */
  private synchronized void processQuitMessage_v_1_1() 
    throws IOException {
    int n = is.readByte() & 0xff;
    debug("Got quit message, reason = "+getQuitReason(n)+" (0x"+Integer.toHexString(n)+")");
    throw new IOException(getQuitReason(n));
  }
  private synchronized void processQuitMessage_v_1_3() 
    throws IOException {
    is.readByte();
    is.readShort(); // dummy
    int n = is.readInt();
    debug("Got quit message, reason = "+getQuitReason(n)+" (0x"+Integer.toHexString(n)+")");
    throw new IOException(getQuitReason(n));
  }
  
  /**
   * Both buffers only ever grow, and they are reused across requests to avoid a new allocation for
   * each message.
   */
  private byte[] readbuf = null;
  private byte[] writebuf = null;
  
  /**
   * A buffer is reallocated to exactly the requested size only when it is missing or too small.
   * For example, after a 32768-byte request, a later 2048-byte request reuses the larger array.
   */
  private void checkReadBufSize(int i) { if(readbuf==null||readbuf.length<i) readbuf = new byte[i];  };
  private void checkWriteBufSize(int i) { if(writebuf==null||writebuf.length<i) writebuf = new byte[i];  };
  
  /**
   * The request body is a reserved byte, a 16-bit sector count and a 32-bit start sector, both
   * read unsigned. For example, 16 sectors at a sector size of 2048 need a 32768-byte buffer.
   */
  private synchronized void processDataRequestMessage()
    throws IOException {
    debug("Reading data request message.");
    int datasiz=drvAccess.getSectorSize();
    is.read();	// unused reserved byte
    int sectorCount=is.readShort()&65535;
    long sectorNo=is.readInt()&0xffffffffl;
    debug("Requested "+sectorCount+" sectors beginning from "+sectorNo);
    
    int error_type = MSP_DATA_OKAY;
    
    try { checkReadBufSize(sectorCount*datasiz); 
      }
    catch(Exception ex) {
      error_type = MSP_DATA_ERROR;
      logger.println("Could not incerase read buffer.");
      LoggerMediator.DEFAULT_STREAM.println(ex);
      }
      
    // The drive is read only if the buffer step succeeded, so at most one error code is set.
    if(error_type == 0) try { drvAccess.readCDSectors(sectorNo, sectorCount, readbuf); }
      catch(Exception ex) { 
        error_type = MSP_DATA_NO_CD;
        logger.println("Could not read drive sectors."); 
          LoggerMediator.DEFAULT_STREAM.println(ex); 
        }
    
    // After any error, the reply declares zero sectors, so no payload bytes follow its header.
    if(error_type!=0) sectorCount=0;
    
    // The reply is a 12-byte header (type, status, count, sector size, a zero 16-bit field and a
    // zero 32-bit field) followed by count times size payload bytes.
    os.writeByte(MSP_TYPE_SEND_DATA);
    os.writeByte(error_type&255);
    os.writeShort(sectorCount&65535);
    os.writeShort(datasiz&65535);
    os.writeShort(0);           /*<----placemanager id*/
    os.writeInt(0);             /*<----block offset in placemanager (in bytes)*/
    os.write(readbuf,0,sectorCount*datasiz);
  }
  
  /**
   * The body is a reserved byte, a 16-bit count, a 16-bit block size, two skipped bytes and a
   * 32-bit start sector. A block size that differs from the drive's sector size throws before the
   * payload is read.
   */
  private synchronized void processSendDataMessage()
    throws IOException
    {
    is.readByte();
 
    int sectorCount=is.readShort()&65535;
    int datasiz=is.readShort()&65535;
    is.readShort(); //skip;
    long sectorNo=is.readInt()&0xffffffffl;
    if(datasiz!=drvAccess.getSectorSize()) {
      debug("Data block size "+datasiz+" does not match sector size "+drvAccess.getSectorSize());
      throw new IOException("Invalid data block size received.");
    }
    checkWriteBufSize(sectorCount*datasiz);
    // The payload is read fully even on a read-only device, so the next type byte is read from the
    // correct position in the stream.
    is.readFully(writebuf,0,sectorCount*datasiz);
    int success = 0;
    try {
      if(writeSupport) {
        drvAccess.writeCDSectors(sectorNo, sectorCount, writebuf);
        success = 1;
      } else {
        debug("Cannot write data because device is read only.");
      }  
    } catch(Exception ex) { 
      logger.println("Could not write drive sectors."); 
      LoggerMediator.DEFAULT_STREAM.println(ex); 
    }
    
    // The two-byte acknowledgement reports 1 only when the write ran without throwing; read-only
    // devices and failed writes report 0.
    os.writeByte(MSP_TYPE_DATA_ACK);
    os.writeByte(success&255);
    
  }
  
  
}
