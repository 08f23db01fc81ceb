package nn.pp.drvredir;

/**
 * Implemented by the drive redirection settings panels; ConnectionHandler tells the panel
 * through this interface when its redirection has ended.
 */
public interface IDrvRedirSettingsPanel {

	/**
	 * Called by the message processing thread when the MSP session ends with an error.
	 * 
	 * @param byDevice
	 *            true if the session was ended by the device or the connection was lost,
	 *            false if the client itself was stopping the session
	 */
	public void disconnected(boolean byDevice);
}
