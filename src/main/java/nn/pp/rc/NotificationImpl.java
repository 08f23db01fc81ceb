/*
 * Holds a notification flag and a 32-bit error code. Unless the code is client-generated, it
 * splits the code into group, severity, message group and message-group code, plus its four bytes.
 * The is-methods test those parts against fixed values.
 */
package nn.pp.rc;

public class NotificationImpl implements INotificationEvent {

	static byte upperNibbleMask = (byte) 0xf0;
	static byte lowerNibbleMask = (byte) 0x0f;

	private byte flag;
	private int errorCode;

	private byte severity;
	private byte groupId;
	private byte messageGroupId;
	private int messageGroupErrorCode;
	private boolean clientGeneratedError;

	private byte errorCodeBytes[];


	public NotificationImpl(byte flag, int errorCode) {
		this(flag,errorCode,false);
	}
	
	
	public NotificationImpl(byte flag, int errorCode, boolean clientGenerated) {
		this.flag = flag;
		this.errorCode = errorCode;
		this.clientGeneratedError = clientGenerated;
		// For client-generated codes nothing is split, so the parts stay 0, the byte array stays
		// null and isError returns true. Example for 0x12345678: groupId 1, severity 2,
		// messageGroupId 0x34, messageGroupErrorCode 0x5678, and bytes 12 34 56 78 in big-endian
		// order.
		if (!clientGenerated) {
			errorCodeBytes = new byte[4];
			this.groupId = (byte) (((byte) (errorCode >> 24) & upperNibbleMask)>> 4);
			this.severity = (byte) ((byte) (errorCode >> 24) & lowerNibbleMask);
			this.messageGroupId = (byte) (errorCode << 8 >> 24);
			// The shifts sign-extend the low 16 bits, so a low half of 0xFFFF gives -1.
			this.messageGroupErrorCode = (errorCode << 16) >> 16;
			errorCodeBytes[0] = (byte)(errorCode >> 24);
			errorCodeBytes[1] = (byte)(errorCode << 8 >> 24);
			errorCodeBytes[2] = (byte)(errorCode << 16 >> 24);
			errorCodeBytes[3] = (byte)(errorCode << 24 >> 24);
		}
	}

	/**
	 * @return Returns the errorCode.
	 */
	public int getErrorCode() {
		return errorCode;
	}

	/**
	 * @return Returns the groupId.
	 */
	public byte getGroupId() {
		return groupId;
	}

	/**
	 * @return Returns the messageGroupErrorCode.
	 */
	public int getMessageGroupErrorCode() {
		return messageGroupErrorCode;
	}

	/**
	 * @return Returns the messageGroupId.
	 */
	public int getMessageGroupId() {
		return messageGroupId;
	}

	/**
	 * @return Returns the severity.
	 */
	public byte getSeverity() {
		return severity;
	}
	
	public boolean isDebug() {
		return severity == 3;
	}
	
	public boolean isError() {
		return severity == 0;
	}
	
	public boolean isInfo() {
		return severity == 2;
	}
	
	public boolean isMSP() {
		return groupId == 3;
	}
	
	public boolean isClientGeneratedError() {
	    return clientGeneratedError;
	}
	
	public boolean isQuit() {
		return flag == 1;
	}
	public boolean isRFB() {
		return groupId == 1;
	}
	
	public boolean isWarning() {
		return severity == 1;
	}


	/**
	 * @return Returns the errorCodeBytes.
	 */
	public byte[] getErrorCodeBytes() {
		return errorCodeBytes;
	}

	public String toString() {
		// Falls back to this fixed text if building the string throws.
		String s = "Exception generating error string";
		try {
			s = "[flag=" + flag + " errorCode=0x" + Integer.toHexString(errorCode) + " groupId=" + groupId + " severity=" + severity + " messageGroupId=" + messageGroupId + " messageGroupErrorCode=" + messageGroupErrorCode + " clientGeneratedError=" + clientGeneratedError + "]";
		} catch (Exception ex) {LoggerMediator.log(ex);}
		return s;
	}

	
}
