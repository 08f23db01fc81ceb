package com.cydavik.rrc.ui.commands;

import com.cydavik.rrc.data.KvmPort;
import com.cydavik.rrc.data.Port;
import com.cydavik.rrc.data.VMConfigInfo;
import com.cydavik.rrc.data.VMInterfaceInfo;
import com.cydavik.rrc.ui.RRCScreenContext;
import com.cydavik.rrc.ui.panes.DeviceView;
import com.cydavik.rrc.util.OS;
import com.cydavik.tools.commands.AbstractCommand;
import com.cydavik.tools.commands.CommandResult;
import com.cydavik.tools.ui.ScreenContext;

import java.util.ArrayList;

/**
 * Command to show the Virtual Media local panel
 *
 */
public class ShowVirtualMediaLocalPanelCommand extends AbstractCommand
{


	/* Command Name */

	public static final String COMMAND_KEY = "showVirtualMediaLocalPanelCommand";

	/* ^^^^^ Class variables ^^^^^ */

	/* ===== Constructors ===== */

	/**
	 * Constructor
	 * @param scrContext
	 */
	public ShowVirtualMediaLocalPanelCommand (final ScreenContext scrContext)
	{
		super(scrContext);
	}

	/* ===== Accessors ===== */

	@Override
	public String getKey ()
	{
		return COMMAND_KEY;
	}

	/* ===== Instance Methods ===== */

	@Override
	public CommandResult execute ()
	{
                scrContext.getLogger().logTextDebug(" Started ");

		CommandResult retval;

                // The selected port's view, if present, handles the command before the
                // VM_vminterfaceinfo parameter is set below.
                DeviceView devView = ((RRCScreenContext)scrContext).getSelectedPort().getView();

                if (null != devView) {
                    devView.getCommandHandler().handleCommand(this, this.scrContext);
                }

                // Assumes the selection still meets the conditions isExecutable() checks: a
                // KvmPort with a config and interface 4.
                setCommandParameters(getVMInterfaceInfo());

		retval = new CommandResult(true, "");

                scrContext.getLogger().logTextDebug(" Finished ");

		return retval;
	}

	@Override
	public boolean isExecutable ()
	{
                boolean         execOk = true;

                // Virtual Media local panel supported only on Windows
                // For Other Platforms disabled from menu
                if (OS.getCurrent() != OS.WINDOWS) {
                    return false;
                }

                RRCScreenContext    RRCsrcContext = (RRCScreenContext) scrContext;
                ArrayList<Port>                     selectedPorts;

                // A null or empty selection disables the command.
                selectedPorts = (ArrayList<Port>) RRCsrcContext.getSelectedDevicesObservable().getComponent();
                if (null == selectedPorts || selectedPorts.size() == 0) {
                    return false;
                }

                // gather information about what is selected in the tree from the context
                Object sel = selectedPorts.get(0);
                // Only the first selected entry decides; later selections are ignored.
                if (!(sel instanceof Port)) {
                    return false;
                }

                Port selectedPort = (Port)sel;

                // if the selected device is not KVM then it should return false
                if (!(selectedPort instanceof KvmPort)) {
                    return false;
                }

                // The type must equal "VM" exactly, so the VM test below always holds and only
                // isConnected() decides there.
                if (!selectedPort.getPortType().equals("VM")) {
                    return false;
                }

                if (selectedPort.getPortType().equals("VM") &&
                        selectedPort.isConnected()) {

                    // it has a CIM. So check if it is active
                    KvmPort CIMPort = (KvmPort) selectedPort;

                    VMConfigInfo vmConfigInfo = CIMPort.getVmConfigInfo();

                    // Without a config, or with an inactive CIM, the command is disabled.
                    if (vmConfigInfo == null || vmConfigInfo.isCimActive() == false) {
                        execOk = false;
                    } else {

                        // check if the interface is present
                        int interfaceId = 4;

                        // Interface 4 must match the id read in getVMInterfaceInfo().
                        VMInterfaceInfo vmIntInfo = vmConfigInfo.getVMInterface(interfaceId);

                        if (vmIntInfo != null) {

                            // a multi LUN interface in use is usable only if its device is connected
                            if (vmIntInfo.isMultiLUN() && vmIntInfo.isInUse()) {
                                // Only an in-use multi-LUN interface depends on its device
                                // connection; any other present interface leaves execOk true.
                                execOk = vmIntInfo.getMassStorageDevice(interfaceId).isConnected();
                            }

                        } else {
                            // it does not have the interface
                            execOk = false;
                        }
                    }
                } else {
                    execOk = false;
                }

                return execOk;
	}

        private void setCommandParameters(VMInterfaceInfo vmIntInfo) {
            this.getContext().setCommandParameter("VM_vminterfaceinfo", vmIntInfo);
        }

        private VMInterfaceInfo getVMInterfaceInfo() {
            // Takes the first entry, the same one isExecutable() examined.
            Port selectedPort = ((ArrayList<Port>) ((RRCScreenContext)scrContext).getSelectedDevicesObservable().getComponent()).get(0);
            VMConfigInfo vmConfigInfo = ((KvmPort)selectedPort).getVmConfigInfo();
            // Assertions run only with -ea; otherwise a null interface is passed on unchecked.
            assert(vmConfigInfo != null);
            VMInterfaceInfo vmIntInfo = vmConfigInfo.getVMInterface(4);
            assert(vmIntInfo != null);
            return vmIntInfo;
        }
}
