/*
 * Abstract client side of an RFB-style remote-console protocol, holding the wire constants and the
 * connection setup that subclasses build on. establishConnection drives the setup: it opens or
 * adopts a socket through rfbConnect, which wraps the socket in monitoring streams (is/os) and may
 * send a proxy prefix. It then gives the subclass's runInitialHandshake a 20-second read timeout
 * and clears the timeout afterwards. The version fields serverMajor/serverMinor start at -1 and
 * are filled either by readVersionMsg or by setProtocolVersion. negotiateProtocolVersion runs the
 * hello/version exchange only while one of them is still unset. Message writing and parsing beyond
 * the handshake are left to subclasses through the abstract methods.
 */
package nn.pp.rc;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintStream;
import java.net.Socket;
import java.text.MessageFormat;
import java.util.Vector;

// An RFB Protocol handler (clientside) for the remote controler
public abstract class RFBproto extends ErlaConnector implements RCProto
{
    private final static boolean debug     = false;
    /**
     * Must match byte for byte the first ten bytes that readVersionMsg checks, because
     * writeVersionMsg echoes the version back with this same prefix.
     */
    final String versionMsgPrefix = "e-RIC RFB ";
        //
        // Global Constants
        //

        //
        //--- Server -> Client Message types
        //
        static final int FramebufferUpdate    = 0;
        static final int SetColourMapEntries  = 1;
        static final int Bell = 2;
        static final int Quit = 3;
        static final int UTFString = 7; // UTF8 defined string
        static final int KbdLayout = 9;
        static final int OsdState = 16;
        static final int CapabilityTable = 18;
        static final int AuthCaps             = 32;  // available authtyps
        static final int SessionChallenge     = 33;
        static final int AuthAck              = 34;
        static final int ServerCutText        = 3;
        /**
         * Server-to-client types from 0x80 upward are written in hex with their decimal value in a
         * trailing comment.
         */
        static final int ServerFbFormat       = 0x80;
        static final int SystemInfo           = 0x81;  // 129
        static final int PasswordChangeReply  = 0x82;  // 130
        static final int ConsoleMessage      = 0x83; //  131
        static final int ServerCommand      = 0x84;
        static final int SasEventMsg  =  0x85;  // 133
        static final int SasErrorMsg =  0x86;  // 134
        static final int SpTimestamp  =  0x88;  // 136

        // --- Client -> Server Message types
        //
        static final int SetPixelFormat       = 0;
        /**
         * Client-to-server codes are a separate numbering from the server-to-client ones above, so
         * the same number can mean different things by direction: 0 is FramebufferUpdate when
         * received and SetPixelFormat when sent.
         */
        static final int FixColourMapEntries  = 1;
        static final int SetEncodings         = 2;
        static final int FramebufferUpdateRequest = 3;
        static final int KeyboardEvent        = 4;
        static final int PointerEvent         = 5;
        static final int ScancodeEvent        = 6;
        static final int AckPixelFormat       = 0x13; // 19
        static final int Login                = 0x20;
        static final int ChallengeResponse    = 0x21;
        static final int SystemInfoRequest    = 0x80; // 128
        static final int TriggerHostReset     = 0x81; // 129
        static final int TriggerHostPower     = 0x82; // 130
        static final int SetKeyboardMapping   = 0x83; // 131
        static final int PasswordChangeRequest= 0x84; // 132
        static final int MouseStateEvent = 0x85; // 133
        static final int MouseSyncEvent   = 0x86;  // 134
        static final int UserPropChangeEvent   = 0x87;  // 135
        static final int CursorChangeEvent   = 0x88;  // 136



        static final int PointerEventRelative = 0x93; // 147
        static final int PingRequest          = 0x94; // 148
        static final int PingReply            = 0x95; // 149
        static final int BandwidthRequest     = 0x96; // 150
        static final int BandwidthTick        = 0x97; // 151
        static final int GlobalPropChangeEvent = 0x9a; // 154

        //=============================================
        static final int VideoSettingsEventS2C    = 0x08; // 8
        /**
         * The S2C/C2S suffixes mark direction; the video quality message uses 0x11 when received
         * and 0x98 when sent.
         */
        static final int VideoQualityEventS2C    = 0x11; // 17
        static final int VideoQualityEventC2S    = 0x98; // 152
        static final int VideoQualityRequest    = 0x99; // 153

        static final int VideoSettingsEventC2S    = 0x90; // 144
        public static final byte VSRequestNow = 1;
        static final int KvmSwitchEvent    = 0x89; // 137
        static final int VideoSettingsRequest    = 0x91; // 145
        static final int VideoRefresh    = 0x92; // 146
        static final byte VSRequestRefuse = 2;

        // ============ 0xA0 reserved for rd agent protocol ========================
        static final int RCModeRequest        = 0xA0; // 160
        static final int RCModeReply          = 0xA1; // 161
        static final int SpSetCimId           = 0xA1;
        static final int SpSetSession         = 0xA2;
        static final int SpSesionInfo         = 0xA2;
        static final int SpCommand            = 0xA3;
        static final int SpSetSessionTimes    = 0xA4;
        //-----------------------------------The remote Desktop Protocol

        static final byte RDPEnter = 0x00;
        /**
         * Byte values of the remote desktop mode request, alongside the reply states below that
         * report whether the mode was entered, left or unavailable.
         */
        public static final byte RDPLeave = 0x01;

        static final byte RDPEntered = 0x00;
        static final byte RDPLeft    = 0x01;
        static final byte RDPNotAvailable    = 0x02;

        /**
         * Virtual media constants: the request and response share the type value 0xa6, and
         * VMMountOn/VMMountOff are the byte flags for a mount request.
         */
        public static final int VMShareTable		= 0xa7;	// 167
        public static final int  VMMountsRequest		= 0xa6;	// 166
        public static final byte VMMountOn			 = (byte)0x01;
        public static final byte VMMountOff		 = (byte)0x00;

        public static final int  VMMountsResponse		= 0xa6; // 166
        /**
         * These result codes are decimal literals, unlike the hex notification codes further down,
         * so compare them as written rather than by hex pattern.
         */
        public static final int VMMountOK = 50020000;
        public static final int VMMountDenied			= 48020001;
        public static final int VMMountFailed			= 48020002;
        public static final int VMMountBadParameter	= 48020003;
        public static final int VMMountTooManyClients	= 48020004;

        //---------USB functionality
        static final int VirtualMediaConfig    = 0xa8;	//168
        static final int UsbProfileSelect      = 0xa9;// 0xA9 Plugin -> Appl, Select new USB Profile
        static final int UsbProfilesList       = 0xaa;// 0xAA Appl   -> Plugin, List Profiles


        /**
         * Severity levels run from 0 (error) to 3 (debug), so a lower number is more severe.
         */
        public static final byte SeverityError=0;
        public static final byte SeverityWarning=1;
        public static final byte SeverityInfo=2;
        public static final byte SeverityDebug=3;

        /**
         * Protocol identifiers are not contiguous: the value 6 follows 3.
         */
        public static final byte ProtocolRFB=1;
        public static final byte ProtocolRDM_1=2;
        public static final byte ProtocolMSP=3;
        public static final byte ProtocolRDM_2=6;


        public static final byte Authentication=1;
        public static final byte MassStorage=2;
        public static final byte Switching=3;
        public static final byte Video=4;
        public static final byte Protocol=5;
        public static final byte CCF=6;
        public static final byte UserNotfFlagQuit=1;
        // Incoming RFB Notifications:
        static final int Notification = 3;

        // Outgoing RFB Notifications:
        public static final int QuitNormal = -1;
        /**
         * Quit reasons that getQuitReasonMsg turns into text; QuitNormal (-1) has no entry there
         * and maps to an empty string.
         */
        public static final int QuitNoPerm = 0x01;
        public static final int QuitExclAccess = 0x02;
        public static final int QuitRejected = 0x03;
        public static final int QuitNoSrvPasswd=0x04;
        public static final int QuitLoopback = 0x05;
        public static final int QuitAuthFailed = 0x06;
        public static final int QuitKVMPortDenied = 0x07;  // protected KVM Port
        public static final int QuitTooManyClients = 0x08;
        public static final int QuitUnexpected =0x10;
        public static final int QuitBadProtoVer=0x11;
        public static final int QuitProtoError=0x12;
        public static final int QuitInternalError=0x13;
        public static final int QuitWrongReplayParameter=0x14;

        //==== RFB notification codes ====
        // CIM notifications (CIM events)
        public static final int  RFBVmOk = 0x12010000;
        /**
         * 32-bit RFB notification codes written in hex; getQuitReasonMsg does not handle them,
         * since it only knows the small Quit* values.
         */
        public final static int RFBNoPerm          = 0x10000001;
        public static final int RFBNoSrvPasswd     = 0x10000002;
        public static final int RFBAuthFailed      = 0x10000003;
        public static final int RFBVMShareDenied = 0x10010004;
        public static final int RFBVMBadParameter = 0x10010005;
        public static final int RFBVMDriveBusy = 0x10010006;
        public static final int RFBVMPermissionDenied = 0x10010007;
        public static final int RFBVMAlreadyOtherSession = 0x10010008;

        public static final int RFBTooManyVMClients   = 0x10010001;
        public static final int RFBVMMFSConnFailed = 0x10010002;
        public static final int RFBVMMFSConnDenied = 0x10010003;

        // Disconnected Drives.
        public static final int RFBVMDrive1Disconnected = 0x12010009;
        public static final int RFBVMDrive2Disconnected = 0x1201000A;
        public static final int RFBVMDrive3Disconnected = 0x1201000B;
        public static final int RFBVMDrive4Disconnected = 0x1201000C;

        public static final int RFBVmOkButUsbDown = 0x1101000D;

        // rfb notification codes:
        public static final int RFBExclAccess = 0x10020001;
        public static final int RFBKVMPortDenied = 0x10020002;
        public static final int RFBTooManyClients = 0x10020003;
        public static final int RFBPortConnectFailed = 0x10020004;
        public static final int RFBTooManyClientsPerPort = 0x10020005;
        public static final int RFBSwitchingVMShareDenied = 0x10020006;
        public static final int RFBUsbProfileSwitchDenied = 0x10070001;
        public static final int RFBCimFwUpgradeAvailable = 0x11020009;

        public static final int RFBUnexpected = 0x10040001;
        public static final int RFBBadProtoVer=0x10040002;
        public static final int RFBProtoError=0x10040003;
        public static final int RFBInternalError=0x10040004;
        public static final int RFBWrongReplayParameter=0x10050005;


        // disconnect code
        public static final int PP_WARN_RFB_NO_PERM = 0x11000000;
        public static final int RFBUsbProfileNotPreferred = 0x11070002;
        public static final int RFBUsbProfileNotApplicable = 0x10070003;

        // MSP Specific
        public static final int MSPAuthFailed = 0x3000_0001;
        public static final int MSPNoPermission = 0x3000_0002;
        public static final int MSPNoSuchMSIndex = 0x3001_0000;
        public static final int MSPNotAvailable = 0x3001_0002;
        public static final int MSPAlreadyConnected = 0x3001_0003;
        public static final int MSPAlreadyImage = 0x3001_0004;
        public static final int MSPOk = 0x3202_0000;
        public static final int MSPProtocolError = 0x3002_0001;
        public static final int MSPInternalError = 0x3002_0002;
        public static final int MSPQuitUserCancelled = 0x3202_0003;
        public static final int MSPQuitDeviceCancelled = 0x3202_0004;
        public static final int MSPOkButUsbDown = 0x3102_0005;

        // authentication related statics
        static final int AuthHttpSessId = 1;
        static final int AuthPlain      = 2;
        static final int AuthMD5        = 4;
        static final int AuthRDMsession = 0x10;

        // flags contained in server _ready_ message
        static final int ConnectionFlagSasHw         = 0x0001;
        static final int ConnectionFlagSasSw         = 0x0002;
        static final int ConnectionFlagSp            = 0x0004;
        static final int ConnectionFlagSasLocalOnly  = 0x0008;
        /**
         * The SAS keyboard mode is a two-bit field at bit 4, taken by shifting right by 4 and
         * masking with 3. 0x25 >> 4 = 2, and 2 & 3 = 2 selects ConnectionFlagSasKbdFilter.
         */
        static final int ConnectionFlagSasKbdShift   = 4;
        static final int ConnectionFlagSasKbdMask    = 3;
        static final int ConnectionFlagSasKbdNormal  = 0;
        static final int ConnectionFlagSasKbdNoKbd   = 1;
        static final int ConnectionFlagSasKbdFilter  = 2;
        static final int ConnectionFlagSasKbdAllFilterPb  = 3; // filtering on and no paddle board

        // flags contained in framebuffer update message
        static final int FbUpdateFlagTimestamp  = 0x0001;
        static final int FbUpdateFlagFullFrame  = 0x0002;
        static final int FbUpdateFlagZLIB		= 0x0004;

        /**
         * Encoding selection modes; the string defaults below name the encoding used in each mode.
         */
        static final int EncodingAuto	 = 0;
        static final int EncodingFix	 = 1;
        static final int EncodingAdvanced = 2;

        public static final String DefaultSelectedEncoding = "auto";
        public static final String DefaultFixEncoding = "videohi";
        public static final String DefaultEncodingAdvCR = "video";
        public static final String DefaultEncodingAdvCD = "color_16bpp";


        public static final String EncodingModeManual = "manual";

        // modem encodings
        public static final String ModemEncoding = "modem";
        /**
         * Alternative advanced compression and colour-depth names to DefaultEncodingAdvCR/CD,
         * under the modem encoding.
         */
        public static final String ModemEncodingAdvCR = "comp8";
        public static final String ModemEncodingAdvCD = "grey_4bpp";

        //
        // Encodings
        //

        static final int EncodingMask = 0xFF; // only the low byte

	// Internal implemented RFB encodings
        static final int EncodingRaw					= 0;
        /**
         * Encoding numbers only occupy the low byte (see EncodingMask); the higher bits of an
         * encoding parameter carry the fields defined further down.
         */
        static final int EncodingCopyRect			= 1;
        static final int EncodingRRE					= 2;
        static final int EncodingCoRRE				= 4;
        static final int EncodingHextile				= 5;
        static final int EncodingZlib				= 6;
        static final int EncodingTight				= 7;
        static final int EncodingUseTightCache		= 9;
        static final int EncodingRawVSC    			= 10;
        static final int EncodingLRLESoft			= 11;
        static final int EncodingJpeg				= 12;

        static final int EncodingLRLEHard			= 0x80; //128
        static final int EncodingDCT				= 0x81; //129

        /**
         * Bit 7 marks a hardware encoding: EncodingLRLEHard (0x80) and EncodingDCT (0x81) have it,
         * and EncodingAutomaticSW 0x7f and EncodingAutomaticHW 0xff differ only in this bit.
         */
        static final int EncodingIsHW				= 0x80; //128
        static final int EncodingAutomaticSW        = 0x7f;// 127
        static final int EncodingAutomaticHW        = 0xff;// 255

	/* Field definition in encoding parameter */
        static final int EncodingParamZLIBShift          = 8;
        /**
         * Masks are applied before shifting. For parameter 0x3507: (0x3507 & 0x0f00) >> 8 = 5 is
         * the zlib level, (0x3507 & 0xf000) >> 12 = 3 is the subencoding, and 0x3507 & 0xFF = 7 is
         * EncodingTight. Bits 16 and 17 are single-bit video-option and compress flags.
         */
        static final int EncodingParamZLIBMask	   		 = 0x0f00;
        static final int EncodingParamSubencShift        = 12;
        static final int EncodingParamSubencMask 	     = 0xf000;
        static final int EncodingParamVideoOptShift      = 16;
        static final int EncodingParamVideoOptMask 	     = 0x10000;
        static final int EncodingParamCompressShift   	 = 17;
        static final int EncodingParamCompressMask 	     = 0x20000;

	/*
	 * Definition of the Raw/VSC subencoding
	 */
        static final int RawVscIsVsc                      = 0x01;
        /**
         * Raw/VSC subencoding bits can be combined, e.g. 0x07 means VSC, server pixel format and
         * big-endian together.
         */
        static final int RawVscUseServersPixelFormat      = 0x02;
        static final int RawVscBigEndian                  = 0x04;


	/*
	 * Definition of the expected subencoding value for the Hextile encoding
	 */
        static final int HextileRaw                       = 0x01;
        /**
         * Hextile subencoding bits, combined with OR in one per-tile byte.
         */
        static final int HextileBackgroundSpecified       = 0x02;
        static final int HextileForegroundSpecified       = 0x04;
        static final int HextileAnySubrects               = 0x08;
        static final int HextileSubrectsColoured          = 0x10;

	/*
	 * Definition of the expected subencoding value for the Tight encoding
	 */

        static final int TightStreamId     = 3;
        /**
         * Tight control byte values, read together with the subencoding values below.
         */
        static final int TightExplicitFilter    = 7;
        static final int TightFill           = 8;
	// subencoding (lower nibble of the control byte for tight encoding)
	// values for raw, gradient and indexed rects.
        static final int TightCheckForXBitFullColor = 0x08;
	// values grayscale for XX_rects.
        static final int Tight1BitFullColorBlackWhite = 0x0a;
        static final int Tight2BitFullColorGrayscale =  0x0b;
        static final int Tight4BitFullColorGrayscale =  0x0c;
	// value for indexed fill rects
        static final int Tight4BitFullColor16Colors =   0x0d;
        static final int TightFillXBit =                0x0f;
        /**
         * 15 is the largest value that fits the lower nibble of the tight control byte.
         */
        static final int TightMaxSubencoding     = 15;

        static final int TightFilterCopy = 0;
        static final int TightFilterPalette = 1;
        static final int TightFilterGradient = 2;

        static final int TightMinToCompress = 12;

        /**
         * 65536 pixels equals a 256 by 256 rectangle.
         */
        static final int TightMaxRectSize                     = 65536;

        /**
         * Tight palette/grey depth codes; unlike the bit depths they name, 4-bit greyscale is code
         * 3 while 4-bit 16-colour is 4.
         */
        static final int Tight1BitBlackWhite   = 1;
        static final int Tight2BitGrayscale	= 2 ;
        static final int Tight4BitGrayscale 	= 3 ;
        static final int Tight4Bit16Colors	= 4;
        static final int Tight8Bit256Colors	= 8;
	/* tight cache capabilities */
        static final int TightCacheBufferDepth	= 8; /* 8bpp unsigned number */
        /**
         * The tight cache tile side is 16, the same as tileWidth/tileHeight below.
         */
        static final int TightTileDimension	= 16;
        static final int TightCacheTag		= 12;
        static final int TightCacheClientIndex	= 127;
        static final int TightTileCached		= 128;
        static final int TightTileNot_Cached	= 0;
        static final int TightCacheAll	= 0; /* cache all tiles */
        static final int TightCacheNone	= 4; /* cache no tiles */
        static final int TightCacheMix	= 8;

	// Subencoding values for the LRLE encoding
        static final int LRLESubenc15bitDirectLossy		= 0x00;
        /**
         * LRLE subencodings come in lossy/lossless pairs: even values are lossy and the next odd
         * value is the lossless form, so (v & 1) tells them apart.
         */
        static final int LRLESubenc15bitDirectLossless 	= 0x01;
        static final int LRLESubenc7bitDirectLossy		= 0x02;
        static final int LRLESubenc7bitDirectLossless 	= 0x03;
        static final int LRLESubenc4bitPaletteLossy 	= 0x04;
        static final int LRLESubenc4bitPaletteLossless = 0x05;
        static final int LRLESubenc4bitGreyLossy 		= 0x06;
        static final int LRLESubenc4bitGreyLossless 	= 0x07;
        static final int LRLESubenc3bitGreyLossy 		= 0x08;
        static final int LRLESubenc3bitGreyLossless 	= 0x09;
        static final int LRLESubenc2bitGreyLossy 		= 0x0A;
        static final int LRLESubenc2bitGreyLossless 	= 0x0B;
        static final int LRLESubenc1bitGreyLossy 		= 0x0C;
        static final int LRLESubenc1bitGreyLossless 	= 0x0D;



        /**
         * Pointer movement mode: absolute coordinates or deltas, matching PointerEvent and
         * PointerEventRelative.
         */
        static final int PointerMoveAbsolute				= 0x00;
        static final int PointerMoveRelative				= 0x01;

        /**
         * Two stage markers of the bandwidth measurement tick message.
         */
        static final byte BandwidthTickStage1               = 1;
        static final byte BandwidthTickStage2               = 2;

        /**
         * Chooses between the raw socket stream and the 32 KB buffered stream that rfbConnect
         * builds.
         */
        static final byte UnbufferedInStream = 1;
        static final byte BufferedInStream = 2;

        /**
         * Blank state values sent as bytes: 0 leaves the display, 1 blanks it.
         */
        static final byte BlankStateDontBlank = 0;
        static final byte BlankStateBlank = 1;
        // mouse synchronisation modes
        public static final byte MouseSyncNorm = 0;
        /**
         * Mouse synchronisation modes from normal (0) to fast (2).
         */
        public static final byte MouseSyncHard = 1;
        public static final byte MouseSyncFast = 2;

	// Tile Dimensions
        static final byte tileWidth     = 16;
        static final byte tileHeight    = 16;

	// Sas event enum
        static final int SasEventExistingSession    =         1;
        /**
         * SAS event kinds numbered consecutively from 1 to 12.
         */
        static final int SasEventExistingKvmSession =         2;
        static final int SasEventUserLoginFailure   =         3;
        static final int SasEventUserSessionOpened  =         4;
        static final int SasEventUserSessionClosed  =         5;
        static final int SasEventKvmSessionOpened   =         6;
        static final int SasEventKvmSessionClosed   =         7;
        static final int SasEventKvmExclusiveOn     =         8;
        static final int SasEventKvmExclusiveOff    =         9;
        static final int SasEventInput              =         10;
        static final int SasEventKvmSwitch          =         11;
        static final int SasEventResetSessions      =         12;

        // SAS error enum
        public static final int SasErrorNoInput           =           1;
        /**
         * SAS error codes; getSasErrorMsg maps exactly these four to text.
         */
        public static final int SasErrorMissedInputEvent  =           2;
        public static final int SasErrorMissedSessionEvent=           3;
        public static final int SasErrorMissedOtherEvent  =           4;

        /**
         * Playback command values from 0 (play) to 4 (seek); SetSpeed and Seek presumably carry a
         * parameter in the message.
         */
        static final int SpCommandPlay              =         0;
        static final int SpCommandPause             =         1;
        static final int SpCommandStop              =         2;
        static final int SpCommandSetSpeed          =         3;
        static final int SpCommandSeek              =         4;

        /**
         * Colour depth codes of a recorded session; 0 means unknown, and the code is not the bit
         * count (15-bit colour is code 7).
         */
        static final int SpSessionInfoColorDepthUnknown=      0;
        static final int SpSessionInfoColorDepth1BitBW  =     1;
        static final int SpSessionInfoColorDepth2BitGrey =    2;
        static final int SpSessionInfoColorDepth3BitGrey =    3;
        static final int SpSessionInfoColorDepth4BitGrey =    4;
        static final int SpSessionInfoColorDepth4BitColor =   5;
        static final int SpSessionInfoColorDepth7BitColor =   6;
        static final int SpSessionInfoColorDepth15BitColor =  7;

        //-------------------------------------------------------------------------
        //-------------------------------------------------------------------------
        // declaration of variables, especially used by subclasses
        //
	/***********************************************************************************
	Class Vars
	***********************************************************************************/
    protected PrintStream logger;
    /**
     * Set false by the constructor and by close; nothing in this class sets it true.
     */
    protected boolean connected; // true if channel is established
    /**
     * Set from profile.initialMoniMode at the start of establishConnection and changeable later
     * through setMonitorMode.
     */
    protected boolean monitorMode =  false;  // set true if in viewer only mode (no reaction on mouse and keyboard)
    /**
     * Either injected through setSocket before rfbConnect or created there by createSocket.
     */
    protected java.net.Socket sock;
    /**
     * min and mout are the concrete monitoring streams; rfbConnect points the general is/os fields
     * at the same objects.
     */
    public java.io.InputStream sock_instream;
    public MonitoringDataInputStream min;
    public MonitoringOutputStream mout;

    // general streams to read and write from
    MonitoringDataInputStream is;
    /**
     * Separate input reference meant for rectangle payloads, so their byte count can be measured
     * apart from message headers.
     */
    MonitoringDataInputStream is_rect; // to measure real data rate

    /**
     * Same object as mout once rfbConnect has run; all writes in this class go through it.
     */
    MonitoringOutputStream os;

    String name;
    /**
     * -1 means the version has not been learned yet; negotiateProtocolVersion tests for it.
     */
    int serverMajor = -1;
    int serverMinor = -1;
    /**
     * getVideoSettings hands out this same instance, so setVideoSettings changes are seen by every
     * holder.
     */
    VideoSettings vs = new VideoSettings();
    /**
     * Framebuffer size as reported and padded; nothing here assigns them, so subclasses fill them.
     */
    int framebufferWidth;
    int framebufferWidthPadded;
    int framebufferHeight;
    int framebufferHeightPadded;

    /**
     * Shared listener list; add and remove are synchronized on this object.
     */
    Vector notificationListeners = new Vector<INotificationListener>();

    //
    // Constructor
    RFBproto(RFBProfile profile, PrintStream logger)
    {
        // profile is passed to the parent and also stored here, so both refer to the same profile
        // object.
        super(profile,logger,"RFB");

        this.profile = profile;
        this.logger = logger;
        connected = false;
    }

    public boolean connected() {
        return connected;
    }

    /**
     * Returns the live object rather than a copy.
     */
    public VideoSettings getVideoSettings() {
        return vs;
    }


    public void setMonitorMode(boolean newMode)
   {
      monitorMode =newMode;
   }
    //
    // set socket
    //
    void setSocket(Socket new_sock)
    {
        // Must be called before establishConnection to take effect; rfbConnect only creates its
        // own socket while sock is null. An injected socket also never gets the proxy prefix.
        sock = new_sock;
    }

    // set the protocol version externally
    void setProtocolVersion(int major, int minor)
    {
        // Setting both values to something other than -1 makes negotiateProtocolVersion skip the
        // hello and version exchange.
        serverMajor = major;
        serverMinor = minor;
    }


    //
    // Open a new socket to the server: tries SSL, plain, proxied and the
    // secondary port, depending on the profile settings
    //
    Socket createSocket() throws IOException
    {
        // Each connect attempt below runs only while nsock is still null, so the first success
        // wins. Order: SSL, plain primary port, proxy, then secondary port.
        Socket nsock = null;

        // A separate connector does the attempts; its sockerr text and secDesc are read back
        // afterwards.
        ErlaConnector ec  = new ErlaConnector(profile,logger,"RFB");

        //---- first , if necc. try SSL
        if((profile.sslRequired) || (!profile.noTrialAndError) ) {
            // SSL is tried when it is required or when trial-and-error is allowed. With
            // sslRequired set, every later step is skipped, so a failed SSL attempt ends in the
            // exception below.
            nsock = ec.connectSSL(profile.getRemoteHost(), profile.sslPort);
        }

        //--- second: plain
        if(  (nsock==null)  && (!profile.sslRequired)) {
              nsock =  ec.connect(profile.getRemoteHost(), profile.primaryPort);
        }

        //-- proxied
        if(  (nsock==null)  && (!profile.sslRequired) && profile.useProxy)  {
            nsock = ec.connectProxy(profile.getProxyHost(), profile.proxyPort,
                                          profile.getRemoteHost(), profile.primaryPort);
        }

        //--- second trial with an alternative RFB port
        if(  (nsock==null)  && (!profile.sslRequired)) {
            if((!profile.noTrialAndError) ) {
                // The secondary port is tried only when trial-and-error is allowed.
                nsock =  ec.connect(profile.getRemoteHost(), profile.secondaryPort);
            }
        }

        if(  (nsock==null)  ) {
            // The message combines the connector's last socket error with a fixed note.
            throw new IOException(ec.sockerr+" ("+T.__("no connect options left")+")");
        }
        // The security description of whichever attempt succeeded is copied to this object for
        // getSecDesc.
        secDesc = ec.secDesc;
        return nsock;
    }

    /**
     * Binds the streams to the socket: output goes through a MonitoringOutputStream, input through
     * a 32 KB BufferedInputStream inside a MonitoringDataInputStream. Must run before any read or
     * write method here, since is and os are null until then.
     */
    void rfbConnect() throws IOException
    {
        // only create a socket if it hasn't been set externally
        boolean new_sock = false;
        // A socket set by setSocket is reused as is and new_sock stays false.
        if(sock == null)
        {
            sock = createSocket();
            if(sock!=null) {
                new_sock = true;
            }
        }

        mout = new MonitoringOutputStream(sock.getOutputStream());
        os = mout;
        sock_instream = sock.getInputStream();
        // Buffering is layered under the monitoring stream, so the monitor counts bytes as the
        // protocol code consumes them rather than per socket read.
        min = new MonitoringDataInputStream(
                new BufferedInputStream(sock_instream, 32768));
        is = min;

        // If in proxy mode send the CCSG prefix
        if (new_sock && (profile.proxyModeConnectionID != null)) {
            // The proxy prefix must be the first data on a freshly created socket, ahead of the
            // hello message.
            writeCCSGproxyModePrefix();
        }
    }


    /**
     * Sends a length-prefixed, zero-terminated XML element that names
     * profile.proxyModeConnectionID.
     */
    void writeCCSGproxyModePrefix()
        throws IOException
    {
        String CSC_Connect = "<CSC_Connect ConnectionID=\"" +profile.proxyModeConnectionID +"\"/>";

        byte[] txt = CSC_Connect.getBytes();

        // The length counts the 4-byte length field itself, the text and the trailing zero byte; a
        // 40-byte text gives 45.
        int msgLen = 4 + txt.length + 1;
        os.writeInt(msgLen);
        os.write(txt, 0, txt.length);
        os.writeByte(0); // terminate string
        os.flush();
    }

    /**
     * Sends the fixed 11-byte client greeting that opens the version exchange; readVersionMsg
     * expects the server's version line after it.
     */
    void writeHelloMsg() throws IOException
    {
       // The array is exactly as long as the ISO-8859-1 greeting text, so the copy fills it
       // completely.
       byte[] hello =new byte[11];

       // e-RIC AUTH=
       System.arraycopy("e-RIC AUTH=".getBytes("ISO-8859-1"), 0,
                           hello, 0, hello.length);
       os.write(hello);
       os.flush();
    }


    //
    // Read the server protocol version message
    //
    void readVersionMsg() throws IOException
    {
        // Expects exactly 16 bytes of the form "e-RIC RFB MM.mm" followed by a newline (byte 10).
        // readFully blocks until all 16 arrive, throws EOFException if the stream ends first, and
        // times out under the handshake timeout.
        byte[] b = new byte[16];

        is.readFully(b);
        // Checks the prefix character by character, requires digits at positions 10, 11, 13 and
        // 14, a dot at 12 and a newline at 15; any mismatch is reported as a protocol error for
        // the host.
        if (b[0] != 'e' ||  b[1] != '-' ||  b[2] != 'R' ||
            b[3] != 'I' || b[4] != 'C' || b[5] != ' ' || b[6] != 'R' || b[7] != 'F' || b[8] != 'B' || b[9] != ' '  ||
            b[10] < '0' ||b[10] > '9' || b[11] < '0' ||b[11] > '9' || b[12] != '.'||
            b[13] < '0' ||b[13] > '9' || b[14] < '0' ||b[14] > '9' || b[15] != 10 ) {

             throw new IOException(
                       MessageFormat.format(
                                T.__("Host {0} hasn't a valid server version (protocol error)"),
                                profile.getRemoteHost()));
        } else {
            // Two ASCII digits become a number, e.g. "01.16" gives serverMajor 1 and serverMinor
            // 16.
            serverMajor = (b[10] - '0') * 10+(b[11] - '0');
            serverMinor =  (b[13] - '0') * 10+(b[14] - '0');

        }
    }

    //
    // Write the client protocol version message
    //
    void writeVersionMsg() throws IOException
    {

       // Echoes the server's version back with each part padded to two digits, so major 1 and
       // minor 16 give "e-RIC RFB 01.16" and a newline, which matches what readVersionMsg accepts.
       String strMajor =  serverMajor+"";
       if(serverMajor<10) {
          strMajor ="0"+strMajor;
       }

       String strMinor =  serverMinor+"";
       if(serverMinor<10) {
          strMinor ="0"+strMinor;
       }
       String ver_string = versionMsgPrefix + strMajor + "." + strMinor + "\n";
       byte[] b =ver_string.getBytes();
            os.write(b);
       os.flush();
    }


    //
    // Negotiate the protocol version
    //
    void negotiateProtocolVersion() throws IOException
    {
        // skip if the version has already been set externally
        if((serverMinor==-1)||(serverMajor==-1))
        {
             // The order is fixed: greeting out, server version in, then the client version out.
             writeHelloMsg();
             readVersionMsg();

             writeVersionMsg();
        }
    }


    /**
     * Runs under the 20-second read timeout set in establishConnection; subclasses put version
     * negotiation and authentication here.
     */
    protected abstract void runInitialHandshake() throws IOException;

    //
    // Establish a connection with an e-RIC server: this is a high level call. First it tries to open new
    // socket, then it negotiates protocol version and then it makes authentication
    //
    public void establishConnection() throws IOException
    {
        logger.println(T.__("RFB: construct RFB with the following profile")+": " + profile);

        // Monitor mode comes from the profile before the socket opens, so it is in effect from the
        // first message.
        setMonitorMode(profile.initialMoniMode);

        // Establish connection to the server
        rfbConnect();

        // disable naggle algorithm
        sock.setTcpNoDelay(true);

        // local socket read timeout (this makes some parts of protocol
        // negotiation to complete or throw exception

        sock.setSoTimeout(20000);

        // With SO_TIMEOUT at 20000 ms, a read that stalls in the handshake throws
        // SocketTimeoutException instead of blocking forever.
        runInitialHandshake();

        // Zero means no read timeout for the session that follows. An exception from the handshake
        // propagates before this line, leaving the 20-second timeout in place.
        sock.setSoTimeout(0); // revert to inf timeout
    }


    // utils:
    public int getServerSessionID() {
        // This base version always returns -1.
        return -1;
    }

    /**
     * Maps the Quit* codes to translated text; any other value, including QuitNormal, gives an
     * empty string.
     */
    public static String getQuitReasonMsg(int reason) {
        switch(reason) {
        case QuitNoPerm:
            return T.__("no permission");
        case QuitExclAccess:
            return T.__("exclusive access active");
        case QuitRejected:
            return T.__("manually rejected");
        case QuitNoSrvPasswd:
            return T.__("server password disabled");
        case QuitLoopback:
            return T.__("loopback connection is senseless");
        case QuitAuthFailed:
            return T.__("authentication failed");
        case QuitKVMPortDenied:
            return T.__("access to this kvm port denied");
        case QuitTooManyClients:
            return T.__("too many clients active simultaneously");
        case QuitUnexpected:
            return T.__("unexpected server error");
        case QuitBadProtoVer:
            return T.__("bad protocol version");
        case QuitProtoError:
            return T.__("protocol error");
        case QuitInternalError:
            return T.__("internal server error");
        case QuitWrongReplayParameter:
            return T.__("wrong replay parameters");
        }
        return "";
    }

    /**
     * Translated text for the four SAS error codes; any other value yields an empty string.
     */
    public static String getSasErrorMsg(int error) {
        switch(error) {
        case SasErrorNoInput:
            return T.__("no input events possible");
        case SasErrorMissedInputEvent:
            return T.__("missed input event");
        case SasErrorMissedSessionEvent:
            return T.__("missed session event");
        case SasErrorMissedOtherEvent:
            return T.__("missed other event");
        }
        return "";
    }

    /**
     * Updates only the local VideoSettings object; nothing is sent to the server here.
     */
    public void setVideoSettings(int brightness, int contrast_red, int contrast_green, int contrast_blue) {
        vs.brightness = brightness;
        vs.contrast_red = contrast_red;
        vs.contrast_green = contrast_green;
        vs.contrast_blue = contrast_blue;
    }

    public boolean isSecure() {
        // isSecure is inherited and is not assigned in this class.
        return isSecure;
    }

    public String getSecDesc() {
        return secDesc;
    }

    /**
     * connected is cleared whether or not the close throws; the exception is logged and printed to
     * logger, not rethrown.
     */
    public void close() {
      try {
          sock.close();
          LoggerMediator.log("RFB Proto:Closing Socket..");
      } catch (IOException e) {
          LoggerMediator.log("Exception occured during socket close:"+e.getMessage());
          e.printStackTrace(logger);
      }
      connected = false;
    }

    //debug method
    protected void printBuffer(byte [] inBuff, int length, int buffWidth)
    {
	// Prints length bytes as upper-case hex to standard output, starting a new line every
	// buffWidth bytes, so the output begins with an empty line.
	for(int i =0;i<length;i++)
	{
	    if(((i%buffWidth) ==0)){System.out.println("");                                                                                                         }
	    System.out.print(Integer.toHexString((int)inBuff[i]).toUpperCase() + " ");
        }
        System.out.println("");
    }


    // reads 7-bit length, 15 bit length, or 22 bit length.
    int readCompactLen() throws IOException
    {
        // Reads a length of one to three bytes. Each of the first two bytes gives 7 bits and sets
        // bit 7 when another byte follows, and the third byte gives 8 bits at bit 14. For example,
        // 0x85 0x01 gives 5 | (1 << 7) = 133, and 0xFF 0xFF 0x01 gives 127 | (127 << 7) | (1 <<
        // 14) = 32767.
        int c = is.readUnsignedByte();
        int len =  c & 0x7F;
        if ((c & 0x80) != 0) {
            c = is.readUnsignedByte();
            len |= (c & 0x7F) << 7;
            if ((c & 0x80) != 0) {
                // The third byte is taken whole with no continuation bit, so the largest value is
                // 0x3FFFFF (22 bits).
                c = is.readUnsignedByte() & 0xFF;
                len |= c << 14;
            }
        }
        return len;
    }

    /**
     * Ignores null and a listener already in the list, so each listener appears at most once.
     */
    public synchronized void addNotificationListener(INotificationListener listener) {
        if ((listener != null) && (!notificationListeners.contains(listener))) {
            notificationListeners.add(listener);
        }
    }

    /**
     * Null is ignored; removing a listener that is not in the list changes nothing.
     */
    public synchronized void removeNotificationListener(INotificationListener listener) {
        if (listener != null) {
            notificationListeners.remove(listener);
        }
    }

    // subclasses MUST implement:

    public abstract void writeRCModeRequest(byte rcmode) throws IOException;

    // Write the standard User Property event message
    public abstract void writeUserPropChangeEvent(String sgminPropName, String sgminPropVal)
        throws IOException;

    /**
     * Subclasses send a global property name/value change here, in the same way as
     * writeUserPropChangeEvent for user properties.
     */
    public abstract void writeGlobalPropChangeEvent(String name, String value)
        throws IOException;

    public abstract void writeVideoSettingsEvent(byte videoControlSet, short value) throws IOException;

    public abstract void writeVideoSettingsRequest(byte subEvent) throws IOException;

    public abstract void writeVideoRefresh() throws IOException;

    //---------------- RFB specific sigs
    abstract void writeString(String s) throws IOException;

    /**
     * Parameters follow the pixel-format fields of the SetPixelFormat message: bits per pixel,
     * depth, byte order, true-colour flag, then the maximum and shift for each colour channel.
     */
    abstract void writeSetPixelFormat(int bitsPerPixel, int depth,
                               boolean bigEndian, boolean trueColour, int redMax, int greenMax, int blueMax,
                               int redShift, int greenShift, int blueShift)
        throws IOException;

    abstract void writeFullFramebufferUpdateRequest() throws IOException;

    /**
     * Subclasses parse recorded-session information from the input stream.
     */
    abstract RecordedSessionInfo readSessionInfo() throws IOException;

    /**
     * vmResponse carries the mount request to send; replies come back as VMMountsResponse messages
     * with the VMMount* result codes.
     */
    public abstract void writeVMMountRequest(VMMountRequestResponse vmResponse) throws IOException;

    /**
     * selProfileNo picks the USB profile to request with a UsbProfileSelect message.
     */
    public abstract void writeUsbProfileSelect(int selProfileNo) throws IOException;
};
