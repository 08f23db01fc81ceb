package com.cydavik.rrc.ui.commands;

import com.cydavik.rrc.data.Device;
import com.cydavik.rrc.data.Port;
import com.cydavik.rrc.ui.RRCScreenContext;
import com.cydavik.rrc.ui.panes.DeviceView;
import com.cydavik.tools.commands.AbstractCommand;
import com.cydavik.tools.commands.CommandResult;
import com.cydavik.tools.ui.ScreenContext;
import com.util.kbd.KeyboardMacrosPreferences;

import java.util.ArrayList;

import elmetia.utils.RRCLogger;

/**
 *
 * Command to run a keyboard macro on the selected port
 *
 */
public class DoRunKeyboardMacroCommand extends AbstractCommand {

	public final static String COMMAND_KEY = "doRunKeyboardMacroCommand";

	/**
	 * Standard constructor
	 *
	 * @param scrContext
	 *            the screen context for this command
	 */
	public DoRunKeyboardMacroCommand(final ScreenContext scrContext) {
		super(scrContext);
	}

	/**
	 * Returns the unique key for this command
	 *
	 * @return the unique key for this command
	 */
	public String getKey() {
		return DoRunKeyboardMacroCommand.COMMAND_KEY;
	}

	/**
	 * Command to run the keyboard macro named by the "keyboardMacroName" parameter
	 *
	 * @return the result of the command execution
	 */
	public CommandResult execute() {
		scrContext.getLogger().logTextDebug(" Started ");

		CommandResult result = new CommandResult();

		final RRCScreenContext rrcContext = (RRCScreenContext) scrContext;
		final Port port = rrcContext.getSelectedPort();

		// With no selected port the command reports failure straight away.
		if(port == null) {
			result.setIsSuccess(false);
			return result;	
		}

		final DeviceView view = port.getView();
		// The macro name is taken from the command parameter and passed unchanged to the
		// preferences import.
		String macroName = (String)cmdContext.getCommandParameter("keyboardMacroName");

		if (view != null) {
			KeyboardMacrosPreferences kbdMacro = new KeyboardMacrosPreferences();
			kbdMacro.importPreferences(macroName);
			// The result's success is whatever the view reports for running the imported macro
			// sequence.
			boolean status = view.macroMenuActionPerformed(kbdMacro.getMacroSequence());
			result.setIsSuccess(status);
		} else {
			// A missing view is only logged, and the result keeps its default state.
			RRCLogger.log(100, 1, "View is null in DoRunKeyboardMacroCommand");
		}
		scrContext.getLogger().logTextDebug(" Finished ");
		return result;
	}

	/**
	 * This command is only executable when KVM port is selected and connected
	 *
	 * @return true if this command can be executed
	 */
	@SuppressWarnings("unused")
	public boolean isExecutable() {
		// get port
		Device device = null;

		if (scrContext != null && ((RRCScreenContext) scrContext).getSelectedDevicesObservable() != null
				&& ((RRCScreenContext) scrContext).getSelectedDevicesObservable().getComponent() != null) {
			ArrayList<Device> selectedDevices = (ArrayList<Device>) ((RRCScreenContext) scrContext)
					.getSelectedDevicesObservable().getComponent();
			if (!selectedDevices.isEmpty() && selectedDevices.get(0) != null) {
				device = selectedDevices.get(0);
				// Only the first selected device is checked, and the KVM class match ignores case.
				// Execute itself acts on getSelectedPort.
				if (device instanceof Port && device.isConnected()
						&& ((Port)device).getDeviceClass().equalsIgnoreCase("KVM")) {
						return true;
				}
			}
		}

		return false;
	}

}
