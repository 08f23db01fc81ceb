package com.cydavik.rrc.data;

import com.cydavik.rrc.ui.RRCScreenContext;
import com.cydavik.tools.ui.ScreenContext;

import org.w3c.dom.Element;

import elmetia.utils.RRCLogger;

/**
 * A serial port of a (second generation) device.
 */
public class G2SerialPort extends Port {

	G2SerialPort(Device device, Element e) {
		super(device, e);
	}

	/**
	 * Opens the port's session.
	 */
	public void connect() {
		setConnected(true);
		RRCLogger.log(300, 4, "Serial port " + getName() + " connected");
	}

	/**
	 * Puts the port among the open ports of the screen context.
	 */
	public void setContext(ScreenContext context) {
		((RRCScreenContext) context).addOpenPort(this);
	}
}
