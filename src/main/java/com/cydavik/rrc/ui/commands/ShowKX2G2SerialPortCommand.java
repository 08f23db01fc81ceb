/*
 * Connects the first selected device as a G2 serial port, then attaches the screen context to it.
 * isExecutable gates the command: it passes only when the first selected device is a Port whose
 * device class is "Serial", that is not yet connected, and that is not already among the open
 * ports. execute relies on that check having passed.
 */
package com.cydavik.rrc.ui.commands;

import com.cydavik.rrc.data.Device;
import com.cydavik.rrc.data.G2SerialPort;
import com.cydavik.rrc.data.Port;
import com.cydavik.rrc.ui.RRCScreenContext;
import com.cydavik.tools.commands.AbstractCommand;
import com.cydavik.tools.commands.CommandResult;
import com.cydavik.tools.ui.ScreenContext;

import java.util.ArrayList;

public class ShowKX2G2SerialPortCommand extends AbstractCommand {

    public final static String COMMAND_KEY = "showKX2G2SerialPortCommand";

    public ShowKX2G2SerialPortCommand(ScreenContext scrContext) {
        super(scrContext);
    }

    @Override
    public String getKey() {
        return COMMAND_KEY;
    }

    @Override
    public CommandResult execute() {
        CommandResult result = new CommandResult();
        RRCScreenContext context = (RRCScreenContext) scrContext;
        // The selection observable holds the device list, and only its first entry is used.
        // execute therefore needs a non-empty list whose first element is a G2SerialPort.
        ArrayList<Device> devices = (ArrayList<Device>) context.getSelectedDevicesObservable().getComponent();
        G2SerialPort port = (G2SerialPort) devices.get(0);
        port.connect();
        port.setContext(scrContext);
        result.setIsSuccess(true);
        return result;
    }

    @Override
    public boolean isExecutable() {
        RRCScreenContext context = (RRCScreenContext) scrContext;
        ArrayList<Device> devices = (ArrayList<Device>) context.getSelectedDevicesObservable().getComponent();
        if (devices != null && devices.size() > 0) {
            Device device = devices.get(0);
            if (device != null) {
                if (device instanceof Port) {
                    if (device.getDeviceClass().equals("Serial")) {
                        if (!device.isConnected()) {
                            // With no open-ports list, no port can be open yet. Otherwise the
                            // device is accepted only when no open port is found for its key.
                            if (context.getOpenPortsObservable()
                                    .getComponent() == null) {
                                return true;
                            } else {
                                if (context.getPortByKeyObservable((Port) device) == null) {
                                    return true;
                                }
                            }
                        }
                    }
                }
            }
        }
        return false;
    }
}
