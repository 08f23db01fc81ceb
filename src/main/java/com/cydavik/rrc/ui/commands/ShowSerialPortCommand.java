package com.cydavik.rrc.ui.commands;

import com.cydavik.rrc.data.Device;
import com.cydavik.rrc.data.G2SerialPort;
import com.cydavik.rrc.data.Port;
import com.cydavik.rrc.ui.RRCScreenContext;
import com.cydavik.tools.commands.AbstractCommand;
import com.cydavik.tools.commands.CommandResult;
import com.cydavik.tools.ui.ScreenContext;

import java.util.ArrayList;

/**
 * Command to open the selected serial port; device variants that key it differently extend it.
 */
public class ShowSerialPortCommand extends AbstractCommand {

    public final static String COMMAND_KEY = "showSerialPortCommand";

    public ShowSerialPortCommand(ScreenContext scrContext) {
        super(scrContext);
    }

    @Override
    public String getKey() {
        return COMMAND_KEY;
    }

    /**
     * Connects the first selected port, which isExecutable found to be a serial port, and puts it
     * among the open ports.
     */
    @Override
    public CommandResult execute() {
        scrContext.getLogger().logTextDebug(" Started ");
        RRCScreenContext context = (RRCScreenContext) scrContext;
        ArrayList<Device> devices = (ArrayList<Device>) context.getSelectedDevicesObservable().getComponent();
        G2SerialPort port = (G2SerialPort) devices.get(0);
        port.connect();
        port.setContext(scrContext);
        scrContext.getLogger().logTextDebug(" Finished ");
        return new CommandResult();
    }

    /**
     * True only when the first selected device is a serial port that is neither connected nor
     * open.
     */
    @Override
    public boolean isExecutable() {
        RRCScreenContext context = (RRCScreenContext) scrContext;
        ArrayList<Device> devices = (ArrayList<Device>) context.getSelectedDevicesObservable().getComponent();
        if (devices != null && devices.size() > 0) {
            Device device = devices.get(0);
            if (device instanceof G2SerialPort && device.getDeviceClass().equals("Serial") && !device.isConnected()) {
                return context.getOpenPortsObservable().getComponent() == null
                        || context.getPortByKeyObservable((Port) device) == null;
            }
        }
        return false;
    }
}
