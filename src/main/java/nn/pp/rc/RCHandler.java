package nn.pp.rc;

import java.io.IOException;
import java.io.PrintStream;
import java.util.Date;

import nn.pp.rckbd.KeyboardEvent;
import nn.pp.rckbd.KeyboardListener;

/**
 * Base class of all remote control protocol handler classes.
 *
 */
public abstract class RCHandler extends Thread implements KeyboardListener {
  public static final boolean debug = false;
  
  /**
   * Child and parent.
   */
  protected RCHandler child;
  protected RCHandler parent;
  
  /**
   * The frame window to interact with.
   */
  protected IServerConsoleComponent scp;

  /**
   * The canvas within the frame.
   */
  protected IRCCanvas canvas;
  
  /**
   * The chat view.
   */
  protected ChatFrame chat;

  /**
   * The mouse handlers.
   */
  protected MouseHandler mhandler1, mhandler2;
  
  /**
   * The traffic monitor.
   */
  protected TrafficMonitor tmoni;
  
  /**
   * The video settings panel
   */
  protected VideoSettingsFrame vsframe;
  
  /**
   * The logger to use.
   */
  protected PrintStream logger;
  
  /**
   * The remote control protocol implementation.
   */
  protected RCProto proto;
  
  /**
   * The remote control profile in use.
   */
  protected RFBProfile profile;

  /**
   * Flag toggled by switchFPS().
   */
  public boolean fps = false;
  
  /**
   * Semaphore guarding connection start and disconnect.
   */
  private Semaphore startsema;
  
  /**
   * Flag whether we already posted the startsema.
   */
  private boolean posted = false;

  /**
   * Flag whether protocol is to be interrupted.
   */
  protected boolean interrupt = false;
  
  /**
   * The ErrorHandler to use for error handling, can be modified in subclasses.
   */
  protected IErrorHandler errHandler = null;
  
  /**
   * Flag that suppresses exception logging after the protocol was
   * disconnected explicitly.
   */
  private boolean ignoreException = false;
  
  /**
   * Counter for the identification of handler instances.
   */
  private static int HANDLER_COUNT = 1;
  
  /**
   * Name of the handler thread.
   */
  private String handlerName = "";

  /**
   * Process the remote control protocol.
   *
   * @return the exit code
   *
   * @throws IOException to indicate errors with the RFB protocol implementation.
   */
  protected abstract int processProtocol() throws IOException;

  /**
   * Write a keyboard event.
   *
   * @param keycode the keycode to handle.
   *
   * @throws IOException if an error occurs.
   */
  public abstract void writeKeyboardEvent(int keycode) throws IOException;

  /**
   * Write a kvm switch/control event.
   *
   * @param port the port to switch to.
   *
   * @throws IOException if an error occurs.
   */
  public abstract void writeKvmSwitchEvent(short port) throws IOException;

  /**
   * Abstract method for extracting connection specifics from subclasses.
   *
   * @throws IOException if something goes wrong.
   */
  protected abstract void establishConnection() throws IOException;

  /**
   * Playback controls. By default they do nothing, and subclasses that support them override
   * these.
   */
  public void sendPlay() throws IOException {}
  public void sendPause() throws IOException {}
  public void sendStop() throws IOException {}
  public void sendSpeed(int speed) throws IOException {}
  public void sendSeek(final Date date) throws IOException {}

  public void setBlank(boolean pause) {};

  public abstract void distributeProto();
  public abstract RCRenderer getRenderer();
  
  /**
   * Default constructor.
   */
  public RCHandler() {
    super();
  }

  /**
   * Constructor creating a child handler sharing the parent's components.
   */
  public RCHandler(final RCHandler parent, RFBProfile profile) {
    this(parent.scp, parent.canvas, parent.chat, parent.tmoni, parent.vsframe, 
        parent.mhandler1, parent.mhandler2, parent.logger, profile);
    this.parent = parent;
    // Linking parent to child is what lets disconnect() reach the child.
    parent.child = this;
  }
  
  /**
   * Constructor setting up the handler's components.
   */
  public RCHandler(IServerConsoleComponent scp, IRCCanvas canvas, ChatFrame chat, TrafficMonitor tmoni, VideoSettingsFrame vsframe, 
      MouseHandler mhandler1, MouseHandler mhandler2, PrintStream logger, RFBProfile profile) {
    super();
    setClasses(scp, canvas, chat, tmoni, vsframe, mhandler1, mhandler2, logger, profile);
  }

  protected void setClasses(final IServerConsoleComponent scp, final IRCCanvas canvas, final ChatFrame chat,
      final TrafficMonitor tmoni, final VideoSettingsFrame vsframe, final MouseHandler mhandler1, final MouseHandler mhandler2,
      final PrintStream logger, final RFBProfile profile) {
    this.scp = scp;
    this.canvas = canvas;
    this.chat = chat;
    this.tmoni = tmoni;
    this.vsframe = vsframe;
    this.mhandler1 = mhandler1;
    this.mhandler2 = mhandler2;
    this.logger = logger;
    this.profile = profile;
    startsema = new Semaphore(1);
    // Thread name example: port name "P", port index 2 and count 5 give "RFBHandler_P_2_5". A null
    // name or index just drops that part.
    handlerName = scp.getPortName();
    handlerName = (handlerName == null) ? "" : handlerName + "_";
    handlerName = (scp.getPortIndex() == null) ? handlerName 
        : handlerName + scp.getPortIndex() + "_";
    setName("RFBHandler_" + handlerName + (HANDLER_COUNT++));    
  }
  
  public void setMouseHandlers(final MouseHandler mhandler1, final MouseHandler mhandler2) {
    this.mhandler1 = mhandler1;
    this.mhandler2 = mhandler2;
  }
  
  public void setVsFrame(final VideoSettingsFrame vsframe) {
    this.vsframe = vsframe;      
  }
    
  public void switchFPS() {
    fps = !fps;
  }

  /**
   * Only the first mouse handler is returned.
   */
  public MouseHandler getMouseHandler() {
    return mhandler1;
  }
  
  public void setScreenSize(final int width, final int height) {};
    
  /**
   * Connects.
   */
  public void connect() {
    // Held from here until run() posts it after the connection attempt, so a concurrent
    // disconnect() waits until establishConnection() has finished or failed.
    startsema.get();    
    // A still-connected protocol is shut down before start(), which throws
    // IllegalThreadStateException if this thread was already started.
    if (proto.connected()) {
      disconnectFunc();
    }
    start();
  }

    /**
     * Disconnects.
     */
    public void disconnect() {
    startsema.get();
    // The child is disconnected first, because it shares the parent's components.
    if (child != null) {
      child.disconnect();
    }
    disconnectFunc();
    startsema.post();
  }
  
  /**
   * Does the actual disconnect work.
   * 
   */
  public void disconnectFunc() {
    try {
      interrupt = true;
      // Waits at most 600 ms for run() to leave the protocol loop after the interrupt flag is set.
      join(600);
      if (isAlive()) {
        LoggerMediator.DEFAULT_STREAM.println("Frame: cleanup: " +
                                              "thread " + this +
                                              "still alive, " +
                                              "killing forcefully!");
        logger.println("Interrupting...");
        // A child that does not stop in time hands the protocol back to its parent.
        if (parent != null) {
          parent.distributeProto();
        }
      }
    } catch (final Exception e) {
      LoggerMediator.log(e);
      logger.print(e);
    }  
  }

  /**
   * Closes the protocol and suppresses the resulting exception logging.
   */
  public void disconnectProtocol() {
    if (proto != null && proto.connected()) {
      // Set before close() so the exception that the closing causes in run() is not logged as an
      // error.
      ignoreException = true;
      proto.close();
      // run() checks for null before closing again.
      proto = null;
    }
  }

  /**
   * True once run() has released startsema after the connection attempt.
   */
  public boolean getPosted() {
    return posted;
  }
  
  /**
   * The main loop of the handler; establishes the connection
   * and processes the protocol.
   */
  @Override
  public void run() {
    try {
      establishConnection();
      scp.connected(this);
    } catch (final Exception e) {
      // On failure, release startsema and wake threads waiting on scp before the error reporting,
      // so callers are not blocked by it.
      startsema.post();
      posted = true;
      synchronized (scp) { scp.notifyAll(); }
      logException(T.__("unable to connect!"), e);
      LoggerMediator.DEFAULT_STREAM.print(e);
      e.printStackTrace(LoggerMediator.DEFAULT_STREAM);
      scp.networkError();
      // This server error text switches the console into exclusive mode.
      if (e.toString().indexOf("exclusive access active") != -1) {
        scp.setExclusiveMode(true);
      }
      disposeConnect();
      return;
    } finally {
      // Runs after success and also after the catch block's return. The posted flag makes sure
      // startsema is released only once per run.
      if (!posted) {
        startsema.post();
        posted = true;
        synchronized (scp) { scp.notifyAll(); }
      }
    }

    // The error handler may have been modified during connection
    // establishment.
    final IErrorHandler errorHandler = getErrorHandler();

    try {
      int result = -1;
      distributeProto();
      result = processProtocol();
      // -1 is a normal quit. Any other result is only logged.
      if (result != -1) {
        if (errorHandler != null) {
          LoggerMediator.logDebug("ErrorHandler is " + errorHandler.getClass().getName());
        }
        else {
          LoggerMediator.logDebug("No error handler specified");
        }
        // Error results are only logged; showQuitMsg() is not called here.
      }
      else {
        LoggerMediator.logDebug("Normal quit " + result);
      }
    } catch (final Exception e) {
      // Exceptions that follow a window close by the user or disconnectProtocol() are expected and
      // not reported.
      if (!scp.hasUserClosedTheWindow() && !ignoreException) {
        LoggerMediator.DEFAULT_STREAM.println(e);
        logException(T.__("terminated!"), e);
      }
    } finally {
      // Always closes a still-open protocol, reports the network end and disposes, whatever the
      // exit path.
      final RCProto p = proto;
      if (p != null && p.connected()) {
        p.close();
      }
      scp.networkError();
      dispose();
    }
  }

  /**
   * Shows given code as exit code in a message dialog.
   *
   * @param result the exit code to be displayed.
   */
  protected abstract void showQuitMsg(final int result);

  protected abstract void dispose();
  protected abstract void disposeConnect();

  /**
   * Prefix for log lines. Subclasses may override it.
   */
  protected String mode() {
    return "RFB";
  }

  /**
   * Logs the given exception, failed remote connection
   * will be its main reason.
   */
  private void logException(final String msg, final Exception exception) {
    final String errorReason = exception.getMessage();
    // With a message, the full exception is logged first and the message is then used as the
    // reason. Without one, toString() is used.
    if (errorReason != null) {
      logger.println(mode() + ": " + T.__("error") + ": " + exception);
    }
    logger.println(mode() + ": " + msg + " " +
                   (errorReason != null ? errorReason :
                    exception.toString()) + "!");
  }

  /**
   * Callback method for KeyEvents. Reacts to key events.
   *
   * @param event the keyboard event.
   */
  public void fired(final KeyboardEvent event) {
    try {
      writeKeyboardEvent(event.keycode);
    } catch (final IOException e) {
      logger.println(T.__("Can't write keycode:") +" "+e);
    }
  }

  
  public RCProto getProto() {
    return proto;
  }

  public void setProto(RCProto proto) {
    this.proto = proto;
  }
  
  
  public boolean isConnected() {
    final RCProto p = proto;
    return p != null && p.connected();
  }

  /**
   * This method according to the Java Beans conventions sets
   * the ErrorHandler to use in case of runtime errors.
   * @param errHandler A reference to the ErrorHandler to use.
   */
  public void setErrorHandler(final IErrorHandler errHandler) {
    this.errHandler = errHandler;
  }
  
  /**
   * This method according to the Java Beans conventions get
   * the currently set ErrorHandler.
   * @return A reference to the currently set ErrorHandler.
   */
  public IErrorHandler getErrorHandler() {
    return errHandler;
  }
}
