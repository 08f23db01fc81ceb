package nn.pp.drvredir;

import java.io.PrintStream;

import nn.pp.rc.IServerConsoleComponent;
import nn.pp.rc.LoggerMediator;
import nn.pp.rc.RFBProfile;

/**
 * Being a Thread, an instance can be started only once, so doConnect after disconnect on the same
 * object throws IllegalThreadStateException.
 */
public abstract class ConnectionHandler extends Thread {

	RFBProfile prof;

	DriveAccess drvAccess;

	MSPProto proto;

	PrintStream logger;

	/**
	 * when setting this value to true the thread ends
	 */
	boolean killThread = false;

	protected int connectionIndex = 0;
	private IDrvRedirSettingsPanel virtualMediaClientPanel;
	boolean writeSupport = false;

	/**
	 * constructor without a server console component
	 */
	public ConnectionHandler(RFBProfile prof,
			IDrvRedirSettingsPanel _virtualMediaClientPanel,
			DriveAccess drvAccess,
			PrintStream logger,
			int connectionIndex) {
            this(prof, _virtualMediaClientPanel, drvAccess, logger, connectionIndex, null);
        }
        
	public ConnectionHandler(RFBProfile prof,
			IDrvRedirSettingsPanel _virtualMediaClientPanel,
			DriveAccess drvAccess,
			PrintStream logger,
			int connectionIndex,
                        IServerConsoleComponent serverConsoleComponent) {
		this.prof = prof;
		this.drvAccess = drvAccess;
		this.logger = logger;
		this.virtualMediaClientPanel = _virtualMediaClientPanel;
		this.connectionIndex = connectionIndex;

        proto = new MSPProto(prof, logger, drvAccess, connectionIndex, serverConsoleComponent);
	}

	/**
	 * prints a message to the default log stream
	 * 
	 * @param msg
	 *            message to print
	 */
	static void debug(String msg) {
        LoggerMediator.DEFAULT_STREAM.println(msg);
	}

	/**
	 * The connection is set up before the thread starts, so a failed setup never starts it;
	 * writeSupport must be set before this call.
	 */
	public void doConnect() throws Exception {
		proto.initializeMSPConnection(writeSupport);
		startProcessingThread();
	}

	public void doDisconnect() {
		stopProcessingThread();
		// closeConnection(true) already ran in stopProcessingThread; failures from this second
		// close are ignored.
		try {
			proto.closeConnection(false);
		} catch (Exception ignore) {
		}
	}

	public abstract void connect() throws Exception;

	public abstract void connect(String drive) throws Exception;

	public abstract void connect(String directory, String filename)
			throws Exception;

	public abstract void setLockDriveParams(boolean force, boolean askOnError);

	public abstract void disconnect();

	/**
	 * start the message processing thread.
	 */
	void startProcessingThread() {
            debug("Starting message processing thread.");
            killThread = false;
            start();
	}

	/**
	 * stops the message processing thread
	 */
	void stopProcessingThread() {
            debug("Stopping message processing thread.");
            // Set before the connection is closed, so if processProtocol fails after this point,
            // run passes false to disconnected.
            killThread = true;
            proto.closeConnection(true);

            // isAlive is false if the thread was never started or has ended; the join is then skipped,
            // as it is when the thread itself disconnects after the device ended the session.
            if (isAlive() && Thread.currentThread() != this) {
                try {
                    // Waits at most one second before stopping the thread forcefully.
                    join(1000);
                    if (isAlive()) {
                        LoggerMediator.DEFAULT_STREAM.println("Frame: cleanup: thread " + this + "still alive, killing forcefully!");
                        stop();
                    }
                } catch (Exception e) {
                    LoggerMediator.DEFAULT_STREAM.println(e);
                }
                debug("message processing thread finished.");
            }
	}

	/**
	 * this is the thread code
	 */
	public void run() {
		debug("message processing thread started.");
		try {
			proto.processProtocol();
		} catch (Exception e) {
			logger.println("Thread Name : "
					+ Thread.currentThread().getName() + " Exception in "
					+ ConnectionHandler.class + ".run() " + e);
			// The panel is told only when processProtocol throws; a normal return sends no notice.
			if (virtualMediaClientPanel != null)
				virtualMediaClientPanel.disconnected(!killThread);
		}
		debug("message processing thread finishing.");
	}

	public boolean getWriteSupport() {
		return writeSupport;
	}

	public void setWriteSupport(boolean writeSupport) {
		this.writeSupport = writeSupport;
	}
}
