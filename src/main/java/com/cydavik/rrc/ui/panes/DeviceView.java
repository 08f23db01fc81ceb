package com.cydavik.rrc.ui.panes;

import com.cydavik.rrc.data.DeviceConnector;
import com.cydavik.rrc.data.Port;
import com.cydavik.rrc.ui.RRCScreenContext;
import com.cydavik.rrc.ui.commands.DoEnterOnscreenMenuCommand;
import com.cydavik.rrc.ui.commands.DoExitOnscreenMenuCommand;
import com.cydavik.rrc.ui.commands.DoRefreshScreenCommand;
import com.cydavik.rrc.ui.commands.ShowVirtualMediaLocalPanelCommand;
import com.cydavik.rrc.ui.controller.DeviceTreeController;
import com.cydavik.rrc.ui.rfbbridge.RCCanvasJPanel;
import com.cydavik.tools.commands.AbstractCommand;
import com.cydavik.tools.commands.CommandHandler;
import com.cydavik.tools.ui.ScreenContext;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.Insets;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.HashMap;
import java.util.List;

import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.SwingUtilities;
import javax.swing.event.PopupMenuEvent;
import javax.swing.event.PopupMenuListener;

import elmetia.utils.RRCLogger;

import nn.pp.drvredir.DrvRedirPanel;
import nn.pp.ext.macro.IMacro;
import nn.pp.ext.macro.MacroException;
import nn.pp.ext.macro.MacroFactory;
import nn.pp.rc.ForensicPanel;
import nn.pp.rc.IRCCanvas;
import nn.pp.rc.IServerConsoleComponent;
import nn.pp.rc.MouseHandlerAbsolute;
import nn.pp.rc.RCHandler;
import nn.pp.rc.RFBEncoding;
import nn.pp.rc.RFBHandler;
import nn.pp.rc.RFBHandlerFactory;
import nn.pp.rc.RFBProfile;
import nn.pp.rc.T;
import nn.pp.rc.TrafficMonitor;
import nn.pp.rc.UsbProfileList;
import nn.pp.rc.Util;
import nn.pp.rc.VMMountRequestResponse;
import nn.pp.rckbd.KbdFactory;
import nn.pp.rckbd.KeyEventHandler;

/**
 * The view of an open KVM port: the port's remote console session (nn.pp.rc RFB handler) shown
 * in an RCCanvasJPanel, with a status line below it. Its KVM menu (the on-screen menu, also
 * opened with Ctrl+Alt+the KVM popup key) offers the commands of the main screen over the
 * remote screen; while it is shown, the mouse does not reach the target.
 */
public class DeviceView extends JPanel implements IServerConsoleComponent {

	/** Size of the canvas until the device reports its screen size. */
	private static final int INITIAL_WIDTH = 640;
	private static final int INITIAL_HEIGHT = 480;

	/** Keyboard layout of the target until the device reports it. */
	private static final String DEFAULT_KBD_LAYOUT = "pc104";

	private final RRCScreenContext context;
	private final Port port;
	private final KeyEventHandler keyEventHandler;
	private final RCCanvasJPanel canvas;
	private final MouseHandlerAbsolute mouseHandler;
	private final JScrollPane scrollPane;
	private final JLabel status = new JLabel(" ");
	private final PrintStream logger = new PrintStream(new StatusStream(), true);
	private final JPopupMenu kvmMenu = new JPopupMenu();
	private volatile boolean kvmMenuVisible = false;
	private volatile boolean closed = false;
	private RFBProfile profile;
	private RFBHandler rfbHandler;

	private final CommandHandler commandHandler = new CommandHandler() {
		public void handleCommand(AbstractCommand command, ScreenContext screenContext) {
			if (command instanceof DoRefreshScreenCommand) {
				refreshScreen();
			} else if (command instanceof ShowVirtualMediaLocalPanelCommand) {
				showVirtualMediaLocalPanel();
			}
		}
	};

	public DeviceView(RRCScreenContext context, Port port) {
		super(new BorderLayout());
		this.context = context;
		this.port = port;
		keyEventHandler = new KeyEventHandler(KbdFactory.getInstance().getKbdLayout(DEFAULT_KBD_LAYOUT));
		DeviceConnector connector = port.getDeviceConnector();
		canvas = new RCCanvasJPanel(this, context, logger, INITIAL_WIDTH, INITIAL_HEIGHT, false, keyEventHandler,
				connector.getUsername(), connector.getPassword());
		mouseHandler = new MouseHandlerAbsolute(canvas, canvas);
		canvas.setMouseHandler(mouseHandler);
		canvas.setFocusable(true);
		// Tab and Shift+Tab go to the target, not to the focus traversal of the window.
		canvas.setFocusTraversalKeysEnabled(false);
		canvas.addMouseListener(new MouseAdapter() {
			@Override
			public void mousePressed(MouseEvent e) {
				canvas.requestFocusInWindow();
			}
		});
		// the canvas keeps its own size in the scroll pane, so the remote screen starts at its corner
		JPanel holder = new JPanel(new FlowLayout(FlowLayout.LEFT, 0, 0));
		holder.add(canvas);
		scrollPane = new JScrollPane(holder);
		add(scrollPane, BorderLayout.CENTER);
		add(status, BorderLayout.SOUTH);
		// The canvas fits itself to the view's blank size on the view's resize events.
		addComponentListener(new ComponentAdapter() {
			@Override
			public void componentResized(ComponentEvent e) {
				if (DeviceView.this.port.isConnected()) {
					canvas.processEvent(new ComponentEvent(DeviceView.this, ComponentEvent.COMPONENT_RESIZED));
				}
			}
		});
		kvmMenu.addPopupMenuListener(new PopupMenuListener() {
			public void popupMenuWillBecomeVisible(PopupMenuEvent e) {
			}

			public void popupMenuWillBecomeInvisible(PopupMenuEvent e) {
				kvmMenuVisible = false;
				canvas.requestFocusInWindow();
			}

			public void popupMenuCanceled(PopupMenuEvent e) {
			}
		});
	}

	/**
	 * Opens the remote console session of the port, with the login of its device connector. The
	 * device is asked to switch the session to the port.
	 */
	public void connect() {
		DeviceConnector connector = port.getDeviceConnector();
		profile = new RFBProfile();
		profile.setRemoteHost(connector.getHost());
		profile.setRealRemoteHost(connector.getHost());
		profile.norbox = "no";
		profile.primaryPort = connector.getConsolePort();
		profile.username = connector.getUsername();
		profile.password = connector.getPassword();
		profile.connectId = connector.getSessionId();
		// the defaults of the console's encoding parameters (RemoteConsoleLoader)
		profile.encoding = new RFBEncoding(true, "auto", "videohi", "video", "color_16bpp");
		profile.doInitSwitch = true;
		profile.portIdRDM = port.getKey();
		try {
			profile.targetId = Integer.parseInt(port.getKey());
		} catch (NumberFormatException e) {
			// a port id that is no number: the device goes by the port id alone
		}
		rfbHandler = RFBHandlerFactory.loadRfbHandler(profile, logger);
		if (rfbHandler == null) {
			logger.println(T.__("Unable to load Protocol Version"));
			return;
		}
		rfbHandler.init(this, canvas, null, new TrafficMonitor(this), null, mouseHandler, null, logger, profile);
		rfbHandler.connect();
	}

	/**
	 * Ends the session, e.g. when the main screen closes.
	 */
	public void disconnect() {
		closed = true;
		if (rfbHandler != null) {
			rfbHandler.disconnect();
			rfbHandler.disconnectProtocol();
		}
	}

	/**
	 * Scales the remote screen.
	 *
	 * @param factor the scale, e.g. 0.5 for 50%; 0 to fit the screen into the view
	 */
	public void setScaling(double factor) {
		if (factor <= 0) {
			canvas.setScaleToFit(true);
		} else {
			canvas.setScaleToFit(false);
			canvas.setScale(factor, factor);
		}
		canvas.repaint();
	}

	public void enterOnScreenMenu() {
		setContextMenuKVMVisible(true);
	}

	public void exitOnScreenMenu() {
		setContextMenuKVMVisible(false);
	}

	/**
	 * @return whether the command fits the state of the view: entering the on-screen menu while
	 *         it is hidden, leaving it while it is shown; any other command always
	 */
	public boolean isCommandOperable(AbstractCommand command) {
		if (command instanceof DoEnterOnscreenMenuCommand) {
			return !kvmMenuVisible;
		}
		if (command instanceof DoExitOnscreenMenuCommand) {
			return kvmMenuVisible;
		}
		return true;
	}

	/**
	 * @return the handler of the view's part of the refresh screen and virtual media commands
	 */
	public CommandHandler getCommandHandler() {
		return commandHandler;
	}

	/**
	 * Types the keyboard macro on the target.
	 *
	 * @param keyCodesString the macro's key sequence, "p N&&r N...", or null for none
	 * @return whether a macro was typed
	 */
	public boolean macroMenuActionPerformed(String keyCodesString) {
		if (keyCodesString == null) {
			return false;
		}
		// the canvas reports false whatever it sent
		canvas.macroMenuActionPerformed(keyCodesString);
		return true;
	}

	private void refreshScreen() {
		if (rfbHandler == null) {
			return;
		}
		try {
			rfbHandler.getRFBProto().writeVideoRefresh();
		} catch (IOException e) {
			logger.println(T.__("Refresh failed:") + " " + e);
		}
	}

	/**
	 * Shows the drive redirection panel of the session in a dialog; redirections end when the
	 * dialog is closed.
	 */
	private void showVirtualMediaLocalPanel() {
		final DrvRedirPanel panel;
		try {
			panel = new DrvRedirPanel(new URL("https://" + profile.getURLCompatibleRemoteHost()), profile);
		} catch (MalformedURLException e) {
			logger.println(e);
			return;
		}
		Frame frame = (Frame) SwingUtilities.getWindowAncestor(this);
		JDialog dialog = new JDialog(frame, T.__("Map Virtual Media Drive: ") + port.getName());
		dialog.setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
		dialog.addWindowListener(new WindowAdapter() {
			@Override
			public void windowClosed(WindowEvent e) {
				panel.close();
			}
		});
		dialog.add(panel);
		panel.open(frame);
		dialog.pack();
		dialog.setLocationRelativeTo(frame);
		dialog.setVisible(true);
	}

	// ------------------------------------------------------------ IServerConsoleComponent

	public String[] getTokens(int[] messageGroups) {
		return null;
	}

	public void handleFocus(Component comp) {
		canvas.requestFocusInWindow();
	}

	public IRCCanvas getRCCanvas() {
		return canvas;
	}

	public void setTitle(String title) {
	}

	public void setFrameTitle(String title) {
	}

	public ForensicPanel addForensicButton(boolean sas,
			boolean localOnly, boolean noKbd,
			boolean replay) {
		return null;
	}

	public void canvasSizeChanged(Dimension dimension) {
		canvas.revalidate();
		scrollPane.repaint();
	}

	public void changeWindowMode() {
	}

	/**
	 * @return the room for the canvas: the inside of the scroll pane
	 */
	public Dimension getBlankSize() {
		Insets insets = scrollPane.getInsets();
		return new Dimension(scrollPane.getWidth() - insets.left - insets.right,
				scrollPane.getHeight() - insets.top - insets.bottom);
	}

	public void setExclusiveMode(boolean exclusiveMode) {
	}

	/**
	 * Takes the keyboard layout the target reported.
	 */
	public void setSoftKbdLayout(String kbdLayout) {
		keyEventHandler.init(KbdFactory.getInstance().getKbdLayout(kbdLayout));
		canvas.setKbdLocale(context.getLocale());
	}

	public void setShareMode(int shareMode) {
	}

	public void setWLANQuality(int quality) {
	}

	public void disconnected(RCHandler rcHandler) {
		port.setConnected(false);
		showBold();
	}

	public void connected(RCHandler rcHandler) {
		port.setConnected(true);
		showBold();
	}

	private void showBold() {
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				DeviceTreeController.getInstance(context).showBold();
			}
		});
	}

	/**
	 * @return for a key pressed with Ctrl (and left Alt, which the canvas checks) whose digit is
	 *         the hot key of a stored keyboard macro, the macro's key sequence; else the key code
	 */
	public String getKeyCode(KeyEvent keyEvent, boolean pressed, boolean hasSeqStarted) {
		if (pressed && keyEvent.isControlDown()) {
			try {
				List<?> macros = MacroFactory.getInstance().getMacroParser().getKeyboardMacros();
				for (Object o : macros) {
					IMacro macro = (IMacro) o;
					if (macro.getHotKey() >= 0
							&& Util.getKeyCode(String.valueOf(macro.getHotKey()).charAt(0)) == keyEvent.getKeyCode()) {
						return macro.getSequence();
					}
				}
			} catch (MacroException e) {
				RRCLogger.log(300, 512, e, "Keyboard macros not read");
			}
		}
		return String.valueOf(keyEvent.getKeyCode());
	}

	public void switchMouseHandler(boolean absoluteRequested) {
	}

	/**
	 * @return the size of the canvas
	 */
	public Dimension getViewportSize() {
		return canvas.getSize();
	}

	public void setIsAbsoluteMouseSupported(boolean status) {
	}

	public void setIsIntelligentMouseSupported(boolean targetTypeportVmp) {
	}

	public void setIsStandardMouseSupported(boolean status) {
	}

	public void setMouseMode(int mouseMode) {
	}

	public boolean isFullScreenMode() {
		return false;
	}

	public void setTargetScreenResolution(boolean hasCapability) {
	}

	public boolean isContextMenuKVMVisible() {
		return kvmMenuVisible;
	}

	/**
	 * Shows the KVM menu (the commands of the main screen) over the remote screen, or hides it.
	 */
	public void setContextMenuKVMVisible(boolean visible) {
		if (visible && isShowing()) {
			kvmMenuVisible = true;
			context.getMainScreenMediator().fillCommandMenu(kvmMenu);
			kvmMenu.show(scrollPane, 0, 0);
		} else if (!visible) {
			kvmMenuVisible = false;
			kvmMenu.setVisible(false);
		}
	}

	public void networkError() {
	}

	public void showScrollBars() {
	}

	public boolean isScaleVideoFlag() {
		return canvas.isScale();
	}

	public void setSmoothing(int smoothingStatus) {
		canvas.setSmoothing(smoothingStatus);
	}

	public void setCapsLockStatus(boolean capsLockStatus) {
	}

	public void setNumLockStatus(boolean numLockStatus) {
	}

	public void setScrollLockStatus(boolean scrollLockStatus) {
	}

	/**
	 * @return -1: the view has no full screen mode
	 */
	public int getFullScreenExitKeycode() {
		return -1;
	}

	public VMMountRequestResponse getVMMountsResponse() {
		return null;
	}

	public void setVMMountsResponse(VMMountRequestResponse vmret) {
	}

	public VMMountRequestResponse[] getVMShareTable() {
		return null;
	}

	public void setVMShareTable(VMMountRequestResponse[] response) {
	}

	public void setVirtualMediaConfig(int[] v) {
	}

	public void setUsbProfileList(UsbProfileList usbProfileList) {
	}

	public void setCapabilityMap(HashMap args) {
	}

	public String getDeviceName() {
		return port.getName();
	}

	public void setDeviceName(String deviceName) {
	}

	public void setTrafficData(int recvdBytes, int sentBytes, int interval) {
	}

	public boolean hasUserClosedTheWindow() {
		return closed;
	}

	public void toggleTraffic() {
	}

	public void sessionTerminated() {
	}

	public String getPortIndex() {
		return port.getKey();
	}

	public String getPortName() {
		return port.getName();
	}

	public int getServerSessionID() {
		return 0;
	}

	public void setMspConnectionStatus(int status) {
	}

	public Object getAssociatedPort() {
		return port;
	}

	public void osdStateChanged(boolean on, String message) {
	}

	/**
	 * The log of the session: each line goes to the status line and to the application log.
	 */
	private class StatusStream extends OutputStream {

		private final ByteArrayOutputStream line = new ByteArrayOutputStream();

		@Override
		public synchronized void write(int b) {
			if (b != '\n') {
				line.write(b);
				return;
			}
			final String text = line.toString().trim();
			line.reset();
			if (text.length() > 0) {
				RRCLogger.log(300, 4, port.getName() + ": " + text);
				SwingUtilities.invokeLater(new Runnable() {
					public void run() {
						status.setText(text);
					}
				});
			}
		}
	}
}
