/*
 * Asks the view of the selected port to enter its on-screen menu. The command is enabled only when
 * the first selected device is a connected Port whose device class is KVM. isExecutable reads the
 * selected-devices list, while execute reaches the port through getSelectedPort. The port view,
 * when it exists, can refuse the command through isCommandOperable.
 */
package com.cydavik.rrc.ui.commands;

import com.cydavik.rrc.data.Device;
import com.cydavik.rrc.data.Port;
import com.cydavik.rrc.ui.RRCScreenContext;
import com.cydavik.rrc.ui.panes.DeviceView;
import com.cydavik.tools.commands.AbstractCommand;
import com.cydavik.tools.commands.CommandResult;
import com.cydavik.tools.ui.ScreenContext;

import java.util.ArrayList;

/**
 * 
 *         Calls the entering onscreen menu command
 * 
 */
public class DoEnterOnscreenMenuCommand extends AbstractCommand {

	public static final String COMMAND_KEY = "doEnterOnscreenMenuCommand";

	public DoEnterOnscreenMenuCommand(ScreenContext scrContext) {
		super(scrContext);
	}

	@Override
	public String getKey() {
		return DoEnterOnscreenMenuCommand.COMMAND_KEY;
	}

	@Override
	public CommandResult execute() {
		CommandResult result;
		scrContext.getLogger().logTextDebug(" Started ");
		result = new CommandResult();
		// Any exception while reaching the port or its view, or thrown by the view, ends the
		// command with an unsuccessful result and skips the Finished log.
		try {
			DeviceView view = ((RRCScreenContext) super.scrContext)
					.getSelectedPort().getView();
			// A port with no view gets no call, and the command still returns a default result.
			if (view != null) {
				view.enterOnScreenMenu();
			}
		} catch (Exception e) {
			result.setIsSuccess(false);
			return result;
		}

		scrContext.getLogger().logTextDebug(" Finished ");
		return new CommandResult();
	}

	@Override
	public boolean isExecutable() {
		Device o = null;
		if (super.scrContext == null
				|| ((RRCScreenContext) super.scrContext)
						.getSelectedDevicesObservable() == null)
			return false;
		else {
			if (((RRCScreenContext) super.scrContext)
					.getSelectedDevicesObservable().getComponent() != null) {
				ArrayList<?> list = (ArrayList<?>) ((RRCScreenContext) super.scrContext)
						.getSelectedDevicesObservable().getComponent();
				// Only the first selection entry decides. For example, a list of a connected KVM
				// port followed by any other device is executable.
				if (!list.isEmpty() && list.get(0) != null) {
					o = (Device) list.get(0);
					if (o instanceof Port && o.isConnected()) {
						Port p = (Port) o;
						// The KVM match ignores case, so "kvm" and "Kvm" both pass.
						if (p.getDeviceClass().equalsIgnoreCase("KVM")) {
							// A port with a view lets that view decide; a port without one keeps
							// the command enabled.
							if (p.getView() != null)
								return p.getView().isCommandOperable(this);
							else
								return true;
						} else
							return false;
					} else
						return false;
				} else
					return false;
			} else
				return false;
		}
	}
}
