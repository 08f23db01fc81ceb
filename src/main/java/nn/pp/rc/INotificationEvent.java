/*
 * Describes one notification: its kind flags, the isMSP and isRFB flags, severity, group ids and
 * its error code in several forms.
 */
package nn.pp.rc;

public interface INotificationEvent {

	boolean isQuit();

	boolean isError();

	boolean isWarning();

	boolean isInfo();

	boolean isDebug();

	boolean isMSP();

	boolean isRFB();

	int getErrorCode();

	byte getSeverity();

	byte getGroupId();

	int getMessageGroupId();

	int getMessageGroupErrorCode();

	byte[] getErrorCodeBytes();
}
