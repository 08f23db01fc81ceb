package com.cydavik.rrc.ui;

import com.cydavik.rrc.data.Device;
import com.cydavik.rrc.data.KvmPort;
import com.cydavik.rrc.data.Port;
import com.cydavik.rrc.ui.commands.DoEnterOnscreenMenuCommand;
import com.cydavik.rrc.ui.commands.DoExitOnscreenMenuCommand;
import com.cydavik.rrc.ui.commands.DoPowerCycleCommand;
import com.cydavik.rrc.ui.commands.DoPowerOffCommand;
import com.cydavik.rrc.ui.commands.DoRefreshNavigatorCommand;
import com.cydavik.rrc.ui.commands.DoRefreshScreenCommand;
import com.cydavik.rrc.ui.commands.DoRunKeyboardMacroCommand;
import com.cydavik.rrc.ui.commands.ShowCSToolbarCommand;
import com.cydavik.rrc.ui.commands.ShowKX2G2SerialPortCommand;
import com.cydavik.rrc.ui.commands.ShowKX2SerialPortCommand;
import com.cydavik.rrc.ui.commands.ShowKeyboardMacrosCommand;
import com.cydavik.rrc.ui.commands.ShowSerialPortCommand;
import com.cydavik.rrc.ui.commands.ShowUpdateLDAPKeyCommand;
import com.cydavik.rrc.ui.commands.ShowVirtualMediaLocalPanelCommand;
import com.cydavik.rrc.ui.controller.DeviceTreeController;
import com.cydavik.rrc.ui.panes.DeviceView;
import com.cydavik.tools.commands.AbstractCommand;
import com.cydavik.tools.commands.CommandResult;

import java.awt.BorderLayout;
import java.awt.CardLayout;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.JCheckBoxMenuItem;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JToolBar;
import javax.swing.WindowConstants;
import javax.swing.event.MenuEvent;
import javax.swing.event.MenuListener;

import elmetia.utils.RRCLogger;

import nn.pp.ext.macro.IMacro;
import nn.pp.ext.macro.MacroException;
import nn.pp.ext.macro.MacroFactory;

/**
 * The main screen: the navigator of the device's ports, the view of the selected port, the CS
 * toolbar (the scaling of the port view), a menu that runs the commands on the selection, and a
 * status line with the result of the last command.
 */
public class MainScreenMediator extends JFrame {

	/** The scalings of the CS toolbar; 0 fits the remote screen into the view. */
	private static final String[] SCALING_NAMES = { "100%", "50%", "25%", "Fit" };
	private static final double[] SCALINGS = { 1.0, 0.5, 0.25, 0 };

	/** The card of the view area shown when the selection has no view. */
	private static final String NO_VIEW = "";

	private final RRCScreenContext context;
	private final JToolBar csToolBar = new JToolBar("CS toolbar");
	private final JComboBox<String> scaling = new JComboBox<String>(SCALING_NAMES);
	private final CardLayout cards = new CardLayout();
	private final JPanel viewArea = new JPanel(cards);
	private final JLabel status = new JLabel(" ");

	public MainScreenMediator(final RRCScreenContext context, final Device device) {
		super(device.getName() + " (" + device.getDeviceConnector().getHost() + ")");
		this.context = context;
		context.setMainScreenMediator(this);
		DeviceTreeController navigator = DeviceTreeController.getInstance(context);
		navigator.setDevice(device);

		final JMenu commands = new JMenu("Commands");
		commands.addMenuListener(new MenuListener() {
			public void menuSelected(MenuEvent e) {
				fillCommandMenu(commands);
			}

			public void menuDeselected(MenuEvent e) {
			}

			public void menuCanceled(MenuEvent e) {
			}
		});
		JMenuBar menuBar = new JMenuBar();
		menuBar.add(commands);
		setJMenuBar(menuBar);

		csToolBar.add(new JLabel("Scaling "));
		csToolBar.add(scaling);
		scaling.setMaximumSize(scaling.getPreferredSize());
		scaling.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				Port port = context.getSelectedPort();
				if (port != null && port.getView() != null) {
					port.getView().setScaling(SCALINGS[scaling.getSelectedIndex()]);
				}
			}
		});

		viewArea.add(new JPanel(), NO_VIEW);
		JScrollPane tree = new JScrollPane(navigator.getTree());
		tree.setPreferredSize(new Dimension(200, 400));
		status.setName("status");
		add(csToolBar, BorderLayout.NORTH);
		add(new JSplitPane(JSplitPane.HORIZONTAL_SPLIT, tree, viewArea), BorderLayout.CENTER);
		add(status, BorderLayout.SOUTH);

		setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);
		addWindowListener(new WindowAdapter() {
			@Override
			public void windowClosed(WindowEvent e) {
				for (Port port : device.getPorts()) {
					if (port.getView() != null) {
						port.getView().disconnect();
					}
				}
			}
		});
		setSize(1100, 800);
	}

	/**
	 * Shows the view of the selected port; a KVM port gets its view, and its session is opened,
	 * the first time it is selected.
	 */
	public void showSelection() {
		Port port = context.getSelectedPort();
		if (port instanceof KvmPort && port.getView() == null) {
			DeviceView view = new DeviceView(context, port);
			port.setView(view);
			context.addOpenPort(port);
			viewArea.add(view, port.getKey());
			cards.show(viewArea, port.getKey());
			viewArea.validate();
			view.setScaling(SCALINGS[scaling.getSelectedIndex()]);
			view.connect();
		}
		cards.show(viewArea, port != null && port.getView() != null ? port.getKey() : NO_VIEW);
	}

	/**
	 * Shows or hides the CS toolbar.
	 */
	public void selectCSToolBarView(boolean show) {
		csToolBar.setVisible(show);
		getContentPane().validate();
	}

	/**
	 * Fills the menu with one item per command, named by its key and enabled as the command's
	 * isExecutable() says now: the keyboard macro command has a submenu of the stored macros,
	 * the CS toolbar command a check box.
	 */
	public void fillCommandMenu(JComponent menu) {
		menu.removeAll();
		AbstractCommand[] commands = { new DoPowerOffCommand(context), new DoPowerCycleCommand(context),
				new DoEnterOnscreenMenuCommand(context), new DoExitOnscreenMenuCommand(context),
				new DoRefreshScreenCommand(context), new DoRunKeyboardMacroCommand(context),
				new DoRefreshNavigatorCommand(context), new ShowVirtualMediaLocalPanelCommand(context),
				new ShowSerialPortCommand(context), new ShowKX2SerialPortCommand(context),
				new ShowKX2G2SerialPortCommand(context), new ShowCSToolbarCommand(context),
				new ShowKeyboardMacrosCommand(context), new ShowUpdateLDAPKeyCommand(context) };
		for (final AbstractCommand command : commands) {
			boolean executable = isExecutable(command);
			JMenuItem item;
			if (command instanceof DoRunKeyboardMacroCommand) {
				item = new JMenu(command.getKey());
				addMacros((JMenu) item);
			} else if (command instanceof ShowCSToolbarCommand) {
				final JCheckBoxMenuItem check = new JCheckBoxMenuItem(command.getKey(), csToolBar.isVisible());
				check.addActionListener(new ActionListener() {
					public void actionPerformed(ActionEvent e) {
						command.getContext().setCommandParameter("showCSToolbarMode", Boolean.valueOf(check.isSelected()));
						run(command);
					}
				});
				item = check;
			} else {
				item = new JMenuItem(command.getKey());
				item.addActionListener(new ActionListener() {
					public void actionPerformed(ActionEvent e) {
						run(command);
					}
				});
			}
			item.setEnabled(executable);
			menu.add(item);
		}
	}

	private boolean isExecutable(AbstractCommand command) {
		try {
			return command.isExecutable();
		} catch (RuntimeException e) {
			RRCLogger.log(300, 1, e, command.getKey() + ": not executable");
			return false;
		}
	}

	/**
	 * Adds an item per stored keyboard macro, which runs the macro on the selected port.
	 */
	private void addMacros(JMenu menu) {
		try {
			for (Object o : MacroFactory.getInstance().getMacroParser().getKeyboardMacros()) {
				final String name = ((IMacro) o).getName();
				JMenuItem item = new JMenuItem(name);
				item.addActionListener(new ActionListener() {
					public void actionPerformed(ActionEvent e) {
						AbstractCommand command = new DoRunKeyboardMacroCommand(context);
						command.getContext().setCommandParameter("keyboardMacroName", name);
						run(command);
					}
				});
				menu.add(item);
			}
		} catch (MacroException e) {
			RRCLogger.log(300, 512, e, "Keyboard macros not read");
		}
	}

	/**
	 * Runs the command and shows its result in the status line.
	 */
	private void run(AbstractCommand command) {
		CommandResult result;
		try {
			result = command.execute();
		} catch (RuntimeException e) {
			RRCLogger.log(300, 1, e, command.getKey() + " failed");
			result = new CommandResult(false, e.toString());
		}
		String message = result.getStatusMessage();
		status.setText(command.getKey() + (result.isSuccess() ? ": done" : ": failed")
				+ (message != null && message.length() > 0 ? ": " + message : ""));
		DeviceTreeController.getInstance(context).showBold();
	}
}
