package com.cydavik.rrc.ui.commands;

import com.cydavik.rrc.data.Device;
import com.cydavik.rrc.data.KvmPort;
import com.cydavik.rrc.data.Port;
import com.cydavik.rrc.ui.RRCScreenContext;
import com.cydavik.rrc.ui.panes.DeviceView;
import com.cydavik.tools.commands.AbstractCommand;
import com.cydavik.tools.commands.CommandResult;
import com.cydavik.tools.ui.ScreenContext;

import java.util.ArrayList;

import elmetia.utils.RRCLogger;

/**
 * 
 * Command to refresh the KVM screen
 *
 */
public class DoRefreshScreenCommand extends AbstractCommand {

	public final static String COMMAND_KEY = "doRefreshScreenCommand";

	/**
	 * Standard constructor
	 * 
	 * @param scrContext
	 *            the screen context for this command
	 */
	public DoRefreshScreenCommand(final ScreenContext scrContext) {
		super(scrContext);
	}

	/**
	 * Returns the unique key for this command
	 * 
	 * @return the unique key for this command
	 */
	public String getKey() {
		return DoRefreshScreenCommand.COMMAND_KEY;
	}

	/**
	 * Command to refresh the screen of a connected KVM port
	 * 
	 * @return the result of the command execution
	 */
	public CommandResult execute() {
		CommandResult result = new CommandResult();
		scrContext.getLogger().logTextDebug(" Started ");
		final RRCScreenContext rrcContext = (RRCScreenContext) scrContext;
		final Port port = rrcContext.getSelectedPort();
		// Only a connected KvmPort is refreshed. Any other selection falls through and still
		// returns the default result.
		if (port != null && port instanceof KvmPort && port.isConnected()) {
			final DeviceView view = port.getView();
			if (view != null) {
				// The view's command handler receives this command and carries out the refresh.
				// The returned result is never updated from it.
				view.getCommandHandler().handleCommand(this, scrContext);
			} else {
				RRCLogger.log(100, 1, "View is null in DoRefreshScreenCommand");
			}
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
		// Each step of the selection chain is null-checked, so this returns false instead of
		// throwing while nothing is selected.
		if (scrContext != null && ((RRCScreenContext) scrContext).getSelectedDevicesObservable() != null
				&& ((RRCScreenContext) scrContext).getSelectedDevicesObservable().getComponent() != null) {
			ArrayList<Device> selectedDevices = (ArrayList<Device>) ((RRCScreenContext) scrContext)
					.getSelectedDevicesObservable().getComponent();
			if (!selectedDevices.isEmpty() && selectedDevices.get(0) != null) {
				device = selectedDevices.get(0);
				// The device class match here ignores case, while execute checks the selected port
				// with instanceof KvmPort.
				if (device instanceof Port && device.isConnected()
						&& ((Port) device).getDeviceClass().equalsIgnoreCase("KVM")) {
					return true;

				}
			}
		}
		return false;
	}

}
