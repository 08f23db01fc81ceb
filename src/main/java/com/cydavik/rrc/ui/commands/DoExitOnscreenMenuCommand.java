/*
 * Asks the view of the selected port to leave its on-screen menu. It uses the same enabling test
 * as the enter command: the first selected device must be a connected Port whose device class
 * equals KVM, ignoring case. If that port has a view, the view may still refuse through
 * isCommandOperable.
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
 *         Calls the exit onscreen menu command
 * 
 */
public class DoExitOnscreenMenuCommand extends AbstractCommand {

	public static final String COMMAND_KEY = "doExitOnscreenMenuCommand";

	public DoExitOnscreenMenuCommand(ScreenContext scrContext) {
		super(scrContext);
	}

	@Override
	public String getKey() {
		return DoExitOnscreenMenuCommand.COMMAND_KEY;
	}

	@Override
	public CommandResult execute() {
		scrContext.getLogger().logTextDebug(" Started ");
		// No exception is caught here. A failure reaching the selected port or its view goes to
		// the caller instead of producing an unsuccessful result.
		DeviceView view = ((RRCScreenContext) super.scrContext)
				.getSelectedPort().getView();
		// Without a view nothing is sent, yet a default result is returned.
		if (view != null) {
			view.exitOnScreenMenu();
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
				// An empty list or a null first entry disables the command.
				if (!list.isEmpty() && list.get(0) != null) {
					o = (Device) list.get(0);
					if (o instanceof Port && o.isConnected()) {
						Port p = (Port) o;
						if (p.getDeviceClass().equalsIgnoreCase("KVM")) {
							// When a view exists, it decides; a KVM port with no view stays
							// enabled.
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
