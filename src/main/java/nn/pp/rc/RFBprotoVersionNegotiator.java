/*
 * Protocol object that runs only the version negotiation part of a connection: runInitialHandshake
 * stops after negotiateProtocolVersion, and most message writers plus readSessionInfo throw
 * IOException("Operation not supported"), so the object is only usable up to the version exchange.
 */
package nn.pp.rc;

import java.io.IOException;
import java.io.PrintStream;

/**
 * This class establishes a connection with the server, but it will fail as soon
 * as anything not related to the protocol version negotiation is tried.
 */

class RFBprotoVersionNegotiator extends RFBproto {

    /**
     * Passes profile and console unchanged to RFBproto.
     */
    RFBprotoVersionNegotiator(RFBProfile profile, PrintStream console) {
        super(profile, console);
    }

    public void writeUserPropChangeEvent(String propname, String propvalue) throws IOException {
        throw new IOException("Operation not supported"); 
    }

    public void writeGlobalPropChangeEvent(String prop, String value) throws IOException {
        throw new IOException("Operation not supported"); 
    }

    public void writeVideoSettingsEvent(byte flags, short quality) throws IOException {
        throw new IOException("Operation not supported"); 
    }

	public void writeVideoSettingsRequest(byte settingsType) throws IOException {
        throw new IOException("Operation not supported"); 
    }

    public void writeVideoRefresh() throws IOException {
        throw new IOException("Operation not supported"); 
    }

    /**
     * Even raw string writes are refused.
     */
    void writeString(String str) throws IOException {
        throw new IOException("Operation not supported"); 
    }

    /**
     * Pixel format setup is refused like the other writers.
     */
    void writeSetPixelFormat(int bpp, int depth, boolean bigEndian, boolean trueColour,
                             int redMax, int greenMax, int blueMax, int redShift, int greenShift, int blueShift) throws IOException {
        throw new IOException("Operation not supported"); 
    }

    void writeFullFramebufferUpdateRequest() throws IOException {
        throw new IOException("Operation not supported"); 
    }

    public void writePointerEvent(boolean absolute, int x, int y, int button, int button1) throws IOException {
        throw new IOException("Operation not supported"); 
    }
    
    public void writeMouseSyncEvent(byte mode) throws IOException {
        throw new IOException("Operation not supported"); 
    }

    public void writeKeyboardEvent(int key) throws IOException {
        throw new IOException("Operation not supported"); 
    }

    /**
     * Replaces the full handshake with the version step alone, so none of the later handshake
     * steps run.
     */
    protected void runInitialHandshake() throws IOException {
        negotiateProtocolVersion();
        // do not perform handshake yet
    }

	/**
	 * Session info is never read here; callers get an IOException instead of a
	 * RecordedSessionInfo.
	 */
	public RecordedSessionInfo readSessionInfo() throws IOException {
        throw new IOException("Operation not supported"); 
	}

	@Override
	public void writeRCModeRequest(byte modeRequestType) throws IOException {
	}

	@Override
	public void writeVMMountRequest(VMMountRequestResponse request)
			throws IOException {
	}
	
	public void writeUsbProfileSelect(int currProfile) throws IOException {
        throw new IOException("Operation not supported"); 
	}
}
